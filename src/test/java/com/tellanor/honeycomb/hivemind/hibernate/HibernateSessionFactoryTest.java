/*
 * Checks the thread's session service: cleanupThread commits work still open, unless the registry
 * is built with no-transaction-manager.xml, and Hibernate exceptions reach the caller unwrapped.
 * It also checks a pooled session that commits on each passivation and a conversational session
 * that commits on pause and terminate.
 */
package com.tellanor.honeycomb.hivemind.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.junit.Test;

import com.tellanor.honeycomb.Note;
import com.tellanor.honeycomb.RegistryTestCase;
import com.tellanor.honeycomb.hivemind.statefulservice.StatefulServiceLifecycleListener;

public class HibernateSessionFactoryTest extends RegistryTestCase {

	@Test
	public void cleanupThreadCommitsTheThreadsSession() {
		this.session.save(new Note("kept"));
		// committed uses another session, so the unflushed save is not yet visible.
		assertTrue(committed("from Note").isEmpty());
		this.registry.cleanupThread();
		assertEquals(1, committed("from Note").size());
	}

	@Test
	public void cleanupThreadCommitsWorkSavedAfterACommit() {
		this.session.save(new Note("committed"));
		this.persistence.commit();
		this.session.save(new Note("kept"));
		this.registry.cleanupThread();
		// Two rows: one from the explicit commit and one from cleanup, which shows commit had
		// begun a new transaction.
		assertEquals(2, committed("from Note").size());
	}

	@Test(expected = HibernateException.class)
	public void sessionExceptionsReachTheCallerUnwrapped() {
		this.session.createQuery("from Nothing");
	}

	@Test
	public void withoutTransactionManagerCleanupThreadCommitsNothing() {
		// The registry from buildRegistry is shut down before being replaced; @After then shuts
		// down the new one.
		this.registry.shutdown();
		this.registry = build("no-transaction-manager.xml");
		this.session = (Session) this.registry.getService("honeycomb.Session", Session.class);
		this.session.save(new Note("dropped"));
		this.registry.cleanupThread();
		assertTrue(committed("from Note").isEmpty());
	}

	@Test
	public void pooledSessionCommitsOnPassivation() {
		final Session pooled = (Session) this.registry.getService("honeycomb.test.PooledSession", Session.class);
		pooled.save(new Note("first"));
		this.registry.cleanupThread();
		assertEquals(1, committed("from Note").size());
		pooled.save(new Note("second"));
		// The second save through the same service lands in a new transaction, so the count grows
		// to 2.
		this.registry.cleanupThread();
		assertEquals(2, committed("from Note").size());
	}

	@Test
	public void conversationCommitsOnPauseAndTerminate() {
		final Session primitive = (Session) this.registry.getService("honeycomb.test.PrimitiveSession", Session.class);
		// The session service object also implements the listener interface, which this cast
		// relies on.
		final StatefulServiceLifecycleListener conversation = (StatefulServiceLifecycleListener) primitive;

		primitive.save(new Note("paused"));
		conversation.pauseConversation();
		assertEquals(1, committed("from Note").size());

		conversation.resumeConversation();
		// Resuming has begun a fresh transaction.
		assertTrue(primitive.getTransaction().isActive());
		primitive.save(new Note("terminated"));
		conversation.terminateConversation();
		assertEquals(2, committed("from Note").size());

		// The next call opens a new session with its own transaction.
		assertTrue(primitive.isOpen());
		assertTrue(primitive.getTransaction().isActive());
	}

}
