// Stand-in for the Bukkit API (not the real library): a human with an inventory, an open window and permissions.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class HumanEntity extends Entity implements InventoryHolder {

    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Map<String, Boolean> explicitPermissions = new HashMap<>();
    private InventoryView openView;
    private boolean op;

    public HumanEntity(UUID uniqueId, String name) {
        super(uniqueId, EntityType.PLAYER, null);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /**
     * Opens the inventory over the player's own: a window already open is closed first (InventoryCloseEvent), then
     * InventoryOpenEvent fires. Returns the new view, or null when a listener cancelled the opening.
     */
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        InventoryView view = new InventoryView(this, top, inventory, top.getTitle());
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        openView = view;
        top.getViewers().add(this);
        return view;
    }

    /** The open window, or null when none is open. */
    public InventoryView getOpenInventory() {
        return openView;
    }

    /** Closes the open window, if any, and fires InventoryCloseEvent. */
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) {
            return;
        }
        openView = null;
        view.getTopInventory().getViewers().remove(this);
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Host API: grants (true) or denies (false) a permission explicitly. */
    public void setPermission(String permission, boolean value) {
        explicitPermissions.put(permission.toLowerCase(Locale.ROOT), value);
    }

    /**
     * An effective value (explicit setting, or plugin.yml default, with children) decides; a permission that is
     * declared but not given is false; an undeclared one follows isOp.
     */
    public boolean hasPermission(String permission) {
        String name = permission.toLowerCase(Locale.ROOT);
        Boolean value = effectivePermissions().get(name);
        if (value != null) {
            return value;
        }
        Permission declared = Bukkit.getPluginManager().getPermission(name);
        return declared == null ? op : declared.getDefault().getValue(op);
    }

    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> infos = new HashSet<>();
        effectivePermissions().forEach((name, value) -> infos.add(new PermissionAttachmentInfo(name, value)));
        return infos;
    }

    /** Declared defaults that apply to this player first, then explicit settings over them, each with its children. */
    private Map<String, Boolean> effectivePermissions() {
        Map<String, Boolean> effective = new HashMap<>();
        for (Permission permission : Bukkit.getPluginManager().getPermissions()) {
            if (permission.getDefault().getValue(op)) {
                grant(effective, permission.getName(), true, new HashSet<>());
            }
        }
        explicitPermissions.forEach((name, value) -> grant(effective, name, value, new HashSet<>()));
        return effective;
    }

    private void grant(Map<String, Boolean> effective, String name, boolean value, Set<String> visited) {
        effective.put(name, value);
        Permission permission = Bukkit.getPluginManager().getPermission(name);
        if (permission == null || !visited.add(name)) {
            return;
        }
        permission.getChildren().forEach((child, childValue) -> grant(effective, child, childValue == value, visited));
    }
}
