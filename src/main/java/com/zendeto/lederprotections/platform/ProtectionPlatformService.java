/*
 * Detects the running server once at construction and caches its name, version strings, a short
 * game version, online mode and a few capability flags. The flags come from substring checks and
 * class probes and are read-only afterwards. logStartupInfo prints the summary built by describe
 * plus conditional notes, and the getters expose the cached values.
 */
package com.zendeto.lederprotections.platform;

import com.zendeto.lederprotections.LederProtections;

import java.util.Locale;
import java.util.Objects;

public final class ProtectionPlatformService {

    private final LederProtections plugin;
    private final String serverName;
    private final String serverVersion;
    private final String bukkitVersion;
    private final String minecraftVersion;
    private final boolean onlineMode;
    private final boolean foliaLike;
    private final boolean paperLike;
    private final boolean spigotLike;
    private final boolean adventureAvailable;

    public ProtectionPlatformService(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        // Each raw server string passes through safe, so the later lowercasing and contains checks
        // never meet null; blank values become placeholder text.
        this.serverName = safe(plugin.getServer().getName());
        this.serverVersion = safe(plugin.getServer().getVersion());
        this.bukkitVersion = safe(plugin.getServer().getBukkitVersion());
        this.minecraftVersion = parseMinecraftVersion(bukkitVersion);
        this.onlineMode = plugin.getServer().getOnlineMode();
        // The order of these three assignments matters: detectPaperLikeServer reads foliaLike and
        // detectSpigotLikeServer reads paperLike. Moving them would make the later detectors see
        // false.
        this.foliaLike = detectFoliaLikeServer();
        this.paperLike = detectPaperLikeServer();
        this.spigotLike = detectSpigotLikeServer();
        // Probed by class name instead of linking against the type, so this service still loads on
        // servers without it.
        this.adventureAvailable = isClassAvailable("net.kyori.adventure.text.Component");
    }

    public void logStartupInfo() {
        plugin.getLogger().info("Plataforma detectada: " + describe());

        // spigotLike also becomes true whenever paperLike does, so this legacy note appears only
        // when the server matched just the spigot or craftbukkit checks.
        if (spigotLike && !paperLike) {
            plugin.getLogger().info("Modo Spigot legacy activo: textos, GUIs e items usan API Bukkit/Spigot sin Adventure.");
        }

        // A Folia-like server is also paper-like, so excluding it here leaves it with only the
        // warning below.
        if (paperLike && !foliaLike) {
            plugin.getLogger().info("Servidor Paper/Purpur/Pufferfish detectado. Esta build Spigot-compatible debería funcionar en forks compatibles.");
        }

        if (foliaLike) {
            plugin.getLogger().warning("Servidor Folia detectado. LederProtections todavía no declara soporte para Folia; úsalo solo para pruebas bajo tu propio riesgo.");
        }

        if (!onlineMode) {
            plugin.getLogger().warning("Servidor en offline-mode detectado. LederProtections funcionará con UUIDs offline, pero no se recomienda alternar online-mode/offline-mode en servidores existentes.");
        }
    }

    public String describe() {
        // Pipe-separated summary; the Folia segment is appended only when detected and is simply
        // absent otherwise.
        return serverName
                + " | Bukkit " + bukkitVersion
                + " | Minecraft " + minecraftVersion
                + " | Online-mode " + (onlineMode ? "sí" : "no")
                + " | Adventure " + (adventureAvailable ? "disponible" : "no disponible")
                + (foliaLike ? " | Folia detectado" : "");
    }

    public boolean isFoliaLike() {
        return foliaLike;
    }

    public boolean isPaperLike() {
        return paperLike;
    }

    public boolean isSpigotLike() {
        return spigotLike;
    }

    public boolean isOnlineMode() {
        return onlineMode;
    }

    public boolean isAdventureAvailable() {
        return adventureAvailable;
    }

    public String serverName() {
        return serverName;
    }

    public String serverVersion() {
        return serverVersion;
    }

    public String bukkitVersion() {
        return bukkitVersion;
    }

    public String minecraftVersion() {
        return minecraftVersion;
    }

    private boolean detectFoliaLikeServer() {
        String normalizedName = serverName.toLowerCase(Locale.ROOT);
        String normalizedVersion = serverVersion.toLowerCase(Locale.ROOT);
        // Matches the lowercased name or version, or the presence of the regionized server class,
        // so a renamed build is still caught by the probe.
        return normalizedName.contains("folia")
                || normalizedVersion.contains("folia")
                || isClassAvailable("io.papermc.paper.threadedregions.RegionizedServer");
    }

    private boolean detectPaperLikeServer() {
        String normalizedName = serverName.toLowerCase(Locale.ROOT);
        String normalizedVersion = serverVersion.toLowerCase(Locale.ROOT);
        // Starts from foliaLike, so any Folia-like server counts as paper-like; the two class
        // probes cover builds whose name and version contain none of the listed words.
        return foliaLike
                || normalizedName.contains("paper")
                || normalizedName.contains("purpur")
                || normalizedName.contains("pufferfish")
                || normalizedVersion.contains("paper")
                || normalizedVersion.contains("purpur")
                || normalizedVersion.contains("pufferfish")
                || isClassAvailable("io.papermc.paper.configuration.GlobalConfiguration")
                || isClassAvailable("com.destroystokyo.paper.PaperConfig");
    }

    private boolean detectSpigotLikeServer() {
        String normalizedName = serverName.toLowerCase(Locale.ROOT);
        String normalizedVersion = serverVersion.toLowerCase(Locale.ROOT);
        return normalizedName.contains("spigot")
                || normalizedName.contains("craftbukkit")
                || normalizedVersion.contains("spigot")
                || normalizedVersion.contains("craftbukkit")
                || paperLike;
    }

    private boolean isClassAvailable(String className) {
        try {
            // Passing false for initialization only checks that the class can be found through the
            // plugin's class loader, without running its static initializers.
            Class.forName(className, false, plugin.getClass().getClassLoader());
            return true;
        } catch (ClassNotFoundException exception) {
            return false;
        } catch (LinkageError error) {
            return false;
        }
    }

    private String parseMinecraftVersion(String bukkitVersion) {
        if (bukkitVersion == null || bukkitVersion.isBlank()) {
            return "desconocida";
        }

        // Strip the build suffix after the first '-' (e.g. "1.20.4-R0.1-SNAPSHOT").
        int separatorIndex = bukkitVersion.indexOf('-');
        // Both -1 (no dash) and 0 (leading dash) return the whole string, so the result is never
        // empty here.
        if (separatorIndex <= 0) {
            return bukkitVersion;
        }

        return bukkitVersion.substring(0, separatorIndex);
    }

    private String safe(String value) {
        return value == null || value.isBlank() ? "desconocido" : value;
    }
}
