/*
 * Drives the /lederprotections player subcommands as real players and checks each result in up to
 * three places: the live record from the repository, the WorldGuard region, and protections.yml
 * read back from disk. Each test starts from the protection that placeProtection sets up, and
 * every command goes through run. Refusals and errors still return true, so their outcome is read
 * from the chat output by recipient name. The first tests cover each working command; the later
 * ones feed the same commands wrong roles, places and arguments and check that nothing changed.
 */
package com.zendeto.lederprotections.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeto.lederprotections.PluginTestBase;
import com.zendeto.lederprotections.gui.ProtectionGuiHolder;
import com.zendeto.lederprotections.gui.ProtectionListGui;
import com.zendeto.lederprotections.protection.ProtectionRecord;
import com.zendeto.lederprotections.protection.ProtectionTeleportHome;
import com.zendeto.lederprotections.stone.ProtectionStoneItemFactory;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.io.File;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 2 to 10: the player commands of /lederprotections, then the branches they rest on. */
class PlayerCommandsTest extends PluginTestBase {

    /**
     * Set anew before each test; id is the repository id of Ana's protection, which record, region
     * and stored look up again on every call.
     */
    private Player ana;
    private Player bob;
    private String id;

    /** Ana owns a small protection around the spawn (stone at 0 64 3, radius 5); Bob is online. */
    @BeforeEach
    void placeProtection() {
        ana = join("Ana", false);
        bob = join("Bob", false);
        id = placeStone(ana, "small", 0, 64, 3).id();
    }

    /**
     * Asserts that dispatch returned true, which it does even for refused or malformed
     * subcommands, so each test judges the outcome from state and messages instead.
     */
    private void run(Player player, String arguments) {
        assertTrue(command(player, "lederprotections " + arguments));
    }

    /**
     * Fetches the record again on each call, so assertions see the state after the latest command;
     * orElseThrow fails the test if the protection is gone.
     */
    private ProtectionRecord record() {
        return plugin.getProtectionRepository().findById(id).orElseThrow();
    }

    /**
     * Resolves the region named by the current record in the host world, giving the WorldGuard
     * side of each check.
     */
    private ProtectedRegion region() {
        return WorldGuard.getInstance().getPlatform().getRegionContainer()
                .get(BukkitAdapter.adapt(host.getWorld())).getRegion(record().worldGuardRegion());
    }

    /**
     * Parses the file on every call, so a passing check proves the change was written to disk and
     * not only held in memory.
     */
    private YamlConfiguration stored() {
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "protections.yml"));
    }

    @Test
    void noArgumentsOrListOpensProtectionListAndOthersGetHelp() {
        // With no subcommand and default permissions the player gets the protection list; the
        // holder's GUI id and the colour-stripped title identify it.
        assertTrue(command(ana, "lederprotections"));
        InventoryView view = ana.getOpenInventory();
        assertTrue(((ProtectionGuiHolder) view.getTopInventory().getHolder()).isGui(ProtectionListGui.GUI_ID));
        assertEquals("Mis protecciones", ChatColor.stripColor(view.getTitle()));
        host.close(ana);
        // The list subcommand and the protecciones alias must open the same menu, compared by
        // title.
        run(ana, "list");
        assertEquals(view.getTitle(), ana.getOpenInventory().getTitle());
        host.close(ana);
        assertTrue(command(ana, "protecciones"), "the alias named in the help should be registered");
        assertEquals(view.getTitle(), ana.getOpenInventory().getTitle());

        // Without the use permission but with info, the bare command falls back to help: no
        // inventory opens, and the help shows the info entry but not the protections one. The
        // spaces around each word keep the match to whole words.
        bob.setPermission("lederprotections.use", false);
        bob.setPermission("lederprotections.info", true);
        assertTrue(command(bob, "lederprotections"));
        assertNull(bob.getOpenInventory());
        assertTrue(received("Bob", " info "));
        assertFalse(received("Bob", " protections "));
    }

    @Test
    void giveHandsStonesToThePlayerOnlyForAdmins() {
        Player admin = join("Admin", true);
        run(admin, "give Bob medium 3");
        ProtectionStoneItemFactory factory = plugin.getProtectionStoneItemFactory();
        ItemStack given = Arrays.stream(bob.getInventory().getContents())
                .filter(factory::isProtectionStone).findFirst().orElseThrow();
        assertEquals("medium", factory.getProtectionTypeId(given));
        assertEquals(3, given.getAmount());
        assertTrue(received("Bob", "Recibiste"));

        // Ana lacks the admin permission, so give is refused and her inventory holds no stone.
        run(ana, "give Ana small 1");
        assertTrue(received("Ana", "No tienes permiso"));
        assertFalse(Arrays.stream(ana.getInventory().getContents()).anyMatch(factory::isProtectionStone));

        // At most one stack is given, and both messages say so.
        run(admin, "give Ana small 100");
        ItemStack stack = Arrays.stream(ana.getInventory().getContents())
                .filter(factory::isProtectionStone).findFirst().orElseThrow();
        assertEquals(64, stack.getAmount());
        assertTrue(received("Admin", "Entregaste 64x small a Ana"));
        assertTrue(received("Ana", "Recibiste 64x small"));
    }

    @Test
    void renameRenamesTheProtectionThePlayerStandsIn() {
        // All words after rename form the name, so Mi and Casa become one name with a space.
        run(ana, "rename Mi Casa");
        assertEquals("Mi Casa", record().displayName());
        assertEquals("Mi Casa", stored().getString("protections." + id + ".display-name"));
    }

    @Test
    void transferHandsTheProtectionAndItsRegionToAnotherOwner() {
        // Transfer replaces the region's owner set outright, so it holds only Bob afterwards.
        run(ana, "transfer Bob");
        assertEquals(bob.getUniqueId(), record().ownerUniqueId());
        assertEquals("Bob", stored().getString("protections." + id + ".owner-name"));
        assertEquals(Set.of(bob.getUniqueId()), region().getOwners().getUniqueIds());
        assertTrue(received("Bob", "te transfirió"));

        // A member who becomes the owner leaves the region's members; the other members stay.
        Player carl = join("Carl", false);
        run(bob, "member add Ana");
        run(bob, "member add Carl");
        run(bob, "transfer Ana");
        assertEquals(Set.of(ana.getUniqueId()), region().getOwners().getUniqueIds());
        assertEquals(Set.of(carl.getUniqueId()), region().getMembers().getUniqueIds());
    }

    @Test
    void sethomeStoresTheSafeSpotOnTheRecord() {
        // The spot lies inside the radius-5 box around the stone at x 0, z 3 (x -5 to 5, z -2 to
        // 8), so the home is kept with its exact coordinates.
        host.teleport(ana, 2.5, 64, -1.5);
        run(ana, "sethome");
        ProtectionTeleportHome home = record().teleportHome();
        assertEquals(2.5, home.x());
        assertEquals(64, home.y());
        assertEquals(-1.5, home.z());
        assertEquals(2.5, stored().getDouble("protections." + id + ".teleport-home.x"));
    }

    @Test
    void coownerAddListSettingsAndRemove() {
        // A co-owner is put among the region's members, not its owners; only the record marks Bob
        // as co-owner.
        run(ana, "coowner add Bob");
        assertTrue(record().isCoOwner(bob.getUniqueId()));
        assertTrue(region().getMembers().getUniqueIds().contains(bob.getUniqueId()));
        assertFalse(region().getOwners().getUniqueIds().contains(bob.getUniqueId()));
        // Clearing output first means the exact line can only come from the list command; the §
        // codes are the raw colour codes sent to the player.
        output.clear();
        run(ana, "coowner list");
        assertTrue(output.contains("Ana: §8- §aBob"));

        // The two toggles are stored separately; the stored check uses false as its default, so a
        // missing key fails.
        run(ana, "coowner flags on");
        run(ana, "coowner members on");
        assertTrue(record().coOwnerSettings().canEditFlags());
        assertTrue(record().coOwnerSettings().canManageMembers());
        assertTrue(stored().getBoolean("protections." + id + ".co-owner-settings.can-manage-members", false));

        run(ana, "coowner remove Bob");
        assertFalse(record().isCoOwner(bob.getUniqueId()));
        assertFalse(region().getMembers().getUniqueIds().contains(bob.getUniqueId()));
    }

    @Test
    void memberAddListAndRemoveAlsoForAnOfflinePlayer() {
        // Carl is known but offline; adding him as carl shows that the lookup accepts a lower-case
        // name and an offline player.
        Player carl = join("Carl", false);
        host.quit(carl);
        run(ana, "member add Bob");
        run(ana, "member add carl");
        assertTrue(record().isMember(bob.getUniqueId()));
        assertTrue(record().isMember(carl.getUniqueId()));
        assertEquals(Set.of(bob.getUniqueId(), carl.getUniqueId()), region().getMembers().getUniqueIds());
        assertTrue(received("Bob", "te añadió como miembro"));
        output.clear();
        run(ana, "member list");
        assertTrue(output.contains("Ana: §8- §aCarl"));

        run(ana, "member remove Bob");
        assertFalse(record().isMember(bob.getUniqueId()));
        assertEquals(Set.of(carl.getUniqueId()), region().getMembers().getUniqueIds());
        assertEquals(1, stored().getConfigurationSection("protections." + id + ".members").getKeys(false).size());
    }

    @Test
    void blockAddListAndRemove() {
        run(ana, "block add Bob");
        assertTrue(record().isBlocked(bob.getUniqueId()));
        assertTrue(received("Bob", "te bloqueó"));
        // Blocked players are stored under their UUID with the name beside it; after removal that
        // name is gone from the file.
        assertEquals("Bob", stored().getString("protections." + id + ".blocked." + bob.getUniqueId() + ".name"));
        output.clear();
        run(ana, "block list");
        assertTrue(output.contains("Ana: §8- §cBob"));

        run(ana, "block remove Bob");
        assertFalse(record().isBlocked(bob.getUniqueId()));
        assertNull(stored().getString("protections." + id + ".blocked." + bob.getUniqueId() + ".name"));
    }

    @Test
    void infoReportsStatusOnlyWithItsPermission() {
        // The admin sees 3 protection types and the single protection placed in setup.
        run(join("Admin", true), "info");
        assertTrue(received("Admin", "Protection types: §f3"));
        assertTrue(received("Admin", "Protections: §f1"));

        run(ana, "info");
        assertTrue(received("Ana", "No tienes permiso"));
        assertFalse(received("Ana", "Runtime info"));
    }

    // Faults in the branches the commands rest on.

    @Test
    void actingOutsideAnyProtectionNeedsAnExplicitId() {
        // At 50.5, 50.5 Ana is outside the box, so each of the three commands sends the
        // must-be-inside message, counted as exactly 3, and Bob is not added.
        host.teleport(ana, 50.5, 64, 50.5);
        run(ana, "rename Lejos");
        run(ana, "sethome");
        run(ana, "member add Bob");
        assertEquals(3, output.stream().filter(line -> line.startsWith("Ana: ")
                && line.contains("Debes estar dentro de una protección")).count());
        assertFalse(record().isMember(bob.getUniqueId()));

        // An id given as the first argument works from anywhere; an unknown id is refused and the
        // earlier name stays.
        run(ana, "rename " + id + " Lejos");
        assertEquals("Lejos", record().displayName());
        run(ana, "rename lq_nothing Otra");
        assertTrue(received("Ana", "No existe ninguna protección con id"));
        assertEquals("Lejos", record().displayName());
    }

    @Test
    void onlyTheOwnerOrAllowedCoOwnerMayManage() {
        Player carl = join("Carl", false);
        // Bob is neither owner nor co-owner, so all four commands leave Ana as owner, with no
        // members, no blocked players and the old name.
        run(bob, "rename Robada");
        run(bob, "transfer Bob");
        run(bob, "block add Carl");
        run(bob, "member add Carl");
        ProtectionRecord unchanged = record();
        assertEquals(ana.getUniqueId(), unchanged.ownerUniqueId());
        assertTrue(unchanged.members().isEmpty() && unchanged.blockedPlayers().isEmpty());
        assertFalse(unchanged.displayName().equals("Robada"));

        // As co-owner Bob still needs the members toggle: refused before it is on, allowed after.
        // His own flags on is ignored, so canEditFlags stays false.
        run(ana, "coowner add Bob");
        run(bob, "member add Carl");
        assertTrue(received("Bob", "No puedes gestionar los miembros"));
        assertFalse(record().isMember(carl.getUniqueId()));
        run(ana, "coowner members on");
        run(bob, "member add Carl");
        assertTrue(record().isMember(carl.getUniqueId()));
        run(bob, "coowner flags on");
        assertFalse(record().coOwnerSettings().canEditFlags());
    }

    @Test
    void roleConflictsAndUnknownNamesChangeNothing() {
        // Each conflict gets its own message: the owner can't be a member, receive the protection
        // again or be blocked, and an unknown name is reported.
        run(ana, "member add Ana");
        assertTrue(received("Ana", "Ana es el dueño"));
        run(ana, "transfer Ana");
        assertTrue(received("Ana", "Ana ya es el dueño"));
        run(ana, "block add Ana");
        assertTrue(received("Ana", "No puedes bloquear al dueño"));
        run(ana, "member add Nadie");
        assertTrue(received("Ana", "Jugador desconocido: §fNadie"));

        // A co-owner can't also become a member, so members stays empty and the owner is
        // unchanged.
        run(ana, "coowner add Bob");
        run(ana, "member add Bob");
        assertTrue(received("Ana", "Bob ya es codueño"));
        assertTrue(record().members().isEmpty());
        assertEquals(ana.getUniqueId(), record().ownerUniqueId());
    }

    @Test
    void blockingKeepsBlockedPlayersOutOfTheRegion() {
        // Blocking a member drops the membership from both the record and the region.
        run(ana, "member add Bob");
        run(ana, "block add Bob");
        assertFalse(record().isMember(bob.getUniqueId()));
        assertTrue(region().getMembers().getUniqueIds().isEmpty());

        // Output is cleared so the missing success message covers only this second attempt.
        output.clear();
        run(ana, "member add Bob");
        assertTrue(region().getMembers().getUniqueIds().isEmpty(), "a blocked player must not become a region member");
        assertFalse(received("Ana", "ahora es miembro"));

        // A player joined with admin rights can't be blocked.
        Player admin = join("Admin", true);
        run(ana, "block add Admin");
        assertFalse(record().isBlocked(admin.getUniqueId()));
    }

    @Test
    void sethomeRefusesAnUnsafeSpotAndBadToggleIsRejected() {
        // A home at y 70, six blocks above the stone's level, is refused as unsafe, so
        // teleportHome stays null.
        host.teleport(ana, 0.5, 70, 0.5);
        run(ana, "sethome");
        assertTrue(received("Ana", "no es seguro"));
        assertNull(record().teleportHome());

        // An unrecognised toggle value is rejected and the setting stays false.
        run(ana, "coowner flags quizas");
        assertTrue(received("Ana", "Valor inválido"));
        assertFalse(record().coOwnerSettings().canEditFlags());
    }

    @Test
    void giveRejectsBadArguments() {
        Player admin = join("Admin", true);
        // Each malformed give gets its own message: unknown type, amount 0, a name not online, and
        // swapped arguments, which give the usage line; Bob's inventory ends with every slot
        // empty.
        run(admin, "give Bob huge 1");
        assertTrue(received("Admin", "Tipo de protección desconocido"));
        run(admin, "give Bob small 0");
        assertTrue(received("Admin", "Cantidad inválida"));
        run(admin, "give Nadie small 1");
        assertTrue(received("Admin", "no está conectado"));
        run(admin, "give small Bob");
        assertTrue(received("Admin", "Uso: /lederprotections give"));
        assertTrue(Arrays.stream(bob.getInventory().getContents()).noneMatch(Objects::nonNull));
    }
}
