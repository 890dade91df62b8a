/*
 * Stops liquid flow between a block and its flow target whenever the two do not share the same
 * protection. Both positions are looked up. Flow with no protection on either side is left alone,
 * and flow within one protection is allowed. Every other case is cancelled and logged through
 * debug when the "debug" config flag is on.
 */
package com.zendeto.lederprotections.listener.rule;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionRecord;

import java.util.Objects;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockFromToEvent;

public final class ProtectionFluidRuleListener implements Listener {
    private final LederProtections plugin;

    public ProtectionFluidRuleListener(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockFromTo(BlockFromToEvent event) {
        Location sourceLocation = event.getBlock().getLocation();
        Location targetLocation = event.getToBlock().getLocation();

        Optional<ProtectionRecord> sourceProtection = plugin.getProtectionLookupService().findProtectionAt(sourceLocation);
        Optional<ProtectionRecord> targetProtection = plugin.getProtectionLookupService().findProtectionAt(targetLocation);

        // Returning here lets flow in open ground skip the comparison.
        if (sourceProtection.isEmpty() && targetProtection.isEmpty()) {
            return;
        }

        // Reached only when at least one side is protected. Water in protection P flowing into an
        // unprotected block, or from outside into P, leaves one side empty, which never counts as
        // the same, so the flow is cancelled. Flow from P into a different protection Q is
        // cancelled as well.
        if (isSameProtection(sourceProtection, targetProtection)) {
            return;
        }

        event.setCancelled(true);
        debug("Fluido cruzando frontera bloqueado: source=" + formatLocation(sourceLocation) + ", target=" + formatLocation(targetLocation));
    }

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
        plugin.getLogger().info("[Fluid Rules Debug] " + message);
    }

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
