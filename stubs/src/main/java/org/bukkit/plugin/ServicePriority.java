// Stand-in for the Bukkit API (not the real library): the rank of a service provider; the highest one is used.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest,
    Low,
    Normal,
    High,
    Highest
}
