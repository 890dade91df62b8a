// Stand-in for the Bukkit API (not the real library): a permission declared in plugin.yml, with its default and children.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Permission {

    private final String name;
    private final PermissionDefault defaultValue;
    private final Map<String, Boolean> children = new LinkedHashMap<>();

    public Permission(String name, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name.toLowerCase(Locale.ROOT);
        this.defaultValue = defaultValue;
        children.forEach((child, value) -> this.children.put(child.toLowerCase(Locale.ROOT), value));
    }

    public String getName() {
        return name;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }

    /** Child permissions granted (true) or revoked (false) along with this one. */
    public Map<String, Boolean> getChildren() {
        return children;
    }
}
