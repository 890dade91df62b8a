/*
 * Each test damages one part of the state behind a placed protection directly, through the lookup
 * service, the repository, WorldGuard or the world's blocks, then runs the matching repair
 * subcommand from the console. It checks both the repaired state and the console summary. The last
 * test sends malformed repair commands and checks that they only print usage or an error.
 */
package com.zendeto.lederprotections.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.zendeto.lederprotections.PluginTestBase;
import com.zendeto.lederprotections.protection.ProtectionRecord;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Job 15: each repair breaks one thing behind the plug-in's back, repairs it and finds it fixed. */
class RepairCommandsTest extends PluginTestBase {

    @Test
    void repairIndexFindsAnUnindexedProtectionAgain() {
        ProtectionRecord record = placeStone(join("Alice", false), "small", 2, 64, 2);
        // The record stays in the repository while leaving the lookup index, so only the index
        // rebuild can find it again.
        plugin.getProtectionLookupService().unindexProtection(record);
        assertTrue(plugin.getProtectionLookupService().getIndexedProtectionIds().isEmpty());

        console("lederprotections repair index");

        assertEquals(Set.of(record.id()), plugin.getProtectionLookupService().getIndexedProtectionIds());
        assertTrue(received("CONSOLE", "Índice reconstruido: 1 protecciones"));
    }

    @Test
    void repairWorldGuardMembersPutsTheRegionBackInStepWithTheRecord() {
        Player alice = join("Alice", false);
        Player bob = join("Bob", false);
        ProtectionRecord record = placeStone(alice, "small", 2, 64, 2);
        command(alice, "lederprotections member add Bob");
        ProtectedRegion region = regions().getRegion(record.worldGuardRegion());
        // Three faults in one region: Bob dropped, a random stranger added and Alice removed as
        // owner. The repair rewrites members and owners from the record, so the stranger goes too,
        // and the one region counts as checked once and repaired once.
        region.getMembers().removePlayer(bob.getUniqueId());
        region.getMembers().addPlayer(UUID.randomUUID());
        region.getOwners().removePlayer(alice.getUniqueId());

        console("lederprotections repair wg-members");

        ProtectedRegion repaired = regions().getRegion(record.worldGuardRegion());
        assertEquals(Set.of(bob.getUniqueId()), repaired.getMembers().getUniqueIds());
        assertEquals(Set.of(alice.getUniqueId()), repaired.getOwners().getUniqueIds());
        assertTrue(received("CONSOLE", "Revisadas: 1, reparadas: 1"));
    }

    @Test
    void repairMissingRegionRecreatesARemovedRegion() {
        Player alice = join("Alice", false);
        ProtectionRecord record = placeStone(alice, "small", 2, 64, 2);
        // The repair recreates the region from the record, with Alice as owner and a minimum x
        // equal to the stored bounds.
        regions().removeRegion(record.worldGuardRegion());

        console("lederprotections repair missing-region");

        ProtectedRegion region = regions().getRegion(record.worldGuardRegion());
        assertEquals(Set.of(alice.getUniqueId()), region.getOwners().getUniqueIds());
        assertEquals(record.bounds().minX(), region.getMinimumPoint().x());
        assertTrue(received("CONSOLE", "Sin problemas."));
    }

    @Test
    void repairOrphanRegionsListsOnCheckAndDeletesOnConfirm() {
        ProtectionRecord record = placeStone(join("Alice", false), "small", 2, 64, 2);
        // Deleting only the record leaves a region with no protection behind it; check lists it by
        // world and name and keeps it, confirm deletes it.
        plugin.getProtectionRepository().deleteProtection(record.id());

        console("lederprotections repair orphan-regions check");
        assertTrue(regions().hasRegion(record.worldGuardRegion()), "check only lists");
        assertTrue(received("CONSOLE", "world: " + record.worldGuardRegion()));

        console("lederprotections repair orphan-regions confirm");
        assertFalse(regions().hasRegion(record.worldGuardRegion()));
        assertTrue(received("CONSOLE", "borradas: 1"));
    }

    @Test
    void repairMissingStonesPlacesAMissingStoneButNeverOverwritesAnOccupiedSpot() {
        Player alice = join("Alice", false);
        placeStone(alice, "small", 2, 64, 2);
        placeStone(alice, "small", 40, 64, 40);
        // One stone spot is emptied and the other covered with dirt; confirm puts the small type's
        // coal ore back on the empty spot and keeps the dirt, giving 1 placed and 1 skipped.
        host.getWorld().getBlockAt(2, 64, 2).setType(Material.AIR);
        host.getWorld().getBlockAt(40, 64, 40).setType(Material.DIRT);

        console("lederprotections repair missing-stones confirm");

        assertEquals(Material.COAL_ORE, host.getWorld().getBlockAt(2, 64, 2).getType());
        assertEquals(Material.DIRT, host.getWorld().getBlockAt(40, 64, 40).getType());
        assertTrue(received("CONSOLE", "colocadas: 1, omitidas: 1"));
    }

    @Test
    void repairWithoutAValidActionOrModeChangesNothing() {
        ProtectionRecord record = placeStone(join("Alice", false), "small", 2, 64, 2);
        plugin.getProtectionRepository().deleteProtection(record.id());

        console("lederprotections repair");
        assertTrue(received("CONSOLE", "Uso: /lederprotections repair <index|"));
        console("lederprotections repair everything");
        assertTrue(received("CONSOLE", "Reparación desconocida: everything."));
        // orphan-regions with no mode and orphans with mode now both print the orphan usage,
        // counted on colour-stripped lines as 2, and the orphaned region survives.
        console("lederprotections repair orphan-regions");
        console("lederprotections repair orphans now");
        assertEquals(2, output.stream().filter(line -> plain(line).contains("repair orphan-regions <check|confirm>")).count());
        assertTrue(regions().hasRegion(record.worldGuardRegion()), "nothing is deleted without confirm");
        console("lederprotections repair missing-stones yes");
        assertTrue(received("CONSOLE", "Uso: /lederprotections repair missing-stones <check|confirm>"));
    }
}
