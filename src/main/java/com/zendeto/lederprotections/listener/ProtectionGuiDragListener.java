package com.zendeto.lederprotections.listener;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.gui.ProtectionGuiSecurity;

import java.util.Objects;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Cancels every drag while one of this plugin's menus is open, and refreshes the player's
 * inventory.
 */
public final class ProtectionGuiDragListener implements Listener {

    private final LederProtections plugin;

    public ProtectionGuiDragListener(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * Runs at HIGHEST and with ignoreCancelled false, like the click listeners, so a drag that
     * another listener allowed or un-cancelled is still cancelled. Drags over the player's own
     * inventory below a menu are cancelled too.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!ProtectionGuiSecurity.shouldCancelDrag(event)) {
            return;
        }

        ProtectionGuiSecurity.cancelAndRefresh(event, plugin);
    }
}
