/*
 * Handles the endportaltimer command. The first argument is resolved through CommandBuilder
 * aliases and dispatched to a handler that checks its own permission. Every path returns true, so
 * Bukkit never prints the usage text from plugin.yml. setdate and countdown both store their
 * result through timerService.updateUnlockDateTime. toggle saves to config before changing the
 * timer. Tab completion offers the canonical names and sample durations.
 */
package me.jalveza.endportaltimer.commands;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.List;
import java.util.Locale;

import me.jalveza.endportaltimer.EndPortalTimer;
import me.jalveza.endportaltimer.Permissions;
import me.jalveza.endportaltimer.services.ConfigService;
import me.jalveza.endportaltimer.services.MessageService;
import me.jalveza.endportaltimer.services.TimerService;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class EndPortalCommand implements CommandExecutor, TabCompleter {

    /**
     * STRICT rejects impossible dates such as 02-30-2025 instead of adjusting them. It uses uuuu
     * because a strict year-of-era pattern (yyyy) would also need an era.
     */
    private static final DateTimeFormatter INPUT_FORMATTER =
            DateTimeFormatter.ofPattern("MM-dd-uuuu HH:mm:ss").withResolverStyle(ResolverStyle.STRICT);
    /**
     * The z field prints the zone name, so the value being formatted must carry a zone.
     */
    private static final DateTimeFormatter DISPLAY_FORMATTER =
            DateTimeFormatter.ofPattern("MM-dd-uuuu HH:mm:ss z");

    private final EndPortalTimer plugin;
    private final ConfigService configService;
    private final TimerService timerService;
    private final MessageService messageService;
    private final CommandBuilder commandBuilder = new CommandBuilder();

    public EndPortalCommand(
            EndPortalTimer plugin,
            ConfigService configService,
            TimerService timerService,
            MessageService messageService) {
        this.plugin = plugin;
        this.configService = configService;
        this.timerService = timerService;
        this.messageService = messageService;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Bare command shows help without any permission check.
        if (args.length == 0) {
            showHelp(sender);
            return true;
        }

        // Unknown input reaches default, which echoes the original, non-lowercased args[0].
        String subcommand = commandBuilder.resolveAlias(args[0].toLowerCase(Locale.ROOT));
        return switch (subcommand) {
            case "reload" -> reload(sender);
            case "setdate" -> setDate(sender, args);
            case "countdown" -> setCountdown(sender, args);
            case "status" -> status(sender);
            case "toggle" -> toggle(sender);
            case "help" -> {
                showHelp(sender);
                yield true;
            }
            default -> {
                sender.sendMessage(messageService.getMessageWithPrefix("commands.unknown-command") + args[0]);
                yield true;
            }
        };
    }

    private boolean reload(CommandSender sender) {
        if (!requirePermission(sender, Permissions.RELOAD)) {
            return true;
        }

        // Message cooldowns are cleared only when the reload succeeds.
        if (timerService.reload()) {
            plugin.getListener().clearAllMessageCooldowns();
            sender.sendMessage(messageService.getMessageWithPrefix("system.plugin-reloaded"));
        } else {
            sender.sendMessage(messageService.getMessageWithPrefix("system.reload-failed"));
        }
        return true;
    }

    private boolean setDate(CommandSender sender, String[] args) {
        if (!requirePermission(sender, Permissions.SETDATE)) {
            return true;
        }
        // Date and time arrive as two arguments because they are separated by a space, e.g.
        // "setdate 12-25-2025 18:00:00"; they are joined back with a space below.
        if (args.length != 3) {
            sender.sendMessage(messageService.getMessageWithPrefix("commands.setdate-usage"));
            return true;
        }

        try {
            LocalDateTime dateTime = LocalDateTime.parse(args[1] + " " + args[2], INPUT_FORMATTER);
            // A failed save is turned into an exception, so it takes the logged generic-error
            // branch rather than the invalid-date reply.
            if (!timerService.updateUnlockDateTime(dateTime)) {
                throw new IllegalStateException("Configuration could not be saved");
            }
            sender.sendMessage(messageService.getMessageWithPrefix("commands.date-set-success") + formatUnlockDateTime());
        } catch (DateTimeParseException exception) {
            sender.sendMessage(messageService.getMessageWithPrefix("commands.invalid-date"));
        } catch (Exception exception) {
            configService.logError("Could not set the unlock date", exception);
            sender.sendMessage(messageService.getMessageWithPrefix("errors.command-error"));
        }
        return true;
    }

    private boolean setCountdown(CommandSender sender, String[] args) {
        if (!requirePermission(sender, Permissions.COUNTDOWN)) {
            return true;
        }
        if (args.length != 2) {
            sender.sendMessage(messageService.getMessageWithPrefix("commands.countdown-usage"));
            return true;
        }

        try {
            Duration duration = CountdownDurationParser.parse(args[1]);
            // Counts from now in the configured unlock timezone and stores the local part. At
            // 10:00 in that zone, "1h30m" stores 11:30.
            ZonedDateTime unlock = ZonedDateTime.now(configService.getUnlockTimezone()).plus(duration);
            if (!timerService.updateUnlockDateTime(unlock.toLocalDateTime())) {
                throw new IllegalStateException("Configuration could not be saved");
            }

            // %duration% echoes the user's text lowercased, not a normalized form of the parsed
            // Duration.
            String message = messageService.getMessageWithPrefix("commands.countdown-set-success")
                    .replace("%duration%", args[1].toLowerCase(Locale.ROOT))
                    .replace("%datetime%", formatUnlockDateTime());
            sender.sendMessage(message);
        } catch (IllegalArgumentException | DateTimeException exception) {
            sender.sendMessage(messageService.getMessageWithPrefix("commands.invalid-countdown"));
        } catch (Exception exception) {
            configService.logError("Could not set the countdown", exception);
            sender.sendMessage(messageService.getMessageWithPrefix("errors.command-error"));
        }
        return true;
    }

    private boolean status(CommandSender sender) {
        if (!requirePermission(sender, Permissions.STATUS)) {
            return true;
        }

        sender.sendMessage(messageService.getMessage("status.header"));
        // Status lines use unprefixed messages with a coloured Yes or No appended.
        sender.sendMessage(messageService.getMessage("status.plugin-enabled") + yesNo(timerService.isEnabled()));
        sender.sendMessage(messageService.getMessage("status.portal-unlocked") + yesNo(timerService.isUnlocked()));
        sender.sendMessage(messageService.getMessage("status.unlock-datetime") + formatUnlockDateTime());
        sender.sendMessage(messageService.getMessage("status.countdown") + timerService.getCountdownValues());
        return true;
    }

    private boolean toggle(CommandSender sender) {
        if (!requirePermission(sender, Permissions.TOGGLE)) {
            return true;
        }

        // The new state is saved first, and the in-memory flag changes only if saving succeeded,
        // so config and timer agree.
        boolean enabled = !timerService.isEnabled();
        if (!configService.setPluginEnabled(enabled)) {
            sender.sendMessage(messageService.getMessageWithPrefix("errors.command-error"));
            return true;
        }

        timerService.setEnabled(enabled);
        sender.sendMessage(messageService.getMessageWithPrefix(
                enabled ? "commands.plugin-toggled-on" : "commands.plugin-toggled-off"));
        return true;
    }

    private void showHelp(CommandSender sender) {
        sender.sendMessage(messageService.getMessage("help.header"));
        sender.sendMessage(messageService.getMessage("help.reload"));
        sender.sendMessage(messageService.getMessage("help.setdate"));
        sender.sendMessage(messageService.getMessage("help.countdown"));
        sender.sendMessage(messageService.getMessage("help.status"));
        sender.sendMessage(messageService.getMessage("help.toggle"));
        sender.sendMessage(messageService.getMessage("help.help"));
    }

    /**
     * On a false result the permission message has already been sent; callers still return true to
     * end the command.
     */
    private boolean requirePermission(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }
        sender.sendMessage(messageService.getMessageWithPrefix("commands.no-permission"));
        return false;
    }

    private String formatUnlockDateTime() {
        return timerService.getUnlockDateTimeWithZone().format(DISPLAY_FORMATTER);
    }

    private static String yesNo(boolean value) {
        return (value ? ChatColor.GREEN : ChatColor.RED) + (value ? "Yes" : "No");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only canonical names are suggested, not aliases, filtered by the lowercased prefix and
        // sorted.
        if (args.length == 1) {
            List<String> candidates = List.of("reload", "setdate", "countdown", "status", "toggle", "help");
            String prefix = args[0].toLowerCase(Locale.ROOT);
            return candidates.stream().filter(value -> value.startsWith(prefix)).sorted().toList();
        }
        // resolveAlias lowercases its input, so "CD" or "cd" also triggers duration suggestions.
        if (args.length == 2 && commandBuilder.resolveAlias(args[0]).equals("countdown")) {
            return List.of("60s", "2m", "1h", "1d").stream()
                    .filter(value -> value.startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        return List.of();
    }
}
