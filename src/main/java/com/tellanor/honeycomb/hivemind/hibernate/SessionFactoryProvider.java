package com.tellanor.honeycomb.hivemind.hibernate;

import java.io.InputStream;
import java.util.List;

import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.hivemind.events.RegistryShutdownListener;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.tool.hbm2ddl.SchemaUpdate;

/**
 * <p>
 * Session factory module.
 * </p>
 * 
 * 
 */
@SuppressWarnings("unchecked")
public class SessionFactoryProvider implements RegistryShutdownListener,
		ISessionFactoryProvider {

	private AnnotationConfiguration config;
	private boolean updateSchema = false;

	private SessionFactory sessionFactory;

	/**
	 * aggregates the session-factory configuration from all contributions.
	 */
	public SessionFactoryProvider(final List elements) {

		// Resources resolve through Class.getResourceAsStream on this anonymous subclass, so a
		// path without a leading slash is relative to this package. A missing resource throws
		// instead of yielding null.
		this.config = new AnnotationConfiguration() {
			protected InputStream getConfigurationInputStream(
					final String resource) throws HibernateException {
				final InputStream stream = this.getClass().getResourceAsStream(resource);
				if (stream == null) {
					throw new HibernateException(resource + " not found");
				}
				return stream;
			}
		};

		// Elements apply in list order, and each acts on the configuration as earlier elements
		// left it.
		for (final HibernateConfigElement element : (List<HibernateConfigElement>) elements) {
			element.applyTo(this.config);
		}

	}

	/**
	 * This service may be configured to attempt logging the changes necessary
	 * to the schema.
	 */
	public void init() {

		try {
			if (this.updateSchema) {
				// execute(true, true) prints the update script and also applies it to the
				// database. This runs before the factory is built.
				new SchemaUpdate(this.config).execute(true, true);
			}

			// Until init() succeeds, sessionFactory stays null and getSessionFactory() returns
			// null.
			this.sessionFactory = this.config.buildSessionFactory();

		} catch (final Exception ex) {
			throw new ApplicationRuntimeException(ex);
		}
	}

	public SessionFactory getSessionFactory() {
		return this.sessionFactory;
	}

	/**
	 * <p>
	 * When set to 'true', when loading the hibernate-Session-creation, updates
	 * the db to the current state of the entities by logging the necessary
	 * changes in the logs.
	 * </p>
	 * 
	 * @param updateSchema
	 */
	public void setUpdateSchema(final boolean updateSchema) {
		this.updateSchema = updateSchema;
	}

	public void registryDidShutdown() {
		try {
			// Closes the factory on registry shutdown, which requires init() to have run.
			this.sessionFactory.close();
		} catch (final HibernateException ex) {
			throw new ApplicationRuntimeException(ex);
		}
	}

}
