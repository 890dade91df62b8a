/*
 * Enforces combat rules inside protections for hits made by a player, either directly or through a
 * projectile that player shot. Player-on-player damage and knockback both go through
 * findDeniedPvpProtection, which resolves the protection at the victim's location. Damage to
 * animals is checked as ANIMAL_DAMAGE at the animal's location. A denied PvP hit is cancelled with
 * zero damage, and the attacker gets a denial message that is throttled per attacker through a map
 * of last-send times.
 */
package com.zendeto.lederprotections.listener.rule;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionRecord;
import com.zendeto.lederprotections.rule.ProtectionAction;
import com.zendeto.lederprotections.rule.ProtectionRole;
import com.zendeto.lederprotections.rule.ProtectionRuleService;
import com.zendeto.lederprotections.rule.ProtectionRuleState;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityKnockbackByEntityEvent;

/**
 * Aplica reglas de combate dentro de protecciones.
 */
public final class ProtectionCombatRuleListener implements Listener {

    /**
     * Minimum gap between two PvP denial messages to the same attacker; hits at 0 ms and 1000 ms
     * send one message, and a hit at 1600 ms sends another.
     */
    private static final long PVP_DENIED_MESSAGE_COOLDOWN_MILLIS = 1500L;
    private final LederProtections plugin;
    private final ProtectionRuleService ruleService;
    /**
     * Keyed by attacker UUID; each value is the System.currentTimeMillis time of the last denial
     * message sent to that attacker.
     */
    private final Map<UUID, Long> pvpDeniedMessageCooldowns;

    /**
     * Crea el listener de combate.
     *
     * @param plugin plugin principal
     * @param ruleService servicio de reglas
     */
    public ProtectionCombatRuleListener(
        LederProtections plugin,
        ProtectionRuleService ruleService
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.ruleService = Objects.requireNonNull(ruleService, "ruleService");
        this.pvpDeniedMessageCooldowns = new HashMap<>();
    }

    /**
     * Evalua dano jugador contra jugador y dano a animales protegidos.
     *
     * @param event evento de dano entre entidades
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Hits with no player behind them, such as mob attacks or projectiles fired by blocks, are
        // ignored entirely.
        Player attacker = findAttackingPlayer(event.getDamager());
        if (attacker == null) {
            return;
        }

        // Player victims take the PvP path and return early; only non-player victims reach the
        // animal check.
        if (event.getEntity() instanceof Player victim) {
            handlePlayerVersusPlayer(event, attacker, victim);
            return;
        }

        if (event.getEntity() instanceof Animals) {
            handleAnimalDamage(event, attacker, event.getEntity().getLocation());
        }
    }

    /**
     * Evita el knockback tambien cuando el empuje proviene de un proyectil lanzado por el atacante.
     *
     * @param event evento de knockback
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityKnockbackByEntity(EntityKnockbackByEntityEvent event) {
        // The source entity goes through the same shooter resolution as damage, so knockback from
        // a player's arrow counts as that player's knockback.
        Player attacker = findAttackingPlayer(event.getSourceEntity());
        if (attacker == null) {
            return;
        }

        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }

        // Knockback is cancelled silently; only the damage handler sends the denial message.
        if (findDeniedPvpProtection(attacker, victim).isPresent()) {
            event.setCancelled(true);
        }
    }

    private void handlePlayerVersusPlayer(
        EntityDamageByEntityEvent event,
        Player attacker,
        Player victim
    ) {
        Optional<ProtectionRecord> deniedProtection = findDeniedPvpProtection(attacker, victim);
        if (deniedProtection.isPresent()) {
            event.setCancelled(true);
            // Besides cancelling, the damage is set to zero so the event carries no damage even if
            // it ends up uncancelled.
            event.setDamage(0.0D);
            sendPvPDeniedMessage(attacker, deniedProtection.get());
        }
    }

    private void handleAnimalDamage(
        EntityDamageByEntityEvent event,
        Player attacker,
        Location location
    ) {
        // Unlike PvP, animal protection is judged purely by the attacker's rule at the animal's
        // location.
        if (!ruleService.canAtOrNotify(attacker, location, ProtectionAction.ANIMAL_DAMAGE)) {
            event.setCancelled(true);
        }
    }

    /**
     * A missing location or world counts as ignored, so no PvP is denied there. World names in
     * rules.pvp.ignored-worlds match without regard to case; for example, 'World_Nether' matches a
     * world named 'world_nether'.
     */
    private boolean isIgnoredWorld(Location location) {
        if (location == null || location.getWorld() == null) {
            return true;
        }

        for (String ignoredWorld : plugin.getConfigValidationService().getStringList("rules.pvp.ignored-worlds")) {
            if (location.getWorld().getName().equalsIgnoreCase(ignoredWorld)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the protection that blocks this hit, or empty when the hit is allowed. It first
     * checks the attacker's own PVP rule in the protection at the victim's position. If that rule
     * allows the hit and rules.pvp.protect-visitors is on (the default), a non-admin attacker
     * still may not hit a victim whose role there is VISITOR, unless the protection's VISITOR PVP
     * state is allowed.
     */
    private Optional<ProtectionRecord> findDeniedPvpProtection(Player attacker, Player victim) {
        Location location = victim.getLocation();
        if (isIgnoredWorld(location)) {
            return Optional.empty();
        }

        Optional<ProtectionRecord> optionalRecord = plugin.getProtectionLookupService().findProtectionAt(location);
        if (optionalRecord.isEmpty()) {
            return Optional.empty();
        }

        ProtectionRecord record = optionalRecord.get();
        if (!ruleService.can(attacker, record, ProtectionAction.PVP)) {
            return Optional.of(record);
        }

        if (!plugin.getConfigValidationService().getBoolean("rules.pvp.protect-visitors", true)) {
            return Optional.empty();
        }

        // Admins are exempt from the visitor shield and can hit visitors whenever their own PVP
        // rule allows it.
        if (ruleService.resolveRole(attacker, record) == ProtectionRole.ADMIN) {
            return Optional.empty();
        }

        // Owners, co-owners and any other non-visitor roles get no extra shielding beyond the
        // attacker's rule above.
        if (ruleService.resolveRole(victim, record) != ProtectionRole.VISITOR) {
            return Optional.empty();
        }

        ProtectionRuleState visitorPvpState = ruleService.resolveState(
            record,
            ProtectionRole.VISITOR,
            ProtectionAction.PVP
        );
        if (visitorPvpState.isAllowed()) {
            return Optional.empty();
        }

        return Optional.of(record);
    }

    /**
     * Sending a message records the current time; any further denial within the cooldown returns
     * without a message, so fast repeated hits do not spam the attacker.
     */
    private void sendPvPDeniedMessage(Player attacker, ProtectionRecord record) {
        long now = System.currentTimeMillis();
        Long lastMessageAt = pvpDeniedMessageCooldowns.get(attacker.getUniqueId());
        if (lastMessageAt != null && now - lastMessageAt < PVP_DENIED_MESSAGE_COOLDOWN_MILLIS) {
            return;
        }

        pvpDeniedMessageCooldowns.put(attacker.getUniqueId(), now);
        plugin.getLanguageService().send(
            attacker,
            "messages.rules.denied-owned-by",
            Map.of(
                "name", record.displayName(),
                "owner", record.ownerName()
            )
        );
    }

    /**
     * Returns the player for a direct hit, or the shooter when the damager is a projectile fired
     * by a player; anything else, including block-fired projectiles, gives null.
     */
    static Player findAttackingPlayer(Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }

        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player player) {
            return player;
        }

        return null;
    }
}
