/*
 * Maps template VM names to VM ids in an in-memory Caffeine cache built with maximumSize 20000, so
 * once that size is passed Caffeine may evict entries and a lookup for a name that was set can
 * then miss.
 */
package com.solbevo.horizon.sg.xpe.lib.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class VirtualMachineCache {
    Cache<String, String> vmCache = Caffeine.newBuilder()
            .maximumSize(20000)
            .build();

    public String getTemplateVmId(String templateVmName) {
        return vmCache.asMap().get(templateVmName);
    }

    public Boolean containsTemplateVmId(String templateVmName) {
        return vmCache.asMap().containsKey(templateVmName);
    }

    public void removeTemplateVmId(String templateVmName) {
        if (vmCache.asMap().containsKey(templateVmName)) {
            vmCache.asMap().remove(templateVmName);
        }
    }

    /**
     * Removes the entry only while it still maps to templateVmId, so an id replaced by a later
     * setTemplateVmId is kept.
     */
    public void removeTemplateVmIdIfMatches(String templateVmName, String templateVmId) {
        vmCache.asMap().remove(templateVmName, templateVmId);
    }

    public void setTemplateVmId(String templateVmName, String templateVmId) {
        vmCache.put(templateVmName, templateVmId);
    }
}
