package com.zendeto.lederprotections.rule;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Cambios por rol sobre una protección específica.
 *
 * <p>Permite que una protección concreta tenga excepciones sobre el perfil base de un rol,
 * por ejemplo que los miembros puedan abrir cofres aunque el perfil base los bloquee.</p>
 */
public final class ProtectionRuleOverrides {

    /** Instancia vacía sin excepciones. */
    public static final ProtectionRuleOverrides EMPTY = new ProtectionRuleOverrides(Map.of());

    /**
     * Estructura interna: rol -> acción -> estado especial.
     */
    private final Map<ProtectionRole, Map<ProtectionAction, ProtectionRuleState>> overrides = new EnumMap<>(ProtectionRole.class);

    /**
     * Crea overrides a partir de un mapa externo, descartando entradas nulas.
     *
     * @param overrides mapa externo opcional
     */
    public ProtectionRuleOverrides(Map<ProtectionRole, Map<ProtectionAction, ProtectionRuleState>> overrides) {
        // A null map leaves the instance without overrides.
        if (overrides == null) {
            return;
        }
        for (Map.Entry<ProtectionRole, Map<ProtectionAction, ProtectionRuleState>> roleEntry : overrides.entrySet()) {
            // Entries with a null role or null map are dropped instead of failing.
            if (roleEntry.getKey() != null && roleEntry.getValue() != null) {
                Map<ProtectionAction, ProtectionRuleState> actionMap = new EnumMap<>(ProtectionAction.class);
                for (Map.Entry<ProtectionAction, ProtectionRuleState> actionEntry
                        : roleEntry.getValue().entrySet()) {
                    if (actionEntry.getKey() != null && actionEntry.getValue() != null) {
                        actionMap.put(actionEntry.getKey(), actionEntry.getValue());
                    }
                }
                // A role left with no valid actions is not stored, so hasOverridesForRole and
                // isEmpty treat it as absent.
                if (!actionMap.isEmpty()) {
                    this.overrides.put(roleEntry.getKey(), actionMap);
                }
            }
        }
    }

    /**
     * Obtiene un override efectivo o vacío.
     *
     * <p>{@code DEFAULT} se ignora porque solo repite el perfil base.</p>
     *
     * @param role rol evaluado
     * @param action acción protegida
     * @return override efectivo
     */
    public Optional<ProtectionRuleState> get(ProtectionRole role, ProtectionAction action) {
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(action, "action");

        Map<ProtectionAction, ProtectionRuleState> roleOverrides = overrides.get(role);
        if (roleOverrides == null) {
            return Optional.empty();
        }
        ProtectionRuleState state = roleOverrides.get(action);
        // The constructor keeps DEFAULT values, so a stored DEFAULT is treated as missing here and
        // the profile decides.
        return state == null || state == ProtectionRuleState.DEFAULT
                ? Optional.empty()
                : Optional.of(state);
    }

    /**
     * Obtiene el estado guardado para GUI, incluyendo {@link ProtectionRuleState#DEFAULT}.
     *
     * @param role rol editado
     * @param action acción editada
     * @return estado explícito o default
     */
    public ProtectionRuleState getRaw(ProtectionRole role, ProtectionAction action) {
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(action, "action");

        Map<ProtectionAction, ProtectionRuleState> roleOverrides = overrides.get(role);
        if (roleOverrides == null) {
            return ProtectionRuleState.DEFAULT;
        }
        // This returns DEFAULT both when nothing is stored and when DEFAULT is stored explicitly.
        return roleOverrides.getOrDefault(action, ProtectionRuleState.DEFAULT);
    }

    /**
     * Devuelve una copia con un nuevo estado para una acción.
     *
     * <p>{@code DEFAULT} elimina el override. La instancia actual no se modifica.</p>
     *
     * @param role rol editado
     * @param action acción editada
     * @param state nuevo estado
     * @return nuevos overrides
     */
    public ProtectionRuleOverrides withState(ProtectionRole role, ProtectionAction action, ProtectionRuleState state) {
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(state, "state");

        // The method works on a deep copy, so this instance and the shared EMPTY never change.
        Map<ProtectionRole, Map<ProtectionAction, ProtectionRuleState>> copied = copyInternal();
        if (state == ProtectionRuleState.DEFAULT) {
            Map<ProtectionAction, ProtectionRuleState> roleMap = copied.get(role);
            if (roleMap != null) {
                roleMap.remove(action);
                // An emptied role map is removed so hasOverridesForRole reports false.
                if (roleMap.isEmpty()) {
                    copied.remove(role);
                }
            }
            return new ProtectionRuleOverrides(copied);
        }

        // The new instance goes through the constructor, which filters it again.
        copied.computeIfAbsent(role, ignored -> new EnumMap<>(ProtectionAction.class)).put(action, state);
        return new ProtectionRuleOverrides(copied);
    }

    /**
     * Devuelve una copia eliminando todos los cambios de un rol.
     *
     * @param role rol a limpiar
     *
     * @return nuevos overrides
     */
    public ProtectionRuleOverrides withoutRole(ProtectionRole role) {
        Objects.requireNonNull(role, "role");

        Map<ProtectionRole, Map<ProtectionAction, ProtectionRuleState>> copied = copyInternal();
        copied.remove(role);
        return new ProtectionRuleOverrides(copied);
    }

    /**
     * Indica si hay cambios configurados para un rol.
     *
     * @param role rol revisado
     * @return {@code true} si existen cambios guardados
     */
    public boolean hasOverridesForRole(ProtectionRole role) {
        Objects.requireNonNull(role, "role");
        Map<ProtectionAction, ProtectionRuleState> roleOverrides = overrides.get(role);
        return roleOverrides != null && !roleOverrides.isEmpty();
    }

    /**
     * Copia los overrides a un mapa mutable para persistencia o UI.
     *
     * @return copia segura del estado interno
     */
    public Map<ProtectionRole, Map<ProtectionAction, ProtectionRuleState>> asMap() {
        return copyInternal();
    }

    /**
     * Indica si no hay overrides configurados todavía.
     *
     * @return {@code true} si no hay excepciones
     */
    public boolean isEmpty() {
        return overrides.isEmpty();
    }

    /**
     * Each inner map is copied too, so changes to the result of asMap do not reach this instance.
     */
    private Map<ProtectionRole, Map<ProtectionAction, ProtectionRuleState>> copyInternal() {
        Map<ProtectionRole, Map<ProtectionAction, ProtectionRuleState>> copied = new EnumMap<>(ProtectionRole.class);
        for (Map.Entry<ProtectionRole, Map<ProtectionAction, ProtectionRuleState>> entry : overrides.entrySet()) {
            // Inner maps are always EnumMap instances built by the constructor, so this copy
            // constructor accepts them.
            copied.put(entry.getKey(), new EnumMap<>(entry.getValue()));
        }
        return copied;
    }
}
