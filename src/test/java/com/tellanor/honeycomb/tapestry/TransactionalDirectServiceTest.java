/*
 * Checks TransactionalDirectService: it is contributed as the "direct" application service,
 * commits the triggered component's work, rolls back a version conflict and activates the
 * StaleObject page, and rethrows any other runtime exception after rolling back.
 */
package com.tellanor.honeycomb.tapestry;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createNiceMock;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IDirect;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.services.impl.EngineServiceContribution;
import org.easymock.IAnswer;
import org.hibernate.Session;
import org.junit.Test;

import com.tellanor.honeycomb.Note;
import com.tellanor.honeycomb.RegistryTestCase;

public class TransactionalDirectServiceTest extends RegistryTestCase {

	/**
	 * A nice mock answers unexpected calls with defaults; calls recorded before trigger replays it
	 * become expectations that trigger verifies.
	 */
	private final IRequestCycle cycle = createNiceMock(IRequestCycle.class);

	/**
	 * Triggers a direct component that does the work, with a service built as the module builds it.
	 */
	private void trigger(final IAnswer<Object> work) {
		// Built directly with the test's persistence service and a log rather than taken from the
		// registry.
		final TransactionalDirectService service = new TransactionalDirectService(this.persistence);
		service.setLog(LogFactory.getLog(TransactionalDirectService.class));
		final IDirect component = createMock(IDirect.class);
		component.trigger(this.cycle);
		expectLastCall().andAnswer(work);
		replay(this.cycle, component);
		service.triggerComponent(this.cycle, component, new Object[0]);
		verify(this.cycle);
	}

	@Test
	public void directServiceCommitsTheComponentsWork() {
		final EngineServiceContribution direct = (EngineServiceContribution) ((List<?>) this.registry
				.getConfiguration("tapestry.services.ApplicationServices")).get(0);
		assertEquals("direct", direct.getName());
		assertTrue(direct.getService().toString().contains("honeycomb.TransactionalDirectService"));

		trigger(() -> this.session.save(new Note("kept")));
		assertEquals(1, committed("from Note").size());
	}

	@Test
	public void versionConflictIsRolledBackAndShowsStaleObject() {
		final Note note = new Note("mine");
		this.session.save(note);
		this.persistence.commit();
		// The other session commits a change, raising the stored version from 0 to 1 while note
		// still holds 0.
		final Session other = sessionFactory(this.registry).openSession();
		other.beginTransaction();
		((Note) other.get(Note.class, note.getId())).setText("theirs");
		other.getTransaction().commit();
		other.close();

		// Recorded before replay, so verify in trigger fails unless the service activates
		// StaleObject.
		this.cycle.activate("StaleObject");
		trigger(() -> {
			// Changing the stale note makes the service's commit hit the version conflict; return
			// null is needed because the answer must give an Object.
			note.setText("changed");
			return null;
		});
		// The other session's text remains, so the conflicting change was rolled back.
		assertEquals("theirs", ((Note) committed("from Note").get(0)).getText());
	}

	@Test
	public void otherRuntimeExceptionIsRolledBackAndRethrown() {
		assertFailedWorkIsRethrownAndRolledBack(this::trigger);
	}

}
