/*
 * Caches the total balance per asset type. Each missing total is computed through the asset model,
 * and entries are refreshed on a background interval.
 */
package gaia.ams.v5.data;

import com.nhb.common.cache.AutoLoadingCache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SumAssetStorage {

    private static final Logger log = LoggerFactory.getLogger(SumAssetStorage.class);

    private AmsAssetModel assetModel;

    private AutoLoadingCache<Integer, Long> cache;

    public SumAssetStorage(AmsAssetModel model, long ttl) {
        this.assetModel = model;
        // The loader runs on a cache miss and queries one type's sum through getSumAsset(int).
        this.cache = AutoLoadingCache.newDefault((type) -> {
            return this.getSumByType(type);
        });
        // The interval is half the ttl plus 100, in the same units, so a ttl of 60000 gives a
        // check every 30100. The cache starts running in the constructor.
        this.cache.setInterval(ttl / 2 + 100);
        this.cache.setTimeToLive(ttl);
        this.cache.start();
    }

    private long getSumByType(int type) {
        log.debug("start re-get sum asset for type {}", type);
        long sumAsset = this.assetModel.getSumAsset(type);
        log.debug("get sum asset for type {} = {}", type, sumAsset);
        return sumAsset;
    }

    public long get(int assetType) {
        return this.cache.get(assetType);
    }

    /**
     * Looks each type up separately in the cache instead of using the model's bulk sum.
     */
    public Map<Integer, Long> get(Collection<Integer> types) {
        Map<Integer, Long> map = new HashMap<>(types.size());
        for (Integer type : types) {
            map.put(type, this.get(type));
        }
        return map;
    }
}
