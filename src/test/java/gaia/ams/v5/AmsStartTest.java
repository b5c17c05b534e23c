/*
 * Checks service start and stop against a real database and ZooKeeper. The first test drops the
 * asset table and confirms that start recreates it and that the host becomes the only leader, with
 * its endpoint and Hazelcast member id in the election node. It also checks that the host logs
 * message rates and that closing it ends its writer threads. The second test confirms a change
 * reaches the database row and that a new host on the same config reads the balance back.
 */
package gaia.ams.v5;

import static gaia.ams.v5.AmsTestHost.assetRow;
import static gaia.ams.v5.AmsTestHost.balances;
import static gaia.ams.v5.AmsTestHost.create;
import static gaia.ams.v5.AmsTestHost.id;
import static gaia.ams.v5.AmsTestHost.newAsset;
import static gaia.ams.v5.AmsTestHost.transaction;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nhb.common.data.PuJson;
import com.nhb.common.data.PuObjectRO;

import gaia.ams.v5.api.message.req.ChangeAssetMessage;
import gaia.ams.v5.api.message.req.GetSumAssetMessage;
import gaia.ams.v5.vo.AssetVO;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.zookeeper.ZooKeeper;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AmsStartTest {

	/**
	 * Polls every 100 ms until the condition holds or time runs out, then asserts once more so a
	 * timeout fails the test.
	 */
	private static void await(BooleanSupplier condition, long millis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Counts every host's: one started and stopped at once may leave workers that missed the halt.
	 */
	private static long writerThreads() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().startsWith("AMS Transaction Handler") || t.getName().startsWith("AMS Asset Writer"))
				.count();
	}

	@Test
	void startCreatesTableWinsElectionWithItsDataLogsRateAndDestroyStopsTheWriter() throws Exception {
		try (Connection db = AmsTestHost.database()) {
			db.createStatement().execute("DROP TABLE IF EXISTS asset");
		}
		// Counted before starting, so threads left by other hosts are not taken as this host's.
		long othersWriterThreads = writerThreads();
		PrintStream stderr = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Captures stderr log output for the rate check; the finally block restores it even if the
		// test fails.
		System.setErr(new PrintStream(log, true));
		try (AmsTestHost ams = new AmsTestHost()) {
			try (Connection db = AmsTestHost.database()) {
				assertTrue(db.createStatement().executeQuery("SHOW TABLES LIKE 'asset'").next());
			}

			String rootPath = ams.config.getJSONObject("initParams").getJSONObject("leaderElection").getString("rootPath");
			ZooKeeper zooKeeper = ams.host.getApi().getZooKeeper("ams_zookeeper");
			List<String> candidates = zooKeeper.getChildren(rootPath, false);
			// The fresh random root path makes this host the only candidate.
			assertEquals(1, candidates.size());
			assertTrue(ams.handler().getLeaderElectionAgent().isLeader());
			PuObjectRO data = (PuObjectRO) PuJson.parse(new String(
					zooKeeper.getData(rootPath + "/" + candidates.get(0), false, null), StandardCharsets.UTF_8));
			assertEquals("tcp://127.0.0.1:8787", data.getString("endpoint"));
			assertEquals(ams.host.getApi().getHazelcastInstance("ams_hazelcast").getCluster().getLocalMember().getUuid(),
					data.getString("hazelcastId"));

			ams.send(new GetSumAssetMessage());
			// The single request should appear as 1 received and 1 responded per second, with up
			// to 12 seconds allowed for the log line.
			await(() -> log.toString().contains("Received: 1 msg/s, responded: 1 msg/s"), 12000);
			assertTrue(writerThreads() > othersWriterThreads);
		} finally {
			System.setErr(stderr);
		}
		// After close, the count must fall back to the earlier level within 5 seconds.
		await(() -> writerThreads() <= othersWriterThreads, 5000);
	}

	@Test
	void balancesReachDatabaseThroughMapStoreAndAServiceStartedAgainReadsThemBack() throws Exception {
		// One config, and so one election path, is reused so the second host starts on the same
		// settings after the first has closed.
		JSONObject config = AmsTestHost.config();
		AssetVO asset = newAsset(1, 100);
		try (AmsTestHost ams = new AmsTestHost(config)) {
			ams.request(create(asset));
			ams.request(transaction(new ChangeAssetMessage(), asset, 23L));
			await(() -> {
				try {
					// The row's value column must reach 100 + 23 = 123; the polling allows for the
					// map store writing after the reply.
					return assetRow(asset)[2].equals(123L);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}, 10000);
		}
		try (AmsTestHost ams = new AmsTestHost(config)) {
			// A zero change on the new host reports 123, so the balance was read back from
			// storage.
			assertEquals(Map.of(id(asset), 123L), balances(ams.request(transaction(new ChangeAssetMessage(), asset, 0L))));
		}
	}
}
