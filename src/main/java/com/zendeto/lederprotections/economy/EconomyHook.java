/*
 * Connects to a Vault economy provider and keeps it for later use. hook() first checks that the
 * Vault plugin is loaded, then asks the Bukkit services manager for an Economy registration and
 * stores the provider, or null on either failure. isAvailable, getEconomy and format all read that
 * stored field, and unhook clears it.
 */
package com.zendeto.lederprotections.economy;

import com.zendeto.lederprotections.LederProtections;

import java.util.Objects;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class EconomyHook {

    private final LederProtections plugin;

    /**
     * Null until hook() succeeds, and null again after a failed hook() or after unhook(), so
     * callers of getEconomy must handle null.
     */
    private Economy economy;

    public EconomyHook(LederProtections plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    public boolean hook() {
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            plugin.getLogger().info("Vault no está instalado. Economía desactivada.");

            this.economy = null;

            return false;
        }

        RegisteredServiceProvider<Economy> registration =
                Bukkit.getServicesManager().getRegistration(Economy.class);

        if (registration == null) {
            plugin.getLogger().info("Vault está instalado, pero no hay proveedor de economía.");

            this.economy = null;

            return false;
        }

        this.economy = registration.getProvider();

        plugin.getLogger().info("Economía conectada usando Vault: " + economy.getName());

        return true;
    }

    public void unhook() {
        this.economy = null;
    }

    public boolean isAvailable() {
        return economy != null;
    }

    public Economy getEconomy() {
        return economy;
    }

    /**
     * Without a provider, rounds to two decimal places in the default locale, so 3.456 gives 3.46
     * in an English locale.
     */
    public String format(double amount) {
        if (economy == null) {
            return String.format("%.2f", amount);
        }

        return economy.format(amount);
    }
}
