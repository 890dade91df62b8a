/*
 * Covers what players are told and what happens to them as they move. The entry and exit action
 * bar is tested with its cooldown, and the teleport warm-up must be cancelled by damage, a world
 * change, a teleport, a game mode change, a move to another block, or quitting. Warm-ups start
 * through the protection list command and its first entry, and the teleport fires once the
 * configured seconds have passed in server ticks. A last test checks that drags are cancelled on
 * plugin menus only. Action bars are read back from the captured output with colour codes removed.
 */
package com.zendeto.lederprotections.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeto.lederprotections.PluginTestBase;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.junit.jupiter.api.Test;

/** Jobs 38 and 39: entry and exit action bars, teleport warm-up safety, and drags on the menus. */
class PlayerAwarenessTest extends PluginTestBase {

    @Test
    void enteringAndLeavingAProtectionShowsAnActionBar() {
        // A cooldown of 0 lets the exit bar follow the entry bar at once.
        plugin.getConfig().set("actionbar.protection-entry-exit.cooldown-ms", 0);
        placeStone(join("Owner", false), "small", 20, 64, 20);
        Player visitor = join("Visitor", false);

        // The stone at 20, 64, 20 covers x and z 15 to 25. z 16.5 is inside, 17.5 is still inside
        // so no second bar is shown, and 12.5 is outside.
        host.move(visitor, 20.5, 64, 16.5);
        host.move(visitor, 21.5, 64, 17.5);
        host.move(visitor, 20.5, 64, 12.5);

        assertEquals(List.of("Entraste en Protección small (Owner)", "Saliste de Protección small"), actionBars("Visitor"));
    }

    @Test
    void aSecondActionBarWithinTheCooldownIsHeldBack() {
        placeStone(join("Owner", false), "small", 20, 64, 20);
        Player visitor = join("Visitor", false);

        host.move(visitor, 20.5, 64, 16.5);
        host.move(visitor, 20.5, 64, 12.5);

        // With the default cooldown, the exit bar comes too soon after the entry bar and is held
        // back.
        assertEquals(List.of("Entraste en Protección small (Owner)"), actionBars("Visitor"));
    }

    @Test
    void teleportWarmupIsCancelledByDamageWorldChangeTeleportGameModeMoveAndQuit() {
        plugin.getConfig().set("teleport.warmup-seconds", 2);
        Player owner = join("Owner", false);
        placeStone(owner, "small", 30, 64, 30);
        // A LinkedHashMap keeps the causes in order. Each key is both the text expected after the
        // cancel prefix and the label shown when an assertion fails.
        Map<String, Runnable> causes = new LinkedHashMap<>();
        causes.put("recibiste daño", () -> Bukkit.getPluginManager().callEvent(
                new EntityDamageEvent(owner, EntityDamageEvent.DamageCause.FALL, 1)));
        causes.put("cambiaste de mundo", () -> Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(owner)));
        causes.put("fuiste teletransportado", () -> host.teleport(owner, 0.5, 64, 3.5));
        causes.put("cambiaste de modo de juego", () -> owner.setGameMode(GameMode.CREATIVE));
        causes.put("te moviste", () -> host.move(owner, 2.5, 64, 3.5));

        for (Map.Entry<String, Runnable> cause : causes.entrySet()) {
            // A fresh warm-up is started before each cause, because the previous cause cancelled
            // the last one.
            startWarmup(owner);
            cause.getValue().run();
            assertFalse(plugin.getProtectionTeleportService().hasPendingTeleport(owner), cause.getKey());
            assertTrue(received("Owner", "Teletransporte cancelado: " + cause.getKey()), cause.getKey());
        }
        startWarmup(owner);
        host.quit(owner);
        assertFalse(plugin.getProtectionTeleportService().hasPendingTeleport(owner));

        // 60 ticks outlast the 2-second warm-up of 40 ticks, so a teleport that was still pending
        // would have fired by now.
        host.tick(60);
        // The stone is at x 30, so any x below 10 means the player never arrived.
        assertTrue(owner.getLocation().getBlockX() < 10, "never teleported");
        assertFalse(received("Owner", "Teletransportado a"));
    }

    @Test
    void stayingInTheSameBlockKeepsTheWarmupUntilTheTeleport() {
        plugin.getConfig().set("teleport.warmup-seconds", 2);
        Player owner = join("Owner", false);
        placeStone(owner, "small", 30, 64, 30);

        startWarmup(owner);
        // This move stays in the starting block, which must not count as moving.
        host.move(owner, 0.9, 64, 0.1);
        // 2 seconds are 40 ticks. After 39 ticks the teleport is still waiting, and 2 more carry
        // it past 40.
        host.tick(39);
        assertTrue(plugin.getProtectionTeleportService().hasPendingTeleport(owner));
        host.tick(2);

        assertEquals(30, owner.getLocation().getBlockX());
        // The player lands one block above the stone's y of 64.
        assertEquals(65, owner.getLocation().getBlockY());
        assertTrue(received("Owner", "Teletransportado a"));
    }

    @Test
    void dragsAreCancelledOnThePlugInMenusOnly() {
        Player owner = join("Owner", false);
        placeStone(owner, "small", 0, 64, 2);
        host.rightClick(owner, 0, 64, 2);
        InventoryDragEvent onMenu = new InventoryDragEvent(owner.getOpenInventory(), Set.of(11, 13));
        Bukkit.getPluginManager().callEvent(onMenu);

        // A plain chest has no plugin holder, so a drag on it must pass.
        owner.openInventory(Bukkit.createInventory(null, 27, "Chest"));
        InventoryDragEvent onChest = new InventoryDragEvent(owner.getOpenInventory(), Set.of(11, 13));
        Bukkit.getPluginManager().callEvent(onChest);

        assertTrue(onMenu.isCancelled());
        assertFalse(onChest.isCancelled());
    }

    private void startWarmup(Player player) {
        // The bare command opens the protection list, where slot 10 is the only protection's
        // entry; a left click on it starts the warm-up.
        command(player, "lederprotections");
        host.click(player, 10, ClickType.LEFT);
        assertTrue(plugin.getProtectionTeleportService().hasPendingTeleport(player));
    }

    /** The action bars the player got, colour codes removed. */
    private List<String> actionBars(String name) {
        // A player's action bar lines carry this prefix. The regex drops each section sign
        // together with the code character after it.
        String prefix = name + ": [ACTIONBAR] ";
        return output.stream().filter(line -> line.startsWith(prefix))
                .map(line -> line.substring(prefix.length()).replaceAll("§.", ""))
                .toList();
    }
}
