/*
 * Builds the ItemStacks the plugin's menus use as icons. translated resolves a name and lore
 * through the plugin's language service and hands them to raw. raw creates the stack and writes
 * its text through applyText, and appendLore adds lines to an existing icon. Each method that
 * writes meta also hides attribute and enchantment tooltips. Null stacks, air stacks and stacks
 * without meta are returned untouched.
 */
package com.zendeto.lederprotections.gui;

import com.zendeto.lederprotections.LederProtections;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Helpers de construcción de iconos para las GUIs del plugin.
 *
 * <p>Firma global de estilo:
 * - fondo de relleno: gray_stained_glass_pane con nombre " "
 * - ítems de acción: ocultar atributos y encantamientos</p>
 */
public final class ProtectionGuiItems {
    private ProtectionGuiItems() {
        throw new UnsupportedOperationException("Utility class");
    }

    public static ItemStack translated(LederProtections plugin,
                                       Material material,
                                       String namePath,
                                       String lorePath,
                                       Map<String, String> placeholders) {
        Objects.requireNonNull(plugin, "plugin");
        // A null placeholder map becomes an empty one, so the language service always receives a
        // map.
        Map<String, String> safePlaceholders = placeholders == null ? Map.of() : placeholders;
        return raw(
                material,
                plugin.getLanguageService().getText(namePath, safePlaceholders),
                plugin.getLanguageService().getTextList(lorePath, safePlaceholders)
        );
    }

    public static ItemStack raw(Material material, String name, List<String> lore) {
        // A null material falls back to a barrier, so callers still get a visible item.
        ItemStack itemStack = new ItemStack(material == null ? Material.BARRIER : material);
        applyText(itemStack, name, lore);
        return itemStack;
    }

    public static void applyText(ItemStack itemStack, String name, List<String> lore) {
        if (itemStack == null || itemStack.getType().isAir()) {
            return;
        }

        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return;
        }

        // Name and lore are normalised first: a blank name becomes a single space, and null or
        // empty lore becomes an empty list.
        meta.setDisplayName(safeName(name));
        meta.setLore(copyLore(lore));
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        // Bukkit's getItemMeta returns a copy, so the edits only take effect once the meta is set
        // back on the stack.
        itemStack.setItemMeta(meta);
    }

    public static void appendLore(ItemStack itemStack, List<String> extraLore) {
        if (itemStack == null || itemStack.getType().isAir() || extraLore == null || extraLore.isEmpty()) {
            return;
        }

        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return;
        }

        // Existing lore is copied into a new list and the extra lines go after it, which keeps the
        // original lines first.
        List<String> lore = new ArrayList<>();
        if (meta.getLore() != null) {
            lore.addAll(meta.getLore());
        }
        lore.addAll(extraLore);
        meta.setLore(lore);
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
        itemStack.setItemMeta(meta);
    }

    private static String safeName(String name) {
        // Null or blank names are replaced, so every icon gets a non-empty display name; the
        // filler panes pass "" and end up named " ".
        return name == null || name.isBlank() ? " " : name;
    }

    private static List<String> copyLore(List<String> lore) {
        return lore == null || lore.isEmpty() ? List.of() : new ArrayList<>(lore);
    }
}
