/*
 * Tests AssetUpdateCumulator for one asset starting at balance 100. update() checks the new
 * balance against the lower bound and returns a committer. commit() applies the change and returns
 * the new balance, and rollback() drops it. consumeUpdates drains the committed entries, and the
 * tests read each entry's open, close, increment and version.
 */
package gaia.ams.v5.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nhb.common.vo.ByteArray;

import gaia.ams.v5.api.exception.AmsException;
import gaia.ams.v5.api.statics.Status;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AssetUpdateCumulatorTest {

	/**
	 * Each test gets a new cumulator, so versions start again from -1.
	 */
	private final AssetUpdateCumulator cumulator = new AssetUpdateCumulator(ByteArray.newInstance(new byte[] { 1 }), 100);

	/**
	 * Fixes the remaining arguments (reason 3, description "test") and varies the amount, the
	 * lower bound, and whether the amount replaces or adds to the balance.
	 */
	private AssetUpdateCommitter update(long value, long lowerBound, boolean setBalance) {
		return cumulator.update(new byte[] { 9 }, value, 3, "test", 1L, lowerBound, setBalance);
	}

	private List<AssetUpdateEntry> drain() {
		List<AssetUpdateEntry> entries = new ArrayList<>();
		cumulator.consumeUpdates(entries);
		return entries;
	}

	@Test
	void incrementAddsAndSetReplacesKeepingCloseEqualToOpenPlusIncrement() {
		// Increment: 100 + 30 = 130. Set: the balance becomes 20.
		assertEquals(130, update(30, 0, false).commit());
		assertEquals(20, update(20, 0, true).commit());

		List<AssetUpdateEntry> entries = drain();
		// Sorted by version, so the checks do not depend on drain order.
		entries.sort((a, b) -> Long.compare(a.getVersion(), b.getVersion()));
		assertEquals(List.of(100L, 130L), List.of(entries.get(0).getOpenBalance(), entries.get(1).getOpenBalance()));
		// A set records the increment as close minus open: 20 - 130 = -110.
		assertEquals(List.of(30L, -110L), List.of(entries.get(0).getIncrementBy(), entries.get(1).getIncrementBy()));
		assertEquals(20, entries.get(1).getCloseBalance());
	}

	@Test
	void updateBelowLowerBoundIsRefusedAndLeavesBalanceAndBarrierFree() {
		// 100 - 101 = -1 is below the lower bound 0, so the update is refused with
		// BALANCE_NOT_ENOUGH.
		AmsException refused = assertThrows(AmsException.class, () -> update(-101, 0, false));
		assertEquals(Status.BALANCE_NOT_ENOUGH, refused.getStatus());
		// Setting 40 against a lower bound of 50 is also refused.
		assertThrows(AmsException.class, () -> update(40, 50, true));

		// A zero update commits at 100, which shows that the refused updates changed nothing and
		// blocked no later update.
		assertEquals(100, update(0, 0, false).commit());
	}

	@Test
	void rollbackLeavesBalanceAndRecordsNothing() {
		update(50, 0, false).rollback();

		assertTrue(drain().isEmpty());
		// No commit has happened, so the version stays at its starting value of -1.
		assertEquals(-1, cumulator.getCurrentVersion());
		assertEquals(100, update(0, 0, false).commit());
	}

	@Test
	void versionsFollowCommitOrderAndEachEntryIsDrainedOnce() {
		// Increments 1, 2 and 3 get versions 0, 1 and 2, so each entry's increment is its version
		// + 1.
		for (int i = 1; i <= 3; i++) {
			update(i, 0, false).commit();
		}

		List<AssetUpdateEntry> entries = drain();
		assertEquals(3, entries.size());
		for (AssetUpdateEntry entry : entries) {
			assertEquals(entry.getVersion() + 1, entry.getIncrementBy());
		}
		assertEquals(2, cumulator.getCurrentVersion());
		// Entries already consumed are not handed out again.
		assertTrue(drain().isEmpty());
	}
}
