package com.zendeto.lederprotections.listener;

import com.zendeto.lederprotections.LederProtections;

import java.util.Objects;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPhysicsEvent;

/**
 * Keeps a placed protection stone from being changed or removed by block physics, for example a
 * stone that would fall or pop off when the block next to it changes.
 */
public final class ProtectionStonePhysicsListener implements Listener {

    private final LederProtections plugin;

    public ProtectionStonePhysicsListener(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * Runs last, like the other stone listeners, and only for updates no other plugin cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPhysics(BlockPhysicsEvent event) {
        // Only the exact block registered as a stone is kept. Physics of the blocks around it is
        // left alone.
        if (plugin.getProtectionRepository().findByStoneLocation(event.getBlock().getLocation()).isEmpty()) {
            return;
        }

        event.setCancelled(true);
    }
}
