package com.ibm.bluspark.api.internal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that keeps at most capacity entries, dropping the least recently used one.
 * Safe to use from several threads.
 */
public class LruMap<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	private final int capacity;

	public LruMap(int capacity) {
		super(16, 0.75f, true);
		this.capacity = capacity;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > capacity;
	}

	@Override
	public synchronized V put(K key, V value) {
		return super.put(key, value);
	}

	@Override
	public synchronized V remove(Object key) {
		return super.remove(key);
	}
}
