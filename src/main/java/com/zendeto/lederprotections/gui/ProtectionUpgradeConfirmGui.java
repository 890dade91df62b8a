/*
 * Shows a 27-slot screen confirming the upgrade of one protection to its next type. open first
 * asks ProtectionUpgradeService for a preview; if the preview fails, the player gets its message
 * and no inventory opens. On success, one placeholder map built from the current and next types
 * and the cost drives the title, the confirm and cancel panes and the info item. The holder
 * carries GUI_ID and the record, and the slot helpers let the click handler match confirm and
 * cancel clicks.
 */
package com.zendeto.lederprotections.gui;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionRecord;
import com.zendeto.lederprotections.protection.ProtectionType;
import com.zendeto.lederprotections.protection.ProtectionUpgradeService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class ProtectionUpgradeConfirmGui {

    public static final String GUI_ID = "upgrade-confirm";

    /**
     * Middle row at 9 + 2, 9 + 4 and 9 + 6, the same layout as the shop confirmation.
     */
    public static final int SLOT_CONFIRM = 11;

    public static final int SLOT_INFO = 13;

    public static final int SLOT_CANCEL = 15;

    private static final int SIZE = 27;

    private final LederProtections plugin;

    public ProtectionUpgradeConfirmGui(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void open(Player player, ProtectionRecord record) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(record, "record");

        // The preview decides both whether the screen opens and every value shown on it, all
        // computed at this moment.
        ProtectionUpgradeService.UpgradePreview preview = plugin.getProtectionUpgradeService().preview(player, record);

        // On failure the service supplies the message path and placeholders, so the reason text is
        // chosen there, not here.
        if (!preview.success()) {
            plugin.getLanguageService().send(
                    player,
                    preview.messagePath(),
                    preview.placeholders()
            );
            return;
        }

        // Built only after success, because createPlaceholders reads currentType and nextType from
        // the preview.
        Map<String, String> placeholders = createPlaceholders(preview);

        ProtectionGuiHolder holder = new ProtectionGuiHolder(GUI_ID, record);

        Inventory inventory = Bukkit.createInventory(
                holder,
                SIZE,
                plugin.getLanguageService().getText(
                        "gui.upgrade.confirm-title",
                        placeholders
                )
        );

        // The background goes in first so the three items set afterwards replace the gray panes in
        // their slots.
        fillBackground(inventory);

        inventory.setItem(SLOT_CONFIRM, createItem(
                Material.LIME_STAINED_GLASS_PANE,
                "gui.upgrade.confirm-name",
                "gui.upgrade.confirm-lore",
                placeholders
        ));

        inventory.setItem(SLOT_INFO, createInfoItem(preview, placeholders));

        inventory.setItem(SLOT_CANCEL, createItem(
                Material.RED_STAINED_GLASS_PANE,
                "gui.upgrade.cancel-name",
                "gui.upgrade.cancel-lore",
                placeholders
        ));

        player.openInventory(inventory);
    }

    public boolean isConfirmSlot(int slot) {
        return slot == SLOT_CONFIRM;
    }

    public boolean isCancelSlot(int slot) {
        return slot == SLOT_CANCEL;
    }

    public int getConfirmSlot() {
        return SLOT_CONFIRM;
    }

    public int getCancelSlot() {
        return SLOT_CANCEL;
    }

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
     * Name and lore are resolved here with the shared placeholders and passed as raw text; the
     * icon is the next type's material.
     */
    private ItemStack createInfoItem(
            ProtectionUpgradeService.UpgradePreview preview,
            Map<String, String> placeholders
    ) {
        ProtectionType nextType = preview.nextType();

        return createRawItem(
                nextType.material(),
                plugin.getLanguageService().getText("gui.upgrade.info-name", placeholders),
                plugin.getLanguageService().getTextList("gui.upgrade.info-lore", placeholders)
        );
    }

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

    private ItemStack createRawItem(
            Material material,
            String name,
            List<String> lore
    ) {
        return ProtectionGuiItems.raw(
                material,
                name,
                lore
        );
    }

    /**
     * current/next and from/to carry the same ids so language entries can use either pair; each
     * dimension appears with both prefixes, e.g. radius 10 upgrading to 15 gives
     * current_radius_x=10 and next_radius_x=15.
     */
    private Map<String, String> createPlaceholders(ProtectionUpgradeService.UpgradePreview preview) {
        ProtectionType currentType = preview.currentType();
        ProtectionType nextType = preview.nextType();

        Map<String, String> placeholders = new LinkedHashMap<>();

        placeholders.put("current", currentType.id());
        placeholders.put("next", nextType.id());
        placeholders.put("from", currentType.id());
        placeholders.put("to", nextType.id());
        placeholders.put("cost", formatMoney(preview.cost()));

        placeholders.put("current_radius_x", String.valueOf(currentType.radiusX()));
        placeholders.put("current_radius_y", getRadiusYText(currentType));
        placeholders.put("current_radius_z", String.valueOf(currentType.radiusZ()));
        placeholders.put("current_size_x", String.valueOf(currentType.sizeX()));
        placeholders.put("current_size_y", getSizeYText(currentType));
        placeholders.put("current_size_z", String.valueOf(currentType.sizeZ()));
        placeholders.put("current_area", String.valueOf(currentType.horizontalArea()));
        placeholders.put("current_height", getHeightText(currentType));

        placeholders.put("next_radius_x", String.valueOf(nextType.radiusX()));
        placeholders.put("next_radius_y", getRadiusYText(nextType));
        placeholders.put("next_radius_z", String.valueOf(nextType.radiusZ()));
        placeholders.put("next_size_x", String.valueOf(nextType.sizeX()));
        placeholders.put("next_size_y", getSizeYText(nextType));
        placeholders.put("next_size_z", String.valueOf(nextType.sizeZ()));
        placeholders.put("next_area", String.valueOf(nextType.horizontalArea()));
        placeholders.put("next_height", getHeightText(nextType));

        return placeholders;
    }

    /**
     * Full-height types get the fixed text "-1" instead of radiusY; only the type's own flag is
     * checked here, unlike getHeightText.
     */
    private String getRadiusYText(ProtectionType type) {
        if (type.protectsFullHeight()) {
            return "-1";
        }

        return String.valueOf(type.radiusY());
    }

    /**
     * Full-height types get the fixed literal "altura completa", not text from the language
     * service; otherwise sizeY is shown.
     */
    private String getSizeYText(ProtectionType type) {
        if (type.protectsFullHeight()) {
            return "altura completa";
        }

        return String.valueOf(type.sizeY());
    }

    /**
     * The global settings.protect-full-height flag, true when unset, or the type's own flag yields
     * the fixed literal "Completa", so with the default setting every type shows it, even when
     * current_size_y and next_size_y still show a number.
     */
    private String getHeightText(ProtectionType type) {
        if (plugin.getConfigValidationService().getBoolean("settings.protect-full-height", true)
                || type.protectsFullHeight()) {
            return "Completa";
        }

        return String.valueOf(type.sizeY());
    }

    private String formatMoney(double amount) {
        return plugin.getProtectionEconomyService().format(amount);
    }
}
