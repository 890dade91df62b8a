// Stand-in for the Bukkit API (not the real library): the holder of a two-block chest's joint inventory.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class DoubleChest implements InventoryHolder {

    private final Location location;
    private final DoubleChestInventory inventory;

    /** A double chest centred on the given location. */
    public DoubleChest(Location location) {
        this.location = location;
        this.inventory = new DoubleChestInventory(this);
    }

    public Location getLocation() {
        return location == null ? null : location.clone();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
