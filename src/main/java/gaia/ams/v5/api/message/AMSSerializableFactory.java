/*
 * Converts AMS messages to and from their PuArray form through one shared instance, whose private
 * constructor fills a map from simple class name to constructor once. serialize puts the name at
 * index 0 and lets the message append its own fields. deserialize looks the name up, builds an
 * empty instance and lets it read its fields back. A class must be registered here, with a
 * no-argument constructor, before its messages can be read.
 */
package gaia.ams.v5.api.message;

import com.nhb.common.data.PuArray;
import com.nhb.common.data.PuArrayList;

import gaia.ams.v5.api.message.req.AssetUpdateMessage;
import gaia.ams.v5.api.message.req.ChangeAssetMessage;
import gaia.ams.v5.api.message.req.CreateAssetMessage;
import gaia.ams.v5.api.message.req.GetSumAssetMessage;
import gaia.ams.v5.api.message.req.GetSumAssetNoCacheMessage;
import gaia.ams.v5.api.message.req.SetAssetMessage;
import gaia.ams.v5.api.message.resp.ChangeAssetMessageResponse;
import gaia.ams.v5.api.message.resp.CreateAssetMessageResponse;
import gaia.ams.v5.api.message.resp.GetSumAssetMessageResponse;
import gaia.ams.v5.api.message.resp.GetSumAssetNoCacheMessageResponse;
import gaia.ams.v5.api.message.resp.SetAssetMessageResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Turns every AMS message into its PuArray and back; the type name is the class's simple name.
 */
public class AMSSerializableFactory {

	private static final AMSSerializableFactory INSTANCE = new AMSSerializableFactory();

	/**
	 * Keyed by simple class name, so a later registration under the same name replaces the earlier
	 * one.
	 */
	private final Map<String, Supplier<? extends AMSBaseMessage>> constructors = new HashMap<>();

	private AMSSerializableFactory() {
		register(AMSBaseMessageResponse::new, CreateAssetMessage::new, ChangeAssetMessage::new,
				SetAssetMessage::new, GetSumAssetMessage::new, GetSumAssetNoCacheMessage::new,
				AssetUpdateMessage::new, CreateAssetMessageResponse::new, ChangeAssetMessageResponse::new,
				SetAssetMessageResponse::new, GetSumAssetMessageResponse::new,
				GetSumAssetNoCacheMessageResponse::new);
	}

	@SafeVarargs
	private void register(Supplier<? extends AMSBaseMessage>... suppliers) {
		for (Supplier<? extends AMSBaseMessage> supplier : suppliers) {
			// Each supplier is called once here only to learn its class name; the instance it
			// builds is discarded.
			this.constructors.put(supplier.get().getClass().getSimpleName(), supplier);
		}
	}

	public static AMSSerializableFactory getInstance() {
		return INSTANCE;
	}

	public PuArray serialize(AMSBaseMessage message) {
		PuArray result = new PuArrayList();
		result.addFrom(message.getClass().getSimpleName());
		message.writeFields(result);
		return result;
	}

	public AMSBaseMessage deserialize(PuArray data) {
		// A name that was never registered, such as an abstract base class's name, finds no
		// constructor.
		Supplier<? extends AMSBaseMessage> constructor = this.constructors.get(data.getString(0));
		if (constructor == null) {
			throw new IllegalArgumentException("Unknown AMS message type: " + data.getString(0));
		}
		AMSBaseMessage message = constructor.get();
		message.readFields(data);
		return message;
	}
}
