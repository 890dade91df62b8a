/*
 * Drives stone handling the way a player would, through the booted test host: placing, breaking
 * and right-clicking protection stones, and firing physics events at them. Each test then checks
 * what that left behind: the protection record, its WorldGuard region, the saved protections.yml,
 * the audit log and the chat messages. The helpers join, placeStone, command, received and regions
 * come from PluginTestBase. assertRefused holds a stone, clears captured output, tries a placement
 * and checks that nothing changed. auditText waits for async tasks before reading every file in
 * the log folder.
 */
package com.zendeto.lederprotections.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.zendeto.lederprotections.PluginTestBase;
import com.zendeto.lederprotections.gui.ProtectionGuiHolder;
import com.zendeto.lederprotections.protection.ProtectionRecord;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Jobs 21-24: placing, breaking, right-clicking a stone and keeping it from physics. */
class StoneListenersTest extends PluginTestBase {

    @Test
    void placingAStoneCreatesTheProtectionItsRegionAndAnAuditLine() throws IOException {
        Player owner = join("Owner", false);
        ProtectionRecord record = placeStone(owner, "small", 10, 64, 10);

        assertEquals(owner.getUniqueId(), record.ownerUniqueId());
        assertEquals("small", record.typeId());
        assertEquals(Material.COAL_ORE, host.getWorld().getBlockAt(10, 64, 10).getType());
        ProtectedRegion region = regions().getRegion(record.worldGuardRegion());
        // A small stone at x=10, z=10 gives 5..15 on both axes, so its radius is 5, and the height
        // always spans the whole world from -64 to 319 whatever the stone's y.
        assertEquals(BlockVector3.at(5, -64, 5), region.getMinimumPoint());
        assertEquals(BlockVector3.at(15, 319, 15), region.getMaximumPoint());
        assertTrue(region.getOwners().getUniqueIds().contains(owner.getUniqueId()));
        // The repository file is read without waiting on async tasks, so the save is expected to
        // have finished during placement, unlike the audit log.
        assertTrue(Files.readString(folder.toPath().resolve("LederProtections/protections.yml")).contains(record.id()));
        // auditText is called twice here, and each call waits for async tasks and reads the logs
        // again.
        assertTrue(auditText().contains("action=protection-create") && auditText().contains(record.id()));
        assertTrue(received("Owner", "Protección creada"));
    }

    @Test
    void overlappingStonesAreRefusedAndTheBlockIsNotPlaced() {
        Player owner = join("Owner", false);
        Player other = join("Other", false);
        placeStone(owner, "small", 10, 64, 10);

        // 5..15 is taken: a stone at x=20 would cover 15..25, one at x=21 covers 16..26.
        assertRefused(other, "small", 20, 64, 10, "se superpone");
        // At x=21 the stone covers 16..26 and shares no block with 5..15, so the same player is
        // accepted one block further out.
        placeStone(other, "small", 21, 64, 10);

        // A WorldGuard region that is not a protection also counts.
        regions().addRegion(new ProtectedCuboidRegion("spawn", BlockVector3.at(-60, 0, -60), BlockVector3.at(-50, 100, -50)));
        // A stone at x=-62, z=-62 covers -67..-57 on both axes, which reaches into the spawn
        // region's -60..-50 box.
        assertRefused(other, "small", -62, 64, -62, "se superpone");
    }

    @Test
    void limitsAndAllowedWorldsRefuseTheStone() {
        plugin.getConfig().set("limits.global.max-protections", 1);
        Player owner = join("Owner", false);
        // The permission node raises only this player's global cap to 2, so both of Raised's
        // placements succeed while Owner's second stone is refused.
        Player raised = join("Raised", false, "lederprotections.limit.global.2");
        placeStone(owner, "small", 10, 64, 10);
        assertRefused(owner, "small", 40, 64, 40, "límite");
        placeStone(raised, "small", -20, 64, -20);
        placeStone(raised, "small", -40, 64, -40);

        // A value of -1 lifts the cap, so the refusal that follows can only come from the
        // allowed-worlds list.
        plugin.getConfig().set("limits.global.max-protections", -1);
        plugin.getConfig().set("worlds.allowed", List.of("other_world"));
        assertRefused(owner, "small", 40, 64, 40, "este mundo");
    }

    @Test
    void breakingAStoneRemovesTheProtectionAndGivesTheStoneBack() throws IOException {
        Player owner = join("Owner", false);
        ProtectionRecord record = placeStone(owner, "small", 10, 64, 10);

        assertTrue(host.breakBlock(owner, 10, 64, 10));

        assertTrue(plugin.getProtectionRepository().findById(record.id()).isEmpty());
        assertFalse(regions().hasRegion(record.worldGuardRegion()));
        assertTrue(plugin.getProtectionLookupService().findProtectionAt(host.getWorld(), 10, 64, 10).isEmpty());
        // The stone comes back in the first slot as an item the factory still recognises as the
        // small type.
        ItemStack given = owner.getInventory().getItem(0);
        assertEquals("small", plugin.getProtectionStoneItemFactory().getProtectionTypeId(given));
        assertTrue(host.getWorld().getEntities().stream().noneMatch(Item.class::isInstance), "no plain ore drop");
        assertTrue(auditText().contains("action=protection-delete"));
    }

    @Test
    void onlyTheOwnerMayBreakTheStoneEvenWhereMembersMayBreakBlocks() {
        Player owner = join("Owner", false);
        Player member = join("Member", false);
        ProtectionRecord record = placeStone(owner, "small", 0, 64, 2);
        command(owner, "lederprotections member add Member");

        // 1,63,1 lies inside the stone's -5..5 by -3..7 area but is not the stone, which shows
        // that the member's general break right does not extend to the stone block.
        assertTrue(host.breakBlock(member, 1, 63, 1), "members may break blocks");
        assertFalse(host.breakBlock(member, 0, 64, 2));
        assertEquals(Material.COAL_ORE, host.getWorld().getBlockAt(0, 64, 2).getType());
        assertTrue(regions().hasRegion(record.worldGuardRegion()));
        assertTrue(received("Member", "Solo el dueño"));
    }

    @Test
    void rightClickingAStoneOpensItsMainMenuForTheOwnerOnly() {
        Player owner = join("Owner", false);
        Player member = join("Member", false);
        ProtectionRecord record = placeStone(owner, "small", 0, 64, 2);
        command(owner, "lederprotections member add Member");

        // The interaction event is cancelled for owner and member alike; only the owner gets a
        // menu.
        assertTrue(host.rightClick(owner, 0, 64, 2).isCancelled());
        // The top inventory's holder ties the open menu to the record it was opened for.
        ProtectionGuiHolder holder = (ProtectionGuiHolder) owner.getOpenInventory().getTopInventory().getHolder();
        assertTrue(holder.isGui("main"));
        assertEquals(record.id(), holder.getProtectionRecord().id());

        assertTrue(host.rightClick(member, 0, 64, 2).isCancelled());
        assertNull(member.getOpenInventory());
        assertTrue(received("Member", "No tienes acceso"));
    }

    @Test
    void physicsCannotChangeAPlacedStone() {
        Player owner = join("Owner", false);
        placeStone(owner, "small", 10, 64, 10);

        // The physics events are built and fired directly, so the test isolates the listener's
        // decision to cancel them.
        BlockPhysicsEvent onStone = new BlockPhysicsEvent(host.getWorld().getBlockAt(10, 64, 10), Material.AIR);
        // 11,63,10 is inside the protected area but is not the stone, so the cancel is expected
        // only on the stone block itself.
        BlockPhysicsEvent beside = new BlockPhysicsEvent(host.getWorld().getBlockAt(11, 63, 10), Material.AIR);
        Bukkit.getPluginManager().callEvent(onStone);
        Bukkit.getPluginManager().callEvent(beside);

        assertTrue(onStone.isCancelled());
        assertFalse(beside.isCancelled());
    }

    /**
     * Tries a placement that must fail, then checks that no block, no record and no lost item
     * resulted, and that the player got the message.
     */
    private void assertRefused(Player player, String typeId, int x, int y, int z, String message) {
        host.hold(player, plugin.getProtectionStoneItemFactory()
                .createItem(plugin.getProtectionTypeRegistry().getById(typeId).orElseThrow(), 1));
        // Clearing the output first means received sees only the messages from this placement
        // attempt.
        output.clear();
        assertFalse(host.place(player, x, y, z));
        assertTrue(host.getWorld().getBlockAt(x, y, z).getType().isAir());
        assertTrue(plugin.getProtectionRepository().findByStoneLocation(host.getWorld().getBlockAt(x, y, z).getLocation()).isEmpty());
        // An amount still at 1 means the refused placement did not use up the stone.
        assertEquals(1, player.getInventory().getItemInMainHand().getAmount(), "the stone stays in the hand");
        assertTrue(received(player.getName(), message), output.toString());
    }

    private String auditText() throws IOException {
        // Audit lines are written by async tasks; reading before they finish could miss the newest
        // line.
        host.getServer().getScheduler().awaitAsyncTasks();
        StringBuilder text = new StringBuilder();
        // Joins the text of every file in the logs folder, so the caller need not know the log
        // file's name.
        try (Stream<Path> files = Files.list(folder.toPath().resolve("LederProtections/logs"))) {
            for (Path file : files.toList()) {
                text.append(Files.readString(file));
            }
        }
        return text.toString();
    }
}
