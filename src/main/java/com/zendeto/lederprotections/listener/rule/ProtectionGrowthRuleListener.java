/*
 * Checks player-driven growth against the rule service using the BLOCK_PLACE action. A right click
 * with bone meal is checked at the clicked block, and a fertilize event is checked at every block
 * it would change. A false answer from canAtOrNotify cancels the event.
 */
package com.zendeto.lederprotections.listener.rule;

import com.zendeto.lederprotections.rule.ProtectionAction;
import com.zendeto.lederprotections.rule.ProtectionRuleService;

import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockFertilizeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class ProtectionGrowthRuleListener implements Listener {
    private final ProtectionRuleService ruleService;

    public ProtectionGrowthRuleListener(ProtectionRuleService ruleService) {
        this.ruleService = Objects.requireNonNull(ruleService, "ruleService");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBoneMealInteract(PlayerInteractEvent event) {
        // Only the main-hand interaction is checked; off-hand bone meal clicks pass through here.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        ItemStack itemStack = event.getItem();
        if (itemStack == null || itemStack.getType() != Material.BONE_MEAL) {
            return;
        }

        Block clickedBlock = event.getClickedBlock();
        if (clickedBlock == null) {
            return;
        }

        // Bone meal use is tested as block placement at the clicked block, not at the blocks that
        // would grow.
        if (!ruleService.canAtOrNotify(event.getPlayer(), clickedBlock.getLocation(), ProtectionAction.BLOCK_PLACE)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockFertilize(BlockFertilizeEvent event) {
        // Fertilizing without a player, such as from a dispenser, has nobody to check and is
        // allowed.
        if (event.getPlayer() == null) {
            return;
        }

        List<BlockState> affectedBlocks = event.getBlocks();
        // The first block the player may not change cancels the whole fertilization, so none of
        // the affected blocks grow.
        for (BlockState blockState : affectedBlocks) {
            if (!ruleService.canAtOrNotify(event.getPlayer(), blockState.getLocation(), ProtectionAction.BLOCK_PLACE)) {
                event.setCancelled(true);
                return;
            }
        }
    }
}
