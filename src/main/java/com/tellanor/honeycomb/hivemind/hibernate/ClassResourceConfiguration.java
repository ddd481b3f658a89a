/*
 * Hibernate annotation configuration that reads its configuration file as a classpath resource
 * looked up through this class, and fails with a HibernateException when the resource is absent.
 */
package com.tellanor.honeycomb.hivemind.hibernate;

import java.io.InputStream;

import org.hibernate.HibernateException;
import org.hibernate.cfg.AnnotationConfiguration;

class ClassResourceConfiguration extends AnnotationConfiguration {
	
	final HibernateSessionFactory owner;

	ClassResourceConfiguration(final HibernateSessionFactory owner) {
		this.owner=owner;
	}

    protected InputStream getConfigurationInputStream(final String resource)
    	throws HibernateException {
    	
    	// A resource name without a leading slash resolves against this class's package.
    	final InputStream stream = this.getClass().getResourceAsStream(resource);
    	if (stream==null) throw new HibernateException(resource + " not found");
        return stream;
    }

}
