/*
 * Stand-in part of the nhb common library: the JSON form of PuObject and PuArray, through org.json.
 * A byte[] is written as hex text, which PuArray.getRaw reads back.
 */
package com.nhb.common.data;

import com.nhb.common.utils.Converter;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class PuJson {

	private PuJson() {
	}

	public static Object toJson(Object value) {
		if (value instanceof PuObject) {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, Object> entry : ((PuObject) value).entries()) {
				json.put(entry.getKey(), toJson(entry.getValue()));
			}
			return json;
		}
		if (value instanceof PuArray) {
			JSONArray json = new JSONArray();
			for (Object item : (PuArray) value) {
				json.put(toJson(item));
			}
			return json;
		}
		if (value instanceof byte[]) {
			return Converter.bytesToHex((byte[]) value);
		}
		if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		}
		return value == null ? JSONObject.NULL : value;
	}

	/**
	 * Turns an org.json value into PuObject, PuArrayList or a plain value.
	 */
	public static Object fromJson(Object json) {
		if (json instanceof JSONObject) {
			PuObject result = new PuObject();
			for (String key : ((JSONObject) json).keySet()) {
				result.set(key, fromJson(((JSONObject) json).get(key)));
			}
			return result;
		}
		if (json instanceof JSONArray) {
			PuArrayList result = new PuArrayList();
			for (Object item : (JSONArray) json) {
				result.addFrom(fromJson(item));
			}
			return result;
		}
		return json == JSONObject.NULL ? null : json;
	}

	public static PuElement parse(String json) {
		return (PuElement) fromJson(new JSONTokener(json).nextValue());
	}
}
