/*
 * Registers the PlaceholderAPI expansion only when both config flags allow it and the
 * compatibility service reports PlaceholderAPI as available. It keeps the created expansion and a
 * registered flag so that unregister can undo a successful registration. Registration errors are
 * caught and logged, and the state is reset so the plugin keeps running.
 */
package com.zendeto.lederprotections.hook.placeholderapi;

import com.zendeto.lederprotections.LederProtections;

import java.util.Objects;

/**
 * Responsable de activar el hook de PlaceholderAPI de forma segura.
 *
 * <p>Solo crea la expansión cuando PlaceholderAPI está disponible; los errores de carga de clases
 * o de registro se informan en el log sin detener el plugin.</p>
 */
public final class ProtectionPlaceholderService {
    private final LederProtections plugin;
    /**
     * This field holds an expansion only after register created one; it is reset to null on caught
     * errors and after unregister.
     */
    private ProtectionPlaceholderExpansion expansion;
    private boolean registered;

    public ProtectionPlaceholderService(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public void register() {
        // Both flags default to true, so registration is attempted unless config disables it.
        if (!plugin.getConfigValidationService().getBoolean("compatibility.hooks.placeholderapi.enabled", true)) {
            return;
        }
        if (!plugin.getConfigValidationService().getBoolean("compatibility.hooks.placeholderapi.register-expansion", true)) {
            return;
        }
        // A missing compatibility service is treated the same as an unavailable hook.
        if (plugin.getCompatibilityService() == null || !plugin.getCompatibilityService().isAvailable("placeholderapi")) {
            return;
        }
        try {
            expansion = new ProtectionPlaceholderExpansion(plugin);
            registered = expansion.register();
            // If the expansion refuses to register, the expansion is kept but registered stays
            // false, so unregister will skip it.
            if (registered) {
                plugin.getLogger().info("PlaceholderAPI conectado: expansión %lederprotections_*% registrada correctamente.");
            } else {
                plugin.getLogger().warning("PlaceholderAPI fue detectado, pero la expansión de LederProtections no pudo registrarse.");
            }
        } catch (LinkageError error) {
            expansion = null;
            registered = false;
            plugin.getLogger().warning("No se pudo registrar PlaceholderAPI por incompatibilidad de clases: " + error.getMessage());
        } catch (RuntimeException exception) {
            expansion = null;
            registered = false;
            plugin.getLogger().warning("No se pudo registrar PlaceholderAPI: " + exception.getMessage());
        }
    }

    public void unregister() {
        // Only a successful registration is undone; calling this again afterwards does nothing.
        if (expansion != null && registered) {
            try {
                expansion.unregister();
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("No se pudo desregistrar la expansión de PlaceholderAPI: " + exception.getMessage());
            } finally {
                // The finally block clears the state even when unregistering throws, so the next
                // register starts fresh.
                registered = false;
                expansion = null;
            }
        }
    }

    public boolean isRegistered() {
        return registered;
    }
}
