/*
 * Builds the two flag screens of a protection. The profile menu places up to six flag profiles
 * from the registry. Each profile's flag screen shows up to 28 flags, with their current
 * WorldGuard state and group read from the region at open time. Profile and flag icons carry the
 * profile id and flag name in their persistent data container under the two plugin keys.
 * getGuiFlagKey and getGuiProfileKey expose those keys so a click on an icon can be traced back to
 * what it represents. The holder id tells which of the two screens is open.
 */
package com.zendeto.lederprotections.gui;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.flag.ProtectionFlagDefinition;
import com.zendeto.lederprotections.flag.ProtectionFlagProfile;
import com.zendeto.lederprotections.protection.ProtectionRecord;
import com.sk89q.worldguard.protection.flags.RegionGroup;
import com.sk89q.worldguard.protection.flags.StateFlag;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class ProtectionFlagsGui {

    public static final String MENU_GUI_ID = "flags-menu";
    public static final String PROFILE_GUI_ID = "flags-profile";

    private static final int SIZE = 54;
    /**
     * Registry order decides placement, and any profile after the sixth is not shown.
     */
    private static final int[] PROFILE_SLOTS = { 11, 13, 15, 29, 31, 33 };
    private static final int[] FLAG_SLOTS = { 10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43 };

    private final LederProtections plugin;
    private final NamespacedKey guiFlagKey;
    private final NamespacedKey guiProfileKey;

    public ProtectionFlagsGui(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        // The keys are namespaced to the plugin, so the same strings used by other plugins do not
        // collide with these tags.
        this.guiFlagKey = new NamespacedKey(plugin, "gui_flag");
        this.guiProfileKey = new NamespacedKey(plugin, "gui_profile");
    }

    public void openProfilesMenu(ProtectionRecord record, Player viewer) {
        Objects.requireNonNull(record, "record");
        Objects.requireNonNull(viewer, "viewer");

        ProtectionGuiHolder holder = new ProtectionGuiHolder(MENU_GUI_ID, record);
        Inventory inventory = Bukkit.createInventory(holder, SIZE, plugin.getLanguageService().getText("gui.flags-menu.title", Map.of("type", record.typeId())));
        fillBackground(inventory);

        int index = 0;
        for (ProtectionFlagProfile profile : plugin.getProtectionFlagRegistry().getProfiles()) {
            if (index >= PROFILE_SLOTS.length) {
                break;
            }

            inventory.setItem(PROFILE_SLOTS[index], createProfileItem(profile));
            index++;
        }

        // Bottom row: back at the left (45), info in the middle (49) and close at the right (53).
        // These slot numbers are written inline rather than as constants.
        inventory.setItem(45, createSimpleItem(Material.ARROW, "gui.common.back", "gui.common.back-lore", Map.of()));
        inventory.setItem(49, createSimpleItem(Material.BOOK, "gui.flags-menu.info-name", "gui.flags-menu.info-lore", Map.of()));
        inventory.setItem(53, createSimpleItem(Material.BARRIER, "gui.common.close", "gui.common.close-lore", Map.of()));
        viewer.openInventory(inventory);
    }

    public void openProfileFlags(ProtectionRecord record, World world, Player viewer, ProtectionFlagProfile profile) {
        Objects.requireNonNull(record, "record");
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(viewer, "viewer");
        Objects.requireNonNull(profile, "profile");

        // Stores the profile id as the holder's context so the open profile can be recovered
        // from the inventory itself.
        ProtectionGuiHolder holder = new ProtectionGuiHolder(PROFILE_GUI_ID, record, profile.id());
        Inventory inventory = Bukkit.createInventory(holder, SIZE, plugin.getLanguageService().getText("gui.flags-profile.title", Map.of(
                "type", record.typeId(),
                "profile", plugin.getLanguageService().getRaw(profile.displayNameKey())
        )));
        fillBackground(inventory);

        int index = 0;
        for (ProtectionFlagDefinition definition : profile.flags()) {
            // Flags beyond the 28 grid slots are skipped.
            if (index >= FLAG_SLOTS.length) {
                break;
            }

            // The state and group are queried per flag on every open, so reopening the screen
            // reflects changes made to the region in the meantime.
            StateFlag.State state = plugin.getWorldGuardRegionService().getStateFlagValue(world, record.worldGuardRegion(), definition.flagName());
            RegionGroup currentGroup = plugin.getWorldGuardRegionService().getRegionGroupValue(world, record.worldGuardRegion(), definition.flagName());
            inventory.setItem(FLAG_SLOTS[index], createFlagItem(definition, state, currentGroup));
            index++;
        }

        inventory.setItem(45, createSimpleItem(Material.ARROW, "gui.common.back", "gui.common.back-lore", Map.of()));
        inventory.setItem(53, createSimpleItem(Material.BARRIER, "gui.common.close", "gui.common.close-lore", Map.of()));
        viewer.openInventory(inventory);
    }

    public NamespacedKey getGuiFlagKey() {
        return guiFlagKey;
    }

    public NamespacedKey getGuiProfileKey() {
        return guiProfileKey;
    }

    private ItemStack createProfileItem(ProtectionFlagProfile profile) {
        ItemStack itemStack = createRawItem(profile.material(),
                plugin.getLanguageService().getText(profile.displayNameKey()),
                plugin.getLanguageService().getTextList("gui.flags-menu.profile-lore", Map.of(
                        "description", plugin.getLanguageService().getRaw(profile.descriptionKey())
                )));
        ItemMeta meta = itemStack.getItemMeta();
        // Without meta the icon is returned untagged, so it carries no profile id to read on
        // click.
        if (meta == null) {
            return itemStack;
        }

        meta.getPersistentDataContainer().set(guiProfileKey, PersistentDataType.STRING, profile.id());
        itemStack.setItemMeta(meta);
        return itemStack;
    }

    private ItemStack createFlagItem(ProtectionFlagDefinition definition, StateFlag.State state, RegionGroup currentGroup) {
        Material iconMaterial;
        // An unset flag (null state) is handled as "DEFAULT", which gives a gray dye. For example,
        // DENY gives RED_DYE here and "&c" below.
        switch (state == null ? "DEFAULT" : state.name()) {
            case "ALLOW" -> iconMaterial = Material.LIME_DYE;
            case "DENY" -> iconMaterial = Material.RED_DYE;
            default -> iconMaterial = Material.GRAY_DYE;
        }

        // The same key selects the colour code and the "flag-states." translation, so icon, colour
        // and text stay consistent.
        String stateKey = state == null ? "DEFAULT" : state.name();
        String stateColor;
        switch (stateKey) {
            case "ALLOW" -> stateColor = "&a";
            case "DENY" -> stateColor = "&c";
            default -> stateColor = "&7";
        }

        // When the region has no group set for the flag, the definition's group is shown instead.
        RegionGroup displayGroup = currentGroup == null ? definition.group() : currentGroup;
        String translatedState = plugin.getLanguageService().getRaw("flag-states." + stateKey);
        String translatedGroup = plugin.getLanguageService().getRaw("region-groups." + displayGroup.name());

        // Both text paths are derived from the flag name; for example, "pvp" gives
        // "flag-display.pvp.name" and "flag-display.pvp.description".
        String displayPath = "flag-display." + definition.flagName() + ".name";
        String descriptionPath = "flag-display." + definition.flagName() + ".description";
        ItemStack itemStack = createRawItem(iconMaterial,
                plugin.getLanguageService().getText(displayPath),
                plugin.getLanguageService().getTextList("gui.flags-profile.item-lore", Map.of(
                        "state", translatedState,
                        "state_color", stateColor,
                        "group", translatedGroup,
                        "description", plugin.getLanguageService().getRaw(descriptionPath)
                )));
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return itemStack;
        }

        meta.getPersistentDataContainer().set(guiFlagKey, PersistentDataType.STRING, definition.flagName());
        // The profile tag on a flag icon comes from the definition's profileId, not from the
        // profile object passed to openProfileFlags.
        meta.getPersistentDataContainer().set(guiProfileKey, PersistentDataType.STRING, definition.profileId());
        itemStack.setItemMeta(meta);
        return itemStack;
    }

    private void fillBackground(Inventory inventory) {
        ItemStack background = createRawItem(Material.GRAY_STAINED_GLASS_PANE, "", List.of());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, background);
        }
    }

    /**
     * The same placeholder map is applied to both the name and the lore, which are translated
     * through the language service and then built as raw items.
     */
    private ItemStack createSimpleItem(Material material, String namePath, String lorePath, Map<String, String> placeholders) {
        return createRawItem(material, plugin.getLanguageService().getText(namePath, placeholders), plugin.getLanguageService().getTextList(lorePath, placeholders));
    }

    private ItemStack createRawItem(Material material, String name, List<String> lore) {
        return ProtectionGuiItems.raw(material, name, lore);
    }
}
