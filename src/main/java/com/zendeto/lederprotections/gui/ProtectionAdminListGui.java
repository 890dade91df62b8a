/*
 * Builds and reads back a paged, filterable, sortable admin inventory that lists every protection
 * record. open loads all records from the repository, sorts them by the view's sort mode, filters
 * them by query, owner, world and type, clamps the page, and lays out up to 28 records per page
 * plus control items. The whole view state (page, sort, filters) is serialized into the holder's
 * context string. Later calls to getView or getProtectionAtSlot decode it and rebuild the same
 * sorted, filtered list to map a slot back to a record. Because that list is recomputed on every
 * lookup, repository changes between opening and clicking can shift which record a slot resolves
 * to.
 */
package com.zendeto.lederprotections.gui;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionBounds;
import com.zendeto.lederprotections.protection.ProtectionRecord;
import com.zendeto.lederprotections.protection.ProtectionType;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class ProtectionAdminListGui {

    /**
     * Identifier stored in every holder this class creates.
     */
    public static final String GUI_ID = "admin-protection-list";

    /**
     * Control slots in a 54-slot inventory of six rows of nine: slot 4 is the middle of the top
     * row, and 45 through 53 make up the bottom row.
     */
    public static final int SLOT_INFO = 4;
    public static final int SLOT_PREVIOUS_PAGE = 45;
    public static final int SLOT_SORT = 47;
    public static final int SLOT_PLAYER_LIST = 48;
    public static final int SLOT_CLOSE = 49;
    public static final int SLOT_CLEAR_FILTER = 50;
    public static final int SLOT_NEXT_PAGE = 53;

    private static final int SIZE = 54;
    /**
     * Marks a context string as this class's format; decodeContext returns the empty view for any
     * context lacking this prefix.
     */
    private static final String CONTEXT_PREFIX = "adminv1;";
    /**
     * Applied after converting epoch millis to the server's default time zone in formatCreatedAt.
     */
    private static final DateTimeFormatter CREATED_AT_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /**
     * The 28 record slots are columns 1 to 7 of rows 1 to 4, which leaves a one-slot border. Array
     * order is record order on a page: index 0 is slot 10 and index 7 is slot 19.
     */
    private static final int[] PROTECTION_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    private final LederProtections plugin;

    public ProtectionAdminListGui(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void open(Player player) {
        open(player, AdminListView.empty());
    }

    public void open(Player player, int requestedPage) {
        // withPage clamps a negative requested page to 0 before open clamps the upper bound.
        open(player, AdminListView.empty().withPage(requestedPage));
    }

    public void open(Player player, AdminListView requestedView) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(requestedView, "requestedView");

        List<ProtectionRecord> allRecords = getAllProtections(requestedView.sortMode);
        List<ProtectionRecord> filteredRecords = filterProtections(allRecords, requestedView);
        int maxPage = getMaxPage(filteredRecords.size());
        // Clamps the page to the last page that has records. For example, with 30 filtered records
        // maxPage is (30 - 1) / 28 = 1, so a requested page 5 becomes 1; an empty list gives
        // maxPage 0.
        AdminListView view = requestedView.withPage(Math.max(0, Math.min(requestedView.page, maxPage)));

        // The clamped view is encoded into the holder's context, which is the only place the page,
        // sort and filters survive for later slot lookups.
        ProtectionGuiHolder holder = new ProtectionGuiHolder(GUI_ID, createDummyRecord(), encodeContext(view));
        Inventory inventory = Bukkit.createInventory(holder, SIZE, plugin.getLanguageService().getText("gui.admin-list.title"));
        // Every slot gets a gray pane first, so any control skipped below (for example previous
        // page on page 0) stays a plain background pane.
        fillBackground(inventory);

        // Page numbers shown to the player are 1-based, while view.page is 0-based.
        inventory.setItem(SLOT_INFO, createItem(
                Material.COMPASS,
                "gui.admin-list.info-name",
                "gui.admin-list.info-lore",
                Map.of(
                        "count", String.valueOf(filteredRecords.size()),
                        "total", String.valueOf(allRecords.size()),
                        "filter", describeFilter(view),
                        "sort", describeSortMode(view.sortMode),
                        "page", String.valueOf(view.page + 1),
                        "max_page", String.valueOf(maxPage + 1)
                )
        ));

        fillProtections(inventory, filteredRecords, view.page);

        // The placeholder is view.page itself because that equals the 1-based number of the
        // previous page; on index 2 (shown as page 3) the button names page 2.
        if (view.page > 0) {
            inventory.setItem(SLOT_PREVIOUS_PAGE, createItem(
                    Material.ARROW,
                    "gui.admin-list.previous-page-name",
                    "gui.admin-list.previous-page-lore",
                    Map.of("page", String.valueOf(view.page))
            ));
        }

        inventory.setItem(SLOT_SORT, createItem(
                Material.HOPPER,
                "gui.admin-list.sort-name",
                "gui.admin-list.sort-lore",
                Map.of("sort", describeSortMode(view.sortMode))
        ));
        inventory.setItem(SLOT_PLAYER_LIST, createViewerHead(player));
        inventory.setItem(SLOT_CLOSE, createItem(
                Material.BARRIER,
                "gui.admin-list.close-name",
                "gui.admin-list.close-lore",
                Map.of()
        ));

        if (view.hasAnyFilter()) {
            inventory.setItem(SLOT_CLEAR_FILTER, createItem(
                    Material.REDSTONE,
                    "gui.admin-list.clear-filter-name",
                    "gui.admin-list.clear-filter-lore",
                    Map.of()
            ));
        }

        // view.page + 2 is the 1-based number of the next page; on index 0 the button names page
        // 2.
        if (view.page < maxPage) {
            inventory.setItem(SLOT_NEXT_PAGE, createItem(
                    Material.ARROW,
                    "gui.admin-list.next-page-name",
                    "gui.admin-list.next-page-lore",
                    Map.of("page", String.valueOf(view.page + 2))
            ));
        }

        player.openInventory(inventory);
    }

    /**
     * Parses "key:value" tokens into a view that always starts at page 0. Keys are lowercased and
     * values trimmed, and a later duplicate key overwrites an earlier one. A token with no colon,
     * a leading colon, or an unknown key goes into free search whole. For example, ["owner:abc",
     * "spawn", "area", "sort:newest"] gives owner "abc", query "spawn area" and sort NEWEST.
     */
    public AdminListView createViewFromArguments(String[] args, int startIndex) {
        String query = "";
        String owner = "";
        String world = "";
        String type = "";
        SortMode sortMode = SortMode.OWNER;
        List<String> freeSearch = new ArrayList<>();

        // A negative startIndex is treated as 0.
        for (int index = Math.max(0, startIndex); index < args.length; index++) {
            String argument = args[index];
            int separatorIndex = argument.indexOf(':');
            if (separatorIndex <= 0) {
                freeSearch.add(argument);
                continue;
            }

            String key = argument.substring(0, separatorIndex).toLowerCase(Locale.ROOT);
            String value = argument.substring(separatorIndex + 1).trim();
            switch (key) {
                case "owner", "dueno", "dueño" -> owner = value;
                case "world", "mundo" -> world = value;
                case "type", "tipo" -> type = value;
                case "id", "name", "nombre", "query", "q" -> query = value;
                // An unrecognized sort value falls back to OWNER through fromText.
                case "sort", "orden" -> sortMode = SortMode.fromText(value);
                default -> freeSearch.add(argument);
            }
        }

        // Free-text arguments take precedence over an explicit query key
        if (!freeSearch.isEmpty()) {
            query = String.join(" ", freeSearch).trim();
        }

        // safe turns blank values into "" and trims the rest, so hasAnyFilter sees whitespace-only
        // input as no filter.
        return new AdminListView(0, safe(query), safe(owner), safe(world), safe(type), sortMode);
    }

    /**
     * Rebuilds the list exactly as open did, from the sort and filters decoded from the holder,
     * then maps the slot to a record index. For example, page 1 and slot 19 (slot index 7) give
     * record index 1 * 28 + 7 = 35. Non-record slots return empty.
     */
    public Optional<ProtectionRecord> getProtectionAtSlot(ProtectionGuiHolder holder, int slot) {
        int slotIndex = getProtectionSlotIndex(slot);
        if (slotIndex < 0) {
            return Optional.empty();
        }

        AdminListView view = getView(holder);
        List<ProtectionRecord> records = filterProtections(getAllProtections(view.sortMode), view);
        int recordIndex = view.page * PROTECTION_SLOTS.length + slotIndex;
        // The negative check covers a view built directly through the record constructor, which
        // does not clamp the page, and index overflow from a very large page.
        if (recordIndex < 0 || recordIndex >= records.size()) {
            return Optional.empty();
        }

        return Optional.of(records.get(recordIndex));
    }

    /**
     * Looks up a slot with no filters and the default OWNER sort. The temporary holder it builds
     * also queries the repository through createDummyRecord.
     */
    public Optional<ProtectionRecord> getProtectionAtSlot(int page, int slot) {
        return getProtectionAtSlot(
                new ProtectionGuiHolder(GUI_ID, createDummyRecord(), encodeContext(AdminListView.empty().withPage(page))),
                slot
        );
    }

    public int getPage(ProtectionGuiHolder holder) {
        return getView(holder).page;
    }

    /**
     * A null holder yields the default view: page 0, no filters, OWNER sort.
     */
    public AdminListView getView(ProtectionGuiHolder holder) {
        if (holder == null) {
            return AdminListView.empty();
        }

        // The view state is carried in the holder's context field
        return decodeContext(holder.getContext());
    }

    private List<ProtectionRecord> getAllProtections(SortMode sortMode) {
        // Sorting is done on this copy, not on the list returned by findAll.
        List<ProtectionRecord> records = new ArrayList<>(plugin.getProtectionRepository().findAll());
        records.sort(sortMode.comparator());
        return records;
    }

    /**
     * Every filter must match, and the stream keeps the sorted order of the input list.
     */
    private List<ProtectionRecord> filterProtections(List<ProtectionRecord> records, AdminListView view) {
        return records.stream()
                .filter(record -> matchesQuery(record, view.query))
                .filter(record -> matchesContains(record.ownerName(), view.owner))
                .filter(record -> matchesContains(record.worldName(), view.world))
                .filter(record -> matchesContains(record.typeId(), view.type))
                .toList();
    }

    /**
     * Matches the query case-insensitively as a substring of any of seven fields. Coordinates and
     * size are joined with spaces, so a query "100 64" matches a stone at 100 64 -200.
     */
    private boolean matchesQuery(ProtectionRecord record, String query) {
        if (query == null || query.isBlank()) {
            return true;
        }

        String normalizedQuery = normalize(query);
        ProtectionBounds bounds = record.bounds();
        String coordinates = record.stoneX() + " " + record.stoneY() + " " + record.stoneZ();
        String size = bounds.sizeX() + " " + bounds.sizeY() + " " + bounds.sizeZ();
        return normalize(record.displayName()).contains(normalizedQuery)
                || normalize(record.id()).contains(normalizedQuery)
                || normalize(record.ownerName()).contains(normalizedQuery)
                || normalize(record.worldName()).contains(normalizedQuery)
                || normalize(record.typeId()).contains(normalizedQuery)
                || normalize(coordinates).contains(normalizedQuery)
                || normalize(size).contains(normalizedQuery);
    }

    private boolean matchesContains(String value, String filter) {
        // A blank filter matches everything; a null value normalizes to "" and so fails any
        // non-blank filter.
        return filter == null || filter.isBlank() || normalize(value).contains(normalize(filter));
    }

    private void fillProtections(Inventory inventory, List<ProtectionRecord> records, int page) {
        // Records for page p start at p * 28; slots past the end of the list get a light gray
        // "empty" pane rather than the darker background.
        int startIndex = page * PROTECTION_SLOTS.length;

        for (int index = 0; index < PROTECTION_SLOTS.length; index++) {
            int slot = PROTECTION_SLOTS[index];
            int recordIndex = startIndex + index;

            if (recordIndex >= records.size()) {
                inventory.setItem(slot, createItem(
                        Material.LIGHT_GRAY_STAINED_GLASS_PANE,
                        "gui.admin-list.empty-slot-name",
                        "gui.admin-list.empty-slot-lore",
                        Map.of()
                ));
                continue;
            }

            inventory.setItem(slot, createProtectionItem(records.get(recordIndex)));
        }
    }

    private ItemStack createViewerHead(Player player) {
        ItemStack itemStack = createItem(
                Material.PLAYER_HEAD,
                "gui.admin-list.player-list-name",
                "gui.admin-list.player-list-lore",
                Map.of()
        );
        ProtectionSkullSupport.applyOwner(itemStack, player);
        return itemStack;
    }

    private ItemStack createProtectionItem(ProtectionRecord record) {
        ProtectionBounds bounds = record.bounds();
        // Uses the registered type's material, or emerald ore when the type id is not registered.
        Material material = plugin.getProtectionTypeRegistry()
                .getById(record.typeId())
                .map(ProtectionType::material)
                .orElse(Material.EMERALD_ORE);
        return createItem(
                material,
                "gui.admin-list.protection-name",
                "gui.admin-list.protection-lore",
                Map.ofEntries(
                        Map.entry("name", record.displayName()),
                        Map.entry("id", record.id()),
                        Map.entry("owner", record.ownerName()),
                        Map.entry("type", record.typeId()),
                        Map.entry("world", record.worldName()),
                        Map.entry("x", String.valueOf(record.stoneX())),
                        Map.entry("y", String.valueOf(record.stoneY())),
                        Map.entry("z", String.valueOf(record.stoneZ())),
                        Map.entry("size_x", String.valueOf(bounds.sizeX())),
                        Map.entry("size_y", String.valueOf(bounds.sizeY())),
                        Map.entry("size_z", String.valueOf(bounds.sizeZ())),
                        Map.entry("coowners", String.valueOf(record.coOwners().size())),
                        Map.entry("members", String.valueOf(record.members().size())),
                        Map.entry("blocked", String.valueOf(record.blockedPlayers().size())),
                        Map.entry("created_at", formatCreatedAt(record.createdAt()))
                )
        );
    }

    private String formatCreatedAt(long createdAt) {
        // A zero or negative timestamp is shown as the translated "unknown" text instead of a 1970
        // date.
        if (createdAt <= 0L) {
            return plugin.getLanguageService().getText("gui.admin-list.created-unknown");
        }

        return Instant.ofEpochMilli(createdAt)
                .atZone(ZoneId.systemDefault())
                .format(CREATED_AT_FORMATTER);
    }

    /**
     * Joins translated "label=value" parts in the fixed order query, owner, world, type; the
     * record's own describeFilter produces the untranslated equivalent.
     */
    private String describeFilter(AdminListView view) {
        if (!view.hasAnyFilter()) {
            return plugin.getLanguageService().getText("gui.admin-list.filter-none");
        }

        List<String> parts = new ArrayList<>();
        if (!view.query.isBlank()) {
            parts.add(formatFilterPart("gui.admin-list.filter-query", view.query));
        }
        if (!view.owner.isBlank()) {
            parts.add(formatFilterPart("gui.admin-list.filter-owner", view.owner));
        }
        if (!view.world.isBlank()) {
            parts.add(formatFilterPart("gui.admin-list.filter-world", view.world));
        }
        if (!view.type.isBlank()) {
            parts.add(formatFilterPart("gui.admin-list.filter-type", view.type));
        }

        return String.join(", ", parts);
    }

    private String formatFilterPart(String labelPath, String value) {
        return plugin.getLanguageService().getText(labelPath) + "=" + value;
    }

    private String describeSortMode(SortMode sortMode) {
        // Builds the language key from the lowercase enum name, for example
        // "gui.admin-list.sort-mode.newest".
        return plugin.getLanguageService().getText("gui.admin-list.sort-mode." + sortMode.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Returns the 0-based index of the last page: 28 records give 0, 29 give 1, and 0 records also
     * give 0, so an empty list still has one page.
     */
    private int getMaxPage(int count) {
        if (count <= 0) {
            return 0;
        }

        return (count - 1) / PROTECTION_SLOTS.length;
    }

    /**
     * Returns -1 for control and background slots, which getProtectionAtSlot treats as "no
     * record".
     */
    private int getProtectionSlotIndex(int slot) {
        for (int index = 0; index < PROTECTION_SLOTS.length; index++) {
            if (PROTECTION_SLOTS[index] == slot) {
                return index;
            }
        }

        return -1;
    }

    private void fillBackground(Inventory inventory) {
        ItemStack background = ProtectionGuiItems.raw(Material.GRAY_STAINED_GLASS_PANE, "", List.of());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, background);
        }
    }

    private ItemStack createItem(Material material, String namePath, String lorePath, Map<String, String> placeholders) {
        return ProtectionGuiItems.translated(plugin, material, namePath, lorePath, placeholders);
    }

    // The holder needs a record; use any existing one or a placeholder when none exist
    private ProtectionRecord createDummyRecord() {
        // Any record works here because the view is always read from the context string and never
        // from this record; the placeholder is built only when the repository is empty.
        return plugin.getProtectionRepository().findAll().stream()
                .findFirst()
                .orElseGet(() -> new ProtectionRecord(
                        "__admin_list__",
                        "__admin_list__",
                        "__admin_list__",
                        "__admin_list__",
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

    /**
     * Produces "adminv1;page=2;sort=NAME;query=...;owner=;world=;type=". Text values are URL-safe
     * Base64 without padding, so they contain neither ';' nor '=' and cannot break the split in
     * decodeContext. Blank values become empty.
     */
    private String encodeContext(AdminListView view) {
        return CONTEXT_PREFIX
                + "page=" + view.page
                + ";sort=" + view.sortMode.name()
                + ";query=" + encode(view.query)
                + ";owner=" + encode(view.owner)
                + ";world=" + encode(view.world)
                + ";type=" + encode(view.type);
    }

    /**
     * Parts without '=' or with an empty key are skipped, unknown keys are ignored, and missing
     * keys keep their defaults. The sort value is the enum name, and fromText lowercases it, so
     * "NAME" maps back to NAME and "OWNER" reaches its OWNER default.
     */
    private AdminListView decodeContext(String context) {
        if (context == null || !context.startsWith(CONTEXT_PREFIX)) {
            return AdminListView.empty();
        }

        int page = 0;
        String query = "";
        String owner = "";
        String world = "";
        String type = "";
        SortMode sortMode = SortMode.OWNER;

        String payload = context.substring(CONTEXT_PREFIX.length());
        for (String part : payload.split(";")) {
            int separatorIndex = part.indexOf('=');
            if (separatorIndex <= 0) {
                continue;
            }

            String key = part.substring(0, separatorIndex);
            String value = part.substring(separatorIndex + 1);
            switch (key) {
                case "page" -> page = parsePage(value);
                case "sort" -> sortMode = SortMode.fromText(value);
                case "query" -> query = decode(value);
                case "owner" -> owner = decode(value);
                case "world" -> world = decode(value);
                case "type" -> type = decode(value);
                default -> {
                }
            }
        }

        return new AdminListView(page, query, owner, world, type, sortMode);
    }

    /**
     * Negative numbers become 0 and unparseable text becomes 0; open clamps a too-large page
     * afterwards.
     */
    private int parsePage(String text) {
        try {
            return Math.max(0, Integer.parseInt(text));
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    private String encode(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        return Base64.getUrlEncoder()
                .withoutPadding()
                .encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Input that is not valid Base64 decodes to "", which silently drops that filter.
     */
    private String decode(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }

        try {
            return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException exception) {
            return "";
        }
    }

    private String safe(String value) {
        return value == null || value.isBlank() ? "" : value.trim();
    }

    private String normalize(String value) {
        // Lowercasing with Locale.ROOT keeps matching the same regardless of the server's default
        // locale.
        return value == null ? "" : value.toLowerCase(Locale.ROOT).trim();
    }

    /**
     * An immutable view of page, filters and sort; each method returns a new instance. The
     * canonical constructor does not clamp the page, but withPage does.
     */
    public record AdminListView(int page, String query, String owner, String world, String type, SortMode sortMode) {

        public static AdminListView empty() {
            return new AdminListView(0, "", "", "", "", SortMode.OWNER);
        }

        public AdminListView withPage(int page) {
            return new AdminListView(Math.max(0, page), query, owner, world, type, sortMode);
        }

        /**
         * Clearing filters resets to page 0 because the old page index may not exist in the larger
         * list; the sort mode is kept.
         */
        public AdminListView clearFilters() {
            return new AdminListView(0, "", "", "", "", sortMode);
        }

        /**
         * Changing the sort also resets to page 0, since the same page index would show different
         * records.
         */
        public AdminListView nextSort() {
            return new AdminListView(0, query, owner, world, type, sortMode.next());
        }

        public boolean hasAnyFilter() {
            return !query.isBlank() || !owner.isBlank() || !world.isBlank() || !type.isBlank();
        }

        /**
         * Uses fixed English labels and "none", unlike the translated description built inside the
         * GUI.
         */
        public String describeFilter() {
            if (!hasAnyFilter()) {
                return "none";
            }

            List<String> parts = new ArrayList<>();
            if (!query.isBlank()) {
                parts.add("q=" + query);
            }
            if (!owner.isBlank()) {
                parts.add("owner=" + owner);
            }
            if (!world.isBlank()) {
                parts.add("world=" + world);
            }
            if (!type.isBlank()) {
                parts.add("type=" + type);
            }

            return String.join(", ", parts);
        }
    }

    /**
     * Declaration order matters: next cycles through the constants in this order.
     */
    public enum SortMode {
        OWNER,
        NAME,
        WORLD,
        TYPE,
        NEWEST,
        OLDEST;

        /**
         * Each mode ends with a case-insensitive id comparison, so ties resolve the same way on
         * every rebuild. That keeps slot-to-record mapping consistent between opening and
         * clicking. WORLD orders by x then z and ignores y.
         */
        public Comparator<ProtectionRecord> comparator() {
            return switch (this) {
                case OWNER -> Comparator.comparing(ProtectionRecord::ownerName, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(ProtectionRecord::displayName, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(ProtectionRecord::id, String.CASE_INSENSITIVE_ORDER);
                case NAME -> Comparator.comparing(ProtectionRecord::displayName, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(ProtectionRecord::ownerName, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(ProtectionRecord::id, String.CASE_INSENSITIVE_ORDER);
                case WORLD -> Comparator.comparing(ProtectionRecord::worldName, String.CASE_INSENSITIVE_ORDER)
                        .thenComparingInt(ProtectionRecord::stoneX)
                        .thenComparingInt(ProtectionRecord::stoneZ)
                        .thenComparing(ProtectionRecord::id, String.CASE_INSENSITIVE_ORDER);
                case TYPE -> Comparator.comparing(ProtectionRecord::typeId, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(ProtectionRecord::displayName, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(ProtectionRecord::id, String.CASE_INSENSITIVE_ORDER);
                // reversed applies only to createdAt, because it is called before thenComparing;
                // ids in a tie still sort ascending.
                case NEWEST -> Comparator.comparingLong(ProtectionRecord::createdAt)
                        .reversed()
                        .thenComparing(ProtectionRecord::id, String.CASE_INSENSITIVE_ORDER);
                case OLDEST -> Comparator.comparingLong(ProtectionRecord::createdAt)
                        .thenComparing(ProtectionRecord::id, String.CASE_INSENSITIVE_ORDER);
            };
        }

        public SortMode next() {
            SortMode[] values = values();
            // Wraps around, so OLDEST is followed by OWNER.
            return values[(ordinal() + 1) % values.length];
        }

        public String displayName() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Accepts English and Spanish aliases case-insensitively. "owner", blank, null and any
         * unknown text all give OWNER through the default branch.
         */
        public static SortMode fromText(String text) {
            if (text == null || text.isBlank()) {
                return OWNER;
            }

            return switch (text.toLowerCase(Locale.ROOT)) {
                case "name", "nombre" -> NAME;
                case "world", "mundo" -> WORLD;
                case "type", "tipo" -> TYPE;
                case "newest", "nuevo", "reciente" -> NEWEST;
                case "oldest", "antiguo" -> OLDEST;
                default -> OWNER;
            };
        }
    }
}
