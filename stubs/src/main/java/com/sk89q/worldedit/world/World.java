// Stand-in for the WorldEdit API (not the real library): a WorldEdit view of a Bukkit world, known by its name.
package com.sk89q.worldedit.world;

public final class World {

    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
