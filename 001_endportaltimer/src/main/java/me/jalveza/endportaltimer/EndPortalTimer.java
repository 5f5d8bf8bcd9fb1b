/*
 * Runs the plugin's start-up and shutdown. On enable it writes the default config, checks version
 * compatibility, then builds the config, message and timer services. The hologram manager, event
 * listener, command and bStats metrics are set up only once the timer has initialized. Any failure
 * on the way disables the plugin, so fields built after that point stay null. onDisable and the
 * getters therefore have to cope with a partly started plugin. Other classes reach the shared
 * services through the getters; the command handler uses getListener.
 */
package me.jalveza.endportaltimer;

import java.util.Objects;

import me.jalveza.endportaltimer.commands.EndPortalCommand;
import me.jalveza.endportaltimer.listeners.EndPortalListener;
import me.jalveza.endportaltimer.services.ConfigService;
import me.jalveza.endportaltimer.services.MessageService;
import me.jalveza.endportaltimer.services.TimerService;
import me.jalveza.endportaltimer.services.VersionService;

import org.bstats.bukkit.Metrics;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point.
 */
public final class EndPortalTimer extends JavaPlugin {

    /**
     * Identifier handed to bStats in initializeMetrics.
     */
    private static final int BSTATS_PLUGIN_ID = 19902;

    private ConfigService configService;
    private MessageService messageService;
    private TimerService timerService;
    private VersionService versionService;
    private EndPortalListener listener;
    private HologramManager hologramManager;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only if none exists yet, so the services built below can
        // read their settings.
        saveDefaultConfig();

        versionService = new VersionService(this);
        versionService.logVersionInfo();
        // Returns before any service exists, so every service field is still null when onDisable
        // runs after this early disable.
        if (!versionService.isVersionCompatible()) {
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        try {
            configService = new ConfigService(this);
            messageService = new MessageService(this);
            timerService = new TimerService(this, configService, messageService);

            // A false result means the timer could not load its schedule; the listener and command
            // are never registered in that case.
            if (!timerService.initialize()) {
                getLogger().severe("Timer initialization failed; disabling EndPortalTimer.");
                getServer().getPluginManager().disablePlugin(this);
                return;
            }

            // Built only after the timer is ready, because the listener receives timerService and
            // the hologram lines read it through the plugin.
            hologramManager = new HologramManager(this);
            listener = new EndPortalListener(this, configService, timerService);
            getServer().getPluginManager().registerEvents(listener, this);
            registerCommands();
            initializeMetrics();

            getLogger().info(messageService.getMessage("system.plugin-enabled"));
        } catch (Exception exception) {
            getLogger().severe("EndPortalTimer failed to start: " + exception.getMessage());
            exception.printStackTrace();
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // Each service is null-checked because enabling may have stopped at the version check, the
        // timer check or an exception.
        if (timerService != null) {
            timerService.shutdown();
        }
        if (hologramManager != null) {
            hologramManager.removeAllHolograms();
        }
        if (messageService != null) {
            getLogger().info(messageService.getMessage("system.plugin-disabled"));
        }
    }

    private void registerCommands() {
        EndPortalCommand commandHandler = new EndPortalCommand(this, configService, timerService, messageService);
        // Throws NullPointerException when plugin.yml does not declare the command; onEnable's
        // catch then disables the plugin.
        PluginCommand command = Objects.requireNonNull(
                getCommand("endportaltimer"),
                "endportaltimer command is missing from plugin.yml");
        command.setExecutor(commandHandler);
        command.setTabCompleter(commandHandler);
    }

    private void initializeMetrics() {
        // A bStats failure only logs a warning, so the plugin keeps running without metrics.
        try {
            new Metrics(this, BSTATS_PLUGIN_ID);
        } catch (Exception exception) {
            configService.logWarning("Could not initialize bStats: " + exception.getMessage());
        }
    }

    /**
     * These may return null if onEnable stopped early.
     */
    public ConfigService getConfigService() { return configService; }
    public MessageService getMessageService() { return messageService; }
    public TimerService getTimerService() { return timerService; }
    public VersionService getVersionService() { return versionService; }
    public EndPortalListener getListener() { return listener; }
    public HologramManager getHologramManager() { return hologramManager; }
}
