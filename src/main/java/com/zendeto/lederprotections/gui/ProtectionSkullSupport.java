/*
 * Sets a player as the owner of a head item and reports whether that worked. It returns false when
 * owner is null, when the item's meta is not SkullMeta, or when setting the owner throws a runtime
 * exception or a linkage error, so callers get a boolean instead of an exception.
 */
package com.zendeto.lederprotections.gui;

import java.util.Objects;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

final class ProtectionSkullSupport {

    private ProtectionSkullSupport() {
        throw new IllegalStateException("Utility class");
    }

    static boolean applyOwner(ItemStack itemStack, OfflinePlayer owner) {
        Objects.requireNonNull(itemStack, "itemStack");

        if (owner == null) {
            return false;
        }

        ItemMeta meta = itemStack.getItemMeta();

        if (meta instanceof SkullMeta skullMeta) {
            try {
                skullMeta.setOwningPlayer(owner);
                // The updated meta must be written back onto the stack for the owner to appear on
                // the item.
                itemStack.setItemMeta(skullMeta);
                return true;
            } catch (RuntimeException | LinkageError ignored) {
                return false;
            }
        }

        return false;
    }
}
