/*
 * Keeps redstone power from entering a protected block from outside it. When a block's current
 * rises, the handler finds the block's protection and scans its six face neighbours. If any
 * powered neighbour is unprotected or in a different protection, the new current is forced to
 * zero. Falling or unchanged currents and unprotected targets pass through untouched.
 */
package com.zendeto.lederprotections.listener.rule;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionRecord;

import java.util.Objects;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockRedstoneEvent;

public final class ProtectionRedstoneRuleListener implements Listener {

    /**
     * Only face-adjacent neighbours are listed, so diagonal blocks and blocks two away are never
     * checked.
     */
    private static final BlockFace[] ADJACENT_FACES = {
        BlockFace.NORTH,
        BlockFace.SOUTH,
        BlockFace.EAST,
        BlockFace.WEST,
        BlockFace.UP,
        BlockFace.DOWN
    };

    private final LederProtections plugin;

    public ProtectionRedstoneRuleListener(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockRedstone(BlockRedstoneEvent event) {
        // Only rising signals are filtered, so protected circuits can always switch off; for
        // example, 0 to 15 is checked but 15 to 0 is not.
        if (event.getOldCurrent() >= event.getNewCurrent()) {
            return;
        }

        Block targetBlock = event.getBlock();
        Optional<ProtectionRecord> targetProtection =
            plugin.getProtectionLookupService().findProtectionAt(targetBlock.getLocation());
        if (targetProtection.isEmpty()) {
            return;
        }

        if (!hasExternalPoweredNeighbor(targetBlock, targetProtection)) {
            return;
        }

        // This event carries its outcome as the new current, so zeroing it stops the block from
        // being powered.
        event.setNewCurrent(0);
        debug("Redstone externa bloqueada en " + formatLocation(targetBlock.getLocation()));
    }

    /**
     * A neighbour counts only when it is powered directly or indirectly. isSameProtection returns
     * false when either side is empty, so a powered neighbour outside every protection also counts
     * as external. The scan ends at the first external neighbour it finds.
     */
    private boolean hasExternalPoweredNeighbor(Block targetBlock,
                                               Optional<ProtectionRecord> targetProtection) {
        for (BlockFace face : ADJACENT_FACES) {
            Block relative = targetBlock.getRelative(face);
            if (!relative.isBlockPowered() && !relative.isBlockIndirectlyPowered()) {
                continue;
            }

            Optional<ProtectionRecord> sourceProtection =
                plugin.getProtectionLookupService().findProtectionAt(relative.getLocation());
            if (!isSameProtection(sourceProtection, targetProtection)) {
                return true;
            }
        }
        return false;
    }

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
        plugin.getLogger().info("[Redstone Rules Debug] " + message);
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
