/*
 * Stand-in for the nhb common library's Converter: bytes to hex text and back.
 */
package com.nhb.common.utils;

import java.util.HexFormat;

public final class Converter {

	private Converter() {
	}

	public static String bytesToHex(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}

	public static byte[] hexToBytes(String hex) {
		return HexFormat.of().parseHex(hex);
	}
}
