/*
 * Opens a 27-slot confirmation screen for unblocking one player from a protection. A 3x3 block of
 * confirm panes fills the left side and a 3x3 block of cancel panes fills the right side, with the
 * target's head in the centre. isConfirmSlot and isCancelSlot let a click handler classify a slot.
 * The handler recovers which player to act on, and which blocked-list page to return to, from the
 * holder context written in open().
 */
package com.zendeto.lederprotections.gui;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionRecord;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class ProtectionBlockedRemoveConfirmGui {

    public static final String GUI_ID = "blocked-remove-confirm";
    public static final int SLOT_TARGET = 13;

    private static final int SIZE = 27;
    /**
     * These are columns 0 to 2 of rows 0 to 2 (slot = row * 9 + column). CANCEL_SLOTS are columns
     * 6 to 8, and the middle columns, including SLOT_TARGET, belong to neither set.
     */
    private static final int[] CONFIRM_SLOTS = { 0, 1, 2, 9, 10, 11, 18, 19, 20 };
    private static final int[] CANCEL_SLOTS = { 6, 7, 8, 15, 16, 17, 24, 25, 26 };

    private final LederProtections plugin;

    public ProtectionBlockedRemoveConfirmGui(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * The name is used only for display: in the title, on both pane sets and on the head. The UUID
     * drives the context and the skin. The page is stored as given and not clamped here.
     */
    public void open(Player player, ProtectionRecord record, UUID targetUniqueId, String targetName, int page) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(record, "record");
        Objects.requireNonNull(targetUniqueId, "targetUniqueId");
        Objects.requireNonNull(targetName, "targetName");

        // Packs both the target UUID and the blocked-list page into the context. Confirm or
        // cancel can then act on the right player and return to the same page.
        ProtectionGuiHolder holder = new ProtectionGuiHolder(GUI_ID, record, ProtectionGuiContext.unblock(targetUniqueId, page));
        Inventory inventory = Bukkit.createInventory(holder, SIZE, plugin.getLanguageService().getText("gui.blocked-remove-confirm.title", Map.of("player", targetName)));

        // The background goes in first so the confirm panes, cancel panes and head overwrite it.
        fillBackground(inventory);
        for (int slot : CONFIRM_SLOTS) {
            inventory.setItem(slot, createItem(Material.LIME_STAINED_GLASS_PANE, "gui.blocked-remove-confirm.confirm-name", "gui.blocked-remove-confirm.confirm-lore", Map.of("player", targetName)));
        }

        for (int slot : CANCEL_SLOTS) {
            inventory.setItem(slot, createItem(Material.RED_STAINED_GLASS_PANE, "gui.blocked-remove-confirm.cancel-name", "gui.blocked-remove-confirm.cancel-lore", Map.of("player", targetName)));
        }

        inventory.setItem(SLOT_TARGET, createPlayerHead(targetUniqueId, targetName));
        player.openInventory(inventory);
    }

    /**
     * This is a linear scan of the nine slots; clicks on the head or the middle background panes
     * return false from both checks.
     */
    public boolean isConfirmSlot(int slot) {
        for (int confirmSlot : CONFIRM_SLOTS) {
            if (confirmSlot == slot) {
                return true;
            }
        }

        return false;
    }

    public boolean isCancelSlot(int slot) {
        for (int cancelSlot : CANCEL_SLOTS) {
            if (cancelSlot == slot) {
                return true;
            }
        }

        return false;
    }

    private ItemStack createPlayerHead(UUID uniqueId, String name) {
        ItemStack itemStack = createItem(Material.PLAYER_HEAD, "gui.blocked-remove-confirm.target-name", "gui.blocked-remove-confirm.target-lore", Map.of("player", name));
        // The skin is resolved from the UUID, so a head still renders when the stored name is out
        // of date.
        ProtectionSkullSupport.applyOwner(itemStack, Bukkit.getOfflinePlayer(uniqueId));
        return itemStack;
    }

    private void fillBackground(Inventory inventory) {
        ItemStack background = createRawItem(Material.GRAY_STAINED_GLASS_PANE, "", List.of());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, background);
        }
    }

    private ItemStack createItem(Material material, String namePath, String lorePath, Map<String, String> placeholders) {
        return ProtectionGuiItems.translated(plugin, material, namePath, lorePath, placeholders);
    }

    private ItemStack createRawItem(Material material, String name, List<String> lore) {
        return ProtectionGuiItems.raw(material, name, lore);
    }
}
