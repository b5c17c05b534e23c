/*
 * Stand-in for the Mario application server's ZeroMQ gateway: it opens no socket. The host runner
 * submits each request to it; it hands the request to the handler and passes the reply on, direct
 * or through the callback, counting requests received and replies sent.
 */
package com.mario.gateway.zeromq;

import com.mario.entity.MessageHandleCallback;
import com.mario.entity.impl.BaseMessageHandler;
import com.mario.entity.message.CloneableMessage;
import com.mario.entity.message.Message;
import com.nhb.common.data.PuElement;
import com.nhb.common.data.PuNull;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public class ZeroMQGateway {

	public static class Config {

		private final String endpoint;

		Config(String endpoint) {
			this.endpoint = endpoint;
		}

		public String getEndpoint() {
			return endpoint;
		}
	}

	private static class GatewayMessage implements CloneableMessage {

		private final PuElement data;
		private final MessageHandleCallback callback;

		GatewayMessage(PuElement data, MessageHandleCallback callback) {
			this.data = data;
			this.callback = callback;
		}

		@Override
		public PuElement getData() {
			return data;
		}

		@Override
		public MessageHandleCallback getCallback() {
			return callback;
		}

		@Override
		public Message makeClone() {
			return new GatewayMessage(this.data, this.callback);
		}
	}

	private final Config config;
	private final BaseMessageHandler handler;
	private final AtomicLong receivedCount = new AtomicLong();
	private final AtomicLong respondedCount = new AtomicLong();

	public ZeroMQGateway(String endpoint, BaseMessageHandler handler) {
		this.config = new Config(endpoint);
		this.handler = handler;
	}

	public void submit(PuElement request, Consumer<PuElement> replyTo) {
		this.receivedCount.incrementAndGet();
		MessageHandleCallback callback = (message, result) -> {
			this.respondedCount.incrementAndGet();
			replyTo.accept(result);
		};
		PuElement reply = this.handler.handle(new GatewayMessage(request, callback));
		if (reply != PuNull.IGNORE_ME) {
			callback.onHandleComplete(null, reply);
		}
	}

	public Config getConfig() {
		return config;
	}

	public long getReceivedCount() {
		return receivedCount.get();
	}

	public long getRespondedCount() {
		return respondedCount.get();
	}
}
