/*
 * Marks a shop inventory with which shop screen it is and, for the confirmation, which protection
 * type it concerns, so click handling can identify the screen from its holder. The one-argument
 * constructor leaves the type id empty, and a null type id also becomes an empty string, so
 * getTypeId never returns null.
 */
package com.zendeto.lederprotections.gui;

import java.util.Objects;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class ProtectionShopGuiHolder implements InventoryHolder {

    private final String guiId;

    private final String typeId;

    public ProtectionShopGuiHolder(String guiId) {
        this(guiId, "");
    }

    public ProtectionShopGuiHolder(String guiId, String typeId) {
        this.guiId = Objects.requireNonNull(guiId, "guiId");

        // Blank ids are rejected because isGui matching depends on a meaningful id.
        if (guiId.isBlank()) {
            throw new IllegalArgumentException("guiId no puede estar vacío.");
        }

        this.typeId = typeId == null ? "" : typeId;
    }

    public String getGuiId() {
        return guiId;
    }

    public boolean isGui(String expectedGuiId) {
        return expectedGuiId != null && guiId.equals(expectedGuiId);
    }

    public String getTypeId() {
        return typeId;
    }

    @Override
    public Inventory getInventory() {
        return null;
    }
}
