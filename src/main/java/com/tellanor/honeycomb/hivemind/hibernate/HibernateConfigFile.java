package com.tellanor.honeycomb.hivemind.hibernate;

import org.hibernate.cfg.AnnotationConfiguration;

/**
 * <p>
 * Builds the hibernate configuration by parsing a hibernate configuration-file
 * in the session-factory module.
 * </p>
 *  
 */
public class HibernateConfigFile extends HibernateProperty {

    @Override
    public void applyTo(final AnnotationConfiguration cfg) {

        // The inherited name is used as the path of the Hibernate configuration resource to load.
        cfg.configure(this.getName());

    }

}
