package gaia.ams.v5.vo;

import com.nhb.common.data.PuArray;
import com.nhb.common.data.PuArrayList;
import com.nhb.common.utils.UUIDUtils;

import lombok.Data;

/**
 * One transaction log record: [id, transactionId, assetId, openingBalance, closingBalance,
 * increment, description, timestamp, reason].
 */
@Data
public class LogVO {

	private byte[] id;
	private byte[] transactionId;
	private byte[] assetId;
	private long openingBalance;
	private long closingBalance;
	private long increment;
	private String description;
	private long timestamp;
	private int reason;

	/**
	 * Gives the record a new time-based id of its own.
	 */
	public void autoId() {
		this.id = UUIDUtils.timebasedUUIDAsBytes();
	}

	public PuArray toPuArray() {
		PuArray result = new PuArrayList();
		result.addFrom(this.id);
		result.addFrom(this.transactionId);
		result.addFrom(this.assetId);
		result.addFrom(this.openingBalance);
		result.addFrom(this.closingBalance);
		result.addFrom(this.increment);
		result.addFrom(this.description);
		result.addFrom(this.timestamp);
		result.addFrom(this.reason);
		return result;
	}
}
