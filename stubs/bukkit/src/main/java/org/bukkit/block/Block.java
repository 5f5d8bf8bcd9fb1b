// Stand-in for the Bukkit API: a block of one material at one place.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public class Block {
    private final Material type;
    private final Location location;

    public Block(Material type, Location location) {
        this.type = type;
        this.location = location;
    }

    public Material getType() {
        return type;
    }

    /**
     * A fresh copy each call, so a caller may move it freely.
     */
    public Location getLocation() {
        return location.clone();
    }
}
