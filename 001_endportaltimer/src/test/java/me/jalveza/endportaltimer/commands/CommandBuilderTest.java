/*
 * Checks that CommandBuilder.resolveAlias maps each short or alternative word to its subcommand
 * name and returns any other word as it was given.
 */
package me.jalveza.endportaltimer.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CommandBuilderTest {

    @Test
    void resolvesEveryAliasToItsSubcommandAndPassesUnknownInputThrough() {
        // "R" is upper case and still resolves to reload, so alias lookup ignores case; "help"
        // maps to itself.
        Map<String, String> aliases = Map.ofEntries(
                Map.entry("R", "reload"), Map.entry("set", "setdate"), Map.entry("date", "setdate"),
                Map.entry("cd", "countdown"), Map.entry("s", "status"), Map.entry("info", "status"),
                Map.entry("t", "toggle"), Map.entry("enable", "toggle"), Map.entry("disable", "toggle"),
                Map.entry("h", "help"), Map.entry("?", "help"), Map.entry("help", "help"));
        CommandBuilder builder = new CommandBuilder();

        aliases.forEach((alias, subcommand) -> assertEquals(subcommand, builder.resolveAlias(alias), alias));
        // An unknown word keeps its capital N, so the unresolved input is handed back without case
        // changes.
        assertEquals("Nope", builder.resolveAlias("Nope"));
    }
}
