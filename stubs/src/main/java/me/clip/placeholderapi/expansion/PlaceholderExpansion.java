// Stand-in for the PlaceholderAPI API (not the real library): a set of %identifier_params% placeholders that a plug-in registers with PlaceholderAPI.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /**
     * The value of %identifier_params% for the player, or null when the expansion has none.
     */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /**
     * False when PlaceholderAPI is not installed or the identifier is already taken.
     */
    public boolean register() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin api
                && api.registerExpansion(this);
    }

    public void unregister() {
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin api) {
            api.unregisterExpansion(this);
        }
    }
}
