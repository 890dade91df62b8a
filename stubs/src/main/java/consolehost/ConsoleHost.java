// Stand-in host (not a real Minecraft server): boots the stand-in server with LederProtections and plays console lines as server and player actions.
package consolehost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import com.sk89q.worldedit.bukkit.WorldEditPlugin;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import net.milkbowl.vault.VaultPlugin;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.InMemoryEconomy;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;

/** Does the server's part around each action; main() only turns input lines into these calls. */
public final class ConsoleHost {

    /** Half the width of the grass floor laid at y=63 around the spawn (0, 64, 0). */
    private static final int GROUND_RADIUS = 100;

    private static final String HELP = String.join(System.lineSeparator(),
            "console <command line>              run a command as the console",
            "join <name> [op] [permission ...]   a player joins at the spawn",
            "quit <name>                         the player leaves",
            "cmd <name> <command line>           the player runs a command",
            "hold <name> <MATERIAL> [amount]     put a new stack in the player's hand",
            "hold <name> slot <n>                take the stack of inventory slot n into the hand",
            "place <name> <x> <y> <z>            place the held block there",
            "break <name> <x> <y> <z>            break the block there",
            "click-block <name> <x> <y> <z>      right-click the block there",
            "move <name> <x> <y> <z>             walk there",
            "tp <name> <x> <y> <z>               teleport there",
            "click <name> <slot> [left|right|shift]  click a slot of the open menu",
            "close <name>                        close the open menu",
            "menu <name>                         show the open menu",
            "inv <name>                          show the player's inventory",
            "money <name> <amount>               give the player money",
            "balance <name>                      show the player's money",
            "tick <n>                            let n server ticks pass (20 = one second)",
            "papi <name> <text>                  expand %placeholders% for the player",
            "help | # comment | stop");

    private final Server server;
    private final World world;
    private final Plugin plugin;

    private ConsoleHost(Server server, World world, Plugin plugin) {
        this.server = server;
        this.world = world;
        this.plugin = plugin;
    }

    /**
     * Starts a stand-in server whose plug-ins live in pluginsFolder: one world with a grass floor, the WorldEdit,
     * WorldGuard, Vault (with an in-memory economy) and PlaceholderAPI stand-ins, then the plug-in of plugin.yml.
     */
    public static ConsoleHost boot(File pluginsFolder, BiConsumer<String, String> output)
            throws IOException, ReflectiveOperationException {
        Server server = new Server();
        server.setOutput(output);
        Bukkit.setServer(server);
        World world = server.createWorld("world");
        BlockData grass = new BlockData(Material.GRASS_BLOCK);
        for (int x = -GROUND_RADIUS; x <= GROUND_RADIUS; x++) {
            for (int z = -GROUND_RADIUS; z <= GROUND_RADIUS; z++) {
                world.setBlockData(x, 63, z, grass);
            }
        }

        PluginManager pluginManager = server.getPluginManager();
        WorldEditPlugin worldEdit = new WorldEditPlugin();
        pluginManager.addPlugin(worldEdit, "WorldEdit", "7.3.0", pluginsFolder);
        pluginManager.enablePlugin(worldEdit);
        WorldGuardPlugin worldGuard = new WorldGuardPlugin();
        pluginManager.addPlugin(worldGuard, "WorldGuard", "7.0.9", pluginsFolder);
        pluginManager.enablePlugin(worldGuard);
        VaultPlugin vault = new VaultPlugin();
        pluginManager.addPlugin(vault, "Vault", "1.7.3", pluginsFolder);
        pluginManager.enablePlugin(vault);
        server.getServicesManager().register(Economy.class, new InMemoryEconomy(), vault, ServicePriority.Normal);
        PlaceholderAPIPlugin placeholderApi = new PlaceholderAPIPlugin();
        pluginManager.addPlugin(placeholderApi, "PlaceholderAPI", "2.11.6", pluginsFolder);
        pluginManager.enablePlugin(placeholderApi);

        Plugin plugin = pluginManager.loadPlugin("plugin.yml", pluginsFolder);
        pluginManager.enablePlugin(plugin);
        return new ConsoleHost(server, world, plugin);
    }

    public Server getServer() {
        return server;
    }

    public World getWorld() {
        return world;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    /** Disables the plug-in (it saves its data) and waits for its background writes. */
    public void shutdown() {
        server.getPluginManager().disablePlugin(plugin);
        server.getScheduler().awaitAsyncTasks();
    }

    /** A player joins at the spawn; the id is fixed by the name, so a name keeps its data between runs. */
    public Player join(String name, boolean op, List<String> permissions) {
        UUID uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new Player(uniqueId, name);
        player.setOp(op);
        permissions.forEach(permission -> player.setPermission(permission, true));
        server.addPlayer(player);
        return player;
    }

    public void quit(Player player) {
        server.removePlayer(player);
    }

    /** Runs a command line; false when no plug-in knows the command. */
    public boolean command(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }

    public void hold(Player player, ItemStack item) {
        player.getInventory().setItemInMainHand(item);
    }

    /** Swaps inventory slot n with the hand (slot 0). */
    public void holdSlot(Player player, int slot) {
        PlayerInventory inventory = player.getInventory();
        ItemStack hand = inventory.getItem(0);
        inventory.setItem(0, inventory.getItem(slot));
        inventory.setItem(slot, hand);
    }

    /**
     * Sets the held block at x y z and fires BlockPlaceEvent; cancelled, the old block comes back and the item stays,
     * else one item leaves the hand. Returns whether the block stays.
     */
    public boolean place(Player player, int x, int y, int z) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        Block block = player.getWorld().getBlockAt(x, y, z);
        // Only air can take the block here, while a real server also places into replaceable
        // blocks such as water or tall grass.
        if (!hand.getType().isBlock() || hand.getType().isAir() || !block.getType().isAir()) {
            return false;
        }

        BlockData previous = block.getBlockData();
        // The block gets the material's default data, so facing or axis is not taken from the
        // player as a real server does for stairs, logs and the like.
        block.setType(hand.getType());
        BlockPlaceEvent event = new BlockPlaceEvent(block, player, hand);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            block.setBlockData(previous);
            return false;
        }

        // One item is taken whatever the game mode; a real server leaves the stack whole in
        // creative.
        hand.setAmount(hand.getAmount() - 1);
        player.getInventory().setItemInMainHand(hand.getAmount() > 0 ? hand : null);
        return true;
    }

    /** Fires BlockBreakEvent; unless cancelled the block turns to AIR and drops itself if the event still says so. */
    public boolean breakBlock(Player player, int x, int y, int z) {
        Block block = player.getWorld().getBlockAt(x, y, z);
        if (block.getType().isAir()) {
            return false;
        }

        BlockBreakEvent event = new BlockBreakEvent(block, player, 0);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }

        if (event.isDropItems()) {
            // The drop is the broken block's own material, not what a real server's loot tables
            // give: a grass block there drops dirt and stone drops cobblestone.
            block.getWorld().dropItemNaturally(block.getLocation(), new ItemStack(block.getType()));
        }
        block.setType(Material.AIR);
        return true;
    }

    /** A right click with the main hand on the block at x y z. */
    public PlayerInteractEvent rightClick(Player player, int x, int y, int z) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        // Only the main-hand event is fired; a real server can fire a second PlayerInteractEvent
        // for the off hand.
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK,
                hand.getType().isAir() ? null : hand, player.getWorld().getBlockAt(x, y, z), EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        return event;
    }

    public boolean move(Player player, double x, double y, double z) {
        return player.move(new Location(player.getWorld(), x, y, z));
    }

    public boolean teleport(Player player, double x, double y, double z) {
        return player.teleport(new Location(player.getWorld(), x, y, z));
    }

    /** Clicks a raw slot of the open window; null when none is open. Nothing moves: the menus cancel their clicks. */
    public InventoryClickEvent click(Player player, int rawSlot, ClickType type) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            return null;
        }

        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type);
        server.getPluginManager().callEvent(event);
        return event;
    }

    public void close(Player player) {
        player.closeInventory();
    }

    private Economy economy() {
        return server.getServicesManager().getRegistration(Economy.class).getProvider();
    }

    public void deposit(Player player, double amount) {
        economy().depositPlayer(player, amount);
    }

    public double balance(Player player) {
        return economy().getBalance(player);
    }

    /**
     * Server time stands still between calls: ticks pass only here, where a real server runs
     * twenty per second by itself.
     */
    public void tick(long ticks) {
        server.tick(ticks);
    }

    public String placeholders(Player player, String text) {
        return PlaceholderAPI.setPlaceholders(player, text);
    }

    /** Reads one action per line from standard input and prints all the plug-in sends as "recipient: text". */
    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        File pluginsFolder = new File(args.length > 0 ? args[0] : "target/server");
        ConsoleHost host = boot(pluginsFolder,
                (recipient, text) -> System.out.println(recipient + ": " + ChatColor.stripColor(text)));
        host.say("ready, plug-ins in " + pluginsFolder + " (type help)");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            try {
                host.run(line.trim());
            } catch (RuntimeException exception) {
                host.say("error: " + exception);
            }
            // Each line waits for background tasks to end, so their results show before the next
            // action; on a real server they run alongside it.
            host.server.getScheduler().awaitAsyncTasks();
        }
        host.shutdown();
        host.say("stopped");
    }

    private void run(String line) {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }

        String[] words = line.split("\\s+");
        String action = words[0];
        if (action.equals("help")) {
            System.out.println(HELP);
            return;
        }
        if (action.equals("console")) {
            dispatch(server.getConsoleSender(), line.substring(action.length()).trim());
            return;
        }
        if (action.equals("tick") && words.length == 2) {
            tick(Long.parseLong(words[1]));
            return;
        }
        if (action.equals("join") && words.length >= 2) {
            boolean op = words.length > 2 && words[2].equals("op");
            Player player = join(words[1], op, Arrays.asList(words).subList(op ? 3 : 2, words.length));
            say(player.getName() + " joined at " + player.getLocation().getBlockX() + " "
                    + player.getLocation().getBlockY() + " " + player.getLocation().getBlockZ());
            return;
        }
        if (words.length < 2) {
            say("unknown line, type help");
            return;
        }

        Player player = server.getPlayerExact(words[1]);
        if (player == null) {
            say("no player " + words[1] + " online");
            return;
        }

        InventoryView before = player.getOpenInventory();
        switch (action + "/" + words.length) {
            case "quit/2" -> quit(player);
            case "hold/3", "hold/4" -> {
                if (words[2].equals("slot")) {
                    holdSlot(player, Integer.parseInt(words[3]));
                } else {
                    hold(player, new ItemStack(Material.valueOf(words[2].toUpperCase()),
                            words.length > 3 ? Integer.parseInt(words[3]) : 1));
                }
            }
            case "place/5" -> say(place(player, i(words[2]), i(words[3]), i(words[4])) ? "placed" : "not placed");
            case "break/5" -> say(breakBlock(player, i(words[2]), i(words[3]), i(words[4])) ? "broken" : "not broken");
            case "click-block/5" -> {
                if (player.getWorld().getBlockAt(i(words[2]), i(words[3]), i(words[4])).getType().isAir()) {
                    say("only air there");
                } else {
                    rightClick(player, i(words[2]), i(words[3]), i(words[4]));
                }
            }
            case "move/5" -> say(move(player, d(words[2]), d(words[3]), d(words[4])) ? "moved" : "move cancelled");
            case "tp/5" -> say(teleport(player, d(words[2]), d(words[3]), d(words[4])) ? "teleported"
                    : "teleport cancelled");
            case "click/3", "click/4" -> {
                String kind = words.length > 3 ? words[3] : "left";
                ClickType type = kind.equals("shift") ? ClickType.SHIFT_LEFT : ClickType.valueOf(kind.toUpperCase());
                if (click(player, Integer.parseInt(words[2]), type) == null) {
                    say(player.getName() + " has no menu open");
                }
            }
            case "close/2" -> close(player);
            case "menu/2" -> printMenu(player);
            case "inv/2" -> printInventory(player);
            case "money/3" -> deposit(player, Double.parseDouble(words[2]));
            case "balance/2" -> say(player.getName() + " has " + economy().format(balance(player)));
            default -> {
                if (action.equals("cmd") && words.length > 2) {
                    dispatch(player, line.split("\\s+", 3)[2]);
                } else if (action.equals("papi") && words.length > 2) {
                    say(placeholders(player, line.split("\\s+", 3)[2]));
                } else {
                    say("unknown line, type help");
                }
            }
        }
        InventoryView after = player.getOpenInventory();
        if (after != before) {
            say(after == null ? player.getName() + "'s menu closed"
                    : player.getName() + " sees menu \"" + ChatColor.stripColor(after.getTitle()) + "\" (type: menu "
                    + player.getName() + ")");
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        if (!command(sender, commandLine)) {
            say("unknown command: " + commandLine);
        }
    }

    private void printMenu(Player player) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            say(player.getName() + " has no menu open");
            return;
        }

        say("menu \"" + ChatColor.stripColor(view.getTitle()) + "\"");
        printSlots(view.getTopInventory(), true);
    }

    private void printInventory(Player player) {
        say(player.getName() + "'s inventory (slot 0 is the hand)");
        printSlots(player.getInventory(), false);
    }

    /** One line per non-empty slot: index, amount and material, name and lore; menus skip unnamed background panes. */
    private void printSlots(Inventory inventory, boolean skipPanes) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) {
                continue;
            }

            ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
            String name = meta == null || meta.getDisplayName() == null ? ""
                    : ChatColor.stripColor(meta.getDisplayName());
            if (skipPanes && name.isBlank() && item.getType().name().endsWith("_PANE")) {
                continue;
            }

            StringBuilder text = new StringBuilder("  [" + slot + "] " + item.getAmount() + "x " + item.getType());
            if (!name.isBlank()) {
                text.append(" \"").append(name).append('"');
            }
            if (meta != null && meta.getLore() != null) {
                meta.getLore().forEach(lore -> text.append(System.lineSeparator())
                        .append(("        " + ChatColor.stripColor(lore)).stripTrailing()));
            }
            System.out.println(text);
        }
    }

    private void say(String text) {
        System.out.println("host: " + text);
    }

    private static int i(String word) {
        return Integer.parseInt(word);
    }

    private static double d(String word) {
        return Double.parseDouble(word);
    }
}
