// Stand-in for a Minecraft server's start and console: loads the plugin jars named on the command
// line, ticks 20 times a second and runs the console lines read from standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.block.Block;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public final class Console {
    private static final long TICK_NANOS = 50_000_000L;

    private Console() {}

    /**
     * Ticks, commands and events all run on this thread; lines are read on another. "stop", or
     * the end of input, disables every plugin and exits.
     */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("plugins"), System.out);
        server.getPluginManager().loadPlugins(Arrays.stream(args).map(File::new).toArray(File[]::new));

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // The end of input stops the server like "stop".
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime();
        while (true) {
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (line.trim().equals("stop")) {
                    server.shutdown();
                    System.exit(0);
                }
                execute(server, line);
            }
            server.tick();
            nextTick += TICK_NANOS;
            long wait = nextTick - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
        }
    }

    /**
     * Runs one console line:
     * perm &lt;player&gt; &lt;permission&gt; grants a permission;
     * as &lt;player&gt; &lt;command&gt; [args...] runs a command as that player;
     * interact|place &lt;player&gt; &lt;item&gt; &lt;block&gt; right-clicks, or places into, a block of
     * that material at 0 64 0 holding that item (AIR is an empty hand) and prints cancelled or
     * allowed;
     * tab &lt;command&gt; [args...] prints the console's completions;
     * anything else is a command run by the console. A line that cannot be run is answered.
     */
    public static void execute(Server server, String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "perm" -> server.getPlayer(words[1]).addPermission(words[2]);
                case "as" -> server.dispatchCommand(server.getPlayer(words[1]), String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
                case "interact", "place" -> {
                    Player player = server.getPlayer(words[1]);
                    Material item = Material.valueOf(words[2].toUpperCase());
                    Block block = new Block(Material.valueOf(words[3].toUpperCase()), new Location(0, 64, 0));
                    Event event = words[0].equals("place")
                            ? new BlockPlaceEvent(block, new ItemStack(item), player)
                            : new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, item == Material.AIR ? null : new ItemStack(item), block);
                    server.getPluginManager().callEvent(event);
                    server.print(((Cancellable) event).isCancelled() ? "cancelled" : "allowed");
                }
                case "tab" -> {
                    PluginCommand command = server.getPluginCommand(words[1]);
                    server.print(command == null ? "[]" : command.tabComplete(server.getConsoleSender(), words[1],
                            Arrays.copyOfRange(words, 2, words.length)).toString());
                }
                default -> server.dispatchCommand(server.getConsoleSender(), line);
            }
        } catch (RuntimeException exception) {
            server.print("Could not run '" + line.trim() + "': " + exception);
        }
    }
}
