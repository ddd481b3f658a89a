package com.tellanor.honeycomb.service;

import org.hibernate.Session;

/**
 * Ends the transaction of the thread's Hibernate session and begins the next one, so that the
 * session always keeps an open transaction.
 */
public class HibernatePersistenceService implements PersistenceService {

	private final Session session;

	public HibernatePersistenceService(final Session session) {
		this.session = session;
	}

	public void commit() {
		this.session.getTransaction().commit();
		this.session.beginTransaction();
	}

	/**
	 * Clears the session as well, so that nothing of the failed work is flushed later.
	 */
	public void rollback() {
		this.session.getTransaction().rollback();
		this.session.clear();
		this.session.beginTransaction();
	}

}
