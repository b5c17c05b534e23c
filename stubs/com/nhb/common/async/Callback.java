/*
 * Stand-in for the nhb common library's Callback: receives the result of an asynchronous call.
 */
package com.nhb.common.async;

@FunctionalInterface
public interface Callback<T> {

	void apply(T result);
}
