/*
 * Blocks automatic item transfers that would cross a protection border. findInventoryLocation maps
 * each inventory to a world location, and those locations are looked up in the plugin's protection
 * lookup service. A move or pickup is cancelled unless both sides resolve to the same protection
 * id. For moves either side counts: an unprotected hopper pulling from a protected chest is
 * cancelled, and so is a protected hopper pushing into an unprotected container. Pickups are only
 * checked when the collecting inventory is itself protected.
 */
package com.zendeto.lederprotections.listener.rule;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionRecord;

import java.util.Objects;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class ProtectionHopperRuleListener implements Listener {
    private final LederProtections plugin;

    public ProtectionHopperRuleListener(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryMoveItem(InventoryMoveItemEvent event) {
        Optional<Location> sourceLocation = findInventoryLocation(event.getSource());
        Optional<Location> destinationLocation = findInventoryLocation(event.getDestination());

        // Neither inventory has a world position, so no lookup is needed.
        if (sourceLocation.isEmpty() && destinationLocation.isEmpty()) {
            return;
        }

        if (!shouldCancelTransfer(sourceLocation, destinationLocation)) {
            return;
        }

        event.setCancelled(true);
        // A side without a location shows as "unknown" in the log.
        debug("Transferencia hopper bloqueada: source=" + sourceLocation.map(this::formatLocation).orElse("unknown")
            + ", destination=" + destinationLocation.map(this::formatLocation).orElse("unknown"));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryPickupItem(InventoryPickupItemEvent event) {
        Optional<Location> inventoryLocation = findInventoryLocation(event.getInventory());
        // The item's location is read up front but only used once the inventory turns out to be
        // protected.
        Location itemLocation = event.getItem().getLocation();

        if (inventoryLocation.isEmpty()) {
            return;
        }

        Optional<ProtectionRecord> inventoryProtection = plugin.getProtectionLookupService().findProtectionAt(inventoryLocation.get());
        if (inventoryProtection.isEmpty()) {
            return;
        }

        Optional<ProtectionRecord> itemProtection = plugin.getProtectionLookupService().findProtectionAt(itemLocation);
        // An item lying outside any protection gives an empty result, which never matches. So a
        // protected hopper cannot collect items from open ground or from a different protection.
        if (isSameProtection(inventoryProtection, itemProtection)) {
            return;
        }

        event.setCancelled(true);
        debug("Pickup hopper bloqueado: inventory=" + formatLocation(inventoryLocation.get()) + ", item=" + formatLocation(itemLocation));
    }

    /**
     * Returns false only when neither side is protected or when both share an id. A side without a
     * location counts as unprotected.
     */
    private boolean shouldCancelTransfer(Optional<Location> sourceLocation, Optional<Location> destinationLocation) {
        Optional<ProtectionRecord> sourceProtection = sourceLocation
            .flatMap(location -> plugin.getProtectionLookupService().findProtectionAt(location));
        Optional<ProtectionRecord> destinationProtection = destinationLocation
            .flatMap(location -> plugin.getProtectionLookupService().findProtectionAt(location));

        if (sourceProtection.isEmpty() && destinationProtection.isEmpty()) {
            return false;
        }

        return !isSameProtection(sourceProtection, destinationProtection);
    }

    /**
     * Tries the holder types in order: block inventory holders first, then double chest
     * inventories through their holder's location, then entities such as hopper minecarts, then
     * block states. Anything else has no location.
     */
    private Optional<Location> findInventoryLocation(Inventory inventory) {
        if (inventory == null) {
            return Optional.empty();
        }

        InventoryHolder holder = inventory.getHolder();
        if (holder instanceof BlockInventoryHolder blockInventoryHolder) {
            return Optional.of(blockInventoryHolder.getBlock().getLocation());
        }

        if (inventory instanceof DoubleChestInventory doubleChestInventory) {
            DoubleChest doubleChest = doubleChestInventory.getHolder();
            if (doubleChest != null && doubleChest.getLocation() != null) {
                return Optional.of(doubleChest.getLocation());
            }
        }

        if (holder instanceof Entity entity) {
            return Optional.of(entity.getLocation());
        }

        if (holder instanceof BlockState blockState) {
            return Optional.of(blockState.getLocation());
        }

        return Optional.empty();
    }

    /**
     * Ids are compared ignoring case; an empty side never matches.
     */
    private boolean isSameProtection(Optional<ProtectionRecord> left, Optional<ProtectionRecord> right) {
        if (left.isEmpty() || right.isEmpty()) {
            return false;
        }
        return left.get().id().equalsIgnoreCase(right.get().id());
    }

    private void debug(String message) {
        if (!plugin.getConfigValidationService().getBoolean("debug", false)) {
            return;
        }
        plugin.getLogger().info("[Hopper Rules Debug] " + message);
    }

    /**
     * Formats "world,x,y,z" from block coordinates, or "unknown" when the location or its world is
     * null.
     */
    private String formatLocation(Location location) {
        if (location == null || location.getWorld() == null) {
            return "unknown";
        }
        return location.getWorld().getName()
            + "," + location.getBlockX()
            + "," + location.getBlockY()
            + "," + location.getBlockZ();
    }
}
