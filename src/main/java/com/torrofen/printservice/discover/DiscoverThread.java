/*
 * Base for searches that run on their own thread. It gives them a stop flag that destroy sets
 * before interrupting the thread.
 */
package com.torrofen.printservice.discover;

/** A search running in its own thread, which its starter may stop. */
public abstract class DiscoverThread extends Thread {
	/**
	 * Declared volatile so the search thread sees destroy's write without delay.
	 */
	protected volatile boolean stopped;

	/** Stops the search: it reports what it found so far and ends. */
	public void destroy() {
		stopped = true;
		interrupt();
	}
}
