package com.tellanor.honeycomb.service;

/**
 * Ends the current transaction of the persistence layer.
 */
public interface PersistenceService {

	/**
	 * Commits the work done so far.
	 */
	void commit();

	/**
	 * Discards the work done so far.
	 */
	void rollback();

}
