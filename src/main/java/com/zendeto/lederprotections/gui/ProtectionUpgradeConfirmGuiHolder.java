/*
 * Tags an inventory as the protection-upgrade confirmation screen by acting as its
 * InventoryHolder. It keeps the protection record that screen refers to, which is rejected at
 * construction if null and can be read back through getRecord.
 */
package com.zendeto.lederprotections.gui;

import com.zendeto.lederprotections.protection.ProtectionRecord;

import java.util.Objects;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class ProtectionUpgradeConfirmGuiHolder implements InventoryHolder {
    private final ProtectionRecord record;

    public ProtectionUpgradeConfirmGuiHolder(ProtectionRecord record) {
        this.record = Objects.requireNonNull(record, "record");
    }

    public ProtectionRecord getRecord() {
        return record;
    }

    @Override
    public Inventory getInventory() {
        return null;
    }
}
