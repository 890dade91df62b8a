/*
 * Keeps per-player toggles in a YAML file in the plugin's data folder. The file is loaded lazily
 * on first access and written back after every change. Only the entry/exit action bar setting is
 * stored, under a path keyed by the player's UUID.
 */
package com.zendeto.lederprotections.preference;

import com.zendeto.lederprotections.LederProtections;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ProtectionPlayerPreferenceService {

    private static final String FILE_NAME = "player-preferences.yml";
    private static final String ENTRY_EXIT_ACTION_BAR_PATH = "players.%s.actionbar-entry-exit";

    private final LederProtections plugin;
    private final File file;
    private FileConfiguration configuration;

    public ProtectionPlayerPreferenceService(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.file = new File(plugin.getDataFolder(), FILE_NAME);
    }

    public void load() {
        // A failed folder creation is only logged; loading still proceeds, and a later save
        // reports its own failure.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("No se pudo crear la carpeta de datos para preferencias de jugadores.");
        }

        // Replaces the whole in-memory configuration, so reload discards anything not yet saved; a
        // missing file yields an empty configuration.
        this.configuration = YamlConfiguration.loadConfiguration(file);
    }

    public void reload() {
        load();
    }

    public boolean save() {
        if (configuration == null) {
            // Nothing has been loaded, so there is nothing to write, and this counts as success.
            return true;
        }

        try {
            configuration.save(file);
            return true;
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudieron guardar las preferencias de jugadores: " + exception.getMessage());
            return false;
        }
    }

    public boolean isEntryExitActionBarEnabled(UUID uniqueId) {
        ensureLoaded();
        // Defaults to true, so players with no stored entry see the action bar.
        return configuration.getBoolean(formatEntryExitPath(uniqueId), true);
    }

    public boolean toggleEntryExitActionBar(UUID uniqueId) {
        boolean newValue = !isEntryExitActionBarEnabled(uniqueId);
        setEntryExitActionBarEnabled(uniqueId, newValue);
        return newValue;
    }

    public void setEntryExitActionBarEnabled(UUID uniqueId, boolean enabled) {
        ensureLoaded();
        configuration.set(formatEntryExitPath(uniqueId), enabled);
        // Saved on every change. The result is ignored, so a failed write leaves the value only in
        // memory until a later save succeeds.
        save();
    }

    private void ensureLoaded() {
        if (configuration == null) {
            load();
        }
    }

    private String formatEntryExitPath(UUID uniqueId) {
        // With the pattern above, a UUID u yields "players.u.actionbar-entry-exit".
        return String.format(ENTRY_EXIT_ACTION_BAR_PATH, uniqueId);
    }
}
