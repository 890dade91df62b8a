/*
 * Builds a registry of protection stone types from the stones section of stones.yml in the plugin
 * data folder, copying the bundled file there first if it is absent. Each entry is parsed into a
 * ProtectionType, checked for id, material, radius, permission, limit and price rules, and stored
 * under its lowercased sanitized id; a bad entry is logged and skipped without stopping the
 * others. Once every entry is stored, upgrade links are checked across the whole map, which is why
 * that check runs last. Lookups, the size-sorted views and the upgrade queries all read the same
 * map, which is emptied and refilled by each loadFromConfig call.
 */
package com.zendeto.lederprotections.protection;

import com.zendeto.lederprotections.LederProtections;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Carga y valida los tipos de piedras de protección desde stones.yml.
 *
 * <p>La configuración se valida con límites de radio, longitud de id y materiales permitidos.</p>
 */
public final class ProtectionTypeRegistry {

    /**
     * Upper bound for every configured radius; values above it reject the whole stone type.
     */
    private static final int MAX_SAFE_RADIUS = 1024;
    /**
     * Length limit applied after sanitizing, so stripped characters do not count toward it.
     */
    private static final int MAX_TYPE_ID_LENGTH = 32;
    /**
     * Materials refused even when they pass the block, air and solid checks, so solid ones such as
     * bedrock or spawners still cannot be used as stones.
     */
    private static final Set<Material> BLOCKED_STONE_MATERIALS = EnumSet.of(
            Material.AIR,
            Material.CAVE_AIR,
            Material.VOID_AIR,
            Material.WATER,
            Material.LAVA,
            Material.FIRE,
            Material.SOUL_FIRE,
            Material.END_PORTAL,
            Material.NETHER_PORTAL,
            Material.END_GATEWAY,
            Material.COMMAND_BLOCK,
            Material.CHAIN_COMMAND_BLOCK,
            Material.REPEATING_COMMAND_BLOCK,
            Material.STRUCTURE_BLOCK,
            Material.STRUCTURE_VOID,
            Material.JIGSAW,
            Material.BARRIER,
            Material.LIGHT,
            Material.BEDROCK,
            Material.REINFORCED_DEEPSLATE,
            Material.SPAWNER,
            Material.TRIAL_SPAWNER,
            Material.VAULT
    );

    private final LederProtections plugin;
    /**
     * Keyed by the lowercased sanitized id; insertion order follows the order in which getKeys
     * returns the config entries.
     */
    private final Map<String, ProtectionType> types = new LinkedHashMap<>();

    public ProtectionTypeRegistry(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void loadFromConfig() {
        // Clearing first makes a reload replace the previous set, and leaves the registry empty if
        // the stones section is missing.
        types.clear();

        FileConfiguration stonesConfig = loadStonesConfiguration();
        ConfigurationSection stonesSection = stonesConfig.getConfigurationSection("stones");

        if (stonesSection == null) {
            plugin.getLogger().warning(language("messages.console.stone-section-missing"));
            return;
        }

        // Only direct children are read; a key whose value is not a section is skipped silently.
        for (String rawTypeId : stonesSection.getKeys(false)) {
            ConfigurationSection section = stonesSection.getConfigurationSection(rawTypeId);

            if (section == null) {
                continue;
            }

            try {
                ProtectionType type = parseType(rawTypeId, section);
                String registryKey = normalizeKey(type.id());

                // Two raw keys can sanitize to the same id, for example "Small" and "small!" both
                // give "small"; the first one stored wins and the later one is logged as a
                // duplicate.
                if (types.containsKey(registryKey)) {
                    throw validationError("validation.stone.id-duplicated", Map.of("id", type.id()));
                }

                types.put(registryKey, type);
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning(language("messages.console.stone-load-failed", Map.of(
                        "id", rawTypeId,
                        "reason", exception.getMessage()
                )));
            }
        }

        // Runs after the loop so an upgrade.next may point to a type defined later in the file;
        // problems are only logged and no type is removed.
        validateUpgradeReferences();

        if (types.isEmpty()) {
            plugin.getLogger().warning(language("messages.console.stone-none-loaded"));
            return;
        }

        plugin.getLogger().info(language("messages.console.stone-loaded-count", Map.of(
                "count", String.valueOf(types.size())
        )));
    }

    private FileConfiguration loadStonesConfiguration() {
        // A failed mkdirs is only logged; loading continues and may then find no file.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning(language("messages.console.data-folder-create-failed"));
        }

        File file = new File(plugin.getDataFolder(), "stones.yml");

        if (!file.exists()) {
            try {
                // Bukkit throws IllegalArgumentException when the resource is not bundled in the
                // plugin jar, which is reported here instead of aborting.
                plugin.saveResource("stones.yml", false);
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning(language("messages.console.stones-resource-missing"));
            }
        }

        // For a missing or unreadable file this yields an empty configuration, which then reaches
        // the missing-section warning in loadFromConfig.
        return YamlConfiguration.loadConfiguration(file);
    }

    private ProtectionType parseType(String typeId, ConfigurationSection section) {
        String cleanId = sanitizeTypeId(typeId);
        // The default name embeds the id twice as a size label, so an id of "9" yields "...[9x9]".
        String displayName = section.getString("display-name", "&8&lPiedra de Protección &7[&a" + cleanId + "x" + cleanId + "&7]");

        if (displayName == null || displayName.isBlank()) {
            throw validationError("validation.stone.display-name-empty");
        }

        String materialName = section.getString("material", "EMERALD_ORE");
        // matchMaterial is given an empty string instead of null, so an absent name ends as a null
        // material and the invalid-material error.
        Material material = Material.matchMaterial(materialName == null ? "" : materialName);
        validateMaterial(materialName, material);

        int radiusX = readRadius(section, "radius-x", 4, false);
        // radius-y defaults to -1, the full-height value that readRadius lets through unchanged.
        int radiusY = readRadius(section, "radius-y", -1, true);
        // radius-z defaults to the already validated radius-x, so radius-x: 8 alone gives an 8 by
        // 8 footprint.
        int radiusZ = readRadius(section, "radius-z", radiusX, false);

        String permission = section.getString("permission", "lederprotections.stone." + cleanId);

        if (permission == null || permission.isBlank()) {
            throw validationError("validation.stone.permission-empty");
        }

        int maxProtections = section.getInt("max-protections", -1);

        // -1 is accepted as a sentinel value and 0 or more pass; only -2 and below are rejected.
        if (maxProtections < -1) {
            throw validationError("validation.stone.max-protections-too-low");
        }

        double price = readPrice(section);
        boolean shopEnabled = section.getBoolean("economy.shop-enabled", true);
        boolean upgradeEnabled = section.getBoolean("upgrade.enabled", false);
        // An absent or blank upgrade.next becomes an empty string, which validateUpgradeReferences
        // treats as having no target.
        String nextUpgradeTypeId = sanitizeOptionalTypeId(section.getString("upgrade.next", ""));

        List<String> lore = section.getStringList("lore");
        Map<String, String> defaultFlags = readLegacyDefaultFlags(section);

        return new ProtectionType(
                cleanId,
                displayName,
                material,
                radiusX,
                radiusY,
                radiusZ,
                permission,
                maxProtections,
                price,
                shopEnabled,
                upgradeEnabled,
                nextUpgradeTypeId,
                lore,
                defaultFlags
        );
    }

    private double readPrice(ConfigurationSection section) {
        double price = section.getDouble("economy.price", 0.0D);

        // NaN fails every comparison, so it needs its own check; infinities are excluded
        // explicitly as well.
        if (price < 0.0D || Double.isNaN(price) || Double.isInfinite(price)) {
            throw new IllegalArgumentException("economy.price no puede ser negativo o inválido.");
        }

        return price;
    }

    private void validateUpgradeReferences() {
        for (ProtectionType type : types.values()) {
            if (!type.upgradeEnabled()) {
                continue;
            }

            // upgrade.enabled with no target only logs a warning; the type stays registered.
            if (type.nextUpgradeTypeId().isBlank()) {
                plugin.getLogger().warning("La piedra '" + type.id() + "' tiene upgrade.enabled=true, pero no tiene upgrade.next.");
                continue;
            }

            Optional<ProtectionType> optionalNext = getById(type.nextUpgradeTypeId());

            if (optionalNext.isEmpty()) {
                plugin.getLogger().warning("La piedra '" + type.id() + "' intenta mejorar hacia '" + type.nextUpgradeTypeId()
                        + "', pero ese tipo no existe.");
                continue;
            }

            ProtectionType nextType = optionalNext.get();

            // A target that isHorizontallyLargerThan does not accept is still kept; the mismatch
            // is only reported.
            if (!nextType.isHorizontallyLargerThan(type)) {
                plugin.getLogger().warning("La piedra '" + type.id() + "' mejora hacia '" + nextType.id()
                        + "', pero el siguiente tipo no parece ser más grande.");
            }
        }
    }

    /**
     * Checks run from broadest to narrowest, so the first failing rule sets the message: an
     * unknown name, then non-block items such as a sword, then air, the blocked set, and finally
     * non-solid blocks such as a torch.
     */
    private void validateMaterial(String materialName, Material material) {
        String safeMaterialName = materialName == null ? "" : materialName;

        if (material == null) {
            throw validationError("validation.stone.invalid-material", Map.of("material", safeMaterialName));
        }

        if (!material.isBlock()) {
            throw validationError("validation.stone.material-not-block", Map.of("material", safeMaterialName));
        }

        if (material.isAir()) {
            throw validationError("validation.stone.material-air");
        }

        if (BLOCKED_STONE_MATERIALS.contains(material)) {
            throw validationError("validation.stone.material-blocked", Map.of("material", material.name()));
        }

        if (!material.isSolid()) {
            throw validationError("validation.stone.material-not-solid", Map.of("material", material.name()));
        }
    }

    private String sanitizeTypeId(String rawId) {
        if (rawId == null || rawId.isBlank()) {
            throw validationError("validation.stone.id-empty");
        }

        // Lowercases and then drops every character outside a-z, 0-9, underscore and hyphen, so
        // "Big Stone!" becomes "bigstone".
        String cleanId = rawId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");

        if (cleanId.isBlank()) {
            throw validationError("validation.stone.id-sanitized-empty");
        }

        if (cleanId.length() > MAX_TYPE_ID_LENGTH) {
            throw validationError("validation.stone.id-too-long", Map.of("max", String.valueOf(MAX_TYPE_ID_LENGTH)));
        }

        return cleanId;
    }

    /**
     * Same cleaning as sanitizeTypeId, but blank input is allowed and returns an empty string
     * instead of failing.
     */
    private String sanitizeOptionalTypeId(String rawId) {
        if (rawId == null || rawId.isBlank()) {
            return "";
        }

        String cleanId = rawId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");

        if (cleanId.length() > MAX_TYPE_ID_LENGTH) {
            throw validationError("validation.stone.id-too-long", Map.of("max", String.valueOf(MAX_TYPE_ID_LENGTH)));
        }

        return cleanId;
    }

    /**
     * The fallback is used when the path is absent; -1 passes only when allowFullHeight is set,
     * any other value must lie in 1 to MAX_SAFE_RADIUS, so 0 or 2000 throws.
     */
    private int readRadius(ConfigurationSection section, String path, int fallback, boolean allowFullHeight) {
        int value = section.getInt(path, fallback);

        if (allowFullHeight && value == -1) {
            return value;
        }

        if (value <= 0) {
            throw validationError(allowFullHeight
                    ? "validation.stone.radius-positive-or-full-height"
                    : "validation.stone.radius-positive", Map.of("path", path));
        }

        if (value > MAX_SAFE_RADIUS) {
            throw validationError("validation.stone.radius-too-large", Map.of(
                    "path", path,
                    "max", String.valueOf(MAX_SAFE_RADIUS)
            ));
        }

        return value;
    }

    /**
     * Returns an empty map when the section is absent; names and values are lowercased, and
     * entries with a blank name or value are dropped.
     */
    private Map<String, String> readLegacyDefaultFlags(ConfigurationSection section) {
        ConfigurationSection flagsSection = section.getConfigurationSection("default-flags");
        Map<String, String> flags = new LinkedHashMap<>();

        if (flagsSection == null) {
            return flags;
        }

        for (String flagName : flagsSection.getKeys(false)) {
            String value = flagsSection.getString(flagName);

            if (flagName == null || flagName.isBlank() || value == null || value.isBlank()) {
                continue;
            }

            flags.put(flagName.toLowerCase(Locale.ROOT), value.toLowerCase(Locale.ROOT));
        }

        return flags;
    }

    private IllegalArgumentException validationError(String key) {
        return validationError(key, Map.of());
    }

    private IllegalArgumentException validationError(String key, Map<String, String> placeholders) {
        return new IllegalArgumentException(language(key, placeholders));
    }

    private String language(String key) {
        return language(key, Map.of());
    }

    /**
     * Each placeholder replaces its braced key, so ("id", "gold") turns "{id}" into "gold";
     * placeholders with no match leave the message unchanged.
     */
    private String language(String key, Map<String, String> placeholders) {
        String message = plugin.getLanguageService().getRaw(key);

        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            message = message.replace("{" + entry.getKey() + "}", entry.getValue());
        }

        return message;
    }

    /**
     * Lookups use this same lowercasing, so getById("BigStone") finds the type stored as
     * "bigstone".
     */
    private String normalizeKey(String id) {
        return id.toLowerCase(Locale.ROOT);
    }

    /**
     * A null id returns empty instead of throwing.
     */
    public Optional<ProtectionType> getById(String id) {
        if (id == null) {
            return Optional.empty();
        }

        return Optional.ofNullable(types.get(normalizeKey(id)));
    }

    public boolean exists(String id) {
        return getById(id).isPresent();
    }

    public Collection<ProtectionType> getAll() {
        // Returns an unmodifiable copy, so callers cannot alter the registry and do not see later
        // reloads.
        return List.copyOf(types.values());
    }

    public List<ProtectionType> getAllSortedBySize() {
        List<ProtectionType> result = new ArrayList<>(types.values());
        // Sorts ascending by horizontal area, breaking ties by radius-x, then radius-z, then id,
        // so the order is the same on every call.
        result.sort(Comparator
                .comparingInt(ProtectionType::horizontalArea)
                .thenComparingInt(ProtectionType::radiusX)
                .thenComparingInt(ProtectionType::radiusZ)
                .thenComparing(ProtectionType::id));
        return result;
    }

    /**
     * Filters the size-sorted list, so shop types keep that ascending order.
     */
    public List<ProtectionType> getShopEnabledTypesSortedBySize() {
        return getAllSortedBySize().stream()
                .filter(ProtectionType::shopEnabled)
                .toList();
    }

    /**
     * Obtiene el tipo configurado manualmente como siguiente mejora de la piedra actual.
     */
    public Optional<ProtectionType> getConfiguredUpgradeTarget(ProtectionType currentType) {
        // hasUpgradeTarget decides whether a lookup is made; the target is then resolved by id
        // against the current map, and a missing type gives empty.
        Objects.requireNonNull(currentType, "currentType");

        if (!currentType.hasUpgradeTarget()) {
            return Optional.empty();
        }

        return getById(currentType.nextUpgradeTypeId());
    }

    public Optional<ProtectionType> getConfiguredUpgradeTarget(String currentTypeId) {
        // An unknown current id and a missing target both give an empty result.
        return getById(currentTypeId).flatMap(this::getConfiguredUpgradeTarget);
    }

    /**
     * Busca el siguiente tipo más grande por área horizontal.
     */
    public Optional<ProtectionType> getNextLargerType(ProtectionType currentType) {
        // Walks the types in ascending size order and returns the first one, other than the
        // current id, that isHorizontallyLargerThan accepts; the current type itself need not be
        // registered.
        Objects.requireNonNull(currentType, "currentType");

        for (ProtectionType candidate : getAllSortedBySize()) {
            if (candidate.id().equalsIgnoreCase(currentType.id())) {
                continue;
            }

            if (candidate.isHorizontallyLargerThan(currentType)) {
                return Optional.of(candidate);
            }
        }

        return Optional.empty();
    }

    public Optional<ProtectionType> getNextLargerType(String currentTypeId) {
        // Resolves the id first, so an unknown id yields empty.
        return getById(currentTypeId).flatMap(this::getNextLargerType);
    }

    public int size() {
        return types.size();
    }
}
