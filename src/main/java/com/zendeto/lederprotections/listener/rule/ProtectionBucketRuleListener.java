/*
 * Maps bucket use onto the block rules. Emptying a bucket is checked as BLOCK_PLACE at the block
 * next to the clicked face, and filling one is checked as BLOCK_BREAK at the clicked block itself.
 * Whenever canAtOrNotify returns false, the event is cancelled.
 */
package com.zendeto.lederprotections.listener.rule;

import com.zendeto.lederprotections.rule.ProtectionAction;
import com.zendeto.lederprotections.rule.ProtectionRuleService;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;

/**
 * Evalua baldes como colocacion o rotura de bloques.
 */
public final class ProtectionBucketRuleListener implements Listener {

    private final ProtectionRuleService ruleService;

    /**
     * Crea el listener de reglas de baldes.
     *
     * @param ruleService servicio de reglas
     */
    public ProtectionBucketRuleListener(ProtectionRuleService ruleService) {
        this.ruleService = Objects.requireNonNull(ruleService, "ruleService");
    }

    /**
     * Runs at HIGH priority and skips events that are already cancelled, so it only judges bucket
     * uses that nothing earlier has blocked.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        // The liquid goes into the neighbour on the clicked face, not into the clicked block; for
        // example, clicking the top face of a block at y=64 checks y=65.
        Location affectedLocation = getAffectedLocation(event.getBlockClicked(), event.getBlockFace());
        if (!ruleService.canAtOrNotify(event.getPlayer(), affectedLocation, ProtectionAction.BLOCK_PLACE)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        Block affectedBlock = event.getBlockClicked();
        // Filling takes the liquid out of the clicked block itself, so that block's own location
        // is checked as a break.
        if (!ruleService.canAtOrNotify(event.getPlayer(), affectedBlock.getLocation(), ProtectionAction.BLOCK_BREAK)) {
            event.setCancelled(true);
        }
    }

    /**
     * getRelative moves one block in the face's direction, so the result is always adjacent to the
     * clicked block.
     */
    private Location getAffectedLocation(Block clickedBlock, BlockFace blockFace) {
        return clickedBlock.getRelative(blockFace).getLocation();
    }
}
