/*
 * Exposes the shared state that asset executors work against: the distributed asset map keyed by
 * byte arrays, the transaction logger, the update notifier, leader election, the asset model and
 * the write-permission flag.
 */
package gaia.ams.v5;

import com.hazelcast.core.IMap;
import com.nhb.messaging.zookeeper.LeaderElectionAgent;

import gaia.ams.v5.data.AmsAssetModel;
import gaia.ams.v5.logger.AmsAssetUpdateNotifier;
import gaia.ams.v5.logger.AmsTransactionLogger;
import gaia.ams.v5.vo.AssetVO;

public interface AmsContext {

	IMap<byte[], AssetVO> getAssetMap();

	AmsTransactionLogger getTransactionLogger();

	AmsAssetUpdateNotifier getAssetUpdateNotifier();

	LeaderElectionAgent getLeaderElectionAgent();

	boolean isSafeForWrite();
	
	AmsAssetModel getAssetModel();
}
