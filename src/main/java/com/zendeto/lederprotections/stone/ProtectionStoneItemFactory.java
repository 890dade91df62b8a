/*
 * Builds protection-stone items for a protection type and recognizes them again later. createItem
 * writes two persistent-data entries, a marker byte and the type id, under keys created once in
 * the constructor. isProtectionStone and getProtectionTypeId read those same keys back. The
 * display name and lore come from placeholder substitution on the type's configured text, with the
 * registry and economy service supplying upgrade targets and money text.
 */
package com.zendeto.lederprotections.stone;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionType;
import com.zendeto.lederprotections.text.ProtectionTextFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class ProtectionStoneItemFactory {

    /**
     * Used both when items are built and when they are checked: registry lookups, the config
     * setting for height, and money formatting.
     */
    private final LederProtections plugin;
    /**
     * Both keys are namespaced to the plugin and must stay unchanged, because items already handed
     * out carry data under these exact names; renaming either makes isProtectionStone reject every
     * existing stone.
     */
    private final NamespacedKey protectionStoneKey;
    private final NamespacedKey protectionStoneTypeKey;

    public ProtectionStoneItemFactory(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.protectionStoneKey = new NamespacedKey(plugin, "protection_stone");
        this.protectionStoneTypeKey = new NamespacedKey(plugin, "protection_stone_type");
    }

    /**
     * An amount below 1 is raised to 1, so 0 or -3 give a single item, but no upper limit applies
     * here. If the material yields no meta, the bare stack is returned without name, lore or
     * markers, so it will never be recognized as a stone.
     */
    public ItemStack createItem(ProtectionType type, int amount) {
        Objects.requireNonNull(type, "type");

        ItemStack itemStack = new ItemStack(type.material(), Math.max(1, amount));
        ItemMeta meta = itemStack.getItemMeta();

        if (meta == null) {
            return itemStack;
        }

        meta.setDisplayName(formatText(applyPlaceholders(type.displayName(), type)));
        meta.setLore(createLore(type));
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);

        // Only the presence of this byte is checked later, never its value.
        meta.getPersistentDataContainer().set(
                protectionStoneKey,
                PersistentDataType.BYTE,
                (byte) 1
        );

        // Storing the id lets a placed or held stone be mapped back to its type.
        meta.getPersistentDataContainer().set(
                protectionStoneTypeKey,
                PersistentDataType.STRING,
                type.id()
        );

        itemStack.setItemMeta(meta);
        return itemStack;
    }

    /**
     * Rejects null, air, items without meta, items missing the marker, and blank type ids, all
     * before the registry is asked.
     */
    public boolean isProtectionStone(ItemStack itemStack) {
        if (itemStack == null || itemStack.getType().isAir() || !itemStack.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = itemStack.getItemMeta();

        if (meta == null) {
            return false;
        }

        if (!meta.getPersistentDataContainer().has(protectionStoneKey, PersistentDataType.BYTE)) {
            return false;
        }

        String typeId = meta.getPersistentDataContainer().get(protectionStoneTypeKey, PersistentDataType.STRING);

        if (typeId == null || typeId.isBlank()) {
            return false;
        }

        // The stored type must still be registered for the item to count as a stone
        return plugin.getProtectionTypeRegistry().exists(typeId);
    }

    /**
     * Returns null for anything isProtectionStone rejects, so a non-null result was a registered
     * id at the time of the check.
     */
    public String getProtectionTypeId(ItemStack itemStack) {
        if (!isProtectionStone(itemStack)) {
            return null;
        }

        ItemMeta meta = itemStack.getItemMeta();

        if (meta == null) {
            return null;
        }

        return meta.getPersistentDataContainer().get(protectionStoneTypeKey, PersistentDataType.STRING);
    }

    /**
     * With no configured lore, a fixed block is used that shows id, size label, price and next
     * upgrade. Otherwise each configured line gets placeholders and formatting, and null or blank
     * lines become empty strings.
     */
    private List<String> createLore(ProtectionType type) {
        List<String> lore = new ArrayList<>();

        if (type.lore().isEmpty()) {
            lore.add("");
            lore.add(formatText("&7Tipo: &b" + type.id()));
            lore.add(formatText("&7Tamaño: &a" + type.sizeLabel()));
            lore.add(formatText("&7Precio: &a" + formatMoney(type.price())));
            lore.add(formatText("&7Mejora: &b" + getNextUpgradeText(type)));
            lore.add("");
            lore.add(formatText("&eColócala para proteger una zona."));
            return lore;
        }

        for (String line : type.lore()) {
            if (line == null || line.isBlank()) {
                lore.add("");
                continue;
            }

            lore.add(formatText(applyPlaceholders(line, type)));
        }

        return lore;
    }

    /**
     * Plain text substitution replaces every occurrence of each token; for example
     * "{size_x}x{size_z}" with sizes 11 and 11 becomes "11x11". For a full-height type, {radius_y}
     * becomes -1 and {size_y} becomes a text label, while {height} also depends on the global
     * setting.
     */
    private String applyPlaceholders(String text, ProtectionType type) {
        if (text == null || text.isEmpty()) {
            return "";
        }

        return text
                .replace("{id}", type.id())
                .replace("{radius_x}", String.valueOf(type.radiusX()))
                .replace("{radius_y}", type.protectsFullHeight() ? "-1" : String.valueOf(type.radiusY()))
                .replace("{radius_z}", String.valueOf(type.radiusZ()))
                .replace("{size_x}", String.valueOf(type.sizeX()))
                .replace("{size_y}", type.protectsFullHeight() ? "altura completa" : String.valueOf(type.sizeY()))
                .replace("{size_z}", String.valueOf(type.sizeZ()))
                .replace("{height}", getHeightText(type))
                .replace("{area}", String.valueOf(type.horizontalArea()))
                .replace("{material}", type.material().name())
                .replace("{price}", formatMoney(type.price()))
                .replace("{shop_enabled}", getBooleanText(type.shopEnabled()))
                .replace("{upgrade_enabled}", getBooleanText(type.upgradeEnabled()))
                .replace("{next_upgrade}", getNextUpgradeText(type))
                .replace("{upgrade_cost}", formatMoney(getUpgradeCost(type)));
    }

    private String formatText(String text) {
        return ProtectionTextFormatter.colorize(text);
    }

    /**
     * The global setting defaults to true, so unless the config sets it to false every type
     * reports full height here, whatever its own sizeY.
     */
    private String getHeightText(ProtectionType type) {
        boolean globalFullHeight = plugin.getConfigValidationService()
                .getBoolean("settings.protect-full-height", true);

        if (globalFullHeight || type.protectsFullHeight()) {
            return "Completa";
        }

        return String.valueOf(type.sizeY());
    }

    private String getBooleanText(boolean value) {
        return value ? "Sí" : "No";
    }

    /**
     * If a target id is configured but the registry cannot resolve it, the raw id is still shown
     * rather than "Ninguna".
     */
    private String getNextUpgradeText(ProtectionType type) {
        if (!type.hasUpgradeTarget()) {
            return "Ninguna";
        }

        Optional<ProtectionType> optionalNextType = plugin.getProtectionTypeRegistry()
                .getConfiguredUpgradeTarget(type);

        if (optionalNextType.isEmpty()) {
            return type.nextUpgradeTypeId();
        }

        return optionalNextType.get().id();
    }

    /**
     * Returns 0 both when there is no target and when the configured target does not resolve, so
     * {upgrade_cost} then shows a formatted zero.
     */
    private double getUpgradeCost(ProtectionType type) {
        if (!type.hasUpgradeTarget()) {
            return 0.0D;
        }

        return plugin.getProtectionTypeRegistry()
                .getConfiguredUpgradeTarget(type)
                .map(type::calculateUpgradeCostTo)
                .orElse(0.0D);
    }

    /**
     * All prices, including upgrade cost, go through the economy service so they share its format.
     */
    private String formatMoney(double amount) {
        return plugin.getProtectionEconomyService().format(amount);
    }

    public NamespacedKey getProtectionStoneKey() {
        return protectionStoneKey;
    }

    public NamespacedKey getProtectionStoneTypeKey() {
        return protectionStoneTypeKey;
    }
}
