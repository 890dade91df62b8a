package com.zendeto.lederprotections.listener.rule;

import com.zendeto.lederprotections.rule.ProtectionAction;
import com.zendeto.lederprotections.rule.ProtectionRuleService;

import java.util.Objects;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;

/**
 * Aplica reglas a entidades decorativas: soportes de armadura, marcos, cuadros, cristales del End
 * y vehiculos. Jugadores y animales quedan en el listener de combate.
 */
public final class ProtectionEntityRuleListener implements Listener {

    private final ProtectionRuleService ruleService;

    /**
     * Crea el listener de reglas de entidades.
     *
     * @param ruleService servicio de reglas
     */
    public ProtectionEntityRuleListener(ProtectionRuleService ruleService) {
        this.ruleService = Objects.requireNonNull(ruleService, "ruleService");
    }

    /**
     * Evalua golpes de jugadores a entidades decorativas.
     *
     * @param event evento de dano entre entidades
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Decorations are part of what the owner built, so hitting one is judged as breaking a
        // block at its position. Direct hits and projectiles shot by a player both count.
        Player attacker = ProtectionCombatRuleListener.findAttackingPlayer(event.getDamager());
        if (attacker == null || !ProtectionExplosionRuleListener.isProtectedDecorativeEntity(event.getEntity())) {
            return;
        }

        if (!ruleService.canAtOrNotify(attacker, event.getEntity().getLocation(), ProtectionAction.BLOCK_BREAK)) {
            event.setCancelled(true);
        }
    }

    /**
     * Evalua si el jugador puede romper cuadros y marcos.
     *
     * @param event evento de ruptura de hanging entity
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHangingBreakByEntity(HangingBreakByEntityEvent event) {
        // Breaks by explosions or mobs have no acting player and are left to the explosion rules.
        Player remover = ProtectionCombatRuleListener.findAttackingPlayer(event.getRemover());
        if (remover == null) {
            return;
        }

        if (!ruleService.canAtOrNotify(remover, event.getEntity().getLocation(), ProtectionAction.BLOCK_BREAK)) {
            event.setCancelled(true);
        }
    }

    /**
     * Evalua si el jugador puede usar entidades decorativas.
     *
     * @param event evento de interaccion con entidad
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        // Rotating or emptying a frame, or using a vehicle, changes the decoration, so it is
        // judged like hitting it. Other entities, such as villagers and animals, pass.
        Entity entity = event.getRightClicked();
        if (!ProtectionExplosionRuleListener.isProtectedDecorativeEntity(entity)) {
            return;
        }

        if (!ruleService.canAtOrNotify(event.getPlayer(), entity.getLocation(), ProtectionAction.BLOCK_BREAK)) {
            event.setCancelled(true);
        }
    }
}
