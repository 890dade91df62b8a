/*
 * Writes a runtime status report to a command sender as a series of chat lines carrying legacy §
 * colour codes. sendReport prints a header, then the core, dependency, data and optional-hook
 * sections in that order, then a closing rule. Every value line goes through sendLine, so all
 * lines share one key: value layout. Platform, hook, placeholder and compatibility services are
 * null-checked and replaced by fallback text. The data section reads its registries and services
 * without such checks.
 */
package com.zendeto.lederprotections.diagnostic;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.economy.EconomyHook;
import com.zendeto.lederprotections.hook.ProtectionCompatibilityService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * Sends a compact command-user-facing runtime report.
 */
public final class ProtectionRuntimeStatusService {
    /**
     * Source of every service, hook and registry queried while building the report; each section
     * reads them fresh.
     */
    private final LederProtections plugin;

    public ProtectionRuntimeStatusService(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * The sender sees the sections in exactly the order they are sent below.
     */
    public void sendReport(CommandSender sender) {
        Objects.requireNonNull(sender, "sender");
        sender.sendMessage("§8§m--------------------------------");
        sender.sendMessage("§fLeder§9Protections §8- §fRuntime info");
        sender.sendMessage("§8§m--------------------------------");
        sendCoreSection(sender);
        sendDependencySection(sender);
        sendDataSection(sender);
        sendCompatibilitySection(sender);
        sender.sendMessage("§8§m--------------------------------");
    }

    private void sendCoreSection(CommandSender sender) {
        sender.sendMessage("§9Core");
        sendLine(sender, "Plugin", plugin.getDescription().getVersion());
        sendLine(sender, "Compatibility", "Spigot/Paper/Purpur/Pufferfish 1.21.x");
        sendLine(sender, "Recommended", "Paper for production performance");
        // The platform service may be null. In that case the else branch prints fallback values
        // for Folia, online mode and platform without querying anything.
        if (plugin.getProtectionPlatformService() != null) {
            boolean folia = plugin.getProtectionPlatformService().isFoliaLike();
            sendLine(sender, "Platform", plugin.getProtectionPlatformService().describe());
            sendLine(sender, "Online-mode", plugin.getProtectionPlatformService().isOnlineMode() ? "§aenabled" : "§eoffline-mode");
            sendLine(sender, "Paper-like", yesNo(plugin.getProtectionPlatformService().isPaperLike()));
            // Folia is shown as not supported either way; detection only changes the colour and
            // adds the detected wording.
            sendLine(sender, "Folia", folia ? "§cdetected - not supported yet" : "§7not supported yet");
            sendLine(sender, "Adventure runtime", yesNo(plugin.getProtectionPlatformService().isAdventureAvailable()));
        } else {
            sendLine(sender, "Folia", "§7not supported yet");
            sendLine(sender, "Online-mode", "§7desconocido");
            sendLine(sender, "Platform", "§cno inicializada");
        }
        // The fallback text is used when the java.version property is unset.
        sendLine(sender, "Java", System.getProperty("java.version", "desconocida"));
        sendLine(sender, "Worlds", String.valueOf(Bukkit.getWorlds().size()));
        sendLine(sender, "Online players", String.valueOf(Bukkit.getOnlinePlayers().size()));
    }

    private void sendDependencySection(CommandSender sender) {
        sender.sendMessage("§9Dependencies");
        // Both the WorldGuard and WorldEdit lines take their hook readiness from the WorldGuard
        // hook. A null hook counts as not ready.
        sendLine(sender, "WorldGuard", formatRequiredPlugin("WorldGuard", plugin.getWorldGuardHook() != null && plugin.getWorldGuardHook().isHooked()));
        sendLine(sender, "WorldEdit", formatRequiredPlugin("WorldEdit", plugin.getWorldGuardHook() != null && plugin.getWorldGuardHook().isHooked()));
        EconomyHook economyHook = plugin.getEconomyHook();
        boolean economyAvailable = economyHook != null && economyHook.isAvailable();
        // The economy's name is shown only when the hook reports itself available and returns an
        // economy. Otherwise the fallback text is shown under a different colour prefix.
        String economyName = economyAvailable && economyHook.getEconomy() != null ? economyHook.getEconomy().getName() : "no disponible";
        sendLine(sender, "Vault economy", (economyAvailable ? "§aOK §8- §f" : "§7") + economyName);
        boolean papiRegistered = plugin.getProtectionPlaceholderService() != null
            && plugin.getProtectionPlaceholderService().isRegistered();
        sendLine(sender, "PlaceholderAPI expansion", papiRegistered ? "§aregistrada" : "§7no registrada");
    }

    private void sendDataSection(CommandSender sender) {
        sender.sendMessage("§9Data");
        sendLine(sender, "Protection types", String.valueOf(plugin.getProtectionTypeRegistry().size()));
        sendLine(sender, "Protections", String.valueOf(plugin.getProtectionRepository().findAll().size()));
        sendLine(sender, "Indexed chunks", String.valueOf(plugin.getProtectionLookupService().getIndexedChunkCount()));
        sendLine(sender, "Flag profiles", String.valueOf(plugin.getProtectionFlagRegistry().size()));
        sendLine(sender, "Rules engine", plugin.getProtectionRuleRegistry().isEnabled() ? "§aenabled" : "§cdisabled");
        // The defaults passed to getBoolean apply when a key is absent: the shop command then
        // counts as enabled and debug as disabled.
        sendLine(sender, "Shop command", plugin.getConfigValidationService().getBoolean("shop.command-enabled", true) ? "§aenabled" : "§cdisabled");
        sendLine(sender, "Debug", plugin.getConfigValidationService().getBoolean("debug", false) ? "§eenabled" : "§7disabled");
    }

    private void sendCompatibilitySection(CommandSender sender) {
        sender.sendMessage("§9Optional hooks");
        // Without the compatibility service no hooks can be listed, so a single fallback line
        // replaces the list.
        if (plugin.getCompatibilityService() == null) {
            sendLine(sender, "Hooks", "§7no inicializados");
            return;
        }

        List<String> available = new ArrayList<>();
        for (ProtectionCompatibilityService.CompatibilityHook hook : plugin.getCompatibilityService().getHooks()) {
            if (!hook.available()) {
                continue;
            }
            // A hook with a null or blank version is listed by display name alone. Otherwise name
            // and version are joined with a space.
            if (hook.version() == null || hook.version().isBlank()) {
                available.add(hook.displayName());
            } else {
                available.add(hook.displayName() + " " + hook.version());
            }
        }

        if (available.isEmpty()) {
            sendLine(sender, "Available", "§7none");
            return;
        }
        // The separator resets the colour after each comma, so every name keeps the value colour.
        // For example, A 1.0 and B become A 1.0, B.
        sendLine(sender, "Available", String.join("§8, §f", available));
    }

    /**
     * Returns only the not-installed text when no plugin of that name is found. Otherwise it
     * returns enabled state, version and hook state, with both state parts coloured by hookReady
     * rather than by whether the plugin is enabled.
     */
    private String formatRequiredPlugin(String pluginName, boolean hookReady) {
        // This local shadows the plugin field, so plugin in the lines below refers to the
        // looked-up plugin.
        Plugin plugin = Bukkit.getPluginManager().getPlugin(pluginName);
        if (plugin == null) {
            return "§cno instalado";
        }
        String version = plugin.getDescription().getVersion();
        String state = plugin.isEnabled() ? "activo" : "desactivado";
        String hook = hookReady ? "hook OK" : "hook no listo";
        return (hookReady ? "§a" : "§e") + state + " §8- §f" + version + " §8- " + (hookReady ? "§a" : "§e") + hook;
    }

    private void sendLine(CommandSender sender, String key, String value) {
        // Every value line has this form: a dash, the key, a colon and the value, each with its
        // own colour prefix.
        sender.sendMessage("§8- §7" + key + ": §f" + value);
    }

    private String yesNo(boolean value) {
        return value ? "§ayes" : "§7no";
    }
}
