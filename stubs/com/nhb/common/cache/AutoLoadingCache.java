/*
 * Stand-in for the nhb common library's AutoLoadingCache: loads a value on a miss, serves no value
 * older than its time to live, and once started reloads every cached key each interval.
 */
package com.nhb.common.cache;

import com.nhb.common.Loggable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class AutoLoadingCache<K, V> implements Loggable {

	private static class Loaded<V> {
		private final V value;
		private final long loadedAt = System.currentTimeMillis();

		private Loaded(V value) {
			this.value = value;
		}
	}

	private final Function<K, V> loader;
	private final Map<K, Loaded<V>> entries = new ConcurrentHashMap<>();
	private long interval = 60000;
	private long timeToLive = 60000;

	private AutoLoadingCache(Function<K, V> loader) {
		this.loader = loader;
	}

	public static <K, V> AutoLoadingCache<K, V> newDefault(Function<K, V> loader) {
		return new AutoLoadingCache<>(loader);
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public void setTimeToLive(long timeToLive) {
		this.timeToLive = timeToLive;
	}

	public void start() {
		ScheduledExecutorService reloader = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "AutoLoadingCache reloader");
			thread.setDaemon(true);
			return thread;
		});
		reloader.scheduleWithFixedDelay(() -> {
			for (K key : this.entries.keySet()) {
				try {
					load(key);
				} catch (RuntimeException e) {
					getLogger().warn("Cannot reload cached value for key {}", key, e);
				}
			}
		}, this.interval, this.interval, TimeUnit.MILLISECONDS);
	}

	private V load(K key) {
		V value = this.loader.apply(key);
		this.entries.put(key, new Loaded<>(value));
		return value;
	}

	public V get(K key) {
		Loaded<V> loaded = this.entries.get(key);
		if (loaded == null || System.currentTimeMillis() - loaded.loadedAt > this.timeToLive) {
			return load(key);
		}
		return loaded.value;
	}
}
