/*
 * Checks that listeners run through the registry's Tapestry ListenerInvoker run inside a
 * transaction: their work is committed, and a runtime exception reaches the caller unchanged with
 * the work rolled back.
 */
package com.tellanor.honeycomb.tapestry;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.junit.Assert.assertEquals;

import org.apache.tapestry.IActionListener;
import org.apache.tapestry.IComponent;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.listener.ListenerInvoker;
import org.easymock.IAnswer;
import org.junit.Test;

import com.tellanor.honeycomb.Note;
import com.tellanor.honeycomb.RegistryTestCase;

public class TransactionFilterTest extends RegistryTestCase {

	/**
	 * Runs the work as a listener through Tapestry's listener invoker.
	 */
	private void invoke(final IAnswer<Object> work) {
		// Component and cycle are only passed through; only the listener is replayed, because its
		// one expected call carries the work.
		final IComponent component = createMock(IComponent.class);
		final IRequestCycle cycle = createMock(IRequestCycle.class);
		final IActionListener listener = createMock(IActionListener.class);
		listener.actionTriggered(component, cycle);
		// The answer runs the work when the invoker calls actionTriggered, and any exception it
		// throws comes out of that call.
		expectLastCall().andAnswer(work);
		replay(listener);
		((ListenerInvoker) this.registry.getService("tapestry.listener.ListenerInvoker", ListenerInvoker.class))
				.invokeListener(listener, component, cycle);
	}

	@Test
	public void listenerWorkIsCommitted() {
		invoke(() -> this.session.save(new Note("kept")));
		// The test never commits itself, so the row seen through another session was committed by
		// the invocation.
		assertEquals(1, committed("from Note").size());
	}

	@Test
	public void runtimeExceptionIsRethrownAndRolledBack() {
		assertFailedWorkIsRethrownAndRolledBack(this::invoke);
	}

}
