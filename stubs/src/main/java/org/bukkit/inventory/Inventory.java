// Stand-in for the Bukkit API (not the real library): a fixed number of item slots owned by a holder.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;

public class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return items.length;
    }

    /** The title a view of this inventory shows. */
    public String getTitle() {
        return title;
    }

    /** The item in a slot (the stored stack itself), or null when empty. */
    public ItemStack getItem(int index) {
        return items[index];
    }

    /** Stores a copy of the item; null or air empties the slot. */
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    public ItemStack[] getContents() {
        return Arrays.copyOf(items, items.length);
    }

    /** The slots that hold ordinary items; here all of them. */
    public ItemStack[] getStorageContents() {
        return getContents();
    }

    /**
     * Adds the items, filling similar stacks first and then empty slots. Returns what did not fit, keyed by the
     * index of the argument.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... toAdd) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        ItemStack[] storage = getStorageContents();
        for (int argument = 0; argument < toAdd.length; argument++) {
            ItemStack item = toAdd[argument];
            int remaining = item.getAmount();
            int maxStack = item.getMaxStackSize();
            for (int slot = 0; slot < storage.length && remaining > 0; slot++) {
                ItemStack present = items[slot];
                if (present != null && present.isSimilar(item) && present.getAmount() < maxStack) {
                    int moved = Math.min(remaining, maxStack - present.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < storage.length && remaining > 0; slot++) {
                if (items[slot] == null) {
                    int moved = Math.min(remaining, maxStack);
                    ItemStack placed = item.clone();
                    placed.setAmount(moved);
                    items[slot] = placed;
                    remaining -= moved;
                }
            }
            if (remaining > 0) {
                ItemStack leftover = item.clone();
                leftover.setAmount(remaining);
                leftovers.put(argument, leftover);
            }
        }
        return leftovers;
    }

    /** Where the holder stands: a block, a double chest, a block state or an entity; null for virtual inventories. */
    public Location getLocation() {
        if (holder instanceof BlockInventoryHolder blockHolder) {
            return blockHolder.getBlock().getLocation();
        }
        if (holder instanceof DoubleChest doubleChest) {
            return doubleChest.getLocation();
        }
        if (holder instanceof BlockState blockState) {
            return blockState.getLocation();
        }
        if (holder instanceof Entity entity) {
            return entity.getLocation();
        }
        return null;
    }

    /** The players who have this inventory open. */
    public List<HumanEntity> getViewers() {
        return viewers;
    }
}
