package com.tellanor.honeycomb.tapestry;

import com.tellanor.honeycomb.service.PersistenceService;

import org.apache.commons.logging.Log;
import org.apache.tapestry.IDirect;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.engine.DirectService;
import org.hibernate.StaleObjectStateException;

/**
 * enhanced version of direct service to invoke transactional logic.
 */

public class TransactionalDirectService extends DirectService {

	/** service. */
	private PersistenceService svc;

	/** logging service. */
	private Log log;

	/**
	 * constructor.
	 * 
	 * @param persistenceService
	 *            service.
	 */
	public TransactionalDirectService(PersistenceService persistenceService) {
		this.svc = persistenceService;
	}

	/**
	 * sets log.
	 * 
	 * @param pLog
	 *            log.
	 */
	public void setLog(Log pLog) {
		this.log = pLog;
	}

	/**
	 * trigger component.
	 * 
	 * @param cycle
	 *            cycle
	 * 
	 * @param component
	 *            component.
	 * 
	 * @param parameters
	 *            parameters.
	 * 
	 */
	@Override
	protected void triggerComponent(IRequestCycle cycle, IDirect component,
			Object[] parameters) {
		// invoke
		// commit
		try {
			// setLog must be called before the first request, because the log is used without a
			// null check.
			log.debug("Trigger component transactional");

			super.triggerComponent(cycle, component, parameters);

			log.debug("Trigger component success - committing");

			// Commit stays inside the try, so a version conflict found while committing is handled
			// like one from the component.
			svc.commit();
		} catch (StaleObjectStateException sose) {
			// This catch comes before the general RuntimeException handler. After rolling back, it
			// shows the page named StaleObject instead of rethrowing.
			log.debug("Stale object - rolling back");
			svc.rollback();
			cycle.activate("StaleObject");
		} catch (RuntimeException re) {
			log.debug("Trigger component threw - rolling back");
			svc.rollback();
			throw re;
		}
	}

}
