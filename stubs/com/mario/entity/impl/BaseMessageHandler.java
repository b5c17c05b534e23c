/*
 * Stand-in for the Mario application server's BaseMessageHandler: the class an extension's handler
 * extends. The host sets the API and the extension name, then calls init, onServerReady, handle
 * per request and destroy.
 */
package com.mario.entity.impl;

import com.mario.api.MarioApi;
import com.mario.entity.message.Message;
import com.nhb.common.Loggable;
import com.nhb.common.data.PuElement;
import com.nhb.common.data.PuObjectRO;

public abstract class BaseMessageHandler implements Loggable {

	private MarioApi api;
	private String extensionName;

	public abstract void init(PuObjectRO initParams);

	public abstract void onServerReady();

	public abstract void destroy() throws Exception;

	public abstract PuElement handle(Message message);

	public MarioApi getApi() {
		return api;
	}

	public void setApi(MarioApi api) {
		this.api = api;
	}

	public String getExtensionName() {
		return extensionName;
	}

	public void setExtensionName(String extensionName) {
		this.extensionName = extensionName;
	}
}
