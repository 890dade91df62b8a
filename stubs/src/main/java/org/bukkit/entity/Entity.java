// Stand-in for the Bukkit API (not the real library): something in a world with an id, a kind, a position and a velocity.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public class Entity {

    private final UUID uniqueId;
    private final EntityType type;
    private Location location;
    private Vector velocity = new Vector(0.0D, 0.0D, 0.0D);

    public Entity(EntityType type, Location location) {
        this(UUID.randomUUID(), type, location);
    }

    protected Entity(UUID uniqueId, EntityType type, Location location) {
        this.uniqueId = uniqueId;
        this.type = type;
        this.location = location == null ? null : location.clone();
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public EntityType getType() {
        return type;
    }

    /** A copy of the position, or null before the entity is placed. */
    public Location getLocation() {
        return location == null ? null : location.clone();
    }

    /** Host API: places the entity without any event. */
    public void setLocation(Location location) {
        this.location = location == null ? null : location.clone();
    }

    public World getWorld() {
        return location == null ? null : location.getWorld();
    }

    public boolean teleport(Location target) {
        setLocation(target);
        return true;
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + type + "}";
    }
}
