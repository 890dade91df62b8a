/*
 * Cancels natural world changes that would land on protected ground. Growth and formation events
 * carry no source, so any change at a protected block is stopped. Spread and structure growth
 * carry a source location, and they are stopped only when the target's protection differs from the
 * source's. Each handler hands the decision to isProtectedEnvironmentalChange, which makes one or
 * two lookups through the plugin's protection lookup service. Each cancellation is logged through
 * debug when the "debug" config flag is on.
 */
package com.zendeto.lederprotections.listener.rule;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionRecord;

import java.util.Objects;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.world.StructureGrowEvent;

public final class ProtectionEnvironmentRuleListener implements Listener {
    private final LederProtections plugin;

    public ProtectionEnvironmentRuleListener(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * Runs at HIGHEST and skips events that are already cancelled, so this listener decides late
     * and does nothing when another listener has already cancelled the event.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockGrow(BlockGrowEvent event) {
        Location targetLocation = event.getBlock().getLocation();
        // A null source means there is no origin to compare, so a target inside any protection is
        // blocked.
        if (!isProtectedEnvironmentalChange(null, targetLocation)) {
            return;
        }
        event.setCancelled(true);
        debug("Crecimiento natural bloqueado en " + formatLocation(targetLocation));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockSpread(BlockSpreadEvent event) {
        Location sourceLocation = event.getSource().getLocation();
        Location targetLocation = event.getBlock().getLocation();
        // Spread inside one protection passes: a block in protection "A" spreading to a block in
        // "a" is allowed because the ids match ignoring case. Spread from outside into a
        // protection, or from one protection into another, is cancelled.
        if (!isProtectedEnvironmentalChange(sourceLocation, targetLocation)) {
            return;
        }
        event.setCancelled(true);
        debug("Propagación bloqueada: source=" + formatLocation(sourceLocation) + ", target=" + formatLocation(targetLocation));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockForm(BlockFormEvent event) {
        Location targetLocation = event.getBlock().getLocation();
        if (!isProtectedEnvironmentalChange(null, targetLocation)) {
            return;
        }
        event.setCancelled(true);
        debug("Formación ambiental bloqueada en " + formatLocation(targetLocation));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onStructureGrow(StructureGrowEvent event) {
        Location sourceLocation = event.getLocation();
        // One protected target that is not shared with the origin's protection cancels the whole
        // structure. The loop returns after the first hit, so only one message is logged and no
        // further lookups run.
        for (BlockState blockState : event.getBlocks()) {
            Location targetLocation = blockState.getLocation();
            if (!isProtectedEnvironmentalChange(sourceLocation, targetLocation)) {
                continue;
            }
            event.setCancelled(true);
            debug("Estructura bloqueada: source=" + formatLocation(sourceLocation) + ", target=" + formatLocation(targetLocation));
            return;
        }
    }

    /**
     * Returns true when the target lies in a protection and there is either no source, or a source
     * in no protection, or a source in a different protection. An unprotected target returns after
     * a single lookup.
     */
    private boolean isProtectedEnvironmentalChange(Location sourceLocation, Location targetLocation) {
        Optional<ProtectionRecord> targetProtection = plugin.getProtectionLookupService().findProtectionAt(targetLocation);
        if (targetProtection.isEmpty()) {
            return false;
        }
        if (sourceLocation == null) {
            return true;
        }
        Optional<ProtectionRecord> sourceProtection = plugin.getProtectionLookupService().findProtectionAt(sourceLocation);
        return !isSameProtection(sourceProtection, targetProtection);
    }

    /**
     * Two empty results count as different. Callers only reach this once the target is known to be
     * protected.
     */
    private boolean isSameProtection(Optional<ProtectionRecord> first, Optional<ProtectionRecord> second) {
        if (first.isEmpty() || second.isEmpty()) {
            return false;
        }
        return first.get().id().equalsIgnoreCase(second.get().id());
    }

    private void debug(String message) {
        if (!plugin.getConfigValidationService().getBoolean("debug", false)) {
            return;
        }
        plugin.getLogger().info("[Environment Rules Debug] " + message);
    }

    /**
     * Produces "world,x,y,z" from block coordinates, or "unknown" when the location or its world
     * is null.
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
