/*
 * Stand-in for the nhb messaging library's RabbitMQPubSubProducer: publishes each element's bytes
 * to a fanout exchange through amqp-client.
 */
package com.nhb.messaging.rabbit.producer;

import com.nhb.common.data.PuElement;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.TimeoutException;

public class RabbitMQPubSubProducer implements AutoCloseable {

	private final ConnectionFactory connectionFactory;
	private final String exchangeName;
	private Connection connection;
	private Channel channel;

	public RabbitMQPubSubProducer(ConnectionFactory connectionFactory, String exchangeName) {
		this.connectionFactory = connectionFactory;
		this.exchangeName = exchangeName;
	}

	public synchronized void start() {
		try {
			this.connection = this.connectionFactory.newConnection();
			this.channel = this.connection.createChannel();
			this.channel.exchangeDeclare(this.exchangeName, BuiltinExchangeType.FANOUT);
		} catch (IOException | TimeoutException e) {
			throw new IllegalStateException("Cannot start the producer for exchange " + this.exchangeName, e);
		}
	}

	public synchronized void publish(PuElement data) {
		try {
			this.channel.basicPublish(this.exchangeName, "", null, data.toBytes());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public synchronized void close() throws IOException {
		if (this.connection != null) {
			this.connection.close();
		}
	}
}
