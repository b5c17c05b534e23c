/*
 * Extends the common reply with a total per asset type, sent at index 3 as a list of two-element
 * pairs after status and message.
 */
package gaia.ams.v5.api.message.resp;

import com.nhb.common.data.PuArray;
import com.nhb.common.data.PuArrayList;

import gaia.ams.v5.api.message.AMSBaseMessageResponse;

import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Fields shared by the sum replies: [type, status, message, [[assetType, total], ...]].
 */
@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public abstract class BaseGetSumAssetMessageResponse extends AMSBaseMessageResponse {

	private Map<Integer, Long> sumByType = new HashMap<>();

	@Override
	protected void writeFields(PuArray out) {
		super.writeFields(out);
		PuArray sums = new PuArrayList();
		// Map iteration decides the pair order; readers rebuild a map, so the order carries no
		// meaning.
		for (Map.Entry<Integer, Long> entry : this.sumByType.entrySet()) {
			PuArray sum = new PuArrayList();
			sum.addFrom(entry.getKey());
			sum.addFrom(entry.getValue());
			sums.addFrom(sum);
		}
		out.addFrom(sums);
	}

	@Override
	protected void readFields(PuArray in) {
		super.readFields(in);
		this.sumByType = new HashMap<>();
		for (Object item : in.getPuArray(3)) {
			PuArray sum = (PuArray) item;
			// If a type appears twice on the wire, the total read last is kept.
			this.sumByType.put(sum.getInteger(0), sum.getLong(1));
		}
	}
}
