/*
 * Teleports a player into a protection's area after a fixed chain of checks: teleporting must be
 * enabled, the record must still exist, the cooldown must have passed (unless the player has admin
 * bypass), no warmup may be pending, and the world must be loaded. With a warmup above zero, a
 * delayed scheduler task is stored per player and later finishes the teleport. Otherwise the
 * teleport runs at once. Execution re-reads the record and picks a target: the custom home if it
 * is safe, else a search around the stone. It then charges the cost, teleports, refunds if the
 * teleport fails, and stamps the cooldown. Cooldowns and pending warmups live in two HashMaps
 * keyed by player UUID, shared between the public calls and the delayed task.
 */
package com.zendeto.lederprotections.protection;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.economy.ProtectionEconomyService;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class ProtectionTeleportService {

    /**
     * Grants bypass only together with the teleport.admin-bypass config flag. Bypass skips the
     * cooldown, the warmup and the cost.
     */
    private static final String ADMIN_PERMISSION = "lederprotections.admin";

    private final LederProtections plugin;
    /**
     * Holds the System.currentTimeMillis() of each player's last successful non-admin teleport,
     * and checkCooldown measures against it. Entries are only written after a teleport succeeds,
     * so failed or cancelled attempts do not start a cooldown.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();
    /**
     * Holds at most one warmup per player UUID. An entry is removed either by a cancel method or
     * by finishWarmup, and whichever removes it first decides the outcome.
     */
    private final Map<UUID, PendingTeleport> pendingTeleports = new HashMap<>();

    public ProtectionTeleportService(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * Returns true both when the teleport happened immediately and when a warmup was merely
     * started, so true does not mean the player has moved. Returns false after any failed check,
     * usually after sending a message.
     */
    public boolean teleport(Player player, ProtectionRecord record) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(record, "record");

        if (!isTeleportEnabled()) {
            plugin.getLanguageService().send(player, "messages.protection.teleport-disabled");
            return false;
        }

        if (!isProtectionStillAvailable(record)) {
            plugin.getLanguageService().send(player, "messages.protection.teleport-protection-missing");
            return false;
        }

        boolean adminBypass = hasAdminBypass(player);
        // checkCooldown sends its own remaining-time message, so nothing is sent here.
        if (!adminBypass && !checkCooldown(player)) {
            return false;
        }

        if (hasPendingTeleport(player)) {
            plugin.getLanguageService().send(player, "messages.protection.teleport-already-pending");
            return false;
        }

        World world = Bukkit.getWorld(record.worldName());
        if (world == null) {
            plugin.getLanguageService().send(player, "messages.protection.teleport-world-missing");
            return false;
        }

        // Admins always get zero, so their teleport never waits. For others the warmup is bounded
        // to 0..3600 seconds.
        int warmupSeconds = adminBypass ? 0 : getSafeWarmupSeconds();
        if (warmupSeconds <= 0) {
            // Only the id is passed on, so executeTeleport fetches the record again instead of
            // trusting the one given here.
            return executeTeleport(player, record.id(), adminBypass);
        }

        startWarmup(player, record, warmupSeconds, adminBypass);
        return true;
    }

    /**
     * True maps to the movement-cancel message key, and false to null, which cancels silently.
     */
    public void cancelPendingTeleport(Player player, boolean sendMessage) {
        Objects.requireNonNull(player, "player");
        cancelPendingTeleport(player, sendMessage
                ? "messages.protection.teleport-warmup-cancelled-move"
                : null);
    }

    public void cancelPendingTeleport(Player player, String messageKey) {
        Objects.requireNonNull(player, "player");

        // Removing the entry before cancelling means a delayed task that still fires finds nothing
        // in finishWarmup and returns without teleporting.
        PendingTeleport pendingTeleport = pendingTeleports.remove(player.getUniqueId());
        if (pendingTeleport == null) {
            return;
        }

        pendingTeleport.task().cancel();

        // A null or blank key skips the message, as does a player who is no longer online.
        if (messageKey != null && !messageKey.isBlank() && player.isOnline()) {
            plugin.getLanguageService().send(player, messageKey);
        }
    }

    /**
     * Cancels every stored task before clearing, so no pending warmup can finish afterwards.
     */
    public void cancelAllPendingTeleports() {
        for (PendingTeleport pendingTeleport : pendingTeleports.values()) {
            pendingTeleport.task().cancel();
        }

        pendingTeleports.clear();
    }

    public boolean hasPendingTeleport(Player player) {
        Objects.requireNonNull(player, "player");
        return pendingTeleports.containsKey(player.getUniqueId());
    }

    /**
     * The start location is taken before the warmup begins. Its world name is stored as an empty
     * string when the location has no world.
     */
    private void startWarmup(
            Player player,
            ProtectionRecord record,
            int warmupSeconds,
            boolean adminBypass
    ) {
        Location startLocation = player.getLocation();

        plugin.getLanguageService().send(
                player,
                "messages.protection.teleport-warmup-start",
                Map.of(
                        "seconds",
                        String.valueOf(warmupSeconds)
                )
        );

        // Bukkit schedules in server ticks at 20 per second, so for example a 5-second warmup
        // becomes a 100-tick delay.
        BukkitTask task = Bukkit.getScheduler().runTaskLater(
                plugin,
                () -> finishWarmup(player, record.id(), adminBypass),
                warmupSeconds * 20L
        );

        // The entry is stored after scheduling. Because the delay is at least 20 ticks, it is in
        // place before the task can run.
        pendingTeleports.put(
                player.getUniqueId(),
                new PendingTeleport(
                        task,
                        record.id(),
                        startLocation.getWorld() == null
                                ? ""
                                : startLocation.getWorld().getName(),
                        startLocation.getBlockX(),
                        startLocation.getBlockY(),
                        startLocation.getBlockZ()
                )
        );
    }

    /**
     * A missing entry means the warmup was cancelled or already handled, so nothing happens.
     */
    private void finishWarmup(Player player, String protectionId, boolean adminBypass) {
        PendingTeleport removed = pendingTeleports.remove(player.getUniqueId());
        if (removed == null) {
            return;
        }

        // An offline player is dropped silently before any charge is made.
        if (!player.isOnline()) {
            return;
        }

        // Only the world name is compared with the one stored at warmup start.
        if (hasChangedWorld(player, removed)) {
            plugin.getLanguageService().send(
                    player,
                    "messages.protection.teleport-warmup-cancelled-world-change"
            );
            return;
        }

        executeTeleport(player, protectionId, adminBypass);
    }

    /**
     * Finds the target before charging, so the player is not charged when no safe spot exists.
     * Charges before teleporting and refunds if the teleport returns false.
     */
    private boolean executeTeleport(Player player, String protectionId, boolean adminBypass) {
        // The record is looked up again because it may have been removed during the warmup.
        Optional<ProtectionRecord> optionalRecord = plugin.getProtectionRepository().findById(protectionId);
        if (optionalRecord.isEmpty()) {
            plugin.getLanguageService().send(player, "messages.protection.teleport-protection-missing");
            return false;
        }

        ProtectionRecord record = optionalRecord.get();
        World world = Bukkit.getWorld(record.worldName());
        if (world == null) {
            plugin.getLanguageService().send(player, "messages.protection.teleport-world-missing");
            return false;
        }

        Location targetLocation = findSafeTargetLocation(player, record, world);
        if (targetLocation == null) {
            // When a custom home is set, a null target means both the home and the fallback search
            // around the stone failed, and the home-specific message is used.
            plugin.getLanguageService().send(
                    player,
                    record.teleportHome() == null
                            ? "messages.protection.teleport-no-safe-location"
                            : "messages.protection.teleport-home-unsafe"
            );
            return false;
        }

        // Admins get a free payment result, so the refund call below receives a result on both
        // paths.
        ProtectionEconomyService.PaymentResult paymentResult = adminBypass
                ? ProtectionEconomyService.PaymentResult.free()
                : chargeTeleport(player);

        // Returns false without sending a message here.
        if (!paymentResult.success()) {
            return false;
        }

        player.closeInventory();
        boolean teleported = player.teleport(targetLocation);

        if (!teleported) {
            refundTeleport(player, paymentResult);
            plugin.getLanguageService().send(player, "messages.protection.teleport-failed");
            return false;
        }

        // The cooldown is stamped only here, after a successful teleport by a non-admin.
        if (!adminBypass) {
            cooldowns.put(player.getUniqueId(), System.currentTimeMillis());
        }

        plugin.getProtectionAuditService().protectionTeleport(player, record, targetLocation);

        plugin.getLanguageService().send(
                player,
                "messages.protection.teleport-success",
                Map.of("name", record.displayName())
        );

        return true;
    }

    private boolean hasChangedWorld(Player player, PendingTeleport pendingTeleport) {
        return !player.getWorld().getName().equals(pendingTeleport.startWorldName());
    }

    private boolean isTeleportEnabled() {
        // Teleporting is enabled when the key is absent, because the default is true.
        return plugin.getConfigValidationService().getBoolean("teleport.enabled", true);
    }

    private boolean isProtectionStillAvailable(ProtectionRecord record) {
        // Checks the repository by id rather than the passed object, so a deleted protection is
        // rejected.
        return plugin.getProtectionRepository().findById(record.id()).isPresent();
    }

    private boolean hasAdminBypass(Player player) {
        return plugin.getConfigValidationService().getBoolean("teleport.admin-bypass", true)
                && player.hasPermission(ADMIN_PERMISSION);
    }

    private int getSafeWarmupSeconds() {
        // Arguments are the key, the default, the minimum and the maximum: default 0, range
        // 0..3600.
        return plugin.getConfigValidationService().getBoundedInt(
                "teleport.warmup-seconds",
                0,
                0,
                3600
        );
    }

    /**
     * Tries the custom home first, then the block above the stone, then a search upward and then
     * downward. The first match wins, in the order y, then x, then z, and null means nothing
     * qualified.
     */
    private Location findSafeTargetLocation(
            Player player,
            ProtectionRecord record,
            World world
    ) {
        if (record.teleportHome() != null) {
            Location customHomeLocation = findCustomHomeLocation(record, world);
            if (customHomeLocation != null) {
                return customHomeLocation;
            }
        }

        int baseX = record.stoneX();
        // One block above the stone, so the stone itself serves as the floor.
        int baseY = record.stoneY() + 1;
        int baseZ = record.stoneZ();

        if (isSafeStandLocation(record, world, baseX, baseY, baseZ)) {
            return createCenteredLocation(player, world, baseX, baseY, baseZ);
        }

        int radius = plugin.getConfigValidationService().getBoundedInt(
                "teleport.safe-search-radius",
                3,
                1,
                16
        );

        int verticalRange = plugin.getConfigValidationService().getBoundedInt(
                "teleport.safe-search-vertical-range",
                3,
                1,
                32
        );

        // Layers are searched upward from the base level, including the base level itself, and the
        // base cell, already checked above, is skipped. With radius 3 and range 3, that is 4 layers
        // of 7x7 = 49 cells, 195 checks in total.
        for (int yOffset = 0; yOffset <= verticalRange; yOffset++) {
            for (int xOffset = -radius; xOffset <= radius; xOffset++) {
                for (int zOffset = -radius; zOffset <= radius; zOffset++) {
                    int x = baseX + xOffset;
                    int y = baseY + yOffset;
                    int z = baseZ + zOffset;

                    if (x == baseX && y == baseY && z == baseZ) {
                        continue;
                    }

                    if (isSafeStandLocation(record, world, x, y, z)) {
                        return createCenteredLocation(player, world, x, y, z);
                    }
                }
            }
        }

        // Downward layers start at offset 1 because offset 0 was covered above. With radius 3 and
        // range 3 that is 3 layers of 49 cells, 147 checks.
        for (int yOffset = 1; yOffset <= verticalRange; yOffset++) {
            for (int xOffset = -radius; xOffset <= radius; xOffset++) {
                for (int zOffset = -radius; zOffset <= radius; zOffset++) {
                    int x = baseX + xOffset;
                    int y = baseY - yOffset;
                    int z = baseZ + zOffset;

                    if (isSafeStandLocation(record, world, x, y, z)) {
                        return createCenteredLocation(player, world, x, y, z);
                    }
                }
            }
        }

        return null;
    }

    /**
     * A home in a different world than the record's world yields null, so the caller falls back to
     * the stone search.
     */
    private Location findCustomHomeLocation(ProtectionRecord record, World world) {
        ProtectionTeleportHome teleportHome = record.teleportHome();

        if (teleportHome == null) {
            return null;
        }

        if (!world.getName().equals(teleportHome.worldName())) {
            return null;
        }

        Location location = teleportHome.toLocation(world);

        if (!isSafeTeleportHome(record, location)) {
            return null;
        }

        return location;
    }

    /**
     * Tests the block containing the location. Returns false for a null location or one without a
     * world.
     */
    public boolean isSafeTeleportHome(ProtectionRecord record, Location location) {
        Objects.requireNonNull(record, "record");

        if (location == null || location.getWorld() == null) {
            return false;
        }

        return isSafeStandLocation(
                record,
                location.getWorld(),
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ()
        );
    }

    /**
     * Centers the player on the block with +0.5 on x and z, puts the feet at integer y on top of
     * the floor, and keeps the player's current yaw and pitch.
     */
    private Location createCenteredLocation(
            Player player,
            World world,
            int x,
            int y,
            int z
    ) {
        return new Location(
                world,
                x + 0.5D,
                y,
                z + 0.5D,
                player.getLocation().getYaw(),
                player.getLocation().getPitch()
        );
    }

    /**
     * Needs a solid, non-dangerous floor at y-1 and non-solid, non-dangerous space at y and y+1.
     * Both body blocks must lie inside the protection bounds, but the floor block need not.
     */
    private boolean isSafeStandLocation(
            ProtectionRecord record,
            World world,
            int x,
            int y,
            int z
    ) {
        // Example with minHeight -64: y = -64 is rejected, while y = -63 passes, standing on the
        // block at -64.
        if (y <= world.getMinHeight() || y + 1 >= world.getMaxHeight()) {
            return false;
        }

        if (!record.bounds().contains(world.getName(), x, y, z)) {
            return false;
        }

        if (!record.bounds().contains(world.getName(), x, y + 1, z)) {
            return false;
        }

        Material below = world.getBlockAt(x, y - 1, z).getType();
        Material feet = world.getBlockAt(x, y, z).getType();
        Material head = world.getBlockAt(x, y + 1, z).getType();

        return isSafeFloor(below)
                && isSafeBodySpace(feet)
                && isSafeBodySpace(head);
    }

    /**
     * Solid blocks such as magma, cactus or campfire still fail, through isDangerous.
     */
    private boolean isSafeFloor(Material material) {
        if (!material.isSolid()) {
            return false;
        }

        return !isDangerous(material);
    }

    /**
     * Non-solid blocks such as lava, fire, powder snow or portals are rejected as body space.
     */
    private boolean isSafeBodySpace(Material material) {
        if (material.isSolid()) {
            return false;
        }

        return !isDangerous(material);
    }

    private boolean isDangerous(Material material) {
        return switch (material) {
            case LAVA,
                    FIRE,
                    SOUL_FIRE,
                    CACTUS,
                    MAGMA_BLOCK,
                    CAMPFIRE,
                    SOUL_CAMPFIRE,
                    SWEET_BERRY_BUSH,
                    POWDER_SNOW,
                    END_PORTAL,
                    NETHER_PORTAL,
                    END_GATEWAY -> true;
            default -> false;
        };
    }

    /**
     * The default is 0, which disables the cooldown, and the range is 0..86400 seconds. A player
     * with no recorded use defaults to 0, so elapsed time is huge and the check passes.
     */
    private boolean checkCooldown(Player player) {
        int cooldownSeconds = plugin.getConfigValidationService().getBoundedInt(
                "teleport.cooldown-seconds",
                0,
                0,
                86400
        );

        if (cooldownSeconds <= 0) {
            return true;
        }

        long now = System.currentTimeMillis();
        long lastUse = cooldowns.getOrDefault(player.getUniqueId(), 0L);

        long elapsedMillis = now - lastUse;
        // In milliseconds, as a long like the times above: the maximum, 86400 seconds, is
        // 86,400,000 ms.
        long requiredMillis = cooldownSeconds * 1000L;

        if (elapsedMillis >= requiredMillis) {
            return true;
        }

        // Remaining time is rounded up to whole seconds. Example: a 30 s cooldown with 12,300 ms
        // elapsed leaves 17,700 ms, which is shown as 18.
        long remainingMillis = requiredMillis - elapsedMillis;
        long remainingSeconds = Math.max(1L, (long) Math.ceil(remainingMillis / 1000.0D));

        plugin.getLanguageService().send(
                player,
                "messages.protection.teleport-cooldown",
                Map.of(
                        "seconds",
                        String.valueOf(remainingSeconds)
                )
        );

        return false;
    }

    private ProtectionEconomyService.PaymentResult chargeTeleport(Player player) {
        // Cost defaults to 0, within a range of 0 to 1e12.
        double cost = plugin.getConfigValidationService().getBoundedDouble(
                "teleport.cost",
                0D,
                0D,
                1_000_000_000_000D
        );

        return plugin.getProtectionEconomyService().charge(
                player,
                cost,
                ProtectionEconomyService.PaymentMessages.teleport(),
                true
        );
    }

    private void refundTeleport(Player player, ProtectionEconomyService.PaymentResult paymentResult) {
        plugin.getProtectionEconomyService().refund(
                player,
                paymentResult,
                ProtectionEconomyService.PaymentMessages.teleport(),
                true,
                "teleport"
        );
    }

    /**
     * The task is kept so the cancel paths can stop it. The start world name is what finishWarmup
     * compares.
     */
    private record PendingTeleport(
            BukkitTask task,
            String protectionId,
            String startWorldName,
            int startBlockX,
            int startBlockY,
            int startBlockZ
    ) {
    }
}
