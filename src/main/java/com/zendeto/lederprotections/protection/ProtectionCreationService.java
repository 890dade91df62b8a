/*
 * Checks whether a player may place a protection stone and, if so, creates it, returning a message
 * key and placeholders instead of throwing. Checks run in a fixed order: world, allowed worlds,
 * type, type permission, limits, then overlap with stored protections and with WorldGuard regions.
 * The first check that fails ends the attempt. After all checks pass, the WorldGuard region is
 * created first and the record is saved second. The lookup index and audit log are touched only
 * after the save succeeds, so a failed save leaves no region, index entry or audit entry behind.
 */
package com.zendeto.lederprotections.protection;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.storage.YamlProtectionRepository;
import com.zendeto.lederprotections.worldguard.WorldGuardRegionService;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class ProtectionCreationService {

    private final LederProtections plugin;
    private final WorldGuardRegionService worldGuardRegionService;
    private final YamlProtectionRepository protectionRepository;

    public ProtectionCreationService(
            LederProtections plugin,
            WorldGuardRegionService worldGuardRegionService,
            YamlProtectionRepository protectionRepository
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.worldGuardRegionService = Objects.requireNonNull(worldGuardRegionService, "worldGuardRegionService");
        this.protectionRepository = Objects.requireNonNull(protectionRepository, "protectionRepository");
    }

    /**
     * Only null arguments throw; every other rejection comes back as a failed CreationResult whose
     * message path names the failed check.
     */
    public CreationResult createProtection(Player player, String typeId, Location stoneLocation) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(typeId, "typeId");
        Objects.requireNonNull(stoneLocation, "stoneLocation");

        World world = stoneLocation.getWorld();

        if (world == null) {
            return CreationResult.fail(
                    "messages.protection.world-not-found",
                    Map.of()
            );
        }

        if (!isWorldAllowed(world)) {
            return CreationResult.fail(
                    "messages.protection.world-not-allowed",
                    Map.of()
            );
        }

        Optional<ProtectionType> optionalType = plugin.getProtectionTypeRegistry().getById(typeId);

        if (optionalType.isEmpty()) {
            return CreationResult.fail(
                    "messages.protection.type-missing",
                    Map.of()
            );
        }

        ProtectionType type = optionalType.get();

        if (!player.hasPermission(type.permission())) {
            return CreationResult.fail(
                    "messages.protection.no-type-permission",
                    Map.of()
            );
        }

        // A limit denial passes its own message path and placeholders through unchanged, so the
        // player sees the current and maximum counts.
        ProtectionLimitService.LimitCheckResult limitCheck = plugin.getProtectionLimitService()
                .canCreateProtection(player, type);

        if (!limitCheck.allowed()) {
            return CreationResult.fail(limitCheck.messagePath(), limitCheck.placeholders());
        }

        // Bounds are built from the block coordinates of the stone, so a fractional location such
        // as x=10.7 resolves to block 10.
        ProtectionBounds bounds = calculateBounds(world, stoneLocation, type);

        // Both overlap checks share one message key, so the player is not told whether a plugin
        // protection or a foreign WorldGuard region is in the way.
        if (hasInternalOverlap(bounds)) {
            return CreationResult.fail(
                    "messages.protection.overlap",
                    Map.of()
            );
        }

        if (worldGuardRegionService.hasOverlap(world, bounds)) {
            return CreationResult.fail(
                    "messages.protection.overlap",
                    Map.of()
            );
        }

        String protectionId = createProtectionId(player, type);
        // The region id is the protection id, so the record can find its WorldGuard region later
        // without a separate mapping.
        String worldGuardRegionId = protectionId;
        // The display name is a fixed prefix plus the type id; type "iron" gives "Protección
        // iron".
        String displayName = "Protección " + type.id();

        boolean created = worldGuardRegionService.createProtectionRegion(
                world,
                worldGuardRegionId,
                bounds,
                player,
                type
        );

        if (!created) {
            return CreationResult.fail(
                    "messages.protection.worldguard-create-failed",
                    Map.of()
            );
        }

        // The stone's block coordinates are stored next to the bounds, and the creation time is
        // recorded in epoch milliseconds.
        ProtectionRecord record = new ProtectionRecord(
                protectionId,
                displayName,
                worldGuardRegionId,
                type.id(),
                player.getUniqueId(),
                player.getName(),
                Map.of(),
                Map.of(),
                world.getName(),

                stoneLocation.getBlockX(),
                stoneLocation.getBlockY(),
                stoneLocation.getBlockZ(),
                bounds,
                System.currentTimeMillis()
        );

        boolean saved = protectionRepository.saveProtection(record);

        if (!saved) {
            // Roll back the WorldGuard region so it does not outlive a failed save
            worldGuardRegionService.deleteRegion(world, worldGuardRegionId);

            return CreationResult.fail(
                    "messages.protection.save-failed",
                    Map.of()
            );
        }

        // Indexing happens only here, after a successful save, so internal overlap checks only see
        // protections that were persisted.
        plugin.getProtectionLookupService().indexProtection(record);

        plugin.getProtectionAuditService().protectionCreated(player, record);

        return CreationResult.success(
                "messages.protection.created",
                Map.of("id", protectionId)
        );
    }

    private ProtectionBounds calculateBounds(World world, Location stoneLocation, ProtectionType type) {
        // The second argument is the default used when the setting is absent.
        boolean protectFullHeight = plugin.getConfigValidationService()
                .getBoolean("settings.protect-full-height", true);

        return ProtectionBounds.fromStoneLocation(
                world,
                stoneLocation.getBlockX(),
                stoneLocation.getBlockY(),
                stoneLocation.getBlockZ(),
                type,
                protectFullHeight
        );
    }

    private boolean hasInternalOverlap(ProtectionBounds bounds) {
        return plugin.getProtectionLookupService().hasProtectionIntersecting(bounds);
    }

    private boolean isWorldAllowed(World world) {
        // Names are compared ignoring case, so a world named "World" matches an entry "world".
        List<String> allowedWorlds = plugin.getConfigValidationService().getStringList("worlds.allowed");

        // An empty list allows every world
        if (allowedWorlds.isEmpty()) {
            return true;
        }

        for (String allowedWorld : allowedWorlds) {
            if (world.getName().equalsIgnoreCase(allowedWorld)) {
                return true;
            }
        }

        return false;
    }

    private String createProtectionId(Player player, ProtectionType type) {
        // Only lowercase letters, digits and underscores survive; "Steve-99" becomes "steve99",
        // and a name with no such characters leaves an empty segment.
        String cleanPlayerName = player.getName()
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_]", "");

        // The count only gives a starting guess. After deletions it can point at an id that still
        // exists, which the loop below steps past. Example: owner "steve99" with two type "1"
        // protections starts at "lq_steve99_x1_3" and moves on to "_4" if that id is already
        // saved.
        int index = protectionRepository.countByOwnerAndType(player.getUniqueId(), type.id()) + 1;

        String id;

        // Advance the index until the id is not taken yet
        do {
            id = "lq_" + cleanPlayerName + "_x" + type.id() + "_" + index;
            index++;
        } while (protectionRepository.existsById(id));

        return id;
    }

    /**
     * Outcome of a creation attempt. Both factories turn a null placeholder map into an empty map
     * and otherwise copy it with Map.copyOf, which rejects null keys and values.
     */
    public record CreationResult(
            boolean success,
            String messagePath,
            Map<String, String> placeholders
    ) {

        public static CreationResult success(String messagePath, Map<String, String> placeholders) {
            return new CreationResult(
                    true,
                    messagePath,
                    placeholders == null ? Map.of() : Map.copyOf(placeholders)
            );
        }

        public static CreationResult fail(String messagePath, Map<String, String> placeholders) {
            return new CreationResult(
                    false,
                    messagePath,
                    placeholders == null ? Map.of() : Map.copyOf(placeholders)
            );
        }
    }
}
