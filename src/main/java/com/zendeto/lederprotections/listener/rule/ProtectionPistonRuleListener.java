/*
 * Cancels piston extensions and retractions that would move blocks into, out of, or across the
 * edge of a protection. Each handler passes pairs of locations to crossesProtectionBoundary, which
 * looks up both through the plugin's lookup service. It flags a pair when at least one location is
 * protected and the two are not in the same protection. Extension checks the step from the piston
 * to its head first, then every pushed block, while retraction checks only the pulled blocks.
 * Messages reach the logger only when the "debug" config flag is true.
 */
package com.zendeto.lederprotections.listener.rule;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionRecord;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;

public final class ProtectionPistonRuleListener implements Listener {

    private final LederProtections plugin;

    public ProtectionPistonRuleListener(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * HIGHEST priority runs this after lower-priority handlers, and ignoreCancelled skips events
     * that are already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        Block piston = event.getBlock();
        BlockFace direction = event.getDirection();
        // The head fills the block directly in front of the piston, so a piston beside a
        // protection is stopped even when it pushes nothing.
        Location headLocation = piston.getRelative(direction).getLocation();
        if (crossesProtectionBoundary(piston.getLocation(), headLocation)) {
            event.setCancelled(true);
            debug("Extensión de pistón bloqueada por cabeza: piston="
                + formatLocation(piston.getLocation())
                + ", head=" + formatLocation(headLocation));
            return;
        }

        if (shouldCancelMovement(piston, event.getBlocks(), direction)) {
            event.setCancelled(true);
            debug("Extensión de pistón bloqueada: piston=" + formatLocation(piston.getLocation()));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        Block piston = event.getBlock();
        // On retraction the event direction already points toward the piston, the way the pulled
        // blocks move.
        BlockFace moveDirection = event.getDirection();
        if (shouldCancelMovement(piston, event.getBlocks(), moveDirection)) {
            event.setCancelled(true);
            debug("Retracción de pistón bloqueada: piston=" + formatLocation(piston.getLocation()));
        }
    }

    /**
     * Three pairs are tested for each moved block: its start against its end, the piston against
     * its start, and the piston against its end. A piston inside protection A that pulls a block
     * out of protection B fails the second test even when the block lands inside A. An empty list
     * returns false.
     */
    private boolean shouldCancelMovement(Block piston, List<Block> movedBlocks, BlockFace moveDirection) {
        Location pistonLocation = piston.getLocation();

        for (Block movedBlock : movedBlocks) {
            Location sourceLocation = movedBlock.getLocation();
            Location destinationLocation = movedBlock.getRelative(moveDirection).getLocation();

            if (crossesProtectionBoundary(sourceLocation, destinationLocation)) {
                return true;
            }
            if (crossesProtectionBoundary(pistonLocation, sourceLocation)) {
                return true;
            }
            if (crossesProtectionBoundary(pistonLocation, destinationLocation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: two unprotected locations give false, while one protected and one unprotected give
     * true. Two different protections give true, and the same id on both sides gives false.
     */
    private boolean crossesProtectionBoundary(Location first, Location second) {
        Optional<ProtectionRecord> firstProtection =
            plugin.getProtectionLookupService().findProtectionAt(first);
        Optional<ProtectionRecord> secondProtection =
            plugin.getProtectionLookupService().findProtectionAt(second);
        if (firstProtection.isEmpty() && secondProtection.isEmpty()) {
            return false;
        }
        return !isSameProtection(firstProtection, secondProtection);
    }

    /**
     * Ids compare case-insensitively, and an empty side always counts as different.
     * crossesProtectionBoundary depends on that only after it has ruled out the case where both
     * sides are empty.
     */
    private boolean isSameProtection(Optional<ProtectionRecord> first,
                                     Optional<ProtectionRecord> second) {
        if (first.isEmpty() || second.isEmpty()) {
            return false;
        }
        return first.get().id().equalsIgnoreCase(second.get().id());
    }

    private void debug(String message) {
        if (!plugin.getConfigValidationService().getBoolean("debug", false)) {
            return;
        }
        plugin.getLogger().info("[Piston Rules Debug] " + message);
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
