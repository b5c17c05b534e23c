/*
 * Carries one asset's id, owner, type, balance, lower bound and status, and has two separate
 * encodings. writeData and readData serve the Hazelcast map, while toPuArray, fromPuArray and the
 * list helpers serve messages. Both encodings write the fields in the same order and carry status
 * by its enum name. getFactoryId and getId tell Hazelcast to rebuild the object through
 * AssetVOFactory.
 */
package gaia.ams.v5.vo;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.IdentifiedDataSerializable;
import com.nhb.common.data.PuArray;
import com.nhb.common.data.PuArrayList;

import gaia.ams.v5.api.statics.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * One asset: the value of the Hazelcast asset map, and an element of AMS messages. In a message it
 * is the nested array [assetId, accountId, assetType, balance, lowerBound, status].
 */
@Data
public class AssetVO implements IdentifiedDataSerializable {

	private byte[] assetId;
	private byte[] accountId;
	private int assetType;
	private long balance;
	/**
	 * The tests use this as a floor: with b at 70 and a lowerBound of 100, adding 10 is refused
	 * with BALANCE_NOT_ENOUGH.
	 */
	private long lowerBound;
	private Status status;

	@Override
	public int getFactoryId() {
		return AssetVOFactory.FACTORY_ID;
	}

	@Override
	public int getId() {
		return AssetVOFactory.ASSET_VO_ID;
	}

	@Override
	public void writeData(ObjectDataOutput out) throws IOException {
		out.writeByteArray(this.assetId);
		out.writeByteArray(this.accountId);
		out.writeInt(this.assetType);
		out.writeLong(this.balance);
		out.writeLong(this.lowerBound);
		// readData maps a null name back to a null status; it must read the fields in exactly this
		// write order.
		out.writeUTF(this.status == null ? null : this.status.name());
	}

	@Override
	public void readData(ObjectDataInput in) throws IOException {
		this.assetId = in.readByteArray();
		this.accountId = in.readByteArray();
		this.assetType = in.readInt();
		this.balance = in.readLong();
		this.lowerBound = in.readLong();
		String statusName = in.readUTF();
		this.status = statusName == null ? null : Status.valueOf(statusName);
	}

	public PuArray toPuArray() {
		PuArray result = new PuArrayList();
		result.addFrom(this.assetId);
		result.addFrom(this.accountId);
		result.addFrom(this.assetType);
		result.addFrom(this.balance);
		result.addFrom(this.lowerBound);
		result.addFrom(this.status == null ? null : this.status.name());
		return result;
	}

	public static AssetVO fromPuArray(PuArray array) {
		AssetVO vo = new AssetVO();
		vo.setAssetId(array.getRaw(0));
		vo.setAccountId(array.getRaw(1));
		vo.setAssetType(array.getInteger(2));
		vo.setBalance(array.getLong(3));
		vo.setLowerBound(array.getLong(4));
		String statusName = array.getString(5);
		vo.setStatus(statusName == null ? null : Status.valueOf(statusName));
		return vo;
	}

	/**
	 * Encodes the assets in list order, so listFromPuArray returns them in the same order.
	 */
	public static PuArray toPuArray(List<AssetVO> vos) {
		PuArray result = new PuArrayList();
		for (AssetVO vo : vos) {
			result.addFrom(vo.toPuArray());
		}
		return result;
	}

	public static List<AssetVO> listFromPuArray(PuArray array) {
		// Pre-sizes the list to the array's length; each element must itself be a nested PuArray.
		List<AssetVO> result = new ArrayList<>(array.size());
		for (Object item : array) {
			result.add(fromPuArray((PuArray) item));
		}
		return result;
	}
}
