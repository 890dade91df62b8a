/*
 * Immutable box of whole block coordinates in one named world, with min and max both inclusive.
 * The compact constructor rejects a blank world or any min above its max, so every instance,
 * including those from expand and withVerticalRange, keeps min ≤ max on each axis.
 * fromStoneLocation builds one around a placed block from a protection type's radii. The other
 * methods answer containment, overlap and adjacency questions and derive sizes, centres and chunk
 * ranges.
 */
package com.zendeto.lederprotections.protection;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.World;

public record ProtectionBounds(
        String worldName,
        int minX,
        int minY,
        int minZ,
        int maxX,
        int maxY,
        int maxZ
) {

    public ProtectionBounds {
        Objects.requireNonNull(worldName, "worldName");

        if (worldName.isBlank()) {
            throw new IllegalArgumentException("El mundo de los bounds no puede estar vacío.");
        }

        if (minX > maxX) {
            throw new IllegalArgumentException("minX no puede ser mayor que maxX.");
        }

        if (minY > maxY) {
            throw new IllegalArgumentException("minY no puede ser mayor que maxY.");
        }

        if (minZ > maxZ) {
            throw new IllegalArgumentException("minZ no puede ser mayor que maxZ.");
        }
    }

    public static ProtectionBounds fromStoneLocation(
            World world,
            int stoneX,
            int stoneY,
            int stoneZ,
            ProtectionType type,
            boolean protectFullHeight
    ) {
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(type, "type");

        // Radii extend both ways from the stone: stone X 100 with radiusX 10 gives 90..110, which
        // is 21 blocks wide.
        int minX = stoneX - type.radiusX();
        int maxX = stoneX + type.radiusX();
        int minZ = stoneZ - type.radiusZ();
        int maxZ = stoneZ + type.radiusZ();

        int minY;
        int maxY;

        // Either the caller's flag or the type's own setting selects full height; the world's max
        // height is exclusive, hence the minus one.
        if (protectFullHeight || type.protectsFullHeight()) {
            minY = world.getMinHeight();
            maxY = world.getMaxHeight() - 1;
        } else {
            minY = stoneY - type.radiusY();
            maxY = stoneY + type.radiusY();
        }

        return new ProtectionBounds(world.getName(), minX, minY, minZ, maxX, maxY, maxZ);
    }

    public boolean contains(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }

        // Block coordinates are floored, so 10.7 and -0.3 fall in blocks 10 and -1.
        return contains(location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public boolean contains(String worldName, int x, int y, int z) {
        if (worldName == null || !this.worldName.equals(worldName)) {
            return false;
        }

        return x >= minX
                && x <= maxX
                && y >= minY
                && y <= maxY
                && z >= minZ
                && z <= maxZ;
    }

    public boolean isSameWorld(ProtectionBounds other) {
        return other != null && worldName.equals(other.worldName());
    }

    public boolean intersects(ProtectionBounds other) {
        Objects.requireNonNull(other, "other");

        if (!isSameWorld(other)) {
            return false;
        }

        // Inclusive overlap: boxes sharing a single block layer, such as maxX 10 and minX 10,
        // intersect.
        return minX <= other.maxX()
                && maxX >= other.minX()
                && minY <= other.maxY()
                && maxY >= other.minY()
                && minZ <= other.maxZ()
                && maxZ >= other.minZ();
    }

    public boolean intersectsHorizontally(ProtectionBounds other) {
        Objects.requireNonNull(other, "other");

        if (!isSameWorld(other)) {
            return false;
        }

        return minX <= other.maxX()
                && maxX >= other.minX()
                && minZ <= other.maxZ()
                && maxZ >= other.minZ();
    }

    public boolean touchesOrIntersectsHorizontally(ProtectionBounds other) {
        Objects.requireNonNull(other, "other");

        if (!isSameWorld(other)) {
            return false;
        }

        // The +1 also accepts boxes directly beside each other: maxX 10 and minX 11 touch, while a
        // one-block gap (minX 12) does not. Y is ignored.
        return minX <= other.maxX() + 1
                && maxX + 1 >= other.minX()
                && minZ <= other.maxZ() + 1
                && maxZ + 1 >= other.minZ();
    }

    public ProtectionBounds expand(int amount) {
        // Non-positive amounts return this same instance, so a negative value never shrinks the
        // box.
        if (amount <= 0) {
            return this;
        }

        return new ProtectionBounds(
                worldName,
                minX - amount,
                minY - amount,
                minZ - amount,
                maxX + amount,
                maxY + amount,
                maxZ + amount
        );
    }

    public ProtectionBounds expandHorizontal(int amount) {
        if (amount <= 0) {
            return this;
        }

        return new ProtectionBounds(
                worldName,
                minX - amount,
                minY,
                minZ - amount,
                maxX + amount,
                maxY,
                maxZ + amount
        );
    }

    public ProtectionBounds withVerticalRange(int newMinY, int newMaxY) {
        return new ProtectionBounds(worldName, minX, newMinY, minZ, maxX, newMaxY, maxZ);
    }

    public int minChunkX() {
        // The arithmetic shift floors toward negative infinity: 15 gives 0, 16 gives 1 and -1
        // gives -1, unlike dividing by 16.
        return minX >> 4;
    }

    public int maxChunkX() {
        return maxX >> 4;
    }

    public int minChunkZ() {
        return minZ >> 4;
    }

    public int maxChunkZ() {
        return maxZ >> 4;
    }

    public int sizeX() {
        // Bounds are inclusive, so 0..10 is 11 blocks.
        return maxX - minX + 1;
    }

    public int sizeY() {
        return maxY - minY + 1;
    }

    public int sizeZ() {
        return maxZ - minZ + 1;
    }

    public int centerX() {
        // Rounds toward min: 0..9 gives 4, and -10..-1 gives -6, whereas (min+max)/2 would
        // truncate to -5.
        return minX + ((maxX - minX) / 2);
    }

    public int centerY() {
        return minY + ((maxY - minY) / 2);
    }

    public int centerZ() {
        return minZ + ((maxZ - minZ) / 2);
    }
}
