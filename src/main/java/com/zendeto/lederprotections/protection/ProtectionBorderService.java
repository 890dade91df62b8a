/*
 * Shows one player the horizontal outline of a protection with particles for a limited time.
 * toggleBorder runs its checks in order (feature enabled, access, already running, cooldown,
 * world) and then either cancels the player's running display or starts a repeating task. Each
 * task run redraws one ring at the player's height until the player leaves, changes world or the
 * duration runs out. activeTasks holds at most one task per player, and cooldowns holds wall-clock
 * expiry times, both keyed by UUID.
 */
package com.zendeto.lederprotections.protection;

import com.zendeto.lederprotections.LederProtections;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class ProtectionBorderService {

    private static final String ADMIN_PERMISSION = "lederprotections.admin";

    private final LederProtections plugin;
    /**
     * Every stop path ends a display by removing its entry here; the repeating task calls
     * cancelBorder on itself.
     */
    private final Map<UUID, BukkitTask> activeTasks = new HashMap<>();
    private final Map<UUID, Long> cooldowns = new HashMap<>();

    public ProtectionBorderService(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void toggleBorder(Player player, ProtectionRecord record) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(record, "record");

        if (!plugin.getConfigValidationService().getBoolean("border.enabled", true)) {
            plugin.getLanguageService().send(player, "messages.border.disabled");
            return;
        }

        if (!canViewBorder(player, record)) {
            plugin.getLanguageService().send(player, "messages.border.no-access");
            return;
        }

        // An active display is cancelled before the cooldown check, so a player can always turn it
        // off, even while on cooldown.
        if (activeTasks.containsKey(player.getUniqueId())) {
            cancelBorder(player.getUniqueId());
            plugin.getLanguageService().send(player, "messages.border.cancelled");
            return;
        }

        long remainingCooldown = getRemainingCooldownMillis(player);
        if (remainingCooldown > 0L) {
            plugin.getLanguageService().send(player, "messages.border.cooldown", Map.of(
                    "seconds", String.valueOf(Math.max(1L, remainingCooldown / 1000L))
            ));
            return;
        }

        World world = Bukkit.getWorld(record.worldName());
        if (world == null) {
            plugin.getLanguageService().send(player, "messages.border.world-missing");
            return;
        }

        ProtectionBounds bounds = record.bounds();
        // Also rejects a record whose bounds name a different world from the record's own world
        // name.
        if (!bounds.worldName().equals(world.getName())) {
            plugin.getLanguageService().send(player, "messages.border.world-missing");
            return;
        }

        startBorder(player, world, bounds);
    }

    public void cancelAll() {
        for (BukkitTask task : activeTasks.values()) {
            task.cancel();
        }
        activeTasks.clear();
    }

    public void cancelBorder(UUID uniqueId) {
        BukkitTask task = activeTasks.remove(uniqueId);
        if (task != null) {
            task.cancel();
        }
    }

    private void startBorder(Player player, World world, ProtectionBounds bounds) {
        UUID uniqueId = player.getUniqueId();
        int durationSeconds = plugin.getConfigValidationService().getBoundedInt("border.duration-seconds", 12, 1, 300);
        int intervalTicks = plugin.getConfigValidationService().getBoundedInt("border.interval-ticks", 10, 2, 200);
        int spacing = plugin.getConfigValidationService().getBoundedInt("border.spacing", 1, 1, 16);
        // With the defaults, 12 seconds becomes 240 ticks; at a 10-tick interval the outline is
        // redrawn about 24 times.
        long durationTicks = durationSeconds * 20L;
        // The duration is measured against the world's game time captured here, not by counting
        // task runs. Unlike the time of day, it runs on when the daylight cycle stops or the time
        // is set back.
        long startedAtTick = world.getGameTime();
        Particle particle = readParticle();

        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // The player is looked up by UUID on each run instead of reusing the Player captured
            // at start.
            Player onlinePlayer = Bukkit.getPlayer(uniqueId);
            if (onlinePlayer == null || !onlinePlayer.isOnline()) {
                cancelBorder(uniqueId);
                return;
            }

            // Reference comparison; a world change ends the display rather than drawing particles
            // elsewhere.
            if (onlinePlayer.getWorld() != world) {
                cancelBorder(uniqueId);
                return;
            }

            long elapsedTicks = world.getGameTime() - startedAtTick;
            if (elapsedTicks >= durationTicks) {
                cancelBorder(uniqueId);
                plugin.getLanguageService().send(onlinePlayer, "messages.border.finished");
                return;
            }

            // The bounds captured at start are reused, so later changes to the protection do not
            // show in a running display.
            drawBorder(onlinePlayer, world, bounds, particle, spacing);
        }, 0L, intervalTicks);

        activeTasks.put(uniqueId, task);
        // The cooldown starts when a display starts; cancelling or finishing does not reset it.
        applyCooldown(player);
        plugin.getLanguageService().send(player, "messages.border.started", Map.of(
                "seconds", String.valueOf(durationSeconds)
        ));
    }

    private void drawBorder(Player player, World world, ProtectionBounds bounds, Particle particle, int spacing) {
        // Particles follow the player's block height but stay inside the protection's vertical
        // range.
        int y = clamp(player.getLocation().getBlockY(), bounds.minY(), bounds.maxY());
        double particleY = y + plugin.getConfigValidationService().getBoundedDouble("border.y-offset", 0.15D, -4.0D, 4.0D);
        int maxParticles = plugin.getConfigValidationService().getBoundedInt("border.max-particles-per-render", 800, 16, 10_000);
        int rendered = 0;

        // The X loop draws the edges at minZ and maxZ, and the Z loop draws those at minX and
        // maxX, so corners are drawn twice. When spacing skips the far end, for example X 0..10
        // with spacing 3 visiting 0, 3, 6 and 9, the maxX edge from the Z loop still closes the
        // shape.
        for (int x = bounds.minX(); x <= bounds.maxX(); x += spacing) {
            rendered += spawnBorderParticle(player, world, particle, x, particleY, bounds.minZ());
            // The cap is checked after every particle, so on large protections the later edges may
            // never be drawn; a 0..10 square at spacing 1 needs 44.
            if (rendered >= maxParticles) {
                return;
            }

            rendered += spawnBorderParticle(player, world, particle, x, particleY, bounds.maxZ());
            if (rendered >= maxParticles) {
                return;
            }
        }

        for (int z = bounds.minZ(); z <= bounds.maxZ(); z += spacing) {
            rendered += spawnBorderParticle(player, world, particle, bounds.minX(), particleY, z);
            if (rendered >= maxParticles) {
                return;
            }

            rendered += spawnBorderParticle(player, world, particle, bounds.maxX(), particleY, z);
            if (rendered >= maxParticles) {
                return;
            }
        }
    }

    private int spawnBorderParticle(Player player, World world, Particle particle, int blockX, double y, int blockZ) {
        // Adding 0.5 centres the particle in the block column; it is spawned for this player only.
        Location location = new Location(world, blockX + 0.5D, y, blockZ + 0.5D);
        player.spawnParticle(particle, location, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        return 1;
    }

    private Particle readParticle() {
        String configured = plugin.getConfigValidationService().getString("border.particle", "HAPPY_VILLAGER");
        if (configured == null || configured.isBlank()) {
            return Particle.HAPPY_VILLAGER;
        }

        try {
            // Names are matched case-insensitively; an unknown name is logged and replaced by the
            // default.
            return Particle.valueOf(configured.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Partícula inválida en border.particle: " + configured + ". Usando HAPPY_VILLAGER.");
            return Particle.HAPPY_VILLAGER;
        }
    }

    private void applyCooldown(Player player) {
        int cooldownSeconds = plugin.getConfigValidationService().getBoundedInt("border.cooldown-seconds", 5, 0, 86_400);
        // A zero cooldown stores nothing, so getRemainingCooldownMillis returns 0 straight away.
        if (cooldownSeconds <= 0) {
            return;
        }

        cooldowns.put(player.getUniqueId(), System.currentTimeMillis() + (cooldownSeconds * 1000L));
    }

    private long getRemainingCooldownMillis(Player player) {
        Long expiresAt = cooldowns.get(player.getUniqueId());
        if (expiresAt == null) {
            return 0L;
        }

        long remaining = expiresAt - System.currentTimeMillis();
        if (remaining <= 0L) {
            // Expired entries are removed lazily when read.
            cooldowns.remove(player.getUniqueId());
            return 0L;
        }

        return remaining;
    }

    private boolean canViewBorder(Player player, ProtectionRecord record) {
        // The admin permission bypasses membership; otherwise being owner, co-owner or member is
        // enough.
        if (player.hasPermission(ADMIN_PERMISSION)) {
            return true;
        }

        return record.isOwner(player.getUniqueId())
                || record.isCoOwner(player.getUniqueId())
                || record.isMember(player.getUniqueId());
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
