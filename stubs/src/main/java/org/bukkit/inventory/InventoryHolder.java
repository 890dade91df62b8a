// Stand-in for the Bukkit API (not the real library): something that owns an inventory (the project implements it for its menus).
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
