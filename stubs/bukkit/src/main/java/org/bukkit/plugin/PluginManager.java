// Stand-in for the Bukkit API: loads, enables and disables plugins, and hands events to listeners.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private final Server server;
    private final List<Plugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Map.Entry<Listener, Plugin>> listeners = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /**
     * Loads the plugin of each jar (or class folder) from its plugin.yml through one class loader
     * for all of them, so a plugin can use another's classes, then enables them in turn. A jar
     * that cannot be loaded is logged and left out.
     */
    public void loadPlugins(File... files) throws Exception {
        URL[] urls = new URL[files.length];
        for (int i = 0; i < files.length; i++) {
            urls[i] = files[i].toURI().toURL();
        }
        ClassLoader loader = new URLClassLoader(urls, PluginManager.class.getClassLoader());
        List<Plugin> loaded = new ArrayList<>();
        for (File file : files) {
            try (URLClassLoader jar = new URLClassLoader(new URL[] {file.toURI().toURL()}, null);
                    InputStream stream = jar.getResourceAsStream("plugin.yml")) {
                if (stream == null) {
                    throw new IllegalArgumentException("no plugin.yml");
                }
                PluginDescriptionFile description = new PluginDescriptionFile(stream);
                JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                        .getDeclaredConstructor().newInstance();
                plugin.init(server, description, file);
                description.getCommands().forEach((name, entries) -> commands.put(name.toLowerCase(Locale.ROOT),
                        new PluginCommand(name, entries != null ? (String) entries.get("usage") : null, plugin)));
                loaded.add(plugin);
            } catch (Exception | LinkageError exception) {
                server.log(Level.SEVERE, "Could not load '" + file + "'", exception);
            }
        }
        plugins.addAll(loaded);
        loaded.forEach(this::enablePlugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * An exception thrown by onEnable is logged and disables the plugin.
     */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable throwable) {
            server.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), throwable);
            disablePlugin(plugin);
        }
    }

    /**
     * Runs onDisable, then stops the plugin's tasks and listeners.
     */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable throwable) {
            server.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), throwable);
        }
        server.getScheduler().cancelTasks(plugin);
        listeners.removeIf(entry -> entry.getValue() == plugin);
    }

    /**
     * Disables every plugin, the last loaded first.
     */
    public void disablePlugins() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            disablePlugin(plugins.get(i));
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(Map.entry(listener, plugin));
    }

    /**
     * Hands the event to every @EventHandler method of a registered listener whose one parameter
     * fits it; an exception in one is logged and the others still run.
     */
    public void callEvent(Event event) {
        for (Map.Entry<Listener, Plugin> entry : new ArrayList<>(listeners)) {
            for (Method method : entry.getKey().getClass().getMethods()) {
                if (!method.isAnnotationPresent(EventHandler.class) || method.getParameterCount() != 1
                        || !method.getParameterTypes()[0].isInstance(event)) {
                    continue;
                }
                try {
                    method.invoke(entry.getKey(), event);
                } catch (InvocationTargetException | IllegalAccessException exception) {
                    server.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                            + " to " + entry.getValue().getName(), exception.getCause());
                }
            }
        }
    }
}
