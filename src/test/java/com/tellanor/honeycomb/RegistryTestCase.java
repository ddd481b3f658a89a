package com.tellanor.honeycomb;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.apache.hivemind.Registry;
import org.apache.hivemind.impl.DefaultClassResolver;
import org.apache.hivemind.impl.RegistryBuilder;
import org.apache.hivemind.impl.StrictErrorHandler;
import org.apache.hivemind.impl.XmlModuleDescriptorProvider;
import org.hibernate.Session;
import org.easymock.IAnswer;
import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.Before;

import com.tellanor.honeycomb.hivemind.hibernate.ISessionFactoryProvider;
import com.tellanor.honeycomb.service.PersistenceService;

/**
 * Builds the registry from every module descriptor on the classpath: the library's, the test
 * module's and Tapestry's.
 */
public abstract class RegistryTestCase {

	protected Registry registry;
	protected Session session;
	protected PersistenceService persistence;

	@Before
	public void buildRegistry() {
		this.registry = build();
		this.session = (Session) this.registry.getService("honeycomb.Session", Session.class);
		this.persistence = (PersistenceService) this.registry.getService("honeycomb.PersistenceService",
				PersistenceService.class);
	}

	@After
	public void shutdownRegistry() {
		this.registry.cleanupThread();
		this.registry.shutdown();
	}

	/**
	 * A registry of the descriptors on the classpath and the named ones, in which any error
	 * throws.
	 */
	protected static Registry build(final String... descriptors) {
		final RegistryBuilder builder = new RegistryBuilder(new StrictErrorHandler());
		builder.addDefaultModuleDescriptorProvider();
		for (final String descriptor : descriptors) {
			builder.addModuleDescriptorProvider(new XmlModuleDescriptorProvider(new DefaultClassResolver(), descriptor));
		}
		return builder.constructRegistry(Locale.getDefault());
	}

	protected static SessionFactory sessionFactory(final Registry registry) {
		return ((ISessionFactoryProvider) registry.getService("honeycomb.SessionFactoryProvider",
				ISessionFactoryProvider.class)).getSessionFactory();
	}

	/**
	 * Runs the query in a session of its own, which sees only committed work.
	 */
	protected List<?> committed(final String query) {
		final Session other = sessionFactory(this.registry).openSession();
		try {
			return other.createQuery(query).list();
		} finally {
			other.close();
		}
	}

	/**
	 * Has the runner run work that saves a note and then throws, and checks that the exception
	 * reaches the caller unchanged and that nothing of the work is committed.
	 */
	protected void assertFailedWorkIsRethrownAndRolledBack(final Consumer<IAnswer<Object>> runner) {
		final IllegalStateException failure = new IllegalStateException();
		try {
			runner.accept(() -> {
				this.session.save(new Note("dropped"));
				throw failure;
			});
			fail();
		} catch (final IllegalStateException ex) {
			assertSame(failure, ex);
		}
		this.persistence.commit();
		assertTrue(committed("from Note").isEmpty());
	}

}
