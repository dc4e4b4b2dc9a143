// Stand-in for CoreProtect: its API, over a block log kept in memory.
package net.coreprotect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;

public final class CoreProtectAPI {

    // The places in a row of the log, and the actions as a row names them.
    private static final int TIME = 0, USER = 1, WORLD = 2, X = 3, Y = 4, Z = 5, TYPE = 6, ACTION = 7, ROLLED_BACK = 8;
    private static final String BREAK = "0", PLACE = "1";

    private final List<String[]> log = new ArrayList<>();

    /** CoreProtect's api-enabled setting: on unless the property coreprotect.api-enabled is false. */
    public boolean isEnabled() {
        return !"false".equals(System.getProperty("coreprotect.api-enabled"));
    }

    /** Records that a player placed or broke a block of a type, at a time in seconds since the epoch. */
    public synchronized void record(final String user, final Block block, final String type, final boolean place,
            final long when) {
        log.add(new String[] {String.valueOf(when), user, block.getWorld().getName(), String.valueOf(block.getX()),
                String.valueOf(block.getY()), String.valueOf(block.getZ()), type, place ? PLACE : BREAK, "0"});
    }

    public List<String[]> blockLookup(final Block block, final int time) {
        return find(time, null, null, block, 0);
    }

    // HyperLog asks by no block type and excludes nothing: those lists are not read.
    public List<String[]> performLookup(final int time, final List<String> users, final List<String> excludeUsers,
            final List<Object> blocks, final List<Object> excludeBlocks, final List<Integer> actions,
            final int radius, final Location location) {
        return find(time, users, actions, location == null ? null : location.getBlock(), radius);
    }

    public List<String[]> performRollback(final int time, final List<String> users, final List<String> excludeUsers,
            final List<Object> blocks, final List<Object> excludeBlocks, final List<Integer> actions,
            final int radius, final Location location) {
        return roll(performLookup(time, users, null, null, null, actions, radius, location), false);
    }

    public List<String[]> performRestore(final int time, final List<String> users, final List<String> excludeUsers,
            final List<Object> blocks, final List<Object> excludeBlocks, final List<Integer> actions,
            final int radius, final Location location) {
        return roll(performLookup(time, users, null, null, null, actions, radius, location), true);
    }

    public ParseResult parseResult(final String[] row) {
        return new ParseResult(row);
    }

    /** The rows within the time, newest first; null users, actions or centre ask for any. */
    private synchronized List<String[]> find(final int time, final List<String> users, final List<Integer> actions,
            final Block centre, final int radius) {
        final long since = System.currentTimeMillis() / 1000L - time;
        final List<String[]> rows = new ArrayList<>();
        for (final String[] row : log) {
            if (Long.parseLong(row[TIME]) >= since
                    && (users == null || users.contains(row[USER]))
                    && (actions == null || actions.contains(Integer.valueOf(row[ACTION])))
                    && (centre == null || centre.getWorld().getName().equals(row[WORLD])
                            && Math.abs(Integer.parseInt(row[X]) - centre.getX()) <= radius
                            && Math.abs(Integer.parseInt(row[Y]) - centre.getY()) <= radius
                            && Math.abs(Integer.parseInt(row[Z]) - centre.getZ()) <= radius)) {
                rows.add(row);
            }
        }
        rows.sort(Comparator.comparingLong(row -> -Long.parseLong(row[TIME])));
        return rows;
    }

    /** Takes back the rows not rolled back yet, newest first, or does the rolled back ones again, oldest first. */
    private synchronized List<String[]> roll(final List<String[]> rows, final boolean restore) {
        rows.removeIf(row -> row[ROLLED_BACK].equals(restore ? "0" : "1"));
        if (restore) Collections.reverse(rows);
        for (final String[] row : rows) {
            // Rolled back, a placed block becomes air and a broken one comes back; restored, the other way.
            Bukkit.getWorld(row[WORLD]).getBlockAt(Integer.parseInt(row[X]), Integer.parseInt(row[Y]),
                    Integer.parseInt(row[Z])).setType(row[ACTION].equals(PLACE) == restore ? row[TYPE] : "AIR");
            row[ROLLED_BACK] = restore ? "0" : "1";
        }
        return rows;
    }

    /** One row of the log, read by name. */
    public static final class ParseResult {

        private final String[] row;

        ParseResult(final String[] row) {
            this.row = row;
        }

        public String getPlayer() {
            return row[USER];
        }

        public String getActionString() {
            return row[ACTION].equals(PLACE) ? "place" : "break";
        }

        /**
         * A type name here, where CoreProtect gives a Material.
         */
        public String getType() {
            return row[TYPE];
        }

        public long getTimestamp() {
            return Long.parseLong(row[TIME]) * 1000L;
        }

        public int getX() {
            return Integer.parseInt(row[X]);
        }

        public int getY() {
            return Integer.parseInt(row[Y]);
        }

        public int getZ() {
            return Integer.parseInt(row[Z]);
        }
    }
}
