/*
 * Applies asset write requests: creating assets, changing balances by an amount and setting
 * balances. handle dispatches on the request's class. Change and set requests become a map of
 * asset id to UpdateValue that goes to the transaction manager, whose future later serializes a
 * response into the caller's callback. Creation checks which ids already exist, inserts the rest
 * through the asset model and logs a creation entry for each. The transaction manager is built in
 * start and shut down in stop, so start must run before any change or set request and before stop.
 */
package gaia.ams.v5;

import com.nhb.common.async.BaseRPCFuture;
import com.nhb.common.async.Callback;
import com.nhb.common.data.PuElement;
import com.nhb.common.data.PuObjectRO;
import com.nhb.common.vo.ByteArray;

import gaia.ams.v5.api.exception.AmsException;
import gaia.ams.v5.api.message.AMSBaseMessage;
import gaia.ams.v5.api.message.AMSSerializableFactory;
import gaia.ams.v5.api.message.req.ChangeAssetMessage;
import gaia.ams.v5.api.message.req.CreateAssetMessage;
import gaia.ams.v5.api.message.req.SetAssetMessage;
import gaia.ams.v5.api.message.resp.ChangeAssetMessageResponse;
import gaia.ams.v5.api.message.resp.CreateAssetMessageResponse;
import gaia.ams.v5.api.message.resp.SetAssetMessageResponse;
import gaia.ams.v5.api.statics.Status;
import gaia.ams.v5.data.mysql.asset.AssetBean;
import gaia.ams.v5.transaction.AssetTransactionManager;
import gaia.ams.v5.transaction.AssetTransactionManager.TransactionResult;
import gaia.ams.v5.transaction.AssetUpdateEntry;
import gaia.ams.v5.utils.CommonUtil;
import gaia.ams.v5.vo.AssetVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

class AmsWriter extends AmsReader {

    /**
     * Created only in start and null until then, so calling stop or handling a change or set
     * request before start fails with a NullPointerException.
     */
    private AssetTransactionManager transactionManager;
    /**
     * Passed unchanged to the transaction manager; it stays null when the one-argument constructor
     * is used.
     */
    private PuObjectRO config;

    AmsWriter(AmsContext context) {
        super(context);
    }

    AmsWriter(AmsContext context, PuObjectRO config) {
        super(context);
        this.config = config;
    }

    @Override
    public void start() {
        this.transactionManager = new AssetTransactionManager(getContext(), config);
        this.transactionManager.start();
    }

    @Override
    public void stop() {
        this.transactionManager.shutdown();
    }

    /**
     * Unknown request types are answered through responseError with a null status instead of being
     * thrown back to the caller.
     */
    public void handle(AMSBaseMessage req, Callback<PuElement> callback) {
        getLogger().debug("AMS handle request: {}", req);
        if (req instanceof CreateAssetMessage) {
            doCreateAsset((CreateAssetMessage) req, callback);
        } else if (req instanceof ChangeAssetMessage) {
            doChangeAssets((ChangeAssetMessage) req, callback);
        } else if (req instanceof SetAssetMessage) {
            doSetAssets((SetAssetMessage) req, callback);
        } else {
            getLogger().error("Request is not accepted");
            CommonUtil.responseError(callback, null);
        }
    }

    /**
     * Each changed asset becomes an UpdateValue with the requested amount, the asset's lower bound
     * and the flag false, where doSetAssets passes true. An exception thrown while starting the
     * transaction is answered at once through responseError, with the AmsException status when
     * there is one. Failures reported later arrive through the future and are handled by
     * processAfterAssetChange.
     */
    private void doChangeAssets(ChangeAssetMessage req, Callback<PuElement> callback) {
        Map<ByteArray, AssetTransactionManager.UpdateValue> map = new HashMap<>(req.getChangedAssets().size());
        for (Entry<AssetVO, Long> entry : req.getChangedAssets().entrySet()) {
            map.put(ByteArray.newInstanceWithJavaSafeHashCodeCalculator(entry.getKey().getAssetId()),
                    new AssetTransactionManager.UpdateValue(entry.getValue(), entry.getKey().getLowerBound(), false));
        }
        try {
            String description = req.getDescription();
            BaseRPCFuture<TransactionResult> future = this.transactionManager.executeTransaction(map, req.getReason(),
                    description);
            // Runs when the transaction completes; the handler reads the future again to tell
            // failure from success.
            future.setCallback((result) -> {
                ChangeAssetMessageResponse resp = new ChangeAssetMessageResponse();
                processAfterAssetChange(callback, future, result, resp);
            });

        } catch (AmsException e) {
            getLogger().error("Error when change asset, AMS error", e);
            CommonUtil.responseError(callback, e.getStatus());
        } catch (Exception e) {
            getLogger().error("Error when change asset", e);
            CommonUtil.responseError(callback, null);
        }
    }

    /**
     * Builds the same asset map as doChangeAssets but with the UpdateValue flag true. Unlike
     * processAfterAssetChange, its handler lists per-asset balances only on success.
     */
    private void doSetAssets(SetAssetMessage req, Callback<PuElement> callback) {
        Map<ByteArray, AssetTransactionManager.UpdateValue> map = new HashMap<>(req.getChangedAssets().size());
        for (Entry<AssetVO, Long> entry : req.getChangedAssets().entrySet()) {
            map.put(ByteArray.newInstanceWithJavaSafeHashCodeCalculator(entry.getKey().getAssetId()),
                    new AssetTransactionManager.UpdateValue(entry.getValue(), entry.getKey().getLowerBound(), true));
        }
        try {
            String description = req.getDescription();
            BaseRPCFuture<TransactionResult> future = this.transactionManager.executeTransaction(map,
                    req.getReason(), description);
            // A failed transaction still hands on a result (the failing asset mapped to 0), so
            // success is the absence of a failed cause; otherwise the cause decides the status.
            future.setCallback((result) -> {
                SetAssetMessageResponse resp = new SetAssetMessageResponse();
                if (future.getFailedCause() == null) { // SUCCESSFULLY
                    resp.setTransactionId(result.getTransactionId());
                    resp.setStatus(Status.OK);
                    for (Entry<ByteArray, Long> en : result.getCloseBalances().entrySet()) {
                        AssetVO vo = new AssetVO();
                        vo.setAssetId(en.getKey().getSource());
                        vo.setBalance(en.getValue());
                        resp.getChangedAssets().add(vo);
                    }
                } else {
                    if (future.getFailedCause() != null && future.getFailedCause() instanceof AmsException) {
                        AmsException ex = (AmsException) future.getFailedCause();
                        resp.setStatus(ex.getStatus());
                    } else {
                        resp.setStatus(Status.UNKNOWN_ERROR);
                    }
                    if (future.getFailedCause() != null) {
                        resp.setMessage(future.getFailedCause().getMessage());
                    }
                }

                callback.apply(AMSSerializableFactory.getInstance().serialize(resp));
            });

        } catch (AmsException e) {
            getLogger().error("Error when set asset, AMS error", e);
            CommonUtil.responseError(callback, e.getStatus());
        } catch (Exception e) {
            getLogger().error("Error when set asset", e);
            CommonUtil.responseError(callback, null);
        }

    }

    /**
     * Builds a change response from the finished future. For an AmsException cause the response
     * takes that status and lists every closing balance from result, each tagged with the same
     * status. Any other cause gives UNKNOWN_ERROR and lists no assets. In both failure cases the
     * cause's message is copied. On success the status is OK, and the transaction id and closing
     * balances are added when result is not null.
     */
    private void processAfterAssetChange(Callback<PuElement> callback,
            BaseRPCFuture<TransactionResult> future,
            TransactionResult result,
            ChangeAssetMessageResponse resp) {
        if (future.getFailedCause() != null) {
            if (future.getFailedCause() instanceof AmsException) {
                AmsException ex = (AmsException) future.getFailedCause();
                resp.setStatus(ex.getStatus());
                // result is read here without a null check, so a transaction that fails with an
                // AmsException must still deliver a result.
                for (Entry<ByteArray, Long> en : result.getCloseBalances().entrySet()) {
                    AssetVO vo = new AssetVO();
                    vo.setAssetId(en.getKey().getSource());
                    vo.setBalance(en.getValue());
                    vo.setStatus(ex.getStatus());
                    resp.getChangedAssets().add(vo);
                }
            } else {
                resp.setStatus(Status.UNKNOWN_ERROR);
            }
            resp.setMessage(future.getFailedCause().getMessage());
        } else {
            resp.setStatus(Status.OK);
            if (result != null) { // SUCCESSFULLY
                resp.setTransactionId(result.getTransactionId());
                for (Entry<ByteArray, Long> en : result.getCloseBalances().entrySet()) {
                    AssetVO vo = new AssetVO();
                    vo.setAssetId(en.getKey().getSource());
                    vo.setBalance(en.getValue());
                    resp.getChangedAssets().add(vo);
                }
            }
        }
        callback.apply(AMSSerializableFactory.getInstance().serialize(resp));
    }

    /**
     * A null or empty request is answered with UNKNOWN_ERROR without touching storage. Otherwise
     * createAssets inserts the new assets. An AmsException from it, such as when every id already
     * exists, supplies the status and message. A storage failure leaves assets null, which gives
     * UNKNOWN_ERROR.
     */
    private void doCreateAsset(CreateAssetMessage req, Callback<PuElement> callback) {
        CreateAssetMessageResponse resp = new CreateAssetMessageResponse();

        if (req == null || req.getTobeCreatedAssets().isEmpty()) {
            getLogger().debug("No asset to create, return");
            resp.setStatus(Status.UNKNOWN_ERROR);
            callback.apply(AMSSerializableFactory.getInstance().serialize(resp));
            return;
        }

        getLogger().debug("Do create asset size: {}", req.getTobeCreatedAssets().size());
        List<AssetVO> assets = null;
        try {
            assets = this.createAssets(req.getTobeCreatedAssets());
        } catch (AmsException e) {
            resp.setStatus(e.getStatus());
            resp.setMessage(e.getMessage());
        }

        if (assets != null && !assets.isEmpty()) {
            resp.setStatus(Status.OK);
            resp.getCreateAssetResults().addAll(assets);
            // One timestamp is shared by all the log entries of this request.
            long currentTime = System.currentTimeMillis();

            for (AssetVO vo : assets) {
                // Each created asset is logged as a move from an opening balance of 0 by its
                // initial balance, so an asset created with balance 500 logs open 0, increment 500
                // and close 500.
                AssetUpdateEntry entry =
                        AssetUpdateEntry.builder().assetId(ByteArray.newInstance(vo.getAssetId()))
                                .closeBalance(vo.getBalance()).openBalance(0L)
                                .description("CREATE ASSET")
                                .incrementBy(vo.getBalance()).timestamp(currentTime).build();
                this.getContext().getTransactionLogger().logTransactions(entry);
            }
            getLogger().debug("DONE CREATE ASSET SIZE: {}", assets.size());
        } else {
            // A status set from an AmsException above, such as DUPLICATE_ASSEET, is kept.
            if (resp.getStatus() == null) {
                resp.setStatus(Status.UNKNOWN_ERROR);
            }
            getLogger().warn("CREATE ASSET NOT SUCCESS, SIZE");
        }

        // The caller is answered before subscribers are notified, when asset updates are on.
        callback.apply(AMSSerializableFactory.getInstance().serialize(resp));
        // assets is null here when creation failed.
        if (this.getContext().getAssetUpdateNotifier() != null) {
            this.getContext().getAssetUpdateNotifier().sendNofifyByAssetVO(assets);
        }
    }

    /**
     * Returns the assets actually inserted, which are the requested ones whose ids are not already
     * in the asset map. Throws AmsException with DUPLICATE_ASSEET when none remain. When the
     * model's create returns false or throws, it logs the error and returns null, so storage
     * errors do not propagate to the caller.
     */
    protected List<AssetVO> createAssets(List<AssetVO> vos) {
        Set<AssetBean> beans = new HashSet<>();
        List<AssetVO> tobeCreateAssets = filterAsset(vos);
        getLogger().debug("DO CREATE ASSET SIZE = {}, AFTER FILTER = {}", vos.size(),
                tobeCreateAssets.size());
        if (tobeCreateAssets.isEmpty()) {
            throw new AmsException(Status.DUPLICATE_ASSEET, "Duplicate assets");
        }

        for (AssetVO vo : tobeCreateAssets) {
            // A new bean starts with lastUpdated set to -1.
            beans.add(AssetBean.builder().accountId(vo.getAccountId())
                    .type(vo.getAssetType())
                    .id(vo.getAssetId()).value(vo.getBalance()).lastUpdated(-1L).build());
        }

        try {
            if (getContext().getAssetModel().create(beans)) {
                return tobeCreateAssets;
            }
            getLogger().error("ERROR when create asset: " + vos, new RuntimeException());
        } catch (Exception e) {
            getLogger().error("Error when create asset", e);
        }
        return null;
    }

    /**
     * Keeps the requested assets whose id is not among the existing ones, in request order. The
     * list is sized for the expected survivors, so 5 requested with 2 existing gives a capacity of
     * 3.
     */
    private List<AssetVO> filterAsset(List<AssetVO> vos) {
        List<ByteArray> existedAssets = getExistedAsset(vos);
        getLogger().debug("create asset size: {}, existed: {}", vos.size(), existedAssets.size());
        List<AssetVO> assets = new ArrayList<>(vos.size() - existedAssets.size());
        for (AssetVO vo : vos) {
            if (!existedAssets.contains(ByteArray.newInstance(vo.getAssetId()))) {
                assets.add(vo);
            }
        }
        return assets;
    }

    /**
     * Asks the asset map in a single getAll call which requested ids exist, then wraps the
     * returned keys as ByteArray for the lookup in filterAsset.
     */
    private List<ByteArray> getExistedAsset(List<AssetVO> vos) {
        Set<byte[]> ids = new HashSet<>();
        for (AssetVO vo : vos) {
            ids.add(vo.getAssetId());
        }
        Map<byte[], AssetVO> existed = getContext().getAssetMap().getAll(ids);
        List<ByteArray> list = new ArrayList<>(existed.size());
        for (byte[] id : existed.keySet()) {
            list.add(ByteArray.newInstance(id));
        }
        return list;
    }

}
