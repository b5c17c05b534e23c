package gaia.ams.v5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.hazelcast.core.ITopic;
import com.nhb.common.data.PuArray;
import com.nhb.common.data.PuArrayList;
import com.nhb.common.data.PuJson;
import com.nhb.common.utils.Converter;
import com.nhb.common.vo.ByteArray;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import gaia.ams.v5.api.message.AMSBaseMessage;
import gaia.ams.v5.api.message.AMSSerializableFactory;
import gaia.ams.v5.api.message.req.AssetUpdateMessage;
import gaia.ams.v5.api.message.req.ChangeAssetMessage;
import gaia.ams.v5.api.message.req.SetAssetMessage;
import gaia.ams.v5.api.message.resp.CreateAssetMessageResponse;
import gaia.ams.v5.api.statics.Status;
import gaia.ams.v5.logger.AmsTransactionLogger;
import gaia.ams.v5.logger.impl.HzAmsAssetUpdateNotifier;
import gaia.ams.v5.transaction.AssetUpdateEntry;
import gaia.ams.v5.vo.AssetUpdateInfo;
import gaia.ams.v5.vo.AssetVO;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TransactionLogAndNotifierTest {

	/**
	 * Expected opening balances in the assertions below: a is created with 100 and b with 50.
	 */
	private final AssetVO a = AmsTestHost.newAsset(1, 100);
	private final AssetVO b = AmsTestHost.newAsset(2, 50);

	/**
	 * Creates a and b, adds 5 to a and sets b to 42.
	 */
	private void createChangeAndSet(JSONObject config) throws Exception {
		// The host is closed when the try block ends, before any test reads a broker. The checks
		// therefore look only at what was published while it ran.
		try (AmsTestHost ams = new AmsTestHost(config)) {
			ams.request(AmsTestHost.create(a, b));
			// 100 + 5 makes a's balance 105, logged with delta 5.
			ams.request(AmsTestHost.transaction(new ChangeAssetMessage(), a, 5L));
			// Setting b from 50 to 42 is logged with delta 42 - 50 = -8.
			ams.request(AmsTestHost.transaction(new SetAssetMessage(), b, 42L));
		}
	}

	/**
	 * Builds the expected update for one asset. The version is left unset here, and the Hazelcast
	 * test sets it where it expects one.
	 */
	private static AssetUpdateInfo info(AssetVO asset, long balance, int reason, long delta) {
		AssetUpdateInfo info = new AssetUpdateInfo();
		info.setAssetId(asset.getAssetId());
		info.setBalance(balance);
		info.setReason(reason);
		info.setDelta(delta);
		return info;
	}

	/**
	 * List.of keeps the infos in the order given and rejects a null element.
	 */
	private static AssetUpdateMessage update(AssetUpdateInfo... infos) {
		AssetUpdateMessage message = new AssetUpdateMessage();
		message.setInfos(List.of(infos));
		return message;
	}

	@Test
	void createdChangedAndSetEntriesReachTheKafkaTopicAsAppendLogRecords() throws Exception {
		JSONObject config = AmsTestHost.config();
		// Using the topic name as the consumer group id as well gives every run a fresh group with
		// no committed offsets.
		String topic = "gaia.ams5.test." + UUID.randomUUID();
		config.getJSONObject("resources").getJSONObject("producers").getJSONObject("ams_transaction_log_producer")
				.put("topic", topic);
		createChangeAndSet(config);

		Set<List<Object>> records = new HashSet<>();
		// With auto.offset.reset set to earliest, the new group reads the topic from its start, so
		// records produced before subscribe are included.
		try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", "127.0.0.1:9092",
				"group.id", topic, "auto.offset.reset", "earliest"), new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
			consumer.subscribe(List.of(topic));
			long deadline = System.currentTimeMillis() + 30000;
			// Polls until four distinct records arrive or 30 seconds pass. Because records is a
			// set, a redelivered record is not counted twice, and a shortfall shows up in the
			// final assertEquals.
			while (records.size() < 4 && System.currentTimeMillis() < deadline) {
				for (ConsumerRecord<byte[], byte[]> record : consumer.poll(Duration.ofMillis(500))) {
					assertEquals(16, record.key().length);
					PuArray log = (PuArray) PuJson.parse(new String(record.value(), StandardCharsets.UTF_8));
					// Each value must be a JSON array of 11 elements that starts with "appendLog"
					// and 1.
					assertEquals(List.of("appendLog", 1, 11), List.of(log.getString(0), log.getInteger(1), log.size()));
					// Element 2 only has to be present, because its value is not compared.
					assertNotNull(log.getRaw(2));
					// Keeps asset id (index 4), open balance (5), close balance (6), increment
					// (7), description (8) and reason (10). For example, the change on a gives
					// (aId, 100, 105, 5, "test", 5).
					records.add(List.of(Converter.bytesToHex(log.getRaw(4)), log.getLong(5), log.getLong(6), log.getLong(7),
							log.getString(8), log.getInteger(10)));
				}
			}
		}
		String aId = Converter.bytesToHex(a.getAssetId());
		String bId = Converter.bytesToHex(b.getAssetId());
		// Creation logs open 0 and increment equal to the new balance with reason 0. Both
		// transactions carry description "test" and reason 5.
		assertEquals(Set.of(List.of(aId, 0L, 100L, 100L, "CREATE ASSET", 0), List.of(bId, 0L, 50L, 50L, "CREATE ASSET", 0),
				List.of(aId, 100L, 105L, 5L, "test", 5), List.of(bId, 50L, 42L, -8L, "test", 5)), records);
	}

	@Test
	void loggerClassThatCannotBeLoadedOrNoLoggerFallsBackToNoLogAndServes() throws Exception {
		// Two cases: a class name that cannot be loaded, and a config with no logger entry at all.
		for (String loggerClass : new String[] { "gaia.ams.v5.logger.impl.NoSuchLogger", null }) {
			JSONObject config = AmsTestHost.config();
			if (loggerClass == null) {
				// Removes the whole logger object, unlike the other case, which keeps the object
				// and changes only its class.
				config.getJSONObject("initParams").remove("logger");
			} else {
				config.getJSONObject("initParams").getJSONObject("logger").put("class", loggerClass);
			}
			try (AmsTestHost ams = new AmsTestHost(config)) {
				assertSame(AmsTransactionLogger.NO_LOG, ams.handler().getTransactionLogger());
				// A create must still return OK with NO_LOG in place.
				CreateAssetMessageResponse created = ams.request(AmsTestHost.create(AmsTestHost.newAsset(1, 1)));
				assertEquals(Status.OK, created.getStatus());
			}
		}
	}

	@Test
	void withAssetUpdatesOnEachCreateChangeAndSetPublishesOneAssetUpdateMessageOnRabbitMQ() throws Exception {
		JSONObject config = AmsTestHost.config();
		config.getJSONObject("initParams").put("assetUpdateEnable", true);
		JSONObject producer = config.getJSONObject("resources").getJSONObject("producers")
				.getJSONObject("ams_asset_update_producer");
		// A random exchange name keeps this run's queue away from other runs' messages.
		String exchange = "gaia.ams5.test." + UUID.randomUUID();
		producer.put("exchange", exchange);
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(producer.getString("host"));
		try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
			// The test declares the fanout exchange and binds its own queue before the host
			// starts. A fanout exchange drops messages when no queue is bound, so binding after
			// createChangeAndSet would lose them.
			channel.exchangeDeclare(exchange, "fanout");
			// queueDeclare() with no arguments gives a server-named, exclusive, auto-delete queue,
			// so the queue ends with the connection.
			String queue = channel.queueDeclare().getQueue();
			channel.queueBind(queue, exchange, "");
			createChangeAndSet(config);

			Set<AMSBaseMessage> received = new HashSet<>();
			long deadline = System.currentTimeMillis() + 10000;
			// Polls until three distinct messages arrive or 10 seconds pass. basicGet returns null
			// on an empty queue, and the loop then sleeps 100 ms.
			while (received.size() < 3 && System.currentTimeMillis() < deadline) {
				GetResponse message = channel.basicGet(queue, true);
				if (message == null) {
					Thread.sleep(100);
				} else {
					received.add(AMSSerializableFactory.getInstance().deserialize(
							(PuArray) PuJson.parse(new String(message.getBody(), StandardCharsets.UTF_8))));
				}
			}
			// Deletes the exchange so that each run's random name does not leave one behind.
			channel.exchangeDelete(exchange);

			// Creating both assets in one request yields one message with two infos, each with
			// delta equal to the created balance. The change and the set yield one message each,
			// with deltas 5 and -8.
			assertEquals(Set.of(update(info(a, 100, 0, 100), info(b, 50, 0, 50)), update(info(a, 105, 5, 5)),
					update(info(b, 42, 5, -8))), received);
		}
	}

	@Test
	void hazelcastNotifierPublishesTheCountThenEachEntrysFieldsToTopicListeners() throws Exception {
		// Uses the default config; the topic is named "asset_updates" on the "ams_hazelcast"
		// instance.
		try (AmsTestHost ams = new AmsTestHost()) {
			ITopic<PuArray> topic = ams.host.getApi().getHazelcastInstance("ams_hazelcast").getTopic("asset_updates");
			BlockingQueue<PuArray> received = new LinkedBlockingQueue<>();
			// The listener is added before anything is published, since a topic listener receives
			// only messages published after it is added.
			topic.addMessageListener(message -> received.add(message.getMessageObject()));

			// Calls the notifier directly rather than through requests. The second entry sets only
			// asset id and close balance, so its reason and version stay at their defaults.
			new HzAmsAssetUpdateNotifier(topic).sendNofify(List.of(
					AssetUpdateEntry.builder().assetId(ByteArray.newInstance(a.getAssetId())).closeBalance(7).reason(3)
							.version(2).build(),
					AssetUpdateEntry.builder().assetId(ByteArray.newInstance(b.getAssetId())).closeBalance(9).build()));

			PuArray published = received.poll(10, TimeUnit.SECONDS);
			// Index 0 holds the number of entries, here 2.
			assertEquals(2, published.getInteger(0));
			List<AssetUpdateInfo> infos = new ArrayList<>();
			// After the count, each entry takes five consecutive elements. With 2 entries the
			// array has 11 elements, read from starts 1 and 6.
			for (int start = 1; start < published.size(); start += 5) {
				PuArray fields = new PuArrayList();
				for (int i = start; i < start + 5; i++) {
					fields.addFrom(published.get(i));
				}
				infos.add(AssetUpdateInfo.fromPuArray(fields));
			}
			// Delta is expected to be 0 because neither entry set an increment, and only the first
			// entry carries version 2.
			AssetUpdateInfo first = info(a, 7, 3, 0);
			first.setVersion(2);
			assertEquals(List.of(first, info(b, 9, 0, 0)), infos);
		}
	}
}
