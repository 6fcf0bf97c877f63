package com.jaldetro.directory.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that drops its least recently used entry once it holds more than maxEntries. Not
 * synchronized.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int maxEntries;

    public LRUCache(int maxEntries) {
        super(16, 0.75f, true);
        this.maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxEntries;
    }
}
