package com.tellanor.honeycomb.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.tellanor.honeycomb.Note;
import com.tellanor.honeycomb.RegistryTestCase;

public class HibernatePersistenceServiceTest extends RegistryTestCase {

	@Test
	public void commitMakesWorkVisibleToAnotherSession() {
		this.session.save(new Note("first"));
		this.persistence.commit();
		assertEquals(1, committed("from Note").size());

		// The next transaction has begun: a second commit works as well.
		this.session.save(new Note("second"));
		this.persistence.commit();
		assertEquals(2, committed("from Note").size());
	}

	@Test
	public void rollbackDiscardsWork() {
		this.session.save(new Note("failed"));
		this.persistence.rollback();
		// Nothing of the failed work is flushed by a later commit.
		this.persistence.commit();
		assertTrue(committed("from Note").isEmpty());
	}

}
