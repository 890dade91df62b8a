/*
 * Gives protection stones to players. It looks the type up by id in the registry, builds the stack
 * through the shared item factory, and adds the stack to the player's inventory.
 */
package com.zendeto.lederprotections.stone;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionType;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class ProtectionStoneService {

    /**
     * Upper bound that giveStone applies to every request.
     */
    public static final int MAX_GIVE_AMOUNT = 64;

    private final LederProtections plugin;
    private final ProtectionStoneItemFactory itemFactory;

    public ProtectionStoneService(LederProtections plugin, ProtectionStoneItemFactory itemFactory) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.itemFactory = Objects.requireNonNull(itemFactory, "itemFactory");
    }

    /**
     * Returns false only when the id is not registered; otherwise returns true, even when some or
     * all items had to be dropped. The amount is clamped to 1..64, so 0 becomes 1 and 200 becomes
     * 64.
     */
    public boolean giveStone(Player player, String typeId, int amount) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(typeId, "typeId");

        Optional<ProtectionType> optionalType = plugin.getProtectionTypeRegistry().getById(typeId);

        if (optionalType.isEmpty()) {
            return false;
        }

        int safeAmount = Math.max(1, Math.min(MAX_GIVE_AMOUNT, amount));

        ItemStack itemStack = itemFactory.createItem(optionalType.get(), safeAmount);
        // addItem returns the portions that did not fit, and the map is empty when everything fit.
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(itemStack);

        // Items that don't fit in the inventory are dropped at the player's feet
        for (ItemStack leftover : leftovers.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }

        return true;
    }

    public ProtectionStoneItemFactory getItemFactory() {
        return itemFactory;
    }
}
