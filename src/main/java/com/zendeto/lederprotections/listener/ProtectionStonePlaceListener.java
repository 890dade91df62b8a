package com.zendeto.lederprotections.listener;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionCreationService;
import com.zendeto.lederprotections.stone.ProtectionStoneItemFactory;

import java.util.Objects;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Gestiona la creacion de proteccion cuando se coloca un item entregado por un
 * tipo de piedra configurado.
 */
public final class ProtectionStonePlaceListener implements Listener {

    private final LederProtections plugin;
    private final ProtectionStoneItemFactory itemFactory;
    private final ProtectionCreationService protectionCreationService;

    /**
     * Crea el listener de colocacion de piedras de proteccion.
     *
     * @param plugin plugin principal para acceder a idioma
     * @param itemFactory identifica items especiales de piedra
     * @param protectionCreationService aplica reglas y guarda nuevas protecciones
     */
    public ProtectionStonePlaceListener(
        LederProtections plugin,
        ProtectionStoneItemFactory itemFactory,
        ProtectionCreationService protectionCreationService
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.itemFactory = Objects.requireNonNull(itemFactory, "itemFactory");
        this.protectionCreationService = Objects.requireNonNull(protectionCreationService, "protectionCreationService");
    }

    /**
     * Procesa la colocacion de bloques para convertir ciertos items en
     * protecciones activas cuando el tipo lo permite.
     *
     * @param event evento de colocacion de bloque
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // This runs at HIGHEST and skips cancelled events. A stone refused by the NORMAL-priority
        // BLOCK_PLACE rule never reaches creation.
        ItemStack itemInHand = event.getItemInHand();
        // Items that are not stones leave the event untouched.
        if (!itemFactory.isProtectionStone(itemInHand)) {
            return;
        }

        String typeId = itemFactory.getProtectionTypeId(itemInHand);
        // A stone item without a type id is refused outright, so it is not placed as a plain
        // block.
        if (typeId == null || typeId.isBlank()) {
            event.setCancelled(true);
            plugin.getLanguageService().send(event.getPlayer(), "messages.protection.invalid-stone-type");
            return;
        }

        ProtectionCreationService.CreationResult result = protectionCreationService.createProtection(
            event.getPlayer(),
            typeId,
            event.getBlockPlaced().getLocation()
        );

        // On failure the placement is cancelled, so no stone block stays in the world without a
        // protection. On success the placed block becomes the stone.
        if (!result.success()) {
            event.setCancelled(true);
        }

        // A message is sent on both outcomes. The result decides which text and placeholders are
        // used.
        plugin.getLanguageService().send(event.getPlayer(), result.messagePath(), result.placeholders());
    }
}
