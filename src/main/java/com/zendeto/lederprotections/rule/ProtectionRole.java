package com.zendeto.lederprotections.rule;

/**
 * Roles que pueden recibir reglas de protección.
 *
 * <p>La clase representa quién intenta realizar la acción dentro de una protección.
 * {@link #ADMIN} corresponde a los jugadores con bypass de reglas.</p>
 */
public enum ProtectionRole {
    /** Administrador con bypass del motor de reglas. */
    ADMIN("admin"),

    /** Dueño principal del claim. */
    OWNER("owner"),

    /** Co-dueño del claim. */
    CO_OWNER("co-owner"),

    /** Miembro confiable/autorizado del claim. */
    MEMBER("member"),

    /** Jugador sin relación con el claim. */
    VISITOR("visitor"),

    /** Jugador bloqueado en la protección. */
    BLOCKED("blocked");

    /**
     * YAML uses this key, but getLanguagePath uses name(). For example, CO_OWNER is "co-owner" in
     * config and "rule-roles.CO_OWNER" in lang files.
     */
    private final String configKey;

    ProtectionRole(final String configKey) {
        this.configKey = configKey;
    }

    /**
     * Devuelve la llave externa del rol, como {@code co-owner}, usada para relacionar el
     * enum con el YAML.
     *
     * @return llave configurable del rol
     */
    public String getConfigKey() {
        return configKey;
    }

    /**
     * Ruta de traducción del nombre visible del rol.
     *
     * @return ruta relativa en los archivos {@code lang}
     */
    public String getLanguagePath() {
        return "rule-roles." + name();
    }

    /**
     * Busca un rol por su llave configurable.
     *
     * @param configKey llave de rol
     * @return rol coincidente o {@code null} si no aplica
     */
    public static ProtectionRole fromConfigKey(String configKey) {
        // A null or blank key returns null. Other keys are matched ignoring case.
        if (configKey == null || configKey.isBlank()) {
            return null;
        }

        for (ProtectionRole role : values()) {
            if (role.configKey.equalsIgnoreCase(configKey)) {
                return role;
            }
        }
        return null;
    }
}
