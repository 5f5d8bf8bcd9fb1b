/*
 * Drives a plugin whose config.yml holds the unlock moment as date, time and timezone keys,
 * together with enabled-plugin, blockEndPortal and messageFormat, through a test server's console.
 * Each test writes config.yml with configure, starts the server with start, and then checks the
 * output of run and tick, which share one buffer that each helper resets first. The timer is seen
 * to act on the first tick and not again within 1200 ticks, to save blockEndPortal false once the
 * moment passes, and to take a new moment through the endportaltimerreload command.
 */
package me.jalveza.endportaltimer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.bukkit.Console;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test for each thing an earlier version does, driven through the stand-in server's
 * console. The 003 module runs these same tests against its own class.
 */
class EndPortalTimerTest {
    /**
     * The unlock broadcast as the console receives it; it is checked to appear once per unlock.
     */
    private static final String OPEN = "[console] §aThe End Portal is now open!";

    @TempDir
    File plugins;
    /**
     * One buffer serves every server a test starts; each helper empties it first, so it returns
     * only what that step printed.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    @AfterEach
    void tearDown() {
        server.shutdown();
    }

    @Test
    void startWritesTheConfigAndRegistersTheListenerUnlessSwitchedOff() throws Exception {
        // With no config.yml present, start writes the shipped one, in which the plugin is
        // switched on.
        start();
        assertTrue(config().getBoolean("enabled-plugin"));
        server.shutdown();

        // A moment two hours ahead keeps the frame locked.
        configure(120, "enabled-plugin", true);
        start();
        assertTrue(run("interact Steve ENDER_EYE END_PORTAL_FRAME").contains("cancelled"));
        server.shutdown();

        // With the plugin switched off and a moment already past, start only warns, the eye goes
        // through and no unlock is announced for a full minute of ticks.
        configure(-120, "enabled-plugin", false);
        assertTrue(start().contains("[WARNING] [EndPortalTimer] Plugin is not enabled in the config.yml"));
        assertTrue(run("interact Steve ENDER_EYE END_PORTAL_FRAME").contains("allowed"));
        assertFalse(tick(1200).contains(OPEN));
    }

    @Test
    void lockedFrameCancelsEveryInteractionAndMessagesOnceAnHour() throws Exception {
        // Both placeholder styles are put in the message to show that each is filled with the same
        // moment.
        LocalDateTime moment = configure(120, "messageFormat",
                "{date} {time} {timezone} %endportaltimer_date% %endportaltimer_time% %endportaltimer_timezone%");
        start();
        // configure saved only hours and minutes, and LocalTime prints no seconds when they are
        // zero, so ":00" is added to match the plugin's HH:mm:ss form.
        String filled = moment.toLocalDate() + " " + moment.toLocalTime().withSecond(0).withNano(0) + ":00 UTC";

        // The player's message comes before the event result; the line has nothing after the
        // filled text.
        assertEquals("[Steve] " + filled + " " + filled + System.lineSeparator() + "cancelled",
                run("interact Steve ENDER_EYE END_PORTAL_FRAME").trim());
        // An empty hand on a frame is cancelled too, and no message follows because Steve was
        // messaged moments before.
        assertEquals("cancelled", run("interact Steve AIR END_PORTAL_FRAME").trim());
        // Any other block than a frame is left alone.
        assertEquals("allowed", run("interact Steve ENDER_EYE STONE").trim());
    }

    @Test
    void minuteCheckSavesTheUnlockAndBroadcastsOnce() throws Exception {
        configure(-120, null, null);
        start();

        // The check runs on the first tick, so a moment already past is announced at once.
        assertTrue(tick(1).contains(OPEN));
        // The unlock is written back to config.yml as blockEndPortal false.
        assertFalse(config().getBoolean("blockEndPortal"));
        // Twenty ticks make one second, so 1200 ticks is a full minute with no second
        // announcement.
        assertFalse(tick(1200).contains(OPEN));
        assertTrue(run("interact Steve ENDER_EYE END_PORTAL_FRAME").contains("allowed"));
    }

    @Test
    void reloadAppliesANewMomentForTheConsoleAndPermittedPlayersOnly() throws Exception {
        configure(120, null, null);
        start();
        tick(1);
        // Starts Steve's hourly message cooldown before the reload.
        run("interact Steve ENDER_EYE END_PORTAL_FRAME");

        // Without the endportaltimer.reload node, Steve's reload is refused with a red message.
        assertTrue(run("as Steve endportaltimerreload").contains("[Steve] §cYou do not have permission"));
        run("perm Steve endportaltimer.reload");
        assertTrue(run("as Steve endportaltimerreload").contains("[Steve] §aEnd portal timer configuration reloaded."));
        // Steve is messaged again straight after the reload, so reloading resets his hourly
        // cooldown.
        assertTrue(run("interact Steve ENDER_EYE END_PORTAL_FRAME").contains("[Steve] "));

        // Rewrites config.yml behind the running plugin with a moment two hours past.
        configure(-120, null, null);
        // The console may always reload; the reply goes to the console sender.
        assertTrue(run("endportaltimerreload").contains("[console] §aEnd portal timer configuration reloaded."));
        // Within a minute of ticks the reloaded moment is found to have passed and the portal
        // opens.
        assertTrue(tick(1200).contains(OPEN));
        assertFalse(config().getBoolean("blockEndPortal"));
        assertTrue(run("interact Steve ENDER_EYE END_PORTAL_FRAME").contains("allowed"));
    }

    private String start() throws Exception {
        out.reset();
        server = new Server(plugins, new PrintStream(out, true, StandardCharsets.UTF_8));
        server.getPluginManager().loadPlugins(new File("target/classes"));
        return out.toString(StandardCharsets.UTF_8);
    }

    private String run(String line) {
        out.reset();
        Console.execute(server, line);
        return out.toString(StandardCharsets.UTF_8);
    }

    private String tick(int ticks) {
        out.reset();
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private YamlConfiguration config() {
        return YamlConfiguration.loadConfiguration(new File(plugins, "EndPortalTimer/config.yml"));
    }

    /**
     * Writes config.yml, from the shipped one, with the moment this many minutes from now in UTC
     * and one more value when a path is given; returns the moment.
     */
    private LocalDateTime configure(long minutes, String path, Object value) throws Exception {
        // The same path the plugin writes to, under the temporary plugins folder.
        File file = new File(plugins, "EndPortalTimer/config.yml");
        // The shipped file is copied only once, so values set by earlier calls in the same test
        // are kept.
        if (!file.exists()) {
            Files.createDirectories(file.getParentFile().toPath());
            Files.copy(Path.of("target/classes/config.yml"), file.toPath());
        }
        LocalDateTime moment = LocalDateTime.now(ZoneOffset.UTC).plusMinutes(minutes);
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set("date", moment.toLocalDate().toString());
        // Only hours and minutes are written, so the saved moment drops the seconds of the
        // returned one.
        config.set("time", moment.format(DateTimeFormatter.ofPattern("HH:mm")));
        config.set("timezone", "UTC");
        // A null path leaves the file with just the new moment.
        if (path != null) {
            config.set(path, value);
        }
        config.save(file);
        return moment;
    }
}
