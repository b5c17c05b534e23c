/*
 * Holds the asset types whose totals are asked for, written as one nested array at index 1.
 */
package gaia.ams.v5.api.message.req;

import com.nhb.common.data.PuArray;
import com.nhb.common.data.PuArrayList;

import gaia.ams.v5.api.message.AMSBaseMessage;

import java.util.ArrayList;
import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Fields shared by the sum requests: [type, [assetType, ...]].
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public abstract class BaseGetSumAssetMessage extends AMSBaseMessage {

	private Collection<Integer> types = new ArrayList<>();

	@Override
	protected void writeFields(PuArray out) {
		PuArray array = new PuArrayList();
		this.types.forEach(array::addFrom);
		out.addFrom(array);
	}

	@Override
	protected void readFields(PuArray in) {
		this.types = new ArrayList<>();
		for (Object type : in.getPuArray(1)) {
			// Reads through Number so a type stored as Integer or Long both come back as int; a
			// value beyond int range is narrowed by intValue.
			this.types.add(((Number) type).intValue());
		}
	}
}
