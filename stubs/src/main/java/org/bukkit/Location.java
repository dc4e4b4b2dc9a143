// Stand-in for Bukkit's API: a place in a world.
package org.bukkit;

import org.bukkit.block.Block;

public final class Location {

    private final World world;
    private final double x;
    private final double y;
    private final double z;

    public Location(final World world, final double x, final double y, final double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The block this place lies in. */
    public Block getBlock() {
        return world.getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
}
