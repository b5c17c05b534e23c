/*
 * Extends the common reply with the list of created assets, written at index 3 after status and
 * message in AssetVO's list form.
 */
package gaia.ams.v5.api.message.resp;

import com.nhb.common.data.PuArray;

import gaia.ams.v5.api.message.AMSBaseMessageResponse;
import gaia.ams.v5.vo.AssetVO;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * ["CreateAssetMessageResponse", status, message, [created asset, ...]]
 */
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class CreateAssetMessageResponse extends AMSBaseMessageResponse {

	/**
	 * No setter is generated, so outside this class only readFields replaces the list, though
	 * callers can still add to the list the getter returns.
	 */
	private List<AssetVO> createAssetResults = new ArrayList<>();

	@Override
	protected void writeFields(PuArray out) {
		super.writeFields(out);
		out.addFrom(AssetVO.toPuArray(this.createAssetResults));
	}

	@Override
	protected void readFields(PuArray in) {
		super.readFields(in);
		this.createAssetResults = AssetVO.listFromPuArray(in.getPuArray(3));
	}
}
