// Stand-in for the Bukkit API (not the real library): whatever can shoot a projectile (a player, a dispenser ...).
package org.bukkit.projectiles;

public interface ProjectileSource {
}
