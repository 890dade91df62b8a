/*
 * Tests three player-facing features: PlaceholderAPI placeholders, the audit log and saved
 * per-player preferences. beforeBoot turns on audit output to the console and sets a global cap of
 * 3 before the plug-in loads. The limit and remaining values in the placeholder test depend on
 * that cap. The preference test toggles a setting in the menu, restarts, and reads it back from
 * both the saved file and the menu.
 */
package com.zendeto.lederprotections.surface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeto.lederprotections.PluginTestBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

/** Jobs 40-42: PlaceholderAPI placeholders, the audit log and per-player preferences. */
class PlaceholderAuditPreferencesTest extends PluginTestBase {

    @Override
    protected void beforeBoot(File dataFolder) throws IOException {
        Files.createDirectories(dataFolder.toPath());
        Files.writeString(dataFolder.toPath().resolve("config.yml"),
                "audit:\n  console: true\nlimits:\n  global:\n    max-protections: 3\n");
    }

    @Test
    void placeholdersExpandCountsLimitsAndTheProtectionThePlayerStandsIn() {
        Player ana = join("ana", false);
        placeStone(ana, "small", 3, 64, 0);
        String text = "%lederprotections_player_total%|%lederprotections_player_limit%"
                + "|%lederprotections_player_remaining%|%lederprotections_player_type_small_count%"
                + "|%lederprotections_current_name%|%lederprotections_current_owner%"
                + "|%lederprotections_current_role%|%lederprotections_placeholderapi_available%";

        // With one small stone and a cap of 3, total is 1 and remaining is 3-1=2, and the
        // current_* values show that ana stands inside her own stone's area.
        assertEquals("1|3|2|1|Protección small|ana|owner|yes", host.placeholders(ana, text));

        // 50,64,50 lies outside the stone's -2..8 by -5..5 area, so the current protection reads
        // none.
        host.teleport(ana, 50, 64, 50);
        assertEquals("none|no", host.placeholders(ana,
                "%lederprotections_current_name%|%lederprotections_inside_protection%"));
    }

    @Test
    void adminGiveWritesAnAuditLineToConsoleAndFile() throws IOException {
        join("ana", false);
        host.command(host.getServer().getConsoleSender(), "lederprotections give ana small 2");
        // The audit file is written asynchronously, so this wait comes before the log folder is
        // listed.
        host.getServer().getScheduler().awaitAsyncTasks();

        // The console line carries the [Audit] tag because audit.console is enabled in beforeBoot.
        assertTrue(output.stream().anyMatch(line -> line.startsWith("CONSOLE: [LOG] INFO [Audit]")
                && line.contains("action=admin-command") && line.contains("command=\"give\"")
                && line.contains("target=\"ana\"")));
        Path logs = new File(plugin.getDataFolder(), "logs").toPath();
        try (Stream<Path> files = Files.list(logs)) {
            // Only files named audit- are counted, and there must be exactly one.
            List<Path> audit = files.filter(file -> file.getFileName().toString().startsWith("audit-")).toList();
            assertEquals(1, audit.size());
            assertTrue(Files.readString(audit.get(0)).lines().anyMatch(line -> line.contains("action=admin-command")
                    && line.contains("sender-type=\"console\"") && line.contains("amount=\"2\"")));
        }
    }

    @Test
    void actionBarPreferenceToggledInTheListMenuSurvivesRestart() throws Exception {
        Player ana = join("ana", false);
        command(ana, "lederprotections");
        // Slot 50 of the list menu shows lime dye while entry and exit notices are on.
        assertEquals(Material.LIME_DYE, ana.getOpenInventory().getTopInventory().getItem(50).getType());

        host.click(ana, 50, ClickType.LEFT);
        assertTrue(received("ana", "Avisos de entrada y salida desactivados."));
        restart();

        // The toggled value is read from player-preferences.yml, which shows it was written before
        // the restart.
        assertTrue(Files.readString(new File(plugin.getDataFolder(), "player-preferences.yml").toPath())
                .contains("actionbar-entry-exit: false"));
        // After the restart, ana joins again and the menu shows gray dye, read back from the saved
        // preference.
        ana = join("ana", false);
        command(ana, "lederprotections");
        assertEquals(Material.GRAY_DYE, ana.getOpenInventory().getTopInventory().getItem(50).getType());
    }
}
