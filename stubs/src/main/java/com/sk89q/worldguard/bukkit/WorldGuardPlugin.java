// Stand-in for the WorldGuard API (not the real library): the plug-in the host registers as "WorldGuard"; enabling it starts with no regions.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.WorldGuardPlatform;

import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        WorldGuard.getInstance().setPlatform(new WorldGuardPlatform());
    }
}
