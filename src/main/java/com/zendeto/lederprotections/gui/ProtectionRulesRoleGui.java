/*
 * Shows a 36-slot menu where the player picks which protection role's rules to edit for one
 * record, and maps clicked slots back to roles. open fills a gray background, places one item per
 * role in the second row and back and close buttons in the bottom row. The inventory is tagged
 * with a ProtectionGuiHolder carrying only GUI_ID and the record. getRoleAtSlot switches on the
 * same slot constants used for drawing, so the layout and click mapping stay in step.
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

public final class ProtectionRulesRoleGui {

    public static final String GUI_ID = "rules-role";

    /**
     * Role items sit in row 1 of the four-row grid at columns 1, 3, 5 and 7, leaving a gap between
     * neighbours.
     */
    public static final int SLOT_VISITOR = 10;

    public static final int SLOT_MEMBER = 12;

    public static final int SLOT_CO_OWNER = 14;

    public static final int SLOT_BLOCKED = 16;

    /**
     * Bottom row: 27 + 4 = 31 is the centre and 27 + 8 = 35 the last column.
     */
    public static final int SLOT_BACK = 31;

    public static final int SLOT_CLOSE = 35;

    private static final int SIZE = 36;

    private final LederProtections plugin;

    public ProtectionRulesRoleGui(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void open(Player player, ProtectionRecord record) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(record, "record");

        // No role context is attached here, unlike the reset confirmation; the role is derived
        // from the clicked slot instead.
        ProtectionGuiHolder holder = new ProtectionGuiHolder(GUI_ID, record);

        // The title's name placeholder is the record's display name.
        Inventory inventory = Bukkit.createInventory(
                holder,
                SIZE,
                plugin.getLanguageService().getText(
                        "gui.rules-role.title",
                        Map.of("name", record.displayName())
                )
        );

        // The background is drawn first so the role, back and close items placed afterwards
        // replace the gray panes in their slots.
        fillBackground(inventory);

        // Each key selects the gui.rules-role.<key>-name and -lore entries; these keys, such as
        // "coowner", differ from the enum names, which are used only for the rule-roles lookup in
        // createRoleItem.
        inventory.setItem(SLOT_VISITOR, createRoleItem(
                Material.LEATHER_BOOTS,
                "visitor",
                ProtectionRole.VISITOR
        ));
        inventory.setItem(SLOT_MEMBER, createRoleItem(
                Material.IRON_INGOT,
                "member",
                ProtectionRole.MEMBER
        ));
        inventory.setItem(SLOT_CO_OWNER, createRoleItem(
                Material.GOLD_INGOT,
                "coowner",
                ProtectionRole.CO_OWNER
        ));
        inventory.setItem(SLOT_BLOCKED, createRoleItem(
                Material.REDSTONE_BLOCK,
                "blocked",
                ProtectionRole.BLOCKED
        ));

        inventory.setItem(SLOT_BACK, createItem(
                Material.ARROW,
                "gui.rules-role.back-name",
                "gui.rules-role.back-lore",
                Map.of()
        ));
        inventory.setItem(SLOT_CLOSE, createItem(
                Material.BARRIER,
                "gui.rules-role.close-name",
                "gui.rules-role.close-lore",
                Map.of()
        ));

        player.openInventory(inventory);
    }

    /**
     * The switch compiles because the slot fields are compile-time constants; every slot other
     * than the four role slots, including back, close and background, yields null, which callers
     * must handle.
     */
    public ProtectionRole getRoleAtSlot(int slot) {
        return switch (slot) {
            case SLOT_VISITOR -> ProtectionRole.VISITOR;
            case SLOT_MEMBER -> ProtectionRole.MEMBER;
            case SLOT_CO_OWNER -> ProtectionRole.CO_OWNER;
            case SLOT_BLOCKED -> ProtectionRole.BLOCKED;
            default -> null;
        };
    }

    /**
     * Paths are built from key, e.g. "member" gives gui.rules-role.member-name and
     * gui.rules-role.member-lore, while the role placeholder comes from rule-roles.MEMBER.
     */
    private ItemStack createRoleItem(Material material, String key, ProtectionRole role) {
        return createItem(
                material,
                "gui.rules-role." + key + "-name",
                "gui.rules-role." + key + "-lore",
                Map.of("role", plugin.getLanguageService().getRaw("rule-roles." + role.name()))
        );
    }

    /**
     * Covers every slot up to the inventory's own size with one blank-named gray pane.
     */
    private void fillBackground(Inventory inventory) {
        ItemStack background = createRawItem(
                Material.GRAY_STAINED_GLASS_PANE,
                "",
                List.of()
        );

        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, background);
        }
    }

    /**
     * Delegates to ProtectionGuiItems.translated, which resolves name and lore paths with the
     * given placeholders.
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
