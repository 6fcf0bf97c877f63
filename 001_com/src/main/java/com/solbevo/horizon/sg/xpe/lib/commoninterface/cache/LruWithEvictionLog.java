/*
 * Bounded map of futures keyed by string id that drops the least recently accessed entry once its
 * size passes maxSize, logging an error when the dropped future has not finished.
 */
package com.solbevo.horizon.sg.xpe.lib.commoninterface.cache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Future;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LruWithEvictionLog<T extends Future> extends LinkedHashMap<String, T> {
    private final String name;
    private final int maxSize;

    public LruWithEvictionLog(int maxSize, String name) {
        // The third argument true orders entries by access, so reads and writes move an entry to
        // the newest end before eviction is checked.
        super(maxSize / 2, 0.75F, true);
        this.name = name;
        this.maxSize = maxSize;
    }

    protected boolean removeEldestEntry(Map.Entry<String, T> eldest) {
        boolean remove = this.size() > this.maxSize;
        if (remove && !eldest.getValue().isDone()) {
            String msg = String.format("Incomplete future evicted due to LRU full. Name=%s, id=%s", name,
                    eldest.getKey());
            log.error(msg);
        }
        return remove;
    }
}
