/*
 * Stand-in for the nhb common library's UUIDUtils: random and time-based (java-uuid-generator)
 * UUIDs as 16 bytes.
 */
package com.nhb.common.utils;

import com.fasterxml.uuid.Generators;
import com.fasterxml.uuid.impl.TimeBasedGenerator;
import com.fasterxml.uuid.impl.UUIDUtil;

import java.util.UUID;

public final class UUIDUtils {

	private static final TimeBasedGenerator TIME_BASED = Generators.timeBasedGenerator();

	private UUIDUtils() {
	}

	public static byte[] randomUUIDAsBytes() {
		return UUIDUtil.asByteArray(UUID.randomUUID());
	}

	public static byte[] timebasedUUIDAsBytes() {
		return UUIDUtil.asByteArray(TIME_BASED.generate());
	}
}
