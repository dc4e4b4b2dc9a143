// Stand-in for Bukkit's API: a world that holds its blocks by position.
package org.bukkit;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;

public final class World {

    private final String name;
    private final Map<List<Integer>, Block> blocks = new LinkedHashMap<>();

    public World(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(final int x, final int y, final int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), k -> new Block(this, x, y, z));
    }

    /** The blocks asked for so far, in that order. */
    public Collection<Block> getBlocks() {
        return blocks.values();
    }
}
