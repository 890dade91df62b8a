// Stand-in for the Bukkit API (not the real library): the joint 54-slot inventory of a double chest.
package org.bukkit.inventory;

import org.bukkit.block.DoubleChest;

public class DoubleChestInventory extends Inventory {

    public DoubleChestInventory(DoubleChest holder) {
        super(holder, 54, "Large Chest");
    }

    @Override
    public DoubleChest getHolder() {
        return (DoubleChest) super.getHolder();
    }
}
