// Stand-in for the Bukkit API (not the real library): a world with an in-memory block map (AIR where nothing was set).
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class World {

    private final Server server;
    private final String name;
    private final Map<String, BlockData> blocks = new HashMap<>();
    private final Set<String> powered = new HashSet<>();
    private final List<Entity> entities = new ArrayList<>();
    private Location spawnLocation;
    private long gameTime;
    private long fullTime;

    public World(Server server, String name) {
        this.server = server;
        this.name = name;
        this.spawnLocation = new Location(this, 0.5D, 64.0D, 0.5D);
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /** The stored data of a position, AIR when nothing was set there (used by Block). */
    public BlockData getBlockData(int x, int y, int z) {
        return blocks.getOrDefault(key(x, y, z), new BlockData(Material.AIR));
    }

    public void setBlockData(int x, int y, int z, BlockData data) {
        if (data.getMaterial().isAir()) {
            blocks.remove(key(x, y, z));
        } else {
            blocks.put(key(x, y, z), data);
        }
    }

    public boolean isPowered(int x, int y, int z) {
        return powered.contains(key(x, y, z));
    }

    public void setPowered(int x, int y, int z, boolean value) {
        if (value) {
            powered.add(key(x, y, z));
        } else {
            powered.remove(key(x, y, z));
        }
    }

    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    /** Ticks this world has lived; the server advances it and nothing sets it back. */
    public long getGameTime() {
        return gameTime;
    }

    /** The time of day with its days; it runs with the ticks, and setting the time changes it. */
    public long getFullTime() {
        return fullTime;
    }

    public void setFullTime(long time) {
        fullTime = time;
    }

    void advanceTime(long ticks) {
        gameTime += ticks;
        fullTime += ticks;
    }

    public Location getSpawnLocation() {
        return spawnLocation.clone();
    }

    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Player player : server.getOnlinePlayers()) {
            if (player.getWorld() == this) {
                players.add(player);
            }
        }
        return players;
    }

    /** The entities placed in this world (dropped items and the like) followed by its players. */
    public List<Entity> getEntities() {
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(getPlayers());
        return all;
    }

    public Item dropItemNaturally(Location location, ItemStack itemStack) {
        Item item = new Item(location, itemStack);
        entities.add(item);
        return item;
    }

    private static String key(int x, int y, int z) {
        return x + "," + y + "," + z;
    }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }
}
