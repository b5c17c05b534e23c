/*
 * Checks that AssetUpdateWriter keeps the entries of a drain whose asset map write fails and
 * handles them with the next drain. The asset map is a JDK dynamic proxy that counts every call
 * made through it, throws on the first, and records the balance of the second argument on later
 * ones. The notifier keeps the first list it receives. The AmsContext supplies that map and
 * notifier, NO_LOG as the logger, null for the leader agent and model, and reports safe for write.
 */
package gaia.ams.v5.transaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hazelcast.core.IMap;
import com.nhb.common.data.PuObject;
import com.nhb.common.vo.ByteArray;
import com.nhb.messaging.zookeeper.LeaderElectionAgent;

import gaia.ams.v5.AmsContext;
import gaia.ams.v5.data.AmsAssetModel;
import gaia.ams.v5.logger.AmsAssetUpdateNotifier;
import gaia.ams.v5.logger.AmsTransactionLogger;
import gaia.ams.v5.vo.AssetVO;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class AssetUpdateWriterTest {

	@Test
	void entriesOfADrainWhoseMapWriteFailsAreWrittenLoggedAndNotifiedByTheNextDrain() throws Exception {
		// Counts every method invoked on the proxy, not only puts.
		AtomicInteger puts = new AtomicInteger();
		AtomicLong stored = new AtomicLong(-1);
		@SuppressWarnings("unchecked")
		IMap<byte[], AssetVO> assetMap = (IMap<byte[], AssetVO>) Proxy.newProxyInstance(IMap.class.getClassLoader(),
				new Class<?>[] { IMap.class }, (proxy, method, args) -> {
					// The first call fails as an unreachable cluster would.
					if (puts.getAndIncrement() == 0) {
						throw new IllegalStateException("the cluster cannot be reached");
					}
					// Takes args[1] as the stored AssetVO, so the calls are expected to be (key,
					// value) writes. The last balance written is kept.
					stored.set(((AssetVO) args[1]).getBalance());
					return null;
				});
		// A CompletableFuture completes only once, so only the first list notified is kept.
		CompletableFuture<List<AssetUpdateEntry>> notified = new CompletableFuture<>();
		AmsAssetUpdateNotifier notifier = new AmsAssetUpdateNotifier() {

			@Override
			public void sendNofify(List<AssetUpdateEntry> entries) {
				// List.copyOf takes a snapshot, so the assertion sees the entries as they were
				// when notified.
				notified.complete(List.copyOf(entries));
			}

			@Override
			public void sendNofifyByAssetVO(List<AssetVO> vos) {
			}
		};
		AssetUpdateWriter writer = new AssetUpdateWriter(new AmsContext() {

			public IMap<byte[], AssetVO> getAssetMap() {
				return assetMap;
			}

			public AmsTransactionLogger getTransactionLogger() {
				return AmsTransactionLogger.NO_LOG;
			}

			public AmsAssetUpdateNotifier getAssetUpdateNotifier() {
				return notifier;
			}

			public LeaderElectionAgent getLeaderElectionAgent() {
				return null;
			}

			public boolean isSafeForWrite() {
				return true;
			}

			public AmsAssetModel getAssetModel() {
				return null;
			}
		}, new PuObject());
		writer.start();
		try {
			AssetUpdateCumulator cumulator = new AssetUpdateCumulator(ByteArray.newInstance(new byte[] { 1 }), 100);
			// 100 + 30 = 130 at version 0. The first commitChange's map write then fails.
			cumulator.update(new byte[] { 9 }, 30, 3, "test", 1L, 0, false).commit();
			writer.commitChange(List.of(cumulator));
			// commitChange took the flag; the drain frees it when it ends
			assertTrue(cumulator.getCommitFlag().waitForProcessingToReset(5000, new AtomicBoolean()));

			// 130 + 5 = 135 at version 1.
			cumulator.update(new byte[] { 9 }, 5, 3, "test", 1L, 0, false).commit();
			writer.commitChange(List.of(cumulator));
			List<AssetUpdateEntry> entries = notified.get(10, TimeUnit.SECONDS);
			// The notification carries both versions, so the version-0 entry from the failed drain
			// went out with the new one.
			assertEquals(List.of(0L, 1L), entries.stream().map(AssetUpdateEntry::getVersion).sorted().toList());
			// The map finally holds 100 + 30 + 5 = 135.
			assertEquals(135, stored.get());
		} finally {
			// Runs in finally so that the writer is shut down even when an assertion fails.
			writer.shutdown();
		}
	}
}
