// Stand-in for the Bukkit API (not the real library): a view of one position of a world; reads and writes go to the world.
package org.bukkit.block;

import java.util.Objects;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return getBlockData().getMaterial();
    }

    public void setType(Material type) {
        setBlockData(new BlockData(type));
    }

    /** Physics are not simulated, so applyPhysics changes nothing. */
    public void setType(Material type, boolean applyPhysics) {
        setType(type);
    }

    public BlockData getBlockData() {
        return world.getBlockData(x, y, z);
    }

    public void setBlockData(BlockData data) {
        world.setBlockData(x, y, z, data);
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    public BlockState getState() {
        return new BlockState(this);
    }

    /** Powered when the host marked this position as powered (redstone is not simulated). */
    public boolean isBlockPowered() {
        return world.isPowered(x, y, z);
    }

    /** Powered through a neighbour: any adjacent position marked as powered. */
    public boolean isBlockIndirectlyPowered() {
        for (BlockFace face : BlockFace.values()) {
            if (face != BlockFace.SELF && getRelative(face).isBlockPowered()) {
                return true;
            }
        }
        return false;
    }

    /** Host API: marks this position as powered or not. */
    public void setPowered(boolean powered) {
        world.setPowered(x, y, z, powered);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Block that && world == that.world && x == that.x && y == that.y && z == that.z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z);
    }

    @Override
    public String toString() {
        return "Block{" + world.getName() + "," + x + "," + y + "," + z + "=" + getType() + "}";
    }
}
