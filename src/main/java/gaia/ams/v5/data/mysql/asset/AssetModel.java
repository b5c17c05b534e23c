/*
 * Asset store backed by MySQL. Each method opens a fresh AssetDAO in try-with-resources, so the
 * DAO is closed on every return or exception. Creation stamps missing timestamps before inserting
 * and reports failure as false rather than throwing. Batch update validates and completes beans
 * before one batched call. The sum methods turn aggregate rows into a type-to-sum map or a single
 * number.
 */
package gaia.ams.v5.data.mysql.asset;

import gaia.ams.v5.data.AmsAssetModel;
import gaia.ams.v5.data.mysql.AmsMySqlModel;
import gaia.ams.v5.utils.AmsUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetModel extends AmsMySqlModel implements AmsAssetModel {

    @Override
    public void ensureAvailable() {
        // The check runs once outside and once inside the lock, so concurrent callers in this JVM
        // create the table only once. Locking on the class does not coordinate separate processes.
        try (var dao = this.openDAO(AssetDAO.class)) {
            if (!dao.checkTableExists()) {
                synchronized (AssetModel.class) {
                    if (!dao.checkTableExists()) {
                        dao.createTable();
                    }
                }
            }
        }
    }

    @Override
    public boolean create(AssetBean asset) {
        // One timestamp is taken per call, so every bean stamped here gets the same value.
        var timestamp = System.currentTimeMillis();
        try {
            try (var dao = this.openDAO(AssetDAO.class)) {
                // Only zero or negative times are replaced; a positive caller-supplied time is
                // kept.
                if (asset.getLastUpdated() <= 0) {
                    asset.setLastUpdated(timestamp);
                }
                dao.insert(asset);
                return true;
            }
        } catch (Exception e) {
            this.getLogger().error("error when create asset: ", e);
        }
        return false;
    }

    @Override
    public boolean create(Collection<AssetBean> assets) {
        var timestamp = System.currentTimeMillis();
        try {
            try (var dao = this.openDAO(AssetDAO.class)) {
                // Stamping happens before the insert, so the caller's beans are modified even if
                // the insert then fails.
                assets.forEach(bean -> {
                    if (bean.getLastUpdated() <= 0) {
                        bean.setLastUpdated(timestamp);
                    }
                });
                dao.insert(assets);
                return true;
            }
        } catch (Exception e) {
            this.getLogger().error("error when create assets: ", e);
        }

        return false;
    }

    @Override
    public AssetBean fetch(byte[] accountIdAndType) {
        try (var dao = this.openDAO(AssetDAO.class)) {
            return dao.fetch(accountIdAndType);
        }
    }

    @Override
    public Collection<AssetBean> fetch(Collection<byte[]> accountIdAndTypes) {
        try (AssetDAO dao = this.openDAO(AssetDAO.class)) {
            return dao.fetch(accountIdAndTypes);
        }
    }

    @Override
    public void update(byte[] accountIdAndType, long balance) {
        try (var dao = this.openDAO(AssetDAO.class)) {
            // The update time is always the current clock, not a caller value.
            dao.update(accountIdAndType, balance, System.currentTimeMillis());
        }
    }

    @Override
    public void update(Collection<AssetBean> assets) {
        try (AssetDAO dao = this.openDAO(AssetDAO.class)) {
            long timestamp = System.currentTimeMillis();
            for (AssetBean asset : assets) {
                // Throwing here happens before any write, but beans earlier in the loop may
                // already have been stamped or completed.
                if (asset.getId() == null) {
                    throw new IllegalArgumentException("Bean to be updated must contain id");
                }
                // Unlike create, only exactly 0 is replaced, so a negative time is sent unchanged.
                if (asset.getLastUpdated() == 0) {
                    asset.setLastUpdated(timestamp);
                }
                if (asset.getAccountId() == null) {
                    // AmsUtils returns an array whose first element is cast to the account id
                    // bytes and whose second to the int type, both derived from the id.
                    Object[] accountIdAndType = AmsUtils.extractAccountIdAndType(asset.getId());
                    asset.setAccountId((byte[]) accountIdAndType[0]);
                    asset.setType((int) accountIdAndType[1]);
                }
            }
            dao.update(assets);
        }
    }

    @Override
    public Map<Integer, Long> getSumAsset(Collection<Integer> types) {
        try (AssetDAO dao = this.openDAO(AssetDAO.class)) {
            List<SumByTypeBean> sumByType = dao.sumByType(types);
            // Types with no rows are absent from the map rather than mapped to 0; for example,
            // asking for types 1 and 2 when only type 1 has rows gives a single entry.
            Map<Integer, Long> map = new HashMap<>(sumByType.size());
            for (SumByTypeBean bean : sumByType) {
                map.put(bean.getType(), bean.getSum());
            }
            return map;
        }
    }

    @Override
    public long getSumAsset(int type) {
        try (AssetDAO dao = this.openDAO(AssetDAO.class)) {
            SumByTypeBean result = dao.sumByType(type);

            // A null result is reported as a sum of 0.
            if (result != null) {
                return result.getSum();
            } else {
                return 0;
            }
        }
    }
}
