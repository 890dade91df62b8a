/*
 * Builds the protection shop: a 54-slot catalogue of shop-enabled protection types and a 27-slot
 * purchase confirmation for one type, each tagged with a ProtectionShopGuiHolder. open stops with
 * a message when shop.enabled is false; otherwise it draws an info item, up to 28 type items from
 * the registry sorted by size, and a close button. openConfirm stores the chosen type's id in the
 * holder so the click handler can find it. All texts are filled from placeholder maps built here
 * from the economy service, the limit service and the type's dimensions, so prices, balances,
 * limits and availability are computed when each screen is opened.
 */
package com.zendeto.lederprotections.gui;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class ProtectionShopGui {

    /**
     * Both shop screens share ProtectionShopGuiHolder, so these ids are what tell the catalogue
     * and the confirmation apart on click.
     */
    public static final String MAIN_GUI_ID = "shop-main";

    public static final String CONFIRM_GUI_ID = "shop-confirm";

    /**
     * Top-row centre (column 4) of the catalogue.
     */
    public static final int SLOT_INFO = 4;

    /**
     * Bottom-row centre of the six-row catalogue: 45 + 4 = 49.
     */
    public static final int SLOT_CLOSE = 49;

    private static final int MAIN_SIZE = 54;

    private static final int CONFIRM_SIZE = 27;

    /**
     * Confirmation buttons sit in the middle row at 9 + 2, 9 + 4 and 9 + 6; getConfirmSlot and
     * getCancelSlot expose the outer two to the click handler.
     */
    private static final int CONFIRM_SLOT = 11;

    private static final int ITEM_SLOT = 13;

    private static final int CANCEL_SLOT = 15;

    /**
     * The inner 7×4 block of the 54-slot grid, skipping the border columns and the top and bottom
     * rows: 28 slots in all, so fillShopItems places at most 28 types.
     */
    private static final int[] SHOP_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    private final LederProtections plugin;

    public ProtectionShopGui(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void open(Player player) {
        Objects.requireNonNull(player, "player");

        // Checked before any inventory is built, passing true as the fallback for this key, so the
        // catalogue opens unless the setting is false.
        if (!plugin.getConfigValidationService().getBoolean("shop.enabled", true)) {
            plugin.getLanguageService().send(player, "messages.shop.disabled");
            return;
        }

        Inventory inventory = Bukkit.createInventory(
                new ProtectionShopGuiHolder(MAIN_GUI_ID),
                MAIN_SIZE,
                plugin.getLanguageService().getText("gui.shop.title")
        );

        fillBackground(inventory);

        // The info item uses the general placeholders only: the player's formatted balance and the
        // count of shop-enabled types.
        inventory.setItem(
                SLOT_INFO,
                createItem(
                        Material.EMERALD,
                        "gui.shop.info-name",
                        "gui.shop.info-lore",
                        createGeneralPlaceholders(player)
                )
        );

        // Runs after fillBackground so the type items and empty-slot markers replace the gray
        // panes, and before the close button is set.
        fillShopItems(player, inventory);

        inventory.setItem(
                SLOT_CLOSE,
                createItem(
                        Material.BARRIER,
                        "gui.shop.close-name",
                        "gui.shop.close-lore",
                        Map.of()
                )
        );

        player.openInventory(inventory);
    }

    public void openConfirm(Player player, ProtectionType type) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(type, "type");

        // One placeholder map is computed for the chosen type and shared by the title and both
        // buttons, so they show the same cost and balance.
        Map<String, String> placeholders = createTypePlaceholders(player, type);

        // The type id stored here is what lets the confirm click know which type is being bought.
        Inventory inventory = Bukkit.createInventory(
                new ProtectionShopGuiHolder(CONFIRM_GUI_ID, type.id()),
                CONFIRM_SIZE,
                plugin.getLanguageService().getText("gui.shop.confirm-title", placeholders)
        );

        fillBackground(inventory);

        inventory.setItem(
                CONFIRM_SLOT,
                createItem(
                        Material.LIME_STAINED_GLASS_PANE,
                        "gui.shop.confirm-name",
                        "gui.shop.confirm-lore",
                        placeholders
                )
        );

        // The centre shows the same decorated stone item as the catalogue entry for this type.
        inventory.setItem(
                ITEM_SLOT,
                createShopDisplayItem(player, type)
        );

        inventory.setItem(
                CANCEL_SLOT,
                createItem(
                        Material.RED_STAINED_GLASS_PANE,
                        "gui.shop.cancel-name",
                        "gui.shop.cancel-lore",
                        placeholders
                )
        );

        player.openInventory(inventory);
    }

    public int getConfirmSlot() {
        return CONFIRM_SLOT;
    }

    public int getCancelSlot() {
        return CANCEL_SLOT;
    }

    public boolean isCloseSlot(int slot) {
        return slot == SLOT_CLOSE;
    }

    private void fillShopItems(Player player, Inventory inventory) {
        // The registry list is fetched once per catalogue open, and its order decides which slot
        // each type gets.
        List<ProtectionType> types = plugin.getProtectionTypeRegistry().getShopEnabledTypesSortedBySize();

        // Index n shows the n-th type; once the list runs out, e.g. with 3 types, indexes 3
        // through 27 get the light gray empty-slot item instead.
        for (int index = 0; index < SHOP_SLOTS.length; index++) {
            int slot = SHOP_SLOTS[index];

            if (index >= types.size()) {
                inventory.setItem(
                        slot,
                        createItem(
                                Material.LIGHT_GRAY_STAINED_GLASS_PANE,
                                "gui.shop.empty-slot-name",
                                "gui.shop.empty-slot-lore",
                                Map.of()
                        )
                );
                continue;
            }

            inventory.setItem(slot, createShopDisplayItem(player, types.get(index)));
        }
    }

    /**
     * Starts from the real protection stone item for one unit, then appends a blank separator line
     * and the localized extra lore; placeholders are recomputed for each type, so every item
     * carries its own cost, limits and availability.
     */
    private ItemStack createShopDisplayItem(Player player, ProtectionType type) {
        ItemStack itemStack = plugin.getProtectionStoneItemFactory().createItem(type, 1);

        List<String> extraLore = new ArrayList<>();
        extraLore.add("");
        extraLore.addAll(plugin.getLanguageService().getTextList(
                "gui.shop.item-extra-lore",
                createTypePlaceholders(player, type)
        ));

        ProtectionGuiItems.appendLore(itemStack, extraLore);
        return itemStack;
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

    private Map<String, String> createGeneralPlaceholders(Player player) {
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("balance", formatMoney(getBalance(player)));
        // Counts all shop-enabled types in the registry, which can be more than the 28 slots
        // actually drawn.
        placeholders.put(
                "types",
                String.valueOf(plugin.getProtectionTypeRegistry().getShopEnabledTypesSortedBySize().size())
        );

        return placeholders;
    }

    /**
     * price is the type's configured price, while cost is what this player would pay after the
     * admin bypass and clamping in getFinalCost.
     */
    private Map<String, String> createTypePlaceholders(Player player, ProtectionType type) {
        double cost = getFinalCost(player, type);

        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("type", type.id());
        placeholders.put("price", formatMoney(type.price()));
        placeholders.put("cost", formatMoney(cost));
        placeholders.put("balance", formatMoney(getBalance(player)));
        placeholders.put("permission", type.permission());
        placeholders.put("radius_x", String.valueOf(type.radiusX()));
        placeholders.put("radius_z", String.valueOf(type.radiusZ()));
        placeholders.put("size_x", String.valueOf(type.sizeX()));
        placeholders.put("size_z", String.valueOf(type.sizeZ()));
        placeholders.put("height", getHeightText(type));
        placeholders.put("area", String.valueOf(type.horizontalArea()));
        // Current counts come from the limit service, and the maximums pass through formatLimit so
        // they render the way that service defines.
        placeholders.put(
                "current_global",
                String.valueOf(plugin.getProtectionLimitService().countGlobal(player))
        );
        placeholders.put(
                "max_global",
                plugin.getProtectionLimitService().formatLimit(
                        plugin.getProtectionLimitService().resolveGlobalLimit(player)
                )
        );
        placeholders.put(
                "current_type",
                String.valueOf(plugin.getProtectionLimitService().countType(player, type))
        );
        placeholders.put(
                "max_type",
                plugin.getProtectionLimitService().formatLimit(
                        plugin.getProtectionLimitService().resolveTypeLimit(player, type)
                )
        );
        placeholders.put(
                "available",
                getAvailabilityText(player, type)
        );

        return placeholders;
    }

    /**
     * With shop.admin-bypass-cost on and the lederprotections.admin permission the cost is 0;
     * otherwise negative prices are clamped, e.g. a price of -5 becomes 0 while 250 stays 250.
     */
    private double getFinalCost(Player player, ProtectionType type) {
        if (plugin.getConfigValidationService().getBoolean("shop.admin-bypass-cost", false)
                && player.hasPermission("lederprotections.admin")) {
            return 0.0D;
        }

        return Math.max(0.0D, type.price());
    }

    private double getBalance(Player player) {
        return plugin.getProtectionEconomyService().getBalance(player);
    }

    /**
     * Checks run in a fixed order and the first failing one chooses the text: permission (the
     * type's own or admin), then the limit service, then money.
     */
    private String getAvailabilityText(Player player, ProtectionType type) {
        if (!player.hasPermission(type.permission()) && !player.hasPermission("lederprotections.admin")) {
            return plugin.getLanguageService().getRaw("gui.shop.availability.no-permission");
        }

        if (!plugin.getProtectionLimitService().canCreateProtection(player, type).allowed()) {
            return plugin.getLanguageService().getRaw("gui.shop.availability.limit-reached");
        }

        double cost = getFinalCost(player, type);

        // The money check is skipped when the cost is 0 or the economy service reports it is not
        // available, so in those cases the item shows available.
        if (cost > 0.0D
                && plugin.getProtectionEconomyService().isAvailable()
                && plugin.getProtectionEconomyService().getBalance(player) < cost) {
            return plugin.getLanguageService().getRaw("gui.shop.availability.not-enough-money");
        }

        return plugin.getLanguageService().getRaw("gui.shop.availability.available");
    }

    /**
     * The global settings.protect-full-height flag, true when unset, takes precedence: while it is
     * on every type shows the full-height text, and sizeY appears only when both this flag and the
     * type's own flag are off.
     */
    private String getHeightText(ProtectionType type) {
        if (plugin.getConfigValidationService().getBoolean("settings.protect-full-height", true)
                || type.protectsFullHeight()) {
            return plugin.getLanguageService().getRaw("gui.common.full-height");
        }

        return String.valueOf(type.sizeY());
    }

    private String formatMoney(double amount) {
        return plugin.getProtectionEconomyService().format(amount);
    }
}
