/*
 * Tracks one asset's running balance and the committed changes waiting to be written. update
 * checks a change under the barrier and returns a committer. Its commit assigns the next version,
 * stores the entry and sets the balance, while its rollback only releases the barrier.
 * consumeUpdates hands stored entries to a writer and clears them, and restoreUpdates puts back
 * ones that failed. tryMarkAsRemoved allows removal only when no references are held and nothing
 * is pending, and equality and hashing use the asset id alone.
 */
package gaia.ams.v5.transaction;

import com.nhb.common.flag.MutexFlag;
import com.nhb.common.vo.ByteArray;

import gaia.ams.v5.api.exception.AmsException;
import gaia.ams.v5.api.statics.Status;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.cliffc.high_scale_lib.NonBlockingHashMap;

public class AssetUpdateCumulator {

	private final ByteArray assetId;
	private volatile long currentBalance = 0;

	/**
	 * Committed, undrained entries keyed by version, where each version is handed out once by
	 * versionSeed.
	 */
	private final Map<Long, AssetUpdateEntry> updates = new NonBlockingHashMap<>();
	private final AtomicLong versionSeed = new AtomicLong(0);

	private final MutexFlag barrier = new MutexFlag();
	private final AtomicBoolean willBeRemoved = new AtomicBoolean(false);
	private final AtomicInteger referenceCount = new AtomicInteger(0);
	private final MutexFlag commitFlag = new MutexFlag();

	public AssetUpdateCumulator(ByteArray assetId, long currentBalance) {
		if (assetId == null) {
			throw new NullPointerException("Asset Id cannot be null");
		}
		this.assetId = assetId;
		this.currentBalance = currentBalance;
	}

	/**
	 * versionSeed holds the next version to hand out, so this gives -1 before any commit and 0
	 * after the first.
	 */
	public long getCurrentVersion() {
		return versionSeed.get() - 1;
	}

	/**
	 * After a committer is returned the barrier stays held until commit or rollback is called. A
	 * refused change releases the barrier before throwing, and null comes back only when the wait
	 * fails after the removal mark is set.
	 */
	public AssetUpdateCommitter update(byte[] transactionId, long value, int reason, String description, long timestamp,
			long lowerBound, boolean setBalance) {

		// spin until the barrier is acquired, or give up once the cumulator is marked for removal
		while (true) {
			if (barrier.waitForProcessingToReset(5, willBeRemoved)) {
				if (barrier.start()) {

					long openBalance = currentBalance;
					// In add mode, open 100 with value -30 gives close 70 and increment -30. In
					// set mode, value 50 gives close 50 and increment -50.
					long closeBalance = !setBalance ? (openBalance + value) : value;
					long incrementValue = !setBalance ? value : (-openBalance + value);

					if (closeBalance < lowerBound) {
						barrier.doneAndReset();
						throw new AmsException(Status.BALANCE_NOT_ENOUGH, "Ballance not enough for asset id: " + assetId);
					}

					final AssetUpdateEntry updateEntry = AssetUpdateEntry.builder()//
							.transactionId(transactionId)//
							.assetId(assetId)//
							.description(description)//
							.openBalance(openBalance)//
							.incrementBy(incrementValue)//
							.closeBalance(closeBalance)//
							.reason(reason)//
							.timestamp(timestamp)//
							.build();

					return new AssetUpdateCommitter() {

						@Override
						public void rollback() {
							barrier.doneAndReset();
						}

						@Override
						public long commit() {
							try {
								// The version is taken at commit rather than at build, so
								// rolled-back changes leave no gap in versions.
								long version = versionSeed.getAndIncrement();
								updateEntry.setVersion(version);
								updates.put(version, updateEntry);
								return (currentBalance = closeBalance);
							} finally {
								barrier.doneAndReset();
							}
						}
					};
				}
			} else if (willBeRemoved.get()) {
				return null;
			}
		}
	}

	public void consumeUpdates(List<AssetUpdateEntry> output) {
		if (output == null) {
			throw new NullPointerException("Cannot consume updates with null output");
		}
		// The copy and the clear run as one step, so an entry is handed out once, or again only
		// after restoreUpdates puts it back.
		barrier.waitToApplyThenReset(() -> {
			output.addAll(this.updates.values());
			this.updates.clear();
		}, willBeRemoved);
	}

	/**
	 * Puts back entries that a drain took but could not store, so the next drain takes them again.
	 */
	public void restoreUpdates(List<AssetUpdateEntry> entries) {
		entries.forEach(entry -> this.updates.put(entry.getVersion(), entry));
	}

	public int incrementReferenceCount() {
		return this.referenceCount.incrementAndGet();
	}

	public int decrementReferenceCount() {
		return this.referenceCount.decrementAndGet();
	}

	public void forceMarkAsRemoved() {
		this.willBeRemoved.set(true);
	}

	/**
	 * Succeeds only when the barrier starts, no references are held and no entries are pending. On
	 * success it ends with done instead of doneAndReset and leaves the removal mark set.
	 */
	public boolean tryMarkAsRemoved() {
		if (this.barrier.start()) {
			if (this.referenceCount.get() <= 0 && this.updates.size() == 0) {
				this.willBeRemoved.set(true);
				this.barrier.done();
				return true;
			}
			this.barrier.doneAndReset();
			return false;
		}
		return false;
	}

	public boolean isOkToRemove() {
		return willBeRemoved.get();
	}

	@Override
	public int hashCode() {
		return this.assetId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof AssetUpdateCumulator) {
			return this.assetId.equals(((AssetUpdateCumulator) obj).assetId);
		}
		return false;
	}

	public ByteArray getAssetId() {
		return assetId;
	}

	public MutexFlag getCommitFlag() {
		return commitFlag;
	}

}
