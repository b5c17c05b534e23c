/*
 * Holds one balance change: the transaction and asset ids, the opening, increment and closing
 * balance, a reason, a timestamp, a description and a version. Entries are made through the nested
 * builder, whose unset fields default to null or zero, and the cumulator fills in the version
 * later with setVersion when the change commits. toPuObject turns an entry into a PuObject, which
 * toString renders as JSON.
 */
package gaia.ams.v5.transaction;

import com.nhb.common.data.PuElement;
import com.nhb.common.data.PuObject;
import com.nhb.common.vo.ByteArray;

import java.util.Arrays;

public class AssetUpdateEntry {

	/**
	 * Stored as passed, not copied, so changes to the caller's array show up here and in
	 * toPuObject.
	 */
	private final byte[] transactionId;

	private final ByteArray assetId;

	private final long openBalance;
	private final long incrementBy;
	private long closeBalance;

	private final String description;
	private final long timestamp;
	private final int reason;
	/**
	 * Zero from the builder unless set there; the cumulator assigns the real value at commit
	 * through setVersion.
	 */
	private long version;

	/**
	 * Writes every field except reason, and a null assetId makes getSource throw a
	 * NullPointerException.
	 */
	public PuElement toPuObject() {
		PuObject result = new PuObject();
		result.set("transactionId", transactionId);
		result.set("assetId", assetId.getSource());
		result.set("openBalance", openBalance);
		result.set("incrementBy", incrementBy);
		result.set("closeBalance", closeBalance);
		result.set("version", version);
		result.set("timestamp", timestamp);
		result.set("description", description);
		return result;
	}

	@Override
	public String toString() {
		// Builds a fresh PuObject on each call, so every printed entry costs a full conversion.
		return toPuObject().toJSON();
	}

	/**
	 * Package-private, so code outside this package creates entries through builder().
	 */
	AssetUpdateEntry(byte[] transactionId, ByteArray assetId, long openBalance, long incrementBy, long closeBalance,
			String description, long timestamp, int reason, long version) {
		this.transactionId = transactionId;
		this.assetId = assetId;

		this.openBalance = openBalance;
		this.incrementBy = incrementBy;
		this.closeBalance = closeBalance;

		this.description = description;
		this.timestamp = timestamp;
		this.reason = reason;
		this.version = version;
	}

	public static AssetUpdateEntryBuilder builder() {
		return new AssetUpdateEntryBuilder();
	}

	public byte[] getTransactionId() {
		return transactionId;
	}

	public ByteArray getAssetId() {
		return assetId;
	}

	public long getOpenBalance() {
		return openBalance;
	}

	public long getIncrementBy() {
		return incrementBy;
	}

	public long getCloseBalance() {
		return closeBalance;
	}

	public String getDescription() {
		return description;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getReason() {
		return reason;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	/**
	 * Each setter returns the builder for chaining, and calling a setter twice keeps the last
	 * value. build can be called more than once, giving separate entries that share the same array
	 * and id references.
	 */
	public static class AssetUpdateEntryBuilder {
		private byte[] transactionId;
		private ByteArray assetId;
		private long openBalance;
		private long incrementBy;
		private long closeBalance;
		private String description;
		private long timestamp;
		private int reason;
		private long version;

		AssetUpdateEntryBuilder() {
		}

		public AssetUpdateEntryBuilder transactionId(byte[] transactionId) {
			this.transactionId = transactionId;
			return this;
		}

		public AssetUpdateEntryBuilder assetId(ByteArray assetId) {
			this.assetId = assetId;
			return this;
		}

		public AssetUpdateEntryBuilder openBalance(long openBalance) {
			this.openBalance = openBalance;
			return this;
		}

		public AssetUpdateEntryBuilder incrementBy(long incrementBy) {
			this.incrementBy = incrementBy;
			return this;
		}

		public AssetUpdateEntryBuilder closeBalance(long closeBalance) {
			this.closeBalance = closeBalance;
			return this;
		}

		public AssetUpdateEntryBuilder description(String description) {
			this.description = description;
			return this;
		}

		public AssetUpdateEntryBuilder timestamp(long timestamp) {
			this.timestamp = timestamp;
			return this;
		}

		public AssetUpdateEntryBuilder reason(int reason) {
			this.reason = reason;
			return this;
		}

		public AssetUpdateEntryBuilder version(long version) {
			this.version = version;
			return this;
		}

		public AssetUpdateEntry build() {
			return new AssetUpdateEntry(transactionId, assetId, openBalance, incrementBy, closeBalance, description,
					timestamp, reason, version);
		}

		@Override
		public String toString() {
			// Prints the array's contents through Arrays.toString instead of the array's identity.
			return "AssetUpdateEntry.AssetUpdateEntryBuilder(transactionId=" + Arrays.toString(this.transactionId)
					+ ", assetId=" + this.assetId + ", openBalance=" + this.openBalance + ", incrementBy="
					+ this.incrementBy + ", closeBalance=" + this.closeBalance + ", description=" + this.description
					+ ", timestamp=" + this.timestamp + ", reason=" + this.reason + ", version=" + this.version + ")";
		}
	}
}
