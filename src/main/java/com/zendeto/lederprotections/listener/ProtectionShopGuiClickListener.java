/*
 * Handles clicks in the protection-stone shop, which has two screens. On the main list, clicking a
 * stone opens a confirm screen; on the confirm screen, the confirm slot buys one stone. Every
 * click on either screen is cancelled and the inventory refreshed before anything else, so no item
 * can be taken out. A purchase re-checks the shop switches and permissions, makes sure the stone
 * fits, charges through the economy service, then delivers the item, refunding if delivery fails.
 * A per-player lock stops a double click from buying twice.
 */
package com.zendeto.lederprotections.listener;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.economy.ProtectionEconomyService;
import com.zendeto.lederprotections.gui.ProtectionGuiSecurity;
import com.zendeto.lederprotections.gui.ProtectionShopGui;
import com.zendeto.lederprotections.gui.ProtectionShopGuiHolder;
import com.zendeto.lederprotections.protection.ProtectionType;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public final class ProtectionShopGuiClickListener implements Listener {

    private static final String ADMIN_PERMISSION = "lederprotections.admin";
    private static final String SHOP_PERMISSION = "lederprotections.shop";
    private static final long PURCHASE_CLICK_LOCK_MILLIS = 750L;

    private final LederProtections plugin;
    private final ProtectionShopGui shopGui;
    /**
     * Maps a player id to the time their lock expires. Expired entries are purged on every
     * purchase attempt, so entries for players who have left do not pile up.
     */
    private final Map<UUID, Long> purchaseClickLocks = new HashMap<>();

    public ProtectionShopGuiClickListener(LederProtections plugin, ProtectionShopGui shopGui) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.shopGui = Objects.requireNonNull(shopGui, "shopGui");
    }

    /**
     * Because cancelled clicks are not ignored, the menu is still locked down even after another
     * plugin has cancelled the click.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryClick(InventoryClickEvent event) {
        // The holder type is what identifies a shop screen; clicks in any other inventory are left
        // alone.
        if (!(event.getView().getTopInventory().getHolder() instanceof ProtectionShopGuiHolder shopHolder)) {
            return;
        }

        // Runs before the player and click-type checks, so even clicks that are ignored afterwards
        // never move items.
        ProtectionGuiSecurity.cancelAndRefresh(event, plugin);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        if (!ProtectionGuiSecurity.canProcessMenuClick(event)) {
            return;
        }

        if (shopHolder.isGui(ProtectionShopGui.MAIN_GUI_ID)) {
            handleMainClick(player, event.getRawSlot(), event.getCurrentItem());
            return;
        }

        if (shopHolder.isGui(ProtectionShopGui.CONFIRM_GUI_ID)) {
            handleConfirmClick(player, shopHolder, event.getRawSlot());
        }
    }

    private void handleMainClick(Player player, int slot, ItemStack itemStack) {
        if (shopGui.isCloseSlot(slot)) {
            player.closeInventory();
            return;
        }

        // Clicks on filler or empty slots yield no type id and are ignored.
        String typeId = plugin.getProtectionStoneItemFactory().getProtectionTypeId(itemStack);

        if (typeId == null) {
            return;
        }

        Optional<ProtectionType> optionalType = plugin.getProtectionTypeRegistry().getById(typeId);

        if (optionalType.isEmpty()) {
            plugin.getLanguageService().send(player, "messages.shop.type-missing");
            return;
        }

        ProtectionType type = optionalType.get();

        // These checks run again in buy because the confirm screen can stay open while the config
        // or permissions change.
        if (!canUseShop(player, true)) {
            return;
        }

        if (!type.shopEnabled()) {
            plugin.getLanguageService().send(player, "messages.shop.type-disabled");
            return;
        }

        // Either the type's own permission or the admin node is enough.
        if (!player.hasPermission(type.permission()) && !player.hasPermission(ADMIN_PERMISSION)) {
            plugin.getLanguageService().send(player, "messages.shop.no-type-permission");
            return;
        }

        shopGui.openConfirm(player, type);
    }

    private void handleConfirmClick(Player player, ProtectionShopGuiHolder holder, int slot) {
        // Cancel goes back to the main list rather than closing the menu.
        if (slot == shopGui.getCancelSlot()) {
            shopGui.open(player);
            return;
        }

        if (slot != shopGui.getConfirmSlot()) {
            return;
        }

        // The type is looked up again from the id stored in the holder. A type removed after the
        // confirm screen opened is reported instead of bought.
        Optional<ProtectionType> optionalType = plugin.getProtectionTypeRegistry().getById(holder.getTypeId());

        if (optionalType.isEmpty()) {
            plugin.getLanguageService().send(player, "messages.shop.type-missing");
            player.closeInventory();
            return;
        }

        buy(player, optionalType.get());
    }

    private void buy(Player player, ProtectionType type) {
        // The lock is taken before any other check, so even a click that a later check rejects
        // holds the lock for 750 ms.
        if (!tryClaimPurchaseClickLock(player)) {
            return;
        }

        if (!canUseShop(player, true)) {
            return;
        }

        if (!type.shopEnabled()) {
            plugin.getLanguageService().send(player, "messages.shop.type-disabled");
            return;
        }

        if (!player.hasPermission(type.permission()) && !player.hasPermission(ADMIN_PERMISSION)) {
            plugin.getLanguageService().send(player, "messages.shop.no-type-permission");
            return;
        }

        double cost = getFinalCost(player, type);
        ItemStack itemStack = plugin.getProtectionStoneItemFactory().createItem(type, 1);

        if (!isDeliverableShopItem(itemStack)) {
            plugin.getLogger().warning("No se pudo crear item de tienda valido para tipo de proteccion: " + type.id());
            plugin.getLanguageService().send(player, "messages.protection.invalid-stone-type");
            return;
        }

        // Room is checked before charging so that a full inventory normally costs nothing; the
        // refund path below covers delivery that still fails.
        if (!canFitItem(player, itemStack)) {
            plugin.getLanguageService().send(player, "messages.shop.inventory-full");
            return;
        }

        ProtectionEconomyService.PaymentResult paymentResult = plugin.getProtectionEconomyService()
                .charge(player, cost, ProtectionEconomyService.PaymentMessages.shop(), true);

        if (!paymentResult.success()) {
            return;
        }

        // addItem returns whatever it could not place. Since a single stone is created, any
        // leftover means nothing was delivered after payment.
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(itemStack);

        if (!leftovers.isEmpty()) {
            // The refund outcome only goes to the log; the player is told the inventory is full
            // either way.
            ProtectionEconomyService.RefundResult refundResult = plugin.getProtectionEconomyService()
                    .refund(player, paymentResult, ProtectionEconomyService.PaymentMessages.shop(), false,
                            "shop-delivery-failed " + type.id());
            plugin.getLogger().severe("No se pudo entregar una compra de tienda tras cobrar. Tipo: "
                    + type.id() + ", jugador: " + player.getName() + ", reembolso: " + refundResult.success());
            plugin.getLanguageService().send(player, "messages.shop.inventory-full");
            return;
        }

        plugin.getProtectionAuditService().shopPurchase(player, type, cost);
        plugin.getLanguageService().send(player, "messages.shop.purchased", Map.of(
                "type", type.id(),
                "cost", formatMoney(cost)));
        player.closeInventory();
    }

    private boolean tryClaimPurchaseClickLock(Player player) {
        long now = System.currentTimeMillis();
        purchaseClickLocks.entrySet().removeIf(entry -> entry.getValue() <= now);

        UUID playerId = player.getUniqueId();
        Long lockedUntil = purchaseClickLocks.get(playerId);

        if (lockedUntil != null && lockedUntil > now) {
            return false;
        }

        purchaseClickLocks.put(playerId, now + PURCHASE_CLICK_LOCK_MILLIS);
        return true;
    }

    private boolean isDeliverableShopItem(ItemStack itemStack) {
        return itemStack != null && !itemStack.getType().isAir() && itemStack.getAmount() > 0;
    }

    /**
     * Mirrors how addItem places the stone. Each empty storage slot takes a full stack of the
     * item, and each similar stack takes its free space. For example, with no empty slot but a
     * similar stack of 63 out of 64, 1 - 1 = 0, so it fits. Only storage contents are counted.
     */
    private boolean canFitItem(Player player, ItemStack itemStack) {
        int remainingAmount = itemStack.getAmount();

        for (ItemStack content : player.getInventory().getStorageContents()) {
            if (content == null || content.getType().isAir()) {
                remainingAmount -= itemStack.getMaxStackSize();
            } else if (content.isSimilar(itemStack)) {
                remainingAmount -= Math.max(0, content.getMaxStackSize() - content.getAmount());
            }

            if (remainingAmount <= 0) {
                return true;
            }
        }

        return false;
    }

    private boolean canUseShop(Player player, boolean sendMessage) {
        if (!plugin.getConfigValidationService().getBoolean("shop.enabled", true)
                || !plugin.getConfigValidationService().getBoolean("shop.buy-enabled", true)) {
            if (sendMessage) {
                plugin.getLanguageService().send(player, "messages.shop.disabled");
            }

            return false;
        }

        if (!player.hasPermission(SHOP_PERMISSION) && !player.hasPermission(ADMIN_PERMISSION)) {
            if (sendMessage) {
                plugin.getLanguageService().send(player, "messages.shop.no-permission");
            }

            return false;
        }

        return true;
    }

    /**
     * With shop.admin-bypass-cost on, admins pay 0. The charge call and the audit entry then both
     * receive 0.
     */
    private double getFinalCost(Player player, ProtectionType type) {
        if (plugin.getConfigValidationService().getBoolean("shop.admin-bypass-cost", false)
                && player.hasPermission(ADMIN_PERMISSION)) {
            return 0.0D;
        }

        return type.price();
    }

    private String formatMoney(double amount) {
        return plugin.getProtectionEconomyService().format(amount);
    }

}
