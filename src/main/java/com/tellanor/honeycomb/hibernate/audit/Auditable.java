package com.tellanor.honeycomb.hibernate.audit;

/**
 * Marker interface for supporting Auditing.
 * <p>
 * It must be implemented by any class, that should be audited using {@link AuditInterceptor}.
 * </p>
 */
public interface Auditable {

	/**
	 * Used as the event's targetEntityId and as part of the deleted-entity key.
	 */
	long getId();

}
