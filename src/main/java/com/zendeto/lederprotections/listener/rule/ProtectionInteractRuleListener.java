package com.zendeto.lederprotections.listener.rule;

import com.zendeto.lederprotections.rule.ProtectionAction;
import com.zendeto.lederprotections.rule.ProtectionRuleService;

import java.util.Objects;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Aplica las reglas de uso de puertas, trampillas, puertas de valla, botones, palancas y placas
 * de presion.
 */
public final class ProtectionInteractRuleListener implements Listener {

    private final ProtectionRuleService ruleService;

    /**
     * Crea el listener de reglas de interaccion.
     *
     * @param ruleService servicio de reglas
     */
    public ProtectionInteractRuleListener(ProtectionRuleService ruleService) {
        this.ruleService = Objects.requireNonNull(ruleService, "ruleService");
    }

    /**
     * Evalua si el jugador puede usar el bloque en esa ubicacion.
     *
     * @param event evento de interaccion
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Right clicks use doors, trapdoors, gates, buttons and levers. Stepping on a pressure
        // plate arrives as PHYSICAL. Both hands are checked, because either one opens a door and
        // PHYSICAL carries no hand.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.PHYSICAL) {
            return;
        }

        Block clickedBlock = event.getClickedBlock();
        ProtectionAction action = ProtectionAction.fromInteractBlock(clickedBlock);
        // Containers are checked when their inventory opens, by ProtectionInventoryRuleListener,
        // so they are skipped here. Other materials have no interaction rule.
        if (action == null
                || action == ProtectionAction.CHEST_OPEN
                || action == ProtectionAction.BARREL_OPEN
                || action == ProtectionAction.SHULKER_OPEN) {
            return;
        }

        if (!ruleService.canAtOrNotify(event.getPlayer(), clickedBlock.getLocation(), action)) {
            event.setCancelled(true);
        }
    }
}
