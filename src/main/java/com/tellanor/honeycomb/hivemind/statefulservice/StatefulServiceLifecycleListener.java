package com.tellanor.honeycomb.hivemind.statefulservice;

/**
 * Lifecycle of a stateful service that spans a conversation of several requests.
 */
public interface StatefulServiceLifecycleListener {

	/**
	 * Ends the current unit of work and releases the resources held between requests.
	 */
	void pauseConversation();

	/**
	 * Begins the next unit of work after a pause.
	 */
	void resumeConversation();

	/**
	 * Ends the conversation; the next call starts a new one.
	 */
	void terminateConversation();

}
