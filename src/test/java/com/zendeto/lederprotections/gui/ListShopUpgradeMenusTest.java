/*
 * Drives the list, the admin browser, the upgrade confirmation and the shop through simulated
 * clicks and ticks. It reads which menu is open from the top inventory's holder, then checks
 * balances, positions, stored records, regions and blocks. teleportCosts sets warm-up, cooldown
 * and cost in the config before the menus are used. In these menus slot 10 holds the first entry,
 * 53 the next-page arrow and 11 the confirm button.
 */
package com.zendeto.lederprotections.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sk89q.worldedit.math.BlockVector3;
import com.zendeto.lederprotections.PluginTestBase;
import com.zendeto.lederprotections.protection.ProtectionBounds;
import com.zendeto.lederprotections.protection.ProtectionRecord;

import java.util.Arrays;
import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Jobs 26, 27, 34 and 35: the protection list, the admin browser, the upgrade confirmation and the shop. */
class ListShopUpgradeMenusTest extends PluginTestBase {

    @Test
    void protectionListTeleportsAfterTheWarmUpChargesAndThenHoldsTheCooldown() {
        // Warm-up 2 seconds is 40 ticks: after 39 the owner is still in place, and the 40th
        // teleports to one block above the stone's centre and takes the 25 cost, 100 to 75.
        teleportCosts(25.0);
        Player owner = join("Owner", false);
        placeStone(owner, "small", 20, 64, 20);
        host.deposit(owner, 100);

        command(owner, "lederprotections list");
        assertEquals(Material.COAL_ORE, item(owner, 10).getType());
        click(owner, 10);
        host.tick(39);
        assertAt(owner, 0.5, 64, 0.5);
        host.tick(1);

        assertAt(owner, 20.5, 65, 20.5);
        assertEquals(75.0, host.balance(owner));
        assertNull(owner.getOpenInventory());
        // A second try within the 60-second cooldown charges nothing even after 40 more ticks and
        // reports the cooldown.
        command(owner, "lederprotections list");
        click(owner, 10);
        host.tick(40);
        assertEquals(75.0, host.balance(owner));
        assertTrue(received("Owner", "para volver a teletransportarte"));
    }

    @Test
    void protectionListPagesTogglesNoticesAndOpensAProtectionsMenu() {
        Player owner = join("Owner", false);
        // 29 stones fill one 28-entry page and put one on page two, where slot 11 is a filler
        // pane; slot 45 goes back to page one, whose slot 37 is filled.
        placeMany(owner, 29, -50);

        command(owner, "lederprotections list");
        assertEquals(Material.ARROW, item(owner, 53).getType());
        click(owner, 53);
        assertEquals(Material.COAL_ORE, item(owner, 10).getType());
        assertEquals(Material.LIGHT_GRAY_STAINED_GLASS_PANE, item(owner, 11).getType());
        click(owner, 45);
        assertEquals(Material.COAL_ORE, item(owner, 37).getType());

        boolean notices = plugin.getPlayerPreferenceService().isEntryExitActionBarEnabled(owner.getUniqueId());
        click(owner, 50);
        assertEquals(!notices, plugin.getPlayerPreferenceService().isEntryExitActionBarEnabled(owner.getUniqueId()));
        host.click(owner, 10, ClickType.RIGHT);
        assertEquals("main", menu(owner));
    }

    @Test
    void aTeleportWarmUpIsCancelledByMovingAndATeleportIsRefusedWithoutMoney() {
        teleportCosts(25.0);
        Player owner = join("Owner", false);
        Player poor = join("Poor", false);
        ProtectionRecord record = placeStone(owner, "small", 20, 64, 20);
        command(owner, "lederprotections member add " + record.id() + " Poor");
        host.deposit(owner, 30);
        host.deposit(poor, 10);

        command(owner, "lederprotections list");
        click(owner, 10);
        // The owner moves during the warm-up, which cancels it without charge; Poor, a member with
        // 10 against a cost of 25, is refused and stays put.
        host.move(owner, 1, 64, 0);
        command(poor, "lederprotections list");
        click(poor, 10);
        host.tick(40);

        assertAt(owner, 1, 64, 0);
        assertEquals(30.0, host.balance(owner));
        assertTrue(received("Owner", "Teletransporte cancelado: te moviste."));
        assertAt(poor, 0.5, 64, 0.5);
        assertEquals(10.0, host.balance(poor));
        assertTrue(received("Poor", "para teletransportarte."));
    }

    @Test
    void adminListSortsFiltersPagesAndTeleports() {
        Player ann = join("Ann", false);
        Player bob = join("Bob", false);
        Player root = join("Root", true);
        placeMany(ann, 28, -50);
        placeStone(bob, "medium", 60, 64, 60);

        command(root, "lederprotections admin");
        // Ann's 28 small coal-ore stones come first by owner, so Bob's medium iron-ore stone opens
        // page two; sorting by name with slot 47 puts it first.
        assertEquals(Material.COAL_ORE, item(root, 10).getType(), "Ann's come first by owner");
        click(root, 53);
        assertEquals(Material.IRON_ORE, item(root, 10).getType());
        click(root, 47);
        assertEquals(Material.IRON_ORE, item(root, 10).getType(), "by name, medium comes before small");
        assertEquals(ProtectionAdminListGui.SortMode.NAME, view(root).sortMode());

        // Filtering to Ann leaves 28, one page with no arrow, and slot 50 brings the arrow back.
        // Filtered to Bob, slot 10 is his stone, and the click teleports above it with no tick in
        // between.
        command(root, "lederprotections admin owner:ann");
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, item(root, 53).getType(), "28 fit on one page");
        click(root, 50);
        assertEquals(Material.ARROW, item(root, 53).getType());
        command(root, "lederprotections admin owner:bob");
        click(root, 10);

        assertAt(root, 60.5, 65, 60.5);
    }

    @Test
    void browsingAdminsTeleportButOnlyFullAdminsOpenAProtectionsMenu() {
        Player owner = join("Owner", false);
        // With only lederprotections.admin.protections the viewer may teleport from the browser,
        // but the right click is refused and the browser stays open.
        Player viewer = join("Viewer", false, "lederprotections.admin.protections");
        placeStone(owner, "small", 20, 64, 20);

        command(viewer, "lederprotections admin");
        host.click(viewer, 10, ClickType.RIGHT);
        assertEquals("admin-protection-list", menu(viewer));
        assertTrue(received("Viewer", "No tienes permiso para hacer eso."));
        click(viewer, 10);
        assertAt(viewer, 20.5, 65, 20.5);
    }

    @Test
    void upgradeConfirmationPaysAndGrowsTheProtection() {
        Player owner = join("Owner", false);
        ProtectionRecord record = placeStone(owner, "small", 2, 64, 2);
        host.deposit(owner, 200);
        // Upgrading small to medium at (2, 64, 2) grows x and z from -3..7 to -8..12 and y to
        // -64..319; the region follows, the block turns to iron ore, and 200 minus 150 leaves 50.
        openManagement(owner, 2);
        click(owner, 22);
        assertEquals("upgrade-confirm", menu(owner));

        click(owner, 11);

        ProtectionRecord upgraded = stored(record);
        assertEquals("medium", upgraded.typeId());
        assertEquals(new ProtectionBounds("world", -8, -64, -8, 12, 319, 12), upgraded.bounds());
        assertEquals(BlockVector3.at(-8, -64, -8), region(record).getMinimumPoint());
        assertEquals(BlockVector3.at(12, 319, 12), region(record).getMaximumPoint());
        assertEquals(Material.IRON_ORE, host.getWorld().getBlockAt(2, 64, 2).getType());
        assertEquals(50.0, host.balance(owner));
        assertEquals("protection-management", menu(owner));
    }

    @Test
    void upgradesAreRefusedWithoutMoneyOnOverlapAtTheLargestTypeAndAfterRemoval() {
        Player poor = join("Poor", false);
        ProtectionRecord small = placeStone(poor, "small", 2, 64, 2);
        host.deposit(poor, 100);
        openManagement(poor, 2);
        // With 100 against the 150 cost the upgrade is refused and type, region, block and balance
        // are unchanged.
        click(poor, 22, 11);
        assertEquals("small", stored(small).typeId());
        assertEquals(BlockVector3.at(-3, -64, -3), region(small).getMinimumPoint());
        assertEquals(Material.COAL_ORE, host.getWorld().getBlockAt(2, 64, 2).getType());
        assertEquals(100.0, host.balance(poor));
        assertTrue(received("Poor", "para mejorar."));

        Player neighbour = join("Neighbour", false);
        // The neighbour's small box spans z 11..21 and the medium box would reach z 12, so the
        // upgrade is refused before any confirmation opens.
        placeStone(neighbour, "small", 2, 64, 16);
        openManagement(poor, 2);
        click(poor, 22);
        assertEquals("protection-management", menu(poor));
        assertTrue(received("Poor", "chocaría con otra"));

        Player rich = join("Rich", false);
        // At the large type the upgrade slot shows a grey dye and clicking it keeps the management
        // menu.
        placeStone(rich, "large", 60, 64, 60);
        host.rightClick(rich, 60, 64, 60);
        click(rich, 15);
        assertEquals(Material.GRAY_DYE, item(rich, 22).getType());
        click(rich, 22);
        assertEquals("protection-management", menu(rich));

        Player leaver = join("Leaver", false);
        placeStone(leaver, "small", -40, 64, -40);
        host.deposit(leaver, 200);
        host.rightClick(leaver, -40, 64, -40);
        // The stone is broken while the confirmation is open, so confirming finds no protection
        // and charges nothing.
        click(leaver, 15, 22);
        assertTrue(host.breakBlock(leaver, -40, 64, -40));
        click(leaver, 11);
        assertEquals(200.0, host.balance(leaver));
        assertTrue(received("Leaver", "ya no existe"));
    }

    @Test
    void shopFromTheListSellsAStoneForVaultMoney() {
        Player buyer = join("Buyer", false);
        host.deposit(buyer, 150);
        command(buyer, "lederprotections list");
        // Slot 48 of the list opens the shop; the first stone costs 100 (150 to 50) and the menu
        // closes after the sale.
        click(buyer, 48);
        assertEquals("shop-main", menu(buyer));

        click(buyer, 10);
        assertEquals("shop-confirm", menu(buyer));
        click(buyer, 11);

        assertEquals(50.0, host.balance(buyer));
        assertEquals(1, stones(buyer, "small"));
        assertNull(buyer.getOpenInventory());
    }

    @Test
    void shopRefusesWithoutMoneyOrRoomAndChargesNothing() {
        Player poor = join("Poor", false);
        host.deposit(poor, 50);
        command(poor, "lederprotections shop");
        // With 50 the same purchase is refused; a full inventory, 36 slots of dirt, is refused too
        // and all 1000 is kept.
        click(poor, 10, 11);
        assertEquals(50.0, host.balance(poor));
        assertEquals(0, stones(poor, "small"));
        assertTrue(received("Poor", "Necesitas"));

        Player full = join("Full", false);
        host.deposit(full, 1000);
        for (int slot = 0; slot < 36; slot++) {
            full.getInventory().setItem(slot, new ItemStack(Material.DIRT, 64));
        }
        command(full, "lederprotections shop");
        click(full, 12, 11);
        assertEquals(1000.0, host.balance(full));
        assertTrue(received("Full", "Tu inventario está lleno."));
    }

    /** Places small stones 12 blocks apart in rows of 15 from x = -90, starting at row z. */
    private void placeMany(Player owner, int count, int z) {
        for (int index = 0; index < count; index++) {
            // Small boxes are 11 blocks wide, so 12 between centres keeps neighbours apart; a row
            // runs x from -90 to 78.
            placeStone(owner, "small", -90 + (index % 15) * 12, 64, z + (index / 15) * 12);
        }
    }

    private void teleportCosts(double cost) {
        plugin.getConfig().set("teleport.warmup-seconds", 2);
        plugin.getConfig().set("teleport.cooldown-seconds", 60);
        plugin.getConfig().set("teleport.cost", cost);
    }

    /**
     * Right-clicks the stone at (x, 64, 2), then slot 15 of the menu that opens leads to
     * protection-management.
     */
    private void openManagement(Player player, int x) {
        host.rightClick(player, x, 64, 2);
        click(player, 15);
    }

    /**
     * Shop menus use their own holder type, so it is tested first; any other menu is read as a
     * ProtectionGuiHolder.
     */
    private String menu(Player player) {
        InventoryHolder holder = player.getOpenInventory().getTopInventory().getHolder();
        return holder instanceof ProtectionShopGuiHolder shop ? shop.getGuiId() : ((ProtectionGuiHolder) holder).getGuiId();
    }

    private ProtectionAdminListGui.AdminListView view(Player player) {
        return plugin.getProtectionAdminListGui()
                .getView((ProtectionGuiHolder) player.getOpenInventory().getTopInventory().getHolder());
    }

    /**
     * Sums stack sizes rather than counting stacks; calling equals on typeId makes a null type id
     * from the factory compare as unequal.
     */
    private long stones(Player player, String typeId) {
        return Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull)
                .filter(stack -> typeId.equals(plugin.getProtectionStoneItemFactory().getProtectionTypeId(stack)))
                .mapToInt(ItemStack::getAmount).sum();
    }

    private void assertAt(Player player, double x, double y, double z) {
        Location location = player.getLocation();
        // The three coordinates are compared as one string so a failure shows all of them; y is a
        // double parameter, so an argument of 65 prints as 65.0, matching getY.
        assertEquals(x + " " + y + " " + z, location.getX() + " " + location.getY() + " " + location.getZ());
    }
}
