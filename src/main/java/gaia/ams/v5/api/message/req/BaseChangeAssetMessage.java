/*
 * Holds per-asset amounts keyed by AssetVO, plus a reason code and a description.
 * ChangeAssetMessage and SetAssetMessage add no fields, so both use this layout and differ only by
 * type name.
 */
package gaia.ams.v5.api.message.req;

import com.nhb.common.data.PuArray;
import com.nhb.common.data.PuArrayList;

import gaia.ams.v5.api.message.AMSBaseMessage;
import gaia.ams.v5.vo.AssetVO;

import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Fields shared by the change and set requests: [type, [[asset, value], ...], reason, description].
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public abstract class BaseChangeAssetMessage extends AMSBaseMessage {

	/**
	 * Keyed by the whole AssetVO, whose generated equality compares every field, so the same asset
	 * with a different balance or lower bound is a separate key.
	 */
	private Map<AssetVO, Long> changedAssets = new HashMap<>();
	private int reason;
	private String description;

	@Override
	protected void writeFields(PuArray out) {
		PuArray changes = new PuArrayList();
		// Pairs go out in HashMap iteration order, so the wire order of changes is not fixed.
		for (Map.Entry<AssetVO, Long> entry : this.changedAssets.entrySet()) {
			PuArray change = new PuArrayList();
			change.addFrom(entry.getKey().toPuArray());
			change.addFrom(entry.getValue());
			changes.addFrom(change);
		}
		out.addFrom(changes);
		out.addFrom(this.reason);
		out.addFrom(this.description);
	}

	@Override
	protected void readFields(PuArray in) {
		this.changedAssets = new HashMap<>();
		for (Object item : in.getPuArray(1)) {
			PuArray change = (PuArray) item;
			this.changedAssets.put(AssetVO.fromPuArray(change.getPuArray(0)), change.getLong(1));
		}
		this.reason = in.getInteger(2);
		this.description = in.getString(3);
	}
}
