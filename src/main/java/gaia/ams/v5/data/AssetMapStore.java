/*
 * Connects the Hazelcast asset map to the asset model. A key missing from the map is loaded from
 * storage by id, and writes are persisted as balance updates. No keys are preloaded, and deletes
 * reach no storage.
 */
package gaia.ams.v5.data;

import com.hazelcast.core.MapStore;

import gaia.ams.v5.data.mysql.asset.AssetBean;
import gaia.ams.v5.vo.AssetVO;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class AssetMapStore implements MapStore<byte[], AssetVO> {

    private final AmsAssetModel assetModel;

    public AssetMapStore(AmsAssetModel assetModel) {
        this.assetModel = assetModel;
    }

    /**
     * Copies only the id and balance. A null bean gives null, which Hazelcast treats as an absent
     * key.
     */
    private AssetVO beanToVO(AssetBean bean) {
        if (bean != null) {
            AssetVO vo = new AssetVO();
            vo.setBalance(bean.getValue());
            vo.setAssetId(bean.getId());
            return vo;
        } else {
            return null;
        }
    }

    @Override
    public AssetVO load(byte[] key) {
        AssetBean bean = assetModel.fetch(key);
        return this.beanToVO(bean);
    }

    @Override
    public Map<byte[], AssetVO> loadAll(Collection<byte[]> keys) {
        Collection<AssetBean> beans = this.assetModel.fetch(keys);
        Map<byte[], AssetVO> results = new HashMap<>();
        // Keys come from the fetched beans, so ids with no stored row are absent from the result.
        for (AssetBean bean : beans) {
            results.put(bean.getId(), this.beanToVO(bean));
        }
        return results;
    }

    @Override
    public Iterable<byte[]> loadAllKeys() {
        // A null result tells Hazelcast to preload no keys.
        return null;
    }

    @Override
    public void store(byte[] key, AssetVO assetVO) {
        // Only the balance is written for a single entry, whereas storeAll also passes the account
        // id and type.
        this.assetModel.update(key, assetVO.getBalance());
    }

    @Override
    public void storeAll(Map<byte[], AssetVO> map) {
        Collection<AssetBean> beans = new LinkedList<>();
        for (Map.Entry<byte[], AssetVO> entry : map.entrySet()) {
            beans.add(AssetBean.builder().id(entry.getKey()).value(entry.getValue().getBalance())
                    .accountId(entry.getValue().getAccountId()).type(entry.getValue().getAssetType()).build());
        }
        assetModel.update(beans);
    }

    @Override
    public void delete(byte[] key) {
    }

    @Override
    public void deleteAll(Collection<byte[]> keys) {
    }

}
