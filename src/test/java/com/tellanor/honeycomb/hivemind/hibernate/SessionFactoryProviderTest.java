/*
 * Checks the session-factory provider: the contributed configuration gives a factory whose Note
 * and AuditEvent tables can be queried, a missing config file is reported, and registry shutdown
 * closes the factory.
 */
package com.tellanor.honeycomb.hivemind.hibernate;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.hivemind.Registry;
import org.hibernate.SessionFactory;
import org.junit.Test;

import com.tellanor.honeycomb.RegistryTestCase;

public class SessionFactoryProviderTest extends RegistryTestCase {

	@Test
	public void contributionsGiveWorkingSessionFactory() {
		// The H2 properties and the mappings of the config file: both tables can be queried.
		assertTrue(committed("from Note").isEmpty());
		assertTrue(committed("from AuditEvent").isEmpty());
	}

	@Test
	public void missingConfigFileIsReported() {
		final Registry broken = build("missing-config-file.xml");
		try {
			// Building the registry succeeds; the error appears only when the factory is
			// requested.
			sessionFactory(broken);
			fail();
		} catch (final ApplicationRuntimeException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("/missing.cfg.xml not found"));
		} finally {
			// @After shuts down only this.registry, so this one is shut down here.
			broken.shutdown();
		}
	}

	@Test
	public void registryShutdownClosesSessionFactory() {
		// A registry of its own, so this shutdown leaves this.registry in use.
		final Registry other = build();
		final SessionFactory sessionFactory = sessionFactory(other);
		other.shutdown();
		assertTrue(sessionFactory.isClosed());
	}

}
