/*
 * Renders a protection's co-owner permissions as two clickable toggles, plus back and close
 * buttons. The toggles read the record's settings, or the defaults when the record has none. Each
 * toggle swaps both its material and a translated "state" word to show whether the permission is
 * on. Slot numbers are public so a click handler can match them.
 */
package com.zendeto.lederprotections.gui;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionCoOwnerSettings;
import com.zendeto.lederprotections.protection.ProtectionRecord;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * 36-slot menu showing the two co-owner permissions of a protection as toggles. The holder carries
 * no context, since no extra state is needed.
 */
public final class ProtectionCoOwnerSettingsGui {

    public static final String GUI_ID = "coowner-settings";
    /**
     * The toggles sit in the second row (slots 11 and 15); back and close sit in the bottom row
     * (31 and 35).
     */
    public static final int SLOT_EDIT_FLAGS = 11;
    public static final int SLOT_MANAGE_MEMBERS = 15;
    public static final int SLOT_BACK = 31;
    public static final int SLOT_CLOSE = 35;

    private static final int SIZE = 36;

    private final LederProtections plugin;

    public ProtectionCoOwnerSettingsGui(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void open(Player player, ProtectionRecord record) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(record, "record");

        ProtectionGuiHolder holder = new ProtectionGuiHolder(GUI_ID, record);
        Inventory inventory = Bukkit.createInventory(holder, SIZE, plugin.getLanguageService().getText("gui.coowner-settings.title", Map.of("name", record.displayName())));

        fillBackground(inventory);

        // A record with no stored settings is displayed with DEFAULT values. Nothing is written
        // back to the record here.
        ProtectionCoOwnerSettings settings = record.coOwnerSettings() == null ? ProtectionCoOwnerSettings.DEFAULT : record.coOwnerSettings();
        // For example, canEditFlags true shows a REDSTONE_TORCH with the enabled text, and false
        // shows a LEVER with the disabled text.
        inventory.setItem(SLOT_EDIT_FLAGS, createToggleItem(settings.canEditFlags(), Material.REDSTONE_TORCH, Material.LEVER, "gui.coowner-settings.edit-flags-name", "gui.coowner-settings.edit-flags-lore"));
        inventory.setItem(SLOT_MANAGE_MEMBERS, createToggleItem(settings.canManageMembers(), Material.CHEST, Material.BARREL, "gui.coowner-settings.manage-members-name", "gui.coowner-settings.manage-members-lore"));

        inventory.setItem(SLOT_BACK, createItem(Material.ARROW, "gui.coowner-settings.back-name", "gui.coowner-settings.back-lore", Map.of()));
        inventory.setItem(SLOT_CLOSE, createItem(Material.BARRIER, "gui.coowner-settings.close-name", "gui.coowner-settings.close-lore", Map.of()));
        player.openInventory(inventory);
    }

    private void fillBackground(Inventory inventory) {
        ItemStack background = createRawItem(Material.GRAY_STAINED_GLASS_PANE, "", List.of());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, background);
        }
    }

    private ItemStack createToggleItem(boolean enabled, Material enabledMaterial, Material disabledMaterial, String namePath, String lorePath) {
        // The state word is fetched with getRaw and then substituted as the "state" placeholder
        // into both the translated name and the lore.
        String state = plugin.getLanguageService().getRaw(enabled ? "gui.common.enabled" : "gui.common.disabled");
        return createItem(enabled ? enabledMaterial : disabledMaterial, namePath, lorePath, Map.of("state", state));
    }

    private ItemStack createItem(Material material, String namePath, String lorePath, Map<String, String> placeholders) {
        return ProtectionGuiItems.translated(plugin, material, namePath, lorePath, placeholders);
    }

    private ItemStack createRawItem(Material material, String name, List<String> lore) {
        return ProtectionGuiItems.raw(material, name, lore);
    }
}
