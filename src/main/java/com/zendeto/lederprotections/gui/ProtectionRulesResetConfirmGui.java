/*
 * Builds a 27-slot confirmation inventory for resetting the rules of one protection role, and
 * tells click handlers which slots mean confirm or cancel. open tags the inventory with a
 * ProtectionGuiHolder carrying GUI_ID, the record and the role as context, so a later click can
 * recover the role through getRole. isConfirmSlot and isCancelSlot check the clicked slot against
 * the same arrays used to draw the panes. The left three columns confirm, the right three cancel,
 * slot 13 shows the target book, and the remaining middle slots keep the gray background.
 */
package com.zendeto.lederprotections.gui;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionRecord;
import com.zendeto.lederprotections.rule.ProtectionRole;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class ProtectionRulesResetConfirmGui {

    public static final String GUI_ID = "rules-reset-confirm";

    /**
     * Centre of the middle row in a 9-wide grid (9 + 4 = 13); it lies in neither slot array, so
     * clicking the book counts as neither confirm nor cancel.
     */
    public static final int SLOT_TARGET = 13;

    private static final int SIZE = 27;

    /**
     * Left three columns of all three rows; isConfirmSlot scans this same array, so editing it
     * moves both the drawn panes and the clickable area.
     */
    private static final int[] CONFIRM_SLOTS = {
            0, 1, 2,
            9, 10, 11,
            18, 19, 20
    };

    /**
     * Right three columns of all three rows, read by both the drawing loop in open and
     * isCancelSlot.
     */
    private static final int[] CANCEL_SLOTS = {
            6, 7, 8,
            15, 16, 17,
            24, 25, 26
    };

    private final LederProtections plugin;

    public ProtectionRulesResetConfirmGui(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void open(Player player, ProtectionRecord record, ProtectionRole role) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(record, "record");
        Objects.requireNonNull(role, "role");

        // The localized role label is looked up once, e.g. rule-roles.CO_OWNER for
        // ProtectionRole.CO_OWNER, and reused as the role placeholder in the title and all three
        // item texts.
        String roleName = plugin.getLanguageService().getRaw("rule-roles." + role.name());
        // The role travels in the holder's context, so the click handler can read it back through
        // getRole without keeping any per-player state.
        ProtectionGuiHolder holder = new ProtectionGuiHolder(
                GUI_ID,
                record,
                ProtectionGuiContext.role(role)
        );

        Inventory inventory = Bukkit.createInventory(
                holder,
                SIZE,
                plugin.getLanguageService().getText(
                        "gui.rules-reset-confirm.title",
                        Map.of("role", roleName)
                )
        );

        // The background must go in first: the later setItem calls overwrite the gray panes in the
        // button and target slots, leaving gray only in slots 3–5, 12, 14 and 21–23.
        fillBackground(inventory);

        for (int slot : CONFIRM_SLOTS) {
            inventory.setItem(slot, createItem(
                    Material.LIME_STAINED_GLASS_PANE,
                    "gui.rules-reset-confirm.confirm-name",
                    "gui.rules-reset-confirm.confirm-lore",
                    Map.of("role", roleName)
            ));
        }

        for (int slot : CANCEL_SLOTS) {
            inventory.setItem(slot, createItem(
                    Material.RED_STAINED_GLASS_PANE,
                    "gui.rules-reset-confirm.cancel-name",
                    "gui.rules-reset-confirm.cancel-lore",
                    Map.of("role", roleName)
            ));
        }

        inventory.setItem(SLOT_TARGET, createItem(
                Material.BOOK,
                "gui.rules-reset-confirm.target-name",
                "gui.rules-reset-confirm.target-lore",
                Map.of("role", roleName)
        ));

        player.openInventory(inventory);
    }

    /**
     * Returns null when the holder's context does not parse as a role, so callers must check
     * for null.
     */
    public ProtectionRole getRole(ProtectionGuiHolder holder) {
        // Any holder is accepted and its GUI id is not checked here, so callers should confirm the
        // holder belongs to this screen before trusting the role.
        return ProtectionGuiContext.parseRole(holder.getContext()).orElse(null);
    }

    /**
     * Linear scan over the nine confirm slots; any other index, including ones outside 0–26,
     * returns false.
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

    /**
     * Loops up to the inventory's own size rather than SIZE, so it covers every slot of whatever
     * inventory it is given.
     */
    private void fillBackground(Inventory inventory) {
        ItemStack background = createRawItem(Material.GRAY_STAINED_GLASS_PANE, "", List.of());

        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, background);
        }
    }

    /**
     * Resolves the name and lore from language keys with placeholders; createRawItem instead takes
     * text that is already final.
     */
    private ItemStack createItem(
            Material material,
            String namePath,
            String lorePath,
            Map<String, String> placeholders
    ) {
        return ProtectionGuiItems.translated(
                plugin,
                material,
                namePath,
                lorePath,
                placeholders
        );
    }

    private ItemStack createRawItem(Material material, String name, List<String> lore) {
        return ProtectionGuiItems.raw(material, name, lore);
    }
}
