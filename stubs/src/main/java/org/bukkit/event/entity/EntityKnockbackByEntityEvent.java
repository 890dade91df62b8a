// Stand-in for the Bukkit API (not the real library): an entity is about to be pushed back by another's hit.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityKnockbackByEntityEvent extends EntityEvent implements Cancellable {

    private final Entity sourceEntity;
    private boolean cancelled;

    public EntityKnockbackByEntityEvent(Entity entity, Entity sourceEntity) {
        super(entity);
        this.sourceEntity = sourceEntity;
    }

    /** The attacker, or the projectile that pushed. */
    public Entity getSourceEntity() {
        return sourceEntity;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
