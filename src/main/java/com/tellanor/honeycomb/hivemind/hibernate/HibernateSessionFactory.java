package com.tellanor.honeycomb.hivemind.hibernate;

import com.tellanor.honeycomb.hivemind.statefulservice.StatefulServiceLifecycleListener;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.commons.logging.Log;
import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.hivemind.Discardable;
import org.apache.hivemind.PoolManageable;
import org.apache.hivemind.ServiceImplementationFactory;
import org.apache.hivemind.ServiceImplementationFactoryParameters;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Session-factory service of the hivemind-registry: a HiveMind factory handing out proxied
 * Sessions. Each proxy owns one session and keeps a transaction open on it.
 */
public class HibernateSessionFactory implements ServiceImplementationFactory {

	private ISessionFactoryProvider sessionFactoryProvider;
	private SessionFactory sessionFactory;

	/**
	 * Defaults to true, meaning sessions commit their own open transaction when paused or
	 * terminated.
	 */
	private boolean transactionManager = true;

	protected Log log;
	private Interceptor interceptor;

	public void setInterceptor( final Interceptor interceptor ) {
		this.interceptor = interceptor;
	}

	public void setSessionFactoryProvider(final ISessionFactoryProvider sfp) {
		this.sessionFactoryProvider = sfp;
		// The factory is captured once here, so the provider must have built it before this setter
		// runs.
		this.sessionFactory = this.sessionFactoryProvider.getSessionFactory();
	}

	public Object createCoreServiceImplementation(final ServiceImplementationFactoryParameters factoryParameters) {

		try {
			
			log.debug("Creating Hibernate Session...");
			// Each created service gets its own session, and the proxy constructor begins a
			// transaction on it.
			final Session session = this.openSession();

			final Class sessionInterface = factoryParameters.getServiceInterface();
			
			// Besides the requested interface, the proxy exposes the lifecycle interfaces, so the
			// pool and conversation handling can drive the underlying session.
			final Class[] interfaces = new Class[] { 
					sessionInterface, 
					StatefulServiceLifecycleListener.class,
					Discardable.class, 
					PoolManageable.class };

			// Uses the invoking module's class loader so that the service interface is visible to
			// the proxy.
			return Proxy.newProxyInstance( factoryParameters.getInvokingModule().getClassResolver().getClassLoader(), 
					interfaces,	new SessionProxy(session) );

		} catch (final Exception ex) {
			throw new ApplicationRuntimeException(ex);
		}

	}

	/**
	 * Owns one session and its current transaction. Termination closes the session and sets it to
	 * null, and the next call through the proxy reopens it.
	 */
	private class SessionProxy implements InvocationHandler, StatefulServiceLifecycleListener, PoolManageable, Discardable {

		private Session session;
		private Transaction transaction;

		public SessionProxy(final Session session) {
			log.debug("creating hibernate session proxy");
			this.session = session;
			this.startTransaction();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object,
		 *           java.lang.reflect.Method, java.lang.Object[])
		 */
		public Object invoke(final Object proxy, final Method method,
				final Object[] args) throws Throwable {

			// Wenn discard() vorher nicht aufgerufen wurde und
			// die Services wiederverwendet wird: Neue Session erzeugen
			if (this.session == null) {
				this.session = openSession();
				this.startTransaction();
			}

			// Dispatch is by exact declaring class. A method declared on any other type ends in
			// the exception below. What the called method throws reaches the caller unwrapped.
			try {
				if (method.getDeclaringClass().equals(Session.class)) {
					return method.invoke(this.session, args);

				} else if (method.getDeclaringClass().equals(
						StatefulServiceLifecycleListener.class)
						|| method.getDeclaringClass().equals(PoolManageable.class)
						|| method.getDeclaringClass().equals(Object.class)
						|| method.getDeclaringClass().equals(Discardable.class)) {

					// Object methods such as toString, equals and hashCode run on this handler, not on
					// the session.
					return method.invoke(this, args);

				} else {

					throw new ApplicationRuntimeException("unable to interprete msg "
							+ method.getName());

				}
			} catch (final InvocationTargetException ex) {
				throw ex.getTargetException();
			}

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.tellanor.honeycomb.hivemind.statefulservice.StatefulServiceLifecycleListener#terminateConversation()
		 */
		public void terminateConversation() {
			try {

				HibernateSessionFactory.this.log.debug("throwing session away");

				// Commits before closing. A closed or absent session is skipped, so repeated calls
				// do nothing.
				if (this.session != null && this.session.isOpen()) {

					this.endTransactionIfNecessary();
					this.session.close();
					this.session = null;
				}

			} catch (final HibernateException ex) {
				throw new ApplicationRuntimeException(ex);
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see com.tellanor.honeycomb.hivemind.statefulservice.StatefulServiceLifecycleListener#resumeConversation()
		 */
		public void resumeConversation() {
			try {

				HibernateSessionFactory.this.log.debug("reconnecting session");
				// Begins a transaction only when none is active.
				this.startTransaction();

			} catch (final HibernateException ex) {
				throw new ApplicationRuntimeException(ex);
			}
		}

		public void pauseConversation() {
			try {

				HibernateSessionFactory.this.log.debug("disconnecting session");
				// Ends the transaction before disconnecting, so no transaction stays open across
				// the pause.
				if (this.session.isConnected()) {

					this.endTransactionIfNecessary();
					this.session.disconnect();

				}

			} catch (final HibernateException ex) {
				throw new ApplicationRuntimeException(ex);
			}
		}

		private void startTransaction() throws HibernateException {
			// Reuses an active transaction, so two calls begin only one.
			if (this.transaction == null || !this.transaction.isActive()) {
				this.transaction = this.session.beginTransaction();
			}
		}

		private void endTransactionIfNecessary() throws HibernateException {
			// Commits only when this factory manages transactions and the transaction has neither
			// committed nor rolled back. Otherwise the transaction is left untouched. A transaction
			// that another caller began on the session, after ending this one, is the one ended.
			if (this.session.getTransaction().isActive()) {
				this.transaction = this.session.getTransaction();
			}
			if (HibernateSessionFactory.this.isTransactionManager()
					&& this.transaction != null
					&& !this.transaction.wasRolledBack()
					&& !this.transaction.wasCommitted()) {

				this.transaction.commit();
				this.transaction = null;
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return super.toString() + " - proxy for "
					+ this.session.toString();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.apache.hivemind.PoolManageable#activateService()
		 */
		public void activateService() {
			
			HibernateSessionFactory.this.log.debug("Creating Hibernate Session...");
			
			try {
				// Opens a session only when none is open: a new proxy already holds one, and
				// passivation closes it before the pool hands the service out again.
				if (this.session == null) {
					this.session = openSession();
					this.startTransaction();
				}

			} catch (final HibernateException ex) {
				throw new ApplicationRuntimeException(ex);
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.apache.hivemind.PoolManageable#passivateService()
		 */
		public void passivateService() {
			// Returning to the pool commits and closes the session.
			this.terminateConversation();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.apache.hivemind.Discardable#threadDidDiscardService()
		 */
		public void threadDidDiscardService() {
			// Thread discard commits and closes the session the same way as passivation.
			this.terminateConversation();
		}

	}

	public void setLog(final Log log) {
		this.log = log;
	}

	/**
	 * @return the transactionManager
	 */
	public boolean isTransactionManager() {
		return transactionManager;
	}

	/**
	 * @param transactionManager
	 *           the transactionManager to set
	 */
	public void setTransactionManager(final boolean transactionManager) {
		this.transactionManager = transactionManager;
	}

	protected SessionFactory getSessionFactory() {
		return this.sessionFactory;
	}

	private Session openSession() {
		// When an interceptor is set, the same instance is passed to every session opened here.
		return interceptor == null ? sessionFactory.openSession()
				: sessionFactory.openSession( interceptor );
	}
}
