/*
 * Shows a paged six-row list of a protection's co-owners and members as player heads. getEntries
 * merges both maps into one list, co-owners first and then by lower-cased name. open clamps the
 * requested page, fills 28 inner slots with that page's entries or empty-slot panes, and shows the
 * previous and next arrows only when such a page exists. The page shown is stored in the holder
 * context and read back by getPage. getEntryAtSlot rebuilds the sorted list to map a clicked slot
 * to an entry, so it matches what was drawn only while the record's maps stay unchanged.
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

public final class ProtectionMembersGui {

    public static final String GUI_ID = "members-management";
    public static final int SLOT_INSTRUCTIONS = 4;
    /**
     * Bottom row runs 45 to 53: previous page sits bottom-left, back in the middle, close next to
     * it, next page bottom-right.
     */
    public static final int SLOT_PREVIOUS_PAGE = 45;
    public static final int SLOT_BACK = 49;
    public static final int SLOT_CLOSE = 50;
    public static final int SLOT_NEXT_PAGE = 53;

    private static final int SIZE = 54;
    /**
     * Columns 2 to 8 of rows two to five, 28 slots, leaving a border of background; each page
     * holds at most 28 entries.
     */
    private static final int[] PLAYER_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    private final LederProtections plugin;

    public ProtectionMembersGui(final LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void open(final Player player, final ProtectionRecord record) {
        // Opens the first page (index 0).
        open(player, record, 0);
    }

    public void open(final Player player, final ProtectionRecord record, final int requestedPage) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(record, "record");

        final List<MemberEntry> entries = getEntries(record);
        final int maxPage = getMaxPage(entries.size());
        // Clamps into 0..maxPage: with 30 entries maxPage is 1, so a request for 5 shows page 1
        // and a request for -2 shows page 0.
        final int page = Math.max(0, Math.min(requestedPage, maxPage));

        final ProtectionGuiHolder holder = new ProtectionGuiHolder(GUI_ID, record, ProtectionGuiContext.page(page));
        final Inventory inventory = Bukkit.createInventory(
                holder,
                SIZE,
                plugin.getLanguageService().getText("gui.members.title", Map.of("name", record.displayName()))
        );

        fillBackground(inventory);
        inventory.setItem(SLOT_INSTRUCTIONS, createItem(Material.WRITABLE_BOOK, "gui.members.instructions-name", "gui.members.instructions-lore", Map.of()));
        fillPlayers(inventory, entries, page);

        // Page labels are one-based: on index 1 the previous arrow says "1" (index 0 plus one),
        // and the next arrow says page + 2, here "3".
        if (page > 0) {
            inventory.setItem(SLOT_PREVIOUS_PAGE, createItem(Material.ARROW, "gui.members.previous-page-name", "gui.members.previous-page-lore", Map.of("page", String.valueOf(page))));
        }
        if (page < maxPage) {
            inventory.setItem(SLOT_NEXT_PAGE, createItem(Material.ARROW, "gui.members.next-page-name", "gui.members.next-page-lore", Map.of("page", String.valueOf(page + 2))));
        }

        inventory.setItem(SLOT_BACK, createItem(Material.ARROW, "gui.members.back-name", "gui.members.back-lore", Map.of()));
        inventory.setItem(SLOT_CLOSE, createItem(Material.BARRIER, "gui.members.close-name", "gui.members.close-lore", Map.of()));

        player.openInventory(inventory);
    }

    /**
     * Returns null for slots outside the player grid and for grid slots past the last entry.
     * Example: page 1, slot 19 gives grid index 7 and entry index 28 + 7 = 35.
     */
    public MemberEntry getEntryAtSlot(final ProtectionRecord record, final int page, final int slot) {
        final int slotIndex = getPlayerSlotIndex(slot);
        if (slotIndex < 0) {
            return null;
        }

        final List<MemberEntry> entries = getEntries(record);
        final int entryIndex = page * PLAYER_SLOTS.length + slotIndex;
        // The negative check only matters when a negative page is passed in.
        if (entryIndex < 0 || entryIndex >= entries.size()) {
            return null;
        }
        return entries.get(entryIndex);
    }

    /**
     * Reads back the page index that open stored in the holder context.
     */
    public int getPage(final ProtectionGuiHolder holder) {
        return ProtectionGuiContext.parsePage(holder.getContext());
    }

    /**
     * Zero-based index of the last page: 0 or 28 entries give 0, 29 entries give 1, 57 give 2.
     */
    private int getMaxPage(final int entryCount) {
        // With no entries a single page still exists, so the screen opens with only empty-slot
        // panes.
        if (entryCount <= 0) {
            return 0;
        }
        return (entryCount - 1) / PLAYER_SLOTS.length;
    }

    private void fillPlayers(final Inventory inventory, final List<MemberEntry> entries, final int page) {
        // Entries at page * 28 onward fill the grid in slot order; grid positions past the end of
        // the list get an empty-slot pane.
        final int startIndex = page * PLAYER_SLOTS.length;
        for (int index = 0; index < PLAYER_SLOTS.length; index++) {
            final int slot = PLAYER_SLOTS[index];
            final int entryIndex = startIndex + index;
            if (entryIndex >= entries.size()) {
                inventory.setItem(slot, createItem(
                        Material.LIGHT_GRAY_STAINED_GLASS_PANE,
                        "gui.members.empty-slot-name",
                        "gui.members.empty-slot-lore",
                        Map.of()
                ));
                continue;
            }

            inventory.setItem(slot, createPlayerHead(entries.get(entryIndex)));
        }
    }

    /**
     * Resolves the role label from the entry's role, builds the head item, then applies the skin
     * from the entry's UUID.
     */
    private ItemStack createPlayerHead(final MemberEntry entry) {
        final String role = plugin.getLanguageService().getRaw(
                entry.role() == MemberRole.CO_OWNER ? "gui.members.role-coowner" : "gui.members.role-member"
        );
        final ItemStack itemStack = createItem(
                Material.PLAYER_HEAD,
                "gui.members.player-name",
                "gui.members.player-lore",
                Map.of(
                        "player", entry.name(),
                        "role", role
                )
        );
        ProtectionSkullSupport.applyOwner(itemStack, Bukkit.getOfflinePlayer(entry.uniqueId()));
        return itemStack;
    }

    /**
     * Builds a new list on every call, so callers may modify it freely. A UUID present in both
     * maps appears twice, once per role.
     */
    public List<MemberEntry> getEntries(final ProtectionRecord record) {
        final List<MemberEntry> entries = new ArrayList<>();
        for (final Map.Entry<UUID, String> entry : record.coOwners().entrySet()) {
            entries.add(new MemberEntry(entry.getKey(), entry.getValue(), MemberRole.CO_OWNER));
        }
        for (final Map.Entry<UUID, String> entry : record.members().entrySet()) {
            entries.add(new MemberEntry(entry.getKey(), entry.getValue(), MemberRole.MEMBER));
        }

        // Enum comparison follows declaration order, so all co-owners come before members; within
        // a role, names compare after toLowerCase, which uses the default locale. A null name
        // would make this sort throw.
        entries.sort(Comparator.comparing(MemberEntry::role).thenComparing(memberEntry -> memberEntry.name().toLowerCase()));
        return entries;
    }

    private int getPlayerSlotIndex(final int slot) {
        for (int index = 0; index < PLAYER_SLOTS.length; index++) {
            if (PLAYER_SLOTS[index] == slot) {
                return index;
            }
        }
        return -1;
    }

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

    /**
     * One row of the list: the player's UUID, the stored name and which map it came from.
     */
    public record MemberEntry(UUID uniqueId, String name, MemberRole role) {
    }

    /**
     * Declaration order is the sort order in getEntries; swapping the constants would list members
     * first.
     */
    public enum MemberRole {
        CO_OWNER,
        MEMBER
    }
}
