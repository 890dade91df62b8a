/*
 * Lays out a three-row confirmation screen: the three left columns are green confirm panes, the
 * three right columns are red cancel panes, and the target's head sits in the centre. Every pane
 * and the head carry the target's name. The holder is built with a removeMember context from the
 * target UUID, role and page. isConfirmSlot and isCancelSlot classify a clicked slot against the
 * same arrays used to draw the panes, so the drawing and the checks cannot drift apart.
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

/**
 * Confirmation screen shown before a member or co-owner is removed. The holder's context
 * records the target, role and page, so the click handler knows whom to remove and which members
 * page to return to.
 */
public final class ProtectionMemberRemoveConfirmGui {

    public static final String GUI_ID = "member-remove-confirm";
    /**
     * Row two, column five: the centre of the 27-slot grid.
     */
    public static final int SLOT_TARGET = 13;

    private static final int SIZE = 27;
    /**
     * Columns 0 to 2 of each of the three rows, nine slots in all.
     */
    private static final int[] CONFIRM_SLOTS = {0, 1, 2, 9, 10, 11, 18, 19, 20};
    /**
     * Columns 6 to 8 of each row; columns 3 to 5 keep the background except for the target head at
     * 13.
     */
    private static final int[] CANCEL_SLOTS = {6, 7, 8, 15, 16, 17, 24, 25, 26};

    private final LederProtections plugin;

    public ProtectionMemberRemoveConfirmGui(final LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void open(final Player player,
                     final ProtectionRecord record,
                     final UUID targetUniqueId,
                     final String targetName,
                     final ProtectionMembersGui.MemberRole role,
                     final int page) {
        // Only the object arguments are checked; page is an int and is passed to the context as
        // given, with no range check.
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(record, "record");
        Objects.requireNonNull(targetUniqueId, "targetUniqueId");
        Objects.requireNonNull(targetName, "targetName");
        Objects.requireNonNull(role, "role");

        // The role and page go into the context together with the target UUID, so the members page
        // can be restored after the choice.
        final ProtectionGuiHolder holder = new ProtectionGuiHolder(GUI_ID, record, ProtectionGuiContext.removeMember(targetUniqueId, role, page));
        final Inventory inventory = Bukkit.createInventory(
                holder,
                SIZE,
                plugin.getLanguageService().getText("gui.member-remove-confirm.title", Map.of("player", targetName))
        );

        // Background first, so the panes and head placed below overwrite it.
        fillBackground(inventory);
        // Each confirm slot gets its own freshly built item instead of sharing one stack.
        for (final int slot : CONFIRM_SLOTS) {
            inventory.setItem(slot, createItem(
                    Material.LIME_STAINED_GLASS_PANE,
                    "gui.member-remove-confirm.confirm-name",
                    "gui.member-remove-confirm.confirm-lore",
                    Map.of("player", targetName)
            ));
        }
        for (final int slot : CANCEL_SLOTS) {
            inventory.setItem(slot, createItem(
                    Material.RED_STAINED_GLASS_PANE,
                    "gui.member-remove-confirm.cancel-name",
                    "gui.member-remove-confirm.cancel-lore",
                    Map.of("player", targetName)
            ));
        }
        // Slot 13 is in neither array, so the head is never overwritten by a pane.
        inventory.setItem(SLOT_TARGET, createPlayerHead(targetUniqueId, targetName, role));

        player.openInventory(inventory);
    }

    /**
     * Linear scan over nine entries; any slot not listed, including 13 and out-of-range values,
     * gives false.
     */
    public boolean isConfirmSlot(final int slot) {
        for (final int confirmSlot : CONFIRM_SLOTS) {
            if (confirmSlot == slot) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan over the cancel columns; a slot is never both confirm and cancel because the
     * arrays share no values.
     */
    public boolean isCancelSlot(final int slot) {
        for (final int cancelSlot : CANCEL_SLOTS) {
            if (cancelSlot == slot) {
                return true;
            }
        }
        return false;
    }

    /**
     * CO_OWNER maps to the co-owner label and every other role to the member label, reusing the
     * members screen's language keys.
     */
    private ItemStack createPlayerHead(final UUID uniqueId,
                                       final String name,
                                       final ProtectionMembersGui.MemberRole role) {
        final String translatedRole = plugin.getLanguageService().getRaw(
                role == ProtectionMembersGui.MemberRole.CO_OWNER
                        ? "gui.members.role-coowner"
                        : "gui.members.role-member"
        );
        final ItemStack itemStack = createItem(
                Material.PLAYER_HEAD,
                "gui.member-remove-confirm.target-name",
                "gui.member-remove-confirm.target-lore",
                Map.of("player", name, "role", translatedRole)
        );
        // The skin is applied after the item is built, using an offline-player lookup by UUID so
        // the target need not be online.
        ProtectionSkullSupport.applyOwner(itemStack, Bukkit.getOfflinePlayer(uniqueId));
        return itemStack;
    }

    /**
     * Covers every slot with one blank gray pane so unused cells show no empty gaps.
     */
    private void fillBackground(final Inventory inventory) {
        final ItemStack background = createRawItem(Material.GRAY_STAINED_GLASS_PANE, "", List.of());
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
}
