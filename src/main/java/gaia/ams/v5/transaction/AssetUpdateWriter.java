/*
 * Writes drained balance changes to the shared asset map, then logs and announces them, through a
 * single-producer ring buffer. commitChange publishes an event for each cumulator whose commit
 * flag starts. Each event passes through three worker pools in order: an applier drains the
 * cumulator and stores the new balance, a logger records the entries, and a notifier sends them.
 * The applier releases the cumulator's reference and commit flag when it finishes, and start must
 * run before any event is handled.
 */
package gaia.ams.v5.transaction;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.hazelcast.core.IMap;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.ExceptionHandler;
import com.lmax.disruptor.WorkHandler;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.nhb.common.Loggable;
import com.nhb.common.data.PuObject;
import com.nhb.common.data.PuObjectRO;
import com.nhb.common.utils.Converter;

import gaia.ams.v5.AmsContext;
import gaia.ams.v5.logger.AmsAssetUpdateNotifier;
import gaia.ams.v5.logger.AmsTransactionLogger;
import gaia.ams.v5.vo.AssetVO;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

public class AssetUpdateWriter implements Loggable {

	private final AtomicBoolean shuttingDown = new AtomicBoolean(false);

	/**
	 * Compares the two versions instead of subtracting them, so versions far apart cannot overflow
	 * into the wrong sign.
	 */
	private static final Comparator<AssetUpdateEntry> VERSION_ASC_COMPARATOR = (o1, o2) -> {
		if (o1.getVersion() == o2.getVersion()) {
			return 0;
		}
		return o1.getVersion() > o2.getVersion() ? 1 : -1;
	};

	private final IMap<byte[], AssetVO> assetMap;

	private final AmsTransactionLogger transactionLogger;
	private final AmsAssetUpdateNotifier notifier;

	private final Disruptor<UpdateEvent> applyAssetUpdateExecutor;

	/**
	 * Ring buffer slots are reused, and clear resets a slot before each publish so the previous
	 * event's cumulator, flag and entries do not carry over.
	 */
	private static class UpdateEvent {
		private AssetUpdateCumulator update;
		private boolean success;
		private List<AssetUpdateEntry> entries;

		String getAssetIdAsHex() {
			if (update != null) {
				return Converter.bytesToHex(update.getAssetId().getSource());
			}
			return null;
		}

		public void clear() {
			success = false;
			entries = new LinkedList<>();
			update = null;
		}
	}

	/**
	 * Failures are logged and not rethrown, so the pipeline moves on to the next event.
	 */
	private ExceptionHandler<UpdateEvent> exceptionHandler = new ExceptionHandler<UpdateEvent>() {

		@Override
		public void handleOnStartException(Throwable ex) {
			getLogger().error("Error while starting asset update executor", ex);
		}

		@Override
		public void handleOnShutdownException(Throwable ex) {
			getLogger().error("Error while shutting down asset update executor", ex);
		}

		@Override
		public void handleEventException(Throwable ex, long sequence, UpdateEvent event) {
			getLogger().error("Error while handling asset update: 0x{} -> entries: {}", event.getAssetIdAsHex(),
					event.entries, ex);
		}
	};

	private <T> T assertNotNull(T obj, String message) {
		if (obj == null) {
			throw new NullPointerException(message);
		}
		return obj;
	}

	public AssetUpdateWriter(AmsContext context, PuObject config) {
		assertNotNull(context, "AmsContext cannot be null");
		this.assetMap = assertNotNull(context.getAssetMap(), "AssetMap from context is null");
		// Null when asset updates are off; notifyAssetUpdates then skips notifying.
		this.notifier = context.getAssetUpdateNotifier();
		this.transactionLogger = assertNotNull(context.getTransactionLogger(), "TransactionLogger from context is null");

		ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("AMS Asset Writer #%d").build();
		int ringBufferSize = config.getInteger("ringBufferSize", 1024);
		// Disruptor requires the ring size to be a power of two, and ProducerType.SINGLE means
		// commitChange must be called from one thread at a time.
		this.applyAssetUpdateExecutor = new Disruptor<AssetUpdateWriter.UpdateEvent>(() -> new UpdateEvent(),
				ringBufferSize, threadFactory, ProducerType.SINGLE, new BlockingWaitStrategy());

		initApplyAssetUpdateExecutor(config);
	}

	private void initApplyAssetUpdateExecutor(PuObjectRO config) {
		// worker pools: apply -> log -> notify
		int applierWorkerSize = config.getInteger("applierWorkerSize", 4);
		int loggerWorkerSize = config.getInteger("loggerWorkerSize", 4);
		int notifierWorkerSize = config.getInteger("notifierWorkerSize", 4);

		@SuppressWarnings("unchecked")
		WorkHandler<UpdateEvent>[] appliers = new WorkHandler[applierWorkerSize];
		for (int i = 0; i < appliers.length; i++) {
			appliers[i] = (event) -> consumeUpdates(event);
		}

		@SuppressWarnings("unchecked")
		WorkHandler<UpdateEvent>[] loggers = new WorkHandler[loggerWorkerSize];
		for (int i = 0; i < loggers.length; i++) {
			loggers[i] = event -> logTransactions(event);
		}

		@SuppressWarnings("unchecked")
		WorkHandler<UpdateEvent>[] notifiers = new WorkHandler[notifierWorkerSize];
		for (int i = 0; i < notifiers.length; i++) {
			notifiers[i] = event -> notifyAssetUpdates(event);
		}

		// Each event goes to one worker in each pool, and a logger sees it only after its applier
		// is done, so loggers and notifiers read the entries the applier filled.
		applyAssetUpdateExecutor.handleEventsWithWorkerPool(appliers)//
				.thenHandleEventsWithWorkerPool(loggers)//
				.thenHandleEventsWithWorkerPool(notifiers);

		applyAssetUpdateExecutor.setDefaultExceptionHandler(exceptionHandler);
	}

	public void start() {
		applyAssetUpdateExecutor.start();
	}

	public void shutdown() {
		this.shuttingDown.set(true);
		applyAssetUpdateExecutor.shutdown();
	}

	private void consumeUpdates(UpdateEvent event) throws Exception {
		AssetUpdateCumulator updateCumulator = event.update;
		try {
			// Drains repeatedly until a round comes back empty, so changes committed while a round
			// was being written are picked up by the same event.
			List<AssetUpdateEntry> _entries = new LinkedList<>();
			do {
				_entries.clear();
				updateCumulator.consumeUpdates(_entries);

				if (_entries.size() == 0) {
					break;
				}

				// sort first
				try {
					// Draining from a hash map loses commit order. With versions 3, 5, 4 the sort
					// gives 3, 4, 5, and the map receives entry 5's closing balance.
					_entries.sort(VERSION_ASC_COMPARATOR);
				} catch (Exception e) {
					getLogger().error("error when sort version", e);
				}

				// get last update in queue
				AssetUpdateEntry lastUpdateEntry = _entries.get(_entries.size() - 1);

				// init newValue
				AssetVO newValue = new AssetVO();
				newValue.setAssetId(lastUpdateEntry.getAssetId().getSource());
				newValue.setBalance(lastUpdateEntry.getCloseBalance());

				try {
					assetMap.put(newValue.getAssetId(), newValue);
					// This runs only after a successful put. Entries from a failed round go back
					// to the cumulator, for the next drain to write, log and notify.
					event.entries.addAll(_entries);
				} catch (Exception ex) {
					getLogger().error("Cannot put new value for assetId 0x{}, transactions: {}",
							event.getAssetIdAsHex(), _entries, ex);
					updateCumulator.restoreUpdates(_entries);
					// Stops at the first failed put, and the restored entries wait for a later
					// commitChange on this cumulator.
					break;
				}

			} while (true);
			// success is true if any round was stored, even when a later round was put back.
			event.success = event.entries.size() > 0;
		} finally {
			// Always runs, balancing the increment in commitChange so that tryMarkAsRemoved can
			// later see a zero count.
			updateCumulator.decrementReferenceCount();
			updateCumulator.getCommitFlag().doneAndReset();
		}
	}

	private void logTransactions(UpdateEvent event) throws Exception {
		if (event.success && event.entries.size() > 0) {
			try {
				this.transactionLogger.logTransactions(event.entries);
			} catch (Exception ex) {
				getLogger().error("Error while logging transactions for assetId 0x{}, entries: {}",
						event.getAssetIdAsHex(), event.entries, ex);
			}
		}
	}

	private void notifyAssetUpdates(UpdateEvent event) {
		if (this.notifier != null && !event.entries.isEmpty()) {
			notifier.sendNofify(event.entries);
		}
	}

	public void commitChange(Collection<AssetUpdateCumulator> updates) {
		for (AssetUpdateCumulator update : updates) {
			// A cumulator whose flag does not start is skipped here. Entries it gains later are
			// taken by the running event's drain loop or by a later commitChange.
			if (update.getCommitFlag().start()) {
				// The count is raised before publishing so that tryMarkAsRemoved refuses removal
				// while the event is pending.
				update.incrementReferenceCount();
				applyAssetUpdateExecutor.publishEvent((event, sequence) -> {
					event.clear();
					event.update = update;
				});
			}
		}
	}
}
