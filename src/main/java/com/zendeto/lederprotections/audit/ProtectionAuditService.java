/*
 * Records protection and admin events as single audit lines of the form key="value", optionally
 * echoed to the server log and appended to a UTF-8 file in the plugin data folder's logs
 * directory. Each public event method gathers actor and record details into an insertion-ordered
 * map through AuditData.Builder and hands it to log, which checks config flags, builds the line
 * with formatLine and the sanitizers, then passes it to writeToFile. File writes normally run as
 * asynchronous scheduler tasks counted in pendingFileWrites. shutdown waits on
 * pendingWritesMonitor until that count reaches zero or a bounded timeout passes, then appends the
 * session-end line directly. Config values are looked up again on each use rather than stored.
 */
package com.zendeto.lederprotections.audit;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionRecord;
import com.zendeto.lederprotections.protection.ProtectionType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class ProtectionAuditService {

    /**
     * Timestamps inside audit lines are always rendered in UTC, whatever the server's time zone.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneOffset.UTC);

    /**
     * Same instant in a form with no spaces or colons; its output becomes sessionId, which is
     * inserted into per-start file names.
     */
    private static final DateTimeFormatter FILE_DATE_FORMATTER = DateTimeFormatter
            .ofPattern("yyyy-MM-dd_HH-mm-ss")
            .withZone(ZoneOffset.UTC);

    /**
     * Default cap on a logged value's length; configured values are clamped to
     * 16..HARD_MAX_VALUE_LENGTH in sanitizeValue.
     */
    private static final int DEFAULT_MAX_VALUE_LENGTH = 160;
    private static final int HARD_MAX_VALUE_LENGTH = 500;

    /**
     * How many managed audit files cleanup keeps; the configured value is clamped to
     * 1..HARD_MAX_AUDIT_FILES.
     */
    private static final int DEFAULT_MAX_AUDIT_FILES = 30;
    private static final int HARD_MAX_AUDIT_FILES = 500;
    /**
     * Longest time shutdown waits for queued writes; configured values are clamped to
     * 100..HARD_MAX_SHUTDOWN_FLUSH_TIMEOUT_MS.
     */
    private static final int DEFAULT_SHUTDOWN_FLUSH_TIMEOUT_MS = 2000;
    private static final int HARD_MAX_SHUTDOWN_FLUSH_TIMEOUT_MS = 10000;

    private final LederProtections plugin;
    private final Instant sessionStart;
    private final String sessionId;
    /**
     * Lock that completePendingFileWrite notifies on and waitForPendingFileWrites waits on.
     */
    private final Object pendingWritesMonitor = new Object();
    /**
     * Asynchronous writes scheduled but not yet finished: raised before scheduling and lowered in
     * the task's finally block, or straight away if scheduling throws.
     */
    private final AtomicInteger pendingFileWrites = new AtomicInteger();
    /**
     * Lets shutdown do its work once, even if it is called more than once or from several threads.
     */
    private final AtomicBoolean shutdownExecuted = new AtomicBoolean();
    /**
     * Once set, writeToFile appends on the calling thread instead of queueing a task that the
     * flush wait might not cover.
     */
    private volatile boolean shuttingDown;

    /**
     * Order matters: sessionStart and sessionId must be set before auditSessionStarted and
     * cleanupOldAuditFiles, because getAuditFile builds the per-start file name from sessionId and
     * cleanup must recognise that same file as the current one.
     */
    public ProtectionAuditService(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.sessionStart = Instant.now();
        this.sessionId = FILE_DATE_FORMATTER.format(sessionStart);

        auditSessionStarted();
        cleanupOldAuditFiles();
    }

    /**
     * Goes through log like any event, so it obeys the enabled flags and is normally written by an
     * asynchronous task.
     */
    private void auditSessionStarted() {
        log(AuditAction.AUDIT_SESSION_START, AuditData.builder()
                .add("session", sessionId)
                .add("start-utc", DATE_FORMATTER.format(sessionStart))
                .add("plugin-version", plugin.getDescription().getVersion())
                .add("server-version", plugin.getServer().getVersion())
                .add("file", getAuditFile().getFileName().toString())
                .build());
    }

    public void shutdown() {
        if (!shutdownExecuted.compareAndSet(false, true)) {
            return;
        }

        // Set before the enabled check, so any later write bypasses the scheduler even when
        // auditing was off at shutdown time.
        shuttingDown = true;

        if (!isEnabled()) {
            return;
        }

        // Waiting first lets queued lines land before the session-end line, so that line is
        // normally last for this session; after a timeout, late tasks may still append after it.
        waitForPendingFileWrites(getShutdownFlushTimeoutMillis());
        auditSessionEnded();
    }

    /**
     * Bypasses log and writes synchronously through writeToFileNow. shutdown has already checked
     * isEnabled, and the plugin may no longer be able to schedule tasks.
     */
    private void auditSessionEnded() {
        Instant sessionEnd = Instant.now();
        // Math.max keeps uptime from going negative if the clock moved backwards; e.g. start at
        // epoch second 1000 and end at 1065 gives 65.
        long uptimeSeconds = Math.max(0L, sessionEnd.getEpochSecond() - sessionStart.getEpochSecond());

        Map<String, String> data = AuditData.builder()
                .add("session", sessionId)
                .add("start-utc", DATE_FORMATTER.format(sessionStart))
                .add("end-utc", DATE_FORMATTER.format(sessionEnd))
                .add("uptime-seconds", String.valueOf(uptimeSeconds))
                .add("file", getAuditFile().getFileName().toString())
                .build();

        String line = formatLine(AuditAction.AUDIT_SESSION_END, data);

        if (isConsoleEnabled()) {
            plugin.getLogger().info("[Audit] " + line);
        }

        if (isFileEnabled()) {
            writeToFileNow(getAuditFile(), line);
        }
    }

    public void protectionCreated(Player actor, ProtectionRecord record) {
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(record, "record");

        log(AuditAction.PROTECTION_CREATE, baseActorData(actor)
                .add("protection", record.id())
                .add("type", record.typeId())
                .add("world", record.worldName())
                .add("stone", formatBlock(record.worldName(), record.stoneX(), record.stoneY(), record.stoneZ()))
                .add("owner", formatPlayer(record.ownerName(), record.ownerUniqueId()))
                .build());
    }

    /**
     * A null or blank reason is recorded as "unknown" so the key is always present.
     */
    public void protectionDeleted(Player actor, ProtectionRecord record, String reason) {
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(record, "record");

        log(AuditAction.PROTECTION_DELETE, baseActorData(actor)
                .add("protection", record.id())
                .add("type", record.typeId())
                .add("world", record.worldName())
                .add("stone", formatBlock(record.worldName(), record.stoneX(), record.stoneY(), record.stoneZ()))
                .add("owner", formatPlayer(record.ownerName(), record.ownerUniqueId()))
                .add("reason", reason == null || reason.isBlank() ? "unknown" : reason)
                .build());
    }

    /**
     * The cost is rendered by the plugin's economy service, so the text follows its currency
     * formatting rather than a raw double.
     */
    public void shopPurchase(Player actor, ProtectionType type, double cost) {
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(type, "type");

        log(AuditAction.SHOP_PURCHASE, baseActorData(actor)
                .add("type", type.id())
                .add("cost", plugin.getProtectionEconomyService().format(cost))
                .build());
    }

    /**
     * The protection id comes from newRecord. Both bounds are recorded through toString, so before
     * and after can be compared in the log.
     */
    public void protectionUpgraded(
            Player actor,
            ProtectionRecord oldRecord,
            ProtectionRecord newRecord,
            ProtectionType currentType,
            ProtectionType nextType,
            double cost
    ) {
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(oldRecord, "oldRecord");
        Objects.requireNonNull(newRecord, "newRecord");
        Objects.requireNonNull(currentType, "currentType");
        Objects.requireNonNull(nextType, "nextType");

        log(AuditAction.PROTECTION_UPGRADE, baseActorData(actor)
                .add("protection", newRecord.id())
                .add("from", currentType.id())
                .add("to", nextType.id())
                .add("cost", plugin.getProtectionEconomyService().format(cost))
                .add("old-bounds", oldRecord.bounds().toString())
                .add("new-bounds", newRecord.bounds().toString())
                .build());
    }

    public void protectionTeleport(Player actor, ProtectionRecord record, Location targetLocation) {
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(record, "record");
        Objects.requireNonNull(targetLocation, "targetLocation");

        log(AuditAction.PROTECTION_TELEPORT, baseActorData(actor)
                .add("protection", record.id())
                .add("target", formatLocation(targetLocation))
                .build());
    }

    /**
     * Has no actor; a null file name still produces the key and is rendered as null by
     * sanitizeValue.
     */
    public void protectionBackupRestored(String backupFileName) {
        log(AuditAction.STORAGE_BACKUP_RESTORE, AuditData.builder()
                .add("backup", backupFileName)
                .build());
    }

    /**
     * Works for any sender, including the console. Detail entries are added after the base keys; a
     * detail key that already exists, such as "command", replaces that value but keeps its
     * original position because the map is a LinkedHashMap.
     */
    public void adminCommand(CommandSender actor, String command, Map<String, String> details) {
        Objects.requireNonNull(actor, "actor");

        AuditData.Builder builder = baseSenderData(actor)
                .add("command", command == null || command.isBlank() ? "unknown" : command);

        if (details != null) {
            for (Map.Entry<String, String> entry : details.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }

        log(AuditAction.ADMIN_COMMAND, builder.build());
    }

    /**
     * Same merge rule as adminCommand: details may overwrite base keys such as "owner" in place; a
     * null or blank action becomes "unknown".
     */
    public void protectionManagement(Player actor, ProtectionRecord record, String action, Map<String, String> details) {
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(record, "record");

        AuditData.Builder builder = baseActorData(actor)
                .add("protection", record.id())
                .add("type", record.typeId())
                .add("owner", formatPlayer(record.ownerName(), record.ownerUniqueId()))
                .add("management-action", action == null || action.isBlank() ? "unknown" : action);

        if (details != null) {
            for (Map.Entry<String, String> entry : details.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }

        log(AuditAction.PROTECTION_MANAGEMENT, builder.build());
    }

    /**
     * Entry point for every event. Data is emitted in the map's iteration order, so callers using
     * AuditData.Builder get their insertion order.
     */
    public void log(AuditAction action, Map<String, String> data) {
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(data, "data");

        if (!isEnabled()) {
            return;
        }

        // Formatted once so console and file receive identical text with the same timestamp.
        String line = formatLine(action, data);

        if (isConsoleEnabled()) {
            plugin.getLogger().info("[Audit] " + line);
        }

        if (isFileEnabled()) {
            writeToFile(line);
        }
    }

    /**
     * Defaults: auditing on, console echo off, file output on, each used when the key is absent.
     */
    private boolean isEnabled() {
        return plugin.getConfigValidationService().getBoolean("audit.enabled", true);
    }

    private boolean isConsoleEnabled() {
        return plugin.getConfigValidationService().getBoolean("audit.console", false);
    }

    private boolean isFileEnabled() {
        return plugin.getConfigValidationService().getBoolean("audit.file.enabled", true);
    }

    /**
     * Builds the line in order: time, action, then each entry. E.g. PROTECTION_DELETE with
     * {player=p1, reason=a"b} gives time="..." action=protection-delete player="p1" reason="a'b";
     * keys are unquoted, so sanitizeKey limits them to safe characters.
     */
    private String formatLine(AuditAction action, Map<String, String> data) {
        StringJoiner joiner = new StringJoiner(" ");

        joiner.add("time=\"" + DATE_FORMATTER.format(Instant.now()) + "\"");
        joiner.add("action=" + action.key());

        for (Map.Entry<String, String> entry : data.entrySet()) {
            String key = sanitizeKey(entry.getKey());
            String value = sanitizeValue(entry.getValue());

            joiner.add(key + "=\"" + value + "\"");
        }

        return joiner.toString();
    }

    private void writeToFile(String line) {
        // The path is resolved on the caller's thread before scheduling, so the config lookup
        // happens there and not inside the task.
        Path auditFile = getAuditFile();

        // While shutting down, or when the plugin is disabled and cannot schedule tasks, the line
        // is appended immediately on this thread.
        if (shuttingDown || !plugin.isEnabled()) {
            writeToFileNow(auditFile, line);
            return;
        }

        // Raised before scheduling so a shutdown wait can't miss a task that is queued but not yet
        // started.
        pendingFileWrites.incrementAndGet();

        try {
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    writeToFileNow(auditFile, line);
                } finally {
                    completePendingFileWrite();
                }
            });
        } catch (IllegalArgumentException | IllegalStateException exception) {
            completePendingFileWrite();
            writeToFileNow(auditFile, line);
        }
    }

    /**
     * The decrement happens before notifyAll under the lock, so a waiter either sees the new count
     * when it checks or is woken after the change.
     */
    private void completePendingFileWrite() {
        pendingFileWrites.decrementAndGet();
        synchronized (pendingWritesMonitor) {
            pendingWritesMonitor.notifyAll();
        }
    }

    /**
     * The loop re-reads the count after every wake-up, which covers spurious wake-ups and one
     * notify per finished task. E.g. with a 2000 ms timeout and three pending writes, it wakes up
     * to three times and returns once the count is zero or the deadline passes.
     */
    private void waitForPendingFileWrites(long timeoutMillis) {
        long deadline = System.currentTimeMillis() + Math.max(0L, timeoutMillis);

        synchronized (pendingWritesMonitor) {
            while (pendingFileWrites.get() > 0) {
                // Remaining time is recomputed each pass so repeated wake-ups can't stretch the
                // total wait past the deadline.
                long remaining = deadline - System.currentTimeMillis();

                if (remaining <= 0L) {
                    plugin.getLogger().warning(
                            "No se pudieron confirmar todas las escrituras de auditoría antes del apagado. Pendientes: "
                                    + pendingFileWrites.get()
                    );
                    return;
                }

                try {
                    pendingWritesMonitor.wait(remaining);
                } catch (InterruptedException exception) {
                    // Restores the interrupt flag so the caller's thread still sees the
                    // interruption after the wait gives up early.
                    Thread.currentThread().interrupt();
                    plugin.getLogger().warning("La espera de cierre de auditoría fue interrumpida.");
                    return;
                }
            }
        }
    }

    /**
     * Recreates the logs directory if needed, then appends one line with a platform line
     * separator. CREATE and APPEND open the file once per line, so nothing stays open between
     * writes. On an I/O failure the line is dropped after a warning.
     */
    private void writeToFileNow(Path auditFile, String line) {
        try {
            Path parent = auditFile.getParent();

            if (parent != null) {
                Files.createDirectories(parent);
            }

            Files.writeString(
                    auditFile,
                    line + System.lineSeparator(),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND
            );
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "No se pudo escribir en el archivo de auditoría: " + auditFile, exception);
        }
    }

    private void cleanupOldAuditFiles() {
        // Cleanup only runs when audit files are actually being written and cleanup is enabled.
        if (!isEnabled() || !isFileEnabled() || !isCleanupOldFilesEnabled()) {
            return;
        }

        // Made absolute and normalized so it compares equal to the listed paths, which are
        // normalized the same way.
        Path currentAuditFile = getAuditFile().toAbsolutePath().normalize();

        plugin.getServer().getScheduler().runTaskAsynchronously(
                plugin,
                () -> cleanupOldAuditFilesNow(currentAuditFile)
        );
    }

    /**
     * Runs on an asynchronous task. Files whose modification time can't be read sort as the epoch,
     * so they come last and are deleted first.
     */
    private void cleanupOldAuditFilesNow(Path currentAuditFile) {
        Path logsDirectory = plugin.getDataFolder().toPath().resolve("logs");

        if (!Files.isDirectory(logsDirectory)) {
            return;
        }

        int maxFiles = getMaxAuditFiles();

        // try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> stream = Files.list(logsDirectory)) {
            List<Path> auditFiles = stream
                    .filter(Files::isRegularFile)
                    .filter(this::isManagedAuditFile)
                    .sorted(Comparator.comparing(this::getLastModifiedTime).reversed())
                    .toList();

            // Newest first: the current session file is always kept and counts toward the limit.
            int kept = 0;

            // E.g. with maxFiles 3, the current file plus four older ones: the current file makes
            // kept 1, the next two raise it to 3, and the last two are deleted.
            for (Path auditFile : auditFiles) {
                Path normalizedAuditFile = auditFile.toAbsolutePath().normalize();

                if (normalizedAuditFile.equals(currentAuditFile)) {
                    kept++;
                    continue;
                }

                if (kept < maxFiles) {
                    kept++;
                    continue;
                }

                deleteOldAuditFile(auditFile);
            }
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "No se pudo limpiar archivos antiguos de auditoría.", exception);
        }
    }

    /**
     * Matches case-insensitively on the sanitized configured name itself or on baseName-*.log. For
     * audit.log the base is "audit", so audit.log and audit-<session>.log match but other.log or
     * audit.txt do not. getAuditFile sanitizes the name the same way, so both agree.
     */
    private boolean isManagedAuditFile(Path path) {
        Path fileNamePath = path.getFileName();

        if (fileNamePath == null) {
            return false;
        }

        String fileName = fileNamePath.toString();
        String configuredName = plugin.getConfig().getString("audit.file.name", "audit.log");
        String safeFileName = sanitizeFileName(configuredName == null ? "audit.log" : configuredName);

        String lowerFileName = fileName.toLowerCase(Locale.ROOT);
        String lowerSafeFileName = safeFileName.toLowerCase(Locale.ROOT);
        String baseName = lowerSafeFileName.endsWith(".log")
                ? lowerSafeFileName.substring(0, lowerSafeFileName.length() - 4)
                : lowerSafeFileName;

        return lowerFileName.equals(lowerSafeFileName)
                || (lowerFileName.startsWith(baseName + "-") && lowerFileName.endsWith(".log"));
    }

    /**
     * An unreadable time becomes the epoch instead of throwing inside the sort comparator.
     */
    private FileTime getLastModifiedTime(Path path) {
        try {
            return Files.getLastModifiedTime(path);
        } catch (IOException exception) {
            return FileTime.fromMillis(0L);
        }
    }

    /**
     * deleteIfExists tolerates a file that has already vanished; other failures are only logged,
     * so cleanup continues with the next file.
     */
    private void deleteOldAuditFile(Path auditFile) {
        try {
            Files.deleteIfExists(auditFile);
        } catch (IOException exception) {
            plugin.getLogger().log(
                    Level.WARNING,
                    "No se pudo eliminar un archivo antiguo de auditoría: " + auditFile,
                    exception
            );
        }
    }

    private boolean isCleanupOldFilesEnabled() {
        return plugin.getConfigValidationService().getBoolean("audit.file.cleanup-old-files", true);
    }

    private int getMaxAuditFiles() {
        return plugin.getConfigValidationService().getBoundedInt(
                "audit.file.max-files",
                DEFAULT_MAX_AUDIT_FILES,
                1,
                HARD_MAX_AUDIT_FILES
        );
    }

    private int getShutdownFlushTimeoutMillis() {
        return plugin.getConfigValidationService().getBoundedInt(
                "audit.file.shutdown-flush-timeout-ms",
                DEFAULT_SHUTDOWN_FLUSH_TIMEOUT_MS,
                100,
                HARD_MAX_SHUTDOWN_FLUSH_TIMEOUT_MS
        );
    }

    /**
     * Rebuilt from config and sessionId on every call. With new-file-each-start on, audit.log
     * becomes audit-<sessionId>.log; with it off, every session appends to the same file.
     */
    private Path getAuditFile() {
        String configuredName = plugin.getConfig().getString("audit.file.name", "audit.log");
        String safeFileName = sanitizeFileName(configuredName == null ? "audit.log" : configuredName);
        String finalFileName = shouldCreateNewFileEachStart()
                ? appendSessionId(safeFileName)
                : safeFileName;

        return plugin.getDataFolder().toPath().resolve("logs").resolve(finalFileName);
    }

    private boolean shouldCreateNewFileEachStart() {
        return plugin.getConfigValidationService().getBoolean("audit.file.new-file-each-start", true);
    }

    /**
     * Strips a case-insensitive four-character .log suffix and inserts "-" plus sessionId before a
     * lowercase .log.
     */
    private String appendSessionId(String safeFileName) {
        String lowerName = safeFileName.toLowerCase(Locale.ROOT);

        if (lowerName.endsWith(".log")) {
            return safeFileName.substring(0, safeFileName.length() - 4) + "-" + sessionId + ".log";
        }

        return safeFileName + "-" + sessionId + ".log";
    }

    /**
     * Any sender that is not a Player is labelled console and gets only its name; players also get
     * uuid, world and block location.
     */
    private AuditData.Builder baseSenderData(CommandSender sender) {
        AuditData.Builder builder = AuditData.builder()
                .add("sender", sender.getName())
                .add("sender-type", sender instanceof Player ? "player" : "console");

        if (sender instanceof Player player) {
            builder.add("uuid", player.getUniqueId().toString())
                    .add("world", player.getWorld().getName())
                    .add("location", formatLocation(player.getLocation()));
        }

        return builder;
    }

    /**
     * Base keys for player events, in this order, before event-specific keys are added.
     */
    private AuditData.Builder baseActorData(Player actor) {
        return AuditData.builder()
                .add("player", actor.getName())
                .add("uuid", actor.getUniqueId().toString())
                .add("world", actor.getWorld().getName())
                .add("location", formatLocation(actor.getLocation()));
    }

    /**
     * A location whose world is null is shown as unknown. Block coordinates are used, so
     * fractional positions are floored.
     */
    private String formatLocation(Location location) {
        String worldName = location.getWorld() == null ? "unknown" : location.getWorld().getName();
        return worldName
                + ":"
                + location.getBlockX()
                + ","
                + location.getBlockY()
                + ","
                + location.getBlockZ();
    }

    private String formatBlock(String worldName, int x, int y, int z) {
        return worldName + ":" + x + "," + y + "," + z;
    }

    /**
     * Renders as name(uuid); null parts appear as null through string concatenation.
     */
    private String formatPlayer(String name, UUID uuid) {
        return name + "(" + uuid + ")";
    }

    /**
     * Disallowed characters become underscores, e.g. "owner name" becomes owner_name, so a key
     * can't carry spaces, quotes or = into the line.
     */
    private String sanitizeKey(String key) {
        if (key == null || key.isBlank()) {
            return "unknown";
        }

        return key.replaceAll("[^a-zA-Z0-9_.-]", "_");
    }

    /**
     * Null becomes the literal text null. Otherwise the value is escaped, flattened to one line,
     * and truncated to the configured length read on each call.
     */
    private String sanitizeValue(String value) {
        if (value == null) {
            return "null";
        }

        int configuredMaxLength = plugin.getConfigValidationService().getBoundedInt(
                "audit.max-value-length",
                DEFAULT_MAX_VALUE_LENGTH,
                16,
                HARD_MAX_VALUE_LENGTH
        );

        // Backslashes are doubled and double quotes become single quotes so a value can't close
        // its quotes early. Line breaks and tabs become spaces so each event stays on one line.
        String sanitized = value
                .replace("\\", "\\\\")
                .replace("\r", " ")
                .replace("\n", " ")
                .replace("\t", " ")
                .replace("\"", "'");

        if (sanitized.length() <= configuredMaxLength) {
            return sanitized;
        }

        // E.g. with a limit of 160, a 200-character value keeps its first 160 characters plus
        // "...", 163 in total.
        return sanitized.substring(0, configuredMaxLength) + "...";
    }

    /**
     * No path separator survives the replacement, so the result is a single entry inside logs;
     * e.g. ../x becomes .._x.log. Since whitespace is also replaced, isBlank only matches an empty
     * name.
     */
    private String sanitizeFileName(String fileName) {
        String sanitized = fileName.replaceAll("[^a-zA-Z0-9_.-]", "_");

        if (sanitized.isBlank() || sanitized.equals(".") || sanitized.equals("..")) {
            return "audit.log";
        }

        // The suffix check is case-sensitive, so a name already ending in .log keeps its case and
        // any other name gets .log added.
        if (sanitized.endsWith(".log")) {
            return sanitized;
        }

        return sanitized + ".log";
    }

    /**
     * Each constant carries the lowercase hyphenated token written after action= in every line.
     */
    public enum AuditAction {
        AUDIT_SESSION_START("audit-session-start"),
        AUDIT_SESSION_END("audit-session-end"),
        ADMIN_COMMAND("admin-command"),
        PROTECTION_CREATE("protection-create"),
        PROTECTION_DELETE("protection-delete"),
        PROTECTION_MANAGEMENT("protection-management"),
        PROTECTION_UPGRADE("protection-upgrade"),
        PROTECTION_TELEPORT("protection-teleport"),
        SHOP_PURCHASE("shop-purchase"),
        STORAGE_BACKUP_RESTORE("storage-backup-restore");

        private final String key;

        AuditAction(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }
    }

    public record AuditData(Map<String, String> values) {

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Collects entries in insertion order; a repeated key overwrites its value but keeps its
         * first position. Null values are allowed and later render as null.
         */
        public static final class Builder {
            private final Map<String, String> values = new LinkedHashMap<>();

            public Builder add(String key, String value) {
                values.put(key, value);
                return this;
            }

            /**
             * Copies into a new unmodifiable map, so later add calls on the same builder don't
             * change maps already built.
             */
            public Map<String, String> build() {
                return Collections.unmodifiableMap(new LinkedHashMap<>(values));
            }
        }
    }
}
