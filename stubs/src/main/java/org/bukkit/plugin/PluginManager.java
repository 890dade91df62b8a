// Stand-in for the Bukkit API (not the real library): loads, enables and disables plug-ins and hands events to their listeners.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    /** One @EventHandler method of a registered listener. */
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler settings) {
    }

    private final Server server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /**
     * Reads a plugin.yml from the class path, creates its main class and runs onLoad. The data folder is
     * pluginsFolder/&lt;name&gt;; the declared permissions become known to the server.
     */
    public Plugin loadPlugin(String pluginYmlResource, File pluginsFolder) throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        try (InputStream stream = PluginManager.class.getClassLoader().getResourceAsStream(pluginYmlResource)) {
            if (stream == null) {
                throw new IOException("No " + pluginYmlResource + " on the class path");
            }

            description = new PluginDescriptionFile(stream);
        }

        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        register(plugin, description, pluginsFolder);
        return plugin;
    }

    /** Registers a plug-in the host provides (a stand-in of another plug-in) and runs its onLoad. */
    public void addPlugin(JavaPlugin plugin, String name, String version, File pluginsFolder) {
        register(plugin, new PluginDescriptionFile(name, version, plugin.getClass().getName()), pluginsFolder);
    }

    private void register(JavaPlugin plugin, PluginDescriptionFile description, File pluginsFolder) {
        plugin.init(server, description, new File(pluginsFolder, description.getName()));
        plugins.put(description.getName(), plugin);
        for (Permission permission : description.getPermissions()) {
            permissions.put(permission.getName(), permission);
        }

        plugin.onLoad();
    }

    /** Registers the plug-in's commands, then marks it enabled and runs onEnable. */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }

        server.registerCommands(plugin);
        ((JavaPlugin) plugin).setEnabled(true);
    }

    /** Marks it disabled and runs onDisable, then drops its tasks, services and listeners. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }

        ((JavaPlugin) plugin).setEnabled(false);
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** A permission declared in a plugin.yml, or null. */
    public Permission getPermission(String name) {
        return permissions.get(name);
    }

    public List<Permission> getPermissions() {
        return new ArrayList<>(permissions.values());
    }

    /** Registers every method annotated with @EventHandler whose single parameter is an event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                EventHandler settings = method.getAnnotation(EventHandler.class);
                if (settings == null || method.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    continue;
                }

                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, settings));
            }

        }

    }

    /**
     * Hands the event to every handler whose parameter accepts it, from LOWEST to MONITOR priority (registration
     * order within a priority). Handlers with ignoreCancelled skip a cancelled event. A handler's exception is logged.
     */
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                matching.add(handler);
            }

        }

        matching.sort(Comparator.comparing(handler -> handler.settings().priority()));
        for (Handler handler : matching) {
            if (handler.settings().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }

            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException exception) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.plugin().getName(), exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }

        }

    }
}
