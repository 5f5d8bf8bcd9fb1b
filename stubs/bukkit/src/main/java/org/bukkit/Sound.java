// Stand-in for the Bukkit API: the sounds the plugin and its config name.
package org.bukkit;

public enum Sound {
    ENTITY_ENDERMAN_TELEPORT
}
