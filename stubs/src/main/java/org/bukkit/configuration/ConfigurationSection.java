// Stand-in for the Bukkit API (not the real library): an insertion-ordered tree of values addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section of a configuration. Paths such as "a.b.c" walk through nested sections; nested maps
 * are always held as sections. Typed getters return the given default when the value is missing or
 * of another type; numbers are converted between numeric types, strings are never parsed.
 */
public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();

    private ConfigurationSection defaults;

    protected ConfigurationSection() {
    }

    /** The value at the path, else the one at the same path of the defaults, else null. */
    public Object get(String path) {
        int dot = path.indexOf('.');
        Object value = values.get(dot < 0 ? path : path.substring(0, dot));
        if (dot >= 0) {
            value = value instanceof ConfigurationSection child ? child.get(path.substring(dot + 1)) : null;
        }
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    /**
     * Sets where missing values are read from. Nested sections already present read from the
     * default sections at the same paths.
     */
    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
        values.forEach((key, value) -> {
            if (value instanceof ConfigurationSection child) {
                child.setDefaults(defaults == null ? null : defaults.getConfigurationSection(key));
            }
        });
    }

    /** Stores a value; null removes the path and a Map becomes a section. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            if (!(values.get(key) instanceof ConfigurationSection)) {
                if (value == null) {
                    return;
                }
                values.put(key, new ConfigurationSection());
            }
            ((ConfigurationSection) values.get(key)).set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection child = new ConfigurationSection();
            map.forEach((key, childValue) -> child.set(String.valueOf(key), childValue));
            values.put(path, child);
        } else {
            values.put(path, value);
        }
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    /** Direct children in insertion order; with deep, nested paths follow each section. */
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        values.forEach((key, value) -> {
            result.put(key, value);
            if (deep && value instanceof ConfigurationSection child) {
                child.getValues(true).forEach((childKey, childValue) ->
                        result.put(key + "." + childKey, childValue));
            }
        });
        return result;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0D);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    /** The strings, numbers, booleans and characters of a list as text; other entries are left out. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object entry : list) {
                if (entry instanceof String || entry instanceof Number
                        || entry instanceof Boolean || entry instanceof Character) {
                    result.add(entry.toString());
                }
            }
        }
        return result;
    }

    /** The tree as plain nested maps, for writing out. */
    protected Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        values.forEach((key, value) ->
                result.put(key, value instanceof ConfigurationSection child ? child.toMap() : value));
        return result;
    }

    /** Replaces the contents with a copy of the given map, nested maps becoming sections. */
    protected void replaceWith(Map<?, ?> map) {
        values.clear();
        map.forEach((key, value) -> set(String.valueOf(key), value));
    }
}
