/*
 * Builds a fixed catalog of ten optional plugin integrations and records, for each one, whether
 * the server has the plugin installed and enabled and whether config allows it. load clears the
 * map, re-registers every entry and then logs the available ones; reload simply repeats load, so
 * the flags reflect the server as it was at the last call. Lookups normalize the id, so "Vault",
 * "VAULT" and " vault " resolve to the same entry. A hook counts as available only when all three
 * flags are true.
 */
package com.zendeto.lederprotections.hook;

import com.zendeto.lederprotections.LederProtections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.plugin.Plugin;

/**
 * Catálogo y detección centralizada de integraciones opcionales.
 *
 * <p>Cada integración guarda el nombre de dependencia ({@code pluginName}) y un nombre visible
 * ({@code displayName}). Cada integración sigue siendo opcional: si no existe, está instalada pero
 * desactivada o fue desactivada por configuración, el núcleo de protecciones continúa funcionando.</p>
 */
public final class ProtectionCompatibilityService {
    private final LederProtections plugin;
    /**
     * Keyed by normalized id; the LinkedHashMap keeps registration order for getHooks and the log
     * line. The map is empty until load runs, so every lookup before then finds nothing.
     */
    private final Map<String, CompatibilityHook> hooks = new LinkedHashMap<>();

    public ProtectionCompatibilityService(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void load() {
        // Clearing first means each load starts from a fresh scan instead of mixing in entries
        // from an earlier one.
        hooks.clear();
        register("vault", "Vault", "Vault", "Economía para tienda, upgrades y teletransporte.");
        register("luckperms", "LuckPerms", "LuckPerms", "Permisos avanzados, límites por rangos y contexto futuro.");
        register("placeholderapi", "PlaceholderAPI", "PlaceholderAPI", "Placeholders para protecciones, límites, estadísticas y datos de ubicación actual.");
        register("coreprotect", "CoreProtect", "CoreProtect", "Auditoría futura de cambios de bloques y rollback asistido.");
        register("dynmap", "dynmap", "Dynmap", "Visualización futura de regiones protegidas en mapa web.");
        register("bluemap", "BlueMap", "BlueMap", "Visualización futura de regiones protegidas en mapa 3D/web.");
        register("itemsadder", "ItemsAdder", "ItemsAdder", "Piedras personalizadas futuras mediante items externos.");
        register("oraxen", "Oraxen", "Oraxen", "Piedras personalizadas futuras mediante items externos.");
        register("mythicmobs", "MythicMobs", "MythicMobs", "Reglas futuras para mobs/custom mobs dentro de protecciones.");
        register("citizens", "Citizens", "Citizens", "Integraciones futuras con NPCs y GUIs/acciones especiales.");
        // Must run after the register calls because it reads the map they fill.
        logDetectedHooks();
    }

    /**
     * Unknown, null or blank ids all give false instead of failing.
     */
    public boolean isAvailable(String hookId) {
        return getHook(hookId).map(CompatibilityHook::available).orElse(false);
    }

    public Optional<CompatibilityHook> getHook(String hookId) {
        // Null and blank ids are rejected here because normalizeHookId would throw on null.
        if (hookId == null || hookId.isBlank()) {
            return Optional.empty();
        }
        return Optional.ofNullable(hooks.get(normalizeHookId(hookId)));
    }

    public Collection<CompatibilityHook> getHooks() {
        // Read-only view over the live map, so it also shows the entries rebuilt by later reloads.
        return Collections.unmodifiableCollection(hooks.values());
    }

    public List<CompatibilityHook> getAvailableHooks() {
        // Copies matching hooks into a new list, so the result is a snapshot that later reloads do
        // not change.
        List<CompatibilityHook> availableHooks = new ArrayList<>();
        for (CompatibilityHook hook : hooks.values()) {
            if (hook.available()) {
                availableHooks.add(hook);
            }
        }
        return Collections.unmodifiableList(availableHooks);
    }

    public void reload() {
        load();
    }

    /**
     * Reads the config flag and probes the server's plugin manager by pluginName, then stores an
     * immutable snapshot. Putting an entry under an id that is already used replaces the earlier
     * entry.
     */
    private void register(String id, String pluginName, String displayName, String purpose) {
        String normalizedId = normalizeHookId(id);
        boolean enabledInConfig = isHookEnabled(normalizedId);
        Plugin detectedPlugin = plugin.getServer().getPluginManager().getPlugin(pluginName);
        boolean installed = detectedPlugin != null;
        boolean enabledInServer = detectedPlugin != null && detectedPlugin.isEnabled();
        // The version text is left blank when the plugin is absent, so log lines for such hooks
        // carry no version.
        String version = detectedPlugin == null ? "" : detectedPlugin.getDescription().getVersion();
        hooks.put(normalizedId, new CompatibilityHook(normalizedId, pluginName, displayName, purpose, installed, enabledInServer, enabledInConfig, version));
    }

    private boolean isHookEnabled(String hookId) {
        // Reads keys such as compatibility.hooks.vault.enabled and defaults to true, so a hook
        // stays on unless config turns it off.
        return plugin.getConfigValidationService().getBoolean("compatibility.hooks." + hookId + ".enabled", true);
    }

    private void logDetectedHooks() {
        // Logging can be turned off with compatibility.log-detected-hooks, which also defaults to
        // true.
        if (!plugin.getConfigValidationService().getBoolean("compatibility.log-detected-hooks", true)) {
            return;
        }
        List<String> available = new ArrayList<>();
        for (CompatibilityHook hook : hooks.values()) {
            if (hook.available()) {
                // Each entry is the display name followed by the version, for example "Vault" plus
                // its version text.
                available.add(hook.displayName() + " " + hook.version());
            }
        }
        if (available.isEmpty()) {
            plugin.getLogger().info("Compatibilidad opcional: no se detectaron hooks opcionales activos.");
            return;
        }
        plugin.getLogger().info("Compatibilidad opcional detectada: " + String.join(", ", available));
    }

    private String normalizeHookId(String hookId) {
        // Lowercasing with Locale.ROOT keeps results independent of the server's default locale.
        // It then strips everything except a-z, 0-9, underscore and hyphen, so "Placeholder API"
        // becomes "placeholderapi".
        return hookId.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
    }

    /**
     * Immutable snapshot of one integration taken at registration time; the flags do not follow
     * later server changes until the next load.
     */
    public record CompatibilityHook(
            String id,
            String pluginName,
            String displayName,
            String purpose,
            boolean installed,
            boolean enabledInServer,
            boolean enabledInConfig,
            String version) {
        public boolean available() {
            return installed && enabledInServer && enabledInConfig;
        }

        public String statusText() {
            // The config check comes first, so a hook disabled in config reports that even when
            // the plugin is also missing or inactive.
            if (!enabledInConfig) {
                return "desactivado en config";
            }
            if (!installed) {
                return "no instalado";
            }
            if (!enabledInServer) {
                return "instalado pero no activo";
            }
            return "detectado";
        }
    }
}
