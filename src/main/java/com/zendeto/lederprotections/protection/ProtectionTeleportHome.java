package com.zendeto.lederprotections.protection;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Teleport home set with /lederprotections sethome: the exact position and facing of the player,
 * kept by world name so it can be stored without a loaded world.
 */
public record ProtectionTeleportHome(
        String worldName,
        double x,
        double y,
        double z,
        float yaw,
        float pitch
) {

    /**
     * The location must have a world, because only its name is kept.
     */
    public static ProtectionTeleportHome fromLocation(Location location) {
        Objects.requireNonNull(location, "location");

        return new ProtectionTeleportHome(
                location.getWorld().getName(),
                location.getX(),
                location.getY(),
                location.getZ(),
                location.getYaw(),
                location.getPitch()
        );
    }

    /**
     * The world is not compared with worldName here. Callers pick the world that matches it.
     */
    public Location toLocation(World world) {
        Objects.requireNonNull(world, "world");
        return new Location(world, x, y, z, yaw, pitch);
    }
}
