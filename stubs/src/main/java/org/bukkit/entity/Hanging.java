// Stand-in for the Bukkit API (not the real library): an entity hung on a block (painting, item frame).
package org.bukkit.entity;

import org.bukkit.Location;

public class Hanging extends Entity {

    public Hanging(EntityType type, Location location) {
        super(type, location);
    }
}
