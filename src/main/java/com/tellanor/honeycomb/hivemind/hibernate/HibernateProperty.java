package com.tellanor.honeycomb.hivemind.hibernate;

import org.hibernate.cfg.AnnotationConfiguration;

/**
 * Sets one Hibernate property, a name and a value, on the configuration.
 */
public class HibernateProperty implements HibernateConfigElement {

	private String name;
	private String value;

	public void applyTo(final AnnotationConfiguration cfg) {
		cfg.setProperty(this.name, this.value);
	}

	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setValue(final String value) {
		this.value = value;
	}

}
