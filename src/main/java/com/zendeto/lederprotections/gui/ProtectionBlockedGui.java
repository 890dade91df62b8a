/*
 * Builds a paged 54-slot chest view of the players blocked on a protection record, with 28 entries
 * per page sorted by lowercase name. open() clamps the requested page and saves it in the holder
 * context. It then paints a background, the player heads and the navigation items. A click handler
 * can read the page back with getPage() and map a clicked slot to an entry with getEntryAtSlot().
 * That method rebuilds the same sorted list from the record, so slot positions line up only while
 * the blocked map is unchanged between opening and clicking.
 */
package com.zendeto.lederprotections.gui;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionRecord;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class ProtectionBlockedGui {

    public static final String GUI_ID = "blocked-management";
    public static final int SLOT_INSTRUCTIONS = 4;
    public static final int SLOT_PREVIOUS_PAGE = 45;
    public static final int SLOT_BACK = 49;
    public static final int SLOT_CLOSE = 50;
    public static final int SLOT_NEXT_PAGE = 53;

    private static final int SIZE = 54;
    /**
     * These are the inner 7 columns of rows 1 to 4 (slot = row * 9 + column), leaving a border of
     * background panes. The array length, 28, is the page size used by every paging calculation
     * below.
     */
    private static final int[] PLAYER_SLOTS = { 10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43 };

    private final LederProtections plugin;

    public ProtectionBlockedGui(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void open(Player player, ProtectionRecord record) {
        open(player, record, 0);
    }

    public void open(Player player, ProtectionRecord record, int requestedPage) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(record, "record");

        List<BlockedEntry> entries = getEntries(record);
        // This is a zero-based index of the last page; for example, 29 entries give (29 - 1) / 28
        // = 1, which is two pages, and 28 entries give 0.
        int maxPage = getMaxPage(entries.size());
        // The requested page is clamped on both sides, so a stale page after entries were removed
        // lands on the last page, and a negative page lands on 0.
        int page = Math.max(0, Math.min(requestedPage, maxPage));

        // The current page is kept in the holder's context
        ProtectionGuiHolder holder = new ProtectionGuiHolder(GUI_ID, record, ProtectionGuiContext.page(page));
        Inventory inventory = Bukkit.createInventory(holder, SIZE, plugin.getLanguageService().getText("gui.blocked.title", Map.of("name", record.displayName())));

        // The background must be painted first, because every later setItem overwrites a pane in
        // its slot.
        fillBackground(inventory);
        inventory.setItem(SLOT_INSTRUCTIONS, createItem(Material.WRITABLE_BOOK, "gui.blocked.instructions-name", "gui.blocked.instructions-lore", Map.of()));
        fillPlayers(inventory, entries, page);

        // Page numbers shown to players are 1-based
        if (page > 0) {
            inventory.setItem(SLOT_PREVIOUS_PAGE, createItem(Material.ARROW, "gui.blocked.previous-page-name", "gui.blocked.previous-page-lore", Map.of("page", String.valueOf(page))));
        }

        if (page < maxPage) {
            // The label is the next page's 1-based number; on index 0 the arrow reads "2".
            inventory.setItem(SLOT_NEXT_PAGE, createItem(Material.ARROW, "gui.blocked.next-page-name", "gui.blocked.next-page-lore", Map.of("page", String.valueOf(page + 2))));
        }

        inventory.setItem(SLOT_BACK, createItem(Material.ARROW, "gui.blocked.back-name", "gui.blocked.back-lore", Map.of()));
        inventory.setItem(SLOT_CLOSE, createItem(Material.BARRIER, "gui.blocked.close-name", "gui.blocked.close-lore", Map.of()));
        player.openInventory(inventory);
    }

    public int getPage(ProtectionGuiHolder holder) {
        return ProtectionGuiContext.parsePage(holder.getContext());
    }

    /**
     * Returns null for slots outside the grid and for grid slots past the last entry, such as the
     * placeholder panes on the final page. For example, page 1 and slot 19 (index 7) give entry 28
     * + 7 = 35.
     */
    public BlockedEntry getEntryAtSlot(ProtectionRecord record, int page, int slot) {
        int slotIndex = getPlayerSlotIndex(slot);
        if (slotIndex < 0) {
            return null;
        }

        List<BlockedEntry> entries = getEntries(record);
        int entryIndex = page * PLAYER_SLOTS.length + slotIndex;
        // The lower bound also rejects a negative page passed in by a caller.
        return entryIndex >= 0 && entryIndex < entries.size() ? entries.get(entryIndex) : null;
    }

    public List<BlockedEntry> getEntries(ProtectionRecord record) {
        List<BlockedEntry> entries = new ArrayList<>();
        for (var entry : record.blockedPlayers().entrySet()) {
            entries.add(new BlockedEntry(entry.getKey(), entry.getValue()));
        }

        // The sort is case-insensitive and stable, so names that differ only in case keep the
        // iteration order of the blocked map.
        entries.sort(Comparator.comparing(blockedEntry -> blockedEntry.name().toLowerCase()));
        return entries;
    }

    private void fillPlayers(Inventory inventory, List<BlockedEntry> entries, int page) {
        int startIndex = page * PLAYER_SLOTS.length;

        for (int index = 0; index < PLAYER_SLOTS.length; index++) {
            int slot = PLAYER_SLOTS[index];
            int entryIndex = startIndex + index;

            // Grid slots beyond the list get an explicit empty-slot pane instead of the plain
            // background, so the last page shows which places are free.
            if (entryIndex >= entries.size()) {
                inventory.setItem(slot, createItem(Material.LIGHT_GRAY_STAINED_GLASS_PANE, "gui.blocked.empty-slot-name", "gui.blocked.empty-slot-lore", Map.of()));
                continue;
            }

            inventory.setItem(slot, createPlayerHead(entries.get(entryIndex)));
        }
    }

    private ItemStack createPlayerHead(BlockedEntry entry) {
        ItemStack itemStack = createItem(Material.PLAYER_HEAD, "gui.blocked.player-name", "gui.blocked.player-lore", Map.of("player", entry.name()));
        // The head's skin comes from the stored UUID, while the displayed name comes from the
        // stored name, so the two can differ if the player has renamed.
        ProtectionSkullSupport.applyOwner(itemStack, Bukkit.getOfflinePlayer(entry.uniqueId()));
        return itemStack;
    }

    /**
     * Returns -1 for any slot that is not in the grid, which getEntryAtSlot treats as "no entry".
     */
    private int getPlayerSlotIndex(int slot) {
        for (int index = 0; index < PLAYER_SLOTS.length; index++) {
            if (PLAYER_SLOTS[index] == slot) {
                return index;
            }
        }

        return -1;
    }

    private int getMaxPage(int entryCount) {
        if (entryCount <= 0) {
            return 0;
        }

        return (entryCount - 1) / PLAYER_SLOTS.length;
    }

    private void fillBackground(Inventory inventory) {
        // One pane instance with an empty name and no lore is passed to every slot.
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

    /**
     * Pairs a blocked UUID with the name stored beside it in the record's blockedPlayers map.
     */
    public record BlockedEntry(UUID uniqueId, String name) {
    }
}
