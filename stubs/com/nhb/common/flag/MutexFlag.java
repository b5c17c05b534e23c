/*
 * Stand-in for the nhb common library's MutexFlag: a flag that one holder at a time takes with
 * start(). doneAndReset() frees it; done() keeps it closed for good.
 */
package com.nhb.common.flag;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

public class MutexFlag {

	private static final int FREE = 0;
	private static final int PROCESSING = 1;
	private static final int DONE = 2;

	private static final long PAUSE_NANOS = TimeUnit.MICROSECONDS.toNanos(50);

	private final AtomicInteger state = new AtomicInteger(FREE);

	public boolean start() {
		return this.state.compareAndSet(FREE, PROCESSING);
	}

	public void done() {
		this.state.set(DONE);
	}

	public void doneAndReset() {
		this.state.set(FREE);
	}

	/**
	 * Waits up to timeoutMillis for the flag to be free: true when it is, false on timeout or once
	 * cancel is set.
	 */
	public boolean waitForProcessingToReset(long timeoutMillis, AtomicBoolean cancel) {
		long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
		while (this.state.get() != FREE) {
			if (cancel.get() || System.nanoTime() - deadline > 0) {
				return false;
			}
			LockSupport.parkNanos(PAUSE_NANOS);
		}
		return true;
	}

	/**
	 * Takes the flag, runs the action and frees the flag; gives up without running once cancel is
	 * set.
	 */
	public void waitToApplyThenReset(Runnable action, AtomicBoolean cancel) {
		while (!start()) {
			if (cancel.get()) {
				return;
			}
			LockSupport.parkNanos(PAUSE_NANOS);
		}
		try {
			action.run();
		} finally {
			doneAndReset();
		}
	}
}
