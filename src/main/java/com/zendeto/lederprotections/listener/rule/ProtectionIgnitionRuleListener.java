package com.zendeto.lederprotections.listener.rule;

import com.zendeto.lederprotections.rule.ProtectionAction;
import com.zendeto.lederprotections.rule.ProtectionRuleService;

import java.util.Objects;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockIgniteEvent;

/**
 * Evalua encender fuego como colocacion de bloques.
 */
public final class ProtectionIgnitionRuleListener implements Listener {

    private final ProtectionRuleService ruleService;

    /**
     * Crea el listener de reglas de fuego.
     *
     * @param ruleService servicio de reglas
     */
    public ProtectionIgnitionRuleListener(ProtectionRuleService ruleService) {
        this.ruleService = Objects.requireNonNull(ruleService, "ruleService");
    }

    /**
     * Evalua si el jugador puede encender fuego en esa ubicacion.
     *
     * @param event evento de ignicion
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockIgnite(BlockIgniteEvent event) {
        // Only fire lit by a player, with flint and steel or a fire charge, is checked. Spread,
        // lava and lightning have no player and pass here.
        if (event.getPlayer() == null) {
            return;
        }

        // Fire is a block put into the world, so the burning block is checked as a placement.
        if (!ruleService.canAtOrNotify(event.getPlayer(), event.getBlock().getLocation(), ProtectionAction.BLOCK_PLACE)) {
            event.setCancelled(true);
        }
    }
}
