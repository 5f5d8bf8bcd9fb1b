/*
 * Tests the listener that blocks eyes of ender on End portal frames, through a test server's
 * console with "interact" and "place" lines. Each test starts from an empty plugins folder, sets
 * the unlock an hour ahead with the countdown command, then checks whether the event was allowed
 * or cancelled and what the player saw. The cooldown and effect tests change config.yml either
 * before start or with a reload, so the listener reads those settings from the loaded
 * configuration.
 */
package me.jalveza.endportaltimer.listeners;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import me.jalveza.endportaltimer.Permissions;
import me.jalveza.endportaltimer.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EndPortalListenerTest {
    /**
     * The locked message as Steve receives it, with the colour code already translated.
     */
    private static final String MESSAGE = "[Steve] §5The End Portal is locked.";

    @TempDir
    File plugins;
    private TestServer server;

    @BeforeEach
    void setUp() throws Exception {
        server = new TestServer(plugins);
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    @Test
    void letsThroughOtherItemsOtherBlocksBypassAndAPassedMoment() throws Exception {
        server.start();
        server.run("endportaltimer countdown 1h");

        // The lock applies only to an eye of ender used on or placed against an End portal frame;
        // any other item or block is allowed.
        for (String line : List.of("interact Steve AIR END_PORTAL_FRAME", "interact Steve STONE END_PORTAL_FRAME",
                "interact Steve ENDER_EYE STONE", "place Steve STONE END_PORTAL_FRAME", "place Steve ENDER_EYE STONE")) {
            assertTrue(server.run(line).contains("allowed"), line);
        }
        // A player holding the bypass permission passes both checks while the portal is still
        // locked.
        server.run("perm Alex " + Permissions.BYPASS);
        assertTrue(server.run("interact Alex ENDER_EYE END_PORTAL_FRAME").contains("allowed"));
        assertTrue(server.run("place Alex ENDER_EYE END_PORTAL_FRAME").contains("allowed"));

        // A moment one minute in the past means the portal has opened, so the eye goes through.
        server.run("endportaltimer setdate " + TestServer.inMinutes(-1));
        assertTrue(server.run("interact Steve ENDER_EYE END_PORTAL_FRAME").contains("allowed"));
    }

    @Test
    void messagesWaitForThePlayersCooldownAndHologramsForTheFramesCooldown() throws Exception {
        server.start();
        server.run("endportaltimer countdown 1h");
        // The first interaction sends the message and starts both cooldowns.
        assertTrue(server.run("interact Steve ENDER_EYE END_PORTAL_FRAME").contains(MESSAGE));

        String again = server.run("interact Steve ENDER_EYE END_PORTAL_FRAME");
        // Steve's second try is still cancelled but no message is sent, because his message
        // cooldown is running.
        assertTrue(again.contains("cancelled") && !again.contains(MESSAGE), again);
        assertTrue(again.contains("Hologram cooldown active"), again);
        String other = server.run("interact Alex ENDER_EYE END_PORTAL_FRAME");
        // Alex gets the message, since message cooldowns are per player, but no hologram, since
        // the hologram cooldown belongs to the frame.
        assertTrue(other.contains("[Alex] §5The End Portal is locked.") && other.contains("Hologram cooldown active"), other);

        // Zero for both cooldowns, applied by reload, lets the message and the hologram be sent on
        // every interaction.
        server.edit("config.yml", "interaction.cooldowns.message", 0);
        server.edit("config.yml", "interaction.cooldowns.hologram", 0);
        server.run("endportaltimer reload");
        server.run("interact Steve ENDER_EYE END_PORTAL_FRAME");
        String uncooled = server.run("interact Steve ENDER_EYE END_PORTAL_FRAME");
        assertTrue(uncooled.contains(MESSAGE) && uncooled.contains(" shown at "), uncooled);
    }

    @Test
    void unknownSoundAndParticleNamesFallBack() throws Exception {
        // Both names are written before start, so the listener reads them when it loads its
        // effects.
        server.edit("config.yml", "interaction.block-effects.sound.type", "entity.nope");
        server.edit("config.yml", "interaction.block-effects.particles.type", "no-such-particle");
        server.start();
        server.run("endportaltimer countdown 1h");

        String out = server.run("interact Steve ENDER_EYE END_PORTAL_FRAME");

        // An unknown sound name falls back to the enderman teleport sound with volume 1.0 and
        // pitch 1.0, not the configured 2.0 and 0.5.
        assertTrue(out.contains("[Steve] (sound ENTITY_ENDERMAN_TELEPORT at Location{x=0.0,y=64.0,z=0.0}, volume 1.0, pitch 1.0)"), out);
        // An unknown particle name falls back to 20 END_ROD particles with 0.5 spread on each
        // axis.
        assertTrue(out.contains("[Steve] (20 END_ROD particles at Location{x=0.5,y=64.5,z=0.5}, offset 0.5 0.5 0.5"), out);
        assertFalse(out.contains("DRAGON_BREATH"), out);
    }
}
