/*
 * Checks that each committed insert, update and delete of a Note writes one AuditEvent with
 * action, entity, id, user and a before/after description. Events are read through committed, a
 * separate session, so only work that reached the database counts, and they are sorted by id so
 * index 0 is the oldest.
 */
package com.tellanor.honeycomb.hibernate.audit;

import static org.junit.Assert.assertEquals;

import java.security.Principal;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.tellanor.honeycomb.Note;
import com.tellanor.honeycomb.RegistryTestCase;

public class AuditInterceptorTest extends RegistryTestCase {

	/**
	 * Expected user id whenever no principal is set, as the last assertion after
	 * setCurrentPrincipal(null) shows.
	 */
	private static final String USER = System.getProperty("user.name");

	/**
	 * Saving and committing here makes event 0 the insert event of this note in every test.
	 */
	private Note committedNote() {
		final Note note = new Note("a");
		this.session.save(note);
		this.persistence.commit();
		return note;
	}

	private List<?> events() {
		return committed("from AuditEvent order by id");
	}

	private AuditEvent event(final int index) {
		return (AuditEvent) events().get(index);
	}

	@Test
	public void insertUpdateAndDeleteEachWriteOneEvent() {
		final Note note = committedNote();
		note.setText("b");
		this.persistence.commit();
		this.session.delete(note);
		this.persistence.commit();

		assertEquals(3, events().size());
		final AuditEvent insert = event(0);
		// An insert has no before; its after lists every property sorted by name, including
		// version=0, each pair ending in "; ".
		assertEquals(Arrays.asList(AuditAction.insert, "Note", note.getId(), USER, null, "letzterAenderer=null; text=a; version=0; "),
				Arrays.asList(insert.getAction(), insert.getTargetEntityName(), insert.getTargetEntityId(), insert.getUserId(), insert.getBefore(), insert.getAfter()));
		final AuditEvent update = event(1);
		// Only the changed properties appear, and version is left out; after already carries USER
		// as letzterAenderer.
		assertEquals(Arrays.asList(AuditAction.update, note.getId(), USER, "letzterAenderer=null; text=a; ", "letzterAenderer=" + USER + "; text=b; "),
				Arrays.asList(update.getAction(), update.getTargetEntityId(), update.getUserId(), update.getBefore(), update.getAfter()));
		final AuditEvent delete = event(2);
		// A delete lists the whole state, with version=1 from the update, and has no after.
		assertEquals(Arrays.asList(AuditAction.delete, note.getId(), USER, "letzterAenderer=" + USER + "; text=b; version=1; ", null),
				Arrays.asList(delete.getAction(), delete.getTargetEntityId(), delete.getUserId(), delete.getBefore(), delete.getAfter()));
	}

	@Test
	public void noUpdateEventForEntityDeletedInSameTransaction() {
		final Note note = committedNote();
		note.setText("b");
		this.session.delete(note);
		this.persistence.commit();

		// Two events, insert and delete: the text change made in the same transaction is not
		// written as an update.
		assertEquals(2, events().size());
		assertEquals(AuditAction.delete, event(1).getAction());
	}

	@Test
	public void reattachedDetachedEntityListsItsWholeStateAsAfter() {
		final Note note = committedNote();
		this.session.evict(note);
		note.setText("b");
		this.session.update(note);
		this.persistence.commit();

		// With no loaded state to compare, before is an empty string and after lists the whole
		// state.
		assertEquals(Arrays.asList(AuditAction.update, "", "letzterAenderer=" + USER + "; text=b; version=0; "),
				Arrays.asList(event(1).getAction(), event(1).getBefore(), event(1).getAfter()));
	}

	@Test
	public void longTextsAreCut() {
		// MAX_DESC_LENGTH + 200 characters, so the after description must be cut to exactly
		// MAX_DESC_LENGTH.
		final char[] text = new char[AuditEvent.MAX_DESC_LENGTH + 200];
		Arrays.fill(text, 'x');
		this.session.save(new Note(new String(text)));
		this.persistence.commit();

		assertEquals(AuditEvent.MAX_DESC_LENGTH, event(0).getAfter().length());
	}

	@Test
	public void principalOfPrincipalAccessorIsUserIdAndLetzterAenderer() {
		final CurrentPrincipalAccessor accessor = (CurrentPrincipalAccessor) this.registry.getService(
				"honeycomb.PrincipalAccessor", CurrentPrincipalAccessor.class);
		final Note note = committedNote();

		accessor.setCurrentPrincipal(new Principal() {
			public String getName() {
				return "alice";
			}
		});
		note.setText("b");
		this.persistence.commit();
		assertEquals("alice", event(1).getUserId());
		assertEquals("alice", ((Note) committed("from Note").get(0)).getLetzterAenderer());

		accessor.setCurrentPrincipal(null);
		note.setText("c");
		this.persistence.commit();
		assertEquals(USER, event(2).getUserId());
	}

}
