/*
 * Answers which protection covers a block, which protections overlap a region, and which ones
 * belong to an owner, using the plugin's protection repository. An in-memory index maps a world
 * name to chunk keys and each chunk key to protection ids. Point and region queries therefore read
 * only the records filed under the relevant chunks, then confirm each one against the record's own
 * bounds. Point queries fall back to a full repository scan when the index finds nothing, and
 * region queries always add a full scan. The index must be kept in step through rebuild,
 * indexProtection, unindexProtection and reindexProtection.
 */
package com.zendeto.lederprotections.lookup;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionBounds;
import com.zendeto.lederprotections.protection.ProtectionRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public final class ProtectionLookupService {

    private final LederProtections plugin;

    /**
     * The inner sets are LinkedHashSets, so ids under one chunk come out in the order they were
     * indexed. findProtectionAtIndexed returns the first containing match in that order.
     */
    private final Map<String, Map<ChunkKey, Set<String>>> index = new LinkedHashMap<>();

    public ProtectionLookupService(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * Clearing first drops records that are no longer in the repository. The logged count is the
     * repository size, not the number of index entries.
     */
    public void rebuild() {
        index.clear();

        for (ProtectionRecord record : plugin.getProtectionRepository().findAll()) {
            indexProtection(record);
        }

        plugin.getLogger().info(
            "Índice de protecciones construido. Protecciones indexadas: "
                + plugin.getProtectionRepository().findAll().size()
        );
    }

    /**
     * A protection is filed under every chunk its bounds touch, with both ends included. Bounds
     * spanning chunk X 0 to 1 and chunk Z 3 to 3 add the id under (0,3) and (1,3). Indexing the
     * same record twice leaves the sets unchanged.
     */
    public void indexProtection(ProtectionRecord record) {
        Objects.requireNonNull(record, "record");

        Map<ChunkKey, Set<String>> worldIndex = index.computeIfAbsent(
            record.worldName(),
            ignored -> new LinkedHashMap<>()
        );

        for (int chunkX = record.bounds().minChunkX(); chunkX <= record.bounds().maxChunkX(); chunkX++) {
            for (int chunkZ = record.bounds().minChunkZ(); chunkZ <= record.bounds().maxChunkZ(); chunkZ++) {
                ChunkKey chunkKey = new ChunkKey(chunkX, chunkZ);

                worldIndex.computeIfAbsent(chunkKey, ignored -> new LinkedHashSet<>())
                    .add(record.id());
            }
        }
    }

    /**
     * Walks the same chunk range as indexProtection, so it must get the bounds the record was
     * indexed with. Emptied chunk sets and world maps are removed, so getIndexedChunkCount and
     * getIndexedWorldCount count only entries that still hold ids.
     */
    public void unindexProtection(ProtectionRecord record) {
        Objects.requireNonNull(record, "record");

        Map<ChunkKey, Set<String>> worldIndex = index.get(record.worldName());
        if (worldIndex == null) {
            return;
        }

        for (int chunkX = record.bounds().minChunkX(); chunkX <= record.bounds().maxChunkX(); chunkX++) {
            for (int chunkZ = record.bounds().minChunkZ(); chunkZ <= record.bounds().maxChunkZ(); chunkZ++) {
                ChunkKey chunkKey = new ChunkKey(chunkX, chunkZ);

                Set<String> protectionIds = worldIndex.get(chunkKey);
                if (protectionIds == null) {
                    continue;
                }

                protectionIds.remove(record.id());

                if (protectionIds.isEmpty()) {
                    worldIndex.remove(chunkKey);
                }
            }
        }

        if (worldIndex.isEmpty()) {
            index.remove(record.worldName());
        }
    }

    public void reindexProtection(ProtectionRecord oldRecord, ProtectionRecord newRecord) {
        Objects.requireNonNull(oldRecord, "oldRecord");
        Objects.requireNonNull(newRecord, "newRecord");

        // Removal comes first because both records may share an id and overlap in chunks. Indexing
        // first and unindexing afterwards would strip the new entries from the shared chunks.
        unindexProtection(oldRecord);
        indexProtection(newRecord);
    }

    public Optional<ProtectionRecord> findProtectionAt(Location location) {
        if (location == null || location.getWorld() == null) {
            return Optional.empty();
        }

        return findProtectionAt(
            location.getWorld(),
            location.getBlockX(),
            location.getBlockY(),
            location.getBlockZ()
        );
    }

    /**
     * An index hit returns at once, and the full scan runs only after a miss. A scan hit is logged
     * as a warning when debug is on, since it points to a stale index. Unprotected blocks miss on
     * both paths, so each such query scans every record.
     */
    public Optional<ProtectionRecord> findProtectionAt(World world, int blockX, int blockY, int blockZ) {
        Objects.requireNonNull(world, "world");

        Optional<ProtectionRecord> indexedResult = findProtectionAtIndexed(world, blockX, blockY, blockZ);
        if (indexedResult.isPresent()) {
            return indexedResult;
        }

        Optional<ProtectionRecord> fallbackResult = findProtectionAtFallback(world, blockX, blockY, blockZ);

        if (fallbackResult.isPresent() && plugin.getConfigValidationService().getBoolean("debug", false)) {
            plugin.getLogger().warning(
                "ProtectionLookupService encontró una protección por fallback, pero no por índice. "
                    + "Se recomienda revisar/reconstruir el índice. Protección: "
                    + fallbackResult.get().id()
            );
        }

        return fallbackResult;
    }

    public List<ProtectionRecord> findProtectionsIntersecting(ProtectionBounds bounds) {
        return findProtectionsIntersecting(bounds, null);
    }

    /**
     * Index candidates are checked first, then every repository record, and the id-keyed map stops
     * duplicates. Index hits therefore come before scan-only hits in the returned list. Exclusion
     * matches the id case-insensitively, and a null excludedProtectionId excludes nothing.
     */
    public List<ProtectionRecord> findProtectionsIntersecting(ProtectionBounds bounds, String excludedProtectionId) {
        Objects.requireNonNull(bounds, "bounds");

        Set<String> candidateIds = findCandidateIdsByBounds(bounds);
        Map<String, ProtectionRecord> result = new LinkedHashMap<>();

        for (String candidateId : candidateIds) {
            if (isExcluded(candidateId, excludedProtectionId)) {
                continue;
            }

            // An id that is still in the index but no longer in the repository is skipped.
            Optional<ProtectionRecord> optionalRecord = plugin.getProtectionRepository().findById(candidateId);
            if (optionalRecord.isEmpty()) {
                continue;
            }

            ProtectionRecord record = optionalRecord.get();

            if (record.bounds().intersects(bounds)) {
                result.put(record.id(), record);
            }
        }

        // Full scan as well, in case the index is missing entries
        for (ProtectionRecord record : plugin.getProtectionRepository().findAll()) {
            if (isExcluded(record.id(), excludedProtectionId)) {
                continue;
            }

            if (result.containsKey(record.id())) {
                continue;
            }

            if (record.bounds().intersects(bounds)) {
                result.put(record.id(), record);
            }
        }

        return new ArrayList<>(result.values());
    }

    public boolean hasProtectionIntersecting(ProtectionBounds bounds) {
        return !findProtectionsIntersecting(bounds).isEmpty();
    }

    public boolean hasProtectionIntersecting(ProtectionBounds bounds, String excludedProtectionId) {
        return !findProtectionsIntersecting(bounds, excludedProtectionId).isEmpty();
    }

    /**
     * This scans every record in turn, because the index holds no owner data.
     */
    public List<ProtectionRecord> findProtectionsByOwner(UUID ownerUniqueId) {
        Objects.requireNonNull(ownerUniqueId, "ownerUniqueId");

        List<ProtectionRecord> result = new ArrayList<>();

        for (ProtectionRecord record : plugin.getProtectionRepository().findAll()) {
            if (ownerUniqueId.equals(record.ownerUniqueId())) {
                result.add(record);
            }
        }

        return result;
    }

    public boolean isProtected(Location location) {
        return findProtectionAt(location).isPresent();
    }

    public int getIndexedWorldCount() {
        return index.size();
    }

    public int getIndexedChunkCount() {
        int count = 0;

        for (Map<ChunkKey, Set<String>> worldIndex : index.values()) {
            count += worldIndex.size();
        }

        return count;
    }

    /**
     * The chunk key uses only X and Z, so Y is left to contains, and a chunk hit can still fail at
     * the record's vertical limits.
     */
    private Optional<ProtectionRecord> findProtectionAtIndexed(World world, int blockX, int blockY, int blockZ) {
        Map<ChunkKey, Set<String>> worldIndex = index.get(world.getName());
        if (worldIndex == null) {
            return Optional.empty();
        }

        ChunkKey chunkKey = ChunkKey.fromBlock(blockX, blockZ);

        Set<String> protectionIds = worldIndex.get(chunkKey);
        if (protectionIds == null || protectionIds.isEmpty()) {
            return Optional.empty();
        }

        for (String protectionId : protectionIds) {
            Optional<ProtectionRecord> optionalRecord = plugin.getProtectionRepository().findById(protectionId);
            if (optionalRecord.isEmpty()) {
                continue;
            }

            ProtectionRecord record = optionalRecord.get();

            if (record.bounds().contains(world.getName(), blockX, blockY, blockZ)) {
                return Optional.of(record);
            }
        }

        return Optional.empty();
    }

    private Optional<ProtectionRecord> findProtectionAtFallback(World world, int blockX, int blockY, int blockZ) {
        for (ProtectionRecord record : plugin.getProtectionRepository().findAll()) {
            if (record.bounds().contains(world.getName(), blockX, blockY, blockZ)) {
                return Optional.of(record);
            }
        }

        return Optional.empty();
    }

    /**
     * Gathers ids from every indexed chunk under the region in loop order. These are only
     * candidates and may not actually intersect the bounds.
     */
    private Set<String> findCandidateIdsByBounds(ProtectionBounds bounds) {
        Map<ChunkKey, Set<String>> worldIndex = index.get(bounds.worldName());
        Set<String> candidateIds = new LinkedHashSet<>();

        if (worldIndex == null) {
            return candidateIds;
        }

        for (int chunkX = bounds.minChunkX(); chunkX <= bounds.maxChunkX(); chunkX++) {
            for (int chunkZ = bounds.minChunkZ(); chunkZ <= bounds.maxChunkZ(); chunkZ++) {
                Set<String> ids = worldIndex.get(new ChunkKey(chunkX, chunkZ));
                if (ids != null) {
                    candidateIds.addAll(ids);
                }
            }
        }

        return candidateIds;
    }

    private boolean isExcluded(String protectionId, String excludedProtectionId) {
        return excludedProtectionId != null && protectionId.equalsIgnoreCase(excludedProtectionId);
    }

    public Collection<String> getIndexedProtectionIds() {
        Set<String> ids = new LinkedHashSet<>();

        for (Map<ChunkKey, Set<String>> worldIndex : index.values()) {
            for (Set<String> protectionIds : worldIndex.values()) {
                ids.addAll(protectionIds);
            }
        }

        // Set.copyOf returns an unmodifiable set whose iteration order is unspecified, so the
        // indexing order gathered above is not kept.
        return Set.copyOf(ids);
    }
}
