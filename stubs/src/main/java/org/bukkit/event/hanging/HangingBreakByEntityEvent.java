// Stand-in for the Bukkit API (not the real library): a hanging entity is broken by an entity (a player's hit, a projectile, a creeper).
// Being a HangingBreakEvent, it also reaches handlers of HangingBreakEvent.
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;

public class HangingBreakByEntityEvent extends HangingBreakEvent {

    private final Entity remover;

    public HangingBreakByEntityEvent(Hanging hanging, Entity remover, RemoveCause cause) {
        super(hanging, cause);
        this.remover = remover;
    }

    public Entity getRemover() {
        return remover;
    }
}
