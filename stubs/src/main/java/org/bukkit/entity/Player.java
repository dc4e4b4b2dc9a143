// Stand-in for Bukkit's API: a player, known to the server by name, standing somewhere.
package org.bukkit.entity;

import org.bukkit.Location;

public final class Player {

    private final Location location;

    public Player(final Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
