package com.tellanor.honeycomb.tapestry;

import com.tellanor.honeycomb.service.PersistenceService;

import org.apache.commons.logging.Log;
import org.apache.tapestry.IActionListener;
import org.apache.tapestry.IComponent;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.listener.ListenerInvoker;
import org.apache.tapestry.listener.ListenerInvokerFilter;

/**
 * enables transactional support for a request.
 */

public class TransactionFilter implements ListenerInvokerFilter {

	/** persistent service. */
	private PersistenceService svc;

	/** logging service. */
	private Log log;

	/**
	 * constructor.
	 * 
	 * @param persistenceService
	 *            service which will host transactions.
	 */
	public TransactionFilter(PersistenceService persistenceService) {
		this.svc = persistenceService;
	}

	/**
	 * sets the log.
	 * 
	 * @param pLog
	 *            log.
	 */
	public void setLog(Log pLog) {
		this.log = pLog;
	}

	/**
	 * invoke listener method.
	 * 
	 * @param listener
	 *            listener.
	 * 
	 * @param target
	 *            target.
	 * 
	 * @param cycle
	 *            cycle.
	 * 
	 * @param invoker
	 *            invoker.
	 */
	public void invokeListener(IActionListener listener, IComponent target,
			IRequestCycle cycle, ListenerInvoker invoker) {

		// call invoker
		// commit on success, roll back on failure.
		try {
			// setLog must be called first; with no log set, this line throws inside the try, so
			// the rollback below still runs.
			log.debug("about to invoke " + listener);

			invoker.invokeListener(listener, target, cycle);

			log.debug("committing ... ");

			// Reached only when the listener returned normally; a RuntimeException from commit
			// itself also lands in the rollback below.
			svc.commit();
		} catch (RuntimeException re) {

			// Only unchecked exceptions roll back; Errors pass through without a rollback.
			svc.rollback();

			throw re;
		}

	}

}
