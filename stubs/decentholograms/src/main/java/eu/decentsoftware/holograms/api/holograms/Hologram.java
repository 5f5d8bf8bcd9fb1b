// Stand-in for DecentHolograms' hologram: known by its name.
package eu.decentsoftware.holograms.api.holograms;

public class Hologram {
    private final String name;

    public Hologram(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
