/*
 * Limits explosion damage at protection borders. The block lists of entity and block explosions
 * are filtered in place: each block whose protection differs from the protection at the
 * explosion's origin is dropped, so the blast still happens but spares those blocks. Explosion
 * damage to decorative entities, and explosive breaking of hanging entities, are cancelled
 * whenever the entity stands in any protection, without comparing against the origin. All lookups
 * go through the plugin's protection lookup service, and debug only logs when the "debug" config
 * flag is true.
 */
package com.zendeto.lederprotections.listener.rule;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionRecord;

import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.hanging.HangingBreakEvent;

public final class ProtectionExplosionRuleListener implements Listener {
    private final LederProtections plugin;

    public ProtectionExplosionRuleListener(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        Location sourceLocation = event.getLocation();
        // Removing entries from the event's own block list is what spares them; the returned count
        // only decides whether to log.
        int removed = removeForeignProtectedBlocks(sourceLocation, event.blockList().iterator());
        if (removed > 0) {
            debug("Explosión de entidad filtrada: source=" + formatLocation(sourceLocation) + ", protected-blocks=" + removed);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        // For block explosions the origin is the exploding block's position.
        Location sourceLocation = event.getBlock().getLocation();
        int removed = removeForeignProtectedBlocks(sourceLocation, event.blockList().iterator());
        if (removed > 0) {
            debug("Explosión de bloque filtrada: source=" + formatLocation(sourceLocation) + ", protected-blocks=" + removed);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityExplosionDamage(EntityDamageEvent event) {
        // Only the two explosion causes are handled; all other damage passes untouched.
        if (!isExplosionCause(event.getCause())) {
            return;
        }
        Entity entity = event.getEntity();
        if (!isProtectedDecorativeEntity(entity)) {
            return;
        }
        // Any protection at the entity's position is enough here; the explosion's origin is not
        // checked.
        if (plugin.getProtectionLookupService().findProtectionAt(entity.getLocation()).isEmpty()) {
            return;
        }
        event.setCancelled(true);
        debug("Daño explosivo a entidad protegida bloqueado: entity=" + entity.getType().name() + ", location=" + formatLocation(entity.getLocation()));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHangingBreak(HangingBreakEvent event) {
        // Only explosion removals are handled; other causes, such as physics or an entity breaking
        // it, pass through.
        if (event.getCause() != HangingBreakEvent.RemoveCause.EXPLOSION) {
            return;
        }
        if (plugin.getProtectionLookupService().findProtectionAt(event.getEntity().getLocation()).isEmpty()) {
            return;
        }
        event.setCancelled(true);
        debug("Ruptura explosiva de hanging entity bloqueada en " + formatLocation(event.getEntity().getLocation()));
    }

    /**
     * Walks the list with the iterator so that removal during the walk is allowed. For example, a
     * creeper in protection P whose list holds one block in P, one in Q and one unprotected
     * removes only the Q block and returns 1.
     */
    private int removeForeignProtectedBlocks(Location sourceLocation, Iterator<Block> iterator) {
        int removed = 0;
        while (iterator.hasNext()) {
            Block block = iterator.next();
            if (!shouldProtectAgainstExplosion(sourceLocation, block.getLocation())) {
                continue;
            }
            iterator.remove();
            removed++;
        }
        return removed;
    }

    /**
     * A source outside every protection gives an empty lookup, which never matches the target's,
     * so every protected block in the list is then removed.
     */
    private boolean shouldProtectAgainstExplosion(Location sourceLocation, Location targetLocation) {
        Optional<ProtectionRecord> targetProtection = plugin.getProtectionLookupService().findProtectionAt(targetLocation);
        if (targetProtection.isEmpty()) {
            return false;
        }
        Optional<ProtectionRecord> sourceProtection = plugin.getProtectionLookupService().findProtectionAt(sourceLocation);
        return !isSameProtection(sourceProtection, targetProtection);
    }

    private boolean isExplosionCause(EntityDamageEvent.DamageCause cause) {
        return cause == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION
            || cause == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION;
    }

    /**
     * Being static and package-private, it can be called without an instance from the same
     * package. Vehicles and hanging entities match by type first. The switch adds armor stands,
     * end crystals, both item frame types and paintings, and a null entity returns false.
     */
    static boolean isProtectedDecorativeEntity(Entity entity) {
        if (entity == null) {
            return false;
        }
        if (entity instanceof Vehicle || entity instanceof Hanging) {
            return true;
        }
        return switch (entity.getType()) {
            case ARMOR_STAND, END_CRYSTAL, ITEM_FRAME, GLOW_ITEM_FRAME, PAINTING -> true;
            default -> false;
        };
    }

    /**
     * Ids are compared ignoring case; an empty side never matches.
     */
    private boolean isSameProtection(Optional<ProtectionRecord> first, Optional<ProtectionRecord> second) {
        if (first.isEmpty() || second.isEmpty()) {
            return false;
        }
        return first.get().id().equalsIgnoreCase(second.get().id());
    }

    private void debug(String message) {
        if (!plugin.getConfigValidationService().getBoolean("debug", false)) {
            return;
        }
        plugin.getLogger().info("[Explosion Rules Debug] " + message);
    }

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
