// Stand-in for the Bukkit API: the settings a world is created from.
package org.bukkit;

public class WorldCreator {
    private final String name;
    private WorldType type = WorldType.NORMAL;
    private String generatorSettings = "";
    private boolean generateStructures = true;

    public WorldCreator(String name) {
        if (name == null) {
            throw new IllegalArgumentException("World name cannot be null");
        }
        this.name = name;
    }

    public String name() { return name; }
    public WorldType type() { return type; }
    public WorldCreator type(WorldType type) { this.type = type; return this; }
    public WorldCreator generatorSettings(String settings) { this.generatorSettings = settings; return this; }
    public WorldCreator generateStructures(boolean generate) { this.generateStructures = generate; return this; }

    public World createWorld() {
        return Bukkit.createWorld(this);
    }

    @Override
    public String toString() {
        return "WorldCreator{" + name + ", " + type + ", structures=" + generateStructures + ", " + generatorSettings + "}";
    }
}
