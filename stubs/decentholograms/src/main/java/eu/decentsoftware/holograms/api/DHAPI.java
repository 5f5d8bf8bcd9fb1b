// Stand-in for DecentHolograms' API: keeps the holograms by name and logs each one shown, changed
// or removed through the DecentHolograms plugin; it renders nothing.
package eu.decentsoftware.holograms.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eu.decentsoftware.holograms.api.holograms.Hologram;

import org.bukkit.Bukkit;
import org.bukkit.Location;

public final class DHAPI {
    private static final Map<String, Hologram> HOLOGRAMS = new HashMap<>();

    private DHAPI() {}

    /**
     * A name already taken is refused.
     */
    public static Hologram createHologram(String name, Location location, List<String> lines) {
        if (HOLOGRAMS.containsKey(name)) {
            throw new IllegalArgumentException("Hologram with name " + name + " already exists");
        }
        Hologram hologram = new Hologram(name);
        HOLOGRAMS.put(name, hologram);
        log("Hologram " + name + " shown at " + location + ": " + lines);
        return hologram;
    }

    public static void setHologramLines(Hologram hologram, List<String> lines) {
        log("Hologram " + hologram.getName() + " changed: " + lines);
    }

    public static void removeHologram(String name) {
        if (HOLOGRAMS.remove(name) != null) {
            log("Hologram " + name + " removed");
        }
    }

    private static void log(String message) {
        Bukkit.getServer().getPluginManager().getPlugin("DecentHolograms").getLogger().info(message);
    }
}
