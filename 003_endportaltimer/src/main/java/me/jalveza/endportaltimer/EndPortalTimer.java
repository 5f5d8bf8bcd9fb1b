/*
 * Keeps players from using end portal frames until a configured local date and time in a
 * configured timezone, then announces that the portal is open. Settings from config.yml are parsed
 * into fields at enable and by the reload command. A scheduled task running about once a minute
 * and the interaction handler both compare the current time in that zone with the target.
 * Whichever first sees the target passed saves blockEndPortal as false and broadcasts
 * accessibleMessage. Until then, interactions with a frame are cancelled, and the player gets the
 * formatted message at most once an hour, tracked by player name in memory.
 */
package me.jalveza.endportaltimer;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class EndPortalTimer extends JavaPlugin implements Listener {
    private boolean enabledPlugin;
    private LocalDateTime portalAccessDate;
    private String portalAccessTimezone;
    private boolean blockEndPortal;
    private String messageFormat;
    private String accessibleMessage;
    private LocalDate blockEndPortalDate;
    private LocalTime blockEndPortalTime;
    private ZoneId blockEndPortalTimezone;
    /**
     * Last time each player name was sent the locked message, in the server's default zone;
     * loadConfiguration replaces it with an empty map.
     */
    private Map<String, LocalDateTime> lastMessageTimes;

    @Override
    public void onEnable() {
        // saveDefaultConfig writes the bundled config.yml only when none exists, and reloadConfig
        // then reads the file from disk.
        saveDefaultConfig();
        reloadConfig();
        try {
            loadConfiguration();
        } catch (DateTimeException | NullPointerException e) {
            // A missing or malformed date, time or timezone is reported by the checks below.
        }

        boolean pluginEnabled = getConfig().getBoolean("enabled-plugin", true);
        // Returning here skips registration, so neither the listener nor the scheduled check runs
        // for this session, and the reload command does not register them later.
        if (!pluginEnabled) {
            getLogger().warning("Plugin is not enabled in the config.yml, make sure to configure it first.");
            return;


        }

        getServer().getPluginManager().registerEvents(this, this);
        // 20 ticks per second times 60 gives 1200 ticks, about one minute at full server speed,
        // and the first run has no delay.
        getServer().getScheduler().scheduleSyncRepeatingTask(this, this::checkPortalBlockingStatus, 0L, 20L * 60L); // Check every minute

        String dateString = getConfig().getString("date");
        String timeString = getConfig().getString("time");
        String timezoneString = getConfig().getString("timezone");

        // The three values are parsed again, and on success they overwrite the fields that
        // loadConfiguration set.
        if (dateString != null && timeString != null && timezoneString != null) {
            try {
                blockEndPortalDate = LocalDate.parse(dateString);
                blockEndPortalTime = LocalTime.parse(timeString);
                blockEndPortalTimezone = ZoneId.of(timezoneString);
            } catch (DateTimeException e) {
                getLogger().warning("Invalid date/time/timezone configuration in the config.yml!");
                getLogger().warning("The end portal blocking feature will not work until a valid configuration is provided.");
            }
        } else {
            getLogger().warning("Invalid date/time/timezone configuration in the config.yml!");
            getLogger().warning("The end portal blocking feature will not work until a valid configuration is provided.");
        }
    }


    private void loadConfiguration() {
        enabledPlugin = getConfig().getBoolean("enabled-plugin");
        // Date and time are joined with "T" into ISO form, so a time of 18:30 yields dateT18:30; a
        // missing key becomes the text "null" and fails to parse.
        portalAccessDate = LocalDateTime.parse(getConfig().getString("date") + "T" + getConfig().getString("time"));
        blockEndPortalDate = portalAccessDate.toLocalDate();
        blockEndPortalTime = portalAccessDate.toLocalTime();
        portalAccessTimezone = getConfig().getString("timezone");
        blockEndPortal = getConfig().getBoolean("blockEndPortal");
        messageFormat = getConfig().getString("messageFormat");
        accessibleMessage = getConfig().getString("accessibleMessage");
        blockEndPortalTimezone = ZoneId.of(getConfig().getString("timezone"));
        // A fresh map clears every cooldown, so after a reload each player can see the locked
        // message again at once.
        lastMessageTimes = new HashMap<>();
    }

    private void checkPortalBlockingStatus() {
        // This reads the live config rather than the field, so once false has been saved, later
        // runs return here and this task does not broadcast again.
        if (!getConfig().getBoolean("blockEndPortal")) {
            return; // Portal blocking feature is disabled
        }

        // These are parsed afresh on every run, so values reread by the reload command apply here
        // without restarting.
        LocalDate blockEndPortalDate = LocalDate.parse(getConfig().getString("date"));
        LocalTime blockEndPortalTime = LocalTime.parse(getConfig().getString("time"));
        ZoneId blockEndPortalTimezone = ZoneId.of(getConfig().getString("timezone"));

        // Current time in the configured timezone
        LocalDateTime currentDateTime = LocalDateTime.now(blockEndPortalTimezone);

        // atZone followed by toLocalDateTime gives back the same local value, so the target is
        // compared as wall-clock time in the configured zone.
        LocalDateTime blockEndPortalDateTime = LocalDateTime.of(blockEndPortalDate, blockEndPortalTime)
                .atZone(blockEndPortalTimezone)
                .toLocalDateTime();

        // isAfter is strict, so at exactly the target time the portal stays blocked until a later
        // check.
        if (currentDateTime.isAfter(blockEndPortalDateTime)) {
            // Update the configuration value
            getConfig().set("blockEndPortal", false);
            saveConfig();
            broadcastAccessibleMessage();
        }
    }


    private boolean isPortalAccessible() {
        if (!blockEndPortal) {
            return true;
        }
        // Same comparison as the scheduled check, but it uses the fields loaded at enable or
        // reload.
        LocalDateTime now = LocalDateTime.now(blockEndPortalTimezone);
        LocalDateTime endBlockDateTime = LocalDateTime.of(blockEndPortalDate, blockEndPortalTime);
        if (now.isAfter(endBlockDateTime)) {
            // The cleared flag is saved too, so the scheduled check does not broadcast again.
            blockEndPortal = false;
            getConfig().set("blockEndPortal", false);
            saveConfig();
            broadcastAccessibleMessage();
            return true;
        }
        return false;
    }

    private void broadcastAccessibleMessage() {
        String message = getConfig().getString("accessibleMessage");
        // Codes written with & become colours, so "&aOpen" is sent as green "Open".
        String coloredMessage = ChatColor.translateAlternateColorCodes('&', message); // Parse color codes
        Bukkit.broadcastMessage(coloredMessage);
    }


    private boolean canDisplayMessage(String playerName) {
        LocalDateTime currentDateTime = LocalDateTime.now();
        LocalDateTime lastMessageTime = lastMessageTimes.get(playerName);
        // The cooldown must exceed one hour: if the last message was at 10:00, a click at 11:00
        // gives 10:00, which is not after, so nothing is sent; at 11:00:01 it is sent.
        return lastMessageTime == null || currentDateTime.minusHours(1).isAfter(lastMessageTime);
    }

    private void setLastMessageTime(String playerName) {
        lastMessageTimes.put(playerName, LocalDateTime.now());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("endportaltimerreload")) {
            // Senders that are not players, such as the console, skip the permission check.
            if (sender instanceof Player) {
                Player player = (Player) sender;
                if (!player.hasPermission("endportaltimer.reload")) {
                    player.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
                    return true;
                }
            }

            reloadConfig();
            loadConfiguration();
            sender.sendMessage(ChatColor.GREEN + "End portal timer configuration reloaded.");
            return true;
        }
        return false;
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // This is rechecked on each event, so reloading with enabled-plugin false stops the
        // blocking without unregistering the listener.
        boolean pluginEnabled = getConfig().getBoolean("enabled-plugin", true);
        if (!pluginEnabled) {
            return;


        }

        // Only interactions whose clicked block is an end portal frame count; clicks in the air
        // have no block and pass through.
        if (event.getClickedBlock() != null && event.getClickedBlock().getType() == Material.END_PORTAL_FRAME) {
            // blockEndPortal is tested first, so isPortalAccessible, which may save the config and
            // broadcast, runs only while blocked.
            if (blockEndPortal && !isPortalAccessible()) {
                // The zone conversion keeps the configured date and time, and ISO_LOCAL_TIME
                // prints seconds for a LocalTime, so 18:30 appears as 18:30:00.
                String formattedDate = portalAccessDate.atZone(ZoneId.of(portalAccessTimezone)).format(DateTimeFormatter.ISO_LOCAL_DATE);
                String formattedTime = portalAccessDate.atZone(ZoneId.of(portalAccessTimezone)).format(DateTimeFormatter.ISO_LOCAL_TIME);

                String message = messageFormat
                        .replace("{date}", formattedDate)
                        .replace("{time}", formattedTime)
                        .replace("{timezone}", portalAccessTimezone)
                        // Add support for %endportaltimer_%-style placeholders
                        .replace("%endportaltimer_date%", formattedDate)
                        .replace("%endportaltimer_time%", formattedTime)
                        .replace("%endportaltimer_timezone%", portalAccessTimezone);

                // The cooldown limits only the message; the interaction is cancelled on every
                // click while the portal is blocked.
                if (canDisplayMessage(event.getPlayer().getName())) {
                    String coloredMessage = ChatColor.translateAlternateColorCodes('&', message); // Parse color codes
                    event.getPlayer().sendMessage(coloredMessage);
                    setLastMessageTime(event.getPlayer().getName());
                }
                event.setCancelled(true); // Cancel the interaction
            }
        }
    }


}
