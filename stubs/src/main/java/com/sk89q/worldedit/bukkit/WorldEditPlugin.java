// Stand-in for the WorldEdit API (not the real library): the plug-in the host registers as "WorldEdit".
package com.sk89q.worldedit.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

public class WorldEditPlugin extends JavaPlugin {
}
