package com.zendeto.lederprotections;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeto.lederprotections.protection.ProtectionRecord;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import consolehost.ConsoleHost;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.TestInfo;

/**
 * Starts LederProtections the way the console host does: a fresh stand-in server, its plugin.yml,
 * onEnable, and a data folder of its own under target/test-servers.
 */
public abstract class PluginTestBase {

    /** Every message, action bar and log line, as "recipient: text". */
    protected final List<String> output = new CopyOnWriteArrayList<>();
    protected ConsoleHost host;
    protected LederProtections plugin;
    protected File folder;

    @BeforeEach
    void startServer(TestInfo info) throws Exception {
        folder = new File("target/test-servers/" + getClass().getSimpleName() + "-"
                + info.getTestMethod().map(Method::getName).orElse("test"));
        deleteFolder(folder.toPath());
        beforeBoot(new File(folder, "LederProtections"));
        host = ConsoleHost.boot(folder, (recipient, text) -> output.add(recipient + ": " + text));
        plugin = (LederProtections) host.getPlugin();
    }

    @AfterEach
    void stopServer() {
        if (host != null && plugin.isEnabled()) {
            host.shutdown();
        }
    }

    /** Runs before the plug-in starts; a test may write files into its data folder here. */
    protected void beforeBoot(File dataFolder) throws IOException {
    }

    /** Stops and starts the plug-in again on the same data folder. */
    protected void restart() throws Exception {
        host.shutdown();
        output.clear();
        host = ConsoleHost.boot(folder, (recipient, text) -> output.add(recipient + ": " + text));
        plugin = (LederProtections) host.getPlugin();
    }

    protected Player join(String name, boolean op, String... permissions) {
        return host.join(name, op, List.of(permissions));
    }

    protected boolean command(Player player, String commandLine) {
        return host.command(player, commandLine);
    }

    /** The player places a stone of the given type at x y z; returns the protection it created. */
    protected ProtectionRecord placeStone(Player player, String typeId, int x, int y, int z) {
        host.hold(player, plugin.getProtectionStoneItemFactory()
                .createItem(plugin.getProtectionTypeRegistry().getById(typeId).orElseThrow(), 1));
        assertTrue(host.place(player, x, y, z), "the stone should stay placed");
        return findAt(x, y, z);
    }

    protected ProtectionRecord findAt(int x, int y, int z) {
        return plugin.getProtectionRepository()
                .findByStoneLocation(new Location(host.getWorld(), x, y, z))
                .orElseThrow();
    }

    protected void console(String commandLine) {
        host.command(host.getServer().getConsoleSender(), commandLine);
    }

    /** Whether some line of the output sent to the recipient contains the text, with or without colours. */
    protected boolean received(String recipient, String text) {
        return output.stream().anyMatch(line -> line.startsWith(recipient + ": ")
                && (line.contains(text) || plain(line).contains(text)));
    }

    protected static String plain(String text) {
        return ChatColor.stripColor(text);
    }

    /** Left clicks on the slots of the open menu, one after another. */
    protected void click(Player player, int... slots) {
        for (int slot : slots) {
            host.click(player, slot, ClickType.LEFT);
        }
    }

    /** The item in a slot of the open menu. */
    protected ItemStack item(Player player, int slot) {
        return player.getOpenInventory().getTopInventory().getItem(slot);
    }

    /** Raises the event through the plug-in manager; whether a listener cancelled it. */
    protected <T extends Event & Cancellable> boolean cancelled(T event) {
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    protected Block block(int x, int y, int z) {
        return host.getWorld().getBlockAt(x, y, z);
    }

    protected Location at(double x, double y, double z) {
        return new Location(host.getWorld(), x, y, z);
    }

    /** The record as the repository holds it now. */
    protected ProtectionRecord stored(ProtectionRecord record) {
        return plugin.getProtectionRepository().findById(record.id()).orElseThrow();
    }

    protected RegionManager regions() {
        return plugin.getWorldGuardRegionService().getRegionManager(host.getWorld());
    }

    protected ProtectedRegion region(ProtectionRecord record) {
        return regions().getRegion(record.worldGuardRegion());
    }

    private static void deleteFolder(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }

        try (Stream<Path> walk = Files.walk(path)) {
            for (Path entry : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(entry);
            }
        }
    }
}
