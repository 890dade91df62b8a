// Stand-in for the Bukkit API (not the real library): a passive animal (cow, pig, sheep ...).
package org.bukkit.entity;

import org.bukkit.Location;

public class Animals extends Entity {

    public Animals(EntityType type, Location location) {
        super(type, location);
    }
}
