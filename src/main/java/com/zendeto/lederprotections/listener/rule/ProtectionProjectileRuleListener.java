package com.zendeto.lederprotections.listener.rule;

import com.zendeto.lederprotections.rule.ProtectionAction;
import com.zendeto.lederprotections.rule.ProtectionRuleService;

import java.util.Objects;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Aplica la regla de perlas de Ender: lanzarlas dentro de una proteccion y aterrizar en ella.
 */
public final class ProtectionProjectileRuleListener implements Listener {

    private final ProtectionRuleService ruleService;

    /**
     * Crea el listener de reglas de proyectiles.
     *
     * @param ruleService servicio de reglas
     */
    public ProtectionProjectileRuleListener(ProtectionRuleService ruleService) {
        this.ruleService = Objects.requireNonNull(ruleService, "ruleService");
    }

    /**
     * Evalua si el jugador puede lanzar una perla donde esta.
     *
     * @param event evento de lanzamiento
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        Projectile projectile = event.getEntity();
        // Only pearls thrown by players are checked. Other projectiles and shooters pass.
        if (projectile.getType() != EntityType.ENDER_PEARL) {
            return;
        }
        if (!(projectile.getShooter() instanceof Player player)) {
            return;
        }

        if (!ruleService.canAtOrNotify(player, projectile.getLocation(), ProtectionAction.ENDER_PEARL)) {
            event.setCancelled(true);
        }
    }

    /**
     * Evalua si el jugador puede aterrizar con una perla en el destino.
     *
     * @param event evento de teleport
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        // The landing point is checked, so a pearl thrown from outside cannot carry a player into
        // a protection where pearls are denied.
        if (event.getCause() != PlayerTeleportEvent.TeleportCause.ENDER_PEARL) {
            return;
        }

        if (!ruleService.canAtOrNotify(event.getPlayer(), event.getTo(), ProtectionAction.ENDER_PEARL)) {
            event.setCancelled(true);
        }
    }
}
