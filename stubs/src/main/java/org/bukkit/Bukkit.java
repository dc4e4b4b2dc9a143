// Stand-in for Bukkit's API: the server's worlds, players, plug-ins and scheduler.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static final PluginManager PLUGINS = new PluginManager();
    private static final BukkitScheduler SCHEDULER = new BukkitScheduler();
    private static final Map<String, World> WORLDS = new HashMap<>();
    private static final Map<String, Player> PLAYERS = new HashMap<>();

    private Bukkit() {}

    public static PluginManager getPluginManager() {
        return PLUGINS;
    }

    public static BukkitScheduler getScheduler() {
        return SCHEDULER;
    }

    /** Makes an empty world, in place of any world of that name. */
    public static World createWorld(final String name) {
        final World world = new World(name);
        WORLDS.put(name, world);
        return world;
    }

    public static World getWorld(final String name) {
        return WORLDS.get(name);
    }

    public static Player addPlayer(final String name, final Location at) {
        final Player player = new Player(at);
        PLAYERS.put(name, player);
        return player;
    }

    /**
     * Case-sensitive in this stub, unlike Bukkit's getPlayerExact, which ignores case; both give
     * null for a name with no player.
     */
    public static Player getPlayerExact(final String name) {
        return PLAYERS.get(name);
    }
}
