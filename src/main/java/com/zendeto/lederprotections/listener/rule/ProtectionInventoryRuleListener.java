/*
 * Checks container opening against the rule service. The inventory's location gives the block, the
 * block's material picks the action to test, and a false result from canAtOrNotify cancels the
 * open.
 */
package com.zendeto.lederprotections.listener.rule;

import com.zendeto.lederprotections.rule.ProtectionAction;
import com.zendeto.lederprotections.rule.ProtectionRuleService;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;

public final class ProtectionInventoryRuleListener implements Listener {
    private final ProtectionRuleService ruleService;

    public ProtectionInventoryRuleListener(ProtectionRuleService ruleService) {
        this.ruleService = Objects.requireNonNull(ruleService, "ruleService");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        // Only players are checked; other human entities open inventories freely.
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }

        Inventory inventory = event.getInventory();
        Location location = inventory.getLocation();
        // Inventories without a location or world, such as virtual menus, are not checked.
        if (location == null || location.getWorld() == null) {
            return;
        }

        Material material = location.getBlock().getType();
        // Containers other than chests, barrels and shulker boxes map to null and are left alone.
        ProtectionAction action = detectInventoryAction(material);
        if (action == null) {
            return;
        }

        if (!ruleService.canAtOrNotify(player, location, action)) {
            event.setCancelled(true);
        }
    }

    /**
     * Tests chest materials first, then barrels, then shulker boxes, using ProtectionAction's
     * material helpers.
     */
    private ProtectionAction detectInventoryAction(Material material) {
        if (ProtectionAction.isChestMaterial(material)) {
            return ProtectionAction.CHEST_OPEN;
        }
        if (material == Material.BARREL) {
            return ProtectionAction.BARREL_OPEN;
        }
        if (ProtectionAction.isShulkerBox(material)) {
            return ProtectionAction.SHULKER_OPEN;
        }
        return null;
    }
}
