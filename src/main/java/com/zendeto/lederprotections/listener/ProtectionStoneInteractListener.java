package com.zendeto.lederprotections.listener;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.gui.ProtectionMainGui;
import com.zendeto.lederprotections.protection.ProtectionRecord;

import java.util.Objects;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Abre el menu principal del dueno/co-dueno al clicar con la mano derecha una
 * piedra de proteccion ya colocada.
 */
public final class ProtectionStoneInteractListener implements Listener {

    private static final String ADMIN_PERMISSION = "lederprotections.admin";

    private final LederProtections plugin;
    private final ProtectionMainGui protectionMainGui;

    /**
     * Crea el listener de interaccion con piedras de proteccion.
     *
     * @param plugin plugin principal para resolver servicios runtime
     * @param protectionMainGui menu principal de gestion
     */
    public ProtectionStoneInteractListener(LederProtections plugin, ProtectionMainGui protectionMainGui) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.protectionMainGui = Objects.requireNonNull(protectionMainGui, "protectionMainGui");
    }

    /**
     * Procesa clicks derechos sobre bloques para encontrar piedras de proteccion
     * registradas y abrir el menu principal cuando proceda.
     *
     * @param event evento de interaccion de jugador
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // PlayerInteractEvent fires once per hand. Reacting only to the main hand keeps one right
        // click from opening the menu twice.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }

        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        if (event.getClickedBlock() == null) {
            return;
        }

        // Only the exact block registered as the stone matches. A right click anywhere else inside
        // the protected area is ignored here.
        Location stoneLocation = event.getClickedBlock().getLocation();
        Optional<ProtectionRecord> optionalRecord = plugin.getProtectionRepository().findByStoneLocation(stoneLocation);
        if (optionalRecord.isEmpty()) {
            return;
        }

        Player player = event.getPlayer();
        ProtectionRecord record = optionalRecord.get();

        // The event is cancelled before the access check, so even players without access cannot
        // use the stone block's normal interaction.
        event.setCancelled(true);

        if (!canManage(player, record)) {
            plugin.getLanguageService().send(player, "messages.protection.gui-no-access");
            return;
        }

        protectionMainGui.open(player, record);
    }

    private boolean canManage(Player player, ProtectionRecord record) {
        // The admin permission bypasses the owner and co-owner checks.
        if (player.hasPermission(ADMIN_PERMISSION)) {
            return true;
        }
        return player.getUniqueId().equals(record.ownerUniqueId()) || record.isCoOwner(player.getUniqueId());
    }
}
