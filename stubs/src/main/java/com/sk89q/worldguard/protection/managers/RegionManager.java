// Stand-in for the WorldGuard API (not the real library): a world's regions kept in memory, ids compared without case.
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class RegionManager {

    private final Map<String, ProtectedRegion> regions = new LinkedHashMap<>();

    public void addRegion(ProtectedRegion region) {
        regions.put(key(region.getId()), region);
    }

    public ProtectedRegion getRegion(String id) {
        return regions.get(key(id));
    }

    public boolean hasRegion(String id) {
        return regions.containsKey(key(id));
    }

    public void removeRegion(String id) {
        regions.remove(key(id));
    }

    public Map<String, ProtectedRegion> getRegions() {
        return Collections.unmodifiableMap(regions);
    }

    /**
     * Regions live only in memory, so there is nothing to write.
     */
    public void save() {
    }

    private static String key(String id) {
        return id.toLowerCase(Locale.ROOT);
    }
}
