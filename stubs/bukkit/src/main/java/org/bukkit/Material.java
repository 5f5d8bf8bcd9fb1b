// Stand-in for the Bukkit API: the materials the plugins and the console use.
package org.bukkit;

public enum Material {
    AIR,
    STONE,
    END_PORTAL_FRAME,
    ENDER_EYE
}
