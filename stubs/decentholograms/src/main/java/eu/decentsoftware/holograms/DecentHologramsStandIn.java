// Stand-in for the DecentHolograms plugin (no registry we reach serves it): present so that the
// server knows the plugin; the holograms live in DHAPI.
package eu.decentsoftware.holograms;

import org.bukkit.plugin.java.JavaPlugin;

public final class DecentHologramsStandIn extends JavaPlugin {
}
