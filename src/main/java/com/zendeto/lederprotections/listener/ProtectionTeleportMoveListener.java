package com.zendeto.lederprotections.listener;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionTeleportService;

import java.util.Objects;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Cancela el warmup de teleport cuando el jugador se mueve a otro bloque.
 */
public final class ProtectionTeleportMoveListener implements Listener {

    private final LederProtections plugin;
    private final ProtectionTeleportService teleportService;

    /**
     * Crea el listener.
     *
     * @param plugin plugin principal
     * @param teleportService servicio con teleports pendientes
     */
    public ProtectionTeleportMoveListener(
        LederProtections plugin,
        ProtectionTeleportService teleportService
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.teleportService = Objects.requireNonNull(teleportService, "teleportService");
    }

    /**
     * Cancela el warmup si el jugador cambia de bloque.
     *
     * @param event evento de movimiento
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        // Head turns and movement within one block keep the warmup. MONITOR with ignoreCancelled
        // means only moves that really happen reach this point.
        if (!ProtectionEntryExitListener.hasChangedBlock(event.getFrom(), event.getTo())) {
            return;
        }

        Player player = event.getPlayer();
        if (!teleportService.hasPendingTeleport(player)) {
            return;
        }

        // A missing key counts as enabled, like the other cancel reasons.
        if (!plugin.getConfigValidationService().getBoolean("teleport.cancel-on-move", true)) {
            return;
        }

        // true sends the move-cancel message.
        teleportService.cancelPendingTeleport(player, true);
    }
}
