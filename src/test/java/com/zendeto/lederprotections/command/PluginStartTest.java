/*
 * Checks start-up and shutdown of the plug-in on the test host: a fresh data folder gets its
 * default files, the type registry loads, validation logs no warnings and the command has an
 * executor. The second test builds a server with WorldEdit but no WorldGuard and checks that the
 * plug-in switches itself off and leaves no command behind.
 */
package com.zendeto.lederprotections.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeto.lederprotections.PluginTestBase;

import com.sk89q.worldedit.bukkit.WorldEditPlugin;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

/** Job 1: the plug-in starts on a fresh data folder and saves its data when disabled. */
class PluginStartTest extends PluginTestBase {

    @Test
    void enablesOnFreshFolderAndSavesDataWhenDisabled() throws Exception {
        File data = plugin.getDataFolder();
        for (String name : new String[] {"config.yml", "stones.yml", "lang/es.yml", "lang/en.yml", "protections.yml"}) {
            assertTrue(new File(data, name).isFile(), name + " should be in the data folder");
        }
        assertEquals(3, plugin.getProtectionTypeRegistry().size());
        assertTrue(received("CONSOLE", "sin advertencias"), "validation should pass");
        assertFalse(output.stream().anyMatch(line -> line.contains("[LOG] WARNING")), String.join("\n", output));
        assertTrue(command(join("Admin", true), "lederprotections info"), "the command should have an executor");
        assertTrue(received("Admin", "Runtime info"));

        Player ana = join("Ana", false);
        String id = placeStone(ana, "small", 0, 64, 3).id();
        plugin.getPlayerPreferenceService().setEntryExitActionBarEnabled(ana.getUniqueId(), false);
        // Both data files are deleted before shutdown, so finding them afterwards proves the
        // disable step wrote them; the preference is read with true as default, so only a saved
        // false passes.
        assertTrue(new File(data, "protections.yml").delete());
        assertTrue(new File(data, "player-preferences.yml").delete());
        host.shutdown();

        assertTrue(YamlConfiguration.loadConfiguration(new File(data, "protections.yml")).contains("protections." + id));
        assertFalse(YamlConfiguration.loadConfiguration(new File(data, "player-preferences.yml"))
                .getBoolean("players." + ana.getUniqueId() + ".actionbar-entry-exit", true));
        // After restart the protection is found again at the stone's spot and the preference is
        // still off, so both files were read back.
        restart();
        assertEquals(id, findAt(0, 64, 3).id());
        assertFalse(plugin.getPlayerPreferenceService().isEntryExitActionBarEnabled(ana.getUniqueId()));
    }

    @Test
    void withoutWorldGuardItDisablesItselfWithoutCommand() throws Exception {
        // The base host is shut down and replaced by a bare server whose output keeps the
        // recipient: text form that received matches on.
        host.shutdown();
        Server server = new Server();
        server.setOutput((recipient, text) -> output.add(recipient + ": " + text));
        Bukkit.setServer(server);
        server.createWorld("world");
        WorldEditPlugin worldEdit = new WorldEditPlugin();
        server.getPluginManager().addPlugin(worldEdit, "WorldEdit", "7.3.0", folder);
        server.getPluginManager().enablePlugin(worldEdit);
        output.clear();

        Plugin lone = server.getPluginManager().loadPlugin("plugin.yml", folder);
        server.getPluginManager().enablePlugin(lone);

        assertFalse(lone.isEnabled());
        assertTrue(received("CONSOLE", "[LOG] SEVERE WorldGuard o WorldEdit no fueron encontrados"));
        assertTrue(received("CONSOLE", "LederProtections desactivado."), "onDisable should run to its end");
        // Dispatch returns false because the command never got an executor.
        assertFalse(server.dispatchCommand(server.getConsoleSender(), "lederprotections info"));
    }
}
