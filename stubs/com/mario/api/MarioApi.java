/*
 * Stand-in for the Mario application server's API (the host is not rebuilt here): the named
 * resources that the host runner built, handed to the extension.
 */
package com.mario.api;

import com.hazelcast.core.HazelcastInstance;
import com.nhb.common.db.sql.DBIAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.zookeeper.ZooKeeper;

public class MarioApi {

	private final Map<String, Object> resources = new ConcurrentHashMap<>();

	public void register(String name, Object resource) {
		this.resources.put(name, resource);
	}

	private <T> T get(Class<T> type, String name) {
		Object resource = name == null ? null : this.resources.get(name);
		return type.isInstance(resource) ? type.cast(resource) : null;
	}

	public DBIAdapter getDatabaseAdapter(String name) {
		return get(DBIAdapter.class, name);
	}

	public HazelcastInstance getHazelcastInstance(String name) {
		return get(HazelcastInstance.class, name);
	}

	public ZooKeeper getZooKeeper(String name) {
		return get(ZooKeeper.class, name);
	}

	public Object getProducer(String name) {
		return get(Object.class, name);
	}

	public Object getGateway(String name) {
		return get(Object.class, name);
	}
}
