/*
 * Stand-in for the nhb common library's PuObject: named values in insertion order.
 */
package com.nhb.common.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PuObject implements PuObjectRO {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> values = new LinkedHashMap<>();

	public static PuObject fromObject(MapTuple tuple) {
		PuObject result = new PuObject();
		Object[] keysAndValues = tuple.getKeysAndValues();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			result.set(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
		}
		return result;
	}

	public void set(String key, Object value) {
		this.values.put(key, value);
	}

	@Override
	public Object get(String key) {
		return this.values.get(key);
	}

	Set<Map.Entry<String, Object>> entries() {
		return this.values.entrySet();
	}

	@Override
	public String toString() {
		return toJSON();
	}
}
