package com.zendeto.lederprotections.rule;

import com.zendeto.lederprotections.LederProtections;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Caché del motor de reglas cargado desde {@code config.yml}.
 *
 * <p>Este registro convierte YAML en un mapa fácil de consultar:
 * rol -> acción -> estado. De esta forma, los flujos no tienen que volver a leer la
 * configuración en cada evento.</p>
 */
public final class ProtectionRuleRegistry {

    private static final String RULES_ENABLED_PATH = "rules.enabled";
    private static final String ADMIN_BYPASS_PERMISSION_PATH = "rules.admin-bypass-permission";

    /**
     * Permiso por defecto para saltarse reglas.
     */
    private static final String DEFAULT_ADMIN_BYPASS_PERMISSION = "lederprotections.bypass.rules";

    private final LederProtections plugin;
    /**
     * loadFromConfig fills this map for every role, so resolve falls back to internal defaults
     * only before loading finishes.
     */
    private final Map<ProtectionRole, ProtectionRuleProfile> profiles = new EnumMap<>(ProtectionRole.class);

    /** Interruptor general cargado desde {@code rules.enabled}. */
    private boolean enabled;

    /** Permiso de bypass cargado desde config. */
    private String adminBypassPermission = DEFAULT_ADMIN_BYPASS_PERMISSION;

    public ProtectionRuleRegistry(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * Carga el estado del motor desde la configuración y prepara la caché de perfiles.
     */
    public void loadFromConfig() {
        // Until the loop below refills the map, resolve uses the fallback defaults.
        profiles.clear();
        // The engine stays enabled when the key is missing.
        enabled = plugin.getConfigValidationService().getBoolean(RULES_ENABLED_PATH, true);
        adminBypassPermission = readAdminBypassPermission();

        for (ProtectionRole role : ProtectionRole.values()) {
            profiles.put(role, loadProfile(role));
        }
        plugin.getLogger().info("Motor de reglas cargado. Activo: " + enabled);
    }

    /**
     * Carga el perfil de un rol concreto desde su sección en {@code rules.profiles}.
     *
     * @param role rol configurable
     * @return perfil cargado o default interno si falta en YAML
     */
    private ProtectionRuleProfile loadProfile(ProtectionRole role) {
        String basePath = "rules.profiles." + role.getConfigKey();
        ProtectionRuleState fallbackDefault = getFallbackDefaultState(role);
        // The fallback is passed as the YAML default value, so a missing key yields the role's
        // usual state.
        ProtectionRuleState defaultState = ProtectionRuleState.fromConfig(
                plugin.getConfig().getString(basePath + ".default", fallbackDefault.toConfigValue())
        );
        // An unrecognised or inherit value comes back as DEFAULT and is replaced by the role
        // fallback. For example, visitor "maybe" gives DENY and owner "maybe" gives ALLOW.
        if (defaultState == ProtectionRuleState.DEFAULT) {
            defaultState = fallbackDefault;
        }

        Map<ProtectionAction, ProtectionRuleState> actions = readActions(basePath + ".actions");

        return new ProtectionRuleProfile(role, defaultState, actions);
    }

    /**
     * Lee una sección de acciones y las traduce a enums.
     *
     * <p>Si una acción no existe, el motor la ignora para no romper todo el perfil por un
     * error de edición.</p>
     *
     * @param path ruta YAML de acciones
     * @return mapa de acciones válido
     */
    private Map<ProtectionAction, ProtectionRuleState> readActions(String path) {
        Map<ProtectionAction, ProtectionRuleState> actions = new EnumMap<>(ProtectionAction.class);
        ConfigurationSection actionsSection = plugin.getConfig().getConfigurationSection(path);
        if (actionsSection == null) {
            return actions;
        }

        for (String key : actionsSection.getKeys(false)) {
            // An unknown action key is logged and skipped, so the rest of the profile still loads.
            ProtectionAction action = ProtectionAction.fromConfigKey(key);
            if (action == null) {
                plugin.getLogger().warning("Regla ignorada porque la acción no existe: " + key);
                continue;
            }

            ProtectionRuleState state = ProtectionRuleState.fromConfig(actionsSection.getString(key));
            // An unrecognised or inherit value stores nothing, so the action uses the profile
            // default.
            if (state == ProtectionRuleState.DEFAULT) {
                continue;
            }

            actions.put(action, state);
        }
        return actions;
    }

    /**
     * Lee el permiso de bypass de configuración.
     *
     * <p>Si el valor configurado está vacío se usa el permiso por defecto.</p>
     *
     * @return permiso no vacío que permite saltarse reglas
     */
    private String readAdminBypassPermission() {
        String configuredPermission = plugin.getConfigValidationService().getString(
                ADMIN_BYPASS_PERMISSION_PATH,
                DEFAULT_ADMIN_BYPASS_PERMISSION
        );

        // A blank value falls back to the default permission, so the bypass check never uses an
        // empty permission.
        if (configuredPermission == null || configuredPermission.isBlank()) {
            return DEFAULT_ADMIN_BYPASS_PERMISSION;
        }
        return configuredPermission;
    }

    /**
     * Define defaults si el servidor todavía no tiene el rol en la configuración.
     *
     * @param role rol sin perfil configurado
     * @return estado default del rol
     */
    private ProtectionRuleState getFallbackDefaultState(ProtectionRole role) {
        // The switch is exhaustive, so adding a role requires a case here.
        return switch (role) {
            case ADMIN, OWNER, CO_OWNER, MEMBER -> ProtectionRuleState.ALLOW;
            case VISITOR, BLOCKED -> ProtectionRuleState.DENY;
        };
    }

    /**
     * Indica si el motor global de reglas está activo.
     *
     * @return {@code true} si las reglas deben evaluarse
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Obtiene el permiso que omite el motor de reglas para un jugador.
     *
     * @return permiso de bypass configurado
     */
    public String getAdminBypassPermission() {
        return adminBypassPermission;
    }

    /**
     * Obtiene el perfil cacheado para un rol configurable.
     *
     * @param role rol deseado
     * @return perfil opcional del rol
     */
    public Optional<ProtectionRuleProfile> getProfile(ProtectionRole role) {
        if (role == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(profiles.get(role));
    }

    /**
     * Resuelve el estado configurado para un rol y una acción.
     *
     * <p>Si el perfil no está cargado se usa el default interno del rol.</p>
     *
     * @param role rol evaluado
     * @param action acción protegida
     * @return estado resuelto desde configuración
     */
    public ProtectionRuleState resolve(ProtectionRole role, ProtectionAction action) {
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(action, "action");

        ProtectionRuleProfile profile = profiles.get(role);
        if (profile == null) {
            return getFallbackDefaultState(role);
        }

        return profile.getState(action);
    }
}
