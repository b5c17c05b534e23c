/*
 * Sends an error reply to a caller, through either a plain PuElement callback or a message's own
 * callback, as a base response serialized by the shared AMS factory; a null status becomes
 * UNKNOWN_ERROR.
 */
package gaia.ams.v5.utils;

import com.mario.entity.message.Message;
import com.nhb.common.async.Callback;
import com.nhb.common.data.PuElement;

import gaia.ams.v5.api.message.AMSBaseMessageResponse;
import gaia.ams.v5.api.message.AMSSerializableFactory;
import gaia.ams.v5.api.statics.Status;

public class CommonUtil {
	
	public static void responseError(Callback<PuElement> callback, Status status){
		AMSBaseMessageResponse resp = new AMSBaseMessageResponse();
		if(status!=null)
			resp.setStatus(status);
		else
			resp.setStatus(Status.UNKNOWN_ERROR);
		callback.apply(AMSSerializableFactory.getInstance().serialize(resp));
	}

	public static void responseError(Message message,Status status) {
		AMSBaseMessageResponse resp = new AMSBaseMessageResponse();
		if(status!=null)
			resp.setStatus(status);
		else
			resp.setStatus(Status.UNKNOWN_ERROR);
		// Here the reply goes to the callback carried by the message, which receives the message
		// itself along with the serialized response.
		message.getCallback().onHandleComplete(message, AMSSerializableFactory.getInstance().serialize(resp));
	}
}
