/*
 * Carries the assets to create as one nested array at index 1, using AssetVO's list form in both
 * directions.
 */
package gaia.ams.v5.api.message.req;

import com.nhb.common.data.PuArray;

import gaia.ams.v5.api.message.AMSBaseMessage;
import gaia.ams.v5.vo.AssetVO;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * ["CreateAssetMessage", [asset, ...]]
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public class CreateAssetMessage extends AMSBaseMessage {

	private List<AssetVO> tobeCreatedAssets = new ArrayList<>();

	@Override
	protected void writeFields(PuArray out) {
		out.addFrom(AssetVO.toPuArray(this.tobeCreatedAssets));
	}

	@Override
	protected void readFields(PuArray in) {
		// Replaces the list with a fresh one built from the wire, one AssetVO per nested element.
		this.tobeCreatedAssets = AssetVO.listFromPuArray(in.getPuArray(1));
	}
}
