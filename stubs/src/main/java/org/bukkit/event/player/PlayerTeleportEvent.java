// Stand-in for the Bukkit API (not the real library): a player is about to be teleported; cancelling keeps them in place.
// A teleport is a kind of move, so move handlers receive it too, as on a real server.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerMoveEvent {

    /** What moves the player. */
    public enum TeleportCause {
        ENDER_PEARL,
        PLUGIN
    }

    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }

    public TeleportCause getCause() {
        return cause;
    }
}
