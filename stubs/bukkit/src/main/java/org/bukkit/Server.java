// Stand-in for a Minecraft server (none can be had here): it holds the plugins, the players, the
// scheduler and the console, and prints every message as "[<recipient>] <text>"; nothing is
// rendered.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.TickScheduler;

public class Server {
    private final File pluginsFolder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager(this);
    private final TickScheduler scheduler = new TickScheduler(this);
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "console";
        }

        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        /**
         * The console holds every permission.
         */
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    /**
     * Becomes the server that Bukkit hands out; each plugin's data folder lies in pluginsFolder.
     */
    public Server(File pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public String getName() {
        return "StandIn";
    }

    /**
     * The Minecraft version is the system property minecraft.version, 1.21.4 when unset.
     */
    public String getVersion() {
        return "StandIn (MC: " + System.getProperty("minecraft.version", "1.21.4") + ")";
    }

    public String getBukkitVersion() {
        return System.getProperty("minecraft.version", "1.21.4") + "-R0.1-SNAPSHOT";
    }

    /**
     * Players sign in nowhere; they are names at the console.
     */
    public boolean getOnlineMode() {
        return false;
    }

    public File getPluginsFolder() {
        return pluginsFolder;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    /**
     * A player comes into being, with no permissions, when first named.
     */
    public Player getPlayer(String name) {
        return players.computeIfAbsent(name, key -> new Player(this, key));
    }

    public PluginCommand getPluginCommand(String name) {
        return pluginManager.getCommand(name);
    }

    /**
     * Reaches the console and every player; returns how many players got it.
     */
    public int broadcastMessage(String message) {
        console.sendMessage(message);
        players.values().forEach(player -> player.sendMessage(message));
        return players.size();
    }

    /**
     * Runs "name args..." as the sender; an unknown command is answered.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * One server tick: the scheduled tasks that are due run.
     */
    public void tick() {
        scheduler.tick();
    }

    public void shutdown() {
        pluginManager.disablePlugins();
    }

    public void print(String line) {
        out.println(line);
    }

    public void log(Level level, String message, Throwable thrown) {
        print("[" + level.getName() + "] " + message);
        if (thrown != null) {
            thrown.printStackTrace(out);
        }
    }
}
