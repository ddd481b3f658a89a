package com.tellanor.honeycomb.hivemind.hibernate;

import org.hibernate.cfg.AnnotationConfiguration;

/**
 * Base marker interface for all Elements of a Hibernate-Configuration.
 * <p>
 * Implementors of this interface, configure some aspect of an
 * {@link AnnotationConfiguration}. {@link SessionFactoryProvider} passes its
 * configuration to the {@link #applyTo(AnnotationConfiguration)}
 * -method of all contributed elements, in order to configure itself.
 * </p>
 */
public interface HibernateConfigElement {

    /**
     * Called once per contributed element, in list order, from the SessionFactoryProvider
     * constructor, before the session factory is built.
     */
    public void applyTo(AnnotationConfiguration cfg);
}
