/*
 * Reads the plugin's Bukkit configuration on every call, so a reload or an in-memory set takes
 * effect at once. Each setting comes with a default, and numeric settings are clamped. The unlock
 * schedule is stored as separate date, time and timezone strings, which are joined and parsed into
 * a zoned moment. Writers set values in memory and then save config.yml, turning any save failure
 * into an IOException or a false result. Logging helpers route through the plugin logger; debug
 * output is gated by a config flag and truncated to a configured length.
 */
package me.jalveza.endportaltimer.services;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import me.jalveza.endportaltimer.EndPortalTimer;

import org.bukkit.configuration.file.FileConfiguration;

public final class ConfigService {
    /**
     * Tried first: two-digit month, day, hour, minute and second, with STRICT resolution rejecting
     * impossible days such as a 31st in a 30-day month instead of adjusting them.
     */
    private static final DateTimeFormatter STRICT_DATE_TIME_FORMATTER = DateTimeFormatter
            .ofPattern("MM-dd-uuuu HH:mm:ss")
            .withResolverStyle(ResolverStyle.STRICT);
    /**
     * Fallback that also accepts one-digit fields, e.g. a time written 9:5:0 rather than 09:05:00;
     * still STRICT, so impossible dates are still rejected.
     */
    private static final DateTimeFormatter FLEXIBLE_DATE_TIME_FORMATTER = DateTimeFormatter
            .ofPattern("M-d-uuuu H:m:s")
            .withResolverStyle(ResolverStyle.STRICT);
    /**
     * Used only for formatting, writing the same layout the strict parser reads back.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("MM-dd-uuuu");
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final EndPortalTimer plugin;

    public ConfigService(EndPortalTimer plugin) {
        this.plugin = plugin;
    }

    /**
     * Re-reads config.yml from disk, so in-memory changes not yet saved are discarded.
     */
    public void reloadConfiguration() {
        plugin.reloadConfig();
    }

    /**
     * Returns the configured instant when the End Portal becomes usable.
     *
     * @return the unlock moment using the configured schedule and timezone
     */
    public ZonedDateTime getUnlockDateTimeWithZone() {
        FileConfiguration config = plugin.getConfig();
        String date = config.getString("unlock-schedule.date");
        String time = config.getString("unlock-schedule.time");
        String timezone = config.getString("unlock-schedule.timezone");

        // All three keys are required here, unlike getUnlockTimezone, which falls back to UTC; a
        // missing key reaches the caller as an exception instead of a default.
        if (date == null || time == null || timezone == null) {
            throw new IllegalStateException(
                    "Missing unlock-schedule.date, unlock-schedule.time, or unlock-schedule.timezone"
            );
        }

        return parseUnlockDateTime(date, time, timezone);
    }

    /**
     * Static and dependent only on its arguments. If both patterns fail, the
     * DateTimeParseException from the flexible pattern propagates, and an unknown timezone id
     * makes ZoneId.of throw.
     */
    static ZonedDateTime parseUnlockDateTime(String date, String time, String timezone) {
        String value = date + " " + time;
        LocalDateTime parsed;

        try {
            parsed = LocalDateTime.parse(value, STRICT_DATE_TIME_FORMATTER);
        } catch (DateTimeParseException exception) {
            parsed = LocalDateTime.parse(value, FLEXIBLE_DATE_TIME_FORMATTER);
        }

        return parsed.atZone(ZoneId.of(timezone));
    }

    /**
     * Returns the configured unlock timezone.
     *
     * @return the unlock timezone, UTC if none is configured
     */
    public ZoneId getUnlockTimezone() {
        // Defaults to UTC only when the key is absent; an unknown id still throws from ZoneId.of.
        String timezone = plugin.getConfig().getString("unlock-schedule.timezone", "UTC");
        return ZoneId.of(timezone);
    }

    /**
     * Only date and time are written, and the configured timezone is kept. Returns false if the
     * save fails, though the values may already have changed in memory.
     */
    public boolean setUnlockDateTime(LocalDateTime dateTime) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("unlock-schedule.date", dateTime.format(DATE_FORMATTER));
        values.put("unlock-schedule.time", dateTime.format(TIME_FORMATTER));
        // Resets the announcement marker to the value getLastUnlockExecution reports when unset,
        // so it cannot match the new unlock moment and the unlock is announced when it arrives.
        values.put("internal-state.last-unlock-epoch-millis", Long.MIN_VALUE);
        return updateMultipleConfigValues(values);
    }

    public String getCountdownFormat() {
        return plugin.getConfig().getString(
                "display.countdown-format",
                "&eTime until End Portal opens: &f%days%d %hours%h %minutes%m %seconds%s"
        );
    }

    public String getPortalOpenMessage() {
        return plugin.getConfig().getString(
                "messages.portal-open",
                "&aThe End Portal is now open!"
        );
    }

    public List<String> getPlayerMessages() {
        // Reads the list stored under the key message; Bukkit returns an empty list for an absent
        // key, so no lines are sent.
        return plugin.getConfig().getStringList("message");
    }

    public long getMessageCooldown() {
        // Seconds; negatives become 0, and a cooldown of 0 means the listener never suppresses a
        // message.
        return Math.max(0L, plugin.getConfig().getLong("interaction.cooldowns.message", 5L));
    }

    public boolean isDebugEnabled() {
        return plugin.getConfig().getBoolean("plugin.debug-mode", false);
    }

    public boolean isPluginEnabled() {
        return plugin.getConfig().getBoolean("plugin.enabled", true);
    }

    public boolean setPluginEnabled(boolean enabled) {
        return updateConfigValue("plugin.enabled", enabled);
    }

    public boolean isHologramEnabled() {
        return plugin.getConfig().getBoolean("holograms.enabled", true);
    }

    public int getCountdownCacheDuration() {
        // Seconds, clamped to 0..30, so 45 becomes 30 and -2 becomes 0; at 0 the cached countdown
        // is never reused.
        int seconds = plugin.getConfig().getInt("plugin.performance.countdown-cache-duration", 1);
        return Math.max(0, Math.min(30, seconds));
    }

    public int getTaskInterval() {
        // Scheduler period in ticks; zero or negative values fall back to 20.
        int ticks = plugin.getConfig().getInt("plugin.performance.task-interval", 20);
        return ticks > 0 ? ticks : 20;
    }

    public int getMaxLogLength() {
        int length = plugin.getConfig().getInt("plugin.performance.max-log-length", 1000);
        // The floor of 100 keeps maxLength - 3 in debugLog positive, so the substring bound is
        // valid.
        return Math.max(100, length);
    }

    public long getLastUnlockExecution() {
        // Long.MIN_VALUE stands for "no unlock announced yet".
        return plugin.getConfig().getLong("internal-state.last-unlock-epoch-millis", Long.MIN_VALUE);
    }

    /**
     * The marker is set in memory before saving, so when the IOException is thrown the in-memory
     * value has already changed.
     */
    public void setLastUnlockExecution(long epochMillis) throws IOException {
        plugin.getConfig().set("internal-state.last-unlock-epoch-millis", epochMillis);
        saveConfiguration();
    }

    /**
     * Returns sound and particle settings for blocked portal interactions.
     *
     * @return block effect settings with numeric values clamped to non-negative
     */
    public BlockEffectConfig getBlockEffectConfig() {
        // Built fresh from config on each call. Sound and particle names are returned unvalidated,
        // and negative volume, pitch, count and offsets are raised to zero.
        FileConfiguration config = plugin.getConfig();
        return new BlockEffectConfig(
                config.getBoolean("interaction.block-effects.sound.enabled", true),
                config.getString("interaction.block-effects.sound.type", "ENTITY_ENDERMAN_TELEPORT"),
                Math.max(0.0F, (float) config.getDouble("interaction.block-effects.sound.volume", 2.0)),
                Math.max(0.0F, (float) config.getDouble("interaction.block-effects.sound.pitch", 0.5)),
                config.getBoolean("interaction.block-effects.particles.enabled", true),
                config.getString("interaction.block-effects.particles.type", "DRAGON_BREATH"),
                Math.max(0, config.getInt("interaction.block-effects.particles.count", 50)),
                Math.max(0.0D, config.getDouble("interaction.block-effects.particles.offset.x", 1.0D)),
                Math.max(0.0D, config.getDouble("interaction.block-effects.particles.offset.y", 1.0D)),
                Math.max(0.0D, config.getDouble("interaction.block-effects.particles.offset.z", 1.0D))
        );
    }

    /**
     * Writes one value to config.yml and persists it to disk.
     *
     * @param path dot-separated configuration path
     * @param value value accepted by Bukkit's configuration serializer
     * @return true if saved successfully, otherwise false
     */
    public boolean updateConfigValue(String path, Object value) {
        // Failures are logged and reported as false rather than thrown; the in-memory set is not
        // undone when the save fails.
        try {
            plugin.getConfig().set(path, value);
            saveConfiguration();
            debugLog("Updated config value: " + path + " = " + value);
            return true;
        } catch (Exception exception) {
            logError("Failed to update config value: " + path, exception);
            return false;
        }
    }

    /**
     * Sets every entry in insertion order, then saves once; a failed save leaves all entries
     * changed in memory.
     */
    private boolean updateMultipleConfigValues(Map<String, Object> values) {
        try {
            values.forEach((path, value) -> plugin.getConfig().set(path, value));
            saveConfiguration();
            return true;
        } catch (Exception exception) {
            logError("Failed to update unlock configuration", exception);
            return false;
        }
    }

    /**
     * Wraps any save failure, checked or unchecked, in an IOException, so callers deal with one
     * checked type.
     */
    private void saveConfiguration() throws IOException {
        try {
            plugin.saveConfig();
        } catch (Exception exception) {
            throw new IOException("Failed to save config.yml", exception);
        }
    }

    public void debugLog(String message) {
        if (!isDebugEnabled()) {
            return;
        }

        // With maxLength 100, a 150-character message becomes its first 97 characters plus "...",
        // 100 characters in all.
        int maxLength = getMaxLogLength();
        String safeMessage = message.length() > maxLength
                ? message.substring(0, maxLength - 3) + "..."
                : message;
        plugin.getLogger().info("[DEBUG] " + safeMessage);
    }

    public void logInfo(String message) {
        plugin.getLogger().info(message);
    }

    public void logWarning(String message) {
        plugin.getLogger().warning(message);
    }

    public void logError(String message, Exception exception) {
        plugin.getLogger().log(Level.SEVERE, message, exception);
    }

    /**
     * Immutable snapshot of the sound and particle settings for blocked portal interactions, as
     * built by getBlockEffectConfig.
     */
    public record BlockEffectConfig(
            boolean soundEnabled,
            String sound,
            float soundVolume,
            float soundPitch,
            boolean particlesEnabled,
            String particle,
            int particleCount,
            double particleOffsetX,
            double particleOffsetY,
            double particleOffsetZ
    ) {
    }
}
