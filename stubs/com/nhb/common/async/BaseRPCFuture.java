/*
 * Stand-in for the nhb common library's BaseRPCFuture: a result that arrives later, handed to the
 * callback exactly once, whether the callback is set before or after the result.
 */
package com.nhb.common.async;

public class BaseRPCFuture<T> {

	private T value;
	private boolean done = false;
	private Callback<T> callback;
	private volatile Throwable failedCause;

	public void setCallback(Callback<T> callback) {
		synchronized (this) {
			this.callback = callback;
			if (!this.done) {
				return;
			}
		}
		callback.apply(this.value);
	}

	public void setAndDone(T value) {
		Callback<T> toCall;
		synchronized (this) {
			this.value = value;
			this.done = true;
			toCall = this.callback;
		}
		if (toCall != null) {
			toCall.apply(value);
		}
	}

	public void setFailedCause(Throwable failedCause) {
		this.failedCause = failedCause;
	}

	public Throwable getFailedCause() {
		return failedCause;
	}
}
