/*
 * Publishes each batch of asset updates to a Hazelcast topic as one flat PuArray.
 */
package gaia.ams.v5.logger.impl;

import com.hazelcast.core.ITopic;
import com.nhb.common.data.PuArray;
import com.nhb.common.data.PuArrayList;

import gaia.ams.v5.logger.AmsAssetUpdateNotifier;
import gaia.ams.v5.transaction.AssetUpdateEntry;
import gaia.ams.v5.vo.AssetUpdateInfo;
import gaia.ams.v5.vo.AssetVO;

import java.util.List;

public class HzAmsAssetUpdateNotifier implements AmsAssetUpdateNotifier {

    private ITopic<PuArray> updateTopic;

    public HzAmsAssetUpdateNotifier(ITopic<PuArray> topic) {
        this.updateTopic = topic;
    }

    @Override
    public void sendNofify(List<AssetUpdateEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        PuArray arr = new PuArrayList();
        // The layout is the entry count followed by each entry's AssetUpdateInfo fields appended
        // in order, so two entries give [2, first entry's fields..., second entry's fields...]; a
        // null or empty list publishes nothing.
        arr.addFrom(entries.size());
        for (AssetUpdateEntry entry : entries) {
            AssetUpdateInfo info = new AssetUpdateInfo();
            info.setAssetId(entry.getAssetId().getSource());
            info.setBalance(entry.getCloseBalance());
            info.setReason(entry.getReason());
            info.setVersion(entry.getVersion());
            arr.addAll(info.toPuArray());
        }
        this.updateTopic.publish(arr);
    }

    /**
     * This notifier does not publish asset value objects.
     */
    @Override
    public void sendNofifyByAssetVO(List<AssetVO> vos) {
        // do nothing
    }
}
