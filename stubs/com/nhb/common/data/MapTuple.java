/*
 * Stand-in for the nhb common library's MapTuple: keys and values given in turn.
 */
package com.nhb.common.data;

public class MapTuple {

	private final Object[] keysAndValues;

	public MapTuple(Object... keysAndValues) {
		this.keysAndValues = keysAndValues;
	}

	Object[] getKeysAndValues() {
		return keysAndValues;
	}
}
