/*
 * Shows a paged 54-slot chest menu of every protection in which the player is owner, co-owner or
 * member, sorted case-insensitively by display name and then by id. open rebuilds this filtered
 * list, clamps the requested page, lays down the background, and then places up to 28 protection
 * icons plus the info, navigation, shop, close and notification buttons. It stores the page in the
 * holder context. Click handling recovers the page with getPage and maps a clicked slot back to a
 * record with getProtectionAtSlot. That method recomputes the same sorted list, so a slot resolves
 * to the icon's record only while the repository holds the same records.
 */
package com.zendeto.lederprotections.gui;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionBounds;
import com.zendeto.lederprotections.protection.ProtectionRecord;
import com.zendeto.lederprotections.protection.ProtectionType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Lista las protecciones en las que el jugador participa con un rol.
 *
 * <p>Los slots interiores (10-16, 19-25, 28-34, 37-43) están disponibles para los items
 * de protección.</p>
 */
public final class ProtectionListGui {
    /**
     * Stored as the holder's guiId, so click handlers can recognise this menu with isGui.
     */
    public static final String GUI_ID = "protection-list";

    public static final int SLOT_INFO = 4;
    public static final int SLOT_PREVIOUS_PAGE = 45;
    public static final int SLOT_SHOP = 48;
    public static final int SLOT_CLOSE = 49;
    public static final int SLOT_NOTIFICATIONS = 50;
    public static final int SLOT_NEXT_PAGE = 53;

    private static final int SIZE = 54;
    /**
     * The 28 slots of the inner 7x4 block in rows two to five; the border stays free for the
     * background and buttons. Index i on page p shows record p*28+i.
     */
    private static final int[] PROTECTION_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    private final LederProtections plugin;

    public ProtectionListGui(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void open(Player player) {
        open(player, 0);
    }

    public void open(Player player, int requestedPage) {
        Objects.requireNonNull(player, "player");

        // The list is rebuilt on every open, so counts and pages reflect the repository at that
        // moment.
        List<ProtectionRecord> records = getVisibleProtections(player);
        int maxPage = getMaxPage(records.size());
        // The requested page is clamped into [0, maxPage]. For example, 30 records give maxPage 1,
        // so a request for page 5 opens page 1 and a request for -2 opens page 0.
        int page = Math.max(0, Math.min(requestedPage, maxPage));

        // The holder requires a non-null record, which createDummyRecord supplies; the current
        // page is kept in the context as "page:N" so getPage can read it after a click.
        ProtectionGuiHolder holder = new ProtectionGuiHolder(GUI_ID, createDummyRecord(), ProtectionGuiContext.page(page));
        Inventory inventory = Bukkit.createInventory(holder, SIZE, plugin.getLanguageService().getText("gui.protection-list.title"));

        // The background goes in first, so the later setItem calls overwrite it in button and
        // protection slots.
        fillBackground(inventory);
        inventory.setItem(SLOT_INFO, createItem(
                Material.BOOK,
                "gui.protection-list.info-name",
                "gui.protection-list.info-lore",
                Map.of("count", String.valueOf(records.size()))
        ));

        fillProtections(inventory, player, records, page);

        // The placeholder is the one-based number of the target page. On page index 1 the previous
        // arrow shows 1, and on page index 0 the next arrow shows page+2 = 2.
        if (page > 0) {
            inventory.setItem(SLOT_PREVIOUS_PAGE, createItem(
                    Material.ARROW,
                    "gui.protection-list.previous-page-name",
                    "gui.protection-list.previous-page-lore",
                    Map.of("page", String.valueOf(page))
            ));
        }

        inventory.setItem(SLOT_SHOP, createItem(
                Material.EMERALD,
                "gui.protection-list.shop-name",
                "gui.protection-list.shop-lore",
                Map.of()
        ));
        inventory.setItem(SLOT_CLOSE, createItem(
                Material.BARRIER,
                "gui.protection-list.close-name",
                "gui.protection-list.close-lore",
                Map.of()
        ));
        inventory.setItem(SLOT_NOTIFICATIONS, createNotificationItem(player));

        // On the last page no next arrow is placed, and that slot keeps its background pane.
        if (page < maxPage) {
            inventory.setItem(SLOT_NEXT_PAGE, createItem(
                    Material.ARROW,
                    "gui.protection-list.next-page-name",
                    "gui.protection-list.next-page-lore",
                    Map.of("page", String.valueOf(page + 2))
            ));
        }

        player.openInventory(inventory);
    }

    public Optional<ProtectionRecord> getProtectionAtSlot(Player player, int page, int slot) {
        int slotIndex = getProtectionSlotIndex(slot);
        if (slotIndex < 0) {
            return Optional.empty();
        }

        List<ProtectionRecord> records = getVisibleProtections(player);
        // For example, page 1 and slot 19 (slot index 7) give record index 1*28+7 = 35. A negative
        // page gives a negative index, which is rejected below.
        int recordIndex = page * PROTECTION_SLOTS.length + slotIndex;
        if (recordIndex < 0 || recordIndex >= records.size()) {
            return Optional.empty();
        }

        return Optional.of(records.get(recordIndex));
    }

    public int getPage(ProtectionGuiHolder holder) {
        return ProtectionGuiContext.parsePage(holder.getContext());
    }

    private List<ProtectionRecord> getVisibleProtections(Player player) {
        List<ProtectionRecord> records = new ArrayList<>();
        for (ProtectionRecord record : plugin.getProtectionRepository().findAll()) {
            if (record.isOwner(player.getUniqueId()) || record.isCoOwner(player.getUniqueId()) || record.isMember(player.getUniqueId())) {
                records.add(record);
            }
        }

        // The id tie-breaker gives protections with equal names a fixed order, so open and
        // getProtectionAtSlot put them in the same positions.
        records.sort(Comparator
                .comparing(ProtectionRecord::displayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(ProtectionRecord::id, String.CASE_INSENSITIVE_ORDER));
        return records;
    }

    private void fillProtections(Inventory inventory, Player player, List<ProtectionRecord> records, int page) {
        int startIndex = page * PROTECTION_SLOTS.length;
        for (int index = 0; index < PROTECTION_SLOTS.length; index++) {
            int slot = PROTECTION_SLOTS[index];
            int recordIndex = startIndex + index;
            // Slots past the end of the list get a light-gray empty-slot pane instead of keeping
            // the darker background.
            if (recordIndex >= records.size()) {
                inventory.setItem(slot, createItem(
                        Material.LIGHT_GRAY_STAINED_GLASS_PANE,
                        "gui.protection-list.empty-slot-name",
                        "gui.protection-list.empty-slot-lore",
                        Map.of()
                ));
                continue;
            }

            inventory.setItem(slot, createProtectionItem(player, records.get(recordIndex)));
        }
    }

    private ItemStack createProtectionItem(Player player, ProtectionRecord record) {
        ProtectionBounds bounds = record.bounds();
        String role = getRoleText(player, record);
        // The icon uses the material of the record's type from the registry; an unknown type id
        // falls back to emerald ore.
        Material material = plugin.getProtectionTypeRegistry().getById(record.typeId())
                .map(ProtectionType::material)
                .orElse(Material.EMERALD_ORE);

        return createItem(
                material,
                "gui.protection-list.protection-name",
                "gui.protection-list.protection-lore",
                Map.of(
                        "name", record.displayName(),
                        "role", role,
                        "world", record.worldName(),
                        "x", String.valueOf(record.stoneX()),
                        "y", String.valueOf(record.stoneY()),
                        "z", String.valueOf(record.stoneZ()),
                        "size_x", String.valueOf(bounds.sizeX()),
                        "size_y", String.valueOf(bounds.sizeY()),
                        "size_z", String.valueOf(bounds.sizeZ())
                )
        );
    }

    /**
     * Roles are checked from owner down to member, so a player found in several roles is shown
     * with the first one that matches. Records from getVisibleProtections always match one of the
     * three.
     */
    private String getRoleText(Player player, ProtectionRecord record) {
        if (record.isOwner(player.getUniqueId())) {
            return plugin.getLanguageService().getRaw("gui.protection-list.role-owner");
        }
        if (record.isCoOwner(player.getUniqueId())) {
            return plugin.getLanguageService().getRaw("gui.protection-list.role-coowner");
        }
        if (record.isMember(player.getUniqueId())) {
            return plugin.getLanguageService().getRaw("gui.protection-list.role-member");
        }
        return plugin.getLanguageService().getRaw("gui.protection-list.role-unknown");
    }

    private ItemStack createNotificationItem(Player player) {
        // The icon reflects whether the player's entry/exit action bar is on: lime dye when
        // enabled, gray dye when disabled.
        boolean enabled = plugin.getPlayerPreferenceService().isEntryExitActionBarEnabled(player.getUniqueId());
        return createItem(
                enabled ? Material.LIME_DYE : Material.GRAY_DYE,
                enabled ? "gui.protection-list.notifications-enabled-name" : "gui.protection-list.notifications-disabled-name",
                enabled ? "gui.protection-list.notifications-enabled-lore" : "gui.protection-list.notifications-disabled-lore",
                Map.of()
        );
    }

    private int getMaxPage(int count) {
        if (count <= 0) {
            return 0;
        }
        // Pages are zero-based. For example, 28 records give 0, 29 give 1, 56 give 1 and 57 give
        // 2.
        return ((count - 1) / PROTECTION_SLOTS.length);
    }

    /**
     * Linear search over the 28 slots; border and button slots return -1.
     */
    private int getProtectionSlotIndex(int slot) {
        for (int i = 0; i < PROTECTION_SLOTS.length; i++) {
            if (PROTECTION_SLOTS[i] == slot) {
                return i;
            }
        }
        return -1;
    }

    private void fillBackground(Inventory inventory) {
        // The empty name is turned into a single space by ProtectionGuiItems.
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

    private ProtectionRecord createDummyRecord() {
        // Uses the first record the repository returns if there is one; otherwise it builds a
        // record with fixed "__list__" identifiers in world "world".
        return plugin.getProtectionRepository()
                .findAll()
                .stream()
                .findFirst()
                .orElseGet(() -> new ProtectionRecord(
                        "__list__",
                        "__list__",
                        "__list__",
                        "__list__",
                        new UUID(0L, 0L),
                        "System",
                        Map.of(),
                        Map.of(),
                        "world",
                        0,
                        0,
                        0,
                        new ProtectionBounds("world", 0, 0, 0, 0, 0, 0),
                        System.currentTimeMillis()
                ));
    }
}
