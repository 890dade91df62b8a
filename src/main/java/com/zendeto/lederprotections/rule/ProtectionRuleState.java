package com.zendeto.lederprotections.rule;

/**
 * Valor configurable para una regla de protección.
 *
 * <p>Cada regla puede estar en uno de 3 estados, por eso se usa un enum y no un boolean.</p>
 *
 * <p>El estado {@link #DEFAULT} funciona como una instrucción de herencia: el valor final se
 * resuelve desde el perfil del rol.</p>
 */
public enum ProtectionRuleState {

    /**
     * Permite la acción.
     */
    ALLOW,

    /**
     * Bloquea la acción.
     */
    DENY,

    /**
     * No contiene instrucciones propias y delega la decisión al perfil.
     */
    DEFAULT;

    /**
     * Devuelve el estado a partir de un valor de YAML.
     *
     * @param value valor persistido
     * @return estado válido o {@link #DEFAULT} si no se reconoce
     */
    public static ProtectionRuleState fromConfig(String value) {
        if (value == null) {
            return DEFAULT;
        }
        // Input is trimmed and lowercased, so " Allow " and "ALLOW" both give ALLOW.
        return switch (value.trim().toLowerCase()) {
            case "allow", "true", "yes", "permit", "permitido", "permitir" -> ALLOW;
            case "deny", "false", "no", "block", "blocked", "bloqueado", "denegado", "denegar" -> DENY;
            case "default", "none", "null", "por-defecto", "por defecto", "inherit", "heredar" -> DEFAULT;
            // Any unrecognised value becomes DEFAULT, so a typo means inheritance, not denial.
            default -> DEFAULT;
        };
    }

    /**
     * Recorre el ciclo de edición gráfica: allow -> deny -> default -> allow.
     *
     * @return siguiente estado para la GUI
     */
    public ProtectionRuleState nextGuiState() {
        // For example, clicking ALLOW three times cycles DENY, DEFAULT and back to ALLOW.
        return switch (this) {
            case ALLOW -> DENY;
            case DENY -> DEFAULT;
            case DEFAULT -> ALLOW;
        };
    }

    /**
     * Devuelve el valor compacto para escribirlo en {@code config.yml}.
     *
     * @return nombre del enum en minúsculas
     */
    public String toConfigValue() {
        // This produces "allow", "deny" or "default", which fromConfig reads back to the same
        // state.
        return name().toLowerCase();
    }

    /**
     * Ruta de traducción para el nombre legible del estado.
     *
     * @return ruta de traducción del estado
     */
    public String getLanguagePath() {
        // The path uses the uppercase enum name, for example "rule-states.ALLOW".
        return "rule-states." + name();
    }

    /** Indica si el estado concede permiso. */
    public boolean isAllowed() {
        // DEFAULT counts as not allowed, so a state must be resolved through the profile before
        // this check.
        return this == ALLOW;
    }

    /** Indica si el estado bloquea la acción. */
    public boolean isDenied() {
        return this == DENY;
    }

    /** Indica si la decisión se delega al perfil del rol. */
    public boolean isDefault() {
        return this == DEFAULT;
    }
}
