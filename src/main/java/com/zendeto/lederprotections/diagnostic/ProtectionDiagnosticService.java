/*
 * Cross-checks every stored protection record against loaded worlds, the protection type registry
 * and WorldGuard, and records each finding as a key-and-placeholder issue. check() runs the
 * per-record checks (type, world, bounds, stone block, region, roles) and then the orphan-region
 * scan. It returns the number of records checked together with an unmodifiable issue list.
 * findOrphanWorldGuardRegions and findPhysicalStoneIssues can also be called on their own, and
 * they return typed results instead of issues. Nothing is cached between calls: each call rereads
 * the repository and the live block and region state.
 */
package com.zendeto.lederprotections.diagnostic;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionRecord;
import com.zendeto.lederprotections.protection.ProtectionType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;

/**
 * Performs lightweight consistency checks between stored protection records and live world state.
 */
public final class ProtectionDiagnosticService {
    /**
     * Gives access to the repository, type registry and WorldGuard region service, which are
     * looked up again on every call.
     */
    private final LederProtections plugin;

    public ProtectionDiagnosticService(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * Each record returned by findAll is counted, including records whose checks stop early
     * because their world is not loaded. The orphan scan runs last, so its issues appear after all
     * per-record issues.
     */
    public DiagnosticReport check() {
        List<DiagnosticIssue> issues = new ArrayList<>();
        int checkedProtections = 0;
        for (ProtectionRecord record : plugin.getProtectionRepository().findAll()) {
            checkedProtections++;
            checkRecord(record, issues);
        }
        checkOrphanWorldGuardRegions(issues);
        return new DiagnosticReport(checkedProtections, issues);
    }

    /**
     * Lists WorldGuard regions that use this plugin's id format but match no stored record.
     * Regions with other ids are skipped. World and region names are compared without case.
     */
    public List<OrphanWorldGuardRegion> findOrphanWorldGuardRegions() {
        // Holds the lower-cased world|region key of every record that names a region. Only
        // membership lookups are made against it.
        Set<String> known = new LinkedHashSet<>();
        List<OrphanWorldGuardRegion> orphans = new ArrayList<>();

        for (ProtectionRecord record : plugin.getProtectionRepository().findAll()) {
            rememberWorldGuardRegion(record, known);
        }

        for (World world : Bukkit.getWorlds()) {
            for (String regionId : plugin.getWorldGuardRegionService().getRegionIds(world)) {
                // Region ids that lack this plugin's id format are skipped, so regions created by
                // other means are never reported as orphans.
                if (!plugin.getWorldGuardRegionService().isLederProtectionRegionId(regionId)) {
                    continue;
                }
                // Example: a record with world World and region Leder_5 yields the key
                // world|leder_5. That key matches a live region LEDER_5 in world world, so the
                // region is not an orphan.
                if (!known.contains(regionKey(world.getName(), regionId))) {
                    orphans.add(new OrphanWorldGuardRegion(world.getName(), regionId));
                }
            }
        }

        return List.copyOf(orphans);
    }

    /**
     * Only records whose type is known, whose world is loaded and whose stone Y lies inside the
     * world height are compared. Unlike check(), the other records are skipped without being
     * reported.
     */
    public List<PhysicalStoneIssue> findPhysicalStoneIssues() {
        List<PhysicalStoneIssue> issues = new ArrayList<>();
        for (ProtectionRecord record : plugin.getProtectionRepository().findAll()) {
            findPhysicalStoneIssue(record).ifPresent(issues::add);
        }
        return List.copyOf(issues);
    }

    private Optional<PhysicalStoneIssue> findPhysicalStoneIssue(ProtectionRecord record) {
        Optional<ProtectionType> type = plugin.getProtectionTypeRegistry().getById(record.typeId());
        if (type.isEmpty()) {
            return Optional.empty();
        }

        World world = Bukkit.getWorld(record.worldName());
        if (world == null) {
            return Optional.empty();
        }

        // Y must satisfy minHeight <= y < maxHeight. With -64 and 320, the valid stone rows are
        // -64 to 319. Testing this first means getBlockAt is never asked for a block outside the
        // world.
        if (record.stoneY() < world.getMinHeight() || record.stoneY() >= world.getMaxHeight()) {
            return Optional.empty();
        }

        Material expected = type.get().material();
        Material actual = world.getBlockAt(record.stoneX(), record.stoneY(), record.stoneZ()).getType();
        if (actual == expected) {
            return Optional.empty();
        }

        // repairable is true only when the stone position now holds air, meaning the spot is empty
        // rather than taken by a different block.
        return Optional.of(new PhysicalStoneIssue(
            record.id(),
            record.worldName(),
            record.stoneX(),
            record.stoneY(),
            record.stoneZ(),
            expected,
            actual,
            actual.isAir()
        ));
    }

    private void rememberWorldGuardRegion(ProtectionRecord record, Set<String> known) {
        // A record with a null or blank region id adds no key, so no live region can be matched to
        // it.
        if (record.worldGuardRegion() == null || record.worldGuardRegion().isBlank()) {
            return;
        }
        known.add(regionKey(record.worldName(), record.worldGuardRegion()));
    }

    private void checkOrphanWorldGuardRegions(List<DiagnosticIssue> issues) {
        for (OrphanWorldGuardRegion orphan : findOrphanWorldGuardRegions()) {
            issues.add(issue("worldguard-orphan-region", Map.of(
                "world", orphan.worldName(),
                "region", orphan.regionId()
            )));
        }
    }

    /**
     * Lower-cases with the root locale so the result does not depend on the server's default
     * locale. A null part becomes an empty string, and the | joins world and region into a single
     * set entry.
     */
    private String regionKey(String worldName, String regionId) {
        String world = worldName == null ? "" : worldName.toLowerCase(Locale.ROOT);
        String region = regionId == null ? "" : regionId.toLowerCase(Locale.ROOT);
        return world + "|" + region;
    }

    private void checkRecord(ProtectionRecord record, List<DiagnosticIssue> issues) {
        // A missing type is reported but does not stop the remaining checks. It is passed on as
        // null, which only turns off the material comparison.
        Optional<ProtectionType> type = plugin.getProtectionTypeRegistry().getById(record.typeId());
        if (type.isEmpty()) {
            issues.add(issue("type-missing", Map.of("id", record.id(), "type", record.typeId())));
        }

        World world = Bukkit.getWorld(record.worldName());
        // Every later check needs the World for heights, blocks or region lookups, so an unloaded
        // world ends this record's checks after a single issue.
        if (world == null) {
            issues.add(issue("world-missing", Map.of("id", record.id(), "world", record.worldName())));
            return;
        }

        checkBounds(record, world, issues);
        checkStone(record, world, type.orElse(null), issues);
        checkWorldGuardRegion(record, world, issues);
        checkRoles(record, issues);
    }

    private void checkBounds(ProtectionRecord record, World world, List<DiagnosticIssue> issues) {
        // Compared with equals, so world names that differ only in case count as a mismatch here,
        // unlike the case-insensitive orphan-region key.
        if (!record.bounds().worldName().equals(record.worldName())) {
            issues.add(issue("bounds-world-mismatch", Map.of(
                "id", record.id(),
                "record_world", record.worldName(),
                "bounds_world", record.bounds().worldName()
            )));
        }

        // Only the bounds' minimum and maximum Y are tested. The reported world_max_y is maxHeight
        // - 1, the highest usable row, e.g. 319 for a maximum of 320.
        if (record.bounds().minY() < world.getMinHeight() || record.bounds().maxY() >= world.getMaxHeight()) {
            issues.add(issue("bounds-height-outside-world", Map.of(
                "id", record.id(),
                "min_y", String.valueOf(record.bounds().minY()),
                "max_y", String.valueOf(record.bounds().maxY()),
                "world_min_y", String.valueOf(world.getMinHeight()),
                "world_max_y", String.valueOf(world.getMaxHeight() - 1)
            )));
        }

        // Tests containment using the record's own world name, so bounds stored under another
        // world also fail this test.
        if (!record.bounds().contains(record.worldName(), record.stoneX(), record.stoneY(), record.stoneZ())) {
            issues.add(issue("stone-outside-bounds", Map.of(
                "id", record.id(),
                "x", String.valueOf(record.stoneX()),
                "y", String.valueOf(record.stoneY()),
                "z", String.valueOf(record.stoneZ())
            )));
        }
    }

    private void checkStone(ProtectionRecord record, World world, ProtectionType type, List<DiagnosticIssue> issues) {
        if (record.stoneY() < world.getMinHeight() || record.stoneY() >= world.getMaxHeight()) {
            issues.add(issue("stone-height-outside-world", Map.of(
                "id", record.id(),
                "y", String.valueOf(record.stoneY()),
                "world_min_y", String.valueOf(world.getMinHeight()),
                "world_max_y", String.valueOf(world.getMaxHeight() - 1)
            )));
            // Returns before getBlockAt, because a Y outside the world has no block to compare.
            return;
        }

        Material current = world.getBlockAt(record.stoneX(), record.stoneY(), record.stoneZ()).getType();
        // With an unknown type there is no expected material, so only the height check above
        // applies.
        if (type != null && current != type.material()) {
            issues.add(issue("stone-material-mismatch", Map.of(
                "id", record.id(),
                "expected", type.material().name(),
                "actual", current.name()
            )));
        }
    }

    private void checkWorldGuardRegion(ProtectionRecord record, World world, List<DiagnosticIssue> issues) {
        if (record.worldGuardRegion() == null || record.worldGuardRegion().isBlank()) {
            issues.add(issue("worldguard-region-id-empty", Map.of("id", record.id())));
            // Returning here keeps regionExists from being asked about a blank id.
            return;
        }

        if (!plugin.getWorldGuardRegionService().regionExists(world, record.worldGuardRegion())) {
            issues.add(issue("worldguard-region-missing", Map.of("id", record.id(), "region", record.worldGuardRegion())));
        }
    }

    private void checkRoles(ProtectionRecord record, List<DiagnosticIssue> issues) {
        UUID ownerUniqueId = record.ownerUniqueId();
        // The owner's UUID is looked up as a key in both role maps; finding it in either one is
        // reported separately.
        if (record.coOwners().containsKey(ownerUniqueId)) {
            issues.add(issue("owner-listed-as-coowner", Map.of("id", record.id())));
        }
        if (record.members().containsKey(ownerUniqueId)) {
            issues.add(issue("owner-listed-as-member", Map.of("id", record.id())));
        }
        // Each co-owner who is also a member yields one issue. The player placeholder comes from
        // that co-owner's entry in the co-owners map, with the UUID text as the fallback.
        for (UUID coOwnerUniqueId : record.coOwners().keySet()) {
            if (record.members().containsKey(coOwnerUniqueId)) {
                issues.add(issue("coowner-listed-as-member", Map.of(
                    "id", record.id(),
                    "player", record.coOwners().getOrDefault(coOwnerUniqueId, coOwnerUniqueId.toString())
                )));
            }
        }
    }

    private DiagnosticIssue issue(String key, Map<String, String> placeholders) {
        return new DiagnosticIssue(key, placeholders);
    }

    public record DiagnosticReport(int checkedProtections, List<DiagnosticIssue> issues) {
        /**
         * Copies the list so the report cannot change after check() returns. List.copyOf also
         * rejects null elements.
         */
        public DiagnosticReport {
            issues = List.copyOf(issues);
        }

        /**
         * True whenever no check produced an issue, including when there were no records at all.
         */
        public boolean isClean() {
            return issues.isEmpty();
        }
    }

    public record DiagnosticIssue(String key, Map<String, String> placeholders) {
        /**
         * key and placeholders must be non-null. Map.copyOf makes an unmodifiable copy and throws
         * on null keys or values.
         */
        public DiagnosticIssue {
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(placeholders, "placeholders");
            placeholders = Map.copyOf(placeholders);
        }
    }

    /**
     * Describes one stone whose block no longer matches its type's material, located at the stored
     * stone coordinates.
     */
    public record PhysicalStoneIssue(
        String protectionId,
        String worldName,
        int x,
        int y,
        int z,
        Material expectedMaterial,
        Material actualMaterial,
        boolean repairable
    ) {
    }

    /**
     * A plugin-format WorldGuard region that matches no record, named as it appears in the live
     * world.
     */
    public record OrphanWorldGuardRegion(String worldName, String regionId) {
    }
}
