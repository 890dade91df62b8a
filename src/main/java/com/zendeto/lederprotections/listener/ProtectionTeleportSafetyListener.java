package com.zendeto.lederprotections.listener;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionTeleportService;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Cancela warmups por eventos de estabilidad del jugador de forma ligera.
 */
public final class ProtectionTeleportSafetyListener implements Listener {

    private final LederProtections plugin;
    private final ProtectionTeleportService teleportService;

    /**
     * Crea el listener.
     *
     * @param plugin plugin principal
     * @param teleportService servicio con teleports pendientes
     */
    public ProtectionTeleportSafetyListener(
        LederProtections plugin,
        ProtectionTeleportService teleportService
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.teleportService = Objects.requireNonNull(teleportService, "teleportService");
    }

    /**
     * Limpia teleports pendientes al desconectarse.
     *
     * @param event evento de salida
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // A null message key cancels silently, because the player is leaving.
        teleportService.cancelPendingTeleport(event.getPlayer(), null);
    }

    /**
     * Cancela el warmup al cambiar de mundo.
     *
     * @param event evento de cambio de mundo
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        // Every cancel reason has its own config toggle. A missing key counts as enabled.
        if (!plugin.getConfigValidationService().getBoolean("teleport.cancel-on-world-change", true)) {
            return;
        }
        teleportService.cancelPendingTeleport(event.getPlayer(), "messages.protection.teleport-warmup-cancelled-world-change");
    }

    /**
     * Cancela el warmup ante teleports externos.
     *
     * @param event evento de teleport
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        if (!plugin.getConfigValidationService().getBoolean("teleport.cancel-on-external-teleport", true)) {
            return;
        }
        // Players with no pending warmup are skipped. MONITOR with ignoreCancelled means only
        // teleports that really happen reach this point.
        if (!teleportService.hasPendingTeleport(event.getPlayer())) {
            return;
        }
        teleportService.cancelPendingTeleport(event.getPlayer(), "messages.protection.teleport-warmup-cancelled-external");
    }

    /**
     * Cancela el warmup si recibe dano.
     *
     * @param event evento de dano
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        // HIGHEST with ignoreCancelled, not MONITOR. Hits already cancelled earlier, such as PvP
        // denied at HIGH by the combat rules, do not break the warmup.
        if (!plugin.getConfigValidationService().getBoolean("teleport.cancel-on-damage", true)) {
            return;
        }
        // Damage to non-player entities never affects warmups.
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        teleportService.cancelPendingTeleport(player, "messages.protection.teleport-warmup-cancelled-damage");
    }

    /**
     * Cancela el warmup al cambiar de modo de juego.
     *
     * @param event evento de cambio de modo de juego
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        if (!plugin.getConfigValidationService().getBoolean("teleport.cancel-on-gamemode-change", true)) {
            return;
        }
        teleportService.cancelPendingTeleport(event.getPlayer(), "messages.protection.teleport-warmup-cancelled-gamemode");
    }
}
