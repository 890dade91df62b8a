/*
 * Checks item drops and pickups against the rule service. The event is cancelled when
 * canAtOrNotify returns false for the ITEM_DROP or ITEM_PICKUP action.
 */
package com.zendeto.lederprotections.listener.rule;

import com.zendeto.lederprotections.rule.ProtectionAction;
import com.zendeto.lederprotections.rule.ProtectionRuleService;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;

public final class ProtectionItemRuleListener implements Listener {
    private final ProtectionRuleService ruleService;

    public ProtectionItemRuleListener(ProtectionRuleService ruleService) {
        this.ruleService = Objects.requireNonNull(ruleService, "ruleService");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        // The check uses the dropped item entity's location, not the player's.
        Location location = event.getItemDrop().getLocation();
        if (!ruleService.canAtOrNotify(event.getPlayer(), location, ProtectionAction.ITEM_DROP)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityPickupItem(EntityPickupItemEvent event) {
        // Pickups by non-player entities are never checked.
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        // The item's location is checked, not the player's, so reaching an item that lies inside a
        // protection is judged by that protection's rules.
        if (!ruleService.canAtOrNotify(player, event.getItem().getLocation(), ProtectionAction.ITEM_PICKUP)) {
            event.setCancelled(true);
        }
    }
}
