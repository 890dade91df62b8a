// Stand-in for the WorldGuard API (not the real library): a region's id, box, priority, owners, members and flag values.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.flags.Flag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ProtectedRegion {

    private final String id;
    private final BlockVector3 min;
    private final BlockVector3 max;
    private int priority;
    private DefaultDomain owners = new DefaultDomain();
    private DefaultDomain members = new DefaultDomain();
    private Map<Flag<?>, Object> flags = new HashMap<>();

    /**
     * No check is made on the id here, whereas WorldGuard's ProtectedRegion rejects an id that is
     * not a valid region name with an IllegalArgumentException.
     */
    protected ProtectedRegion(String id, BlockVector3 min, BlockVector3 max) {
        this.id = id;
        this.min = min;
        this.max = max;
    }

    public String getId() {
        return id;
    }

    public BlockVector3 getMinimumPoint() {
        return min;
    }

    public BlockVector3 getMaximumPoint() {
        return max;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public DefaultDomain getOwners() {
        return owners;
    }

    public void setOwners(DefaultDomain owners) {
        this.owners = owners;
    }

    public DefaultDomain getMembers() {
        return members;
    }

    public void setMembers(DefaultDomain members) {
        this.members = members;
    }

    @SuppressWarnings("unchecked")
    public <V> V getFlag(Flag<V> flag) {
        return (V) flags.get(flag);
    }

    /**
     * A null value removes the flag.
     */
    public <V> void setFlag(Flag<V> flag, V value) {
        if (value == null) {
            flags.remove(flag);
        } else {
            flags.put(flag, value);
        }
    }

    public Map<Flag<?>, Object> getFlags() {
        return flags;
    }

    public void setFlags(Map<Flag<?>, Object> flags) {
        this.flags = new HashMap<>(flags);
    }

    /**
     * Regions whose boxes share at least one block with this one (bounds are inclusive).
     */
    public List<ProtectedRegion> getIntersectingRegions(Collection<ProtectedRegion> candidates) {
        List<ProtectedRegion> intersecting = new ArrayList<>();
        for (ProtectedRegion other : candidates) {
            if (min.x() <= other.max.x() && other.min.x() <= max.x()
                    && min.y() <= other.max.y() && other.min.y() <= max.y()
                    && min.z() <= other.max.z() && other.min.z() <= max.z()) {
                intersecting.add(other);
            }
        }
        return intersecting;
    }
}
