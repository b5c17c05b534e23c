/*
 * Stand-in for the nhb common library's PuArray: an ordered list of values with typed getters.
 */
package com.nhb.common.data;

import com.nhb.common.utils.Converter;

public interface PuArray extends PuElement, Iterable<Object> {

	void addFrom(Object value);

	default void addAll(PuArray values) {
		for (Object value : values) {
			addFrom(value);
		}
	}

	int size();

	Object get(int index);

	default String getString(int index) {
		Object value = get(index);
		return value == null ? null : value.toString();
	}

	default int getInteger(int index) {
		return ((Number) get(index)).intValue();
	}

	default long getLong(int index) {
		return ((Number) get(index)).longValue();
	}

	/**
	 * A byte[] as stored, or read back from the hex text of the JSON form.
	 */
	default byte[] getRaw(int index) {
		Object value = get(index);
		return value instanceof String ? Converter.hexToBytes((String) value) : (byte[]) value;
	}

	default PuArray getPuArray(int index) {
		return (PuArray) get(index);
	}
}
