/*
 * Stand-in for the nhb common library's PuElement: a value that has a JSON form, and bytes that are
 * that JSON in UTF-8.
 */
package com.nhb.common.data;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

public interface PuElement extends Serializable {

	default String toJSON() {
		return PuJson.toJson(this).toString();
	}

	default byte[] toBytes() {
		return toJSON().getBytes(StandardCharsets.UTF_8);
	}
}
