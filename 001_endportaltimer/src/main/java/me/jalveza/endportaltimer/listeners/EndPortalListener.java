package me.jalveza.endportaltimer.listeners;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.jalveza.endportaltimer.EndPortalTimer;
import me.jalveza.endportaltimer.Permissions;
import me.jalveza.endportaltimer.services.ConfigService;
import me.jalveza.endportaltimer.services.TimerService;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Blocks ender eyes from going into end portal frames until the timer service reports the portal
 * unlocked, and shows the player effects and a countdown while it stays locked.
 */
public class EndPortalListener implements Listener {
    
    private final EndPortalTimer plugin;
    private final ConfigService configService;
    private final TimerService timerService;
    
    // Message cooldown tracking
    private final Map<UUID, Long> lastMessageTime;
    
    public EndPortalListener(EndPortalTimer plugin, ConfigService configService, TimerService timerService) {
        this.plugin = plugin;
        this.configService = configService;
        this.timerService = timerService;
        // Keyed by player UUID, holding the System.currentTimeMillis() of that player's last
        // countdown message. Entries are removed only by the clear methods.
        this.lastMessageTime = new HashMap<>();
    }
    
    /**
     * Checks run in this order: action, block, held item, timer enabled, bypass permission, lock
     * state. Only the final locked case cancels the event; every earlier return leaves vanilla
     * behaviour untouched.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only handle right-click interactions
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        
        Block block = event.getClickedBlock();
        if (block == null || block.getType() != Material.END_PORTAL_FRAME) {
            return;
        }
        
        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        
        // Check if player is holding an ender eye
        if (item == null || item.getType() != Material.ENDER_EYE) {
            // getItem() is null for an empty hand, so the null test has to come before getType().
            return;
        }
        
        // Check if timer is enabled
        if (!timerService.isEnabled()) {
            configService.debugLog("Timer service disabled, allowing portal interaction");
            return;
        }
        
        // Check if player has bypass permission
        if (player.hasPermission(Permissions.BYPASS)) {
            configService.debugLog("Player " + player.getName() + " bypassed portal lock");
            return;
        }
        
        // Check if portal is locked
        if (!timerService.isUnlocked()) {
            // Cancel the event to prevent the portal from activating
            event.setCancelled(true);
            
            // The event is already cancelled before the effects run, so an exception from the
            // message step cannot let the eye through.
            configService.debugLog("Portal interaction blocked for " + player.getName());
            
            // Handle the interaction effects and messages
            handlePortalInteraction(player, block);
        }
    }
    
    /**
     * Same gating as onPlayerInteract, but keyed on the placed block being a frame. The enabled
     * check runs first, so a disabled timer skips all other work.
     */
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        // Check if timer is enabled
        if (!timerService.isEnabled()) {
            return;
        }
        
        Player player = event.getPlayer();
        ItemStack item = event.getItemInHand();
        
        // Check if player is placing an ender eye in a portal frame
        if (item.getType() == Material.ENDER_EYE && 
            event.getBlock().getType() == Material.END_PORTAL_FRAME) {
            
            // Check bypass permission
            if (player.hasPermission(Permissions.BYPASS)) {
                configService.debugLog("Player " + player.getName() + " bypassed portal lock (block place)");
                return;
            }
            
            // Check if portal is locked
            if (!timerService.isUnlocked()) {
                // Cancel the event
                event.setCancelled(true);
                
                configService.debugLog("Portal block placement blocked for " + player.getName());
                
                // Handle the interaction effects and messages
                handlePortalInteraction(player, event.getBlock());
            }
        }
    }
    
    /**
     * Handles the portal interaction effects and messages
     * @param player The player who interacted with the portal
     * @param block The portal frame block
     */
    private void handlePortalInteraction(Player player, Block block) {
        // Play sound effect
        playInteractionSound(player, block);
        
        // Spawn particles
        spawnInteractionParticles(player, block);
        
        // Create hologram
        createInteractionHologram(player, block);
        
        // Send countdown message with cooldown
        sendCountdownMessage(player);
    }
    
    /**
     * Plays the interaction sound effect configured for blocked portal access.
     *
     * @param player the player who triggered the interaction
     * @param block the blocked portal frame block
     */
    private void playInteractionSound(Player player, Block block) {
        // Each effect method catches its own exceptions, so one bad config value does not stop the
        // other effects or the message.
        try {
            ConfigService.BlockEffectConfig blockConfig = configService.getBlockEffectConfig();

            if (!blockConfig.soundEnabled()) {
                return;
            }

            // Accepts the dotted form as well, e.g. "entity.enderman.teleport" becomes
            // ENTITY_ENDERMAN_TELEPORT. An unknown name raises IllegalArgumentException, which is
            // handled below.
            Sound sound = Sound.valueOf(blockConfig.sound().toUpperCase().replace(".", "_"));
            // Sent only to this player, at the frame's location.
            player.playSound(
                    block.getLocation(),
                    sound,
                    blockConfig.soundVolume(),
                    blockConfig.soundPitch()
            );

            configService.debugLog("Played sound effect: " + blockConfig.sound());
        } catch (IllegalArgumentException e) {
            // The fallback uses fixed volume and pitch of 1.0, not the configured values.
            configService.logWarning("Invalid sound name in config: " + configService.getBlockEffectConfig().sound());
            try {
                player.playSound(block.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);
            } catch (Exception fallbackError) {
                configService.logError("Failed to play fallback sound", fallbackError);
            }
        } catch (Exception e) {
            configService.logError("Error playing interaction sound", e);
        }
    }
    
    /**
     * Spawns particle effects configured for blocked portal access.
     *
     * @param player the player who triggered the interaction
     * @param block the blocked portal frame block
     */
    private void spawnInteractionParticles(Player player, Block block) {
        try {
            ConfigService.BlockEffectConfig blockEffectConfig = configService.getBlockEffectConfig();

            if (!blockEffectConfig.particlesEnabled()) {
                return;
            }

            // Normalizes the name, e.g. " dragon-breath " becomes DRAGON_BREATH. A null name ends
            // up rejected by valueOf and takes the fallback path.
            String normalizedParticleName = blockEffectConfig.particle() == null
                    ? ""
                    : blockEffectConfig.particle().trim().toUpperCase().replace(' ', '_').replace('-', '_');
            // A block location is its corner; adding 0.5 on each axis centres the particles in the
            // block.
            Location particleOrigin = block.getLocation().add(0.5, 0.5, 0.5);

            // Success returns early. Both catch branches fall through to the END_ROD fallback
            // below.
            try {
                Particle configuredParticle = Particle.valueOf(normalizedParticleName);
                player.spawnParticle(
                        configuredParticle,
                        particleOrigin,
                        blockEffectConfig.particleCount(),
                        blockEffectConfig.particleOffsetX(),
                        blockEffectConfig.particleOffsetY(),
                        blockEffectConfig.particleOffsetZ(),
                        0.0
                );
                configService.debugLog("Spawned particles: " + normalizedParticleName);
                return;
            } catch (IllegalArgumentException | NoSuchFieldError particleError) {
                configService.logWarning("Invalid particle name in config: " + blockEffectConfig.particle());
            } catch (Throwable dataRequirementError) {
                configService.debugLog(
                        "Configured particle requires data; falling back to safe particle. Cause: "
                                + dataRequirementError.getClass().getSimpleName()
                );
            }

            try {
                // The fallback ignores the configured count and offsets: 20 particles spread 0.5
                // on each axis.
                player.spawnParticle(Particle.END_ROD, particleOrigin, 20, 0.5, 0.5, 0.5, 0.0);
                configService.debugLog("Spawned fallback particles: END_ROD");
            } catch (Exception fallbackError) {
                configService.logError("Failed to spawn fallback particles", fallbackError);
            }
        } catch (Exception e) {
            configService.logError("Error spawning interaction particles", e);
        }
    }
    
    /**
     * Creates the configured hologram near the blocked portal frame.
     *
     * @param player the player who triggered the interaction
     * @param block the blocked portal frame block
     */
    private void createInteractionHologram(Player player, Block block) {
        try {
            if (!configService.isHologramEnabled()) {
                configService.debugLog("Holograms disabled in config");
                return;
            }

            // Centred on x and z but at the block's base height, unlike the particles, which sit
            // at y + 0.5.
            Location hologramLocation = block.getLocation().add(0.5, 0.0, 0.5);
            plugin.getHologramManager().createHologram(hologramLocation);
            configService.debugLog("Created hologram at portal interaction for " + player.getName());
        } catch (Exception e) {
            configService.logError("Error creating interaction hologram", e);
        }
    }
    
    /**
     * Sends countdown message to player with cooldown prevention
     * @param player The player to send the message to
     */
    private void sendCountdownMessage(Player player) {
        // Example: with a 5 s cooldown (5000 ms), a message sent at t=1000 suppresses further
        // messages until t=6000. A player not in the map gets lastTime 0, and a cooldown of 0
        // never blocks.
        long currentTime = System.currentTimeMillis();
        long lastTime = lastMessageTime.getOrDefault(player.getUniqueId(), 0L);
        long cooldown = configService.getMessageCooldown() * 1000; // Convert to milliseconds
        
        // Check if still in cooldown
        if (currentTime - lastTime < cooldown) {
            configService.debugLog("Message cooldown active for " + player.getName());
            return;
        }
        
        // Send all configured messages
        List<String> messages = configService.getPlayerMessages();
        // Null or blank lines are skipped. The timestamp below is still recorded even if every
        // line was skipped or the list is empty.
        for (String message : messages) {
            if (message == null || message.trim().isEmpty()) {
                continue;
            }

            // Schedule placeholders read the unlock-schedule.* keys first, then the top-level
            // keys, then "N/A". The countdown comes from TimerService's cache within its cache
            // window.
            String formatted = message
                    .replace("%countdown%", timerService.getFormattedCountdown())
                    .replace(
                            "%endportaltimer_date%",
                            plugin.getConfig().getString(
                                    "unlock-schedule.date",
                                    plugin.getConfig().getString("date", "N/A")
                            )
                    )
                    .replace(
                            "%endportaltimer_time%",
                            plugin.getConfig().getString(
                                    "unlock-schedule.time",
                                    plugin.getConfig().getString("time", "N/A")
                            )
                    )
                    .replace(
                            "%endportaltimer_timezone%",
                            plugin.getConfig().getString(
                                    "unlock-schedule.timezone",
                                    plugin.getConfig().getString("timezone", "N/A")
                            )
                    );
            // Colour codes are translated after substitution, so & codes inside substituted config
            // values also take effect.
            String colorizedMessage = ChatColor.translateAlternateColorCodes('&', formatted);
            player.sendMessage(colorizedMessage);
        }
        
        // Update last message time
        lastMessageTime.put(player.getUniqueId(), currentTime);
        
        configService.debugLog("Sent countdown message to " + player.getName());
    }
    
    /**
     * Clears message cooldown for a specific player
     * @param player The player to clear cooldown for
     */
    public void clearMessageCooldown(Player player) {
        // The player's next blocked interaction sends messages immediately.
        lastMessageTime.remove(player.getUniqueId());
        configService.debugLog("Cleared message cooldown for " + player.getName());
    }
    
    /**
     * Clears all message cooldowns
     */
    public void clearAllMessageCooldowns() {
        int cleared = lastMessageTime.size();
        lastMessageTime.clear();
        configService.debugLog("Cleared " + cleared + " message cooldowns");
    }
    
    /**
     * Gets the number of active message cooldowns
     * @return Number of players currently in cooldown
     */
    public int getActiveCooldownCount() {
        return lastMessageTime.size();
    }
}
