/*
 * Carries a list of balance changes as one nested array at index 1. Each element is the array form
 * of an AssetUpdateInfo.
 */
package gaia.ams.v5.api.message.req;

import com.nhb.common.data.PuArray;
import com.nhb.common.data.PuArrayList;

import gaia.ams.v5.api.message.AMSBaseMessage;
import gaia.ams.v5.vo.AssetUpdateInfo;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Tells subscribers of balance changes: ["AssetUpdateMessage", [info, ...]].
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public class AssetUpdateMessage extends AMSBaseMessage {

	private List<AssetUpdateInfo> infos = new ArrayList<>();

	@Override
	protected void writeFields(PuArray out) {
		PuArray array = new PuArrayList();
		for (AssetUpdateInfo info : this.infos) {
			array.addFrom(info.toPuArray());
		}
		out.addFrom(array);
	}

	@Override
	protected void readFields(PuArray in) {
		// Replaces the list rather than appending to it, so a reused instance keeps no old
		// entries; each element must be a PuArray or the cast throws.
		this.infos = new ArrayList<>();
		for (Object item : in.getPuArray(1)) {
			this.infos.add(AssetUpdateInfo.fromPuArray((PuArray) item));
		}
	}
}
