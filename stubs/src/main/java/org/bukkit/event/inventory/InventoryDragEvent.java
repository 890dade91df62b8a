// Stand-in for the Bukkit API (not the real library): a player drags the cursor's items over several slots of an open window.
package org.bukkit.event.inventory;

import java.util.Set;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryInteractEvent {

    private final Set<Integer> rawSlots;

    public InventoryDragEvent(InventoryView view, Set<Integer> rawSlots) {
        super(view);
        this.rawSlots = rawSlots;
    }

    /** The raw slots the drag covers (top inventory from 0, then the bottom one). */
    public Set<Integer> getRawSlots() {
        return rawSlots;
    }
}
