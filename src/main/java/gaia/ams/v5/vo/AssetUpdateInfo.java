/*
 * Holds one balance change and converts it to and from its five-element array, using the same
 * field order in both directions.
 */
package gaia.ams.v5.vo;

import com.nhb.common.data.PuArray;
import com.nhb.common.data.PuArrayList;

import lombok.Data;

/**
 * One balance change told to subscribers: [assetId, balance, reason, version, delta].
 */
@Data
public class AssetUpdateInfo {

	private byte[] assetId;
	private long balance;
	private int reason;
	private long version;
	private long delta;

	public PuArray toPuArray() {
		PuArray result = new PuArrayList();
		result.addFrom(this.assetId);
		result.addFrom(this.balance);
		result.addFrom(this.reason);
		result.addFrom(this.version);
		result.addFrom(this.delta);
		return result;
	}

	public static AssetUpdateInfo fromPuArray(PuArray array) {
		AssetUpdateInfo info = new AssetUpdateInfo();
		// These indexes must match the order in which toPuArray adds fields; reordering only one
		// side misreads every value.
		info.setAssetId(array.getRaw(0));
		info.setBalance(array.getLong(1));
		info.setReason(array.getInteger(2));
		info.setVersion(array.getLong(3));
		info.setDelta(array.getLong(4));
		return info;
	}
}
