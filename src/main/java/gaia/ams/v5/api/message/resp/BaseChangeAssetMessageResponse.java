/*
 * Extends the common reply with a raw transaction id and the affected assets. The change and set
 * replies share this layout and differ only by type name.
 */
package gaia.ams.v5.api.message.resp;

import com.nhb.common.data.PuArray;

import gaia.ams.v5.api.message.AMSBaseMessageResponse;
import gaia.ams.v5.vo.AssetVO;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Fields shared by the change and set replies: [type, status, message, transactionId, [asset with
 * its close balance, ...]].
 */
@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public abstract class BaseChangeAssetMessageResponse extends AMSBaseMessageResponse {

	private byte[] transactionId;
	private List<AssetVO> changedAssets = new ArrayList<>();

	@Override
	protected void writeFields(PuArray out) {
		// Status and message must be written first so the transaction id lands at index 3 and the
		// asset list at index 4, where readFields looks.
		super.writeFields(out);
		out.addFrom(this.transactionId);
		out.addFrom(AssetVO.toPuArray(this.changedAssets));
	}

	@Override
	protected void readFields(PuArray in) {
		super.readFields(in);
		this.transactionId = in.getRaw(3);
		this.changedAssets = AssetVO.listFromPuArray(in.getPuArray(4));
	}
}
