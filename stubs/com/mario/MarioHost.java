/*
 * Stand-in for the Mario application server (the host is not rebuilt here): a short host runner
 * that does the host's part for one extension and no more. It reads
 * <application.extensionsFolder>/<extension>/extension.json, builds the resources that it names,
 * creates the handler by class name, calls init, builds each Hazelcast instance through the
 * handler's prepareHazelcastConfig, calls onServerReady, then hands each request line of stdin to
 * the gateway and prints each reply as one JSON line. At end of input it waits for the replies
 * still due, calls destroy() and stops.
 */
package com.mario;

import com.hazelcast.config.Config;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.mario.api.MarioApi;
import com.mario.entity.HazelcastConfigPreparer;
import com.mario.entity.impl.BaseMessageHandler;
import com.mario.gateway.zeromq.ZeroMQGateway;
import com.nhb.common.Loggable;
import com.nhb.common.data.PuJson;
import com.nhb.common.data.PuObjectRO;
import com.nhb.common.db.sql.DBIAdapter;
import com.nhb.messaging.kafka.producer.KafkaMessageProducer;
import com.nhb.messaging.rabbit.producer.RabbitMQPubSubProducer;
import com.rabbitmq.client.ConnectionFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.json.JSONException;
import org.json.JSONObject;
import org.skife.jdbi.v2.DBI;

public class MarioHost implements Loggable {

	private final MarioApi api = new MarioApi();
	private final BaseMessageHandler handler;
	private final List<HazelcastInstance> hazelcastInstances = new ArrayList<>();
	private final List<AutoCloseable> closeables = new ArrayList<>();
	private ZeroMQGateway gateway;

	private MarioHost(BaseMessageHandler handler) {
		this.handler = handler;
	}

	public static void main(String[] args) {
		try {
			MarioHost host = start(readConfig(args.length > 0 ? args[0] : "ams"));
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				try {
					if (!line.isBlank()) {
						host.getGateway().submit(PuJson.parse(line), reply -> System.out.println(reply.toJSON()));
					}
				} catch (JSONException | ClassCastException e) {
					host.getLogger().warn("Skipped a line that is not a JSON array or object: {}", line);
				}
			}
			host.stop();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		// ends the JVM even if a thread of a library outlives the stop
		System.exit(0);
	}

	public static JSONObject readConfig(String extensionName) throws Exception {
		return new JSONObject(Files.readString(Paths.get(System.getProperty("application.extensionsFolder"),
				extensionName, "extension.json")));
	}

	public static MarioHost start(JSONObject config) throws Exception {
		MarioHost host = new MarioHost((BaseMessageHandler) Class.forName(config.getString("handler"))
				.getDeclaredConstructor().newInstance());
		host.buildResources(config.getJSONObject("resources"));
		host.handler.setApi(host.api);
		host.handler.setExtensionName(config.getString("name"));
		host.handler.init((PuObjectRO) PuJson.fromJson(config.getJSONObject("initParams")));
		host.buildHazelcastInstances(config.getJSONObject("resources").getJSONObject("hazelcast"));
		host.handler.onServerReady();
		return host;
	}

	private void buildResources(JSONObject resources) throws Exception {
		JSONObject datasources = resources.getJSONObject("datasources");
		for (String name : datasources.keySet()) {
			JSONObject source = datasources.getJSONObject(name);
			register(name, new DBIAdapter(new DBI(source.getString("url"), source.getString("user"),
					source.optString("password"))));
		}
		JSONObject zooKeepers = resources.getJSONObject("zookeeper");
		for (String name : zooKeepers.keySet()) {
			JSONObject zk = zooKeepers.getJSONObject(name);
			CountDownLatch connected = new CountDownLatch(1);
			ZooKeeper zooKeeper = new ZooKeeper(zk.getString("servers"), zk.optInt("sessionTimeout", 30000), event -> {
				if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
					connected.countDown();
				}
			});
			if (!connected.await(30, TimeUnit.SECONDS)) {
				throw new IllegalStateException("Cannot connect to ZooKeeper at " + zk.getString("servers"));
			}
			register(name, zooKeeper);
		}
		JSONObject producers = resources.getJSONObject("producers");
		for (String name : producers.keySet()) {
			JSONObject producer = producers.getJSONObject(name);
			if (producer.getString("type").equals("rabbitmq")) {
				ConnectionFactory factory = new ConnectionFactory();
				factory.setHost(producer.getString("host"));
				factory.setPort(producer.getInt("port"));
				factory.setUsername(producer.getString("username"));
				factory.setPassword(producer.getString("password"));
				RabbitMQPubSubProducer rabbit = new RabbitMQPubSubProducer(factory, producer.getString("exchange"));
				register(name, rabbit);
			} else {
				Properties properties = new Properties();
				properties.putAll(producer.getJSONObject("properties").toMap());
				KafkaMessageProducer kafka = new KafkaMessageProducer(properties, producer.getString("topic"));
				register(name, kafka);
			}
		}
		JSONObject gateways = resources.getJSONObject("gateways");
		for (String name : gateways.keySet()) {
			this.gateway = new ZeroMQGateway(gateways.getJSONObject(name).getString("endpoint"), this.handler);
			register(name, this.gateway);
		}
	}

	private void register(String name, Object resource) {
		this.api.register(name, resource);
		if (resource instanceof AutoCloseable) {
			this.closeables.add((AutoCloseable) resource);
		}
	}

	private void buildHazelcastInstances(JSONObject hazelcasts) {
		for (String name : hazelcasts.keySet()) {
			JSONObject settings = hazelcasts.getJSONObject(name);
			Config config = new Config();
			config.setProperty("hazelcast.logging.type", "slf4j");
			config.setProperty("hazelcast.phone.home.enabled", "false");
			config.setProperty("hazelcast.socket.bind.any", "false");
			NetworkConfig network = config.getNetworkConfig();
			network.setPort(settings.getInt("port"));
			network.getInterfaces().setEnabled(true).addInterface(settings.getString("interface"));
			network.getJoin().getMulticastConfig().setEnabled(false);
			if (this.handler instanceof HazelcastConfigPreparer) {
				((HazelcastConfigPreparer) this.handler).prepareHazelcastConfig(name, config);
			}
			HazelcastInstance instance = Hazelcast.newHazelcastInstance(config);
			this.hazelcastInstances.add(instance);
			register(name, instance);
		}
	}

	/**
	 * Waits up to 30 seconds for the replies still due, then destroys the handler, shuts Hazelcast
	 * down (which writes what the map stores still hold) and closes the other resources.
	 */
	public void stop() throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		while (this.gateway.getRespondedCount() < this.gateway.getReceivedCount()
				&& System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		this.handler.destroy();
		for (HazelcastInstance instance : this.hazelcastInstances) {
			instance.shutdown();
		}
		for (AutoCloseable closeable : this.closeables) {
			closeable.close();
		}
	}

	public MarioApi getApi() {
		return api;
	}

	public BaseMessageHandler getHandler() {
		return handler;
	}

	public ZeroMQGateway getGateway() {
		return gateway;
	}
}
