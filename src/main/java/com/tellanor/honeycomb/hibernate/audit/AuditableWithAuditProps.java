package com.tellanor.honeycomb.hibernate.audit;

import java.util.Date;

/**
 * Marker interface for supporting Auditing.
 * <p>
 * It must be implemented by any class, that should be audited using {@link AuditInterceptor}.
 * </p>
 * @see This {@link Auditable} extends set the items 'letzterAenderer' (last changer) and 'letzteAenderung' (last modification).
 */
public interface AuditableWithAuditProps extends Auditable {

	/**
	 * The interceptor fills letzterAenderer through the flushed state array, matched by property
	 * name, not through this setter.
	 */
	public abstract void setLetzterAenderer(String letzterAenderer);

	public abstract void setLetzteAenderung(Date letzteAenderung);

}
