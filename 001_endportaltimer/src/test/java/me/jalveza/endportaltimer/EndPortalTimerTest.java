/*
 * Drives the whole plugin through a test server's console and checks what it printed to the
 * console, to players and to the files under the temporary plugins folder. A new TestServer is
 * made before each test and stopped after it, and the minecraft.version property is cleared so
 * that no test leaks its version into the next. Most tests call start first, then issue commands
 * with run, move time on with tick and read back the saved config.yml with config. Several tests
 * stop and start again in one method, which shows that state carried across a restart comes only
 * from the files.
 */
package me.jalveza.endportaltimer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test for each thing the full plugin does, driven through the stand-in server's console.
 */
class EndPortalTimerTest {
    /**
     * Expected as the red text after the messages.yml prefix whenever a player lacks a
     * subcommand's permission.
     */
    private static final String NO_PERMISSION = "You do not have permission to do that.";

    /**
     * JUnit gives each test a fresh empty folder, so config.yml, messages.yml and the bStats file
     * always start from what the plugin or TestServer writes.
     */
    @TempDir
    File plugins;
    private TestServer server;

    @BeforeEach
    void setUp() throws Exception {
        server = new TestServer(plugins);
    }

    @AfterEach
    void tearDown() {
        // Cleared before stopping, so a test that set a version and then failed an assertion
        // cannot change the version the next test sees.
        System.clearProperty("minecraft.version");
        server.stop();
    }

    @Test
    void startWritesItsFilesAndRegistersCommandAndMetrics() throws Exception {
        // With no minecraft.version property set, the server reports 1.21.4, as the first
        // assertion shows.
        String log = server.start();

        assertTrue(log.contains("[EndPortalTimer] Server Version: 1.21.4"), log);
        assertTrue(log.contains("[EndPortalTimer] EndPortalTimer enabled."), log);
        assertTrue(new File(plugins, "EndPortalTimer/config.yml").isFile());
        assertTrue(new File(plugins, "EndPortalTimer/messages.yml").isFile());
        // TestServer writes only "enabled: false" to the bStats file, so a serverUuid there shows
        // that start registered metrics.
        assertTrue(YamlConfiguration.loadConfiguration(new File(plugins, "bStats/config.yml")).isSet("serverUuid"));
        assertTrue(server.run("endportaltimer").contains("EndPortalTimer commands"));
    }

    @Test
    void refusesOldVersionsUnsupportedLinesInStrictModeAndUnreadableDates() throws Exception {
        // The version is set through a system property read at start; 1.19.4 is below the minimum,
        // so the plugin disables itself.
        System.setProperty("minecraft.version", "1.19.4");
        assertTrue(server.start().contains("below minimum required version"));
        assertFalse(server.enabled());
        server.stop();

        System.setProperty("minecraft.version", "1.22.1");
        // 1.22.1 is outside the supported lines; with strict mode on this refuses to start instead
        // of only warning.
        server.edit("config.yml", "plugin.version-compatibility.strict-mode", true);
        assertTrue(server.start().contains("Minecraft version 1.22.1 is not supported!"));
        assertFalse(server.enabled());
        server.stop();

        System.clearProperty("minecraft.version");
        // Month 13 cannot be parsed, so start stops with the plugin disabled; the version property
        // was cleared just before so that only the date is wrong.
        server.edit("config.yml", "unlock-schedule.date", "13-45-2027");
        assertTrue(server.start().contains("Invalid unlock date/time"));
        assertFalse(server.enabled());
    }

    @Test
    void lockedFrameStopsTheEyeWithSoundParticlesHologramAndMessage() throws Exception {
        server.start();
        // Puts the unlock an hour ahead so that the frame is locked for the rest of the test.
        server.run("endportaltimer countdown 1h");
        String date = server.config().getString("unlock-schedule.date");

        String out = server.run("interact Steve ENDER_EYE END_PORTAL_FRAME");

        // The event's outcome is printed last, after every effect and message the listener sent.
        assertTrue(out.endsWith("cancelled" + System.lineSeparator()), out);
        assertTrue(out.contains("[Steve] (sound ENTITY_ENDERMAN_TELEPORT at Location{x=0.0,y=64.0,z=0.0}, volume 2.0, pitch 0.5)"), out);
        assertTrue(out.contains("[Steve] (50 DRAGON_BREATH particles at Location{x=0.5,y=64.5,z=0.5}"), out);
        assertTrue(out.contains("shown at Location{x=0.5,y=66.0,z=0.5}: [§5The End Portal is locked., §eTime until"), out);
        // The countdown was set an hour ahead a moment earlier, so 0d 0h 59m is expected; the
        // seconds depend on timing and are only required to be digits.
        assertTrue(out.matches("(?s).*\\[Steve] §eTime until End Portal opens: §f0d 0h 59m \\d+s.*"), out);
        assertTrue(out.contains("[Steve] §7It opens on §f" + date + " "), out);
        // Placing an eye on the frame is blocked just as using it on the frame is.
        assertTrue(server.run("place Alex ENDER_EYE END_PORTAL_FRAME").contains("cancelled"));
        // Sixty ticks later the hologram shown on the first interaction has been taken away.
        assertTrue(server.tick(60).contains(" removed"));
    }

    @Test
    void helpWithoutOrWithAnAliasAndAnUnknownSubcommand() throws Exception {
        server.start();

        // The bare command prints help, which lists the setdate syntax.
        assertTrue(server.run("endportaltimer").contains("/endportaltimer setdate <MM-dd-yyyy> <HH:mm:ss>"));
        assertTrue(server.run("endportaltimer ?").contains("/endportaltimer countdown <duration>"));
        // An unrecognised word is not treated as help; it is named back in the reply.
        assertTrue(server.run("endportaltimer nope").contains("Unknown subcommand: nope"));
    }

    @Test
    void statusShowsStateMomentAndTimeLeft() throws Exception {
        server.start();
        // Sets a moment far ahead so that status can show a fixed date and a positive time left.
        server.run("endportaltimer setdate 12-31-2099 18:00:00");

        String out = server.run("endportaltimer info");

        assertTrue(out.contains("Enabled: §aYes"), out);
        assertTrue(out.contains("Portal unlocked: §cNo"), out);
        assertTrue(out.contains("Unlocks at: §f12-31-2099 18:00:00 UTC"), out);
        // The time left changes with the clock, so only its shape of days, hours, minutes and
        // seconds is checked.
        assertTrue(out.matches("(?s).*Time left: §f\\d+d \\d+h \\d+m \\d+s.*"), out);
    }

    @Test
    void setdateSavesTheMomentOrAnswersUsageAndInvalidDate() throws Exception {
        server.start();

        // "set" is an alias of setdate and the reply echoes the moment with the zone UTC.
        assertTrue(server.run("endportaltimer set 12-31-2099 18:00:00").contains("now opens on 12-31-2099 18:00:00 UTC"));
        assertTrue(server.run("endportaltimer setdate 12-31-2099").contains("Usage: /endportaltimer setdate"));
        // 02-30 does not exist, and the reply names it as an invalid date, so the saved moment
        // stays 12-31-2099 18:00:00.
        assertTrue(server.run("endportaltimer date 02-30-2099 18:00:00").contains("Invalid date"));
        YamlConfiguration config = server.config();
        assertEquals("12-31-2099", config.getString("unlock-schedule.date"));
        assertEquals("18:00:00", config.getString("unlock-schedule.time"));
    }

    @Test
    void countdownSavesNowPlusTheDurationOrAnswersInvalidCountdown() throws Exception {
        server.start();
        // Taken before the command so the saved moment is at least 1h30m after it.
        LocalDateTime before = LocalDateTime.now(ZoneOffset.UTC);

        assertTrue(server.run("endportaltimer cd 1h30m").contains("opens in 1h30m"));
        assertTrue(server.run("endportaltimer countdown 1h30").contains("Invalid duration"));
        YamlConfiguration config = server.config();
        LocalDateTime saved = LocalDateTime.parse(config.getString("unlock-schedule.date") + " "
                + config.getString("unlock-schedule.time"), DateTimeFormatter.ofPattern("MM-dd-uuuu HH:mm:ss"));
        long seconds = Duration.between(before, saved).getSeconds();
        // 1h30m is 5400 seconds; config.yml keeps whole seconds only and some time passes between
        // before and the command, so 5398 to 5400 are accepted.
        assertTrue(seconds >= 5398 && seconds <= 5400, "seconds: " + seconds);
    }

    @Test
    void toggleSwitchesTheLockAndSavesIt() throws Exception {
        server.start();
        server.run("endportaltimer countdown 1h");

        // "t" flips the lock off, writes plugin.enabled false, and an eye on a frame then goes
        // through.
        assertTrue(server.run("endportaltimer t").contains("lock is off"));
        assertFalse(server.config().getBoolean("plugin.enabled", true));
        assertTrue(server.run("interact Steve ENDER_EYE END_PORTAL_FRAME").contains("allowed"));
        // "enable" is also an alias of toggle, so it flips the lock back on rather than forcing it
        // on.
        assertTrue(server.run("endportaltimer enable").contains("lock is on"));
        assertTrue(server.config().getBoolean("plugin.enabled"));
        assertTrue(server.run("interact Steve ENDER_EYE END_PORTAL_FRAME").contains("cancelled"));
    }

    @Test
    void reloadRereadsBothFilesClearsCooldownsAndKeepsTheOldStateWhenBroken() throws Exception {
        server.start();
        server.run("endportaltimer countdown 1h");
        server.run("interact Steve ENDER_EYE END_PORTAL_FRAME");
        // Files are edited behind the running plugin, so nothing changes until reload.
        server.edit("config.yml", "unlock-schedule.date", "12-31-2099");
        server.edit("messages.yml", "status.header", "Reloaded header");

        assertTrue(server.run("endportaltimer r").contains("Configuration reloaded."));
        String status = server.run("endportaltimer status");
        assertTrue(status.contains("Reloaded header") && status.contains("12-31-2099"), status);
        // Steve was messaged just before the reload, and he gets the locked message again at once,
        // which shows reload cleared his message cooldown.
        assertTrue(server.run("interact Steve ENDER_EYE END_PORTAL_FRAME").contains("[Steve] §5The End Portal is locked."));

        // An unparseable date makes reload fail; status afterwards still shows 12-31-2099, so the
        // last good settings stay in force.
        server.edit("config.yml", "unlock-schedule.date", "someday");
        assertTrue(server.run("endportaltimer reload").contains("Reload failed"));
        assertTrue(server.run("endportaltimer status").contains("Unlocks at: §f12-31-2099"));
    }

    @Test
    void eachAdminSubcommandNeedsItsPermissionButHelpNone() throws Exception {
        server.start();

        // Steve has no permissions here, so each of the five admin subcommands is refused with the
        // prefixed red message.
        for (String subcommand : List.of("reload", "setdate 12-31-2099 18:00:00", "countdown 1h", "status", "toggle")) {
            assertTrue(server.run("as Steve endportaltimer " + subcommand).contains("[Steve] §8[§5EndPortalTimer§8] §r§c" + NO_PERMISSION), subcommand);
        }
        // Help needs no permission, so Steve gets the command list.
        assertTrue(server.run("as Steve endportaltimer help").contains("[Steve] §d/endportaltimer reload"));
        // Granting STATUS alone is enough for status, so each subcommand is checked against its
        // own node.
        server.run("perm Steve " + Permissions.STATUS);
        assertTrue(server.run("as Steve endportaltimer status").contains("[Steve] §7Enabled: "));
    }

    @Test
    void tabCompletesSubcommandsAndDurations() throws Exception {
        server.start();

        // Only setdate and status start with "s", and they come back in that order.
        assertEquals("[setdate, status]", server.run("tab endportaltimer s").trim());
        // After the countdown alias, "1" is completed to the suggested durations that begin with
        // it.
        assertEquals("[1h, 1d]", server.run("tab endportaltimer cd 1").trim());
    }

    @Test
    void unlockIsAnnouncedOnceAndAgainOnlyForANewMoment() throws Exception {
        server.start();
        // Puts Steve on the server, so the unlock broadcast can be seen reaching a player as well
        // as the console.
        server.run("perm Steve none");
        // Set as countdown sets it, with a fraction of a second that config.yml does not keep.
        server.plugin().getTimerService().updateUnlockDateTime(LocalDateTime.now(ZoneOffset.UTC).minusMinutes(1));

        // Twenty ticks is enough for the unlock check to see the past moment and announce it.
        String out = server.tick(20);
        assertTrue(out.contains("[console] §8[§5EndPortalTimer§8] §r§aThe End Portal is now open!"), out);
        assertTrue(out.contains("[Steve] §8[§5EndPortalTimer§8] §r§aThe End Portal is now open!"), out);
        // The same moment is not announced a second time.
        assertFalse(server.tick(60).contains("now open"));
        server.stop();
        // After a restart the moment is read back from config.yml without its fraction of a
        // second, and it is still taken as already announced.
        server.start();
        assertFalse(server.tick(60).contains("now open"));

        // A different past moment counts as new, so it is announced again.
        server.run("endportaltimer setdate " + TestServer.inMinutes(-2));
        assertTrue(server.tick(20).contains("now open"));
    }

    @Test
    void stopRemovesTheHologramsAndLogsTheDisabledMessage() throws Exception {
        server.start();
        server.run("endportaltimer countdown 1h");
        server.run("interact Steve ENDER_EYE END_PORTAL_FRAME");

        String out = server.stop();

        // Every hologram the plugin made carries the endportaltimer_ prefix in its name, and stop
        // removes it.
        assertTrue(out.matches("(?s).*Hologram endportaltimer_\\S+ removed.*"), out);
        assertTrue(out.contains("[EndPortalTimer] EndPortalTimer disabled."), out);
    }
}
