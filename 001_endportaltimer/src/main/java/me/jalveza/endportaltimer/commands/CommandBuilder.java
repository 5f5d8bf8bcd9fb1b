/*
 * Maps each canonical subcommand name to the words that invoke it, and turns typed input back into
 * the canonical name.
 */
package me.jalveza.endportaltimer.commands;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandBuilder {
    private final Map<String, List<String>> commandAliases;
    
    public CommandBuilder() {
        this.commandAliases = new HashMap<>();
        initializeAliases();
    }
    
    private void initializeAliases() {
        commandAliases.put("reload", Arrays.asList("reload", "r"));
        commandAliases.put("setdate", Arrays.asList("setdate", "set", "date"));
        commandAliases.put("countdown", Arrays.asList("countdown", "cd"));
        commandAliases.put("status", Arrays.asList("status", "s", "info"));
        // "enable" and "disable" both map to toggle, which flips the current state whichever word
        // is typed.
        commandAliases.put("toggle", Arrays.asList("toggle", "t", "enable", "disable"));
        commandAliases.put("help", Arrays.asList("help", "h", "?"));
    }
    
    /**
     * Lowercases the input and searches every alias list. The lists share no words, so the map's
     * iteration order cannot change the result. Unknown input comes back unchanged, so the command
     * switch falls through to its default.
     */
    public String resolveAlias(String input) {
        for (Map.Entry<String, List<String>> entry : commandAliases.entrySet()) {
            if (entry.getValue().contains(input.toLowerCase())) {
                return entry.getKey();
            }
        }
        return input;
    }
    
    /**
     * An unknown name yields a list holding only that name.
     */
    public List<String> getCommandAliases(String command) {
        return commandAliases.getOrDefault(command, Arrays.asList(command));
    }
}
