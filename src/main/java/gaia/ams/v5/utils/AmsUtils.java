package gaia.ams.v5.utils;

import java.nio.ByteBuffer;

public final class AmsUtils {

	public static final int ACCOUNT_ID_LENGTH = 16;

	private AmsUtils() {
	}

	/**
	 * An asset id is 20 bytes: the 16-byte account id, then the asset type as a 4-byte big-endian
	 * int. Returns {byte[] accountId, Integer type}.
	 */
	public static Object[] extractAccountIdAndType(byte[] id) {
		ByteBuffer buffer = ByteBuffer.wrap(id);
		byte[] accountId = new byte[ACCOUNT_ID_LENGTH];
		buffer.get(accountId);
		return new Object[] { accountId, buffer.getInt() };
	}
}
