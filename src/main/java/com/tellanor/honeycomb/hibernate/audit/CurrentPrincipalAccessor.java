package com.tellanor.honeycomb.hibernate.audit;

import java.security.Principal;

/**
 * <p>
 * Implementors of this interface are used by the
 * {@link AuditInterceptor#onFlushDirty(java.lang.Object, java.io.Serializable,
 * java.lang.Object[], java.lang.Object[], java.lang.String[],
 * org.hibernate.type.Type[])}-method to get at the current principal to be
 * stored in the 'letzterAenderer'-property of the touched entity.
 * </p>
 */
public interface CurrentPrincipalAccessor {

	/**
	 * Must not return null. The interceptor calls getName() on the result for each audit event and
	 * each letzterAenderer update.
	 */
	Principal getCurrentPrincipal();

	void setCurrentPrincipal(Principal principal);

}
