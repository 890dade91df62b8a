// Stand-in for the Bukkit API (not the real library): a rideable entity (minecart, boat).
package org.bukkit.entity;

import org.bukkit.Location;

public class Vehicle extends Entity {

    public Vehicle(EntityType type, Location location) {
        super(type, location);
    }
}
