/*
 * Runs requests end to end against one service through AmsTestHost, started before all tests and
 * closed after them. Each test makes fresh random assets, so tests sharing the host and database
 * don't collide. Replies are checked for status and balances, and stored rows are read straight
 * from the database. The tests cover create, change, set, both sum requests, a malformed payload
 * and a second service that is not the leader.
 */
package gaia.ams.v5;

import static gaia.ams.v5.AmsTestHost.assetRow;
import static gaia.ams.v5.AmsTestHost.balances;
import static gaia.ams.v5.AmsTestHost.create;
import static gaia.ams.v5.AmsTestHost.id;
import static gaia.ams.v5.AmsTestHost.newAsset;
import static gaia.ams.v5.AmsTestHost.transaction;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.nhb.common.data.PuArray;

import gaia.ams.v5.api.message.AMSBaseMessageResponse;
import gaia.ams.v5.api.message.req.ChangeAssetMessage;
import gaia.ams.v5.api.message.req.GetSumAssetMessage;
import gaia.ams.v5.api.message.req.GetSumAssetNoCacheMessage;
import gaia.ams.v5.api.message.req.SetAssetMessage;
import gaia.ams.v5.api.message.resp.ChangeAssetMessageResponse;
import gaia.ams.v5.api.message.resp.CreateAssetMessageResponse;
import gaia.ams.v5.api.message.resp.GetSumAssetMessageResponse;
import gaia.ams.v5.api.message.resp.GetSumAssetNoCacheMessageResponse;
import gaia.ams.v5.api.message.resp.SetAssetMessageResponse;
import gaia.ams.v5.api.statics.Status;
import gaia.ams.v5.vo.AssetVO;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Requests to one service started from the shipped config, where assetUpdateEnable is false.
 */
class AmsRequestTest {

	private static AmsTestHost ams;

	@BeforeAll
	static void start() throws Exception {
		ams = new AmsTestHost();
	}

	@AfterAll
	static void stop() throws Exception {
		ams.close();
	}

	@Test
	void createStoresRowsAndRefusesEmptyAndAllDuplicateLists() throws Exception {
		AssetVO a = newAsset(1, 100);
		AssetVO b = newAsset(2, 0);

		CreateAssetMessageResponse created = ams.request(create(a, b));
		assertEquals(Status.OK, created.getStatus());
		assertEquals(List.of(a, b), created.getCreateAssetResults());
		for (AssetVO asset : List.of(a, b)) {
			Object[] row = assetRow(asset);
			assertArrayEquals(asset.getAccountId(), (byte[]) row[0]);
			assertEquals(List.of(asset.getAssetType(), asset.getBalance()), List.of(row[1], row[2]));
		}
		// No notifier exists because the shipped config turns asset updates off.
		assertNull(ams.handler().getAssetUpdateNotifier());

		// Both refusals follow a successful create, so a and b already exist when the duplicate
		// list is sent.
		assertEquals(Status.UNKNOWN_ERROR, ams.<CreateAssetMessageResponse>request(create()).getStatus());
		assertEquals(Status.DUPLICATE_ASSEET, ams.<CreateAssetMessageResponse>request(create(a, b)).getStatus());
	}

	@Test
	void changeAppliesEveryIncrementOrNone() throws Exception {
		AssetVO a = newAsset(1, 100);
		AssetVO b = newAsset(2, 50);
		ams.request(create(a, b));

		// a goes from 100 - 30 to 70 and b goes from 50 + 20 to 70.
		ChangeAssetMessageResponse changed = ams.request(transaction(new ChangeAssetMessage(), a, -30L, b, 20L));
		assertEquals(Status.OK, changed.getStatus());
		assertNotNull(changed.getTransactionId());
		assertEquals(Map.of(id(a), 70L, id(b), 70L), balances(changed));

		// b's lower bound travels in the request. 70 + 10 = 80 is below 100, so the whole change
		// is refused and a's -5 is not applied either; the zero change below confirms this by
		// reading 70 for both.
		b.setLowerBound(100);
		ChangeAssetMessageResponse refused = ams.request(transaction(new ChangeAssetMessage(), a, -5L, b, 10L));
		assertEquals(Status.BALANCE_NOT_ENOUGH, refused.getStatus());
		b.setLowerBound(0);
		assertEquals(Map.of(id(a), 70L, id(b), 70L),
				balances(ams.request(transaction(new ChangeAssetMessage(), a, 0L, b, 0L))));

		// One unknown asset fails the whole request, even though a's change is zero.
		AMSBaseMessageResponse unknown = ams.request(transaction(new ChangeAssetMessage(), a, 0L, newAsset(3, 0), 1L));
		assertEquals(Status.ASSET_DOES_NOT_EXIST, unknown.getStatus());

		// released by that refusal, a's cached balance goes at the cache cleaner's next round
		Thread.sleep(11_000);
		// Writes 90 straight into the Hazelcast map; a zero change then reports 90 only if the
		// service no longer holds a's older balance.
		AssetVO stored = ams.handler().getAssetMap().get(a.getAssetId());
		stored.setBalance(90);
		ams.handler().getAssetMap().put(a.getAssetId(), stored);
		assertEquals(Map.of(id(a), 90L), balances(ams.request(transaction(new ChangeAssetMessage(), a, 0L))));
	}

	@Test
	void setReplacesBalanceAndRefusesOneBelowLowerBound() throws Exception {
		AssetVO a = newAsset(1, 100);
		ams.request(create(a));

		// Set replaces the balance, so 100 becomes 40 rather than 140.
		SetAssetMessageResponse set = ams.request(transaction(new SetAssetMessage(), a, 40L));
		assertEquals(Status.OK, set.getStatus());
		assertEquals(Map.of(id(a), 40L), balances(set));

		// 5 is below the lower bound of 10, so the set is refused and a zero change still reads
		// 40.
		a.setLowerBound(10);
		SetAssetMessageResponse refused = ams.request(transaction(new SetAssetMessage(), a, 5L));
		assertEquals(Status.BALANCE_NOT_ENOUGH, refused.getStatus());
		a.setLowerBound(0);
		assertEquals(Map.of(id(a), 40L), balances(ams.request(transaction(new ChangeAssetMessage(), a, 0L))));
	}

	@Test
	void sumsAnswerEachTypesTotalFromDatabaseAndGetSumAssetKeepsItForItsTtl() throws Exception {
		// A random large type keeps other tests' assets out of this type's total.
		int type = ThreadLocalRandom.current().nextInt(1_000_000, Integer.MAX_VALUE);
		ams.request(create(newAsset(type, 30), newAsset(type, 12)));
		GetSumAssetMessage sum = new GetSumAssetMessage();
		sum.setTypes(List.of(type));
		assertEquals(Map.of(type, 42L), ams.<GetSumAssetMessageResponse>request(sum).getSumByType());

		ams.request(create(newAsset(type, 8)));
		// After adding 8, GetSumAssetMessage still answers the kept 42, while the no-cache request
		// sees 30 + 12 + 8 = 50.
		assertEquals(Map.of(type, 42L), ams.<GetSumAssetMessageResponse>request(sum).getSumByType());
		GetSumAssetNoCacheMessage noCache = new GetSumAssetNoCacheMessage();
		noCache.setTypes(List.of(type));
		assertEquals(Map.of(type, 50L), ams.<GetSumAssetNoCacheMessageResponse>request(noCache).getSumByType());
	}

	@Test
	void nonArrayPayloadAndNonLeaderAreRefused() throws Exception {
		// A JSON object instead of an array still gets an array reply, with UNKNOWN_ERROR in the
		// status slot at index 1.
		assertEquals(Status.UNKNOWN_ERROR.name(), ((PuArray) ams.send("{\"asset\": 1}")).getString(1));

		// The second host copies the config, election path included, so it stands behind the
		// running leader and answers with a bare status object.
		try (AmsTestHost second = new AmsTestHost(new JSONObject(ams.config.toString()))) {
			assertEquals("{\"status\":\"NOT_MASTER\"}", second.send(create(newAsset(1, 1))).toJSON());
		}
	}
}
