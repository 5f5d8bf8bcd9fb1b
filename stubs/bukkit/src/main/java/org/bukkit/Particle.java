// Stand-in for the Bukkit API: the particles the plugin and its config name.
package org.bukkit;

public enum Particle {
    DRAGON_BREATH,
    END_ROD
}
