// Stand-in for the Bukkit API (not the real library): an entity explodes at a location; the host destroys the blocks left in blockList().
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.event.Event;

public class EntityExplodeEvent extends Event {

    private final Location location;
    private final List<Block> blocks;

    public EntityExplodeEvent(Location location, List<Block> blocks) {
        this.location = location;
        this.blocks = new ArrayList<>(blocks);
    }

    public Location getLocation() {
        return location;
    }

    /** The blocks the explosion will destroy; listeners remove the ones to spare. */
    public List<Block> blockList() {
        return blocks;
    }
}
