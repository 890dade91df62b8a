// Stand-in for the Bukkit API (not the real library): a plug-in's plugin.yml (name, main, version, commands, permissions).
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {

    private final Map<String, Object> values;

    /** Reads a plugin.yml. */
    public PluginDescriptionFile(InputStream stream) {
        // The raw YAML map is kept without the checks Bukkit makes. Bukkit rejects a plugin.yml
        // lacking name, main or version with an InvalidDescriptionException, while here such a key
        // just reads as the text "null".
        Map<String, Object> loaded = new Yaml().load(stream);
        this.values = loaded == null ? new LinkedHashMap<>() : loaded;
    }

    /** A description for a plug-in the host provides without a plugin.yml. */
    public PluginDescriptionFile(String name, String version, String main) {
        this.values = new LinkedHashMap<>(Map.of("name", name, "version", version, "main", main));
    }

    public String getName() {
        return String.valueOf(values.get("name"));
    }

    public String getMain() {
        return String.valueOf(values.get("main"));
    }

    public String getVersion() {
        return String.valueOf(values.get("version"));
    }

    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>();
        if (values.get("author") != null) {
            authors.add(values.get("author").toString());
        }
        if (values.get("authors") instanceof List<?> list) {
            list.forEach(author -> authors.add(String.valueOf(author)));
        }
        return authors;
    }

    /** The "commands" section: command name to its settings (description, usage, aliases ...). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
        if (values.get("commands") instanceof Map<?, ?> map) {
            map.forEach((name, settings) -> commands.put(String.valueOf(name),
                    settings instanceof Map<?, ?> ? (Map<String, Object>) settings : Map.of()));
        }
        return commands;
    }

    /** The "permissions" section; a missing default means op, as on the real server. */
    public List<Permission> getPermissions() {
        List<Permission> permissions = new ArrayList<>();
        if (values.get("permissions") instanceof Map<?, ?> map) {
            map.forEach((name, settings) -> {
                Map<?, ?> section = settings instanceof Map<?, ?> found ? found : Map.of();
                Object rawDefault = section.get("default");
                // An unknown default also falls back to OP here, whereas Bukkit rejects it with an
                // IllegalArgumentException.
                PermissionDefault defaultValue = rawDefault == null ? null : PermissionDefault.getByName(rawDefault.toString());
                Map<String, Boolean> children = new LinkedHashMap<>();
                if (section.get("children") instanceof Map<?, ?> childMap) {
                    childMap.forEach((child, value) -> children.put(String.valueOf(child), !Boolean.FALSE.equals(value)));
                } else if (section.get("children") instanceof List<?> childList) {
                    childList.forEach(child -> children.put(String.valueOf(child), true));
                }
                permissions.add(new Permission(String.valueOf(name), defaultValue == null ? PermissionDefault.OP : defaultValue, children));
            });
        }
        return permissions;
    }
}
