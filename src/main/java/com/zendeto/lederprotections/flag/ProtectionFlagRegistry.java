/*
 * Reads flag profiles from the flags.profiles config section and serves them by id. loadFromConfig
 * rebuilds the map from scratch, passing each enabled profile through parseProfile,
 * readFlagDefinitions and parseFlagDefinition, which fill in default language keys, material,
 * permission, group and state. Lookups normalize ids by trimming and lowercasing, and the map
 * keeps config order. A profile whose parsing throws IllegalArgumentException is logged and left
 * out, while the remaining profiles still load.
 */
package com.zendeto.lederprotections.flag;

import com.zendeto.lederprotections.LederProtections;
import com.sk89q.worldguard.protection.flags.RegionGroup;
import com.sk89q.worldguard.protection.flags.StateFlag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

public final class ProtectionFlagRegistry {

    private final LederProtections plugin;
    /**
     * Keyed by the normalized profile id; the LinkedHashMap keeps the order profiles appear in the
     * config, which is also the order getProfiles returns.
     */
    private final Map<String, ProtectionFlagProfile> profiles = new LinkedHashMap<>();

    public ProtectionFlagRegistry(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void loadFromConfig() {
        // Clearing first means a reload drops profiles that were removed or disabled in the
        // config.
        profiles.clear();

        ConfigurationSection profilesSection =
                plugin.getConfig().getConfigurationSection("flags.profiles");

        if (profilesSection == null) {
            plugin.getLogger().info("Perfiles legacy de flags cargados: 0");
            return;
        }

        for (String profileId : profilesSection.getKeys(false)) {
            ConfigurationSection profileSection = profilesSection.getConfigurationSection(profileId);

            if (profileSection == null) {
                continue;
            }

            boolean enabled = profileSection.getBoolean("enabled", true);

            if (!enabled) {
                continue;
            }

            // An unresolvable material, or blank text in any of the profile's flag entries, makes
            // the whole profile fail here; the loop then moves on to the next profile.
            try {
                ProtectionFlagProfile profile = parseProfile(profileId, profileSection);

                // Config keys that differ only in case or surrounding spaces, e.g. Build and
                // build, share one map key. The later entry replaces the earlier one but keeps the
                // earlier one's position.
                profiles.put(normalizeKey(profile.id()), profile);
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("No se pudo cargar el perfil legacy de flags '"
                        + profileId + "': " + exception.getMessage());
            }
        }

        plugin.getLogger().info("Perfiles legacy de flags cargados: " + profiles.size());
    }

    /**
     * Defaults come from the normalized id: a profile keyed Spawn gets flag-profiles.spawn.name,
     * flag-profiles.spawn.description and BOOK when those keys are absent.
     */
    private ProtectionFlagProfile parseProfile(
            String profileId,
            ConfigurationSection profileSection
    ) {
        String normalizedProfileId = normalizeKey(profileId);

        String displayNameKey = profileSection.getString(
                "display-name-key",
                "flag-profiles." + normalizedProfileId + ".name"
        );

        String descriptionKey = profileSection.getString(
                "description-key",
                "flag-profiles." + normalizedProfileId + ".description"
        );

        String materialName = profileSection.getString("material", "BOOK");

        // A null material name is passed as an empty string. Names that matchMaterial cannot
        // resolve throw, as do air types, and either case removes the profile.
        Material material = Material.matchMaterial(materialName == null ? "" : materialName);

        if (material == null || material.isAir()) {
            throw new IllegalArgumentException("Material inválido: " + materialName);
        }

        List<ProtectionFlagDefinition> definitions =
                readFlagDefinitions(normalizedProfileId, profileSection.getConfigurationSection("flags"));

        return new ProtectionFlagProfile(
                normalizedProfileId,
                displayNameKey == null
                        ? "flag-profiles." + normalizedProfileId + ".name"
                        : displayNameKey,
                descriptionKey == null
                        ? "flag-profiles." + normalizedProfileId + ".description"
                        : descriptionKey,
                material,
                definitions
        );
    }

    /**
     * Returns an empty, mutable list when there is no flags section. Keys that are not sections,
     * or that have enabled set to false, are skipped, and each remaining key becomes one
     * definition in config order.
     */
    private List<ProtectionFlagDefinition> readFlagDefinitions(
            String profileId,
            ConfigurationSection flagsSection
    ) {
        List<ProtectionFlagDefinition> definitions = new ArrayList<>();

        if (flagsSection == null) {
            return definitions;
        }

        for (String flagName : flagsSection.getKeys(false)) {
            ConfigurationSection flagSection = flagsSection.getConfigurationSection(flagName);

            if (flagSection == null) {
                continue;
            }

            boolean enabled = flagSection.getBoolean("enabled", true);

            if (!enabled) {
                continue;
            }

            definitions.add(parseFlagDefinition(profileId, flagName, flagSection));
        }

        return definitions;
    }

    private ProtectionFlagDefinition parseFlagDefinition(
            String profileId,
            String flagName,
            ConfigurationSection section
    ) {
        String normalizedFlagName = normalizeKey(flagName);

        // The default permission joins the normalized ids: profile pvp and flag Build give
        // lederprotections.flag.pvp.build. A configured blank permission is kept as it is, and the
        // definition constructor then throws.
        String permission = section.getString(
                "permission",
                "lederprotections.flag." + profileId + "." + normalizedFlagName
        );

        RegionGroup group = parseRegionGroup(section.getString("group", "all"));

        StateFlag.State state = parseState(section.getString("state", "default"));

        return new ProtectionFlagDefinition(
                profileId,
                normalizedFlagName,
                permission == null
                        ? "lederprotections.flag." + profileId + "." + normalizedFlagName
                        : permission,
                group,
                state
        );
    }

    /**
     * Accepts hyphenated or joined spellings in any case. Null and unrecognized values fall back
     * to ALL, e.g. guests becomes ALL.
     */
    private RegionGroup parseRegionGroup(String value) {
        if (value == null) {
            return RegionGroup.ALL;
        }

        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "owners" -> RegionGroup.OWNERS;
            case "members" -> RegionGroup.MEMBERS;
            case "nonmembers", "non-members" -> RegionGroup.NON_MEMBERS;
            case "nonowners", "non-owners" -> RegionGroup.NON_OWNERS;
            case "all" -> RegionGroup.ALL;
            default -> RegionGroup.ALL;
        };
    }

    /**
     * Maps English and Spanish words to ALLOW or DENY. null stands for no explicit state and is
     * returned for missing, default-like and unrecognized values, so a misspelling such as alow
     * also yields null.
     */
    private StateFlag.State parseState(String value) {
        if (value == null) {
            return null;
        }

        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "allow", "true", "yes", "permitido", "permitir" -> StateFlag.State.ALLOW;
            case "deny", "false", "no", "denegado", "denegar", "bloqueado" -> StateFlag.State.DENY;
            case "default", "none", "null", "por-defecto", "por defecto" -> null;
            default -> null;
        };
    }

    /**
     * Trims and lowercases with Locale.ROOT so keys do not depend on the server's language; null
     * becomes an empty string.
     */
    private String normalizeKey(String value) {
        if (value == null) {
            return "";
        }

        return value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns an unmodifiable snapshot in load order, so a later reload does not change a list the
     * caller already holds.
     */
    public Collection<ProtectionFlagProfile> getProfiles() {
        return List.copyOf(profiles.values());
    }

    public Optional<ProtectionFlagProfile> getProfile(String profileId) {
        if (profileId == null || profileId.isBlank()) {
            return Optional.empty();
        }

        return Optional.ofNullable(profiles.get(normalizeKey(profileId)));
    }

    /**
     * Scans the profile's flags in order and returns the first one whose stored lowercase name
     * matches the argument ignoring case. A blank name or an unknown profile gives an empty
     * result.
     */
    public Optional<ProtectionFlagDefinition> getDefinition(String profileId, String flagName) {
        if (flagName == null || flagName.isBlank()) {
            return Optional.empty();
        }

        return getProfile(profileId)
                .flatMap(profile -> profile.flags().stream()
                        .filter(definition -> definition.flagName().equalsIgnoreCase(flagName))
                        .findFirst());
    }

    public int size() {
        return profiles.size();
    }
}
