// Stand-in for Bukkit's API: one block of a world, its type named as Bukkit names it (STONE).
package org.bukkit.block;

import org.bukkit.World;

public final class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private String type = "AIR";

    public Block(final World world, final int x, final int y, final int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    /**
     * A string here; Bukkit gives a Material.
     */
    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }
}
