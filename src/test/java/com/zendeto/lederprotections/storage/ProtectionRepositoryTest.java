/*
 * Checks how protections.yml persists across restarts. A placed record survives a restart, and a
 * backup copy appears under backups/protections. Unreadable YAML is replaced from that backup, and
 * a file with one malformed entry still loads its other entries. rebootWith stops the host,
 * overwrites the file and boots a new ConsoleHost on the same folder. It then reassigns the
 * inherited host and plugin fields so that later helpers use the new instance.
 */
package com.zendeto.lederprotections.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeto.lederprotections.LederProtections;
import com.zendeto.lederprotections.PluginTestBase;
import com.zendeto.lederprotections.protection.ProtectionRecord;

import consolehost.ConsoleHost;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Job 43 and the repository's load path: protections.yml, its backups and damaged records. */
class ProtectionRepositoryTest extends PluginTestBase {

    @Test
    void placedProtectionSurvivesRestartAndIsRestoredFromBackupWhenFileIsDamaged() throws Exception {
        Player ana = join("ana", false);
        ProtectionRecord placed = placeStone(ana, "small", 3, 64, 0);
        restart();
        // The record loaded after a restart must equal the placed one, so all of its fields are
        // saved.
        assertEquals(placed, findAt(3, 64, 0));
        File[] backups = new File(plugin.getDataFolder(), "backups/protections").listFiles();
        assertTrue(backups != null && backups.length > 0 && backups[0].getName().startsWith("protections-"));

        // This YAML cannot be parsed, so loading has to fall back to the backup made at the
        // earlier restart.
        rebootWith("protections: [damaged\n  - : :\n");

        assertEquals(placed, findAt(3, 64, 0));
        assertTrue(received("CONSOLE", "Se restauró protections.yml desde el respaldo"));
        // The restored contents are written back to protections.yml, not only held in memory.
        assertTrue(Files.readString(new File(plugin.getDataFolder(), "protections.yml").toPath()).contains(placed.id()));
    }

    @Test
    void loadKeepsValidRecordsAndSkipsMalformedOnes() throws Exception {
        rebootWith("""
                protections:
                  good:
                    worldguard-region: good
                    type-id: small
                    owner-uuid: 00000000-0000-0000-0000-000000000001
                    world-name: world
                    stone: {x: 40, y: 64, z: 40}
                    bounds: {min-x: 35, min-y: -64, min-z: 35, max-x: 45, max-y: 319, max-z: 45}
                  bad:
                    worldguard-region: bad
                    type-id: small
                    owner-uuid: not-a-uuid
                    world-name: world
                    stone: {x: -40, y: 64, z: -40}
                    bounds: {min-x: -45, min-y: -64, min-z: -45, max-x: -35, max-y: 319, max-z: -35}
                """);

        // bad has an owner-uuid that is not a UUID, so it alone is skipped and reported while good
        // still loads.
        assertEquals("good", findAt(40, 64, 40).id());
        assertFalse(plugin.getProtectionRepository().existsById("bad"));
        assertTrue(received("CONSOLE", "No se pudo cargar la protección 'bad'"));
        // 44,70,36 falls inside good's bounds of 35..45, so the location lookup is built from the
        // loaded records.
        assertTrue(plugin.getProtectionLookupService().isProtected(new Location(host.getWorld(), 44, 70, 36)));
    }

    /** Stops the plug-in, writes protections.yml by hand and starts it again on the same folder. */
    private void rebootWith(String protectionsYml) throws Exception {
        host.shutdown();
        Files.writeString(new File(plugin.getDataFolder(), "protections.yml").toPath(), protectionsYml);
        // Clearing before the boot makes received see only messages from the new start.
        output.clear();
        host = ConsoleHost.boot(folder, (recipient, text) -> output.add(recipient + ": " + text));
        // The inherited fields must point at the new host, or later calls would reach the stopped
        // plug-in.
        plugin = (LederProtections) host.getPlugin();
    }
}
