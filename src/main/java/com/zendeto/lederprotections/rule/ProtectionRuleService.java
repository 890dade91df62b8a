package com.zendeto.lederprotections.rule;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.protection.ProtectionRecord;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Fachada de consulta para saber si un jugador puede ejecutar una acción en una protección.
 *
 * <p>Esta clase no cancela eventos directamente, sino que responde: "¿este jugador puede
 * hacer esta acción en este lugar?". Los listeners deben encargarse de cancelar eventos o
 * avisarle a los jugadores.</p>
 */
public final class ProtectionRuleService {

    /**
     * This permission always grants the bypass, in addition to the configurable bypass permission.
     */
    private static final String ADMIN_PERMISSION = "lederprotections.admin";

    private final LederProtections plugin;

    public ProtectionRuleService(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * Evalúa una acción en una ubicación. Si no existe protección en ese lugar, se permite.
     *
     * @param player jugador que ejecuta la acción
     * @param location ubicación donde ocurre
     * @param action acción a validar
     * @return {@code true} si el jugador puede hacerla
     */
    public boolean canAt(Player player, Location location, ProtectionAction action) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(action, "action");

        // When the engine is disabled, the protection lookup is skipped entirely.
        if (!plugin.getProtectionRuleRegistry().isEnabled()) {
            debug("Reglas desactivadas. Se permite acción " + action.getConfigKey() + " para " + player.getName());
            return true;
        }

        // A location with no protection, a null location or a location without a world allows the
        // action.
        Optional<ProtectionRecord> optionalRecord = findProtection(location);
        if (optionalRecord.isEmpty()) {
            debug("No se encontró protección en ubicación. Se permite acción " + action.getConfigKey() + " para " + player.getName());
            return true;
        }

        return can(player, optionalRecord.get(), action);
    }

    /**
     * Evalúa la acción sobre una protección ya encontrada.
     *
     * @param player jugador que ejecuta
     * @param record protección relacionada
     * @param action acción evaluada
     * @return {@code true} si el jugador puede hacerla
     */
    public boolean can(Player player, ProtectionRecord record, ProtectionAction action) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(record, "record");
        Objects.requireNonNull(action, "action");

        // This check is repeated because can is public and may be called without canAt.
        if (!plugin.getProtectionRuleRegistry().isEnabled()) {
            debug("Reglas desactivadas. Se permite acción " + action.getConfigKey() + " en " + record.id());
            return true;
        }

        ProtectionRole role = resolveRole(player, record);
        ProtectionRuleState state = resolveState(record, role, action);
        debugEvaluation(player, record, role, action, state);
        return state.isAllowed();
    }

    /**
     * Evalúa la acción y, si se niega, envía el mensaje de denegación al jugador.
     *
     * @param player jugador que ejecuta
     * @param location ubicación de la acción
     * @param action acción a validar
     * @return {@code true} si está autorizado
     */
    public boolean canAtOrNotify(Player player, Location location, ProtectionAction action) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(action, "action");

        // This check returns early without a debug line, unlike canAt.
        if (!plugin.getProtectionRuleRegistry().isEnabled()) {
            return true;
        }

        Optional<ProtectionRecord> optionalRecord = findProtection(location);
        if (optionalRecord.isEmpty()) {
            debug("No se encontró protección para acción " + action.getConfigKey() + " de " + player.getName());
            return true;
        }

        ProtectionRecord record = optionalRecord.get();
        if (can(player, record, action)) {
            return true;
        }

        // The message is sent only on denial. Allowed actions stay silent.
        sendDeniedMessage(player, record);
        return false;
    }

    /**
     * Aplica la prioridad de estado: override de la protección, luego perfil según el rol.
     *
     * @param record protección consultada
     * @param role rol resuelto para el jugador
     * @param action acción consultada
     * @return estado final
     */
    public ProtectionRuleState resolveState(ProtectionRecord record, ProtectionRole role, ProtectionAction action) {
        Objects.requireNonNull(record, "record");
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(action, "action");

        // An override on the protection wins over the role profile. For example, MEMBER with a
        // CHEST_OPEN override of ALLOW is allowed even if the profile says DENY. A stored DEFAULT
        // falls through to the profile.
        return record.ruleOverrides().get(role, action)
                .orElseGet(() -> plugin.getProtectionRuleRegistry().resolve(role, action));
    }

    /**
     * Envía el mensaje de acción denegada.
     *
     * @param player destinatario del mensaje
     * @param record protección que bloqueó la acción
     */
    public void sendDeniedMessage(Player player, ProtectionRecord record) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(record, "record");

        plugin.getLanguageService().send(
                player,
                "messages.rules.denied-owned-by",
                Map.of(
                        "name", record.displayName(),
                        "owner", record.ownerName()
                )
        );
    }

    /**
     * Determina el rol de un jugador dentro de la protección.
     *
     * <p>El bypass se verifica antes que cualquier otro rol, y el bloqueo tiene prioridad
     * sobre la membresía.</p>
     *
     * @param player jugador analizado
     * @param record protección relacionada
     * @return rol interno de reglas
     */
    public ProtectionRole resolveRole(Player player, ProtectionRecord record) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(record, "record");

        // Order decides the role. Bypass comes first, so a blocked admin is still ADMIN. Owner and
        // co-owner come before blocked, so they keep their role. Blocked comes before member, so a
        // blocked member becomes BLOCKED.
        if (hasRuleBypass(player)) {
            return ProtectionRole.ADMIN;
        }
        if (record.isOwner(player.getUniqueId())) {
            return ProtectionRole.OWNER;
        }
        if (record.isCoOwner(player.getUniqueId())) {
            return ProtectionRole.CO_OWNER;
        }
        if (record.isBlocked(player.getUniqueId())) {
            return ProtectionRole.BLOCKED;
        }
        if (record.isMember(player.getUniqueId())) {
            return ProtectionRole.MEMBER;
        }
        return ProtectionRole.VISITOR;
    }

    /**
     * Indica si el jugador tiene un bypass de administración.
     *
     * @param player jugador analizado
     * @return {@code true} si debe saltarse el motor
     */
    public boolean hasRuleBypass(Player player) {
        Objects.requireNonNull(player, "player");

        String bypassPermission = plugin.getProtectionRuleRegistry().getAdminBypassPermission();
        // Either permission is enough to get the bypass.
        return player.hasPermission(ADMIN_PERMISSION) || player.hasPermission(bypassPermission);
    }

    private Optional<ProtectionRecord> findProtection(Location location) {
        // A location without a world returns empty without calling the lookup service.
        if (location == null || location.getWorld() == null) {
            return Optional.empty();
        }
        return plugin.getProtectionLookupService().findProtectionAt(location);
    }

    private void debugEvaluation(
            Player player,
            ProtectionRecord record,
            ProtectionRole role,
            ProtectionAction action,
            ProtectionRuleState state
    ) {
        debug("Regla evaluada: player=" + player.getName()
                + ", protection=" + record.id()
                + ", role=" + role.name()
                + ", action=" + action.getConfigKey()
                + ", result=" + state.name());
    }

    private void debug(String message) {
        // The debug flag is read on every call, so changing it takes effect without rebuilding
        // this service. The caller builds the message even when debug is off.
        if (!plugin.getConfigValidationService().getBoolean("debug", false)) {
            return;
        }
        plugin.getLogger().info("[Rules Debug] " + message);
    }
}
