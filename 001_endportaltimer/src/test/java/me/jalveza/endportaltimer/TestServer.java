package me.jalveza.endportaltimer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import eu.decentsoftware.holograms.api.DHAPI;

import org.bukkit.Console;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Starts the plugin as the stand-in server does, from target/classes and the DecentHolograms
 * stand-in, and returns what each step printed to the console and to players.
 */
public final class TestServer {
    private final File plugins;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    public TestServer(File plugins) throws IOException {
        this.plugins = plugins;
        // bStats stays switched off, so no test sends anything.
        Files.createDirectories(plugins.toPath().resolve("bStats"));
        Files.writeString(plugins.toPath().resolve("bStats/config.yml"), "enabled: false\n");
    }

    public String start() throws Exception {
        out.reset();
        server = new Server(plugins, new PrintStream(out, true, StandardCharsets.UTF_8));
        File holograms = new File(DHAPI.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        server.getPluginManager().loadPlugins(new File("target/classes"), holograms);
        return output();
    }

    public String run(String line) {
        out.reset();
        Console.execute(server, line);
        return output();
    }

    public String tick(int ticks) {
        out.reset();
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
        return output();
    }

    public String stop() {
        out.reset();
        if (server != null) {
            server.shutdown();
        }
        return output();
    }

    public EndPortalTimer plugin() {
        return (EndPortalTimer) server.getPluginManager().getPlugin("EndPortalTimer");
    }

    public boolean enabled() {
        return plugin().isEnabled();
    }

    public YamlConfiguration config() {
        return YamlConfiguration.loadConfiguration(file("config.yml"));
    }

    /**
     * Changes a file of plugins/EndPortalTimer/ as an admin would, starting from the shipped one.
     */
    public void edit(String name, String path, Object value) throws IOException {
        File file = file(name);
        if (!file.exists()) {
            Files.createDirectories(file.getParentFile().toPath());
            Files.copy(Path.of("target/classes", name), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(file);
        configuration.set(path, value);
        configuration.save(file);
    }

    /**
     * The setdate arguments for a moment this many minutes from now, in the shipped zone UTC.
     */
    public static String inMinutes(long minutes) {
        return LocalDateTime.now(ZoneOffset.UTC).plusMinutes(minutes).format(DateTimeFormatter.ofPattern("MM-dd-uuuu HH:mm:ss"));
    }

    private File file(String name) {
        return new File(plugins, "EndPortalTimer/" + name);
    }

    private String output() {
        return out.toString(StandardCharsets.UTF_8);
    }
}
