// Stand-in for the Bukkit API (not the real library): the meta of a player head, naming whose head it shows.
package org.bukkit.inventory.meta;

import java.util.Objects;
import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {

    private OfflinePlayer owningPlayer;

    public OfflinePlayer getOwningPlayer() {
        return owningPlayer;
    }

    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owningPlayer = owner;
        return true;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && Objects.equals(ownerId(), ((SkullMeta) other).ownerId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), ownerId());
    }

    private Object ownerId() {
        return owningPlayer == null ? null : owningPlayer.getUniqueId();
    }
}
