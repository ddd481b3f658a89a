/*
 * Supplies the Hibernate SessionFactory that HibernateSessionFactory opens its sessions from.
 */
package com.tellanor.honeycomb.hivemind.hibernate;

import org.hibernate.SessionFactory;

public interface ISessionFactoryProvider {

	SessionFactory getSessionFactory();

}
