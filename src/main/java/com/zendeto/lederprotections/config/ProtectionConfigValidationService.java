/*
 * Checks the plugin's main configuration, the stones.yml file and the language files, and logs a
 * Spanish warning for each problem it finds. It also serves typed config reads that fall back or
 * clamp when a value is wrong. validateAll runs three passes in a fixed order: main config, then
 * stones, then language files. It resets the warning counter and the runtime de-duplication set
 * first, so the summary line reports only the current run. The validators never change the
 * configuration; they only log and count. The public getters read plugin.getConfig() on every call
 * and share the readBoolean/readInteger/readDouble parsers with the validators.
 */
package com.zendeto.lederprotections.config;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.rule.ProtectionAction;
import com.zendeto.lederprotections.rule.ProtectionRole;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Keeps no copy of any config value. Every getter and validator reads from plugin.getConfig() or
 * from the files on disk at the moment it is called.
 */
public final class ProtectionConfigValidationService {

    /**
     * Upper bound for radius-x, radius-y and radius-z in validateStoneRadius. The accepted range
     * is 1 to 1024, and radius-y may also be -1.
     */
    private static final int MAX_SAFE_RADIUS = 1024;
    /**
     * Applied after sanitizing, so only the kept characters count. For example, "Ruby Stone!"
     * becomes "rubystone", which has 9 characters and passes.
     */
    private static final int MAX_TYPE_ID_LENGTH = 32;
    /**
     * Shared upper bound for teleport.cost and each stone's economy.price, which is one trillion.
     * Both of those lower bounds are 0.
     */
    private static final double MAX_SAFE_MONEY_VALUE = 1_000_000_000_000D;

    /**
     * Flag keys are lowercased before the lookup, so "PVP" matches "pvp". A match only logs a
     * warning, and the flag's value is still checked afterwards.
     */
    private static final Set<String> FORBIDDEN_WORLDGUARD_FLAGS = Set.of(
            "build",
            "block-break",
            "block-place",
            "chest-access",
            "use",
            "interact",
            "item-drop",
            "item-pickup",
            "damage-animals",
            "pvp",
            "enderpearl",
            "ender-pearl"
    );

    /**
     * Used by isRuleState for the rule profiles. WorldGuard flag values use the wider set in
     * isWorldGuardState instead.
     */
    private static final Set<String> VALID_RULE_STATES = Set.of(
            "allow",
            "deny",
            "default"
    );

    /**
     * Checked on top of the isBlock, isAir and isSolid tests in validateStoneMaterial. A material
     * listed here is rejected even when it is a solid block, for example BEDROCK.
     */
    private static final Set<Material> BLOCKED_STONE_MATERIALS = Set.of(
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
     * Keys have the form "path|message". Because the message text includes the fallback or bound,
     * the same path read with different limits logs again. The set is emptied only by validateAll.
     */
    private final Set<String> runtimeWarnings = new HashSet<>();

    /**
     * Counts warnConfig calls since the last validateAll. Runtime warnings from the getters are
     * not counted.
     */
    private int validationWarnings;

    public ProtectionConfigValidationService(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * The set and the counter are cleared before any check runs. Without this, warnings from an
     * earlier run would inflate the total and would suppress runtime warnings that should repeat
     * after a reload.
     */
    public void validateAll() {
        runtimeWarnings.clear();
        validationWarnings = 0;

        validateMainConfig(plugin.getConfig());
        validateStonesFile();
        validateLanguageFiles();

        // Zero means that no warnConfig call happened in any of the three passes.
        if (validationWarnings == 0) {
            plugin.getLogger().info("Validación de configuración completada sin advertencias.");
            return;
        }

        plugin.getLogger().warning(
                "Validación de configuración completada con "
                        + validationWarnings
                        + " advertencia(s). Revisa los mensajes anteriores."
        );
    }

    /**
     * Delegates to validateAll. It therefore also forgets every runtime warning already logged, so
     * those warnings can appear once more.
     */
    public void reload() {
        validateAll();
    }

    /**
     * Unlike validateBoundedInt, an absent key counts as invalid here, because a null raw value
     * gives an empty Optional. That case logs a warning and returns the fallback. For example,
     * with the text "250", min 1 and max 100, readInteger parses 250, which is above max, so the
     * method warns once and returns 100.
     */
    public int getBoundedInt(String path, int fallback, int min, int max) {
        Optional<Integer> optionalValue = readInteger(plugin.getConfig().get(path));

        if (optionalValue.isEmpty()) {
            warnRuntimeOnce(
                    path,
                    "debe ser un número entero. Usando " + fallback + "."
            );

            // The fallback is clamped as well, so a fallback outside the range still returns a
            // value inside it. For example, fallback 0 with min 1 returns 1.
            return clamp(fallback, min, max);
        }

        int value = optionalValue.get();

        if (value < min) {
            warnRuntimeOnce(
                    path,
                    "está por debajo del mínimo " + min + ". Usando " + min + "."
            );

            return min;
        }

        if (value > max) {
            warnRuntimeOnce(
                    path,
                    "supera el máximo seguro " + max + ". Usando " + max + "."
            );

            return max;
        }

        return value;
    }

    /**
     * Works like getBoundedInt, but through readDouble. The text "2.5" is accepted, while NaN,
     * infinities and unparsable text use the clamped fallback.
     */
    public double getBoundedDouble(String path, double fallback, double min, double max) {
        Optional<Double> optionalValue = readDouble(plugin.getConfig().get(path));

        if (optionalValue.isEmpty()) {
            warnRuntimeOnce(
                    path,
                    "debe ser un número válido. Usando " + fallback + "."
            );

            return clamp(fallback, min, max);
        }

        double value = optionalValue.get();

        if (value < min) {
            warnRuntimeOnce(
                    path,
                    "está por debajo del mínimo " + min + ". Usando " + min + "."
            );

            return min;
        }

        if (value > max) {
            warnRuntimeOnce(
                    path,
                    "supera el máximo seguro " + max + ". Usando " + max + "."
            );

            return max;
        }

        return value;
    }

    /**
     * Uses readBoolean, so text such as "yes", "sí" or "off" is accepted besides real booleans. An
     * absent key also warns and returns the fallback unchanged.
     */
    public boolean getBoolean(String path, boolean fallback) {
        Optional<Boolean> optionalValue = readBoolean(plugin.getConfig().get(path));

        if (optionalValue.isEmpty()) {
            warnRuntimeOnce(
                    path,
                    "debe ser true o false. Usando " + fallback + "."
            );

            return fallback;
        }

        return optionalValue.get();
    }

    /**
     * Accepts only values stored as strings. A YAML number such as 5 is read as a number object,
     * so it warns and yields the fallback. A valid value is returned trimmed, and the fallback is
     * returned exactly as given.
     */
    public String getString(String path, String fallback) {
        Object rawValue = plugin.getConfig().get(path);

        if (rawValue instanceof String value && !value.isBlank()) {
            return value.trim();
        }

        warnRuntimeOnce(
                path,
                "debe ser texto no vacío. Usando " + fallback + "."
        );

        return fallback;
    }

    /**
     * An absent key returns an empty list without any warning. A value that is present but not a
     * list warns and also returns an empty list.
     */
    public List<String> getStringList(String path) {
        Object rawValue = plugin.getConfig().get(path);

        if (rawValue == null) {
            return List.of();
        }

        if (rawValue instanceof List<?> rawList) {
            List<String> result = new ArrayList<>();

            // Blank or non-text entries are dropped, not turned into strings. The warning message
            // does not depend on the entry, so several bad entries under one path log only once.
            for (Object entry : rawList) {
                if (entry instanceof String text && !text.isBlank()) {
                    result.add(text.trim());
                    continue;
                }

                warnRuntimeOnce(
                        path,
                        "contiene un valor que no es texto válido y fue ignorado."
                );
            }

            // Returns an unmodifiable copy, so callers cannot change the result.
            return List.copyOf(result);
        }

        warnRuntimeOnce(
                path,
                "debe ser una lista. Usando lista vacía."
        );

        return List.of();
    }

    /**
     * Each step only logs warnings and always runs on to the next step. A bad section never stops
     * the sections after it from being checked.
     */
    private void validateMainConfig(FileConfiguration config) {
        validateLanguage(config);
        validateBooleanPath(config, "debug");
        validateBooleanPath(config, "settings.protect-full-height");

        validateWorlds(config);
        validateStorage(config);
        validateAudit(config);
        validateCommands(config);
        validateCompatibility(config);
        validateWorldGuard(config);
        validateTeleport(config);
        validateShop(config);
        validateLimits(config);
        validateUpgrades(config);
        validateBorder(config);
        validateRules(config);
    }

    /**
     * The "es" default covers an absent key. Only an explicit blank string reaches the
     * empty-language branch below.
     */
    private void validateLanguage(FileConfiguration config) {
        String language = config.getString("language", "es");

        if (language == null || language.isBlank()) {
            warnConfig(
                    "language",
                    "El idioma está vacío. Se usará 'es'."
            );

            return;
        }

        // Removes every character outside a-z, 0-9, underscore and hyphen. The result is compared
        // with the plain lowercased text, so any removed character triggers the warning. For
        // example, "pt BR" becomes "ptbr", which differs from "pt br" and warns, while "ES"
        // becomes "es" and passes.
        String normalized = language.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");

        if (normalized.isBlank() || !normalized.equals(language.toLowerCase(Locale.ROOT))) {
            warnConfig(
                    "language",
                    "El idioma contiene caracteres no recomendados: " + language + "."
            );
        }
    }

    /**
     * An absent list is valid. A value that is not a list warns once and skips the per-entry
     * checks.
     */
    private void validateWorlds(FileConfiguration config) {
        Object rawValue = config.get("worlds.allowed");
        if (rawValue == null) {
            return;
        }

        if (!config.isList("worlds.allowed")) {
            warnConfig(
                    "worlds.allowed",
                    "Debe ser una lista de nombres de mundos."
            );

            return;
        }

        for (String worldName : config.getStringList("worlds.allowed")) {
            if (worldName == null || worldName.isBlank()) {
                warnConfig(
                        "worlds.allowed",
                        "La lista contiene un mundo vacío."
                );

                continue;
            }

            // A world that is not loaded only gets an informational warning. The name may still be
            // correct for a world that loads later.
            if (plugin.getServer().getWorld(worldName) == null) {
                warnConfig(
                        "worlds.allowed",
                        "El mundo '" + worldName + "' no está cargado actualmente. "
                                + "Si el nombre es correcto, ignora esta advertencia."
                );
            }
        }
    }

    /**
     * The backup count must be 1 to 100 when present. The 10 is only quoted in the warning text.
     */
    private void validateStorage(FileConfiguration config) {
        validateBooleanPath(config, "storage.protections.safe-save");
        validateBooleanPath(config, "storage.protections.backups-enabled");
        validateBoundedInt(config, "storage.protections.max-backups", 10, 1, 100);
        validateBooleanPath(config, "storage.protections.restore-latest-backup-on-load-failure");
    }

    private void validateAudit(FileConfiguration config) {
        validateBooleanPath(config, "audit.enabled");
        validateBooleanPath(config, "audit.console");

        validateBooleanPath(config, "audit.file.enabled");
        validateBooleanPath(config, "audit.file.new-file-each-start");
        validateBooleanPath(config, "audit.file.cleanup-old-files");
        validateBoundedInt(config, "audit.file.max-files", 30, 1, 500);
        validateBoundedInt(config, "audit.file.shutdown-flush-timeout-ms", 2000, 100, 10000);

        validateBoundedInt(config, "audit.max-value-length", 160, 16, 500);

        // When the name is blank, the method returns early, so the separator check below never
        // sees an empty name.
        String fileName = config.getString("audit.file.name", "audit.log");

        if (fileName == null || fileName.isBlank()) {
            warnConfig(
                    "audit.file.name",
                    "El nombre del archivo de auditoría está vacío. Se usará audit.log."
            );

            return;
        }

        // Only forward slash and backslash are detected. Any other character is left unchecked
        // here.
        if (fileName.contains("/") || fileName.contains("\\")) {
            warnConfig(
                    "audit.file.name",
                    "No debe contener rutas ni separadores. El archivo se guardará dentro de logs/."
            );
        }
    }

    private void validateCommands(FileConfiguration config) {
        validateBooleanPath(config, "commands.hide-unauthorized-tab-completions");
    }

    private void validateCompatibility(FileConfiguration config) {
        validateBooleanPath(config, "compatibility.log-detected-hooks");

        // Each ID is expanded to "compatibility.hooks.<id>.enabled" and only type-checked. Adding
        // a hook here adds one more boolean path to validate.
        String[] hookIds = {
                "vault",
                "luckperms",
                "placeholderapi",
                "coreprotect",
                "dynmap",
                "bluemap",
                "itemsadder",
                "oraxen",
                "mythicmobs",
                "citizens"
        };

        for (String hookId : hookIds) {
            validateBooleanPath(config, "compatibility.hooks." + hookId + ".enabled");
        }

        validateBooleanPath(config, "compatibility.hooks.placeholderapi.register-expansion");
    }

    private void validateWorldGuard(FileConfiguration config) {
        validateBooleanPath(config, "worldguard.passthrough");
        validateBooleanPath(config, "worldguard.apply-default-flags");

        // Only direct child keys are read, so a nested flag structure shows up as one key with a
        // non-state value.
        ConfigurationSection flagsSection = config.getConfigurationSection("worldguard.default-flags");
        if (flagsSection == null) {
            return;
        }

        for (String flagName : flagsSection.getKeys(false)) {
            String normalized = flagName.toLowerCase(Locale.ROOT);

            // A forbidden flag that also has an invalid value gets two warnings, one from each
            // check.
            if (FORBIDDEN_WORLDGUARD_FLAGS.contains(normalized)) {
                warnConfig(
                        "worldguard.default-flags." + flagName,
                        "Esta flag la controla LederProtections y será ignorada para evitar conflictos."
                );
            }

            String value = flagsSection.getString(flagName, "");

            if (!isWorldGuardState(value)) {
                warnConfig(
                        "worldguard.default-flags." + flagName,
                        "El valor debe ser allow, deny o default. Valor actual: " + value
                );
            }
        }
    }

    private void validateTeleport(FileConfiguration config) {
        validateBooleanPath(config, "teleport.enabled");
        validateBoundedInt(config, "teleport.warmup-seconds", 0, 0, 3600);
        validateBoundedInt(config, "teleport.cooldown-seconds", 0, 0, 86400);
        validateBooleanPath(config, "teleport.cancel-on-move");
        validateBooleanPath(config, "teleport.cancel-on-damage");
        validateBooleanPath(config, "teleport.cancel-on-world-change");
        validateBooleanPath(config, "teleport.cancel-on-external-teleport");
        validateBooleanPath(config, "teleport.cancel-on-gamemode-change");
        validateBoundedInt(config, "teleport.safe-search-radius", 3, 1, 16);
        validateBoundedInt(config, "teleport.safe-search-vertical-range", 3, 1, 32);
        validateBoundedDouble(config, "teleport.cost", 0D, 0D, MAX_SAFE_MONEY_VALUE);
        validateBooleanPath(config, "teleport.admin-bypass");
    }

    private void validateShop(FileConfiguration config) {
        validateBooleanPath(config, "shop.enabled");
        validateBooleanPath(config, "shop.buy-enabled");
        validateBooleanPath(config, "shop.command-enabled");
        validateBooleanPath(config, "shop.admin-bypass-cost");
    }

    /**
     * The -1 is the lowest accepted value for both global and per-type limits, and the upper bound
     * is 100000.
     */
    private void validateLimits(FileConfiguration config) {
        validateBooleanPath(config, "limits.enabled");
        validateBooleanPath(config, "limits.admin-bypass");

        validateBoundedInt(config, "limits.global.max-protections", -1, -1, 100000);
        validateBooleanPath(config, "limits.per-type.use-stones-max-protections");
        validateBoundedInt(config, "limits.per-type.default-max-protections", -1, -1, 100000);

        validateLimitOverrideSection(
                config.getConfigurationSection("limits.global.permission-overrides"),
                "limits.global.permission-overrides"
        );

        // Each child of this section is expected to be one stone type's own override section. A
        // child that is not a section gives null and is silently skipped by
        // validateLimitOverrideSection.
        ConfigurationSection typeOverrideRoot = config.getConfigurationSection("limits.per-type.permission-overrides");
        if (typeOverrideRoot == null) {
            return;
        }

        for (String typeId : typeOverrideRoot.getKeys(false)) {
            validateLimitOverrideSection(
                    typeOverrideRoot.getConfigurationSection(typeId),
                    "limits.per-type.permission-overrides." + typeId
            );
        }
    }

    /**
     * Uses the same -1 to 100000 range as the limit values in validateLimits. A null section means
     * that there is nothing to check.
     */
    private void validateLimitOverrideSection(ConfigurationSection section, String path) {
        if (section == null) {
            return;
        }

        for (Map.Entry<String, Object> entry : section.getValues(true).entrySet()) {
            // Permission names hold dots, which nest them; deep keys give the whole name.
            if (entry.getValue() instanceof ConfigurationSection) {
                continue;
            }

            String permission = entry.getKey();

            if (permission == null || permission.isBlank()) {
                warnConfig(
                        path,
                        "Contiene un permiso vacío."
                );

                continue;
            }

            // Values go through readInteger, so 5, 5.0 and the text "5" all pass, while 5.5 or
            // "five" warn.
            Optional<Integer> value = readInteger(entry.getValue());

            if (value.isEmpty()) {
                warnConfig(
                        path + "." + permission,
                        "Debe ser número entero."
                );

                continue;
            }

            if (value.get() < -1 || value.get() > 100000) {
                warnConfig(
                        path + "." + permission,
                        "Debe estar entre -1 y 100000."
                );
            }
        }
    }

    private void validateUpgrades(FileConfiguration config) {
        validateBooleanPath(config, "upgrades.enabled");
        validateBooleanPath(config, "upgrades.use-price-difference");
        validateBooleanPath(config, "upgrades.admin-bypass-cost");
        validateBooleanPath(config, "upgrades.change-physical-stone");

        // Only an explicit blank string warns. An absent key falls back to the default text and
        // passes.
        String permission = config.getString("upgrades.permission", "lederprotections.upgrade");

        if (permission == null || permission.isBlank()) {
            warnConfig(
                    "upgrades.permission",
                    "El permiso no puede estar vacío. Se usará el fallback interno."
            );
        }
    }

    private void validateBorder(FileConfiguration config) {
        validateBooleanPath(config, "border.enabled");
        // Each value is checked only when present. The first number is quoted in the warning, and
        // the last two numbers are the inclusive bounds.
        validateBoundedInt(config, "border.duration-seconds", 12, 1, 300);
        validateBoundedInt(config, "border.cooldown-seconds", 5, 0, 86400);
        validateBoundedInt(config, "border.interval-ticks", 10, 2, 200);
        validateBoundedInt(config, "border.spacing", 1, 1, 16);
        // The offset may be negative, anywhere from -4 to 4 inclusive.
        validateBoundedDouble(config, "border.y-offset", 0.15D, -4D, 4D);
        validateBoundedInt(config, "border.max-particles-per-render", 800, 16, 10000);

        String particleName = config.getString("border.particle", "HAPPY_VILLAGER");

        if (particleName == null || particleName.isBlank()) {
            warnConfig(
                    "border.particle",
                    "La partícula está vacía. Se usará HAPPY_VILLAGER."
            );

            return;
        }

        // The name is uppercased before the lookup, so "happy_villager" is accepted. A name
        // unknown to the running server's Particle enum only warns.
        try {
            Particle.valueOf(particleName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            warnConfig(
                    "border.particle",
                    "La partícula no existe en esta versión del servidor: " + particleName + "."
            );
        }
    }

    private void validateRules(FileConfiguration config) {
        validateBooleanPath(config, "rules.enabled");
        validateBooleanPath(config, "rules.pvp.protect-visitors");

        // Only the type of this value is checked. The names in the list are not looked up the way
        // worlds.allowed entries are.
        if (config.get("rules.pvp.ignored-worlds") != null
                && !config.isList("rules.pvp.ignored-worlds")) {
            warnConfig(
                    "rules.pvp.ignored-worlds",
                    "Debe ser una lista de nombres de mundos."
            );
        }

        String bypassPermission = config.getString(
                "rules.admin-bypass-permission",
                "lederprotections.bypass.rules"
        );

        if (bypassPermission == null || bypassPermission.isBlank()) {
            warnConfig(
                    "rules.admin-bypass-permission",
                    "El permiso de bypass no puede estar vacío."
            );
        }

        // Profiles are optional. Their absence is still counted as one warning.
        ConfigurationSection profilesSection = config.getConfigurationSection("rules.profiles");
        if (profilesSection == null) {
            warnConfig(
                    "rules.profiles",
                    "No existe la sección de perfiles. Se usarán fallbacks internos."
            );

            return;
        }

        for (String roleKey : profilesSection.getKeys(false)) {
            // A null role means that ProtectionRole has no entry for this key. That profile is
            // reported and its contents are never inspected.
            ProtectionRole role = ProtectionRole.fromConfigKey(roleKey);

            if (role == null) {
                warnConfig(
                        "rules.profiles." + roleKey,
                        "Rol desconocido. Este perfil no será usado."
                );

                continue;
            }

            validateRuleProfile(config, role);
        }
    }

    /**
     * The path is rebuilt from the role's own config key, not from the raw key read in
     * validateRules.
     */
    private void validateRuleProfile(FileConfiguration config, ProtectionRole role) {
        String basePath = "rules.profiles." + role.getConfigKey();

        // The "" default makes an absent default key invalid, and the warning then shows an empty
        // current value.
        String defaultState = config.getString(basePath + ".default", "");
        if (!isRuleState(defaultState)) {
            warnConfig(
                    basePath + ".default",
                    "Debe ser allow, deny o default. Valor actual: " + defaultState
            );
        }

        ConfigurationSection actionsSection = config.getConfigurationSection(basePath + ".actions");
        if (actionsSection == null) {
            return;
        }

        for (String actionKey : actionsSection.getKeys(false)) {
            // Unknown action keys are reported and skipped, so their values are never checked.
            if (ProtectionAction.fromConfigKey(actionKey) == null) {
                warnConfig(
                        basePath + ".actions." + actionKey,
                        "Acción desconocida. Será ignorada."
                );

                continue;
            }

            String state = actionsSection.getString(actionKey, "");

            if (!isRuleState(state)) {
                warnConfig(
                        basePath + ".actions." + actionKey,
                        "Debe ser allow, deny o default. Valor actual: " + state
                );
            }
        }
    }

    /**
     * Reads stones.yml straight from the plugin data folder, and only when the file exists there.
     * Two passes over the same keys let upgrade.next refer to a stone defined before or after it
     * in the file.
     */
    private void validateStonesFile() {
        File file = new File(plugin.getDataFolder(), "stones.yml");

        if (!file.exists()) {
            warnConfig(
                    "stones.yml",
                    "No existe en la carpeta del plugin. Se intentará usar el recurso incluido."
            );

            return;
        }

        YamlConfiguration stonesConfig = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection stonesSection = stonesConfig.getConfigurationSection("stones");

        if (stonesSection == null) {
            warnConfig(
                    "stones.yml/stones",
                    "No existe la sección stones. No se cargarán piedras."
            );

            return;
        }

        // Holds the sanitized IDs of all stones. validateStoneType checks upgrade.next targets
        // against it.
        Set<String> knownTypeIds = new HashSet<>();

        for (String rawTypeId : stonesSection.getKeys(false)) {
            Optional<String> optionalId = sanitizeTypeId(rawTypeId);

            if (optionalId.isEmpty()) {
                warnConfig(
                        "stones." + rawTypeId,
                        "El ID queda vacío o es demasiado largo al sanitizarse."
                );

                continue;
            }

            // The add call returns false when another key already sanitized to the same ID. For
            // example, "Ruby" and "ruby!" both become "ruby", and the second one warns.
            if (!knownTypeIds.add(optionalId.get())) {
                warnConfig(
                        "stones." + rawTypeId,
                        "El ID queda duplicado después de sanitizarse: " + optionalId.get() + "."
                );
            }
        }

        // This second pass also visits keys whose ID failed to sanitize. Their fields are still
        // checked even though they are missing from knownTypeIds.
        for (String rawTypeId : stonesSection.getKeys(false)) {
            ConfigurationSection section = stonesSection.getConfigurationSection(rawTypeId);
            if (section == null) {
                warnConfig(
                        "stones." + rawTypeId,
                        "La sección de esta piedra no es válida."
                );

                continue;
            }

            validateStoneType(rawTypeId, section, knownTypeIds);
        }
    }

    /**
     * Runs every field check for one stone entry, so a single entry can add several warnings. Only
     * radius-y may be -1.
     */
    private void validateStoneType(
            String rawTypeId,
            ConfigurationSection section,
            Set<String> knownTypeIds
    ) {
        String basePath = "stones." + rawTypeId;

        validateText(section, basePath, "display-name");
        validateStoneMaterial(section, basePath);

        validateStoneRadius(section, basePath, "radius-x", false);
        validateStoneRadius(section, basePath, "radius-y", true);
        validateStoneRadius(section, basePath, "radius-z", false);

        validateText(section, basePath, "permission");
        // Integer.MAX_VALUE is the upper bound, so any integer from -1 upwards is accepted for
        // this field.
        validateSectionInteger(section, basePath, "max-protections", -1, Integer.MAX_VALUE);

        validateSectionDouble(section, basePath, "economy.price", 0D, MAX_SAFE_MONEY_VALUE);
        validateSectionBoolean(section, basePath, "economy.shop-enabled");

        validateSectionBoolean(section, basePath, "upgrade.enabled");

        // getBoolean yields true only for a real YAML boolean. A text value such as "yes" passes
        // the type check above but leaves the next-stone check below skipped.
        boolean upgradeEnabled = section.getBoolean("upgrade.enabled", false);
        String nextUpgrade = section.getString("upgrade.next", "");

        if (upgradeEnabled) {
            // Sanitized the same way as the stone keys, so "Gold Stone" matches a stone defined as
            // "goldstone" or "GoldStone".
            Optional<String> sanitizedNext = sanitizeTypeId(nextUpgrade);

            if (nextUpgrade == null || nextUpgrade.isBlank()) {
                warnConfig(
                        basePath + ".upgrade.next",
                        "La mejora está activa, pero no hay siguiente piedra."
                );
            } else if (sanitizedNext.isEmpty() || !knownTypeIds.contains(sanitizedNext.get())) {
                warnConfig(
                        basePath + ".upgrade.next",
                        "El tipo siguiente no existe: " + nextUpgrade + "."
                );
            }
        }

        // An absent lore also warns here, because isList is false for a missing path.
        if (!section.isList("lore")) {
            warnConfig(
                    basePath + ".lore",
                    "Debe ser una lista de líneas de texto."
            );
        }
    }

    /**
     * Repeats the sanitizing of validateLanguage so that the result can be used as a file name.
     */
    private void validateLanguageFiles() {
        String configuredLanguage = plugin.getConfig().getString("language", "es");
        String safeLanguage = configuredLanguage == null || configuredLanguage.isBlank()
                ? "es"
                : configuredLanguage.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");

        // The insertion order is es, en, then the configured language. A duplicate collapses, so a
        // configured "es" is checked only once.
        Set<String> languagesToValidate = new LinkedHashSet<>();
        languagesToValidate.add("es");
        languagesToValidate.add("en");
        languagesToValidate.add(safeLanguage);

        for (String language : languagesToValidate) {
            validateLanguageFile(language);
        }
    }

    /**
     * A configured language that sanitizes to an empty string, such as "!!!", reaches here blank
     * and is skipped without a warning.
     */
    private void validateLanguageFile(String language) {
        if (language == null || language.isBlank()) {
            return;
        }

        File file = new File(plugin.getDataFolder(), "lang/" + language + ".yml");
        if (!file.exists()) {
            warnConfig(
                    "lang/" + language + ".yml",
                    "No existe el archivo de idioma."
            );

            return;
        }

        YamlConfiguration languageConfig = YamlConfiguration.loadConfiguration(file);

        // Each missing key warns separately for each file, so a key missing from both es.yml and
        // en.yml counts as two warnings.
        for (String requiredPath : requiredLanguagePaths()) {
            if (!languageConfig.contains(requiredPath)) {
                warnConfig(
                        "lang/" + language + ".yml:" + requiredPath,
                        "Falta una clave usada por flujos críticos."
                );
            }
        }
    }

    /**
     * A new list is built on every call. A key added here is then required in every language file
     * that is checked.
     */
    private List<String> requiredLanguagePaths() {
        return List.of(
                "messages.command.reload",
                "messages.shop.no-economy",
                "messages.shop.not-enough-money",
                "messages.shop.transaction-failed",
                "messages.shop.invalid-cost",
                "messages.shop.inventory-full",
                "messages.upgrade.no-economy",
                "messages.upgrade.not-enough-money",
                "messages.upgrade.transaction-failed",
                "messages.upgrade.invalid-cost",
                "messages.upgrade.refunded",
                "messages.upgrade.refund-failed",
                "messages.upgrade.protection-missing",
                "messages.upgrade.protection-changed",
                "messages.upgrade.stone-mismatch",
                "messages.upgrade.stone-change-failed",
                "messages.protection.teleport-no-economy",
                "messages.protection.teleport-not-enough-money",
                "messages.protection.teleport-transaction-failed",
                "messages.protection.teleport-invalid-cost",
                "messages.protection.teleport-paid",
                "messages.protection.teleport-refunded",
                "messages.protection.teleport-refund-failed",
                "messages.protection.global-limit-reached",
                "messages.protection.limit-reached",
                "messages.protection.save-failed",
                "messages.command.check.issue.worldguard-orphan-region",
                "messages.command.repair.orphan-regions-usage",
                "messages.command.repair.orphan-regions-none",
                "messages.command.repair.orphan-regions-found",
                "messages.command.repair.orphan-regions-entry",
                "messages.command.repair.orphan-regions-confirm-hint",
                "messages.command.repair.orphan-regions-deleted",
                "messages.command.repair.missing-stones-usage",
                "messages.command.repair.missing-stones-none",
                "messages.command.repair.missing-stones-found",
                "messages.command.repair.missing-stones-entry",
                "messages.command.repair.missing-stones-confirm-hint",
                "messages.command.repair.missing-stones-repaired",
                "messages.upgrade.save-failed",
                "gui.common.unlimited",
                "gui.common.full-height",
                "gui.management.upgrade-unavailable-name",
                "gui.management.upgrade-unavailable-lore",
                "gui.shop.availability.limit-reached",
                "messages.border.started",
                "messages.border.cooldown",
                "messages.border.disabled"
        );
    }

    /**
     * An absent path is accepted here, unlike in getBoolean. Only a value that is present but not
     * boolean-like warns.
     */
    private void validateBooleanPath(FileConfiguration config, String path) {
        Object rawValue = config.get(path);

        if (rawValue == null) {
            return;
        }

        if (readBoolean(rawValue).isEmpty()) {
            warnConfig(
                    path,
                    "Debe ser true o false. Valor actual: " + rawValue
            );
        }
    }

    /**
     * The range is inclusive, for example min 1 and max 100 accept both 1 and 100. The fallback
     * appears only in the warning text and is never applied.
     */
    private void validateBoundedInt(
            FileConfiguration config,
            String path,
            int fallback,
            int min,
            int max
    ) {
        Object rawValue = config.get(path);

        if (rawValue == null) {
            return;
        }

        Optional<Integer> value = readInteger(rawValue);

        if (value.isEmpty()) {
            warnConfig(
                    path,
                    "Debe ser un número entero. Fallback: " + fallback + "."
            );

            return;
        }

        if (value.get() < min || value.get() > max) {
            warnConfig(
                    path,
                    "Debe estar entre " + min + " y " + max + ". Valor actual: " + value.get() + "."
            );
        }
    }

    /**
     * Same flow as validateBoundedInt, but uses readDouble, so non-finite values are reported as
     * invalid rather than out of range.
     */
    private void validateBoundedDouble(
            FileConfiguration config,
            String path,
            double fallback,
            double min,
            double max
    ) {
        Object rawValue = config.get(path);

        if (rawValue == null) {
            return;
        }

        Optional<Double> value = readDouble(rawValue);

        if (value.isEmpty()) {
            warnConfig(
                    path,
                    "Debe ser un número válido. Fallback: " + fallback + "."
            );

            return;
        }

        if (value.get() < min || value.get() > max) {
            warnConfig(
                    path,
                    "Debe estar entre " + min + " y " + max + ". Valor actual: " + value.get() + "."
            );
        }
    }

    /**
     * Both an absent child and a blank string produce the warning.
     */
    private void validateText(
            ConfigurationSection section,
            String basePath,
            String childPath
    ) {
        String value = section.getString(childPath, "");

        if (value == null || value.isBlank()) {
            warnConfig(
                    basePath + "." + childPath,
                    "Debe ser texto no vacío."
            );
        }
    }

    private void validateSectionBoolean(
            ConfigurationSection section,
            String basePath,
            String childPath
    ) {
        Object rawValue = section.get(childPath);

        if (rawValue == null) {
            return;
        }

        if (readBoolean(rawValue).isEmpty()) {
            warnConfig(
                    basePath + "." + childPath,
                    "Debe ser true o false. Valor actual: " + rawValue
            );
        }
    }

    /**
     * Section-relative counterpart of validateBoundedInt. The warning path is built from basePath
     * so that it names the stone.
     */
    private void validateSectionInteger(
            ConfigurationSection section,
            String basePath,
            String childPath,
            int min,
            int max
    ) {
        Object rawValue = section.get(childPath);

        if (rawValue == null) {
            return;
        }

        Optional<Integer> value = readInteger(rawValue);

        if (value.isEmpty()) {
            warnConfig(
                    basePath + "." + childPath,
                    "Debe ser número entero."
            );

            return;
        }

        if (value.get() < min || value.get() > max) {
            warnConfig(
                    basePath + "." + childPath,
                    "Debe estar entre " + min + " y " + max + "."
            );
        }
    }

    /**
     * Section-relative counterpart of validateBoundedDouble, with inclusive bounds.
     */
    private void validateSectionDouble(
            ConfigurationSection section,
            String basePath,
            String childPath,
            double min,
            double max
    ) {
        Object rawValue = section.get(childPath);

        if (rawValue == null) {
            return;
        }

        Optional<Double> value = readDouble(rawValue);

        if (value.isEmpty()) {
            warnConfig(
                    basePath + "." + childPath,
                    "Debe ser número válido."
            );

            return;
        }

        if (value.get() < min || value.get() > max) {
            warnConfig(
                    basePath + "." + childPath,
                    "Debe estar entre " + min + " y " + max + "."
            );
        }
    }

    private void validateStoneMaterial(
            ConfigurationSection section,
            String basePath
    ) {
        String materialName = section.getString("material", "");
        // An absent material becomes "", which matches nothing, so a missing material is reported
        // as invalid.
        Material material = Material.matchMaterial(materialName == null ? "" : materialName);

        if (material == null) {
            warnConfig(
                    basePath + ".material",
                    "Material inválido: " + materialName + "."
            );

            return;
        }

        // All four conditions must pass. GLASS passes, TORCH fails because it is not solid, and
        // BEDROCK fails through the blocked set.
        if (!material.isBlock() || material.isAir() || !material.isSolid() || BLOCKED_STONE_MATERIALS.contains(material)) {
            warnConfig(
                    basePath + ".material",
                    "Material no seguro para piedra de protección: " + material.name() + "."
            );
        }
    }

    /**
     * An absent radius is accepted. A value of zero is always rejected, and -1 is accepted only
     * when allowFullHeight is true.
     */
    private void validateStoneRadius(
            ConfigurationSection section,
            String basePath,
            String childPath,
            boolean allowFullHeight
    ) {
        Object rawValue = section.get(childPath);

        if (rawValue == null) {
            return;
        }

        Optional<Integer> value = readInteger(rawValue);

        if (value.isEmpty()) {
            warnConfig(
                    basePath + "." + childPath,
                    "Debe ser número entero."
            );

            return;
        }

        int radius = value.get();

        if (allowFullHeight && radius == -1) {
            return;
        }

        if (radius <= 0 || radius > MAX_SAFE_RADIUS) {
            warnConfig(
                    basePath + "." + childPath,
                    "Debe estar entre 1 y " + MAX_SAFE_RADIUS
                            + (allowFullHeight ? ", o -1." : ".")
            );
        }
    }

    /**
     * Only Boolean objects and strings are read. A bare YAML 1 is an Integer, so it is rejected,
     * while the quoted text "1" reads as true.
     */
    private Optional<Boolean> readBoolean(Object rawValue) {
        if (rawValue instanceof Boolean value) {
            return Optional.of(value);
        }

        if (rawValue instanceof String text) {
            // The text is trimmed and lowercased first, so " YES " maps to true. Any word not
            // listed here yields an empty Optional.
            return switch (text.trim().toLowerCase(Locale.ROOT)) {
                case "true", "yes", "si", "sí", "on", "1" -> Optional.of(true);
                case "false", "no", "off", "0" -> Optional.of(false);
                default -> Optional.empty();
            };
        }

        return Optional.empty();
    }

    /**
     * Integer values pass straight through. Other numbers must be finite whole values that fit the
     * int range: 5.0 gives 5, while 5.5 and 3000000000 give empty.
     */
    private Optional<Integer> readInteger(Object rawValue) {
        if (rawValue instanceof Integer value) {
            return Optional.of(value);
        }

        if (rawValue instanceof Number number) {
            double value = number.doubleValue();

            if (!Double.isFinite(value) || Math.floor(value) != value) {
                return Optional.empty();
            }

            if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
                return Optional.empty();
            }

            return Optional.of((int) value);
        }

        // parseInt rejects decimal text, so the text "4.0" is invalid even though the number 4.0
        // is accepted.
        if (rawValue instanceof String text) {
            try {
                return Optional.of(Integer.parseInt(text.trim()));
            } catch (NumberFormatException exception) {
                return Optional.empty();
            }
        }

        return Optional.empty();
    }

    /**
     * Accepts any Number or parsable text. The finite check below also rejects the text "NaN" or
     * "Infinity", which parseDouble itself accepts.
     */
    private Optional<Double> readDouble(Object rawValue) {
        double value;

        if (rawValue instanceof Number number) {
            value = number.doubleValue();
        } else if (rawValue instanceof String text) {
            try {
                value = Double.parseDouble(text.trim());
            } catch (NumberFormatException exception) {
                return Optional.empty();
            }
        } else {
            return Optional.empty();
        }

        if (!Double.isFinite(value)) {
            return Optional.empty();
        }

        return Optional.of(value);
    }

    /**
     * Trimmed and lowercased before the lookup, so " Deny " counts as a valid state.
     */
    private boolean isRuleState(String value) {
        return value != null
                && !value.isBlank()
                && VALID_RULE_STATES.contains(value.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Wider than isRuleState: "none" and "null" are also accepted, but only for WorldGuard flag
     * values.
     */
    private boolean isWorldGuardState(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }

        String normalized = value.trim().toLowerCase(Locale.ROOT);

        return normalized.equals("allow")
                || normalized.equals("deny")
                || normalized.equals("default")
                || normalized.equals("none")
                || normalized.equals("null");
    }

    /**
     * Lowercases the ID, then removes every character outside a-z, 0-9, underscore and hyphen. For
     * example, "Diamond_Stone #2" becomes "diamond_stone2". The length limit is checked after
     * removal.
     */
    private Optional<String> sanitizeTypeId(String rawId) {
        if (rawId == null || rawId.isBlank()) {
            return Optional.empty();
        }

        String cleanId = rawId
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_-]", "");

        if (cleanId.isBlank() || cleanId.length() > MAX_TYPE_ID_LENGTH) {
            return Optional.empty();
        }

        return Optional.of(cleanId);
    }

    /**
     * Every call is logged and counted, with no de-duplication, so the same problem found twice
     * counts twice.
     */
    private void warnConfig(String path, String message) {
        validationWarnings++;

        plugin.getLogger().warning(
                "[Config] " + path + " -> " + message
        );
    }

    /**
     * The add call returns false for a path and message pair that was already logged. That pair
     * stays silent until validateAll clears the set.
     */
    private void warnRuntimeOnce(String path, String message) {
        String key = path + "|" + message;

        if (!runtimeWarnings.add(key)) {
            return;
        }

        plugin.getLogger().warning(
                "[Config Runtime] " + path + " -> " + message
        );
    }

    /**
     * min is applied last, so it takes priority. For example, clamp(0, 1, 100) returns 1, and if
     * min were above max the result would be min.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
