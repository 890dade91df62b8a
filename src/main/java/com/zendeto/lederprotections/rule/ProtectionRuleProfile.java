package com.zendeto.lederprotections.rule;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * Perfil de reglas cargado desde configuración.
 *
 * <p>Un perfil responde dos preguntas para un rol específico: qué estado por defecto tiene y
 * qué acciones sobrescribe.</p>
 *
 * <p>{@link ProtectionRuleState#DEFAULT} no se guarda aquí. Si una acción no está en el mapa,
 * se utiliza el valor default del perfil; las acciones con allow o deny son overrides
 * explícitos.</p>
 */
public final class ProtectionRuleProfile {

    /** Rol al que pertenece el perfil. */
    private final ProtectionRole role;

    /** Estado usado cuando una acción no está definida explícitamente. */
    private final ProtectionRuleState defaultState;

    /**
     * This map never holds nulls or DEFAULT because copyActions filters them out.
     */
    private final Map<ProtectionAction, ProtectionRuleState> actions;

    /**
     * Crea un perfil con su rol, default y acciones explícitas.
     *
     * @param role rol que usará el perfil
     * @param defaultState estado por defecto del rol
     * @param actions overrides por acción
     */
    public ProtectionRuleProfile(ProtectionRole role,
                                 ProtectionRuleState defaultState,
                                 Map<ProtectionAction, ProtectionRuleState> actions) {
        this.role = Objects.requireNonNull(role, "role");
        // A null or DEFAULT value becomes DENY, so the profile always has a concrete default.
        this.defaultState = normalizeDefaultState(defaultState);
        this.actions = copyActions(actions);
    }

    /**
     * Devuelve el rol administrado por este perfil.
     *
     * @return rol configurado
     */
    public ProtectionRole getRole() {
        return role;
    }

    /**
     * Devuelve el estado por defecto que sirve si una acción no tiene override específico.
     *
     * @return estado por defecto
     */
    public ProtectionRuleState getDefaultState() {
        return defaultState;
    }

    /**
     * Resuelve el estado efectivo que utilizará el perfil para una acción.
     *
     * @param action acción consultada
     * @return override configurado o default del perfil
     */
    public ProtectionRuleState getState(ProtectionAction action) {
        Objects.requireNonNull(action, "action");
        // For example, with default ALLOW and actions {PVP: DENY}, PVP gives DENY and DOOR_USE
        // gives ALLOW.
        return actions.getOrDefault(action, defaultState);
    }

    /**
     * Devuelve el valor declarado exactamente para una acción, incluyendo {@code DEFAULT}.
     *
     * @param action acción consultada
     * @return estado explícito o {@link ProtectionRuleState#DEFAULT} si hereda el perfil
     */
    public ProtectionRuleState getRawState(ProtectionAction action) {
        Objects.requireNonNull(action, "action");
        // DEFAULT is never stored, so here it only means the action has no explicit entry.
        return actions.getOrDefault(action, ProtectionRuleState.DEFAULT);
    }

    /**
     * Devuelve una copia del mapa interno de overrides del perfil.
     *
     * <p>{@code DEFAULT} no aparece como override guardado.</p>
     *
     * @return copia mutable del mapa interno
     */
    public Map<ProtectionAction, ProtectionRuleState> getActions() {
        // The result is a copy, so callers can change it without affecting the profile.
        return new EnumMap<>(actions);
    }

    /**
     * Corrige el default de un perfil si la configuración vino incompleta.
     *
     * <p>Un perfil sin default explícito termina en {@link ProtectionRuleState#DENY}.</p>
     *
     * @param state valor configurado
     * @return estado usable por el perfil
     */
    private ProtectionRuleState normalizeDefaultState(ProtectionRuleState state) {
        if (state == null || state == ProtectionRuleState.DEFAULT) {
            return ProtectionRuleState.DENY;
        }
        return state;
    }

    /**
     * Copia los overrides recibidos descartando claves o valores nulos y {@code DEFAULT}.
     *
     * @param source overrides recibidos
     * @return overrides válidos
     */
    private Map<ProtectionAction, ProtectionRuleState> copyActions(
            Map<ProtectionAction, ProtectionRuleState> source
    ) {
        Map<ProtectionAction, ProtectionRuleState> copied = new EnumMap<>(ProtectionAction.class);
        if (source == null) {
            return copied;
        }

        for (Map.Entry<ProtectionAction, ProtectionRuleState> entry : source.entrySet()) {
            // DEFAULT is skipped so the action keeps inheriting the profile default instead of
            // being stored as a value.
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue() == ProtectionRuleState.DEFAULT) {
                continue;
            }
            copied.put(entry.getKey(), entry.getValue());
        }
        return copied;
    }
}
