package me.jalveza.endportaltimer.services;

import java.io.File;

import me.jalveza.endportaltimer.EndPortalTimer;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Holds the player-facing texts of messages.yml with '&' colour codes translated. The file is
 * written to the data folder on first start, as config.yml is, and read from there.
 */
public final class MessageService {
    private static final String MESSAGES_FILE = "messages.yml";

    private final EndPortalTimer plugin;
    private FileConfiguration messages;

    public MessageService(EndPortalTimer plugin) {
        this.plugin = plugin;
        reloadMessages();
    }

    /**
     * Re-reads messages.yml from the data folder, writing the bundled one first if it is missing.
     */
    public void reloadMessages() {
        File file = new File(plugin.getDataFolder(), MESSAGES_FILE);
        if (!file.exists()) {
            plugin.saveResource(MESSAGES_FILE, false);
        }
        messages = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * A key missing from the file comes back as the key itself, not null.
     */
    public String getMessage(String key) {
        return ChatColor.translateAlternateColorCodes('&', messages.getString(key, key));
    }

    public String getMessageWithPrefix(String key) {
        return ChatColor.translateAlternateColorCodes('&', messages.getString("prefix", "")) + getMessage(key);
    }
}
