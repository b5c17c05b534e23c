/*
 * Runs multi-asset balance updates as transactions on a single Disruptor handler thread, so they
 * are applied one at a time in publish order. executeTransaction resolves each asset id to a
 * cached AssetUpdateCumulator, loading the asset from the Hazelcast map on a miss, takes a
 * reference on each one and publishes an event. internalProcessTransaction applies every update;
 * if any fails it rolls back the ones already applied, otherwise it commits them. It then
 * completes the caller's future, passes the cumulators to AssetUpdateWriter and releases the
 * references. A background thread evicts cumulators from the cache every ten seconds, and
 * cacheBarrier coordinates that eviction with cache lookups.
 */
package gaia.ams.v5.transaction;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.hazelcast.core.IMap;
import com.lmax.disruptor.YieldingWaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.nhb.common.async.BaseRPCFuture;
import com.nhb.common.data.PuObject;
import com.nhb.common.data.PuObjectRO;
import com.nhb.common.flag.SemaphoreFlag;
import com.nhb.common.utils.UUIDUtils;
import com.nhb.common.vo.ByteArray;

import gaia.ams.v5.AmsContext;
import gaia.ams.v5.api.exception.AmsException;
import gaia.ams.v5.api.statics.Status;
import gaia.ams.v5.vo.AssetVO;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;

import org.cliffc.high_scale_lib.NonBlockingHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetTransactionManager {

    /**
     * The three fields are passed to AssetUpdateCumulator.update as amount, lower bound and
     * set-balance flag; value is also the key that executeTransaction sorts on.
     */
    @Data
    @AllArgsConstructor
    public static class UpdateValue {

        private long value;

        private long lowerBound;

        private boolean setBalance;
    }

    /**
     * Holds the transaction id and, for each asset, the balance returned by its committer's
     * commit.
     */
    @Getter
    @AllArgsConstructor
    public static class TransactionResult {

        private final byte[] transactionId;
        private final Map<ByteArray, Long> closeBalances;
    }

    /**
     * A Disruptor ring slot: Disruptor preallocates these and reuses them, so each publish
     * overwrites every field, and the fields keep their references until the slot is reused.
     */
    private static class TransactionEvent {

        private BaseRPCFuture<TransactionResult> future;
        private Map<AssetUpdateCumulator, UpdateValue> transaction;
        private String description;
        private byte[] transactionId;
        private int reason;
    }

    private static final Logger log = LoggerFactory.getLogger(AssetTransactionManager.class);

    /**
     * Orders entries by ascending update value: increments of 10, -5 and 3 sort to -5, 3, 10.
     */
    private static final Comparator<Entry<ByteArray, UpdateValue>> ENTRY_ASC_COMPARATOR = (o1, o2) -> {
        if (o1.getValue().getValue() == o2.getValue().getValue()) {
            return 0;
        }
        return o1.getValue().getValue() >= o2.getValue().getValue() ? 1 : -1;
    };

    /**
     * Set first in shutdown; the cleaner loop reads it and it is passed to every cacheBarrier
     * call.
     */
    private final AtomicBoolean shuttingDown = new AtomicBoolean(false);
    private final AssetUpdateWriter writer;

    private final IMap<byte[], AssetVO> assetSource;

    /**
     * Hot cache of cumulators keyed by asset id, filled on demand by ensureCumulatorAvaliable and
     * pruned by clearCache when tryMarkAsRemoved succeeds.
     */
    private final Map<ByteArray, AssetUpdateCumulator> assetCache = new NonBlockingHashMap<>();

    private final Disruptor<TransactionEvent> transactionDisruptor;

    /**
     * Lookups increment and decrement this flag around cache access, and the cleaner takes it with
     * lockIncrementAndWaitFor before scanning and releases it afterwards.
     */
    private final SemaphoreFlag cacheBarrier = SemaphoreFlag.newWithLowerBound(0);

    private final Thread clearCacheScheduler = new Thread(this::clearCache, "AMS Transaction Manager Cache Cleaner");

    /**
     * Reads the "assetUpdateWriter" sub-object (empty if absent) and "transactionManagerRBSize"
     * (default 1024), which Disruptor requires to be a power of two. ProducerType.MULTI allows
     * executeTransaction to publish from many threads, and the single handler processes the
     * events.
     */
    public AssetTransactionManager(AmsContext context, PuObjectRO config) {
        assetSource = context.getAssetMap();
        writer = new AssetUpdateWriter(context, config.getPuObject("assetUpdateWriter", new PuObject()));
        int ringBufferSize = config.getInteger("transactionManagerRBSize", 1024);
        transactionDisruptor = new Disruptor<>( //
                TransactionEvent::new, //
                ringBufferSize, //
                new ThreadFactoryBuilder().setNameFormat("AMS Transaction Handler").build(), //
                ProducerType.MULTI, //
                new YieldingWaitStrategy());
        transactionDisruptor.handleEventsWith(this::internalProcessTransaction);
    }

    public void start() {
        this.transactionDisruptor.start();
        this.writer.start();
        this.clearCacheScheduler.start();
    }

    /**
     * Disruptor.shutdown waits until the published events have been handled, so the writer is
     * still running for their commitChange calls and is shut down after them.
     */
    public void shutdown() {
        this.shuttingDown.set(true);
        this.transactionDisruptor.shutdown();
        this.writer.shutdown();
        this.clearCacheScheduler.interrupt();
    }

    /**
     * Resolves each asset to a cached cumulator, taking a reference on each, then queues the
     * transaction. An unknown asset throws AmsException here, before anything is queued, and the
     * references taken are released. The future completes on the handler thread.
     */
    public BaseRPCFuture<TransactionResult> executeTransaction(final Map<ByteArray, UpdateValue> idToIncrements,
            int reason, String description) {
        // The entries are copied into a list so they can be sorted, and cumulators are resolved
        // and referenced in that ascending-value order.
        List<Entry<ByteArray, UpdateValue>> entries = new LinkedList<>(idToIncrements.entrySet());
        try {
            entries.sort(ENTRY_ASC_COMPARATOR);
        } catch (Exception e) {
            log.error("error when sort entry", e);
        }

        final Map<AssetUpdateCumulator, UpdateValue> transaction = new NonBlockingHashMap<>();

        for (Entry<ByteArray, UpdateValue> entry : entries) {
            try {
                transaction.put(ensureCumulatorAvaliable(entry.getKey()), entry.getValue());
            } catch (RuntimeException ex) {
                // releases the references already taken, as no handler will
                transaction.keySet().forEach(AssetUpdateCumulator::decrementReferenceCount);
                throw ex;
            }
        }

        // This time-based id is shared by every asset update in the transaction and is returned in
        // its result.
        final byte[] transactionId = UUIDUtils.timebasedUUIDAsBytes();
        final BaseRPCFuture<TransactionResult> future = new BaseRPCFuture<>();

        // publishEvent waits for a free slot when the ring buffer is full, then fills the slot
        // from these captured values.
        transactionDisruptor.publishEvent((event, sequence) -> {
            event.description = description;
            event.future = future;
            event.transaction = transaction;
            event.transactionId = transactionId;
            event.reason = reason;
        });

        return future;
    }

    /**
     * Runs on the handler thread. It stops at the first update that throws or returns a null
     * committer. Committers collected so far are rolled back, and the future gets the cause, with
     * an AmsException passed on as it is and any other exception wrapped as UNKNOWN_ERROR. On
     * success it commits each committer and reports the returned balances.
     */
    private void internalProcessTransaction(TransactionEvent event, long sequence, boolean endOfBatch) throws Exception {
        // One timestamp is taken per transaction, so every asset update in it records the same
        // time.
        long timestamp = System.currentTimeMillis();
        TransactionResult results = null;
        try {

            byte[] transactionId = event.transactionId;

            Exception failedCause = null;

            Map<ByteArray, AssetUpdateCommitter> committers = new HashMap<>();

            Entry<AssetUpdateCumulator, UpdateValue> errorEntry = null;

            for (Entry<AssetUpdateCumulator, UpdateValue> entry : event.transaction.entrySet()) {
                try {
                    AssetUpdateCommitter updateCommiter = entry.getKey().update(event.transactionId,
                            entry.getValue().getValue(), event.reason, event.description,
                            timestamp, entry.getValue().getLowerBound(),
                            entry.getValue().isSetBalance());
                    if (updateCommiter != null) {
                        committers.put(entry.getKey().getAssetId(), updateCommiter);
                    } else {
                        errorEntry = entry;
                        failedCause = new NullPointerException("Cannot update asset: " + entry.getKey().getAssetId());
                        break;
                    }
                } catch (Exception ex) {
                    errorEntry = entry;
                    failedCause = ex;
                    // An AmsException is passed to the caller without logging; any other exception
                    // is also logged here.
                    if (!(ex instanceof AmsException)) {
                        log.error("AMS has error", failedCause);
                    }
                    break;
                }
            }

            if (failedCause != null) {

                // Only updates that produced a committer are rolled back; the failing entry
                // produced none.
                for (AssetUpdateCommitter committer : committers.values()) {
                    committer.rollback();
                }

                // The failure result maps only the failing asset's id to 0.
                Map<ByteArray, Long> errorMap = new HashMap<>(1);
                errorMap.put(errorEntry.getKey().getAssetId(), 0l);

                results = new TransactionResult(transactionId, errorMap);
                throw failedCause;
            }

            Map<ByteArray, Long> closeBalances = new HashMap<>();

            for (Entry<ByteArray, AssetUpdateCommitter> entry : committers.entrySet()) {
                closeBalances.put(entry.getKey(), entry.getValue().commit());
            }
            results = new TransactionResult(transactionId, closeBalances);

        } catch (AmsException amsException) {
            event.future.setFailedCause(amsException);
        } catch (Exception ex) {
            if (ex instanceof AmsException) {
                event.future.setFailedCause(ex);
            } else {
                if (ex instanceof NullPointerException) {
                    ex.printStackTrace();
                }
                event.future.setFailedCause(new AmsException(Status.UNKNOWN_ERROR, ex.getMessage(), ex));
            }
        } finally {

            // When a cause has been set, the future carries the failure; when results is set, the
            // touched cumulators go to the writer. The loop after that releases the reference
            // ensureCumulatorAvaliable took on each cumulator, whatever the outcome.
            event.future.setAndDone(results);
            if (results != null) {
                writer.commitChange(event.transaction.keySet());
            }
            for (AssetUpdateCumulator updateCumulator : event.transaction.keySet()) {
                updateCumulator.decrementReferenceCount();
            }
        }
    }

    /**
     * Every 10 seconds, until interrupted or shutting down, it collects the ids of cumulators that
     * accept tryMarkAsRemoved and then removes them from the cache. It holds the barrier for the
     * whole scan, and the finally block releases it even if the scan throws.
     */
    private void clearCache() {
        while (!Thread.currentThread().isInterrupted() && !shuttingDown.get()) {
            try {
                Thread.sleep(10_000l);
            } catch (InterruptedException e) {
                return;
            }

            // Shutdown may have begun during the sleep, so the flag is checked again before taking
            // the barrier.
            if (this.shuttingDown.get()) {
                return;
            }

            this.cacheBarrier.lockIncrementAndWaitFor(0, 10, shuttingDown);

            try {
                List<ByteArray> tobeRemovedIds = new LinkedList<>();
                for (Entry<ByteArray, AssetUpdateCumulator> entry : this.assetCache.entrySet()) {
                    if (entry.getValue().tryMarkAsRemoved()) {
                        tobeRemovedIds.add(entry.getKey());
                    }
                }

                if (!tobeRemovedIds.isEmpty()) {
                    log.debug("Clear {} asset cummulator entries in hot cache", tobeRemovedIds.size());
                    for (ByteArray assetId : tobeRemovedIds) {
                        this.assetCache.remove(assetId);
                    }
                }
            } finally {
                this.cacheBarrier.unlockIncrement();
            }
        }
    }

    /**
     * Throws NullPointerException for a null id and AmsException ASSET_DOES_NOT_EXIST when the
     * asset map has no entry. On a miss, the new cumulator is seeded with the stored balance.
     * putIfAbsent lets two threads that miss on the same id end up with one cached instance,
     * because the thread that loses the race uses the winner's. A cached cumulator already marked
     * removable throws IllegalStateException. The returned cumulator has had its reference count
     * increased, and the caller must release that reference.
     */
    private AssetUpdateCumulator ensureCumulatorAvaliable(final ByteArray assetId) {
        if (assetId == null) {
            throw new NullPointerException("Asset id cannot be null");
        }

        this.cacheBarrier.incrementAndGet(shuttingDown);

        try {
            AssetUpdateCumulator updateCumulator = assetCache.get(assetId);

            if (updateCumulator == null) {
                AssetVO assetVO = assetSource.get(assetId.getSource());
                if (assetVO == null) {
                    throw new AmsException(Status.ASSET_DOES_NOT_EXIST, "asset not found for id " + assetId);
                }
                updateCumulator = new AssetUpdateCumulator(assetId, assetVO.getBalance());
                AssetUpdateCumulator old = assetCache.putIfAbsent(assetId, updateCumulator);
                if (old != null) {
                    updateCumulator = old;
                }
            } else if (updateCumulator.isOkToRemove()) {
                throw new IllegalStateException("update cumulator shouldn't be ok to removed");
            }
            updateCumulator.incrementReferenceCount();
            return updateCumulator;

        } finally {
            // Runs whether the lookup returns or throws, so a failed lookup leaves the barrier
            // count unchanged.
            this.cacheBarrier.decrementAndGet(this.shuttingDown);
        }
    }
}
