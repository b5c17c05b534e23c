package gaia.ams.v5;

import com.mario.entity.MessageHandleCallback;
import com.nhb.common.data.PuElement;

import gaia.ams.v5.vo.AssetVO;

class AmsReader extends AmsExecutor {

	AmsReader(AmsContext context) {
		super(context);
	}

	/**
	 * A null key yields null without a map lookup; any other key must be exactly 20 bytes, or an
	 * IllegalArgumentException is thrown.
	 */
	protected AssetVO getAssetVO(byte[] key) {
		if (key != null) {
			if (key.length != 20) {
				throw new IllegalArgumentException("Expected key length: 20");
			}
			return this.getContext().getAssetMap().get(key);
		}
		return null;
	}

	public void start() {
	}

	public void stop() {
		// do nothing
	}

	public void handle(PuElement data, MessageHandleCallback callback) {
	}
}
