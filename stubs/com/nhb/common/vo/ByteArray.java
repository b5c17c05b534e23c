/*
 * Stand-in for the nhb common library's ByteArray: a byte[] that is equal, and hashes, by content.
 */
package com.nhb.common.vo;

import com.nhb.common.utils.Converter;

import java.io.Serializable;
import java.util.Arrays;

public final class ByteArray implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte[] source;

	private ByteArray(byte[] source) {
		this.source = source;
	}

	public static ByteArray newInstance(byte[] source) {
		return new ByteArray(source);
	}

	/**
	 * The hash code is Arrays.hashCode, the same for every JVM.
	 */
	public static ByteArray newInstanceWithJavaSafeHashCodeCalculator(byte[] source) {
		return new ByteArray(source);
	}

	public byte[] getSource() {
		return source;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ByteArray && Arrays.equals(this.source, ((ByteArray) obj).source);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.source);
	}

	@Override
	public String toString() {
		return "0x" + Converter.bytesToHex(this.source);
	}
}
