/*
 * Keeps every protection record in an insertion-ordered map and mirrors that map to a single YAML
 * file in the plugin's data folder. load replaces the map with what the file holds. If the file
 * cannot be parsed, load falls back to the newest backup, and it skips single entries that fail
 * validation. Each mutating call changes the map first, then rewrites the whole file through save,
 * and puts the map back as it was if writing fails. By default save writes a temporary file,
 * re-parses it, backs up the current file, moves the temporary file over it and prunes old
 * backups. The read and write helpers at the end define the per-record layout, and each key the
 * writer emits is one the reader expects.
 */
package com.zendeto.lederprotections.storage;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionBounds;
import com.zendeto.lederprotections.protection.ProtectionCoOwnerSettings;
import com.zendeto.lederprotections.protection.ProtectionRecord;
import com.zendeto.lederprotections.protection.ProtectionTeleportHome;
import com.zendeto.lederprotections.rule.ProtectionAction;
import com.zendeto.lederprotections.rule.ProtectionRole;
import com.zendeto.lederprotections.rule.ProtectionRuleOverrides;
import com.zendeto.lederprotections.rule.ProtectionRuleState;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Lookups and counts read only the in-memory map and never touch disk; only load and save do file
 * work.
 */
public final class YamlProtectionRepository {

    /**
     * Top-level YAML key under which each protection is a child section keyed by its id, e.g.
     * protections.<id>.type-id.
     */
    private static final String ROOT_PATH = "protections";
    private static final String PROTECTIONS_FILE_NAME = "protections.yml";
    /**
     * Lives in the same data folder as the main file; saveAtomically fills it, validates it and
     * moves it over protections.yml, and deletes it on failure.
     */
    private static final String TEMP_FILE_NAME = "protections.yml.tmp";
    private static final String BACKUP_DIRECTORY = "backups/protections";
    /**
     * Millisecond precision keeps backup names distinct across saves made in quick succession; the
     * names also sort lexically in time order, though selection and pruning go by file
     * modification time.
     */
    private static final DateTimeFormatter BACKUP_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private final LederProtections plugin;
    private final File file;
    private final File tempFile;
    private final File backupDirectory;
    /**
     * Insertion-ordered by id, and save writes records in this order. Every lookup reads this map,
     * and each mutator undoes its own change here when save fails.
     */
    private final Map<String, ProtectionRecord> protections = new LinkedHashMap<>();

    /**
     * Only resolves paths; nothing is read or created on disk until load or save runs.
     */
    public YamlProtectionRepository(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.file = new File(plugin.getDataFolder(), PROTECTIONS_FILE_NAME);
        this.tempFile = new File(plugin.getDataFolder(), TEMP_FILE_NAME);
        this.backupDirectory = new File(plugin.getDataFolder(), BACKUP_DIRECTORY);
    }

    public void load() {
        ensureDataFolderExists();
        // With no file yet, save writes the current map to create it. No backup is made, because
        // createBackupIfEnabled skips a main file that does not exist.
        if (!file.exists()) {
            if (!save()) {
                plugin.getLogger().severe("No se pudo crear protections.yml inicial.");
            }
            return;
        }

        // A parse failure is logged inside loadConfigurationSafely and comes back as an empty
        // Optional rather than an exception, which lets the backup restore take over here.
        Optional<YamlConfiguration> optionalConfiguration = loadConfigurationSafely(file);
        if (optionalConfiguration.isEmpty()) {
            optionalConfiguration = tryRestoreLatestBackupAndLoad();
        }
        // Returning without touching the map means a reload after corruption keeps serving
        // whatever was loaded before.
        if (optionalConfiguration.isEmpty()) {
            plugin.getLogger().severe("No se pudo cargar protections.yml ni restaurar un respaldo válido. Se conserva el estado en memoria actual.");
            return;
        }

        YamlConfiguration configuration = optionalConfiguration.get();
        ConfigurationSection protectionsSection = configuration.getConfigurationSection(ROOT_PATH);
        // A file without the root section is taken as holding zero protections, so the map is
        // emptied; the backup is tagged load-empty so it can be told apart in the backup folder.
        if (protectionsSection == null) {
            protections.clear();
            createBackupIfEnabled("load-empty");
            pruneBackups();
            return;
        }

        // Entries are parsed into a separate map, and the live map is replaced in one step only
        // after the loop finishes.
        Map<String, ProtectionRecord> loadedProtections = new LinkedHashMap<>();
        int skipped = 0;

        // getKeys(false) yields only the direct children, one key per protection id.
        for (String id : protectionsSection.getKeys(false)) {
            ConfigurationSection section = protectionsSection.getConfigurationSection(id);
            // A plain value where a section is expected, such as protections.abc: 5, is counted as
            // skipped without a log line of its own.
            if (section == null) {
                skipped++;
                continue;
            }

            try {
                ProtectionRecord record = readRecord(id, section);
                // Keyed by record.id() rather than by the YAML key, the same way saveProtection
                // keys the map.
                loadedProtections.put(record.id(), record);
            } catch (RuntimeException exception) {
                skipped++;
                plugin.getLogger().warning("No se pudo cargar la protección '" + id + "': " + exception.getMessage());
            }
        }

        protections.clear();
        protections.putAll(loadedProtections);

        if (skipped > 0) {
            plugin.getLogger().warning("Se omitieron " + skipped + " entradas inválidas de protections.yml durante la carga.");
        }

        // Backing up after a successful load captures the file just read, including one that was
        // just restored from a backup.
        createBackupIfEnabled("load");
        pruneBackups();
    }

    /**
     * Serializes the whole map into a fresh configuration, not just changed records, so records
     * removed from the map disappear from the file. Returns false on any write failure so callers
     * can roll back.
     */
    public boolean save() {
        ensureDataFolderExists();

        YamlConfiguration configuration = new YamlConfiguration();
        for (ProtectionRecord record : protections.values()) {
            writeRecord(configuration, record);
        }

        // storage.protections.safe-save defaults to true; turning it off writes straight to the
        // main file, with no temporary file, validation or backup.
        if (!useSafeSave()) {
            return saveDirectly(configuration);
        }

        return saveAtomically(configuration);
    }

    /**
     * Inserts or replaces by id. A replaced id keeps its position in the insertion order, while a
     * new id goes to the end. If save fails, rollbackPut restores the earlier record or removes
     * the new one, and false is returned.
     */
    public boolean saveProtection(ProtectionRecord record) {
        Objects.requireNonNull(record, "record");
        ProtectionRecord previous = protections.put(record.id(), record);
        if (save()) {
            return true;
        }

        rollbackPut(record.id(), previous);
        return false;
    }

    /**
     * Unlike saveProtection, this refuses to create a record whose id is not already in memory; it
     * logs a warning and returns false without writing.
     */
    public boolean updateProtection(ProtectionRecord record) {
        Objects.requireNonNull(record, "record");
        if (!protections.containsKey(record.id())) {
            plugin.getLogger().warning("Se canceló updateProtection porque la protección no existe en memoria: " + record.id());
            return false;
        }

        return saveProtection(record);
    }

    /**
     * Returns false for null, for an unknown id and when saving fails. In the last case the
     * removed record is put back, which places it at the end of the insertion order.
     */
    public boolean deleteProtection(String id) {
        if (id == null) {
            return false;
        }

        ProtectionRecord removed = protections.remove(id);
        if (removed == null) {
            return false;
        }

        if (save()) {
            return true;
        }

        protections.put(removed.id(), removed);
        return false;
    }

    public Optional<ProtectionRecord> findById(String id) {
        if (id == null) {
            return Optional.empty();
        }

        return Optional.ofNullable(protections.get(id));
    }

    /**
     * Matches on exact world name and block coordinates, so any point inside the stone block finds
     * it; e.g. x -0.5 floors to block -1. Scans every record and returns the first match in
     * insertion order.
     */
    public Optional<ProtectionRecord> findByStoneLocation(Location location) {
        if (location == null || location.getWorld() == null) {
            return Optional.empty();
        }

        String worldName = location.getWorld().getName();
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();

        return protections.values().stream()
                .filter(record -> record.worldName().equals(worldName))
                .filter(record -> record.stoneX() == x)
                .filter(record -> record.stoneY() == y)
                .filter(record -> record.stoneZ() == z)
                .findFirst();
    }

    public boolean existsById(String id) {
        return id != null && protections.containsKey(id);
    }

    /**
     * Owner comparison is exact UUID equality; a null owner counts as zero rather than throwing.
     */
    public int countByOwner(UUID owner) {
        if (owner == null) {
            return 0;
        }

        int count = 0;
        for (ProtectionRecord record : protections.values()) {
            if (record.ownerUniqueId().equals(owner)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Type ids compare case-insensitively, so BASIC and basic count together, while the owner must
     * match exactly.
     */
    public int countByOwnerAndType(UUID owner, String typeId) {
        if (owner == null || typeId == null) {
            return 0;
        }

        int count = 0;
        for (ProtectionRecord record : protections.values()) {
            if (record.ownerUniqueId().equals(owner) && record.typeId().equalsIgnoreCase(typeId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns an unmodifiable copy, so callers can iterate while the repository changes and cannot
     * alter the map through the result.
     */
    public Collection<ProtectionRecord> findAll() {
        return List.copyOf(protections.values());
    }

    /**
     * Parses into a fresh configuration each time, so a failed parse leaves no partial state. I/O
     * errors and YAML syntax errors both become an empty Optional after a severe log line.
     */
    private Optional<YamlConfiguration> loadConfigurationSafely(File target) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(target);
            return Optional.of(configuration);
        } catch (IOException | InvalidConfigurationException exception) {
            plugin.getLogger().severe("No se pudo cargar " + target.getName() + ": " + exception.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Controlled by storage.protections.restore-latest-backup-on-load-failure, default true.
     * Copies the newest backup over protections.yml, replacing the unreadable file, records the
     * backup name with the audit service, then parses the copy. If that copy also fails, the empty
     * result makes load keep the in-memory state.
     */
    private Optional<YamlConfiguration> tryRestoreLatestBackupAndLoad() {
        if (!plugin.getConfigValidationService().getBoolean("storage.protections.restore-latest-backup-on-load-failure", true)) {
            return Optional.empty();
        }

        Optional<File> optionalBackup = findLatestBackup();
        if (optionalBackup.isEmpty()) {
            plugin.getLogger().severe("No hay respaldos disponibles para restaurar protections.yml.");
            return Optional.empty();
        }

        File backup = optionalBackup.get();
        try {
            Files.copy(backup.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            plugin.getLogger().warning("Se restauró protections.yml desde el respaldo: " + backup.getName());
            plugin.getProtectionAuditService().protectionBackupRestored(backup.getName());
            return loadConfigurationSafely(file);
        } catch (IOException exception) {
            plugin.getLogger().severe("No se pudo restaurar el respaldo " + backup.getName() + ": " + exception.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Used only when safe-save is off; an IOException is logged and reported as false.
     */
    private boolean saveDirectly(YamlConfiguration configuration) {
        try {
            configuration.save(file);
            return true;
        } catch (IOException exception) {
            plugin.getLogger().severe("No se pudo guardar protections.yml: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Order matters. The temp file is written and re-parsed before protections.yml is touched, and
     * the backup is taken next so that it holds the file as it was before this save. Only then
     * does the temp replace the main file and old backups get pruned. Any IOException, including
     * one from the move, deletes the temp file and returns false.
     */
    private boolean saveAtomically(YamlConfiguration configuration) {
        try {
            configuration.save(tempFile);
            if (!isLoadableYaml(tempFile)) {
                plugin.getLogger().severe("Se canceló el guardado porque el archivo temporal de protections.yml no es YAML válido.");
                deleteTempFile();
                return false;
            }

            createBackupIfEnabled("save");
            moveTempToMainFile();
            pruneBackups();
            return true;
        } catch (IOException exception) {
            plugin.getLogger().severe("No se pudo guardar protections.yml de forma segura: " + exception.getMessage());
            deleteTempFile();
            return false;
        }
    }

    /**
     * Confirms only that the just-written temp file parses as YAML; it does not compare its
     * contents with the map.
     */
    private boolean isLoadableYaml(File target) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(target);
            return true;
        } catch (IOException | InvalidConfigurationException exception) {
            plugin.getLogger().severe("Archivo YAML temporal inválido: " + exception.getMessage());
            return false;
        }
    }

    /**
     * ATOMIC_MOVE either replaces the target in one step or throws. If the fallback move also
     * fails, its IOException propagates to saveAtomically, which deletes the temp file.
     */
    private void moveTempToMainFile() throws IOException {
        Path source = tempFile.toPath();
        Path target = file.toPath();
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException exception) {
            // Fall back to a plain replace when the file system cannot move atomically.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Copies the current main file, not the in-memory map, into the backup folder; a missing or
     * zero-length file is skipped. Failures only log a warning, so a load or save never stops
     * because a backup could not be made.
     */
    private void createBackupIfEnabled(String reason) {
        if (!plugin.getConfigValidationService().getBoolean("storage.protections.backups-enabled", true)) {
            return;
        }
        if (!file.exists() || file.length() <= 0L) {
            return;
        }
        if (!backupDirectory.exists() && !backupDirectory.mkdirs()) {
            plugin.getLogger().warning("No se pudo crear la carpeta de respaldos de protecciones.");
            return;
        }

        // Reasons are lowercased and any character outside a-z, 0-9, underscore and hyphen becomes
        // a hyphen, e.g. Load Empty becomes load-empty; a null or blank reason becomes backup.
        String safeReason = reason == null || reason.isBlank() ? "backup" : reason.toLowerCase().replaceAll("[^a-z0-9_-]", "-");
        // Produces names like protections-<yyyyMMdd-HHmmss-SSS>-save.yml, which also pass the .yml
        // filter used by findLatestBackup and pruneBackups.
        File backupFile = new File(backupDirectory, "protections-" + BACKUP_FORMATTER.format(LocalDateTime.now()) + "-" + safeReason + ".yml");
        try {
            Files.copy(file.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo crear respaldo de protections.yml: " + exception.getMessage());
        }
    }

    /**
     * Picks the backup with the greatest modification time. listFiles returns null when the folder
     * does not exist, and that is treated like an empty folder.
     */
    private Optional<File> findLatestBackup() {
        File[] backups = backupDirectory.listFiles((directory, name) -> name.endsWith(".yml"));
        if (backups == null || backups.length == 0) {
            return Optional.empty();
        }

        return List.of(backups).stream().max(Comparator.comparingLong(File::lastModified));
    }

    /**
     * Skipped when backups are disabled, so existing backups are then kept whatever their number.
     */
    private void pruneBackups() {
        if (!plugin.getConfigValidationService().getBoolean("storage.protections.backups-enabled", true)) {
            return;
        }

        // storage.protections.max-backups is read with default 10 and bounds 1 and 100.
        int maxBackups = plugin.getConfigValidationService().getBoundedInt("storage.protections.max-backups", 10, 1, 100);
        File[] backupFiles = backupDirectory.listFiles((directory, name) -> name.endsWith(".yml"));
        if (backupFiles == null || backupFiles.length <= maxBackups) {
            return;
        }

        List<File> sortedBackups = new ArrayList<>(List.of(backupFiles));
        // Oldest first, so the leading entries are the ones to delete; e.g. 13 backups with a
        // limit of 10 gives backupsToDelete = 3, which removes indices 0 to 2 and keeps the 10
        // newest.
        sortedBackups.sort(Comparator.comparingLong(File::lastModified));

        int backupsToDelete = sortedBackups.size() - maxBackups;
        for (int index = 0; index < backupsToDelete; index++) {
            File oldBackup = sortedBackups.get(index);
            if (!oldBackup.delete()) {
                plugin.getLogger().warning("No se pudo eliminar respaldo antiguo: " + oldBackup.getName());
            }
        }
    }

    /**
     * Called on each failed safe save so no stale temp file is left beside the main file; a failed
     * delete is only logged.
     */
    private void deleteTempFile() {
        if (tempFile.exists() && !tempFile.delete()) {
            plugin.getLogger().warning("No se pudo eliminar archivo temporal: " + tempFile.getName());
        }
    }

    private boolean useSafeSave() {
        return plugin.getConfigValidationService().getBoolean("storage.protections.safe-save", true);
    }

    /**
     * Undoes the put in saveProtection. A null previous means the id was new, so it is removed;
     * otherwise the earlier record is put back, and the key keeps its original position.
     */
    private void rollbackPut(String id, ProtectionRecord previous) {
        if (previous == null) {
            protections.remove(id);
            return;
        }

        protections.put(previous.id(), previous);
    }

    /**
     * Only logs when the folder cannot be created; callers carry on regardless.
     */
    private void ensureDataFolderExists() {
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("No se pudo crear la carpeta de datos.");
        }
    }

    /**
     * Required fields throw IllegalArgumentException when absent or blank, and load turns that
     * into a skipped entry. Optional fields fall back to a default display name, Unknown as owner
     * name and the current time for created-at. A record without created-at therefore gets a new
     * timestamp on each load until it is saved.
     */
    private ProtectionRecord readRecord(String id, ConfigurationSection section) {
        String displayName = section.getString("display-name", "Protección");
        String worldGuardRegion = readRequiredString(section, "worldguard-region");
        String typeId = readRequiredString(section, "type-id");
        UUID ownerUniqueId = readRequiredUuid(section, "owner-uuid");
        String ownerName = section.getString("owner-name", "Unknown");
        String worldName = readRequiredString(section, "world-name");

        int stoneX = readRequiredInt(section, "stone.x");
        int stoneY = readRequiredInt(section, "stone.y");
        int stoneZ = readRequiredInt(section, "stone.z");

        // bounds is required, and its world comes from the record's world-name rather than from
        // the bounds section.
        ProtectionBounds bounds = readBounds(worldName, section.getConfigurationSection("bounds"));
        Map<UUID, String> coOwners = readRoleMap(section.getConfigurationSection("co-owners"));
        Map<UUID, String> members = readRoleMap(section.getConfigurationSection("members"));
        Map<UUID, String> blockedPlayers = readRoleMap(section.getConfigurationSection("blocked"));
        ProtectionCoOwnerSettings coOwnerSettings = readCoOwnerSettings(section.getConfigurationSection("co-owner-settings"));
        ProtectionRuleOverrides ruleOverrides = readRuleOverrides(section.getConfigurationSection("rule-overrides"));
        ProtectionTeleportHome teleportHome = readTeleportHome(section.getConfigurationSection("teleport-home"));
        long createdAt = section.getLong("created-at", System.currentTimeMillis());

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
                teleportHome,
                createdAt
        );
    }

    /**
     * A blank or missing value throws with the path in the message; a malformed value throws from
     * UUID.fromString, also an IllegalArgumentException.
     */
    private UUID readRequiredUuid(ConfigurationSection section, String path) {
        String value = section.getString(path);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Falta UUID obligatorio en " + path + ".");
        }

        return UUID.fromString(value);
    }

    private String readRequiredString(ConfigurationSection section, String path) {
        String value = section.getString(path);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Falta texto obligatorio en " + path + ".");
        }
        return value;
    }

    /**
     * isInt accepts only values stored as integers, so 12.5 or a quoted '12' is rejected as
     * missing instead of being converted.
     */
    private int readRequiredInt(ConfigurationSection section, String path) {
        if (!section.isInt(path)) {
            throw new IllegalArgumentException("Falta entero obligatorio en " + path + ".");
        }
        return section.getInt(path);
    }

    private ProtectionBounds readBounds(String worldName, ConfigurationSection section) {
        if (section == null) {
            throw new IllegalArgumentException("Falta sección bounds.");
        }

        return new ProtectionBounds(
                worldName,
                readRequiredInt(section, "min-x"),
                readRequiredInt(section, "min-y"),
                readRequiredInt(section, "min-z"),
                readRequiredInt(section, "max-x"),
                readRequiredInt(section, "max-y"),
                readRequiredInt(section, "max-z")
        );
    }

    /**
     * Optional. A missing section or blank world yields null, and writeTeleportHome writes nothing
     * for null, so an absent home stays absent across save and load. Missing coordinates read as
     * 0, and yaw and pitch are read as doubles and narrowed to float.
     */
    private ProtectionTeleportHome readTeleportHome(ConfigurationSection section) {
        if (section == null) {
            return null;
        }

        String worldName = section.getString("world");
        if (worldName == null || worldName.isBlank()) {
            return null;
        }

        return new ProtectionTeleportHome(
                worldName,
                section.getDouble("x"),
                section.getDouble("y"),
                section.getDouble("z"),
                (float) section.getDouble("yaw"),
                (float) section.getDouble("pitch")
        );
    }

    /**
     * Each flag missing from the section takes its value from DEFAULT, so a section holding only
     * one key keeps the default for the other.
     */
    private ProtectionCoOwnerSettings readCoOwnerSettings(ConfigurationSection section) {
        if (section == null) {
            return ProtectionCoOwnerSettings.DEFAULT;
        }

        return new ProtectionCoOwnerSettings(
                section.getBoolean("can-edit-flags", ProtectionCoOwnerSettings.DEFAULT.canEditFlags()),
                section.getBoolean("can-manage-members", ProtectionCoOwnerSettings.DEFAULT.canManageMembers())
        );
    }

    /**
     * Unknown role or action keys are logged and skipped rather than failing the record. States
     * equal to DEFAULT are dropped and roles left with no actions are omitted, which matches
     * writeRuleOverrides never writing DEFAULT.
     */
    private ProtectionRuleOverrides readRuleOverrides(ConfigurationSection section) {
        if (section == null) {
            return ProtectionRuleOverrides.EMPTY;
        }

        Map<ProtectionRole, Map<ProtectionAction, ProtectionRuleState>> overrides = new EnumMap<>(ProtectionRole.class);

        for (String roleKey : section.getKeys(false)) {
            ProtectionRole role = ProtectionRole.fromConfigKey(roleKey);
            if (role == null) {
                plugin.getLogger().warning("Rol inválido en rule-overrides: " + roleKey);
                continue;
            }

            ConfigurationSection roleSection = section.getConfigurationSection(roleKey);
            if (roleSection == null) {
                continue;
            }

            Map<ProtectionAction, ProtectionRuleState> actions = new EnumMap<>(ProtectionAction.class);
            for (String actionKey : roleSection.getKeys(false)) {
                ProtectionAction action = ProtectionAction.fromConfigKey(actionKey);
                if (action == null) {
                    plugin.getLogger().warning("Acción inválida en rule-overrides: " + actionKey);
                    continue;
                }

                ProtectionRuleState state = ProtectionRuleState.fromConfig(roleSection.getString(actionKey));
                if (state != ProtectionRuleState.DEFAULT) {
                    actions.put(action, state);
                }
            }

            if (!actions.isEmpty()) {
                overrides.put(role, actions);
            }
        }

        return new ProtectionRuleOverrides(overrides);
    }

    /**
     * Reads the layout writeRoleMap produces, <uuid>.name: <name>. Keys that are not UUIDs are
     * logged and skipped, a missing name becomes Unknown and a blank name drops the entry. A null
     * section gives an empty map, which is how an empty role map reads back.
     */
    private Map<UUID, String> readRoleMap(ConfigurationSection section) {
        Map<UUID, String> result = new LinkedHashMap<>();
        if (section == null) {
            return result;
        }

        for (String uuidText : section.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidText);
                String name = section.getString(uuidText + ".name", "Unknown");
                if (name != null && !name.isBlank()) {
                    result.put(uuid, name);
                }
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("UUID inválido en rol de protección: " + uuidText);
            }
        }

        return result;
    }

    /**
     * Writes one record under protections.<id>; each helper owns one sub-tree, and together they
     * produce every key readRecord reads.
     */
    private void writeRecord(YamlConfiguration configuration, ProtectionRecord record) {
        String path = ROOT_PATH + "." + record.id();
        writeIdentity(configuration, path, record);
        writeStone(configuration, path, record);
        writeBounds(configuration, path, record.bounds());
        writeTeleportHome(configuration, path, record.teleportHome());
        writeCoOwnerSettings(configuration, path, record.coOwnerSettings());
        writeRuleOverrides(configuration, path, record.ruleOverrides());
        writeRoleMap(configuration, path + ".co-owners", record.coOwners());
        writeRoleMap(configuration, path + ".members", record.members());
        writeRoleMap(configuration, path + ".blocked", record.blockedPlayers());
        configuration.set(path + ".created-at", record.createdAt());
    }

    /**
     * The owner UUID is stored as its string form, which readRequiredUuid parses back.
     */
    private void writeIdentity(YamlConfiguration configuration, String path, ProtectionRecord record) {
        configuration.set(path + ".display-name", record.displayName());
        configuration.set(path + ".worldguard-region", record.worldGuardRegion());
        configuration.set(path + ".type-id", record.typeId());
        configuration.set(path + ".owner-uuid", record.ownerUniqueId().toString());
        configuration.set(path + ".owner-name", record.ownerName());
        configuration.set(path + ".world-name", record.worldName());
    }

    private void writeStone(YamlConfiguration configuration, String path, ProtectionRecord record) {
        configuration.set(path + ".stone.x", record.stoneX());
        configuration.set(path + ".stone.y", record.stoneY());
        configuration.set(path + ".stone.z", record.stoneZ());
    }

    private void writeBounds(YamlConfiguration configuration, String path, ProtectionBounds bounds) {
        configuration.set(path + ".bounds.min-x", bounds.minX());
        configuration.set(path + ".bounds.min-y", bounds.minY());
        configuration.set(path + ".bounds.min-z", bounds.minZ());
        configuration.set(path + ".bounds.max-x", bounds.maxX());
        configuration.set(path + ".bounds.max-y", bounds.maxY());
        configuration.set(path + ".bounds.max-z", bounds.maxZ());
    }

    private void writeTeleportHome(YamlConfiguration configuration, String path, ProtectionTeleportHome teleportHome) {
        if (teleportHome == null) {
            return;
        }

        configuration.set(path + ".teleport-home.world", teleportHome.worldName());
        configuration.set(path + ".teleport-home.x", teleportHome.x());
        configuration.set(path + ".teleport-home.y", teleportHome.y());
        configuration.set(path + ".teleport-home.z", teleportHome.z());
        configuration.set(path + ".teleport-home.yaw", teleportHome.yaw());
        configuration.set(path + ".teleport-home.pitch", teleportHome.pitch());
    }

    /**
     * Both flags are always written, so reading them back never falls back to the defaults.
     */
    private void writeCoOwnerSettings(YamlConfiguration configuration, String path, ProtectionCoOwnerSettings settings) {
        configuration.set(path + ".co-owner-settings.can-edit-flags", settings.canEditFlags());
        configuration.set(path + ".co-owner-settings.can-manage-members", settings.canManageMembers());
    }

    /**
     * Clears the sub-tree first so it holds only the current non-default states. With nothing to
     * write, no rule-overrides key remains, and readRuleOverrides reads that back as EMPTY.
     */
    private void writeRuleOverrides(YamlConfiguration configuration, String path, ProtectionRuleOverrides ruleOverrides) {
        configuration.set(path + ".rule-overrides", null);

        for (Map.Entry<ProtectionRole, Map<ProtectionAction, ProtectionRuleState>> roleEntry : ruleOverrides.asMap().entrySet()) {
            for (Map.Entry<ProtectionAction, ProtectionRuleState> actionEntry : roleEntry.getValue().entrySet()) {
                if (actionEntry.getValue() == ProtectionRuleState.DEFAULT) {
                    continue;
                }

                configuration.set(
                        path + ".rule-overrides." + roleEntry.getKey().getConfigKey() + "." + actionEntry.getKey().getConfigKey(),
                        actionEntry.getValue().toConfigValue()
                );
            }
        }
    }

    /**
     * Clears the path first, then writes each player as <path>.<uuid>.name. A UUID's string form
     * has no dots, so each one stays a single key level; an empty map leaves no key at all.
     */
    private void writeRoleMap(YamlConfiguration configuration, String path, Map<UUID, String> roleMap) {
        configuration.set(path, null);
        for (Map.Entry<UUID, String> entry : roleMap.entrySet()) {
            configuration.set(path + "." + entry.getKey() + ".name", entry.getValue());
        }
    }
}
