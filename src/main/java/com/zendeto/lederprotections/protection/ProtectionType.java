/*
 * Immutable definition of a protection stone type: its block material, radii, permission,
 * protection limit, price, upgrade target, lore and default flags. The compact constructor trims
 * the ids, rejects invalid values with IllegalArgumentException, and stores unmodifiable copies of
 * the lore and flags. A value of -1 acts as a sentinel: radiusY -1 means full height, and
 * maxProtections -1 means no limit. The remaining methods derive sizes, labels, upgrade cost and a
 * horizontal size comparison from these fields.
 */
package com.zendeto.lederprotections.protection;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;

public record ProtectionType(
        String id,
        String displayName,
        Material material,
        int radiusX,
        int radiusY,
        int radiusZ,
        String permission,
        int maxProtections,
        double price,
        boolean shopEnabled,
        boolean upgradeEnabled,
        String nextUpgradeTypeId,
        List<String> lore,
        Map<String, String> defaultFlags
) {

    /**
     * Trimming happens before the blank checks, so an id of only spaces is rejected.
     * nextUpgradeTypeId must be non-null even when upgrades are off, but may then be blank.
     */
    public ProtectionType {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(material, "material");
        Objects.requireNonNull(permission, "permission");
        Objects.requireNonNull(nextUpgradeTypeId, "nextUpgradeTypeId");
        Objects.requireNonNull(lore, "lore");
        Objects.requireNonNull(defaultFlags, "defaultFlags");

        id = id.trim();
        nextUpgradeTypeId = nextUpgradeTypeId.trim();

        if (id.isBlank()) {
            throw new IllegalArgumentException("El id del tipo de protección no puede estar vacío.");
        }

        if (id.length() > 32) {
            throw new IllegalArgumentException("El id del tipo de protección no puede tener más de 32 caracteres.");
        }

        if (displayName.isBlank()) {
            throw new IllegalArgumentException("El nombre visible del tipo de protección no puede estar vacío.");
        }

        if (!material.isBlock()) {
            throw new IllegalArgumentException("El material de una piedra de protección debe ser un bloque.");
        }

        if (material.isAir()) {
            throw new IllegalArgumentException("El material de una piedra de protección no puede ser aire.");
        }

        if (!material.isSolid()) {
            throw new IllegalArgumentException("El material de una piedra de protección debe ser sólido.");
        }

        if (radiusX <= 0) {
            throw new IllegalArgumentException("radius-x debe ser mayor que 0.");
        }

        if (radiusZ <= 0) {
            throw new IllegalArgumentException("radius-z debe ser mayor que 0.");
        }

        // Allows -1 for full height or any positive radius. Zero and anything below -1 are
        // rejected.
        if (radiusY == 0 || radiusY < -1) {
            throw new IllegalArgumentException("radius-y debe ser -1 o mayor que 0.");
        }

        if (permission.isBlank()) {
            throw new IllegalArgumentException("El permiso no puede estar vacío.");
        }

        // Only -1 means unlimited. Zero is accepted and counts as a limit of zero protections.
        if (maxProtections < -1) {
            throw new IllegalArgumentException("max-protections no puede ser menor que -1.");
        }

        // NaN needs its own test because NaN < 0 is false.
        if (price < 0D || Double.isNaN(price) || Double.isInfinite(price)) {
            throw new IllegalArgumentException("El precio de la piedra no puede ser negativo o inválido.");
        }

        if (upgradeEnabled && nextUpgradeTypeId.isBlank()) {
            throw new IllegalArgumentException(
                    "Una piedra upgradeable debe tener upgrade.next configurado."
            );
        }

        // The comparison ignores case, so "Iron" upgrading to "iron" is rejected.
        if (upgradeEnabled && nextUpgradeTypeId.equalsIgnoreCase(id)) {
            throw new IllegalArgumentException("Una piedra no puede mejorar hacia sí misma.");
        }

        // List.copyOf and Map.copyOf produce unmodifiable copies and throw on null elements, keys
        // or values.
        lore = List.copyOf(lore);
        defaultFlags = Map.copyOf(defaultFlags);
    }

    public boolean protectsFullHeight() {
        return radiusY < 0;
    }

    public boolean hasProtectionLimit() {
        return maxProtections >= 0;
    }

    public boolean hasPrice() {
        return price > 0D;
    }

    public boolean hasUpgradeTarget() {
        return upgradeEnabled && !nextUpgradeTypeId.isBlank();
    }

    /**
     * Pays only the price difference, never less than 0. Example: 500 to 1200 costs 700, and 1200
     * to 500 costs 0.
     */
    public double calculateUpgradeCostTo(ProtectionType nextType) {
        Objects.requireNonNull(nextType, "nextType");
        return Math.max(0D, nextType.price() - price);
    }

    /**
     * Full width including the center block: radius 5 gives 11.
     */
    public int sizeX() {
        return radiusX * 2 + 1;
    }

    public int sizeY() {
        if (protectsFullHeight()) {
            // Full-height types return the -1 sentinel instead of a size.
            return -1;
        }

        return radiusY * 2 + 1;
    }

    public int sizeZ() {
        return radiusZ * 2 + 1;
    }

    public int horizontalArea() {
        return sizeX() * sizeZ();
    }

    /**
     * Larger when one radius is bigger and the other is not smaller, otherwise decided by area.
     * Example: radii 5/2 against 3/3 fails both radius tests, then wins on area, 11x5 = 55 against
     * 7x7 = 49.
     */
    public boolean isHorizontallyLargerThan(ProtectionType other) {
        Objects.requireNonNull(other, "other");

        if (radiusX > other.radiusX() && radiusZ >= other.radiusZ()) {
            return true;
        }

        if (radiusZ > other.radiusZ() && radiusX >= other.radiusX()) {
            return true;
        }

        return horizontalArea() > other.horizontalArea();
    }

    /**
     * For example, radii 5/3/5 give "11x7x11", while full-height types put the height text in the
     * middle.
     */
    public String sizeLabel() {
        if (protectsFullHeight()) {
            return sizeX() + "x altura completa x " + sizeZ();
        }

        return sizeX() + "x" + sizeY() + "x" + sizeZ();
    }
}
