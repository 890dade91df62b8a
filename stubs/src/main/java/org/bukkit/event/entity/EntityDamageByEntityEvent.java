// Stand-in for the Bukkit API (not the real library): an entity is damaged by another (a hit, a projectile, an explosion).
// Being an EntityDamageEvent, it also reaches handlers of EntityDamageEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {

    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    /** The attacker, or the projectile that hit. */
    public Entity getDamager() {
        return damager;
    }
}
