/*
 * Describes a named group of flag definitions, with language keys for its display name and
 * description and a material to show it with. The constructor rejects null fields and a blank id
 * or key, lowercases the id, and replaces flags with an unmodifiable copy so later changes to the
 * caller's list do not reach the profile.
 */
package com.zendeto.lederprotections.flag;

import java.util.List;
import java.util.Objects;

import org.bukkit.Material;

public record ProtectionFlagProfile(
        String id,
        String displayNameKey,
        String descriptionKey,
        Material material,
        List<ProtectionFlagDefinition> flags
) {

    public ProtectionFlagProfile {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayNameKey, "displayNameKey");
        Objects.requireNonNull(descriptionKey, "descriptionKey");
        Objects.requireNonNull(material, "material");
        Objects.requireNonNull(flags, "flags");

        if (id.isBlank()) {
            throw new IllegalArgumentException("El id del perfil no puede estar vacío.");
        }

        if (displayNameKey.isBlank()) {
            throw new IllegalArgumentException("La ruta de nombre visible no puede estar vacía.");
        }

        if (descriptionKey.isBlank()) {
            throw new IllegalArgumentException("La ruta de descripción no puede estar vacía.");
        }

        id = id.toLowerCase();
        flags = List.copyOf(flags);
    }

    /**
     * True when the list holds at least one definition; the constructor also accepts an empty
     * list.
     */
    public boolean hasFlags() {
        return !flags.isEmpty();
    }
}
