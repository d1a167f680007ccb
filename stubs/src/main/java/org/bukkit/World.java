// Stands in for the Paper API: a loaded world with its build heights.
package org.bukkit;

public class World {
    private final String name;
    private final int minHeight;
    private final int maxHeight;

    public World(String name, int minHeight, int maxHeight) {
        this.name = name;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
    }

    public String getName() {
        return name;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public int getMaxHeight() {
        return maxHeight;
    }
}
