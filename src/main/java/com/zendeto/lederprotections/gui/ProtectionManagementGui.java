/*
 * Builds and opens a four-row management menu for one protection, with the protection's display
 * name in the title. Every slot is first covered with a blank gray pane, then eight buttons are
 * placed at the public slot constants, and the inventory is opened for the player. Names and lore
 * come from language paths through ProtectionGuiItems. Only the upgrade button depends on state:
 * it asks the upgrade service for a preview and shows either the next tier with cost and sizes, or
 * a gray item carrying the translated reason. The slot constants are public, so any code matching
 * clicks to buttons must use these same values.
 */
package com.zendeto.lederprotections.gui;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionRecord;
import com.zendeto.lederprotections.protection.ProtectionUpgradeService;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class ProtectionManagementGui {

    /**
     * Stored in the holder as the id of this screen.
     */
    public static final String GUI_ID = "protection-management";
    /**
     * With nine slots per row, 10, 12, 14 and 16 are columns 2, 4, 6 and 8 of the second row, 20
     * and 22 sit in the third row, and 31 is the middle of the fourth.
     */
    public static final int SLOT_MEMBERS = 10;
    public static final int SLOT_FLAGS = 12;
    public static final int SLOT_COOWNER_SETTINGS = 14;
    public static final int SLOT_BLOCKED = 16;
    public static final int SLOT_FLAG_PROFILES = 20;
    public static final int SLOT_UPGRADE = 22;
    public static final int SLOT_BACK = 31;
    public static final int SLOT_CLOSE = 35;

    /**
     * Four rows of nine; every slot constant above must stay below 36.
     */
    private static final int SIZE = 36;

    private final LederProtections plugin;

    public ProtectionManagementGui(final LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void open(final Player player, final ProtectionRecord record) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(record, "record");

        // The holder binds the inventory to this GUI id and the record it was opened for.
        final ProtectionGuiHolder holder = new ProtectionGuiHolder(GUI_ID, record);
        final Inventory inventory = Bukkit.createInventory(
                holder,
                SIZE,
                plugin.getLanguageService().getText("gui.management.title", Map.of("name", record.displayName()))
        );

        // The background must be laid first, because the button calls that follow overwrite those
        // slots.
        fillBackground(inventory);
        inventory.setItem(SLOT_MEMBERS, createItem(Material.PLAYER_HEAD, "gui.management.members-name", "gui.management.members-lore", Map.of()));
        inventory.setItem(SLOT_FLAGS, createItem(Material.REDSTONE_TORCH, "gui.management.flags-name", "gui.management.flags-lore", Map.of()));
        inventory.setItem(SLOT_COOWNER_SETTINGS, createItem(Material.COMPARATOR, "gui.management.coowner-settings-name", "gui.management.coowner-settings-lore", Map.of()));
        inventory.setItem(SLOT_BLOCKED, createItem(Material.REDSTONE_BLOCK, "gui.management.blocked-name", "gui.management.blocked-lore", Map.of()));
        inventory.setItem(SLOT_FLAG_PROFILES, createItem(Material.WHITE_BANNER, "gui.management.flag-profiles-name", "gui.management.flag-profiles-lore", Map.of()));
        // Takes the player as well as the record because the preview is computed per player.
        inventory.setItem(SLOT_UPGRADE, createUpgradeItem(player, record));
        inventory.setItem(SLOT_BACK, createItem(Material.ARROW, "gui.management.back-name", "gui.management.back-lore", Map.of()));
        inventory.setItem(SLOT_CLOSE, createItem(Material.BARRIER, "gui.management.close-name", "gui.management.close-lore", Map.of()));

        player.openInventory(inventory);
    }

    /**
     * Asks the upgrade service for a preview and turns it into either an unavailable item or an
     * upgrade offer.
     */
    private ItemStack createUpgradeItem(final Player player, final ProtectionRecord record) {
        final ProtectionUpgradeService.UpgradePreview preview = plugin.getProtectionUpgradeService().preview(player, record);
        // On failure the preview's own message path and placeholders are resolved to raw text,
        // then passed in under the "reason" placeholder.
        if (!preview.success()) {
            return createItem(
                    Material.GRAY_DYE,
                    "gui.management.upgrade-unavailable-name",
                    "gui.management.upgrade-unavailable-lore",
                    Map.of("reason", plugin.getLanguageService().getRaw(preview.messagePath(), preview.placeholders()))
            );
        }

        // Map.of rejects null values, so both type ids, both size labels and the formatted cost
        // must be non-null here.
        final Map<String, String> placeholders = Map.of(
                "current", preview.currentType().id(),
                "next", preview.nextType().id(),
                "cost", formatMoney(preview.cost()),
                "current_size", preview.currentType().sizeLabel(),
                "next_size", preview.nextType().sizeLabel()
        );
        return createItem(Material.EMERALD_BLOCK, "gui.management.upgrade-name", "gui.management.upgrade-lore", placeholders);
    }

    private void fillBackground(final Inventory inventory) {
        // One stack with an empty name and no lore is reused for every slot.
        final ItemStack background = createRawItem(Material.GRAY_STAINED_GLASS_PANE, "", List.of());
        // Bounded by the inventory's own size, so all 36 slots are covered.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, background);
        }
    }

    private ItemStack createItem(final Material material,
                                 final String namePath,
                                 final String lorePath,
                                 final Map<String, String> placeholders) {
        return ProtectionGuiItems.translated(plugin, material, namePath, lorePath, placeholders);
    }

    private ItemStack createRawItem(final Material material, final String name, final List<String> lore) {
        return ProtectionGuiItems.raw(material, name, lore);
    }

    /**
     * Leaves currency formatting to the economy service so the cost matches its other displays.
     */
    private String formatMoney(final double amount) {
        return plugin.getProtectionEconomyService().format(amount);
    }
}
