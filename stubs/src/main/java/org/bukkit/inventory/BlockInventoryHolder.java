// Stand-in for the Bukkit API (not the real library): an inventory holder that is a placed block (chest, hopper ...).
package org.bukkit.inventory;

import org.bukkit.block.Block;

public interface BlockInventoryHolder extends InventoryHolder {

    Block getBlock();
}
