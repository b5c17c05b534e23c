/*
 * Stand-in for the nhb common library's SemaphoreFlag: a counter whose decrements wait at its lower
 * bound, and whose increments can be locked out while a holder waits for it to reach a value.
 */
package com.nhb.common.flag;

import java.util.concurrent.atomic.AtomicBoolean;

public class SemaphoreFlag {

	private final long lowerBound;
	private long value;
	private boolean incrementLocked = false;

	private SemaphoreFlag(long lowerBound) {
		this.lowerBound = lowerBound;
		this.value = lowerBound;
	}

	public static SemaphoreFlag newWithLowerBound(long lowerBound) {
		return new SemaphoreFlag(lowerBound);
	}

	/**
	 * Waits while increments are locked, unless cancel is set.
	 */
	public synchronized long incrementAndGet(AtomicBoolean cancel) {
		while (this.incrementLocked && !cancel.get()) {
			pause(10);
		}
		this.value++;
		notifyAll();
		return this.value;
	}

	/**
	 * Waits while the value is at its lower bound, unless cancel is set.
	 */
	public synchronized long decrementAndGet(AtomicBoolean cancel) {
		while (this.value <= this.lowerBound && !cancel.get()) {
			pause(10);
		}
		this.value--;
		notifyAll();
		return this.value;
	}

	public synchronized void lockIncrementAndWaitFor(long expected, long pollMillis, AtomicBoolean cancel) {
		this.incrementLocked = true;
		while (this.value != expected && !cancel.get()) {
			pause(pollMillis);
		}
	}

	public synchronized void unlockIncrement() {
		this.incrementLocked = false;
		notifyAll();
	}

	private void pause(long millis) {
		try {
			wait(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
