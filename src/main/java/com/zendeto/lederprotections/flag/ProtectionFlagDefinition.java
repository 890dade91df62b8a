/*
 * Holds one configured WorldGuard state flag entry: the profile it belongs to, the flag name, the
 * permission that gates it, the region group it targets and the state to apply. The compact
 * constructor rejects null or blank text and a null group, then lowercases profileId and flagName.
 */
package com.zendeto.lederprotections.flag;

import com.sk89q.worldguard.protection.flags.RegionGroup;
import com.sk89q.worldguard.protection.flags.StateFlag;

import java.util.Objects;

public record ProtectionFlagDefinition(
        String profileId,
        String flagName,
        String permission,
        RegionGroup group,
        StateFlag.State defaultState
) {

    public ProtectionFlagDefinition {
        Objects.requireNonNull(profileId, "profileId");
        Objects.requireNonNull(flagName, "flagName");
        Objects.requireNonNull(permission, "permission");
        Objects.requireNonNull(group, "group");

        if (profileId.isBlank()) {
            throw new IllegalArgumentException("El profileId no puede estar vacío.");
        }

        if (flagName.isBlank()) {
            throw new IllegalArgumentException("El flagName no puede estar vacío.");
        }

        if (permission.isBlank()) {
            throw new IllegalArgumentException("El permiso no puede estar vacío.");
        }

        // defaultState is not checked here; the registry uses null to mean no explicit state.
        profileId = profileId.toLowerCase();
        flagName = flagName.toLowerCase();
    }
}
