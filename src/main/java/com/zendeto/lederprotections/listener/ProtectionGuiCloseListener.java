/*
 * Re-syncs a player's inventory whenever they close one of the plugin's menus, using
 * ProtectionGuiSecurity both to recognise the menu from its view and to do the refresh. It runs at
 * MONITOR priority and changes nothing on the event.
 */
package com.zendeto.lederprotections.listener;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.gui.ProtectionGuiSecurity;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;

public final class ProtectionGuiCloseListener implements Listener {

    private final LederProtections plugin;

    public ProtectionGuiCloseListener(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!ProtectionGuiSecurity.isLederProtectionsGui(event.getView())) {
            return;
        }

        // Viewers that are not players are skipped, because the refresh needs a Player.
        if (event.getPlayer() instanceof Player player) {
            ProtectionGuiSecurity.refreshPlayerInventory(player, plugin);
        }
    }

}
