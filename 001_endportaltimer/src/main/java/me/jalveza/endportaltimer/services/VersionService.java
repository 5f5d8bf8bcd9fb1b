package me.jalveza.endportaltimer.services;

import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Validates supported Minecraft versions.
 * Supported release lines: 1.20.x, 1.21.x, 26.1.x and 26.2.x.
 */
public class VersionService {
    private static final List<String> SUPPORTED_VERSIONS = List.of("1.20.x", "1.21.x", "26.1.x", "26.2.x");
    private static final String MIN_VERSION = "1.20.0";
    private static final String MAX_TESTED_VERSION = "26.2";
    /**
     * Matches an explicit "MC:" tag with two or three numeric parts, ignoring case and spaces
     * after the colon. For example, "(MC: 1.21.4)" gives "1.21.4".
     */
    private static final Pattern MC_VERSION_PATTERN = Pattern.compile("\\bMC:\\s*([0-9]+(?:\\.[0-9]+){1,2})\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern VERSION_PATTERN = Pattern.compile("(?<![0-9.])([0-9]+(?:\\.[0-9]+){1,2})(?![0-9.])");

    private final Plugin plugin;
    private final Logger logger;

    public VersionService(Plugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
    }

    /**
     * Checks if the current server version is compatible with this plugin.
     * 
     * @return true if version is compatible, false otherwise
     */
    public boolean isVersionCompatible() {
        String serverVersion = getServerVersion();
        // This runs before the config is read. An unreadable version disables the plugin even when
        // checking is turned off.
        if (serverVersion == null) {
            logger.severe("Could not determine server version! Plugin will be disabled for safety.");
            return false;
        }

        // When the config keys are absent, checking is on, strict mode is off and untested
        // warnings are on.
        boolean versionCheckEnabled = plugin.getConfig().getBoolean("plugin.version-compatibility.enabled", true);
        boolean strictMode = plugin.getConfig().getBoolean("plugin.version-compatibility.strict-mode", false);
        boolean warnUntested = plugin.getConfig().getBoolean("plugin.version-compatibility.warn-untested", true);

        // Check if version compatibility checking is disabled
        if (!versionCheckEnabled) {
            logger.info("Version compatibility checking is disabled. Allowing all versions.");
            return true;
        }

        // Check minimum version requirement
        if (!isVersionAtLeast(serverVersion, MIN_VERSION)) {
            logger.severe("Minecraft version " + serverVersion + " is below minimum required version " + MIN_VERSION + "!");
            logger.severe("Plugin will be disabled for compatibility reasons.");
            return false;
        }

        // Check if version is in supported list
        boolean isSupported = isSupportedVersion(serverVersion);
        if (!isSupported) {
            // Outside strict mode an unlisted version only warns and still reaches the untested
            // check.
            if (strictMode) {
                logger.severe("Minecraft version " + serverVersion + " is not supported!");
                logger.severe("Supported release lines: " + String.join(", ", SUPPORTED_VERSIONS));
                logger.severe("Plugin will be disabled for compatibility reasons.");
                return false;
            } else {
                logger.warning("Minecraft version " + serverVersion + " is not in the supported list!");
                logger.warning("Supported release lines: " + String.join(", ", SUPPORTED_VERSIONS));
                logger.warning("Plugin will continue but may have compatibility issues.");
            }
        }

        // Check if version is untested
        if (warnUntested && !isVersionAtLeast(MAX_TESTED_VERSION, serverVersion)) {
            logger.warning("Minecraft version " + serverVersion + " has not been fully tested!");
            logger.warning("Maximum tested version: " + MAX_TESTED_VERSION);
            logger.warning("Plugin may have compatibility issues. Use at your own risk.");
        }

        logger.info("Minecraft version " + serverVersion + " is compatible with EndPortalTimer");
        return true;
    }

    /**
     * Gets the current server's Minecraft version.
     * 
     * @return Minecraft version string (e.g., "26.1") or null if unable to determine
     */
    public String getServerVersion() {
        try {
            String serverVersion = extractMinecraftVersion(Bukkit.getVersion(), Bukkit.getBukkitVersion(), Bukkit.getName());
            if (serverVersion != null) {
                return serverVersion;
            }

            logger.warning("Could not determine exact server version from: " + Bukkit.getVersion());
            return null;
        } catch (Exception e) {
            logger.severe("Error determining server version: " + e.getMessage());
            return null;
        }
    }

    /**
     * Makes two passes. Every argument is searched for an "MC:" tag before any bare version is
     * tried, so a tag in a later string beats a plain number in an earlier one. Null or blank
     * arguments are skipped. Returns null when nothing matches.
     */
    static String extractMinecraftVersion(String... versionStrings) {
        for (String versionString : versionStrings) {
            if (versionString == null || versionString.isBlank()) {
                continue;
            }

            Matcher minecraftMatcher = MC_VERSION_PATTERN.matcher(versionString);
            if (minecraftMatcher.find()) {
                return minecraftMatcher.group(1);
            }
        }

        for (String versionString : versionStrings) {
            if (versionString == null || versionString.isBlank()) {
                continue;
            }

            Matcher versionMatcher = VERSION_PATTERN.matcher(versionString);
            if (versionMatcher.find()) {
                return versionMatcher.group(1);
            }
        }

        return null;
    }

    /**
     * Checks if the given version is in the supported list.
     * 
     * @param version The version to check
     * @return true if supported, false otherwise
     */
    static boolean isSupportedVersion(String version) {
        // The trailing dot in each prefix stops "1.200" from counting as the 1.20 line. This check
        // must be kept in step with SUPPORTED_VERSIONS, which is only used for messages.
        return version != null && (
            version.equals("1.20")
                || version.startsWith("1.20.")
                || version.equals("1.21")
                || version.startsWith("1.21.")
                || version.equals("26.1")
                || version.startsWith("26.1.")
                || version.equals("26.2")
                || version.startsWith("26.2.")
        );
    }

    /**
     * Compares two version strings to check if version1 is at least as high as version2.
     * 
     * @param version1 The version to check
     * @param version2 The minimum version required
     * @return true if version1 >= version2, false otherwise
     */
    static boolean isVersionAtLeast(String version1, String version2) {
        // Missing parts count as zero, so "1.20" equals "1.20.0". A non-numeric or int-overflowing
        // part makes the result false.
        try {
            String[] v1Parts = version1.split("\\.");
            String[] v2Parts = version2.split("\\.");

            int maxLength = Math.max(v1Parts.length, v2Parts.length);
            
            for (int i = 0; i < maxLength; i++) {
                int v1 = i < v1Parts.length ? Integer.parseInt(v1Parts[i]) : 0;
                int v2 = i < v2Parts.length ? Integer.parseInt(v2Parts[i]) : 0;
                
                if (v1 > v2) return true;
                if (v1 < v2) return false;
            }
            
            return true; // Versions are equal
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Gets the list of supported versions.
     * 
     * @return List of supported version strings
     */
    public List<String> getSupportedVersions() {
        return SUPPORTED_VERSIONS;
    }

    /**
     * Gets the minimum required version.
     * 
     * @return Minimum version string
     */
    public String getMinimumVersion() {
        return MIN_VERSION;
    }

    /**
     * Gets the maximum tested version.
     * 
     * @return Maximum tested version string
     */
    public String getMaximumTestedVersion() {
        return MAX_TESTED_VERSION;
    }

    /**
     * Logs detailed version information.
     */
    public void logVersionInfo() {
        // This repeats the version lookup, so a failed lookup logs its warning again here.
        String serverVersion = getServerVersion();
        logger.info("=== EndPortalTimer Version Compatibility ===");
        logger.info("Server Version: " + (serverVersion != null ? serverVersion : "Unknown"));
        logger.info("Minimum Required: " + MIN_VERSION);
        logger.info("Maximum Tested: " + MAX_TESTED_VERSION);
        logger.info("Supported Release Lines: " + String.join(", ", SUPPORTED_VERSIONS));
        logger.info("=============================================");
    }
}
