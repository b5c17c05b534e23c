/*
 * Receives asset-service requests while this node holds ZooKeeper leadership, answering sum
 * queries directly and passing write requests to an AmsWriter. Setup runs in stages: init reads
 * the dataLayer, logger, leaderElection and writer settings; prepareHazelcastConfig applies
 * map-store settings to the matching Hazelcast config; onServerReady binds the asset map, joins
 * the election and starts the writer, logger and a rate-logging thread. A Hazelcast migration
 * listener toggles a shared flag that handle checks before any write. The handler is itself the
 * AmsContext handed to the writer, so the writer sees the same map, logger, notifier and flag.
 */
package gaia.ams.v5;

import com.hazelcast.config.Config;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.MigrationEvent;
import com.hazelcast.core.MigrationListener;
import com.hazelcast.partition.PartitionLostEvent;
import com.hazelcast.partition.PartitionLostListener;
import com.mario.entity.HazelcastConfigPreparer;
import com.mario.entity.impl.BaseMessageHandler;
import com.mario.entity.message.CloneableMessage;
import com.mario.entity.message.Message;
import com.mario.gateway.zeromq.ZeroMQGateway;
import com.nhb.common.data.MapTuple;
import com.nhb.common.data.PuArray;
import com.nhb.common.data.PuArrayList;
import com.nhb.common.data.PuElement;
import com.nhb.common.data.PuNull;
import com.nhb.common.data.PuObject;
import com.nhb.common.data.PuObjectRO;
import com.nhb.common.db.models.ModelFactory;
import com.nhb.messaging.rabbit.producer.RabbitMQPubSubProducer;
import com.nhb.messaging.zookeeper.LeaderElectionAgent;

import gaia.ams.v5.api.message.AMSBaseMessage;
import gaia.ams.v5.api.message.AMSBaseMessageResponse;
import gaia.ams.v5.api.message.AMSSerializableFactory;
import gaia.ams.v5.api.message.req.ChangeAssetMessage;
import gaia.ams.v5.api.message.req.CreateAssetMessage;
import gaia.ams.v5.api.message.req.GetSumAssetMessage;
import gaia.ams.v5.api.message.req.GetSumAssetNoCacheMessage;
import gaia.ams.v5.api.message.resp.ChangeAssetMessageResponse;
import gaia.ams.v5.api.message.resp.CreateAssetMessageResponse;
import gaia.ams.v5.api.message.resp.GetSumAssetMessageResponse;
import gaia.ams.v5.api.message.resp.GetSumAssetNoCacheMessageResponse;
import gaia.ams.v5.api.statics.Status;
import gaia.ams.v5.data.AmsAssetModel;
import gaia.ams.v5.data.AmsDataInitializer;
import gaia.ams.v5.data.SumAssetStorage;
import gaia.ams.v5.logger.AmsAssetUpdateNotifier;
import gaia.ams.v5.logger.AmsTransactionLogger;
import gaia.ams.v5.logger.impl.RabbitMQAssetUpdateNotifier;
import gaia.ams.v5.vo.AssetVO;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.zookeeper.ZooKeeper;

public class AmsHandler extends BaseMessageHandler
		implements AmsContext, HazelcastConfigPreparer {

	/**
	 * Used twice: matched case-insensitively in prepareHazelcastConfig, then used to look up the
	 * running instance in onServerReady.
	 */
	private String hazelcastName;
	private PuObject mapStoreConfig;
	private PuObject storageConfig;
	private AmsDataInitializer dataLayerInitializer;
	private IMap<byte[], AssetVO> assetMap;
	private AmsAssetUpdateNotifier assetUpdateNotifier;
	private String writeGatewayName;
	private AmsWriter assetWriter;
	private LeaderElectionAgent leaderElectionAgent;
	private AmsTransactionLogger transactionLogger;
	private HazelcastInstance hazelcast;
	private ModelFactory modelFactory;
	private SumAssetStorage sumAssetStorage;
	/**
	 * Second sum cache built from the same asset model with a fixed 60000 TTL; it serves
	 * GetSumAssetNoCacheMessage, so those answers are still cached, only for a shorter time.
	 */
	private SumAssetStorage sumAssetStorageLowerTtl;
	private Thread msgRateThread;

	/**
	 * Starts true, is cleared by migrationStarted and set again by migrationCompleted or
	 * migrationFailed. The listener runs on Hazelcast event threads while handle reads the flag on
	 * request threads, hence the atomic.
	 */
	private final AtomicBoolean safeForWrite = new AtomicBoolean(true);

	private MigrationListener migrationListener = new MigrationListener() {
		@Override
		public void migrationStarted(MigrationEvent migrationEvent) {
			safeForWrite.set(false);
		}

		// A failed migration re-enables writes so that writes are not blocked indefinitely; the
		// warning is the only signal that data should be checked.
		@Override
		public void migrationFailed(MigrationEvent migrationEvent) {
			getLogger().warn(
					"Migration failed, set safe for write to true, but you should check it...",
					new Exception("hazelcast migration failed"));
			safeForWrite.set(true);
		}

		@Override
		public void migrationCompleted(MigrationEvent migrationEvent) {
			safeForWrite.set(true);
		}
	};

	private PartitionLostListener partitionLostListener = new PartitionLostListener() {

		// Only logs; it neither clears the write flag nor stops the handler.
		@Override
		public void partitionLost(PartitionLostEvent event) {
			getLogger().error(
					"Partition lost, this may raise inconsistency data issue",
					new Exception());
		}

	};
	/**
	 * Snapshots of the gateway counters from the previous report, written only by the rate thread.
	 */
	private volatile long lastReceivedCount = 0;
	private volatile long lastRespondedCount = 0;

	@Override
	public void init(PuObjectRO initParams) {
		// Must run first: getAssetModel, used for both sum caches below, reads from the
		// initializer created here.
		PuObject dataLayerConfig = initParams.getPuObject("dataLayer");
		this.initDataLayer(dataLayerConfig);

		this.initLogger(initParams.getPuObject("logger", null));

		this.initLeaderElectionAgent(initParams.getPuObject("leaderElection"));

		this.writeGatewayName = initParams.getString("writeGateway");

		this.assetWriter = new AmsWriter(this,
				initParams.getPuObject("assetWriter", new PuObject()));
		// The notifier exists only when assetUpdateEnable is true; otherwise
		// getAssetUpdateNotifier returns null and every caller has to allow for that.
		boolean assetUpdateEnable = initParams.getBoolean("assetUpdateEnable",
				false);
		if (assetUpdateEnable) {
			this.assetUpdateNotifier = new RabbitMQAssetUpdateNotifier(
					(RabbitMQPubSubProducer) getApi()
							.getProducer("ams_asset_update_producer"));
		}

		// init sum asset cache
		long sumAssetCacheTtl = initParams.getLong("sumAssetCacheTtl",
				900000L);
		this.sumAssetStorage = new SumAssetStorage(this.getAssetModel(),
				sumAssetCacheTtl);
		this.sumAssetStorageLowerTtl = new SumAssetStorage(this.getAssetModel(),
				60000L);
	}

	private void initLeaderElectionAgent(PuObject config) {
		String zooKeeperName = config.getString("zookeeper");
		ZooKeeper zooKeeper = getApi().getZooKeeper(zooKeeperName);
		// A missing ZooKeeper name fails init at once rather than later at start.
		if (zooKeeper == null) {
			throw new NullPointerException(
					"ZooKeeper instance for name " + zooKeeperName + " cannot be found");
		}
		this.leaderElectionAgent = LeaderElectionAgent.newCandidate(zooKeeper,
				config.getString("rootPath"));
	}

	private void initLogger(PuObject loggerConfig) {
		if (loggerConfig != null) {
			String className = loggerConfig.getString("class", null);
			if (className != null) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends AmsTransactionLogger> clazz = (Class<? extends AmsTransactionLogger>) Class
							.forName(className);

					// Requires a public no-argument constructor; the instance gets the API before
					// init so its init can use it.
					this.transactionLogger = clazz.newInstance();
					this.transactionLogger.setApi(this.getApi());
					this.transactionLogger.init(loggerConfig.getPuObject("initParams", new PuObject()));

				} catch (ClassNotFoundException e) {
					getLogger().error("Class not found for name {}", className, e);
				} catch (InstantiationException e) {
					getLogger().error("Cannot create instance from class {}", className, e);
				} catch (IllegalAccessException e) {
					getLogger().error("Constructor cannot be invoked {}", className, e);
				}
			} else {
				getLogger().error("Logger class name hasn't been set");
			}
		}
		// Covers a null logger config, a missing class name and each caught reflection error, so
		// transactionLogger is never null after this method.
		if (this.transactionLogger == null) {
			getLogger().warn("Cannot init transaction logger, use NO_LOG as default");
			this.transactionLogger = AmsTransactionLogger.NO_LOG;
		}
	}

	private void initDataLayer(PuObject dataLayerConfig) {
		this.hazelcastName = dataLayerConfig.getString("hazelcast", null);
		if (this.hazelcastName == null) {
			throw new NullPointerException(
					"hazelcast instance name cannot be found in dataLayer config");
		}
		// mapStore is optional and defaults to empty, while storage is required; storage is set up
		// now, and the Hazelcast config only later in prepareHazelcastConfig.
		this.mapStoreConfig = dataLayerConfig.getPuObject("mapStore",
				new PuObject());
		this.storageConfig = dataLayerConfig.getPuObject("storage", null);
		if (this.storageConfig == null) {
			throw new NullPointerException(
					"storage info cannot be found in dataLayer config");
		}

		this.dataLayerInitializer = new AmsDataInitializer(this.getExtensionName(),
				getApi());
		this.dataLayerInitializer.initStorage(this.storageConfig);
	}

	@Override
	public void prepareHazelcastConfig(String name, Config config) {
		getLogger().debug("Init hazelcast: " + name);
		// Other Hazelcast instances pass through unchanged; this relies on initDataLayer having
		// already set the name and initializer.
		if (name.equalsIgnoreCase(this.hazelcastName)) {
			this.dataLayerInitializer.initHazelcast(config, this.mapStoreConfig);
		}
	}

	@Override
	public void onServerReady() {
		this.hazelcast = getApi().getHazelcastInstance(this.hazelcastName);
		if (this.hazelcast == null) {
			throw new NullPointerException(
					"Cannot find hazelcast named: " + this.hazelcastName);
		}
		// Both listeners are registered before the election starts, so a migration clears the flag
		// before this node can accept any write.
		this.hazelcast.getPartitionService().addMigrationListener(this.migrationListener);
		this.hazelcast.getPartitionService().addPartitionLostListener(this.partitionLostListener);
		this.assetMap = this.hazelcast.getMap("gaia.ams5.assets");

		ZeroMQGateway writeGateway = (ZeroMQGateway) getApi().getGateway(this.writeGatewayName);
		String endpoint = writeGateway.getConfig().getEndpoint();

		PuObject data = new PuObject();
		data.set("endpoint", endpoint);
		// The candidate data carries the write gateway's endpoint and this member's Hazelcast
		// UUID, and it is attached before the agent is started.
		data.set("hazelcastId", this.hazelcast.getCluster().getLocalMember().getUuid());

		this.leaderElectionAgent.setMyData(data.toBytes());
		this.leaderElectionAgent.start();

		this.assetWriter.start();
		this.transactionLogger.start();

		this.printGatewayMsgRate();
	}

	private void printGatewayMsgRate() {
		// Every 5 seconds, logs the message rates of the write gateway until the thread is
		// interrupted by destroy.
		this.msgRateThread = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					// The interrupt that breaks sleep also clears the interrupted flag, so
					// returning here is what actually ends the loop.
					return;
				}
				ZeroMQGateway gateway = (ZeroMQGateway) getApi().getGateway(this.writeGatewayName);
				long receivedCount = gateway.getReceivedCount();
				long respondedCount = gateway.getRespondedCount();
				// Nothing is logged while both counters are unchanged, and the snapshots move only
				// when a report is logged. Example: 12 new messages give 12/5.0 + 0.4 = 2.8,
				// reported as 3; 10 give 2.4, reported as 2.
				if (receivedCount > this.lastReceivedCount
						|| respondedCount > this.lastRespondedCount) {
					getLogger().info("Received: {} msg/s, responded: {} msg/s",
							Math.round((receivedCount - this.lastReceivedCount) / 5.0 + 0.4f),
							Math.round((respondedCount - this.lastRespondedCount) / 5.0 + 0.4f));
					this.lastReceivedCount = receivedCount;
					this.lastRespondedCount = respondedCount;
				}
			}
		}, "AMS msg counter");
		this.msgRateThread.start();
	}

	@Override
	public boolean isSafeForWrite() {
		return this.safeForWrite.get();
	}

	@Override
	public void destroy() throws Exception {
		this.assetWriter.stop();
		this.transactionLogger.stop();
		this.msgRateThread.interrupt();
		this.leaderElectionAgent.stop();
	}

	@Override
	public PuElement handle(Message message) {
		// Non-leaders do no work and reply NOT_MASTER, built as a plain object rather than through
		// the serializer factory.
		if (this.leaderElectionAgent.isLeader()) {
			try {
				// The writer completes the clone through its callback after handle has already
				// returned, so the clone rather than the original carries the reply.
				Message cloneMsg = ((CloneableMessage) message).makeClone();

				if (!(cloneMsg.getData() instanceof PuArrayList)) {
					getLogger().info("Data type is not accepted, must be PuArray");
					return AMSSerializableFactory.getInstance().serialize(new AMSBaseMessageResponse(Status.UNKNOWN_ERROR));
				}

				AMSBaseMessage req = AMSSerializableFactory.getInstance().deserialize((PuArray) cloneMsg.getData());
				getLogger().debug("handler request: {}", req);

				// Sum queries are answered before the write-flag check, so they are still served
				// during a partition migration.
				if (req instanceof GetSumAssetMessage) {
					return this.getSumAsset(req);
				}

				if (req instanceof GetSumAssetNoCacheMessage) {
					return this.getSumAssetNoCache(req);
				}

				// The rejection uses the response type that matches the request, so the client
				// deserializes the expected class with status NOT_SAFE_FOR_WRITE.
				if (!this.isSafeForWrite()) {
					getLogger().warn("SERVER IS NOT SAFE FOR WRITE DATA, RETURN ERROR");
					AMSBaseMessageResponse resp = null;
					if (req instanceof ChangeAssetMessage) {
						resp = new ChangeAssetMessageResponse();
					} else if (req instanceof CreateAssetMessage) {
						resp = new CreateAssetMessageResponse();
					} else {
						resp = new AMSBaseMessageResponse();
					}
					resp.setStatus(Status.NOT_SAFE_FOR_WRITE);
					return AMSSerializableFactory.getInstance().serialize(resp);
				}

				// Asynchronous: the result reaches the client only through the clone's callback,
				// and handle falls through to return PuNull.IGNORE_ME instead of a direct reply.
				this.assetWriter.handle(req, (result) -> {
					cloneMsg.getCallback().onHandleComplete(cloneMsg, result);
				});

			} catch (Exception e) {
				getLogger().error("error when handle request", e);
				return AMSSerializableFactory.getInstance().serialize(new AMSBaseMessageResponse(Status.UNKNOWN_ERROR));
			}
		} else {
			return PuObject.fromObject(new MapTuple("status", Status.NOT_MASTER));
		}
		return PuNull.IGNORE_ME;
	}

	private PuElement getSumAssetNoCache(AMSBaseMessage req) {
		// The types in the request select which sums are returned, keyed by integer type, from the
		// 60000-TTL store.
		Map<Integer, Long> map = this.getSumAssetStorageLowerTtl().get(((GetSumAssetNoCacheMessage) req).getTypes());
		GetSumAssetNoCacheMessageResponse resp = new GetSumAssetNoCacheMessageResponse();
		resp.setStatus(Status.OK);
		resp.setSumByType(map);

		return AMSSerializableFactory.getInstance().serialize(resp);
	}

	private PuElement getSumAsset(AMSBaseMessage req) {
		Map<Integer, Long> map = this.getSumAssetStorage().get(((GetSumAssetMessage) req).getTypes());
		GetSumAssetMessageResponse resp = new GetSumAssetMessageResponse();
		resp.setStatus(Status.OK);
		resp.setSumByType(map);

		return AMSSerializableFactory.getInstance().serialize(resp);
	}

	@Override
	public AmsAssetModel getAssetModel() {
		// Valid only after initDataLayer has created the initializer.
		return this.dataLayerInitializer.getAssetModel();
	}

	@Override
	public IMap<byte[], AssetVO> getAssetMap() {
		return this.assetMap;
	}

	@Override
	public AmsAssetUpdateNotifier getAssetUpdateNotifier() {
		return this.assetUpdateNotifier;
	}

	@Override
	public LeaderElectionAgent getLeaderElectionAgent() {
		return this.leaderElectionAgent;
	}

	@Override
	public AmsTransactionLogger getTransactionLogger() {
		return this.transactionLogger;
	}

	public ModelFactory getModelFactory() {
		return modelFactory;
	}

	public SumAssetStorage getSumAssetStorage() {
		return sumAssetStorage;
	}

	public SumAssetStorage getSumAssetStorageLowerTtl() {
		return sumAssetStorageLowerTtl;
	}
}
