/*
 * Loads one YAML message file from the plugin's lang folder and serves its strings to commands and
 * listeners, with placeholders filled in and colour codes translated. load() must run before any
 * lookup. Until then, getRaw and getTextList return red "Missing" markers instead of failing. load
 * copies the bundled es.yml and en.yml into the folder when they are absent, then picks the
 * language named in the plugin config. Formatting is handed to ProtectionTextFormatter, so getText
 * is getRaw, then placeholder substitution, then colourizing.
 */
package com.zendeto.lederprotections.language;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.text.ProtectionTextFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

public final class LanguageService {

    /**
     * Used both when the config names no language and when the chosen file is missing; es.yml is
     * one of the two files copied out of the jar.
     */
    private static final String DEFAULT_LANGUAGE = "es";
    private static final String LANGUAGE_FOLDER = "lang";

    private final LederProtections plugin;
    /**
     * Null until the first load. Each load replaces it with a fresh parse, so a reload picks up
     * edits made to the file on disk.
     */
    private YamlConfiguration languageConfiguration;
    private String currentLanguage;

    public LanguageService(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void load() {
        ensureLanguageFolderExists();
        saveBundledLanguageIfMissing("es.yml");
        saveBundledLanguageIfMissing("en.yml");

        currentLanguage = readConfiguredLanguage();
        File languageFile = getLanguageFile(currentLanguage);

        // A config value such as "fr" with no lang/fr.yml on disk falls back here to es, with a
        // warning in the log.
        if (!languageFile.exists()) {
            plugin.getLogger().warning("No se encontró el idioma '" + currentLanguage + "'. Usando es.yml.");
            currentLanguage = DEFAULT_LANGUAGE;
            languageFile = getLanguageFile(DEFAULT_LANGUAGE);
        }

        languageConfiguration = YamlConfiguration.loadConfiguration(languageFile);
        plugin.getLogger().info("Idioma cargado: " + currentLanguage);
    }

    /**
     * Reruns the whole load, including the copy step, so a deleted bundled language file is
     * restored from the jar.
     */
    public void reload() {
        load();
    }

    /**
     * Returns the string with its & colour codes untouched. A blank path, an unloaded language and
     * an absent key each give a distinct "&c" marker, so the gap shows up in game instead of as a
     * null.
     */
    public String getRaw(String path) {
        if (path == null || path.isBlank()) {
            return "&cMissing message path";
        }

        if (languageConfiguration == null) {
            return "&cMissing language: " + path;
        }

        return languageConfiguration.getString(path, "&cMissing message: " + path);
    }

    public String getRaw(String path, Map<String, String> placeholders) {
        return applyPlaceholders(getRaw(path), placeholders);
    }

    public String getText(String path) {
        return colorize(getRaw(path));
    }

    public String getText(String path, Map<String, String> placeholders) {
        return colorize(getRaw(path, placeholders));
    }

    public List<String> getTextList(String path) {
        return getTextList(path, Map.of());
    }

    /**
     * A path that holds a single string rather than a list becomes one line through getText, so
     * the YAML may use either form. A list that is present but empty gives an empty result.
     */
    public List<String> getTextList(String path, Map<String, String> placeholders) {
        List<String> lines = new ArrayList<>();

        if (languageConfiguration == null || path == null || path.isBlank()) {
            lines.add(colorize("&cMissing message list: " + path));
            return lines;
        }

        if (!languageConfiguration.isList(path)) {
            lines.add(getText(path, placeholders));
            return lines;
        }

        for (String line : languageConfiguration.getStringList(path)) {
            // Blank entries become empty strings without colourizing, which keeps spacer lines in
            // multi-line text.
            if (line == null || line.isBlank()) {
                lines.add("");
                continue;
            }

            lines.add(colorize(applyPlaceholders(line, placeholders)));
        }

        return lines;
    }

    public void send(CommandSender sender, String path) {
        Objects.requireNonNull(sender, "sender");
        sender.sendMessage(getText(path));
    }

    public void send(CommandSender sender, String path, Map<String, String> placeholders) {
        Objects.requireNonNull(sender, "sender");
        sender.sendMessage(getText(path, placeholders));
    }

    public String applyPlaceholders(String text, Map<String, String> placeholders) {
        return ProtectionTextFormatter.applyPlaceholders(text, placeholders);
    }

    public String colorize(String text) {
        return ProtectionTextFormatter.colorize(text);
    }

    /**
     * Lowercases the value and strips every character outside a-z, 0-9, underscore and hyphen. For
     * example, " EN " becomes "en" and "../x" becomes "x", so the name stays a plain file name
     * inside the lang folder.
     */
    private String readConfiguredLanguage() {
        String configuredLanguage = plugin.getConfig().getString("language", DEFAULT_LANGUAGE);

        if (configuredLanguage == null || configuredLanguage.isBlank()) {
            return DEFAULT_LANGUAGE;
        }

        return configuredLanguage.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
    }

    private void ensureLanguageFolderExists() {
        File langFolder = new File(plugin.getDataFolder(), LANGUAGE_FOLDER);

        // A failure here only logs a warning; load carries on with the copy and lookup steps.
        if (!langFolder.exists() && !langFolder.mkdirs()) {
            plugin.getLogger().warning("No se pudo crear la carpeta lang.");
        }
    }

    private File getLanguageFile(String language) {
        return new File(plugin.getDataFolder(), LANGUAGE_FOLDER + "/" + language + ".yml");
    }

    /**
     * The exists check keeps files the server owner has edited, and the false flag stops
     * saveResource from overwriting them. Bukkit throws IllegalArgumentException when the jar has
     * no such resource; that case only logs.
     */
    private void saveBundledLanguageIfMissing(String fileName) {
        File target = new File(plugin.getDataFolder(), LANGUAGE_FOLDER + "/" + fileName);

        if (target.exists()) {
            return;
        }

        try {
            plugin.saveResource(LANGUAGE_FOLDER + "/" + fileName, false);
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("No se encontró el recurso interno lang/" + fileName + ".");
        }
    }

    public String getCurrentLanguage() {
        return currentLanguage;
    }

}
