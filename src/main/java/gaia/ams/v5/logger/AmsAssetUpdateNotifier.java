/*
 * Publishes asset balance changes, given either as update entries or as asset value objects.
 */
package gaia.ams.v5.logger;

import gaia.ams.v5.transaction.AssetUpdateEntry;
import gaia.ams.v5.vo.AssetVO;

import java.util.List;

public interface AmsAssetUpdateNotifier {

    void sendNofify(List<AssetUpdateEntry> entries);

    void sendNofifyByAssetVO(List<AssetVO> vos);
}
