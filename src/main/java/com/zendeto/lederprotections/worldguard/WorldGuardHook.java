/*
 * Finds the WorldGuard and WorldEdit plugins on the server and keeps typed references to them and
 * to the WorldGuard singleton for other services to use. hook() must succeed before the getters
 * return non-null values. A failed lookup clears all three references, so isHooked() reports false
 * rather than a half-filled state.
 */
package com.zendeto.lederprotections.worldguard;

import com.zendeto.lederprotections.LederProtections;
import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class WorldGuardHook {

    private final LederProtections plugin;

    private WorldGuard worldGuard;
    private WorldGuardPlugin worldGuardPlugin;
    private WorldEditPlugin worldEditPlugin;

    public WorldGuardHook(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public boolean hook() {
        Plugin worldGuardRaw = Bukkit.getPluginManager().getPlugin("WorldGuard");
        Plugin worldEditRaw = Bukkit.getPluginManager().getPlugin("WorldEdit");

        // The instanceof pattern rejects both an absent plugin (null) and one whose object is not
        // the expected WorldGuard type, and logs at severe level in either case.
        if (!(worldGuardRaw instanceof WorldGuardPlugin detectedWorldGuard)) {
            plugin.getLogger().severe("WorldGuard no fue encontrado o no es compatible.");
            clear();
            return false;
        }

        if (!(worldEditRaw instanceof WorldEditPlugin detectedWorldEdit)) {
            plugin.getLogger().severe("WorldEdit no fue encontrado o no es compatible.");
            clear();
            return false;
        }

        // Fields are assigned only after both checks pass, so the three references are always set
        // together.
        this.worldGuard = WorldGuard.getInstance();
        this.worldGuardPlugin = detectedWorldGuard;
        this.worldEditPlugin = detectedWorldEdit;

        plugin.getLogger().info("Conexión con WorldGuard y WorldEdit realizada correctamente.");
        return true;
    }

    public void clear() {
        this.worldGuard = null;
        this.worldGuardPlugin = null;
        this.worldEditPlugin = null;
    }

    public WorldGuard getWorldGuard() {
        return worldGuard;
    }

    public WorldGuardPlugin getWorldGuardPlugin() {
        return worldGuardPlugin;
    }

    public WorldEditPlugin getWorldEditPlugin() {
        return worldEditPlugin;
    }

    public boolean isHooked() {
        return worldGuard != null
                && worldGuardPlugin != null
                && worldEditPlugin != null;
    }
}
