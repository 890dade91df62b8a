// Stand-in for the Bukkit API (not the real library): the server itself: worlds, players, plug-ins, commands, ticks and an output sink.
package org.bukkit;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> onlinePlayers = new LinkedHashMap<>();
    private final Map<UUID, Player> knownPlayers = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Logger logger = createLogger("Server");
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler(logger);
    private final ServicesManager servicesManager = new ServicesManager();
    private final ConsoleCommandSender consoleSender = new ConsoleCommandSender(this);
    private volatile BiConsumer<String, String> output = (recipient, text) -> { };

    public String getName() {
        return "StandIn";
    }

    public String getVersion() {
        return "stand-in (MC: 1.21.4)";
    }

    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    public boolean getOnlineMode() {
        return true;
    }

    /** Host API: receives (recipient name, text) for every message, action bar, console message and log line. */
    public void setOutput(BiConsumer<String, String> output) {
        this.output = output;
    }

    public void output(String recipient, String text) {
        output.accept(recipient, text);
    }

    /** A logger whose records go to the output sink as "[LOG] LEVEL message" (recipient CONSOLE). */
    public Logger createLogger(String name) {
        Logger created = new Logger(name, null) { };
        created.setUseParentHandlers(false);
        created.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                StringBuilder text = new StringBuilder("[LOG] " + record.getLevel() + " " + new SimpleFormatter().formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    text.append(System.lineSeparator()).append(record.getLevel() == Level.SEVERE ? trace : record.getThrown());
                }
                output("CONSOLE", text.toString());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return created;
    }

    public Logger getLogger() {
        return logger;
    }

    public World createWorld(String name) {
        return worlds.computeIfAbsent(name, key -> new World(this, key));
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    /** Host API: a player joins (placed at the first world's spawn when it has no position) and PlayerJoinEvent fires. */
    public void addPlayer(Player player) {
        if (player.getLocation() == null && !worlds.isEmpty()) {
            player.setLocation(worlds.values().iterator().next().getSpawnLocation());
        }
        onlinePlayers.put(player.getUniqueId(), player);
        knownPlayers.put(player.getUniqueId(), player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /** Host API: a player quits: the open window closes, PlayerQuitEvent fires, and the player goes offline. */
    public void removePlayer(Player player) {
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        onlinePlayers.remove(player.getUniqueId());
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(onlinePlayers.values());
    }

    public Player getPlayer(UUID uniqueId) {
        return onlinePlayers.get(uniqueId);
    }

    public Player getPlayerExact(String name) {
        return onlinePlayers.values().stream()
                .filter(player -> player.getName().equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }

    /** The player with this id; one never seen has no name and is not online. */
    public OfflinePlayer getOfflinePlayer(UUID uniqueId) {
        Player known = knownPlayers.get(uniqueId);
        return known != null ? known : new Player(uniqueId, null);
    }

    /** Every player who has joined at least once. */
    public OfflinePlayer[] getOfflinePlayers() {
        return knownPlayers.values().toArray(new OfflinePlayer[0]);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return consoleSender;
    }

    /** Host API: advances the given number of ticks; each runs the due tasks, then moves the worlds' clocks on. */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            scheduler.tick();
            worlds.values().forEach(world -> world.advanceTime(1L));
        }
    }

    /** Called when a plug-in is enabled: makes the commands of its plugin.yml known by name, alias and "plugin:name". */
    public void registerCommands(Plugin plugin) {
        plugin.getDescription().getCommands().forEach((name, settings) -> {
            Object rawAliases = settings.get("aliases");
            List<String> aliases = new ArrayList<>();
            if (rawAliases instanceof List<?> list) {
                list.forEach(alias -> aliases.add(String.valueOf(alias)));
            } else if (rawAliases != null) {
                aliases.add(rawAliases.toString());
            }
            Object usage = settings.get("usage");
            PluginCommand command = new PluginCommand(name, usage == null ? "" : usage.toString(), plugin);
            commands.put(name.toLowerCase(Locale.ROOT), command);
            commands.put(plugin.getName().toLowerCase(Locale.ROOT) + ":" + name.toLowerCase(Locale.ROOT), command);
            aliases.forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
        });
    }

    /** A registered command by name or alias, or null. */
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Host API: runs a command line ("/" optional) for the sender; false when no such command is known or it cannot run. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            return false;
        }
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        return command.execute(sender, parts[0], args);
    }
}
