// Stand-in for the Bukkit API (not the real library): a player the server knows, online or not.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {

    UUID getUniqueId();

    /** The last known name, or null for a player never seen. */
    String getName();

    boolean isOnline();

    /** The online player, or null. */
    Player getPlayer();
}
