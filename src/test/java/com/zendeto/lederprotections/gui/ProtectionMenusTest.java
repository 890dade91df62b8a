/*
 * Drives the protection's chest menus with simulated right-clicks on a placed stone and inventory
 * clicks. After each click it checks the open menu's id, item types and lore, the stored record
 * and the WorldGuard region. Every test places a small stone at 2, 64, 2, so its area runs x and z
 * from -3 to 7, which the main menu reports as 11 x 384 x 11. The helpers at the end read the open
 * menu's id from its ProtectionGuiHolder, join an item's lore, and read one visitor override.
 * openManagement is the usual way in, through the stone and then main slot 15. Clicks are expected
 * to act on the record as stored, so changes made by commands while a menu is open must survive
 * them.
 */
package com.zendeto.lederprotections.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.zendeto.lederprotections.PluginTestBase;
import com.zendeto.lederprotections.protection.ProtectionRecord;
import com.zendeto.lederprotections.rule.ProtectionAction;
import com.zendeto.lederprotections.rule.ProtectionRole;
import com.zendeto.lederprotections.rule.ProtectionRuleState;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Jobs 25 and 28-33: the protection's own menus, driven by clicks from a right-click on its stone. */
class ProtectionMenusTest extends PluginTestBase {

    @Test
    void mainMenuShowsInfoAndAreaAndLeadsToManagementTheListAndClose() {
        Player owner = join("Owner", false);
        ProtectionRecord record = placeStone(owner, "small", 2, 64, 2);

        host.rightClick(owner, 2, 64, 2);
        assertEquals("main", menu(owner));
        assertTrue(lore(owner, ProtectionMainGui.SLOT_INFO).contains(record.id()));
        // The area lore must hold both the stone's coordinates and its size. The size is 11 wide
        // because a small stone reaches 5 blocks each way: 2 - 5 = -3 up to 2 + 5 = 7.
        assertTrue(lore(owner, ProtectionMainGui.SLOT_AREA).contains("2, 64, 2")
                && lore(owner, ProtectionMainGui.SLOT_AREA).contains("11 x 384 x 11"));
        // Main slot 15 opens management, whose slot 31 returns to the main menu; main slot 22
        // opens the list of protections.
        click(owner, 15);
        assertEquals("protection-management", menu(owner));
        click(owner, 31);
        assertEquals("main", menu(owner));
        click(owner, 22);
        assertEquals("protection-list", menu(owner));
        // The list is left by reopening the main menu from the stone, because slot 26 of the main
        // menu is the close button under test.
        host.rightClick(owner, 2, 64, 2);
        click(owner, 26);
        // The host reports no open inventory once the menu has closed.
        assertNull(owner.getOpenInventory());
    }

    @Test
    void managementMenuOpensEachOfItsMenusAndCloses() {
        Player owner = join("Owner", false);
        placeStone(owner, "small", 2, 64, 2);
        // The two arrays are paired by index: each management slot and the id of the menu it must
        // open.
        int[] slots = {10, 12, 14, 16, 20, 22};
        String[] menus = {"members-management", "rules-role", "coowner-settings", "blocked-management", "flags-menu",
                "upgrade-confirm"};

        for (int index = 0; index < slots.length; index++) {
            // Management is reopened before every click because each button leaves it for another
            // menu.
            openManagement(owner);
            click(owner, slots[index]);
            assertEquals(menus[index], menu(owner));
        }
        openManagement(owner);
        // Management slot 35 closes the menu.
        click(owner, 35);
        assertNull(owner.getOpenInventory());
    }

    @Test
    void membersMenuChangesRolesAndRemovesAfterConfirmation() {
        Player owner = join("Owner", false);
        Player bob = join("Bob", false);
        ProtectionRecord record = placeStone(owner, "small", 2, 64, 2);
        command(owner, "lederprotections member add Bob");
        openManagement(owner);
        // Slot 10 of management opens the member list; the next click on slot 10 hits the first
        // entry, the only member.
        click(owner, 10);

        // A left click on a member promotes them to co-owner. The region still lists them as a
        // member, so co-owners keep WorldGuard membership.
        click(owner, 10);
        assertTrue(stored(record).isCoOwner(bob.getUniqueId()) && !stored(record).isMember(bob.getUniqueId()));
        assertTrue(region(record).getMembers().getUniqueIds().contains(bob.getUniqueId()));
        // A right click on an entry asks for removal; in the confirmation menu slot 15 cancels and
        // slot 0 confirms.
        host.click(owner, 10, ClickType.RIGHT);
        assertEquals("member-remove-confirm", menu(owner));
        click(owner, 15);
        assertEquals("members-management", menu(owner));
        assertTrue(stored(record).isCoOwner(bob.getUniqueId()), "cancel keeps the co-owner");
        host.click(owner, 10, ClickType.RIGHT);
        click(owner, 0);

        // A confirmed removal clears both roles and the region membership, then returns to the
        // member list.
        assertFalse(stored(record).isCoOwner(bob.getUniqueId()) || stored(record).isMember(bob.getUniqueId()));
        assertFalse(region(record).getMembers().getUniqueIds().contains(bob.getUniqueId()));
        assertEquals("members-management", menu(owner));
        assertTrue(received("Owner", "Bob fue quitado de la protección."));
    }

    @Test
    void blockedMenuUnblocksAfterConfirmation() {
        Player owner = join("Owner", false);
        Player eve = join("Eve", false);
        ProtectionRecord record = placeStone(owner, "small", 2, 64, 2);
        command(owner, "lederprotections block add Eve");
        assertTrue(stored(record).isBlocked(eve.getUniqueId()));
        openManagement(owner);
        // Slot 16 of management opens the blocked list.
        click(owner, 16);

        // Slot 10 holds the blocked player's entry.
        click(owner, 10);
        assertEquals("blocked-management", menu(owner), "entries react to right clicks only");
        host.click(owner, 10, ClickType.RIGHT);
        assertEquals("blocked-remove-confirm", menu(owner));
        click(owner, 0);

        assertFalse(stored(record).isBlocked(eve.getUniqueId()));
        assertEquals("blocked-management", menu(owner));
        // Once the only entry is gone, slot 10 shows the filler pane.
        assertEquals(Material.LIGHT_GRAY_STAINED_GLASS_PANE, item(owner, 10).getType());
    }

    @Test
    void coOwnerSettingsAreToggledAndSaved() throws Exception {
        Player owner = join("Owner", false);
        ProtectionRecord record = placeStone(owner, "small", 2, 64, 2);
        openManagement(owner);
        // Slot 14 of management opens the co-owner settings.
        click(owner, 14);

        // Slot 11 toggles flag editing, which starts off; its icon becomes a redstone torch while
        // it is on.
        click(owner, 11);
        assertTrue(stored(record).coOwnerSettings().canEditFlags());
        assertFalse(stored(record).coOwnerSettings().canManageMembers());
        assertEquals(Material.REDSTONE_TORCH, item(owner, 11).getType());
        // Slot 15 turns member management on and slot 11 turns flag editing back off. The restart
        // then shows that both values were saved rather than held only in memory.
        click(owner, 15);
        click(owner, 11);

        restart();
        assertFalse(stored(record).coOwnerSettings().canEditFlags());
        assertTrue(stored(record).coOwnerSettings().canManageMembers());
    }

    @Test
    void roleRulesCycleThroughAllowDenyDefaultAndResetAfterConfirmation() {
        Player owner = join("Owner", false);
        ProtectionRecord record = placeStone(owner, "small", 2, 64, 2);
        openManagement(owner);
        // Slot 12 opens the role list and slot 10 picks the visitor role, which is the role the
        // rule helper reads.
        click(owner, 12, 10);
        assertEquals("rules-action", menu(owner));

        // Slot 10 here is the block-break rule, and each click moves it one step: allow, then
        // deny, then back to no override.
        click(owner, 10);
        assertEquals(ProtectionRuleState.ALLOW, rule(record, ProtectionAction.BLOCK_BREAK));
        click(owner, 10);
        assertEquals(ProtectionRuleState.DENY, rule(record, ProtectionAction.BLOCK_BREAK));
        click(owner, 10);
        assertFalse(stored(record).ruleOverrides().hasOverridesForRole(ProtectionRole.VISITOR), "default drops it");

        // Slot 45 is the reset button. Without overrides it skips its confirmation and sends a
        // message instead.
        click(owner, 45);
        assertEquals("rules-action", menu(owner), "nothing to reset yet");
        assertTrue(received("Owner", "no tiene reglas propias"));
        // Slots 10 and 11 set overrides, so the reset has something to remove and must pass
        // through its confirmation, where slot 0 confirms.
        click(owner, 10, 11);
        click(owner, 45);
        assertEquals("rules-reset-confirm", menu(owner));
        click(owner, 0);
        assertFalse(stored(record).ruleOverrides().hasOverridesForRole(ProtectionRole.VISITOR));
        assertEquals("rules-action", menu(owner));
    }

    /** Issue 7: main menu, management, flag profiles, a profile, a flag. */
    @Test
    void flagProfilesToggleTheRegionsFlag() {
        Player owner = join("Owner", false);
        ProtectionRecord record = placeStone(owner, "small", 2, 64, 2);
        openManagement(owner);
        // Flag profiles open from management, and slot 11 there opens one profile's flag list.
        click(owner, ProtectionManagementGui.SLOT_FLAG_PROFILES);
        assertEquals("flags-menu", menu(owner));
        click(owner, 11);
        assertEquals("flags-profile", menu(owner));

        // Slot 12 holds fire spread and slot 10 holds TNT. The lime dye marks the fire spread flag
        // as now allowed.
        click(owner, 12);
        assertEquals(StateFlag.State.ALLOW, region(record).getFlag(Flags.FIRE_SPREAD));
        assertEquals(Material.LIME_DYE, item(owner, 12).getType());
        click(owner, 12);
        assertEquals(StateFlag.State.DENY, region(record).getFlag(Flags.FIRE_SPREAD));
        click(owner, 10);
        assertNull(region(record).getFlag(Flags.TNT), "deny, set by default, is cleared next");
    }

    @Test
    void nonOwnersAreRefusedOwnerOnlyButtonsAndLoseTheMenuWithTheirRights() {
        Player owner = join("Owner", false);
        Player carl = join("Carl", false);
        Player bob = join("Bob", false);
        Player stranger = join("Stranger", false);
        ProtectionRecord record = placeStone(owner, "small", 2, 64, 2);
        command(owner, "lederprotections coowner add Carl");
        command(owner, "lederprotections member add Bob");

        // A stranger's right-click on the stone opens nothing and sends a refusal instead.
        host.rightClick(stranger, 2, 64, 2);
        assertNull(stranger.getOpenInventory());
        assertTrue(received("Stranger", "No tienes acceso a esta protección."));

        openManagement(carl);
        // With the default co-owner settings, the rules, co-owner settings, blocked list and flags
        // buttons are refused, so each click leaves the co-owner on management.
        for (int slot : new int[] {12, 14, 16, 20}) {
            click(carl, slot);
            assertEquals("protection-management", menu(carl));
        }
        // The upgrade button sends a refusal of its own.
        click(carl, 22);
        assertEquals("protection-management", menu(carl));
        assertTrue(received("Carl", "Solo el dueño puede mejorar"));

        // The co-owner may open the member list, but the click on slot 11 is refused with a
        // message and no role changes.
        click(carl, 10);
        click(carl, 11);
        assertTrue(stored(record).isMember(bob.getUniqueId()), "co-owners may not change roles");
        assertTrue(received("Carl", "No puedes hacer eso con este jugador."));

        // An operator opens management and then loses operator status. The next click rechecks
        // rights, closes the menu and sends a message.
        Player admin = join("Admin", true);
        openManagement(admin);
        admin.setOp(false);
        click(admin, 10);
        assertNull(admin.getOpenInventory());
        assertTrue(received("Admin", "Ya no tienes acceso a esto."));
    }

    @Test
    void clicksBelowTheMenuOrWithShiftAreCancelledAndDoNothing() {
        Player owner = join("Owner", false);
        placeStone(owner, "small", 2, 64, 2);
        // Dirt at player inventory index 9 lets the test see whether a click below the menu moved
        // anything.
        owner.getInventory().setItem(9, new ItemStack(Material.DIRT, 5));
        host.rightClick(owner, 2, 64, 2);

        // Raw slot 27 lies below the main menu, in the player's own inventory. A shift click on
        // slot 15 would otherwise have opened management.
        InventoryClickEvent below = host.click(owner, 27, ClickType.LEFT);
        InventoryClickEvent shift = host.click(owner, 15, ClickType.SHIFT_LEFT);

        assertTrue(below.isCancelled() && shift.isCancelled());
        assertEquals("main", menu(owner));
        assertEquals(5, owner.getInventory().getItem(9).getAmount());
    }

    @Test
    void clicksAfterTheProtectionWasRemovedDoNotBringItBack() {
        Player owner = join("Owner", false);
        Player admin = join("Admin", true);
        ProtectionRecord record = placeStone(owner, "small", 2, 64, 2);
        openManagement(owner);
        // The owner waits on the co-owner settings and the admin on a flag profile, both opened
        // before the protection is removed.
        click(owner, 14);
        openManagement(admin);
        click(admin, 20, 11);

        // Breaking the stone removes the protection. The later clicks must fail with messages and
        // must recreate neither the record nor the WorldGuard region.
        assertTrue(host.breakBlock(owner, 2, 64, 2));
        click(owner, 11);
        click(admin, 12);

        assertTrue(plugin.getProtectionRepository().findById(record.id()).isEmpty());
        assertFalse(plugin.getWorldGuardRegionService().getRegionManager(host.getWorld())
                .hasRegion(record.worldGuardRegion()));
        assertTrue(received("Owner", "No se pudo guardar la protección."));
        assertTrue(received("Admin", "No se pudo cambiar la flag"));
    }

    /** Issue 12: a click acts on the protection as it is stored now, not as it was when the menu opened. */
    @Test
    void clicksActOnTheProtectionAsItIsStoredNow() {
        Player owner = join("Owner", false);
        Player carl = join("Carl", false);
        Player bob = join("Bob", false);
        Player dan = join("Dan", false);
        ProtectionRecord record = placeStone(owner, "small", 2, 64, 2);
        command(owner, "lederprotections coowner add Carl");
        command(owner, "lederprotections coowner flags on");
        openManagement(carl);
        // The owner enabled flags for co-owners, which lets the co-owner reach the visitor rules
        // menu.
        click(carl, 12, 10);

        // The rule is captured before the co-owner loses rights, so the test can show that the
        // later click changed nothing.
        ProtectionRuleState before = rule(record, ProtectionAction.BLOCK_BREAK);
        command(owner, "lederprotections coowner remove Carl");
        // The click checks the stored record, finds the rights gone and closes the menu. It must
        // not save the menu's older copy of the record.
        click(carl, 10);
        assertNull(carl.getOpenInventory());
        assertTrue(received("Carl", "Ya no tienes acceso a esto."));
        assertEquals(before, rule(record, ProtectionAction.BLOCK_BREAK));
        assertFalse(stored(record).isCoOwner(carl.getUniqueId()), "the removed co-owner stays removed");

        command(owner, "lederprotections member add Bob");
        openManagement(owner);
        click(owner, 10);
        // This player is added after the list opened, so the promotion click must start from the
        // stored record rather than the one the menu was built from.
        command(owner, "lederprotections member add Dan");
        click(owner, 10);
        assertTrue(stored(record).isCoOwner(bob.getUniqueId()));
        assertTrue(stored(record).isMember(dan.getUniqueId()), "the member added meanwhile survives the click");
    }

    /**
     * Relies on the stone at 2, 64, 2 that every test places; main slot 15 leads to management.
     */
    private void openManagement(Player player) {
        host.rightClick(player, 2, 64, 2);
        click(player, 15);
    }

    /**
     * Valid only while a plugin menu is open. With no open inventory the call chain fails, and
     * with another kind of holder the cast fails.
     */
    private String menu(Player player) {
        return ((ProtectionGuiHolder) player.getOpenInventory().getTopInventory().getHolder()).getGuiId();
    }

    /**
     * The lore lines are joined with newlines, so a contains check can match text on any line.
     */
    private String lore(Player player, int slot) {
        return String.join("\n", item(player, slot).getItemMeta().getLore());
    }

    /**
     * Reads, through stored, the visitor role's override for one action as the protection holds it
     * now.
     */
    private ProtectionRuleState rule(ProtectionRecord record, ProtectionAction action) {
        return stored(record).ruleOverrides().getRaw(ProtectionRole.VISITOR, action);
    }
}
