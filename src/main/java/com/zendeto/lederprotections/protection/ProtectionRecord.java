/*
 * Holds one protection as an immutable value: its identity, owner, three role maps keyed by player
 * UUID (co-owners, members, blocked players), co-owner settings, rule overrides, stone position,
 * bounds, optional teleport home and creation time. The canonical constructor rejects nulls and
 * blank text, checks that the record's world matches the bounds' world, filters and freezes the
 * role maps, and replaces a null settings or overrides value with its default. Every `with...`
 * method that changes something builds a fresh instance through that constructor, so each edited
 * record is validated again. The role-changing methods move a player between maps, so the owner is
 * never added to a role map by them and a player is not left holding two roles.
 */
package com.zendeto.lederprotections.protection;

import com.zendeto.lederprotections.rule.ProtectionAction;
import com.zendeto.lederprotections.rule.ProtectionRole;
import com.zendeto.lederprotections.rule.ProtectionRuleOverrides;
import com.zendeto.lederprotections.rule.ProtectionRuleState;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * `teleportHome` is the only reference component left unchecked, so it may be null; both shorter
 * constructors pass null for it.
 */
public record ProtectionRecord(
        String id,
        String displayName,
        String worldGuardRegion,
        String typeId,
        UUID ownerUniqueId,
        String ownerName,
        Map<UUID, String> coOwners,
        Map<UUID, String> members,
        Map<UUID, String> blockedPlayers,
        ProtectionCoOwnerSettings coOwnerSettings,
        ProtectionRuleOverrides ruleOverrides,
        String worldName,
        int stoneX,
        int stoneY,
        int stoneZ,
        ProtectionBounds bounds,
        ProtectionTeleportHome teleportHome,
        long createdAt
) {

    /**
     * Builds a record with no blocked players, default co-owner settings, empty rule overrides and
     * no teleport home.
     */
    public ProtectionRecord(
            String id,
            String displayName,
            String worldGuardRegion,
            String typeId,
            UUID ownerUniqueId,
            String ownerName,
            Map<UUID, String> coOwners,
            Map<UUID, String> members,
            String worldName,
            int stoneX,
            int stoneY,
            int stoneZ,
            ProtectionBounds bounds,
            long createdAt
    ) {
        this(
                id,
                displayName,
                worldGuardRegion,
                typeId,
                ownerUniqueId,
                ownerName,
                coOwners,
                members,
                Map.of(),
                ProtectionCoOwnerSettings.DEFAULT,
                ProtectionRuleOverrides.EMPTY,
                worldName,
                stoneX,
                stoneY,
                stoneZ,
                bounds,
                null,
                createdAt
        );
    }

    /**
     * Same as the shorter constructor, except that the caller supplies the co-owner settings; a
     * null value still ends up as `ProtectionCoOwnerSettings.DEFAULT` through the canonical
     * constructor.
     */
    public ProtectionRecord(
            String id,
            String displayName,
            String worldGuardRegion,
            String typeId,
            UUID ownerUniqueId,
            String ownerName,
            Map<UUID, String> coOwners,
            Map<UUID, String> members,
            ProtectionCoOwnerSettings coOwnerSettings,
            String worldName,
            int stoneX,
            int stoneY,
            int stoneZ,
            ProtectionBounds bounds,
            long createdAt
    ) {
        this(
                id,
                displayName,
                worldGuardRegion,
                typeId,
                ownerUniqueId,
                ownerName,
                coOwners,
                members,
                Map.of(),
                coOwnerSettings,
                ProtectionRuleOverrides.EMPTY,
                worldName,
                stoneX,
                stoneY,
                stoneZ,
                bounds,
                null,
                createdAt
        );
    }

    /**
     * The null checks run before the `isBlank` calls below, so a missing value fails with a
     * `NullPointerException` naming the field rather than failing inside a blank check.
     */
    public ProtectionRecord {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(worldGuardRegion, "worldGuardRegion");
        Objects.requireNonNull(typeId, "typeId");
        Objects.requireNonNull(ownerUniqueId, "ownerUniqueId");
        Objects.requireNonNull(ownerName, "ownerName");
        Objects.requireNonNull(coOwners, "coOwners");
        Objects.requireNonNull(members, "members");
        Objects.requireNonNull(blockedPlayers, "blockedPlayers");
        Objects.requireNonNull(worldName, "worldName");
        Objects.requireNonNull(bounds, "bounds");

        if (id.isBlank()) {
            throw new IllegalArgumentException("El id de la protección no puede estar vacío.");
        }

        if (displayName.isBlank()) {
            throw new IllegalArgumentException("El nombre visible de la protección no puede estar vacío.");
        }

        if (worldGuardRegion.isBlank()) {
            throw new IllegalArgumentException("El id de región WorldGuard no puede estar vacío.");
        }

        if (typeId.isBlank()) {
            throw new IllegalArgumentException("El tipo de protección no puede estar vacío.");
        }

        if (ownerName.isBlank()) {
            throw new IllegalArgumentException("El nombre del dueño no puede estar vacío.");
        }

        if (worldName.isBlank()) {
            throw new IllegalArgumentException("El mundo no puede estar vacío.");
        }

        // Uses a case-sensitive `equals`, so a record in "world" paired with bounds in "World" is
        // rejected.
        if (!worldName.equals(bounds.worldName())) {
            throw new IllegalArgumentException("El mundo del registro no coincide con el mundo de los bounds.");
        }

        // Reassigning the parameters in a compact constructor changes what the fields store. The
        // record therefore keeps private unmodifiable copies, and later changes to the caller's
        // maps do not reach it.
        coOwners = immutableCopy(coOwners);
        members = immutableCopy(members);
        blockedPlayers = immutableCopy(blockedPlayers);

        // A null here is turned into the default rather than rejected, so `coOwnerSettings()` and
        // `ruleOverrides()` are never null on a built record.
        if (coOwnerSettings == null) {
            coOwnerSettings = ProtectionCoOwnerSettings.DEFAULT;
        }

        if (ruleOverrides == null) {
            ruleOverrides = ProtectionRuleOverrides.EMPTY;
        }
    }

    /**
     * Copies entries in the source's iteration order and drops any with a null key, a null name or
     * a blank name. For example, {A→"Steve", B→"  ", C→null} becomes {A→"Steve"}. The source
     * itself must be non-null, which the constructor checks first.
     */
    private static Map<UUID, String> immutableCopy(Map<UUID, String> source) {
        Map<UUID, String> copied = new LinkedHashMap<>();

        for (Map.Entry<UUID, String> entry : source.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isBlank()) {
                continue;
            }

            copied.put(entry.getKey(), entry.getValue());
        }

        return Collections.unmodifiableMap(copied);
    }

    /**
     * Keeps `id`, `worldGuardRegion`, `worldName`, `teleportHome` and `createdAt` from this
     * record, so none of them can change through this helper. Because `worldName` is fixed, any
     * new bounds must belong to the same world or construction throws.
     */
    private ProtectionRecord copy(
            String newDisplayName,
            String newTypeId,
            UUID newOwnerUniqueId,
            String newOwnerName,
            Map<UUID, String> newCoOwners,
            Map<UUID, String> newMembers,
            Map<UUID, String> newBlockedPlayers,
            ProtectionCoOwnerSettings newCoOwnerSettings,
            ProtectionRuleOverrides newRuleOverrides,
            int newStoneX,
            int newStoneY,
            int newStoneZ,
            ProtectionBounds newBounds
    ) {
        return new ProtectionRecord(
                id,
                newDisplayName,
                worldGuardRegion,
                newTypeId,
                newOwnerUniqueId,
                newOwnerName,
                newCoOwners,
                newMembers,
                newBlockedPlayers,
                newCoOwnerSettings,
                newRuleOverrides,
                worldName,
                newStoneX,
                newStoneY,
                newStoneZ,
                newBounds,
                teleportHome,
                createdAt
        );
    }

    /**
     * Calls the constructor directly because `copy` always carries the current home over. Passing
     * null clears the home.
     */
    public ProtectionRecord withTeleportHome(ProtectionTeleportHome newTeleportHome) {
        return new ProtectionRecord(
                id,
                displayName,
                worldGuardRegion,
                typeId,
                ownerUniqueId,
                ownerName,
                coOwners,
                members,
                blockedPlayers,
                coOwnerSettings,
                ruleOverrides,
                worldName,
                stoneX,
                stoneY,
                stoneZ,
                bounds,
                newTeleportHome,
                createdAt
        );
    }

    /**
     * A blank or null name is not caught here; it fails in the canonical constructor with an
     * exception.
     */
    public ProtectionRecord withDisplayName(String newDisplayName) {
        return copy(
                newDisplayName,
                typeId,
                ownerUniqueId,
                ownerName,
                coOwners,
                members,
                blockedPlayers,
                coOwnerSettings,
                ruleOverrides,
                stoneX,
                stoneY,
                stoneZ,
                bounds
        );
    }

    /**
     * Drops the incoming owner from all three role maps so they hold no second role. The previous
     * owner is not added to any map.
     */
    public ProtectionRecord withOwner(UUID newOwnerUniqueId, String newOwnerName) {
        Objects.requireNonNull(newOwnerUniqueId, "newOwnerUniqueId");
        Objects.requireNonNull(newOwnerName, "newOwnerName");

        // The stored maps are unmodifiable, so the edits are made on mutable copies.
        Map<UUID, String> updatedCoOwners = new LinkedHashMap<>(coOwners);
        Map<UUID, String> updatedMembers = new LinkedHashMap<>(members);
        Map<UUID, String> updatedBlockedPlayers = new LinkedHashMap<>(blockedPlayers);

        updatedCoOwners.remove(newOwnerUniqueId);
        updatedMembers.remove(newOwnerUniqueId);
        updatedBlockedPlayers.remove(newOwnerUniqueId);

        return copy(
                displayName,
                typeId,
                newOwnerUniqueId,
                newOwnerName,
                updatedCoOwners,
                updatedMembers,
                updatedBlockedPlayers,
                coOwnerSettings,
                ruleOverrides,
                stoneX,
                stoneY,
                stoneZ,
                bounds
        );
    }

    /**
     * Asking to make the owner a co-owner returns this same instance unchanged.
     */
    public ProtectionRecord withCoOwner(UUID coOwnerUniqueId, String coOwnerName) {
        Objects.requireNonNull(coOwnerUniqueId, "coOwnerUniqueId");
        Objects.requireNonNull(coOwnerName, "coOwnerName");

        if (ownerUniqueId.equals(coOwnerUniqueId)) {
            return this;
        }

        Map<UUID, String> updatedCoOwners = new LinkedHashMap<>(coOwners);
        Map<UUID, String> updatedMembers = new LinkedHashMap<>(members);
        Map<UUID, String> updatedBlockedPlayers = new LinkedHashMap<>(blockedPlayers);

        // `put` replaces the stored name if the player is already a co-owner. Removing the player
        // from members and blocked players promotes or unblocks them; for example, a blocked
        // player B ends up only in `coOwners`.
        updatedCoOwners.put(coOwnerUniqueId, coOwnerName);
        updatedMembers.remove(coOwnerUniqueId);
        updatedBlockedPlayers.remove(coOwnerUniqueId);

        return copy(
                displayName,
                typeId,
                ownerUniqueId,
                ownerName,
                updatedCoOwners,
                updatedMembers,
                updatedBlockedPlayers,
                coOwnerSettings,
                ruleOverrides,
                stoneX,
                stoneY,
                stoneZ,
                bounds
        );
    }

    /**
     * Removes only the co-owner role and does not demote the player to member. An absent or null
     * id still yields a new, equal record.
     */
    public ProtectionRecord withoutCoOwner(UUID coOwnerUniqueId) {
        Map<UUID, String> updatedCoOwners = new LinkedHashMap<>(coOwners);
        updatedCoOwners.remove(coOwnerUniqueId);

        return copy(
                displayName,
                typeId,
                ownerUniqueId,
                ownerName,
                updatedCoOwners,
                members,
                blockedPlayers,
                coOwnerSettings,
                ruleOverrides,
                stoneX,
                stoneY,
                stoneZ,
                bounds
        );
    }

    /**
     * Refuses the owner, any co-owner and any blocked player by returning this instance unchanged.
     * A blocked player must first go through `withoutBlockedPlayer` before they can become a
     * member.
     */
    public ProtectionRecord withMember(UUID memberUniqueId, String memberName) {
        Objects.requireNonNull(memberUniqueId, "memberUniqueId");
        Objects.requireNonNull(memberName, "memberName");

        if (ownerUniqueId.equals(memberUniqueId)
                || coOwners.containsKey(memberUniqueId)
                || blockedPlayers.containsKey(memberUniqueId)) {
            return this;
        }

        Map<UUID, String> updatedMembers = new LinkedHashMap<>(members);
        // Re-adding an existing member only updates the stored name.
        updatedMembers.put(memberUniqueId, memberName);

        return copy(
                displayName,
                typeId,
                ownerUniqueId,
                ownerName,
                coOwners,
                updatedMembers,
                blockedPlayers,
                coOwnerSettings,
                ruleOverrides,
                stoneX,
                stoneY,
                stoneZ,
                bounds
        );
    }

    /**
     * An id that is not a member leaves the membership unchanged, but a new instance is still
     * returned.
     */
    public ProtectionRecord withoutMember(UUID memberUniqueId) {
        Map<UUID, String> updatedMembers = new LinkedHashMap<>(members);
        updatedMembers.remove(memberUniqueId);

        return copy(
                displayName,
                typeId,
                ownerUniqueId,
                ownerName,
                coOwners,
                updatedMembers,
                blockedPlayers,
                coOwnerSettings,
                ruleOverrides,
                stoneX,
                stoneY,
                stoneZ,
                bounds
        );
    }

    /**
     * The owner cannot be blocked; that request returns this instance unchanged.
     */
    public ProtectionRecord withBlockedPlayer(UUID blockedUniqueId, String blockedName) {
        Objects.requireNonNull(blockedUniqueId, "blockedUniqueId");
        Objects.requireNonNull(blockedName, "blockedName");

        if (ownerUniqueId.equals(blockedUniqueId)) {
            return this;
        }

        Map<UUID, String> updatedCoOwners = new LinkedHashMap<>(coOwners);
        Map<UUID, String> updatedMembers = new LinkedHashMap<>(members);
        Map<UUID, String> updatedBlockedPlayers = new LinkedHashMap<>(blockedPlayers);

        // Blocking strips co-owner and member roles, so a blocked player keeps none of their
        // former access entries.
        updatedCoOwners.remove(blockedUniqueId);
        updatedMembers.remove(blockedUniqueId);
        updatedBlockedPlayers.put(blockedUniqueId, blockedName);

        return copy(
                displayName,
                typeId,
                ownerUniqueId,
                ownerName,
                updatedCoOwners,
                updatedMembers,
                updatedBlockedPlayers,
                coOwnerSettings,
                ruleOverrides,
                stoneX,
                stoneY,
                stoneZ,
                bounds
        );
    }

    /**
     * Unblocking does not restore any role the player held before they were blocked.
     */
    public ProtectionRecord withoutBlockedPlayer(UUID blockedUniqueId) {
        Map<UUID, String> updatedBlockedPlayers = new LinkedHashMap<>(blockedPlayers);
        updatedBlockedPlayers.remove(blockedUniqueId);

        return copy(
                displayName,
                typeId,
                ownerUniqueId,
                ownerName,
                coOwners,
                members,
                updatedBlockedPlayers,
                coOwnerSettings,
                ruleOverrides,
                stoneX,
                stoneY,
                stoneZ,
                bounds
        );
    }

    /**
     * A null value falls back to the default, matching the constructor's rule.
     */
    public ProtectionRecord withCoOwnerSettings(ProtectionCoOwnerSettings newSettings) {
        return copy(
                displayName,
                typeId,
                ownerUniqueId,
                ownerName,
                coOwners,
                members,
                blockedPlayers,
                newSettings == null ? ProtectionCoOwnerSettings.DEFAULT : newSettings,
                ruleOverrides,
                stoneX,
                stoneY,
                stoneZ,
                bounds
        );
    }

    /**
     * Derives the new settings from the current ones through the settings object's own `with...`
     * method, then stores them through `withCoOwnerSettings`.
     */
    public ProtectionRecord withCoOwnerCanEditFlags(boolean value) {
        return withCoOwnerSettings(coOwnerSettings.withCanEditFlags(value));
    }

    public ProtectionRecord withCoOwnerCanManageMembers(boolean value) {
        return withCoOwnerSettings(coOwnerSettings.withCanManageMembers(value));
    }

    /**
     * A null value falls back to `ProtectionRuleOverrides.EMPTY`, so clearing all overrides can be
     * done by passing null.
     */
    public ProtectionRecord withRuleOverrides(ProtectionRuleOverrides newRuleOverrides) {
        return copy(
                displayName,
                typeId,
                ownerUniqueId,
                ownerName,
                coOwners,
                members,
                blockedPlayers,
                coOwnerSettings,
                newRuleOverrides == null ? ProtectionRuleOverrides.EMPTY : newRuleOverrides,
                stoneX,
                stoneY,
                stoneZ,
                bounds
        );
    }

    /**
     * Applies a single role/action change on top of the current overrides rather than replacing
     * them; other entries stay as they are.
     */
    public ProtectionRecord withRuleOverride(
            ProtectionRole role,
            ProtectionAction action,
            ProtectionRuleState state
    ) {
        return withRuleOverrides(ruleOverrides.withState(role, action, state));
    }

    /**
     * The new type id must be non-blank, or the constructor throws.
     */
    public ProtectionRecord withTypeId(String newTypeId) {
        return copy(
                displayName,
                newTypeId,
                ownerUniqueId,
                ownerName,
                coOwners,
                members,
                blockedPlayers,
                coOwnerSettings,
                ruleOverrides,
                stoneX,
                stoneY,
                stoneZ,
                bounds
        );
    }

    /**
     * The new bounds must be non-null and share this record's world name, or construction throws.
     */
    public ProtectionRecord withBounds(ProtectionBounds newBounds) {
        return copy(
                displayName,
                typeId,
                ownerUniqueId,
                ownerName,
                coOwners,
                members,
                blockedPlayers,
                coOwnerSettings,
                ruleOverrides,
                stoneX,
                stoneY,
                stoneZ,
                newBounds
        );
    }

    /**
     * The coordinates are stored as given; the constructor applies no range or bounds check to
     * them.
     */
    public ProtectionRecord withStoneLocation(int newStoneX, int newStoneY, int newStoneZ) {
        return copy(
                displayName,
                typeId,
                ownerUniqueId,
                ownerName,
                coOwners,
                members,
                blockedPlayers,
                coOwnerSettings,
                ruleOverrides,
                newStoneX,
                newStoneY,
                newStoneZ,
                bounds
        );
    }

    /**
     * Changes the type, stone and bounds in one construction, so validation runs once on the
     * combined result instead of on a partly updated record.
     */
    public ProtectionRecord withTypeStoneAndBounds(
            String newTypeId,
            int newStoneX,
            int newStoneY,
            int newStoneZ,
            ProtectionBounds newBounds
    ) {
        return copy(
                displayName,
                newTypeId,
                ownerUniqueId,
                ownerName,
                coOwners,
                members,
                blockedPlayers,
                coOwnerSettings,
                ruleOverrides,
                newStoneX,
                newStoneY,
                newStoneZ,
                newBounds
        );
    }

    /**
     * A null id gives false instead of a lookup. The role queries are independent of one another:
     * a record built directly from maps that list the owner as a member answers true to both
     * `isOwner` and `isMember`.
     */
    public boolean isCoOwner(UUID uniqueId) {
        return uniqueId != null && coOwners.containsKey(uniqueId);
    }

    public boolean isMember(UUID uniqueId) {
        return uniqueId != null && members.containsKey(uniqueId);
    }

    public boolean isBlocked(UUID uniqueId) {
        return uniqueId != null && blockedPlayers.containsKey(uniqueId);
    }

    /**
     * Compares only against the stored owner UUID; `ownerName` plays no part in the check.
     */
    public boolean isOwner(UUID uniqueId) {
        return uniqueId != null && ownerUniqueId.equals(uniqueId);
    }

}
