/*
 * Tests of the admin subcommands, run against a plugin booted by PluginTestBase with a fresh
 * server and data folder for each test. Each test joins players, places stones, runs commands as a
 * player or from the console, and then checks the open menu, the stored records, the WorldGuard
 * regions or the collected output lines. Some tests edit config or data files on disk first and
 * then run reload or sync, to check that the plugin reads the change back. Feature switches such
 * as debug are set on the in-memory config just before the commands run.
 */
package com.zendeto.lederprotections.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeto.lederprotections.PluginTestBase;
import com.zendeto.lederprotections.protection.ProtectionRecord;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

/** Jobs 11 to 14 and 16 to 20: the admin subcommands, the shop, the border, debug, reload and tab completion. */
class AdminCommandsTest extends PluginTestBase {

    @Test
    void adminBrowserShowsOnlyTheProtectionsMatchingTheFilter() {
        // Two stones by different owners give two protections in total. The filter keeps only
        // Bob's, so the header expects 1 of 2. Slot 10 shows the medium stone's material and slot
        // 11 falls back to a filler pane. The lower-case "bob" is still expected to match Bob.
        placeStone(join("Alice", false), "small", 2, 64, 2);
        placeStone(join("Bob", false), "medium", 50, 64, 50);
        Player admin = join("Admin", true);

        command(admin, "lederprotections admin owner:bob");

        Inventory menu = admin.getOpenInventory().getTopInventory();
        assertEquals("Todas las protecciones", plain(admin.getOpenInventory().getTitle()));
        assertEquals("Protecciones: 1/2", plain(menu.getItem(4).getItemMeta().getDisplayName()));
        assertEquals(Material.IRON_ORE, menu.getItem(10).getType());
        assertEquals(Material.LIGHT_GRAY_STAINED_GLASS_PANE, menu.getItem(11).getType());
        assertEquals(Material.REDSTONE, menu.getItem(50).getType(), "the clear-filter button shows with a filter");
    }

    @Test
    void checkReportsAProtectionWhoseRegionWasRemoved() {
        ProtectionRecord record = placeStone(join("Alice", false), "small", 2, 64, 2);
        // Removing the region straight from WorldGuard leaves the record in the repository, so
        // check is expected to count one protection and one problem that names both the record id
        // and the region.
        plugin.getWorldGuardRegionService().getRegionManager(host.getWorld()).removeRegion(record.worldGuardRegion());

        console("lederprotections check");

        assertTrue(received("CONSOLE", "Protecciones revisadas: 1. Problemas: 1."));
        assertTrue(received("CONSOLE", record.id() + ": falta la región " + record.worldGuardRegion()));
    }

    @Test
    void hooksListsTheHookedIntegrations() {
        // The expected lines follow the plugins the console host provides: Vault and
        // PlaceholderAPI are present, and LuckPerms is not.
        console("lederprotections hooks");

        assertTrue(received("CONSOLE", "- Vault (1.7.3) - detectado"));
        assertTrue(received("CONSOLE", "- PlaceholderAPI (2.11.6) - detectado"));
        assertTrue(received("CONSOLE", "- LuckPerms - no instalado"));
    }

    @Test
    void syncReloadsTheRecordsFromDiskAndRebuildsTheIndex() throws Exception {
        // The record's key is deleted from protections.yml without going through the plugin. Sync
        // must reload from disk, so both the repository and the position index at the stone lose
        // it. The WorldGuard region made at placement is untouched and is reported as the one
        // problem left.
        ProtectionRecord record = placeStone(join("Alice", false), "small", 2, 64, 2);
        File file = new File(plugin.getDataFolder(), "protections.yml");
        YamlConfiguration stored = YamlConfiguration.loadConfiguration(file);
        stored.set("protections." + record.id(), null);
        stored.save(file);

        console("lederprotections sync");

        assertTrue(plugin.getProtectionRepository().findById(record.id()).isEmpty());
        assertTrue(plugin.getProtectionLookupService().findProtectionAt(host.getWorld(), 2, 64, 2).isEmpty());
        assertTrue(received("CONSOLE", "Sincronizado: 0 protecciones"));
        assertTrue(received("CONSOLE", "Quedan 1 problemas"), "the region left behind is reported");
    }

    @Test
    void shopOpensWithEveryStoneForSale() {
        Player alice = join("Alice", false);

        // The shop is expected to list the three shipped types in slots 10 to 12: small, medium
        // and large.
        command(alice, "lederprotections shop");

        Inventory menu = alice.getOpenInventory().getTopInventory();
        assertEquals("Tienda de protecciones", plain(alice.getOpenInventory().getTitle()));
        assertEquals(Material.COAL_ORE, menu.getItem(10).getType());
        assertEquals(Material.IRON_ORE, menu.getItem(11).getType());
        assertEquals(Material.DIAMOND_ORE, menu.getItem(12).getType());
    }

    @Test
    void borderShowsUntilItsDurationHasPassed() {
        Player alice = join("Alice", false);
        placeStone(alice, "small", 2, 64, 2);

        // At 20 ticks a second, 12 seconds is 240 ticks. Setting the world clock back by 1000
        // proves the duration is counted in ticks that have run. After 230 ticks the border is
        // still shown, and after 250 it is hidden.
        command(alice, "lederprotections border");
        assertTrue(received("Alice", "Mostrando el borde durante 12 segundos"));
        host.getWorld().setFullTime(host.getWorld().getFullTime() - 1000);
        host.tick(230);
        assertFalse(received("Alice", "El borde se ha ocultado"));
        host.tick(20);
        assertTrue(received("Alice", "El borde se ha ocultado"), "the border ends after 12 seconds of ticks, though the time was set back");
    }

    @Test
    void debugFakeFillsAProtectionAndClearFakesEmptiesIt() {
        Player admin = join("Admin", true);
        ProtectionRecord record = placeStone(admin, "small", 2, 64, 2);
        // The debug switch is set in memory, so no reload is needed. The first two commands name
        // no protection, and the asserted counts show they still fill the admin's stone.
        plugin.getConfig().set("debug", true);

        command(admin, "lederprotections debug fake members 3");
        command(admin, "lederprotections debug fake coowners 2");
        command(admin, "lederprotections debug fake blocked " + record.id() + " 4");

        ProtectionRecord filled = plugin.getProtectionRepository().findById(record.id()).orElseThrow();
        assertEquals(3, filled.members().size());
        assertTrue(filled.members().containsValue("LPFakeMember003"));
        assertEquals(2, filled.coOwners().size());
        assertEquals(4, filled.blockedPlayers().size());
        // 3 members plus 2 co-owners gives 5 region members. Blocked players are not added to the
        // region.
        assertEquals(5, region(filled).getMembers().getUniqueIds().size(), "fake members and co-owners join the region");

        command(admin, "lederprotections debug clear-fakes");

        ProtectionRecord cleared = plugin.getProtectionRepository().findById(record.id()).orElseThrow();
        assertTrue(cleared.members().isEmpty() && cleared.coOwners().isEmpty() && cleared.blockedPlayers().isEmpty());
        assertTrue(region(cleared).getMembers().getUniqueIds().isEmpty());
    }

    @Test
    void reloadPicksUpAStoneTypeAddedToStonesYml() throws Exception {
        // The block is appended with a two-space indent after a leading newline, and reload is
        // expected to read it as a fourth type.
        Files.writeString(new File(plugin.getDataFolder(), "stones.yml").toPath(), String.join("\n", "",
                "  huge:",
                "    display-name: \"&6Piedra enorme\"",
                "    material: GOLD_ORE",
                "    radius-x: 30",
                "    radius-y: -1",
                "    radius-z: 30",
                "    permission: lederprotections.stone.huge",
                "    max-protections: -1",
                "    economy:",
                "      price: 900.0",
                "      shop-enabled: true",
                "    upgrade:",
                "      enabled: false",
                ""), StandardOpenOption.APPEND);

        console("lederprotections reload");

        assertEquals(Material.GOLD_ORE, plugin.getProtectionTypeRegistry().getById("huge").orElseThrow().material());
        // The three shipped types plus huge make 4.
        assertTrue(received("CONSOLE", "Tipos cargados: 4"));
    }

    @Test
    void reloadAppliesAHookDisabledInConfig() throws Exception {
        File config = new File(plugin.getDataFolder(), "config.yml");
        String text = Files.readString(config.toPath());
        // The replace only works if the text matches the default config.yml layout exactly. If it
        // does not match, nothing changes and the final assertion fails.
        Files.writeString(config.toPath(), text.replace("placeholderapi:\n      enabled: true", "placeholderapi:\n      enabled: false"));

        console("lederprotections reload");
        console("lederprotections hooks");

        assertTrue(received("CONSOLE", "- PlaceholderAPI (2.11.6) - desactivado en config"));
    }

    @Test
    void tabCompletionOffersSubcommandsAndTheirArguments() {
        PluginCommand command = host.getServer().getPluginCommand("lederprotections");
        Player admin = join("Admin", true);
        Player alice = join("Alice", false);

        // "re" matches rename, repair and reload for the admin, but only rename for a player
        // without admin rights.
        assertEquals(List.of("rename", "repair", "reload"), command.tabComplete(admin, "lederprotections", new String[] {"re"}));
        assertEquals(List.of("rename"), command.tabComplete(alice, "lederprotections", new String[] {"re"}),
                "admin subcommands are hidden from players");
        // A player gets no argument suggestions for an admin subcommand.
        assertEquals(List.of(), command.tabComplete(alice, "lederprotections", new String[] {"repair", ""}));
        // "c" at the third argument after repair orphans matches check and confirm.
        assertEquals(List.of("check", "confirm"), command.tabComplete(admin, "lederprotections", new String[] {"repair", "orphans", "c"}));
        assertEquals(List.of("Alice"), command.tabComplete(admin, "lederprotections", new String[] {"give", "Al"}));
        // Among small, medium and large, only medium starts with "m".
        assertEquals(List.of("medium"), command.tabComplete(admin, "lederprotections", new String[] {"give", "Alice", "m"}));
        // Both lists are sorted because the order of filter suggestions is not part of what is
        // tested. The bare key "type:" is offered beside each full value.
        assertEquals(List.of("type:", "type:small", "type:medium", "type:large").stream().sorted().toList(),
                command.tabComplete(admin, "lederprotections", new String[] {"admin", "owner:x", "ty"}).stream().sorted().toList());
    }

    @Test
    void adminSubcommandsRefusePlayersWithoutTheAdminPermission() {
        Player alice = join("Alice", false);
        ProtectionRecord record = placeStone(alice, "small", 2, 64, 2);
        // The region is removed so that repair missing-region would have something to recreate.
        // The later regionExists check shows the refused command left it missing.
        plugin.getWorldGuardRegionService().getRegionManager(host.getWorld()).removeRegion(record.worldGuardRegion());

        for (String subcommand : List.of("check", "hooks", "sync", "repair missing-region", "reload", "debug", "admin")) {
            output.clear();
            command(alice, "lederprotections " + subcommand);
            assertTrue(received("Alice", "No tienes permiso para hacer eso."), subcommand);
        }
        // Neither admin nor debug is allowed to open a menu for Alice.
        assertNull(alice.getOpenInventory());
        assertFalse(plugin.getWorldGuardRegionService().regionExists(host.getWorld(), record.worldGuardRegion()));

        // This single permission opens the browser but is not enough for check.
        Player moderator = join("Mod", false, "lederprotections.admin.protections");
        command(moderator, "lederprotections check");
        assertTrue(received("Mod", "No tienes permiso para hacer eso."));
        command(moderator, "lederprotections admin");
        assertEquals("Todas las protecciones", plain(moderator.getOpenInventory().getTitle()),
                "the browser permission alone opens the admin browser");
    }

    @Test
    void playerOnlyCommandsRefuseTheConsole() {
        // Debug is switched on so that "debug fake" is refused for running from the console, and
        // not for debug being off.
        plugin.getConfig().set("debug", true);

        for (String subcommand : List.of("admin", "shop", "border", "debug fake members 3")) {
            output.clear();
            console("lederprotections " + subcommand);
            assertTrue(received("CONSOLE", "Este comando solo puede usarlo un jugador."), subcommand);
        }
    }

    @Test
    void featureSwitchesRefuseAndHideTheirSubcommands() {
        Player admin = join("Admin", true);
        PluginCommand command = host.getServer().getPluginCommand("lederprotections");
        ProtectionRecord record = placeStone(admin, "small", 2, 64, 2);
        // The shop switch is set here, while debug keeps its default, which the test expects to be
        // off. Both subcommands are then refused and left out of tab completion.
        plugin.getConfig().set("shop.command-enabled", false);

        command(admin, "lederprotections debug fake members 3");
        command(admin, "lederprotections shop");

        assertTrue(received("Admin", "El modo debug está desactivado."));
        assertTrue(plugin.getProtectionRepository().findById(record.id()).orElseThrow().members().isEmpty());
        assertTrue(received("Admin", "La tienda está desactivada."));
        assertNull(admin.getOpenInventory());
        assertEquals(List.of(), command.tabComplete(admin, "lederprotections", new String[] {"de"}));
        assertEquals(List.of(), command.tabComplete(admin, "lederprotections", new String[] {"sh"}));
    }

    @Test
    void debugFakeRejectsBadAmountsAndTypesWithoutSaving() {
        Player admin = join("Admin", true);
        ProtectionRecord record = placeStone(admin, "small", 2, 64, 2);
        plugin.getConfig().set("debug", true);

        // Zero and a non-number must each produce exactly one "Cantidad inválida." line, two in
        // total.
        command(admin, "lederprotections debug fake members 0");
        command(admin, "lederprotections debug fake members many");
        assertEquals(2, output.stream().filter(line -> plain(line).equals("Admin: Cantidad inválida.")).count());
        command(admin, "lederprotections debug fake ghosts 3");
        assertTrue(received("Admin", "Uso: /lederprotections debug fake <members|coowners|blocked>"));
        // The record must still equal the one returned at placement, so none of the rejected
        // commands saved a change.
        command(admin, "lederprotections debug fake members lq_nothing 3");
        assertEquals(record, plugin.getProtectionRepository().findById(record.id()).orElseThrow());
    }

    @Test
    void borderRefusesOutsidersAndTogglesOffWhileShowing() {
        Player alice = join("Alice", false);
        Player bob = join("Bob", false);
        placeStone(alice, "small", 2, 64, 2);

        // Bob is not part of Alice's protection and is refused.
        command(bob, "lederprotections border");
        assertTrue(received("Bob", "No puedes ver el borde de esta protección."));
        // Alice's second call hides a border that is still showing, instead of starting a new
        // display.
        command(alice, "lederprotections border");
        command(alice, "lederprotections border");
        assertTrue(received("Alice", "Borde ocultado."));
        // The cooldown runs from the start of the first display, so hiding the border early does
        // not clear it.
        command(alice, "lederprotections border");
        assertTrue(received("Alice", "Espera "), "the cooldown runs from the start of the display");
        // The stone at 2 64 2 is small, and 60 64 60 is expected to be outside it.
        host.teleport(alice, 60, 64, 60);
        command(alice, "lederprotections border");
        assertTrue(received("Alice", "No estás dentro de una protección."));
    }
}
