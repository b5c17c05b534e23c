/*
 * Stand-in for the nhb common library's read-only PuObject view: typed getters over named values.
 */
package com.nhb.common.data;

public interface PuObjectRO extends PuElement {

	Object get(String key);

	default String getString(String key) {
		return getString(key, null);
	}

	default String getString(String key, String defaultValue) {
		Object value = get(key);
		return value == null ? defaultValue : value.toString();
	}

	default int getInteger(String key, int defaultValue) {
		Object value = get(key);
		return value == null ? defaultValue : ((Number) value).intValue();
	}

	default long getLong(String key, long defaultValue) {
		Object value = get(key);
		return value == null ? defaultValue : ((Number) value).longValue();
	}

	default boolean getBoolean(String key, boolean defaultValue) {
		Object value = get(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
	}

	default PuObject getPuObject(String key) {
		return (PuObject) get(key);
	}

	default PuObject getPuObject(String key, PuObject defaultValue) {
		PuObject value = getPuObject(key);
		return value == null ? defaultValue : value;
	}
}
