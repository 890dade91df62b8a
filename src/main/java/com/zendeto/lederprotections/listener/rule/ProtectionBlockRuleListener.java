package com.zendeto.lederprotections.listener.rule;

import com.zendeto.lederprotections.rule.ProtectionAction;
import com.zendeto.lederprotections.rule.ProtectionRuleService;

import java.util.Objects;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;

/**
 * Aplica las reglas de colocar y romper bloques.
 */
public final class ProtectionBlockRuleListener implements Listener {

    private final ProtectionRuleService ruleService;

    /**
     * Crea el listener de reglas de bloques.
     *
     * @param ruleService servicio central de evaluacion de reglas
     */
    public ProtectionBlockRuleListener(ProtectionRuleService ruleService) {
        this.ruleService = Objects.requireNonNull(ruleService, "ruleService");
    }

    /**
     * Evalua si el jugador puede romper bloques en esa ubicacion.
     *
     * @param event evento de rotura
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Denial only cancels the event. Any notice to the player is left to canAtOrNotify. Breaks
        // that are already cancelled are not evaluated again.
        if (!ruleService.canAtOrNotify(event.getPlayer(), event.getBlock().getLocation(), ProtectionAction.BLOCK_BREAK)) {
            event.setCancelled(true);
        }
    }

    /**
     * Evalua si el jugador puede colocar bloques en esa ubicacion.
     *
     * @param event evento de colocacion
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // The placed block's location is checked, not the clicked one. This NORMAL-priority check
        // runs before the stone placement listener at HIGHEST.
        if (!ruleService.canAtOrNotify(event.getPlayer(), event.getBlockPlaced().getLocation(), ProtectionAction.BLOCK_PLACE)) {
            event.setCancelled(true);
        }
    }
}
