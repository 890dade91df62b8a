/*
 * Tests the rules that stone handling rests on: global and per-type creation limits, overlap
 * checks, role resolution, per-role action rules, bounds, upgrade pricing and config validation.
 * beforeBoot writes a config.yml before the plug-in starts. It gives members a profile that allows
 * by default but denies chest-open, and it maps permission nodes to limit overrides. Tests call
 * the plug-in's services directly, or place stones through the host and read the chat. Several
 * tests change config values while running and expect the services to apply them without a
 * restart.
 */
package com.zendeto.lederprotections.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeto.lederprotections.PluginTestBase;
import com.zendeto.lederprotections.protection.ProtectionBounds;
import com.zendeto.lederprotections.protection.ProtectionLimitService;
import com.zendeto.lederprotections.protection.ProtectionRecord;
import com.zendeto.lederprotections.protection.ProtectionType;
import com.zendeto.lederprotections.protection.ProtectionUpgradeService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: limits, overlaps, roles, rule states, bounds, upgrade costs, config validation. */
class ProtectionRulesCoreTest extends PluginTestBase {

    /**
     * Writing config.yml ahead of boot makes the plug-in load these member rules and limit
     * overrides, and later assertions depend on them.
     */
    @Override
    protected void beforeBoot(File dataFolder) throws IOException {
        Files.createDirectories(dataFolder.toPath());
        Files.writeString(dataFolder.toPath().resolve("config.yml"),
                "rules:\n  profiles:\n    member:\n      default: allow\n      actions:\n        chest-open: deny\n"
                        + "limits:\n  global:\n    permission-overrides:\n      group.vip: 3\n"
                        + "  per-type:\n    permission-overrides:\n      small:\n        group.builder.small: 3\n");
    }

    @Test
    void globalLimitRefusesAtTheCapAndPermissionNodesRaiseOrLiftIt() {
        plugin.getConfig().set("limits.global.max-protections", 1);
        ProtectionLimitService limits = plugin.getProtectionLimitService();
        Player ana = join("ana", false);
        placeStone(ana, "small", 0, 64, 30);

        holdStone(ana, "small");
        // With a cap of 1 and one stone already owned, this second placement at 30,64,30 is
        // refused.
        assertFalse(host.place(ana, 30, 64, 30));
        assertTrue(received("ana", "Alcanzaste tu límite de protecciones"));

        // The node lederprotections.limit.2 raises the cap to 2, so the stone is placed, and with
        // two owned the service refuses a third.
        ana.setPermission("lederprotections.limit.2", true);
        placeStone(ana, "small", 30, 64, 30);
        assertFalse(limits.canCreateProtection(ana, type("small")).allowed());

        // group.vip reaches 3 only through the permission-overrides section written in beforeBoot,
        // and no console warning may name that section.
        ana.setPermission("group.vip", true);
        assertEquals(3, limits.resolveGlobalLimit(ana));
        assertFalse(received("CONSOLE", "permission-overrides"));

        // The unlimited node resolves to -1, which means no cap, so creation is allowed again.
        ana.setPermission("lederprotections.limit.unlimited", true);
        assertEquals(-1, limits.resolveGlobalLimit(ana));
        assertTrue(limits.canCreateProtection(ana, type("small")).allowed());
    }

    @Test
    void perTypeLimitCountsOnlyItsTypeTakesOverridesAndAdminsBypassIt() {
        // With stone-based limits off, default-max-protections supplies the per-type cap of 1.
        plugin.getConfig().set("limits.per-type.use-stones-max-protections", false);
        plugin.getConfig().set("limits.per-type.default-max-protections", 1);
        ProtectionLimitService limits = plugin.getProtectionLimitService();
        Player ana = join("ana", false);
        Player boss = join("boss", false, "lederprotections.admin");
        placeStone(ana, "small", 0, 64, 30);
        // Stones at x=0 and x=30 cover -5..5 and 25..35, so they do not overlap.
        placeStone(boss, "small", 30, 64, 30);

        assertEquals("messages.protection.limit-reached", limits.canCreateProtection(ana, type("small")).messagePath());
        // Medium has no protections counted for ana, because the per-type count looks only at its
        // own type.
        assertTrue(limits.canCreateProtection(ana, type("medium")).allowed());
        // boss holds lederprotections.admin and passes while admin-bypass is on; turning it off
        // applies the cap of 1 to boss too.
        assertTrue(limits.canCreateProtection(boss, type("small")).allowed());
        plugin.getConfig().set("limits.admin-bypass", false);
        assertFalse(limits.canCreateProtection(boss, type("small")).allowed());

        // group.builder.small raises only the small-type cap, from 1 to 3.
        ana.setPermission("group.builder.small", true);
        assertEquals(3, limits.resolveTypeLimit(ana, type("small")));
        assertTrue(limits.canCreateProtection(ana, type("small")).allowed());
    }

    @Test
    void stonesMayTouchButNotOverlapAndOtherWorldsAreApart() {
        Player ana = join("ana", false);
        placeStone(ana, "small", 0, 64, 20);
        // x=0 covers -5..5 and x=11 covers 6..16, so the two areas touch without sharing a block
        // and both are accepted.
        placeStone(ana, "small", 11, 64, 20);

        holdStone(ana, "small");
        // A stone at z=30 covers z 25..35, and the stone at z=20 covers 15..25, so because edges
        // are inclusive they share the row at z=25 and the placement is refused.
        assertFalse(host.place(ana, 0, 64, 30));
        assertTrue(received("ana", "Esta protección se superpone con otra."));

        // After the teleport the placement happens in the nether, so the same coordinates as the
        // first stone are accepted there.
        World nether = host.getServer().createWorld("nether");
        ana.teleport(new Location(nether, 0, 64, 0));
        assertTrue(host.place(ana, 0, 64, 20));
        assertEquals(3, plugin.getProtectionRepository().findAll().size());
    }

    @Test
    void rolesResolveForEveryKindOfPlayerWithAdminBypassFirst() {
        Player ana = join("ana", false);
        Player bob = join("bob", false);
        Player cid = join("cid", false);
        Player dan = join("dan", false);
        Player eve = join("eve", false);
        Player boss = join("boss", true);
        // The role lists are added to the returned record, which goes straight to resolveRole
        // without being stored.
        ProtectionRecord record = placeStone(ana, "small", 3, 64, 0)
                .withCoOwner(bob.getUniqueId(), "bob")
                .withMember(cid.getUniqueId(), "cid")
                .withBlockedPlayer(eve.getUniqueId(), "eve")
                .withBlockedPlayer(boss.getUniqueId(), "boss");
        ProtectionRuleService rules = plugin.getProtectionRuleService();

        // boss is both blocked and the only player joined with true, so ADMIN here shows that the
        // admin check comes before the blocked list.
        assertEquals(List.of(ProtectionRole.OWNER, ProtectionRole.CO_OWNER, ProtectionRole.MEMBER,
                        ProtectionRole.VISITOR, ProtectionRole.BLOCKED, ProtectionRole.ADMIN),
                Stream.of(ana, bob, cid, dan, eve, boss).map(player -> rules.resolveRole(player, record)).toList());
    }

    @Test
    void ruleStatesTakeOverridesFirstAndFallBackToTheProfile() {
        Player ana = join("ana", false);
        Player cid = join("cid", false);
        Player dan = join("dan", false);
        ProtectionRecord record = placeStone(ana, "small", 3, 64, 0).withMember(cid.getUniqueId(), "cid");
        ProtectionRuleService rules = plugin.getProtectionRuleService();

        // Without overrides, each role falls back to its profile: members break but are denied
        // chests, and visitors may not break.
        assertTrue(rules.can(ana, record, ProtectionAction.CHEST_OPEN));
        assertTrue(rules.can(cid, record, ProtectionAction.BLOCK_BREAK));
        assertFalse(rules.can(cid, record, ProtectionAction.CHEST_OPEN));
        assertFalse(rules.can(dan, record, ProtectionAction.BLOCK_BREAK));

        // An override replaces the profile for one role and one action, in either direction.
        ProtectionRecord open = record
                .withRuleOverride(ProtectionRole.MEMBER, ProtectionAction.CHEST_OPEN, ProtectionRuleState.ALLOW)
                .withRuleOverride(ProtectionRole.VISITOR, ProtectionAction.BLOCK_BREAK, ProtectionRuleState.ALLOW)
                .withRuleOverride(ProtectionRole.MEMBER, ProtectionAction.BLOCK_BREAK, ProtectionRuleState.DENY);
        assertTrue(rules.can(cid, open, ProtectionAction.CHEST_OPEN));
        assertTrue(rules.can(dan, open, ProtectionAction.BLOCK_BREAK));
        assertFalse(rules.can(cid, open, ProtectionAction.BLOCK_BREAK));

        // Setting DEFAULT removes the override, so the member falls back to the profile's
        // chest-open deny.
        ProtectionRecord reset = open.withRuleOverride(ProtectionRole.MEMBER, ProtectionAction.CHEST_OPEN,
                ProtectionRuleState.DEFAULT);
        assertFalse(rules.can(cid, reset, ProtectionAction.CHEST_OPEN));
    }

    @Test
    void boundsSpanTheRadiusAndTheWholeWorldHeightInclusiveAtTheEdges() {
        Player ana = join("ana", false);
        ProtectionRecord record = placeStone(ana, "small", 3, 64, 0);

        // A stone at x=3, z=0 with radius 5 gives x -2..8 and z -5..5, plus the full height
        // -64..319.
        assertEquals(new ProtectionBounds("world", -2, -64, -5, 8, 319, 5), record.bounds());
        assertTrue(protectedAt(-2, -64, -5));
        assertTrue(protectedAt(8, 319, 5));
        // Each of these points lies one block outside an edge: x=9, x=-3 and z=6.
        assertFalse(protectedAt(9, 64, 0));
        assertFalse(protectedAt(-3, 64, 0));
        assertFalse(protectedAt(3, 64, 6));
    }

    @Test
    void upgradeCostsThePriceDifferenceOrFullPriceAndIsRefusedWithoutMoneyOrNextType() {
        Player ana = join("ana", false);
        ProtectionRecord small = placeStone(ana, "small", 3, 64, 0);
        ProtectionUpgradeService upgrades = plugin.getProtectionUpgradeService();

        // The difference to the next type costs 150 and its full price is 250, so small itself is
        // priced at 100.
        assertEquals(150.0, upgrades.preview(ana, small).cost());
        plugin.getConfig().set("upgrades.use-price-difference", false);
        assertEquals(250.0, upgrades.preview(ana, small).cost());

        // A zero balance refuses the upgrade, and the stored record keeps its small type.
        assertEquals("messages.upgrade.not-enough-money", upgrades.upgrade(ana, small).messagePath());
        assertEquals("small", findAt(3, 64, 0).typeId());

        // Full price applies because price difference is now off, so a balance of 300 leaves 50.
        host.deposit(ana, 300);
        assertTrue(upgrades.upgrade(ana, small).success());
        assertEquals(50.0, host.balance(ana));
        assertEquals(Material.IRON_ORE, host.getWorld().getBlockAt(3, 64, 0).getType());
        // The width of 21 means the upgraded type's radius is 10.
        assertEquals(21, findAt(3, 64, 0).bounds().sizeX());

        ProtectionRecord large = placeStone(ana, "large", 60, 64, 60);
        // large has no next type, so even preview refuses it.
        assertEquals("messages.upgrade.not-upgradeable", upgrades.preview(ana, large).messagePath());
    }

    @Test
    void badConfigValueLogsAWarningNamingItsPathAndFallsBack() throws Exception {
        // A non-numeric cap is written and the plug-in restarted, so that validation runs on load.
        Files.writeString(new File(plugin.getDataFolder(), "config.yml").toPath(),
                "limits:\n  global:\n    max-protections: many\n");
        restart();

        assertTrue(received("CONSOLE", "[Config] limits.global.max-protections -> Debe ser un número entero"));
        // After the warning, the global limit falls back to -1, meaning no cap.
        assertEquals(-1, plugin.getProtectionLimitService().resolveGlobalLimit(join("ana", false)));
    }

    private ProtectionType type(String id) {
        return plugin.getProtectionTypeRegistry().getById(id).orElseThrow();
    }

    private void holdStone(Player player, String typeId) {
        host.hold(player, plugin.getProtectionStoneItemFactory().createItem(type(typeId), 1));
    }

    /**
     * Asks the lookup service about a point in the main world, independent of any player.
     */
    private boolean protectedAt(int x, int y, int z) {
        return plugin.getProtectionLookupService().isProtected(new Location(host.getWorld(), x, y, z));
    }
}
