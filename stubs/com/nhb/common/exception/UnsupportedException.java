/*
 * Stand-in for the nhb common library's UnsupportedException.
 */
package com.nhb.common.exception;

public class UnsupportedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnsupportedException(String message) {
		super(message);
	}
}
