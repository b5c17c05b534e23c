/*
 * Stand-in for the nhb common library's FileSystemUtils.
 */
package com.nhb.common.utils;

import java.nio.file.Paths;

public final class FileSystemUtils {

	private FileSystemUtils() {
	}

	public static String createAbsolutePathFrom(String... parts) {
		String[] rest = new String[parts.length - 1];
		System.arraycopy(parts, 1, rest, 0, rest.length);
		return Paths.get(parts[0], rest).toAbsolutePath().toString();
	}
}
