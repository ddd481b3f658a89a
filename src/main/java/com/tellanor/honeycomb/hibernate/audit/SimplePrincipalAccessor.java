package com.tellanor.honeycomb.hibernate.audit;

import java.security.Principal;

/**
 * Default implementation of {@link CurrentPrincipalAccessor}, returning the
 * value of the users system property 'user.name' if the property has not
 * explicitly been set via {@link #setCurrentPrincipal(Principal)}.
 */
public class SimplePrincipalAccessor implements CurrentPrincipalAccessor {

	private Principal principal = null;

	public Principal getCurrentPrincipal() {

		if (this.principal != null) {
			return this.principal;
		} else {

			// A fallback object is built on every call. Its name is read from the user.name system
			// property each time, so it is null if that property is unset.
			return new Principal() {
				public String getName() {
					return System.getProperty("user.name");
				}
			};

		}

	}

	/**
	 * Passing null restores the user.name fallback.
	 */
	public void setCurrentPrincipal(Principal principal) {
		this.principal = principal;
	}

}
