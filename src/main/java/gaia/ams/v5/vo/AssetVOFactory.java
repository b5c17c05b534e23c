package gaia.ams.v5.vo;

import com.hazelcast.nio.serialization.DataSerializableFactory;
import com.hazelcast.nio.serialization.IdentifiedDataSerializable;

/**
 * Hazelcast factory, registered under FACTORY_ID, for the values of the asset map.
 */
public class AssetVOFactory implements DataSerializableFactory {

	public static final int FACTORY_ID = 1;
	public static final int ASSET_VO_ID = 1;

	@Override
	public IdentifiedDataSerializable create(int typeId) {
		return typeId == ASSET_VO_ID ? new AssetVO() : null;
	}
}
