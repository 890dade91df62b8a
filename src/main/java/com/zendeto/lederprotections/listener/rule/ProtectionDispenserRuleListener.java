/*
 * Stops dispensers from acting into a protection from outside it. A dispense is cancelled when the
 * block the dispenser faces lies in a protection other than the one holding the dispenser. A
 * projectile launched by a block source is cancelled when a straight-line scan along its launch
 * velocity reaches a protection other than the source's. Protections are compared by id without
 * regard to case, and each cancellation is logged when the debug setting is true.
 */
package com.zendeto.lederprotections.listener.rule;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionRecord;

import java.util.Objects;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.projectiles.BlockProjectileSource;
import org.bukkit.util.Vector;

/**
 * Bloquea dispensadores y proyectiles de dispensadores que cruzan protecciones
 * ajenas desde fuera.
 */
public final class ProtectionDispenserRuleListener implements Listener {

    /**
     * Together with PROJECTILE_STEP, the scan samples 48 points 0.75 blocks apart, reaching 36
     * blocks along a straight line in the launch direction.
     */
    private static final int PROJECTILE_SCAN_STEPS = 48;
    private static final double PROJECTILE_STEP = 0.75D;

    private final LederProtections plugin;

    /**
     * Crea el listener de proteccion de dispensadores.
     *
     * @param plugin plugin principal
     */
    public ProtectionDispenserRuleListener(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * Bloquea dispensadores que apuntan hacia una proteccion ajena desde fuera.
     *
     * @param event evento de dispensado
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockDispense(BlockDispenseEvent event) {
        Block sourceBlock = event.getBlock();
        // Only the single block directly in front of the dispenser is checked.
        Location targetLocation = getDispenseTargetLocation(sourceBlock);
        if (!shouldCancelExternalMachineAction(sourceBlock.getLocation(), targetLocation)) {
            return;
        }

        event.setCancelled(true);
        debug(
            "Dispensador bloqueado: source=" + formatLocation(sourceBlock.getLocation())
                + ", target=" + formatLocation(targetLocation)
                + ", item=" + event.getItem().getType().name()
        );
    }

    /**
     * Bloquea proyectiles lanzados por dispensador cuando su trayectoria inicial
     * cruza una proteccion ajena ya desde el bloque origen.
     *
     * @param event evento de lanzamiento del proyectil
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        Projectile projectile = event.getEntity();
        // Only projectiles whose shooter is a block are handled; shots from players or mobs are
        // ignored here.
        if (!(projectile.getShooter() instanceof BlockProjectileSource source)) {
            return;
        }

        Block sourceBlock = source.getBlock();
        // This may be empty; a source outside any protection then treats every protection along
        // the path as foreign.
        Optional<ProtectionRecord> sourceProtection = plugin.getProtectionLookupService().findProtectionAt(sourceBlock.getLocation());
        Optional<ProtectionRecord> crossedProtection = findFirstForeignProtectionInPath(
            projectile.getLocation(),
            projectile.getVelocity(),
            sourceProtection
        );
        if (crossedProtection.isEmpty()) {
            return;
        }

        event.setCancelled(true);
        debug(
            "Proyectil de dispensador bloqueado: source=" + formatLocation(sourceBlock.getLocation())
                + ", protection=" + crossedProtection.get().id()
                + ", projectile=" + projectile.getType().name()
        );
    }

    /**
     * Returns false when the target is unprotected; otherwise it returns true unless source and
     * target share a protection id, so an unprotected dispenser facing a protected block is
     * cancelled.
     */
    private boolean shouldCancelExternalMachineAction(Location sourceLocation, Location targetLocation) {
        Optional<ProtectionRecord> targetProtection = plugin.getProtectionLookupService().findProtectionAt(targetLocation);
        if (targetProtection.isEmpty()) {
            return false;
        }

        Optional<ProtectionRecord> sourceProtection = plugin.getProtectionLookupService().findProtectionAt(sourceLocation);
        return !isSameProtection(sourceProtection, targetProtection);
    }

    private Optional<ProtectionRecord> findFirstForeignProtectionInPath(
        Location startLocation,
        Vector velocity,
        Optional<ProtectionRecord> sourceProtection
    ) {
        if (startLocation == null || startLocation.getWorld() == null || velocity == null) {
            return Optional.empty();
        }

        // A squared speed of at most 0.0001 (a speed up to 0.01) has no usable direction to
        // normalise, so nothing is scanned and the launch is allowed.
        if (velocity.lengthSquared() <= 0.0001D) {
            return Optional.empty();
        }

        Vector direction = velocity.clone().normalize();
        Location cursor = startLocation.clone();
        for (int step = 0; step < PROJECTILE_SCAN_STEPS; step++) {
            // The cursor is advanced in place, so the first sample lies one step ahead of the
            // launch point, never at the launch point itself.
            cursor.add(direction.clone().multiply(PROJECTILE_STEP));
            Optional<ProtectionRecord> protection = plugin.getProtectionLookupService().findProtectionAt(cursor);
            if (protection.isEmpty()) {
                continue;
            }

            // Points inside the source's own protection are skipped, so the scan looks past it for
            // the first different protection.
            if (isSameProtection(sourceProtection, protection)) {
                continue;
            }

            return protection;
        }

        return Optional.empty();
    }

    private Location getDispenseTargetLocation(Block sourceBlock) {
        BlockFace facing = getFacing(sourceBlock);
        return sourceBlock.getRelative(facing).getLocation();
    }

    private BlockFace getFacing(Block block) {
        BlockData blockData = block.getBlockData();
        if (blockData instanceof Directional directional) {
            return directional.getFacing();
        }
        // A non-directional block gives SELF, so the target is the dispenser's own block; source
        // and target then resolve to the same protection and the dispense is never cancelled.
        return BlockFace.SELF;
    }

    private boolean isSameProtection(
        Optional<ProtectionRecord> first,
        Optional<ProtectionRecord> second
    ) {
        // Two empty sides do not count as the same, but callers only compare once the second side
        // is present, so an unprotected source always counts as foreign.
        if (first.isEmpty() || second.isEmpty()) {
            return false;
        }

        return first.get().id().equalsIgnoreCase(second.get().id());
    }

    private void debug(String message) {
        // Logs only when the 'debug' setting is true, which is off by default.
        if (!plugin.getConfigValidationService().getBoolean("debug", false)) {
            return;
        }

        plugin.getLogger().info("[Dispenser Rules Debug] " + message);
    }

    /**
     * Formats block coordinates as world,x,y,z, for example world,10,64,-3; a missing location or
     * world gives unknown.
     */
    private String formatLocation(Location location) {
        if (location == null || location.getWorld() == null) {
            return "unknown";
        }

        return location.getWorld().getName()
            + "," + location.getBlockX()
            + "," + location.getBlockY()
            + "," + location.getBlockZ();
    }
}
