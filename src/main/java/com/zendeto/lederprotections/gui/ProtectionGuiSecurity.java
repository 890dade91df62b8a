/*
 * Keeps items from moving in and out of the plugin's menus. A view or inventory counts as a menu
 * when its top inventory's holder is one of the three menu holder classes. Click handlers then
 * accept only plain left or right clicks whose raw slot lies in the top inventory.
 * cancelAndRefresh denies a click or drag and resyncs the player's client, and shouldCancelDrag
 * reports true for every drag over a menu view. The resync runs on the server scheduler three
 * times: on the next tick, then one and two ticks later.
 */
package com.zendeto.lederprotections.gui;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Utilidades centrales para blindar GUIs de LederProtections.
 *
 * <p>Identifica inventarios propios, clics válidos y drags, y refresca el inventario del cliente.</p>
 */
public final class ProtectionGuiSecurity {
    private ProtectionGuiSecurity() {
        throw new UnsupportedOperationException("Utility class");
    }

    public static boolean isLederProtectionsGui(InventoryView view) {
        if (view == null) {
            return false;
        }
        return isLederProtectionsInventory(view.getTopInventory());
    }

    public static boolean isLederProtectionsInventory(Inventory inventory) {
        if (inventory == null) {
            return false;
        }
        var holder = inventory.getHolder();
        return holder instanceof ProtectionGuiHolder
                || holder instanceof ProtectionShopGuiHolder
                || holder instanceof ProtectionUpgradeConfirmGuiHolder;
    }

    /**
     * Devuelve true solo cuando el clic afecta directamente el inventario superior.
     */
    public static boolean isTopInventoryClick(InventoryClickEvent event) {
        Objects.requireNonNull(event, "event");
        // Raw slots number the top inventory first and the player's inventory after it. In a
        // 54-slot menu, raw slot 53 is the last menu slot and 54 is the first player slot. Clicks
        // outside the window carry a negative raw slot and are rejected as well.
        int rawSlot = event.getRawSlot();
        return rawSlot >= 0 && rawSlot < event.getView().getTopInventory().getSize();
    }

    /**
     * Reduce la superficie de clics a interacciones simples y predecibles.
     */
    public static boolean isSafeMenuClick(ClickType clickType) {
        // Shift, number-key, double, middle and drop clicks all fail this check, because only LEFT
        // and RIGHT pass.
        return clickType == ClickType.LEFT || clickType == ClickType.RIGHT;
    }

    public static boolean canProcessMenuClick(InventoryClickEvent event) {
        Objects.requireNonNull(event, "event");
        // Both conditions must hold: a plain left click on the player's own inventory is still
        // refused.
        return isTopInventoryClick(event) && isSafeMenuClick(event.getClick());
    }

    public static void cancelAndRefresh(InventoryClickEvent event, JavaPlugin plugin) {
        Objects.requireNonNull(event, "event");
        Objects.requireNonNull(plugin, "plugin");
        event.setCancelled(true);
        event.setResult(Event.Result.DENY);
        refreshViewerInventory(event.getWhoClicked(), plugin);
    }

    public static void cancelAndRefresh(InventoryDragEvent event, JavaPlugin plugin) {
        Objects.requireNonNull(event, "event");
        Objects.requireNonNull(plugin, "plugin");
        event.setCancelled(true);
        event.setResult(Event.Result.DENY);
        refreshViewerInventory(event.getWhoClicked(), plugin);
    }

    /**
     * Los drags no deben llegar jamás a un inventario propio.
     */
    public static boolean shouldCancelDrag(InventoryDragEvent event) {
        Objects.requireNonNull(event, "event");
        return isLederProtectionsGui(event.getView());
    }

    /**
     * Refresca el inventario del jugador de forma diferida y repetida.
     */
    public static void refreshPlayerInventory(Player player, JavaPlugin plugin) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(plugin, "plugin");
        // The first update runs on the next tick and the others one and two ticks later, so the
        // client is resynced after the cancelled click or drag has finished being processed.
        Bukkit.getScheduler().runTask(plugin, player::updateInventory);
        Bukkit.getScheduler().runTaskLater(plugin, player::updateInventory, 1L);
        Bukkit.getScheduler().runTaskLater(plugin, player::updateInventory, 2L);
    }

    private static void refreshViewerInventory(HumanEntity viewer, JavaPlugin plugin) {
        // Viewers that are not players have no client to update, so they are skipped.
        if (viewer instanceof Player player) {
            refreshPlayerInventory(player, plugin);
        }
    }
}
