/*
 * Checks how VersionService finds the Minecraft version in the server's strings, which versions
 * count as supported, and how two versions are compared. The last test starts a full plugin with a
 * version outside the list to show that, with strict mode off, the plugin only logs warnings and
 * stays enabled.
 */
package me.jalveza.endportaltimer.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import me.jalveza.endportaltimer.TestServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionServiceTest {

    @Test
    void anMcTagAnywhereBeatsABareNumber() {
        // The first argument has a bare number, but the "MC:" tag in the second wins.
        assertEquals("1.21.4", VersionService.extractMinecraftVersion("1.20.1-R0.1-SNAPSHOT", "git-Paper-1 (MC: 1.21.4)"));
        // Null and blank arguments are skipped, and with no tag the number is taken from
        // "1.20.6-R0.1" without its suffix.
        assertEquals("1.20.6", VersionService.extractMinecraftVersion(null, " ", "Server 1.20.6-R0.1"));
        // Neither string holds a dotted version, so the result is null.
        assertNull(VersionService.extractMinecraftVersion("StandIn", "v1"));
    }

    @Test
    void knowsTheSupportedLinesAndComparesVersionsPartByPart() {
        // 1.20.x, 1.21.x, 26.1.x and 26.2 lie inside the supported lines.
        for (String version : new String[] {"1.20", "1.21.11", "26.1.2", "26.2"}) {
            assertTrue(VersionService.isSupportedVersion(version), version);
        }
        // "1.200" fails because parts are compared as numbers, not as text prefixes of 1.20.
        for (String version : new String[] {"1.200", "1.19.4", "1.22", "26.3"}) {
            assertFalse(VersionService.isSupportedVersion(version), version);
        }
        // A missing part counts as zero, so 1.20 equals 1.20.0.
        assertTrue(VersionService.isVersionAtLeast("1.20", "1.20.0"));
        // 26 beats 1 in the first part, so later parts never matter.
        assertTrue(VersionService.isVersionAtLeast("26.1", "1.21.10"));
        // 19 is less than 20 in the second part, so the large third part does not help.
        assertFalse(VersionService.isVersionAtLeast("1.19.10", "1.20.0"));
        // A part that is not a number makes the comparison false.
        assertFalse(VersionService.isVersionAtLeast("1.x", "1.0"));
    }

    @Test
    void outsideStrictModeAnUnlistedVersionOnlyWarns(@TempDir File plugins) throws Exception {
        TestServer server = new TestServer(plugins);
        // 26.3 is past the supported lines; strict mode is off in the shipped config, so start
        // goes on.
        System.setProperty("minecraft.version", "26.3");
        try {
            String log = server.start();
            assertTrue(log.contains("[WARNING] [EndPortalTimer] Minecraft version 26.3 is not in the supported list!"), log);
            assertTrue(log.contains("[WARNING] [EndPortalTimer] Minecraft version 26.3 has not been fully tested!"), log);
            assertTrue(server.enabled());
        } finally {
            System.clearProperty("minecraft.version");
            server.stop();
        }
    }
}
