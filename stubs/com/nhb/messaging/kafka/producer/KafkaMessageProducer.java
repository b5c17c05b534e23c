/*
 * Stand-in for the nhb messaging library's KafkaMessageProducer: sends each element's bytes to one
 * topic through kafka-clients.
 */
package com.nhb.messaging.kafka.producer;

import com.nhb.common.Loggable;
import com.nhb.common.data.PuElement;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;

public class KafkaMessageProducer implements AutoCloseable, Loggable {

	private final KafkaProducer<byte[], byte[]> producer;
	private final String topic;

	public KafkaMessageProducer(Properties properties, String topic) {
		this.producer = new KafkaProducer<>(properties, new ByteArraySerializer(), new ByteArraySerializer());
		this.topic = topic;
	}

	public void send(byte[] key, PuElement value) {
		this.producer.send(new ProducerRecord<>(this.topic, key, value.toBytes()), (metadata, error) -> {
			if (error != null) {
				getLogger().error("Cannot send to topic {}", this.topic, error);
			}
		});
	}

	@Override
	public void close() {
		this.producer.close();
	}
}
