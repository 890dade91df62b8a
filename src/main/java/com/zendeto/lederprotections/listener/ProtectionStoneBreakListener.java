/*
 * Turns breaking a protection stone into deleting its protection. The broken block's location is
 * looked up in the repository, and breaks anywhere else pass through untouched. Only the owner or
 * an admin may break a stone. A successful break drops nothing from the block, removes the
 * WorldGuard region, the stored record and the lookup index entry, gives the player a fresh stone
 * item, and writes an audit entry.
 */
package com.zendeto.lederprotections.listener;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionRecord;
import com.zendeto.lederprotections.protection.ProtectionType;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Objects;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;

public final class ProtectionStoneBreakListener implements Listener {

    private static final String ADMIN_PERMISSION = "lederprotections.admin";

    private final LederProtections plugin;

    public ProtectionStoneBreakListener(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * At HIGHEST priority with ignoreCancelled, it acts only on breaks that other plugins have not
     * already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Location location = event.getBlock().getLocation();
        Optional<ProtectionRecord> optionalRecord = plugin.getProtectionRepository().findByStoneLocation(location);

        if (optionalRecord.isEmpty()) {
            return;
        }

        ProtectionRecord record = optionalRecord.get();
        Player player = event.getPlayer();

        if (!canRemoveProtection(player, record)) {
            event.setCancelled(true);
            plugin.getLanguageService().send(player, "messages.protection.break-not-owner");
            return;
        }

        // Block drops and experience are cleared because the player gets a stone item from
        // giveProtectionStoneBack instead.
        event.setDropItems(false);
        event.setExpToDrop(0);

        // Steps run in order: WorldGuard region, then stored record, then lookup index. A failure
        // cancels the break, so the stone block stays in place, and a region already deleted is
        // put back as it was.
        RegionManager regionManager = plugin.getWorldGuardRegionService().getRegionManager(event.getBlock().getWorld());
        // The region object is captured before deletion so that it can be added back if removing
        // the stored record fails.
        ProtectedRegion region = regionManager == null ? null : regionManager.getRegion(record.worldGuardRegion());
        boolean deletedRegion = plugin.getWorldGuardRegionService()
                .deleteRegion(event.getBlock().getWorld(), record.worldGuardRegion());

        if (!deletedRegion) {
            event.setCancelled(true);
            plugin.getLanguageService().send(player, "messages.protection.worldguard-delete-failed");
            return;
        }

        boolean deletedRecord = plugin.getProtectionRepository().deleteProtection(record.id());

        if (!deletedRecord) {
            regionManager.addRegion(region);
            event.setCancelled(true);
            plugin.getLanguageService().send(player, "messages.protection.worldguard-delete-failed");
            return;
        }

        plugin.getProtectionLookupService().unindexProtection(record);

        giveProtectionStoneBack(player, record);

        plugin.getProtectionAuditService().protectionDeleted(player, record, "stone-break");
        plugin.getLanguageService().send(player, "messages.protection.deleted");
    }

    /**
     * The admin permission lets any player remove any protection; otherwise the breaker's UUID
     * must equal the stored owner's.
     */
    private boolean canRemoveProtection(Player player, ProtectionRecord record) {
        if (player.hasPermission(ADMIN_PERMISSION)) {
            return true;
        }

        return player.getUniqueId().equals(record.ownerUniqueId());
    }

    /**
     * If the type is no longer registered, the protection stays deleted but no item is returned,
     * and the player is told so.
     */
    private void giveProtectionStoneBack(Player player, ProtectionRecord record) {
        Optional<ProtectionType> optionalType = plugin.getProtectionTypeRegistry().getById(record.typeId());

        if (optionalType.isEmpty()) {
            plugin.getLanguageService().send(player, "messages.protection.stone-return-type-missing");
            return;
        }

        ProtectionType type = optionalType.get();
        ItemStack itemStack = plugin.getProtectionStoneItemFactory().createItem(type, 1);

        // Any part that does not fit in the inventory is dropped at the player's feet, so the
        // stone is never lost.
        player.getInventory().addItem(itemStack).values().forEach(leftover ->
                player.getWorld().dropItemNaturally(player.getLocation(), leftover)
        );
    }

}
