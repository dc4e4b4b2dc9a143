// Stand-in for ZenleNix: a place as scripts write it, location(x, y, z, "world").
package dev.zenlenix.runtime;

public final class LocationValue {

    public final String world;
    public final double x;
    public final double y;
    public final double z;

    public LocationValue(final String world, final double x, final double y, final double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
