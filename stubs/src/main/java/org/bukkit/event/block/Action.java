// Stand-in for the Bukkit API (not the real library): what a player did in a PlayerInteractEvent.
package org.bukkit.event.block;

public enum Action {
    LEFT_CLICK_BLOCK,
    RIGHT_CLICK_BLOCK,
    LEFT_CLICK_AIR,
    RIGHT_CLICK_AIR,
    /** Stepping on a pressure plate or tripwire. */
    PHYSICAL
}
