// Stand-in for the Bukkit API: a command declared in a plugin.yml, run by its executor.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    /**
     * Without a usage in plugin.yml, the usage is "/" and the name.
     */
    public PluginCommand(String name, String usage, Plugin owner) {
        super(name);
        this.usage = usage != null ? usage : "/" + name;
        this.owner = owner;
        this.executor = owner;
        this.completer = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor != null ? executor : owner;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer != null ? completer : owner;
    }

    /**
     * An executor answering false shows the sender the usage, with &lt;command&gt; read as the label.
     */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + owner.getName() + " - plugin is disabled.");
            return false;
        }
        boolean handled = executor.onCommand(sender, this, label, args);
        if (!handled) {
            sender.sendMessage(usage.replace("<command>", label));
        }
        return handled;
    }

    /**
     * A completer answering null offers nothing.
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> completions = completer.onTabComplete(sender, this, alias, args);
        return completions != null ? completions : List.of();
    }
}
