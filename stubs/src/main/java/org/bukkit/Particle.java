// Stand-in for the Bukkit API (not the real library): particle kinds a plug-in may show (drawing them is not simulated).
package org.bukkit;

public enum Particle {
    HAPPY_VILLAGER,
    ANGRY_VILLAGER,
    FLAME,
    SOUL_FIRE_FLAME,
    END_ROD,
    CLOUD,
    HEART,
    CRIT,
    SMOKE,
    PORTAL,
    NOTE,
    DUST,
    ENCHANT,
    WITCH,
    COMPOSTER,
    ELECTRIC_SPARK,
    WAX_ON,
    WAX_OFF,
    TOTEM_OF_UNDYING,
    FIREWORK
}
