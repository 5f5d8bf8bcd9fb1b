/*
 * Shows temporary DecentHolograms holograms two blocks above a location, filled from the config's
 * message list with placeholders resolved. Three maps keyed by the same base Location hold the
 * live hologram, its last creation time for the cooldown, and its pending removal task.
 * createHologram checks plugin availability, the enabled flag and the cooldown, then replaces any
 * existing hologram and schedules its removal. Every public method first checks that
 * DecentHolograms is present and otherwise returns without doing anything.
 */
package me.jalveza.endportaltimer;

import eu.decentsoftware.holograms.api.DHAPI;
import eu.decentsoftware.holograms.api.holograms.Hologram;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.scheduler.BukkitTask;

public class HologramManager {
    private final EndPortalTimer plugin;
    /**
     * Keyed by the original location, not the raised one. This relies on Location equality, so an
     * equal location from a later call reaches the same entry.
     */
    private final Map<Location, Hologram> holograms;
    /**
     * Creation time in milliseconds per location. It survives removeHologram, so the cooldown
     * still applies after a hologram expires; only removeAllHolograms clears it.
     */
    private final Map<Location, Long> lastHologramTime;
    /**
     * At most one pending removal per location; removeHologram cancels it when a hologram goes
     * early.
     */
    private final Map<Location, BukkitTask> removalTasks;

    public HologramManager(EndPortalTimer plugin) {
        this.plugin = plugin;
        this.holograms = new HashMap<>();
        this.lastHologramTime = new HashMap<>();
        this.removalTasks = new HashMap<>();
    }

    public void createHologram(Location location) {
        // Check if DecentHolograms is available
        if (!isDecentHologramsAvailable()) {
            plugin.getLogger().info("DecentHolograms not available, skipping hologram creation");
            return;
        }

        if (!plugin.getConfig().getBoolean("holograms.enabled", true)) {
            return;
        }

        // Check if cooldown has expired
        long currentTime = System.currentTimeMillis();
        // A location seen for the first time yields 0, so the gap is huge and the cooldown always
        // passes. With the default 30 the cooldown is 30000 ms, so a call 10000 ms after creation
        // is skipped.
        long lastTime = lastHologramTime.getOrDefault(location, 0L);
        long cooldown = plugin.getConfig().getLong("interaction.cooldowns.hologram", 30) * 1000L;
        
        if (currentTime - lastTime < cooldown) {
            plugin.getLogger().info("Hologram cooldown active for location: " + location);
            return;
        }

        // Remove existing hologram if any
        removeHologram(location);

        // Create hologram
        List<String> lines = getFormattedHologramLines();
        // Returning here leaves the timestamp untouched, so no cooldown starts; any previous
        // hologram has already been removed above.
        if (lines.isEmpty()) {
            plugin.getLogger().warning("No hologram messages configured in config.yml");
            return;
        }

        // Create hologram at a raised position above the given location
        String hologramId = "endportaltimer_" + UUID.randomUUID();
        // The random UUID gives each hologram a unique name. The map key stays the unraised
        // location so later calls find it.
        Location hologramLocation = location.clone().add(0, 2, 0); // Raise to 2 blocks above
        Hologram hologram = DHAPI.createHologram(hologramId, hologramLocation, lines);
        holograms.put(location, hologram);
        // Recorded only after a successful creation, so failed attempts do not start the cooldown.
        lastHologramTime.put(location, currentTime);
        
        plugin.getLogger().info("Created hologram with " + lines.size() + " lines at location: " + location);

        // Schedule hologram removal
        long duration = plugin.getConfig().getLong("holograms.duration", 3) * 20L; // Convert seconds to ticks
        // The default of 3 seconds becomes 60 ticks. If a newer hologram replaces this one,
        // removeHologram cancels this task, so it cannot delete the newer one.
        BukkitTask task = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            removeHologram(location);
        }, duration);
        removalTasks.put(location, task);
    }

    private List<String> getFormattedHologramLines() {
        ArrayList<String> lines = new ArrayList<>();
        FileConfiguration config = plugin.getConfig();
        // Each entry of the "message" list becomes one hologram line.
        List<String> messages = config.getStringList("message");
        
        if (messages.isEmpty()) {
            plugin.getLogger().warning("No messages found in config.yml under 'message' key");
            return lines;
        }

        for (String message : messages) {
            // Blank entries are dropped; a list of only blank entries yields an empty result,
            // which callers treat as nothing to show.
            if (message == null || message.trim().isEmpty()) {
                continue;
            }
            // Replace placeholders with actual values and apply color codes
            String formattedMessage = message
                    .replace("%countdown%", plugin.getTimerService().getFormattedCountdown())
                    .replace("%endportaltimer_date%", config.getString("unlock-schedule.date", config.getString("date", "N/A")))
                    .replace("%endportaltimer_time%", config.getString("unlock-schedule.time", config.getString("time", "N/A")))
                    .replace("%endportaltimer_timezone%", config.getString("unlock-schedule.timezone", config.getString("timezone", "N/A")));
            // Date, time and timezone prefer the unlock-schedule keys, then the top-level keys,
            // then "N/A". Codes written with '&' are then turned into colour codes.
            lines.add(ChatColor.translateAlternateColorCodes('&', formattedMessage));
        }

        return lines;
    }

    public void updateHologram() {
        // Check if DecentHolograms is available
        if (!isDecentHologramsAvailable()) {
            return;
        }

        // Rewrites text in place and keeps names and removal tasks; an empty line list leaves the
        // old text showing.
        for (Map.Entry<Location, Hologram> entry : holograms.entrySet()) {
            Hologram hologram = entry.getValue();
            List<String> lines = getFormattedHologramLines();
            if (lines.isEmpty()) {
                continue;
            }
            DHAPI.setHologramLines(hologram, lines);
        }
    }

    /**
     * The scheduled task also calls this; by then its own entry is removed and cancelling it again
     * does nothing harmful.
     */
    public void removeHologram(Location location) {
        // Check if DecentHolograms is available
        if (!isDecentHologramsAvailable()) {
            return;
        }

        // Cancel any existing removal task
        BukkitTask task = removalTasks.remove(location);
        if (task != null) {
            task.cancel();
        }

        Hologram hologram = holograms.remove(location);
        if (hologram != null) {
            // The map entry is already gone, so a failed removal is logged and not retried.
            try {
                DHAPI.removeHologram(hologram.getName());
            } catch (Throwable t) {
                plugin.getLogger().warning("Failed to remove hologram via DHAPI: " + t.getMessage());
            }
            plugin.getLogger().info("Removed hologram: " + hologram.getName());
        }
    }

    /**
     * Also clears the cooldown times, so every location can show a hologram again at once.
     * onDisable uses this.
     */
    public void removeAllHolograms() {
        // Check if DecentHolograms is available
        if (!isDecentHologramsAvailable()) {
            return;
        }

        // Cancel all removal tasks
        for (BukkitTask task : removalTasks.values()) {
            task.cancel();
        }
        removalTasks.clear();

        for (Hologram hologram : holograms.values()) {
            try {
                DHAPI.removeHologram(hologram.getName());
            } catch (Throwable t) {
                plugin.getLogger().warning("Failed to remove hologram via DHAPI: " + t.getMessage());
            }
        }
        holograms.clear();
        lastHologramTime.clear();
        plugin.getLogger().info("Removed all holograms");
    }

    public void updateHolograms() {
        // Check if DecentHolograms is available
        if (!isDecentHologramsAvailable()) {
            return;
        }

        // Calling put for a key already in the map only replaces its value, which HashMap allows
        // while its entry set is being iterated.
        for (Map.Entry<Location, Hologram> entry : holograms.entrySet()) {
            Hologram oldHologram = entry.getValue();
            try {
                DHAPI.removeHologram(oldHologram.getName());
            } catch (Throwable t) {
                plugin.getLogger().warning("Failed to remove hologram via DHAPI: " + t.getMessage());
            }
            
            List<String> lines = getFormattedHologramLines();
            if (lines.isEmpty()) {
                continue;
            }
            
            // A fresh name is needed because the old hologram was deleted above; the removal task
            // is keyed by location, so it still removes the new one.
            String hologramId = "endportaltimer_" + UUID.randomUUID();
            Location hologramLocation = entry.getKey().clone().add(0, 2, 0);
            Hologram newHologram;
            try {
                newHologram = DHAPI.createHologram(hologramId, hologramLocation, lines);
            } catch (Throwable t) {
                plugin.getLogger().warning("Failed to create hologram via DHAPI: " + t.getMessage());
                continue;
            }
            holograms.put(entry.getKey(), newHologram);
        }
    }

    /**
     * Looks up the plugin, then touches DHAPI.class. Catching Throwable turns a linkage error from
     * a missing class into false instead of letting it propagate.
     */
    private boolean isDecentHologramsAvailable() {
        try {
            // Check if DecentHolograms plugin is loaded and available
            if (plugin.getServer().getPluginManager().getPlugin("DecentHolograms") == null) {
                return false;
            }
            // Test if DHAPI class is accessible
            DHAPI.class.getName();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
