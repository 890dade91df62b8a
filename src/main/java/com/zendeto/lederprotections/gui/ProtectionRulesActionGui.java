/*
 * Shows, for one protection and one role, a six-row grid with one pane per ProtectionAction, plus
 * reset, back and close buttons. Each action item shows three states: the protection's own
 * override, the effective state from the rule service, and the global state from the registry. Its
 * colour is picked from the override and the effective state. Actions map to slots by position:
 * the action at index i of ProtectionAction.values() sits at ACTION_SLOTS[i], and getActionAtSlot
 * reverses that, so adding or reordering enum constants moves the items.
 */
package com.zendeto.lederprotections.gui;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionRecord;
import com.zendeto.lederprotections.rule.ProtectionAction;
import com.zendeto.lederprotections.rule.ProtectionRole;
import com.zendeto.lederprotections.rule.ProtectionRuleState;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class ProtectionRulesActionGui {

    public static final String GUI_ID = "rules-action";
    /**
     * Bottom row: reset bottom-left at 45, back in the middle at 49, close bottom-right at 53.
     */
    public static final int SLOT_RESET = 45;
    public static final int SLOT_BACK = 49;
    public static final int SLOT_CLOSE = 53;

    private static final int SIZE = 54;
    /**
     * Columns 2 to 8 of rows two to four, 21 slots; actions past the 21st are neither drawn nor
     * returned by getActionAtSlot.
     */
    private static final int[] ACTION_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34
    };

    private final LederProtections plugin;

    public ProtectionRulesActionGui(final LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void open(final Player player, final ProtectionRecord record, final ProtectionRole role) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(record, "record");
        Objects.requireNonNull(role, "role");

        // The role is stored in the holder's context so getRole can read it back after a click.
        final ProtectionGuiHolder holder = new ProtectionGuiHolder(GUI_ID, record, ProtectionGuiContext.role(role));
        final Inventory inventory = Bukkit.createInventory(
                holder,
                SIZE,
                plugin.getLanguageService().getText(
                        "gui.rules-action.title",
                        Map.of(
                                "name", record.displayName(),
                                "role", plugin.getLanguageService().getRaw("rule-roles." + role.name())
                        )
                )
        );

        // Background first, then the action grid, then the fixed buttons, each overwriting what
        // lies beneath it.
        fillBackground(inventory);
        fillActions(inventory, record, role);
        inventory.setItem(SLOT_RESET, createResetItem(record, role));
        inventory.setItem(SLOT_BACK, createItem(Material.ARROW, "gui.rules-action.back-name", "gui.rules-action.back-lore", Map.of()));
        inventory.setItem(SLOT_CLOSE, createItem(Material.BARRIER, "gui.rules-action.close-name", "gui.rules-action.close-lore", Map.of()));
        player.openInventory(inventory);
    }

    /**
     * Returns null when the context holds no role; callers must check for it.
     */
    public ProtectionRole getRole(final ProtectionGuiHolder holder) {
        return ProtectionGuiContext.parseRole(holder.getContext()).orElse(null);
    }

    /**
     * Returns null for slots outside the grid and for grid slots past the last action, which show
     * empty panes. Example: slot 19 is grid index 7, giving the eighth constant of
     * ProtectionAction.
     */
    public ProtectionAction getActionAtSlot(final int slot) {
        final int index = getActionSlotIndex(slot);
        if (index < 0) {
            return null;
        }
        final ProtectionAction[] actions = ProtectionAction.values();
        if (index >= actions.length) {
            return null;
        }

        return actions[index];
    }

    /**
     * Walks all 21 grid slots rather than the actions, so leftover slots get an empty-slot pane
     * when there are fewer actions.
     */
    private void fillActions(final Inventory inventory, final ProtectionRecord record, final ProtectionRole role) {
        final ProtectionAction[] actions = ProtectionAction.values();
        for (int index = 0; index < ACTION_SLOTS.length; index++) {
            final int slot = ACTION_SLOTS[index];
            if (index >= actions.length) {
                inventory.setItem(slot, createItem(
                        Material.LIGHT_GRAY_STAINED_GLASS_PANE,
                        "gui.rules-action.empty-slot-name",
                        "gui.rules-action.empty-slot-lore",
                        Map.of()
                ));
                continue;
            }

            inventory.setItem(slot, createActionItem(record, role, actions[index]));
        }
    }

    /**
     * Looks up the three states for this role and action, picks the colour, and feeds all three
     * translated labels into the lore. Map.of rejects null values, so every state and every
     * translated text must be non-null.
     */
    private ItemStack createActionItem(final ProtectionRecord record,
                                       final ProtectionRole role,
                                       final ProtectionAction action) {
        final ProtectionRuleState overrideState = record.ruleOverrides().getRaw(role, action);
        final ProtectionRuleState effectiveState = plugin.getProtectionRuleService().resolveState(record, role, action);
        final ProtectionRuleState globalState = plugin.getProtectionRuleRegistry().resolve(role, action);
        final Material material = getMaterialForState(overrideState, effectiveState);

        return createItem(
                material,
                "gui.rules-action.action-name",
                "gui.rules-action.action-lore",
                Map.of(
                        "action", plugin.getLanguageService().getRaw(action.getNamePath()),
                        "description", plugin.getLanguageService().getRaw(action.getDescriptionPath()),
                        "override_state", plugin.getLanguageService().getRaw(overrideState.getLanguagePath()),
                        "effective_state", plugin.getLanguageService().getRaw(effectiveState.getLanguagePath()),
                        "global_state", plugin.getLanguageService().getRaw(globalState.getLanguagePath())
                )
        );
    }

    /**
     * Shows TNT with the reset lore when the record holds any override for this role, otherwise
     * gray dye with the empty lore.
     */
    private ItemStack createResetItem(final ProtectionRecord record, final ProtectionRole role) {
        final boolean hasOverrides = record.ruleOverrides().hasOverridesForRole(role);
        final Material material = hasOverrides ? Material.TNT : Material.GRAY_DYE;
        return createItem(
                material,
                "gui.rules-action.reset-name",
                hasOverrides ? "gui.rules-action.reset-lore" : "gui.rules-action.reset-empty-lore",
                Map.of("role", plugin.getLanguageService().getRaw("rule-roles." + role.name()))
        );
    }

    /**
     * Yellow when the protection has no override (DEFAULT). With an override the colour follows
     * the effective state, not the override: green for ALLOW, red for anything else.
     */
    private Material getMaterialForState(final ProtectionRuleState overrideState,
                                         final ProtectionRuleState effectiveState) {
        if (overrideState == ProtectionRuleState.DEFAULT) {
            return Material.YELLOW_STAINED_GLASS_PANE;
        }
        if (effectiveState == ProtectionRuleState.ALLOW) {
            return Material.LIME_STAINED_GLASS_PANE;
        }
        return Material.RED_STAINED_GLASS_PANE;
    }

    /**
     * Linear scan returning the position in ACTION_SLOTS, or -1 when the slot is not part of the
     * grid.
     */
    private int getActionSlotIndex(final int slot) {
        for (int index = 0; index < ACTION_SLOTS.length; index++) {
            if (ACTION_SLOTS[index] == slot) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Covers all 54 slots with one shared blank gray pane before anything else is placed.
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
