// Stand-in for a Minecraft server's start: a world with two players, CoreProtect's stand-in and the
// plug-ins named, a few logged block changes, and a ZenleNix script run line by line as Steve.
package stubs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.runtime.ExecutionContext;
import net.coreprotect.CoreProtect;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class ServerMain {

    private ServerMain() {}

    /** Arguments: the plug-in jars or classes folders, then the script. */
    public static void main(final String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
        final String script = args[args.length - 1];
        final Player steve = start(Arrays.copyOf(args, args.length - 1));
        final List<String> lines = Files.readAllLines(Paths.get(script));
        for (int i = 0; i < lines.size(); i++) {
            run(new ExecutionContext(steve, script, i + 1), lines.get(i));
        }
        Bukkit.getPluginManager().clearPlugins();
        // With the plug-ins disabled, their words no longer parse.
        System.out.println("Plug-ins disabled.");
        run(new ExecutionContext(steve, script, 1), lines.get(0));
    }

    /** Starts the server afresh with CoreProtect, the plug-ins named and the changes it logged; gives Steve. */
    public static Player start(final String... plugins) throws Exception {
        final PluginManager pm = Bukkit.getPluginManager();
        pm.clearPlugins();
        final World world = Bukkit.createWorld("world");
        final Player steve = Bukkit.addPlayer("Steve", new Location(world, 0, 64, 0));
        Bukkit.addPlayer("Alex", new Location(world, 3, 64, 1));
        // CoreProtect's stand-in is loaded from the jar or folder that holds it, through its plugin.yml.
        pm.enablePlugin(pm.loadPlugin(new File(CoreProtect.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI())));
        for (final String plugin : plugins) {
            pm.enablePlugin(pm.loadPlugin(new File(plugin)));
        }
        final long now = System.currentTimeMillis() / 1000L;
        change(world.getBlockAt(3, 64, 1), "Alex", "DIRT", true, now - 2 * 86400);
        change(world.getBlockAt(1, 64, 1), "Steve", "STONE", true, now - 3 * 3600);
        change(world.getBlockAt(1, 64, 1), "Alex", "STONE", false, now - 5 * 60);
        return steve;
    }

    // A player places or breaks a block, and CoreProtect logs it.
    private static void change(final Block block, final String who, final String type, final boolean place,
            final long when) {
        block.setType(place ? type : "AIR");
        ((CoreProtect) Bukkit.getPluginManager().getPlugin("CoreProtect")).getAPI()
                .record(who, block, type, place, when);
    }

    // Runs one line and prints what it gave; after a statement's tasks, the blocks the world knows.
    private static void run(final ExecutionContext ctx, final String line) throws InterruptedException {
        System.out.println("> " + line);
        try {
            final Object value = ZenleNixAPI.run(line, ctx);
            if (value instanceof List) {
                ((List<?>) value).forEach(item -> System.out.println("  " + item));
            } else if (value != null) {
                System.out.println("  " + value);
            }
        } catch (final RuntimeException e) {
            System.out.println(ctx.script + ":" + ctx.line + ": " + e.getMessage());
        }
        if (Bukkit.getScheduler().awaitTasks()) {
            for (final Block b : Bukkit.getWorld("world").getBlocks()) {
                System.out.println("  block " + b.getX() + ", " + b.getY() + ", " + b.getZ() + ": "
                        + b.getType().toLowerCase(Locale.ROOT));
            }
        }
    }
}
