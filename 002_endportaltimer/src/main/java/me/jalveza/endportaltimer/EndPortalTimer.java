package me.jalveza.endportaltimer;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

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
import org.jetbrains.annotations.NotNull;

public class EndPortalTimer extends JavaPlugin implements Listener {

    private LocalDateTime portalAccessDate;
    private String portalAccessTimezone;
    private boolean blockEndPortal;
    private String messageFormat;
    private LocalDate blockEndPortalDate;
    private LocalTime blockEndPortalTime;
    private ZoneId blockEndPortalTimezone;
    private Map<String, LocalDateTime> lastMessageTimes;

    @Override
    public void onEnable() {
        saveDefaultConfig(); // Save default configuration file if it doesn't exist
        reloadConfig(); // Reload config file to ensure it's fresh
        try {
            loadConfiguration(); // Load the configuration values
        } catch (DateTimeException | NullPointerException e) {
            // A missing or malformed date, time or timezone is reported by the checks below.
        }

        boolean pluginEnabled = getConfig().getBoolean("enabled-plugin", true);
        if (!pluginEnabled) {
            getLogger().warning("Plugin is not enabled in the config.yml, make sure to configure it first.");
            return;
        }

        getServer().getPluginManager().registerEvents(this, this);

        // Schedule periodic check for portal blocking status
        getServer().getScheduler().scheduleSyncRepeatingTask(this, this::checkPortalBlockingStatus, 0L, 20L * 60L); // Check every minute

        // Validate the date, time, and timezone configuration
        String dateString = getConfig().getString("date");
        String timeString = getConfig().getString("time");
        String timezoneString = getConfig().getString("timezone");

        if (dateString == null || timeString == null || timezoneString == null) {
            // One or more configuration values are missing
            getLogger().warning("Invalid date/time/timezone configuration in the config.yml!");
            getLogger().warning("The end portal blocking feature will not work until a valid configuration is provided.");
            return;
        }

        try {
            // loadConfiguration sets the same date and time, so the reload command refreshes them too.
            blockEndPortalDate = LocalDate.parse(dateString);
            blockEndPortalTime = LocalTime.parse(timeString);
            blockEndPortalTimezone = ZoneId.of(timezoneString);
        } catch (DateTimeException e) {
            // Invalid date, time, or timezone format
            getLogger().warning("Invalid date/time/timezone configuration in the config.yml!");
            getLogger().warning("The end portal blocking feature will not work until a valid configuration is provided.");
        }
    }

    // Load configuration values from config.yml
    private void loadConfiguration() {
        // The date and time keys are joined with "T" into one ISO local date-time, so date must
        // read like yyyy-MM-dd and time like HH:mm. A missing key gives "null" text and the parse
        // throws; onEnable catches that and warns, the reload command lets it reach the sender.
        portalAccessDate = LocalDateTime.parse(getConfig().getString("date") + "T" + getConfig().getString("time"));
        blockEndPortalDate = portalAccessDate.toLocalDate();
        blockEndPortalTime = portalAccessDate.toLocalTime();
        portalAccessTimezone = getConfig().getString("timezone");
        blockEndPortal = getConfig().getBoolean("blockEndPortal");
        messageFormat = getConfig().getString("messageFormat");

        // Throws NullPointerException when the timezone key is absent; an unknown zone id throws
        // DateTimeException.
        blockEndPortalTimezone = ZoneId.of(Objects.requireNonNull(getConfig().getString("timezone")));
        // A fresh map on every load, so a reload also clears all per-player message cooldowns.
        lastMessageTimes = new HashMap<>();
    }

    // Check if the portal blocking status needs to be updated
    private void checkPortalBlockingStatus() {
        if (!blockEndPortal) {
            return; // End portal blocking is disabled
        }

        LocalDateTime currentDateTime = LocalDateTime.now();
        // Convert the configured end time from its timezone to the server's local time
        LocalDateTime blockEndPortalDateTime = LocalDateTime.of(blockEndPortalDate, blockEndPortalTime)
                .atZone(blockEndPortalTimezone)
                .withZoneSameInstant(ZoneId.systemDefault())
                .toLocalDateTime();

        if (currentDateTime.isAfter(blockEndPortalDateTime)) {
            blockEndPortal = false; // End portal blocking is over
            // Persisting false keeps the portal open after a restart, and the cleared flag stops
            // this from broadcasting again.
            getConfig().set("blockEndPortal", false);
            saveConfig(); // Save the updated configuration
            broadcastAccessibleMessage(); // Broadcast the accessible message
        }
    }

    private boolean isPortalAccessible() {
        if (!blockEndPortal) {
            return true; // Portal blocking is disabled
        }

        // Compares in the configured zone directly, giving the same instant as the scheduled check
        // without converting.
        LocalDateTime now = LocalDateTime.now(blockEndPortalTimezone);
        LocalDateTime endBlockDateTime = LocalDateTime.of(blockEndPortalDate, blockEndPortalTime);

        if (now.isAfter(endBlockDateTime)) {
            blockEndPortal = false; // Portal blocking is over
            getConfig().set("blockEndPortal", false);
            saveConfig();
            broadcastAccessibleMessage();
            return true;
        }

        return false;
    }

    private void broadcastAccessibleMessage() {
        String accessibleMessage = getConfig().getString("accessibleMessage");
        String coloredMessage = ChatColor.translateAlternateColorCodes('&', Objects.requireNonNull(accessibleMessage));
        Bukkit.broadcastMessage(coloredMessage);
    }

    private boolean canDisplayMessage(String playerName) {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime lastMessageTime = lastMessageTimes.get(playerName);

        if (lastMessageTime == null) {
            return true;
        }

        // A message is allowed only if the last one was strictly more than one hour ago: last at
        // 10:00 blocks at 11:00 and allows at 11:00:01.
        LocalDateTime oneHourAgo = now.minusHours(1);
        return oneHourAgo.isAfter(lastMessageTime);
    }

    private void setLastMessageTime(String playerName) {
        LocalDateTime now = LocalDateTime.now();
        lastMessageTimes.put(playerName, now);
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, Command command, @NotNull String label, @NotNull String[] args) {
        if (command.getName().equalsIgnoreCase("endportaltimerreload")) {
            // Console senders skip the permission check.
            if (!(sender instanceof Player)) {
                // Sender is the console, allow the command
            } else {
                // Sender is a player, check permission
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
        // Checked on every event, since after a reload this flag can differ from the one read in
        // onEnable.
        boolean pluginEnabled = getConfig().getBoolean("enabled-plugin", true);
        if (!pluginEnabled) {
            return; // Plugin is not enabled in the config, skip event handling
        }

        if (event.getClickedBlock() == null || event.getClickedBlock().getType() != Material.END_PORTAL_FRAME) {
            // Player clicked something else or nothing at all,
            // so we don't care about the event
            return;
        }

        // isPortalAccessible may clear and save the flag and broadcast as a side effect when the
        // end time has passed.
        if (!blockEndPortal || isPortalAccessible()) {
            // Portal is accessible, so we don't care about the event
            return;
        }

        // Portal is not accessible, so we cancel the event
        String date = portalAccessDate.atZone(ZoneId.of(portalAccessTimezone)).format(DateTimeFormatter.ISO_LOCAL_DATE);
        String time = portalAccessDate.atZone(ZoneId.of(portalAccessTimezone)).format(DateTimeFormatter.ISO_LOCAL_TIME);
        // Both brace and percent-style placeholders are filled in.
        String message = messageFormat.replace("{date}", date)
                .replace("{time}", time)
                .replace("{timezone}", portalAccessTimezone)
                .replace("%endportaltimer_date%", date)
                .replace("%endportaltimer_time%", time)
                .replace("%endportaltimer_timezone%", portalAccessTimezone);

        // Limit message display to once every hour
        if (canDisplayMessage(event.getPlayer().getName())) {
            // Translate color codes
            String coloredMessage = ChatColor.translateAlternateColorCodes('&', message);

            // Send the translated message to the player
            event.getPlayer().sendMessage(coloredMessage);
            setLastMessageTime(event.getPlayer().getName());
        }

        // The click is cancelled even when the hourly cooldown suppresses the message.
        event.setCancelled(true);
    }

}
