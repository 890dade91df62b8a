package com.zendeto.lederprotections.gui;

import com.zendeto.lederprotections.protection.ProtectionRecord;

import java.util.Objects;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * InventoryHolder compartido por todos los menús de la protección.
 *
 * <p>Guarda el registro base y un contexto opcional.</p>
 */
public final class ProtectionGuiHolder implements InventoryHolder {
    private final String guiId;
    private final ProtectionRecord protectionRecord;
    /**
     * Free-form extra context, such as an encoded page from ProtectionGuiContext.
     */
    private final String context;

    public ProtectionGuiHolder(String guiId, ProtectionRecord protectionRecord) {
        // Without a context the field is the empty string, so getContext never returns null.
        this(guiId, protectionRecord, "");
    }

    public ProtectionGuiHolder(String guiId, ProtectionRecord protectionRecord, String context) {
        this.guiId = requireNonBlankGuiId(guiId);
        this.protectionRecord = Objects.requireNonNull(protectionRecord, "protectionRecord");
        this.context = context == null ? "" : context;
    }

    /**
     * guiId is what isGui routes on. Null or blank values are rejected when the holder is built.
     */
    private String requireNonBlankGuiId(String value) {
        Objects.requireNonNull(value, "guiId");
        if (value.isBlank()) {
            throw new IllegalArgumentException("El guiId no puede estar vacío.");
        }
        return value;
    }

    public String getGuiId() {
        return guiId;
    }

    /**
     * A null expected id never matches.
     */
    public boolean isGui(String expectedGuiId) {
        return expectedGuiId != null && guiId.equals(expectedGuiId);
    }

    public ProtectionRecord getProtectionRecord() {
        return protectionRecord;
    }

    public String getContext() {
        return context;
    }

    /**
     * A blank context counts as absent.
     */
    public boolean hasContext() {
        return !context.isBlank();
    }

    @Override
    public Inventory getInventory() {
        return null;
    }
}
