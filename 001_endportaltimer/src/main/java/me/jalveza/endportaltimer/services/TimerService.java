/*
 * Tracks when the End Portal unlocks and whether the timer is active, builds countdown text from
 * the unlock moment, and announces the unlock once. initialize or reload must run first: they load
 * the unlock moment and, when enabled, start a repeating scheduler task that calls
 * checkUnlockTransition. The formatted countdown is cached in shared fields and cleared by
 * refreshCountdown whenever the schedule or config changes. A persisted epoch-millisecond marker
 * lets the announcement survive restarts without repeating.
 */
package me.jalveza.endportaltimer.services;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

import me.jalveza.endportaltimer.EndPortalTimer;

import org.bukkit.ChatColor;
import org.bukkit.scheduler.BukkitTask;

public final class TimerService {
    private final EndPortalTimer plugin;
    private final ConfigService configService;
    private final MessageService messageService;

    /**
     * Null until initialize or reload succeeds; isUnlocked treats null as locked.
     */
    private ZonedDateTime unlockDateTime;
    private boolean enabled;
    private BukkitTask countdownTask;
    /**
     * One cached countdown string shared by all callers, paired with the millisecond time it was
     * built.
     */
    private String cachedCountdown;
    private long lastCountdownUpdate;

    public TimerService(EndPortalTimer plugin, ConfigService configService, MessageService messageService) {
        this.plugin = plugin;
        this.configService = configService;
        this.messageService = messageService;
    }

    /**
     * Returns false instead of throwing. A bad date or time gets its own log message, while a
     * missing key or an unknown timezone falls to the general handler.
     */
    public boolean initialize() {
        try {
            this.unlockDateTime = configService.getUnlockDateTimeWithZone();
            this.enabled = configService.isPluginEnabled();

            if (enabled) {
                startCountdownTask();
            }

            return true;
        } catch (DateTimeParseException exception) {
            configService.logError("Invalid unlock date/time. Use MM-dd-yyyy and HH:mm:ss.", exception);
            return false;
        } catch (Exception exception) {
            configService.logError("Could not initialize the timer", exception);
            return false;
        }
    }

    public boolean reload() {
        try {
            configService.reloadConfiguration();
            messageService.reloadMessages();
            // Parsed before the old task is cancelled, so a schedule that fails to parse leaves
            // the previous unlock moment and task in place.
            this.unlockDateTime = configService.getUnlockDateTimeWithZone();

            if (countdownTask != null) {
                countdownTask.cancel();
                countdownTask = null;
            }

            this.enabled = configService.isPluginEnabled();

            if (enabled) {
                startCountdownTask();
            }

            // Drops the cached text so a changed format or schedule shows on the next call.
            refreshCountdown();
            return true;
        } catch (Exception exception) {
            configService.logError("Could not reload EndPortalTimer", exception);
            return false;
        }
    }

    public boolean updateUnlockDateTime(LocalDateTime dateTime) {
        // Persists first; if saving fails, the in-memory unlock moment is left unchanged.
        if (!configService.setUnlockDateTime(dateTime)) {
            return false;
        }

        // The zone is re-read from config, the same zone the stored date and time are interpreted
        // in. Whole seconds, as config.yml stores them, so the unlock marker matches after a
        // restart.
        this.unlockDateTime = dateTime.truncatedTo(ChronoUnit.SECONDS).atZone(configService.getUnlockTimezone());
        refreshCountdown();
        return true;
    }

    public LocalDateTime getUnlockDateTime() {
        return unlockDateTime.toLocalDateTime();
    }

    public ZonedDateTime getUnlockDateTimeWithZone() {
        return unlockDateTime;
    }

    public boolean isUnlocked() {
        // Unlocked from the exact unlock instant onward, not only after it.
        return unlockDateTime != null && !Instant.now().isBefore(unlockDateTime.toInstant());
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Changes only the in-memory flag; the plugin.enabled setting is not written back.
     */
    public void setEnabled(boolean newValue) {
        this.enabled = newValue;

        if (enabled) {
            if (countdownTask == null) {
                startCountdownTask();
            }
        } else if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
    }

    public String getFormattedCountdown() {
        long nowMillis = System.currentTimeMillis();
        int cacheDurationMillis = configService.getCountdownCacheDuration() * 1000;

        // With a 1-second cache duration, calls within 1000 ms of the last build reuse the same
        // text; a duration of 0 rebuilds on every call.
        if (cachedCountdown != null && (nowMillis - lastCountdownUpdate) < cacheDurationMillis) {
            return cachedCountdown;
        }

        if (isUnlocked()) {
            cachedCountdown = colorize(configService.getPortalOpenMessage());
        } else {
            // Clamped because the unlock moment may pass between the isUnlocked check and this
            // line.
            long remainingSeconds = Math.max(
                    0L,
                    Duration.between(Instant.now(), unlockDateTime.toInstant()).getSeconds()
            );

            // Example: 93784 seconds gives 1 day, 2 hours (7384 / 3600), 3 minutes (184 / 60) and
            // 4 seconds.
            long days = remainingSeconds / 86400L;
            long hours = (remainingSeconds % 86400L) / 3600L;
            long minutes = (remainingSeconds % 3600L) / 60L;
            long seconds = remainingSeconds % 60L;

            cachedCountdown = colorize(configService.getCountdownFormat()
                    .replace("%days%", Long.toString(days))
                    .replace("%hours%", Long.toString(hours))
                    .replace("%minutes%", Long.toString(minutes))
                    .replace("%seconds%", Long.toString(seconds)));
        }

        lastCountdownUpdate = nowMillis;
        return cachedCountdown;
    }

    /**
     * Same arithmetic as getFormattedCountdown, but with a fixed layout, no caching, and no use of
     * the configured format.
     */
    public String getCountdownValues() {
        if (isUnlocked()) {
            return colorize("&aPortal is open");
        }

        long remainingSeconds = Math.max(
                0L,
                Duration.between(Instant.now(), unlockDateTime.toInstant()).getSeconds()
        );

        long days = remainingSeconds / 86400L;
        long hours = (remainingSeconds % 86400L) / 3600L;
        long minutes = (remainingSeconds % 3600L) / 60L;
        long seconds = remainingSeconds % 60L;

        return colorize(String.format("&f%dd %dh %dm %ds", days, hours, minutes, seconds));
    }

    private void startCountdownTask() {
        if (countdownTask != null) {
            countdownTask.cancel();
        }

        // Runs on the server thread from the next tick, then repeats every getTaskInterval ticks.
        countdownTask = plugin.getServer().getScheduler().runTaskTimer(
                plugin,
                this::checkUnlockTransition,
                0L,
                configService.getTaskInterval()
        );
    }

    private void checkUnlockTransition() {
        if (!enabled || !isUnlocked()) {
            return;
        }

        long unlockEpochMillis = unlockDateTime.toInstant().toEpochMilli();
        // Already announced for this exact unlock moment, including in a run before a restart.
        if (configService.getLastUnlockExecution() == unlockEpochMillis) {
            return;
        }

        try {
            // The marker is saved before broadcasting; if saving fails, nothing is broadcast and
            // the next run tries again.
            configService.setLastUnlockExecution(unlockEpochMillis);
        } catch (Exception exception) {
            configService.logError("Could not persist the unlock announcement state", exception);
            return;
        }

        refreshCountdown();
        plugin.getServer().broadcastMessage(messageService.getMessageWithPrefix("portal.opened"));
        configService.logInfo("The End Portal is now unlocked.");
    }

    public void refreshCountdown() {
        // A null cache plus a zero timestamp forces the next getFormattedCountdown call to rebuild
        // the text.
        this.cachedCountdown = null;
        this.lastCountdownUpdate = 0L;
    }

    public void shutdown() {
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
    }

    private static String colorize(String message) {
        return ChatColor.translateAlternateColorCodes('&', message);
    }
}
