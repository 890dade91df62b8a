/*
 * Opens a 27-slot menu for a single protection: an info book, an area compass, a management book,
 * a back arrow and a close barrier over a gray pane background. The holder carries the record with
 * no context, so click handlers read the protection straight from the holder. All text comes from
 * the language service, with placeholders filled from the record's fields and its bounds.
 */
package com.zendeto.lederprotections.gui;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionBounds;
import com.zendeto.lederprotections.protection.ProtectionRecord;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Menú principal de una protección.
 */
public final class ProtectionMainGui {
    /**
     * Stored as the holder's guiId, so click handlers can recognise this menu with isGui.
     */
    public static final String GUI_ID = "main";

    /**
     * In a 27-slot chest, 11, 13 and 15 sit spaced out in the middle row, 22 is the centre of the
     * bottom row and 26 is its right corner.
     */
    public static final int SLOT_INFO = 11;
    public static final int SLOT_AREA = 13;
    public static final int SLOT_MANAGEMENT = 15;
    public static final int SLOT_BACK = 22;
    public static final int SLOT_CLOSE = 26;

    private static final int SIZE = 27;

    private final LederProtections plugin;

    public ProtectionMainGui(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void open(Player player, ProtectionRecord record) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(record, "record");

        ProtectionGuiHolder holder = new ProtectionGuiHolder(GUI_ID, record);
        // The title receives the protection's display name through the "name" placeholder.
        Inventory inventory = Bukkit.createInventory(holder, SIZE, plugin.getLanguageService().getText("gui.main.title", Map.of("name", record.displayName())));

        // The background is filled first, so the button items placed afterwards replace the panes
        // in their slots.
        fillBackground(inventory);
        inventory.setItem(SLOT_INFO, createInfoItem(record));
        inventory.setItem(SLOT_AREA, createAreaItem(record));
        inventory.setItem(SLOT_MANAGEMENT, createItem(Material.WRITABLE_BOOK, "gui.main.management-name", "gui.main.management-lore", Map.of()));
        inventory.setItem(SLOT_BACK, createItem(Material.ARROW, "gui.main.back-name", "gui.main.back-lore", Map.of()));
        inventory.setItem(SLOT_CLOSE, createItem(Material.BARRIER, "gui.main.close-name", "gui.main.close-lore", Map.of()));

        player.openInventory(inventory);
    }

    private ItemStack createInfoItem(ProtectionRecord record) {
        // The creation time is passed through formatDate before it goes into the lore, so the
        // language file receives ready-made text.
        return createItem(Material.BOOK, "gui.main.info-name", "gui.main.info-lore", Map.of(
                "name", record.displayName(),
                "id", record.id(),
                "type", record.typeId(),
                "owner", record.ownerName(),
                "world", record.worldName(),
                "created_at", formatDate(record.createdAt())
        ));
    }

    private ItemStack createAreaItem(ProtectionRecord record) {
        ProtectionBounds bounds = record.bounds();
        // The area lore shows the stone's block coordinates and the bound sizes along each axis.
        return createItem(Material.COMPASS, "gui.main.area-name", "gui.main.area-lore", Map.of(
                "x", String.valueOf(record.stoneX()),
                "y", String.valueOf(record.stoneY()),
                "z", String.valueOf(record.stoneZ()),
                "size_x", String.valueOf(bounds.sizeX()),
                "size_y", String.valueOf(bounds.sizeY()),
                "size_z", String.valueOf(bounds.sizeZ())
        ));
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

    private String formatDate(long timeMillis) {
        // A new formatter is built on each call, so no instance is shared between calls
        // (SimpleDateFormat is not thread-safe). The output uses the JVM's default time zone, with
        // day, month and four-digit year followed by 24-hour time.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(timeMillis));
    }
}
