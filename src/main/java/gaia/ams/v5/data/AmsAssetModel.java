/*
 * Storage contract for asset rows: creating one or many AssetBean records, fetching them by id,
 * updating balances, and summing balances per asset type, either for one type or for several.
 */
package gaia.ams.v5.data;

import gaia.ams.v5.data.mysql.asset.AssetBean;

import java.util.Collection;
import java.util.Map;

public interface AmsAssetModel extends AmsModel {

    public boolean create(AssetBean bean);

    public boolean create(Collection<AssetBean> beans);

    public AssetBean fetch(byte[] id);

    public Collection<AssetBean> fetch(Collection<byte[]> id);

    public void update(byte[] id, long balance);

    public void update(Collection<AssetBean> beans);
    
    public Map<Integer, Long> getSumAsset(Collection<Integer> assetType);
    
    public long getSumAsset(int assetType);
}
