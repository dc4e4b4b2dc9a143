package dev.zenlenix.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.runtime.ExecutionContext;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.ServerMain;

/**
 * HyperLog loaded through its plugin.yml by the stand-in server's start, which logs: Alex placed
 * dirt at 3, 64, 1 two days ago, Steve placed stone at 1, 64, 1 three hours ago, Alex broke it
 * five minutes ago. Steve stands at 0, 64, 0 and Alex on the dirt.
 */
class HyperLogTest {

    /**
     * Names the block at 1, 64, 1, where Steve placed stone and Alex broke it; it begins with a
     * space so it can be appended straight to a phrase.
     */
    private static final String AT = " at location(1, 64, 1, \"world\")";

    private ExecutionContext ctx;

    @BeforeEach
    void start() throws Exception {
        ctx = new ExecutionContext(ServerMain.start("target/classes"), "test", 1);
    }

    // Runs a line as Steve, and waits for what it scheduled.
    private Object run(final String line) throws InterruptedException {
        final Object value = ZenleNixAPI.run(line, ctx);
        // Rollback and restore work in scheduler tasks on other threads; without this join, typeAt
        // could read a block before the task has set it.
        Bukkit.getScheduler().awaitTasks();
        return value;
    }

    private static String typeAt(final int x) {
        // A block never touched reads as AIR, since the world makes it on first ask.
        return Bukkit.getWorld("world").getBlockAt(x, 64, 1).getType();
    }

    @Test
    void wordsComeWithEnableAndGoWithDisableOrWithoutCoreProtect() throws Exception {
        assertEquals("Alex", run("who last changed block" + AT));
        final PluginManager pm = Bukkit.getPluginManager();
        // Disables HyperLog and CoreProtect alike and forgets both, after which the phrase must no
        // longer parse.
        pm.clearPlugins();
        assertThrows(IllegalArgumentException.class, () -> run("who last changed block" + AT));
        // Loads HyperLog alone, without CoreProtect.
        final Plugin alone = pm.loadPlugin(new File("target/classes"));
        pm.enablePlugin(alone);
        assertFalse(alone.isEnabled());
        assertThrows(IllegalArgumentException.class, () -> run("who last changed block" + AT));
    }

    @Test
    void whoChangedABlock() throws Exception {
        // Alex's break five minutes ago is newer than Steve's place three hours ago, so it is the
        // last change.
        assertEquals("Alex", run("who last changed block" + AT));
        assertEquals("Steve", run("who placed block" + AT));
        assertEquals("Alex", run("who broke block" + AT));
        // A player's name is the place where that player stands.
        assertEquals("Alex", run("who placed block at \"Alex\""));
        // No change was logged at 9, 64, 9, so the answer is null rather than an error.
        assertNull(run("who last changed block at location(9, 64, 9, \"world\")"));
    }

    @Test
    void changesAtABlock() throws Exception {
        // Newest first.
        assertEquals(List.of("Alex broke stone, 5 minutes ago", "Steve placed stone, 3 hours ago"),
                run("block changes" + AT));
        // 1 hour reads as 3600 seconds: the break 300 seconds ago falls inside, the place 10800
        // seconds ago does not.
        assertEquals(List.of("Alex broke stone, 5 minutes ago"), run("block changes" + AT + " in the last 1 hour"));
    }

    @Test
    void changesByAPlayer() throws Exception {
        // 3 days is 259200 seconds, enough to take in the dirt placed 172800 seconds ago.
        assertEquals(List.of("Alex broke stone at 1, 64, 1, 5 minutes ago", "Alex placed dirt at 3, 64, 1, 2 days ago"),
                run("block changes by \"Alex\" in the last 3 days"));
        // The dirt at 3, 64, 1 lies 2 blocks off in x, outside a radius of 1, so only the break
        // remains.
        assertEquals(List.of("Alex broke stone at 1, 64, 1, 5 minutes ago"),
                run("block changes by \"Alex\" in the last 3 days within 1 block of location(1, 64, 1, \"world\")"));
        // An empty name matches no player, giving an empty list, not an error.
        assertEquals(List.of(), run("block changes by \"\" in the last 1 hour"));
        // Without a time range the phrase fails, with a message that shows how to write it.
        final Exception e = assertThrows(IllegalArgumentException.class, () -> run("block changes by \"Alex\""));
        assertEquals("Say how far back to look:  block changes by <who> in the last 1 hour", e.getMessage());
    }

    @Test
    void rollbackTakesChangesBack() throws Exception {
        // Only Alex's break falls within the hour, so just the stone comes back; the dirt from two
        // days ago stays.
        run("rollback \"Alex\" for 1 hour");
        assertEquals("STONE", typeAt(1));
        assertEquals("DIRT", typeAt(3));
        // Rolling back everyone needs a place to centre on.
        final Exception e = assertThrows(IllegalArgumentException.class, () -> run("rollback everything for 1 hour"));
        assertTrue(e.getMessage().startsWith("Everything can only be taken back around a place"));
        // Around a player who is not there, nothing is taken back.
        run("rollback everything for 3 days within 5 blocks of \"Nobody\"");
        // 3 days would cover the dirt, so its staying shows the rollback did nothing.
        assertEquals("DIRT", typeAt(3));
    }

    @Test
    void restoreDoesChangesAgain() throws Exception {
        // Within 5 blocks of Steve at 0, 64, 0 lie all three changes; taken back newest first, the
        // block at 1, 64, 1 gets its stone back and then loses it again to undoing Steve's place,
        // and the dirt at 3, 64, 1 becomes air.
        run("rollback everything for 3 days within 5 blocks of \"Steve\"");
        assertEquals("AIR", typeAt(3));
        // Restore goes oldest first: Steve's stone is placed, Alex breaks it, leaving air at 1,
        // 64, 1, and the dirt comes back.
        run("restore everything for 3 days within 5 blocks of \"Steve\"");
        assertEquals("AIR", typeAt(1));
        assertEquals("DIRT", typeAt(3));
        // 'restore inventory' is left to other statements, so no HyperLog rule reads it.
        final Exception e = assertThrows(IllegalArgumentException.class, () -> run("restore inventory of \"Steve\""));
        // With no statement rule claiming the line, it is read as a value, and the error names its
        // first word.
        assertEquals("Expected a value but found 'restore'", e.getMessage());
    }
}
