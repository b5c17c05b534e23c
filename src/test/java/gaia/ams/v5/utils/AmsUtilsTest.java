/*
 * Checks that AmsUtils.extractAccountIdAndType splits a 20-byte asset id into its 16-byte account
 * id and a 4-byte big-endian int type.
 */
package gaia.ams.v5.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class AmsUtilsTest {

	@Test
	void assetIdSplitsIntoAccountIdAndBigEndianType() {
		byte[] accountId = new byte[16];
		for (int i = 0; i < accountId.length; i++) {
			accountId[i] = (byte) (i + 1);
		}
		// ByteBuffer writes big-endian by default. 70_000 exceeds 65_535, so the type needs more
		// than its low two bytes.
		byte[] assetId = ByteBuffer.allocate(20).put(accountId).putInt(70_000).array();

		Object[] accountIdAndType = AmsUtils.extractAccountIdAndType(assetId);

		assertArrayEquals(accountId, (byte[]) accountIdAndType[0]);
		assertEquals(70_000, accountIdAndType[1]);
	}
}
