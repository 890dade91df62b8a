/*
 * Wraps the WorldGuard region API for this plugin's protections: it resolves each world's
 * RegionManager through the hook, builds cuboid regions from ProtectionBounds, and creates,
 * resizes, deletes and edits owners, members and allow/deny flags. Each mutating method looks up
 * the manager and region first and returns false when either is missing. It then changes the
 * region and saves the manager, returning false and logging if the save throws. The hook must be
 * connected before use, since getRegionManager and getStateFlag dereference its WorldGuard
 * instance.
 */
package com.zendeto.lederprotections.worldguard;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.flag.ProtectionFlagDefinition;
import com.zendeto.lederprotections.protection.ProtectionBounds;
import com.zendeto.lederprotections.protection.ProtectionType;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.RegionGroup;
import com.sk89q.worldguard.protection.flags.RegionGroupFlag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionContainer;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public final class WorldGuardRegionService {

    /**
     * Id for the throwaway cuboid built by hasOverlap, which is only used for an intersection test
     * and never added to a manager.
     */
    private static final String TEST_REGION_ID = "__lederprotections_test__";

    private final LederProtections plugin;

    public WorldGuardRegionService(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * The result may be null, and every caller in this class checks for that before using it.
     */
    public RegionManager getRegionManager(World world) {
        Objects.requireNonNull(world, "world");

        RegionContainer container = plugin.getWorldGuardHook()
                .getWorldGuard()
                .getPlatform()
                .getRegionContainer();

        return container.get(BukkitAdapter.adapt(world));
    }

    public boolean regionExists(World world, String regionId) {
        Objects.requireNonNull(world, "world");

        RegionManager regionManager = getRegionManager(world);

        return getRegion(regionManager, regionId) != null;
    }

    public Set<String> getRegionIds(World world) {
        Objects.requireNonNull(world, "world");

        RegionManager regionManager = getRegionManager(world);

        if (regionManager == null) {
            return Set.of();
        }

        // Copied into a new insertion-ordered set, so callers get a separate snapshot of the ids.
        return new LinkedHashSet<>(regionManager.getRegions().keySet());
    }

    public boolean isLederProtectionRegionId(String regionId) {
        if (regionId == null || regionId.isBlank()) {
            return false;
        }

        // Case-insensitive prefix test: "LQ_home" and "lq_home" match, "home" does not.
        return regionId.toLowerCase(Locale.ROOT).startsWith("lq_");
    }

    public boolean hasOverlap(World world, ProtectionBounds bounds) {
        return hasOverlap(world, bounds, null);
    }

    public boolean hasOverlap(World world, ProtectionBounds bounds, String excludedRegionId) {
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(bounds, "bounds");

        RegionManager regionManager = getRegionManager(world);

        // With no region manager an overlap is reported, so a caller that blocks on overlap
        // refuses the placement instead of allowing it unchecked.
        if (regionManager == null) {
            return true;
        }

        ProtectedCuboidRegion testRegion = createCuboidRegion(TEST_REGION_ID, bounds);
        // The regions go into a local map so that removing the excluded id, used when a region is
        // checked against everything but itself, leaves the manager untouched.
        Map<String, ProtectedRegion> candidates = new LinkedHashMap<>(regionManager.getRegions());

        if (excludedRegionId != null && !excludedRegionId.isBlank()) {
            candidates.remove(excludedRegionId);
        }

        // Any intersection with a remaining region counts, whether or not its id carries the lq_
        // prefix.
        return !testRegion.getIntersectingRegions(candidates.values()).isEmpty();
    }

    public boolean createProtectionRegion(
            World world,
            String regionId,
            ProtectionBounds bounds,
            Player owner,
            ProtectionType type
    ) {
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(owner, "owner");

        // Only the player's UUID is passed on, so this shares one path with
        // createProtectionRegionFromRecord.
        return createProtectionRegionFromRecord(
                world,
                regionId,
                bounds,
                owner.getUniqueId(),
                type
        );
    }

    public boolean createProtectionRegionFromRecord(
            World world,
            String regionId,
            ProtectionBounds bounds,
            UUID ownerUniqueId,
            ProtectionType type
    ) {
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(bounds, "bounds");
        Objects.requireNonNull(ownerUniqueId, "ownerUniqueId");
        Objects.requireNonNull(type, "type");

        if (regionId == null || regionId.isBlank()) {
            plugin.getLogger().warning("No se puede crear una región con id vacío.");
            return false;
        }

        RegionManager regionManager = getRegionManager(world);

        if (regionManager == null) {
            warnRegionManagerMissing(world);
            return false;
        }

        // An existing id is refused with a warning instead of being replaced.
        if (regionManager.hasRegion(regionId)) {
            plugin.getLogger().warning("Ya existe una región con el id: " + regionId);
            return false;
        }

        ProtectedCuboidRegion region = createCuboidRegion(regionId, bounds);

        DefaultDomain owners = new DefaultDomain();
        owners.addPlayer(ownerUniqueId);

        // The new region starts with exactly one owner and no members.
        region.setOwners(owners);

        // Passthrough and the configured default flags are set before addRegion and the save, so
        // the region is stored with them already in place.
        applyPassthrough(region);
        applySafeWorldGuardDefaultFlags(region);

        regionManager.addRegion(region);

        return saveRegionManager(regionManager, "crear región " + regionId);
    }

    public boolean updateRegionBounds(World world, String regionId, ProtectionBounds newBounds) {
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(newBounds, "newBounds");

        RegionManager regionManager = getRegionManager(world);
        ProtectedRegion oldRegion = getRegion(regionManager, regionId);

        if (regionManager == null || oldRegion == null) {
            return false;
        }

        // A new region with the same id is built from the new bounds and takes over owners,
        // members, priority and flags from the old one.
        ProtectedCuboidRegion newRegion = createCuboidRegion(regionId, newBounds);

        copyRegionState(oldRegion, newRegion);

        // The old region is removed first so that only the new one is held under this id once
        // addRegion runs.
        regionManager.removeRegion(regionId);
        regionManager.addRegion(newRegion);

        return saveRegionManager(regionManager, "actualizar límites de región " + regionId);
    }

    public boolean transferRegionOwner(World world, String regionId, UUID newOwnerUniqueId) {
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(newOwnerUniqueId, "newOwnerUniqueId");

        RegionManager regionManager = getRegionManager(world);
        ProtectedRegion region = getRegion(regionManager, regionId);

        if (regionManager == null || region == null) {
            return false;
        }

        // Replaces the whole owner domain with this single player, who leaves the member domain so
        // the owner never appears as a member as well. The other members stay.
        DefaultDomain owners = new DefaultDomain();
        owners.addPlayer(newOwnerUniqueId);

        region.setOwners(owners);

        DefaultDomain members = region.getMembers();
        members.removePlayer(newOwnerUniqueId);

        region.setMembers(members);

        return saveRegionManager(regionManager, "transferir dueño de " + regionId);
    }

    public boolean addRegionMember(World world, String regionId, UUID memberUniqueId) {
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(memberUniqueId, "memberUniqueId");

        RegionManager regionManager = getRegionManager(world);
        ProtectedRegion region = getRegion(regionManager, regionId);

        if (regionManager == null || region == null) {
            return false;
        }

        // The edited domain is set back on the region before saving, and adding a UUID that is
        // already a member leaves the result unchanged.
        DefaultDomain members = region.getMembers();
        members.addPlayer(memberUniqueId);

        region.setMembers(members);

        return saveRegionManager(regionManager, "agregar miembro a " + regionId);
    }

    public boolean removeRegionMember(World world, String regionId, UUID memberUniqueId) {
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(memberUniqueId, "memberUniqueId");

        RegionManager regionManager = getRegionManager(world);
        ProtectedRegion region = getRegion(regionManager, regionId);

        if (regionManager == null || region == null) {
            return false;
        }

        // Removing a UUID that is not a member still saves and returns true when the region
        // exists.
        DefaultDomain members = region.getMembers();
        members.removePlayer(memberUniqueId);

        region.setMembers(members);

        return saveRegionManager(regionManager, "eliminar miembro de " + regionId);
    }

    public boolean syncRegionOwnersAndMembers(
            World world,
            String regionId,
            UUID ownerUniqueId,
            Set<UUID> memberUniqueIds
    ) {
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(ownerUniqueId, "ownerUniqueId");
        Objects.requireNonNull(memberUniqueIds, "memberUniqueIds");

        RegionManager regionManager = getRegionManager(world);
        ProtectedRegion region = getRegion(regionManager, regionId);

        if (regionManager == null || region == null) {
            return false;
        }

        // Owners and members are both rebuilt from the arguments, so any player or group entries
        // that are not passed in are dropped.
        DefaultDomain owners = new DefaultDomain();
        owners.addPlayer(ownerUniqueId);

        region.setOwners(owners);

        DefaultDomain members = new DefaultDomain();

        for (UUID memberUniqueId : memberUniqueIds) {
            // Null entries and the owner's own UUID are skipped, so the owner is never also listed
            // as a member. An empty set leaves the region with no members.
            if (memberUniqueId == null || memberUniqueId.equals(ownerUniqueId)) {
                continue;
            }

            members.addPlayer(memberUniqueId);
        }

        region.setMembers(members);

        return saveRegionManager(regionManager, "sincronizar owner y members de " + regionId);
    }

    public StateFlag.State getStateFlagValue(World world, String regionId, String flagName) {
        Objects.requireNonNull(world, "world");

        ProtectedRegion region = getRegion(world, regionId);

        if (region == null) {
            return null;
        }

        // Null comes back both for an unset flag and for a name that is unknown or not allow/deny,
        // so the result alone does not tell these cases apart.
        StateFlag stateFlag = getStateFlag(flagName);

        if (stateFlag == null) {
            return null;
        }

        return region.getFlag(stateFlag);
    }

    public RegionGroup getRegionGroupValue(World world, String regionId, String flagName) {
        Objects.requireNonNull(world, "world");

        ProtectedRegion region = getRegion(world, regionId);

        if (region == null) {
            return null;
        }

        StateFlag stateFlag = getStateFlag(flagName);

        if (stateFlag == null) {
            return null;
        }

        // The group flag says which players the state applies to. Null is returned when the state
        // flag has no group flag.
        RegionGroupFlag groupFlag = stateFlag.getRegionGroupFlag();

        if (groupFlag == null) {
            return null;
        }

        return region.getFlag(groupFlag);
    }

    public boolean setStateFlagValue(
            World world,
            String regionId,
            ProtectionFlagDefinition definition,
            StateFlag.State newState
    ) {
        Objects.requireNonNull(definition, "definition");

        return setStateFlagValue(
                world,
                regionId,
                definition.flagName(),
                newState,
                definition.group()
        );
    }

    public boolean setStateFlagValue(
            World world,
            String regionId,
            String flagName,
            StateFlag.State newState,
            RegionGroup group
    ) {
        Objects.requireNonNull(world, "world");

        RegionManager regionManager = getRegionManager(world);
        ProtectedRegion region = getRegion(regionManager, regionId);

        if (regionManager == null || region == null) {
            return false;
        }

        StateFlag stateFlag = getStateFlag(flagName);

        if (stateFlag == null) {
            plugin.getLogger().warning("La flag no existe o no es allow/deny: " + flagName);
            return false;
        }

        // A null state clears the flag from the region.
        region.setFlag(stateFlag, newState);

        RegionGroupFlag groupFlag = stateFlag.getRegionGroupFlag();

        if (groupFlag != null) {
            // Example: DENY with group MEMBERS stores DENY plus MEMBERS. A null state also clears
            // the group, so no group is left behind without a state. A null group with a non-null
            // state leaves the group flag unset.
            region.setFlag(groupFlag, newState == null ? null : group);
        }

        return saveRegionManager(regionManager, "guardar flag " + flagName);
    }

    /**
     * Cycles through the three values: null gives ALLOW, ALLOW gives DENY, and DENY gives null,
     * which means unset.
     */
    public StateFlag.State getNextState(StateFlag.State current) {
        if (current == null) {
            return StateFlag.State.ALLOW;
        }

        return switch (current) {
            case ALLOW -> StateFlag.State.DENY;
            case DENY -> null;
        };
    }

    public boolean deleteRegion(World world, String regionId) {
        Objects.requireNonNull(world, "world");

        RegionManager regionManager = getRegionManager(world);

        if (regionManager == null) {
            warnRegionManagerMissing(world);
            return false;
        }

        // A blank or unknown id is logged and refused before removeRegion, so a false result here
        // means nothing was removed or saved.
        if (regionId == null || regionId.isBlank() || !regionManager.hasRegion(regionId)) {
            plugin.getLogger().warning("No existe la región WorldGuard que se intentó eliminar: " + regionId);
            return false;
        }

        regionManager.removeRegion(regionId);

        return saveRegionManager(regionManager, "eliminar región " + regionId);
    }

    private void copyRegionState(ProtectedRegion source, ProtectedRegion target) {
        // Owners, members, priority and the whole flag map are moved onto the replacement region.
        target.setOwners(source.getOwners());
        target.setMembers(source.getMembers());
        target.setPriority(source.getPriority());
        target.setFlags(source.getFlags());
    }

    private void applyPassthrough(ProtectedRegion region) {
        if (!plugin.getConfigValidationService().getBoolean("worldguard.passthrough", true)) {
            return;
        }

        region.setFlag(Flags.PASSTHROUGH, StateFlag.State.ALLOW);
    }

    private void applySafeWorldGuardDefaultFlags(ProtectedRegion region) {
        if (!plugin.getConfigValidationService().getBoolean("worldguard.apply-default-flags", true)) {
            return;
        }

        ConfigurationSection section = plugin.getConfig()
                .getConfigurationSection("worldguard.default-flags");

        if (section == null) {
            return;
        }

        // Each key names a flag and its value names a state. For example, "mob-spawning: deny"
        // sets that flag to DENY, while "pvp: deny" is skipped with a warning because pvp is on
        // the blocked list.
        for (String flagName : section.getKeys(false)) {
            if (isBlockedFineControlFlag(flagName)) {
                plugin.getLogger().warning(
                        "La flag '" + flagName + "' fue ignorada en worldguard.default-flags "
                                + "porque la controla LederProtections."
                );
                continue;
            }

            StateFlag stateFlag = getStateFlag(flagName);

            // Unknown names and flags that are not allow/deny are skipped with a warning, and the
            // other entries are still applied.
            if (stateFlag == null) {
                plugin.getLogger().warning("La flag de WorldGuard no existe o no es allow/deny: " + flagName);
                continue;
            }

            StateFlag.State state = parseState(section.getString(flagName));

            // Unrecognized words and explicit default words both parse to null and leave the flag
            // unset.
            if (state == null) {
                continue;
            }

            region.setFlag(stateFlag, state);
        }
    }

    /**
     * These flags may not be preset from config; the warning says the plugin controls them itself.
     * The comparison ignores case, and a null name counts as blocked.
     */
    private boolean isBlockedFineControlFlag(String flagName) {
        if (flagName == null) {
            return true;
        }

        String normalized = flagName.toLowerCase(Locale.ROOT);

        return normalized.equals("build")
                || normalized.equals("block-break")
                || normalized.equals("block-place")
                || normalized.equals("chest-access")
                || normalized.equals("use")
                || normalized.equals("interact")
                || normalized.equals("item-drop")
                || normalized.equals("item-pickup")
                || normalized.equals("damage-animals")
                || normalized.equals("pvp")
                || normalized.equals("enderpearl")
                || normalized.equals("ender-pearl");
    }

    private ProtectedRegion getRegion(World world, String regionId) {
        return getRegion(getRegionManager(world), regionId);
    }

    /**
     * A null manager or a blank id short-circuits to null, so callers can pass the possibly null
     * result of getRegionManager straight in.
     */
    private ProtectedRegion getRegion(RegionManager regionManager, String regionId) {
        if (regionManager == null || regionId == null || regionId.isBlank()) {
            return null;
        }

        return regionManager.getRegion(regionId);
    }

    private StateFlag getStateFlag(String flagName) {
        if (flagName == null || flagName.isBlank()) {
            return null;
        }

        FlagRegistry flagRegistry = plugin.getWorldGuardHook()
                .getWorldGuard()
                .getFlagRegistry();

        Flag<?> flag = flagRegistry.get(flagName);

        // Only StateFlags are returned. A name that resolves to another flag type, or to nothing,
        // gives null.
        if (flag instanceof StateFlag stateFlag) {
            return stateFlag;
        }

        return null;
    }

    private StateFlag.State parseState(String value) {
        if (value == null) {
            return null;
        }

        // Matching is trimmed and case-insensitive and accepts English and Spanish words. Example:
        // " Permitido " becomes ALLOW, "no" becomes DENY, and "por defecto" or any unknown text
        // becomes null.
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "allow", "true", "yes", "permitido", "permitir" -> StateFlag.State.ALLOW;
            case "deny", "false", "no", "bloqueado", "denegado", "denegar" -> StateFlag.State.DENY;
            case "default", "none", "null", "por-defecto", "por defecto" -> null;
            default -> null;
        };
    }

    private boolean saveRegionManager(RegionManager regionManager, String action) {
        try {
            regionManager.save();
            return true;
        } catch (Exception exception) {
            plugin.getLogger().severe("No se pudo " + action + ": " + exception.getMessage());
            return false;
        }
    }

    private ProtectedCuboidRegion createCuboidRegion(String regionId, ProtectionBounds bounds) {
        // Bound corners map directly to the cuboid's minimum and maximum block points, and both
        // corners are included in the region.
        BlockVector3 min = BlockVector3.at(bounds.minX(), bounds.minY(), bounds.minZ());
        BlockVector3 max = BlockVector3.at(bounds.maxX(), bounds.maxY(), bounds.maxZ());

        return new ProtectedCuboidRegion(regionId, min, max);
    }

    private void warnRegionManagerMissing(World world) {
        plugin.getLogger().warning("WorldGuard no tiene RegionManager disponible para el mundo: " + world.getName());
    }
}
