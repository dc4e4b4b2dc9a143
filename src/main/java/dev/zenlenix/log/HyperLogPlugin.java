/*
 * Lets the script words registered through LogSyntax query CoreProtect's block log and roll its
 * changes back or restore them, reaching CoreProtect only by reflection. On enable it looks up
 * CoreProtect, stores its API object in api and registers the words, which then call back into the
 * Log methods here. Block lookups go through blockRows and player lookups through performLookup,
 * and each raw row is read through parseResult and turned into a plain sentence by line. Rollbacks
 * and restores run on an async task. When api is null, every Log method returns an empty answer or
 * logs a warning.
 */
package dev.zenlenix.log;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.runtime.ExecutionContext;
import dev.zenlenix.runtime.LocationValue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Lets scripts ask CoreProtect's block log who changed what, and roll changes back
 * or restore them. CoreProtect's API is reached through reflection only.
 */
public final class HyperLogPlugin extends JavaPlugin implements LogSyntax.Log {

    /**
     * The CoreProtect API object, kept as a plain Object because its class is only reached by
     * reflection. It is null when getAPI failed or returned null.
     */
    private Object api;
    /**
     * Set only after LogSyntax.register has run, so onDisable unregisters only rules that exist.
     * It stays false when CoreProtect is missing and the plugin disables itself early.
     */
    private boolean registered;

    @Override
    public void onEnable() {
        final Plugin cp = Bukkit.getPluginManager().getPlugin("CoreProtect");
        if (cp == null) {
            getLogger().severe("HyperLog needs CoreProtect, which is not running. Install CoreProtect and restart.");
            // Returning right after disabling leaves registered false, so onDisable skips
            // unregistering.
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        try {
            // CoreProtect's API object, through its public getAPI().
            final Method m = cp.getClass().getMethod("getAPI");
            m.setAccessible(true);
            api = m.invoke(cp);
            // With the API switched off in CoreProtect's config, every lookup tells
            // nothing: say so once.
            if (api != null && !Boolean.TRUE.equals(call("isEnabled", new Class<?>[0]))) {
                getLogger().warning("CoreProtect says its API is switched off (api-enabled in its config): "
                        + "HyperLog will have nothing to tell until it is switched on.");
            }
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError e) {
            // No reachable API: the words still load, but give nothing.
            api = null;
        }
        // The words are registered even when api is null, so scripts that use them still parse and
        // simply get empty answers.
        LogSyntax.register(this);
        registered = true;
        if (api == null) {
            getLogger().severe("HyperLog could not reach the API of this version of CoreProtect: "
                    + "the words load, but they give nothing.");
        } else {
            getLogger().info("Scripts can now use 'who last changed block at <location>', "
                    + "'block changes by <who> in the last 1 hour' and 'rollback <who> for 1 hour'.");
        }
    }

    @Override
    public void onDisable() {
        if (registered) {
            // Removes every rule registered under the ADDON name.
            ZenleNixAPI.unregister(LogSyntax.ADDON);
        }
    }

    // ---- reflection ----

    /** Calls a method of the CoreProtect API object by name. */
    private Object call(final String name, final Class<?>[] types, final Object... args)
            throws ReflectiveOperationException {
        // getMethod finds public methods only, including inherited ones, matched on exact
        // parameter types. A missing method throws NoSuchMethodException. An exception thrown
        // inside the invoked method arrives wrapped in InvocationTargetException, which is why
        // warn and roll log getCause.
        final Method m = api.getClass().getMethod(name, types);
        m.setAccessible(true);
        return m.invoke(api, args);
    }

    /** Calls a no-argument method of one of the API's replies by name. */
    private static Object ask(final Object target, final String name) throws ReflectiveOperationException {
        // Uses the same lookup as call, but on a result object and with no arguments.
        final Method m = target.getClass().getMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    // ---- places ----

    private static Location location(final Object value, final ExecutionContext ctx) {
        // A LocationValue whose world is not loaded gives null, which callers treat as no place.
        if (value instanceof LocationValue) {
            final LocationValue lv = (LocationValue) value;
            final World w = Bukkit.getWorld(lv.world);
            return w == null ? null : new Location(w, lv.x, lv.y, lv.z);
        }
        // Anything else is taken as a player's name, or as the running player when
        // there is no value: the place is where that player stands.
        final Player p = value == null ? (ctx.player instanceof Player ? (Player) ctx.player : null)
                : Bukkit.getPlayerExact(String.valueOf(value));
        // Null when the named player is not online, or when no value was given and the script is
        // not run by a player.
        return p == null ? null : p.getLocation();
    }

    /**
     * Rounds to whole seconds and clamps into 1..Integer.MAX_VALUE, since CoreProtect takes an
     * int. For example, 0.4 rounds to 0 and becomes 1, 3600.6 becomes 3601, and a negative value
     * becomes 1.
     */
    private static int seconds(final double s) {
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, Math.round(s)));
    }

    /** A time span in seconds, as plain as a log reads. */
    private static String ago(final long secs) {
        // Integer division floors each unit. For example, 7199 seconds gives 7199 / 3600 = 1, so
        // "1 hours ago".
        if (secs < 60)     return secs + " seconds ago";
        if (secs < 3600)   return secs / 60 + " minutes ago";
        if (secs < 86400)  return secs / 3600 + " hours ago";
        return secs / 86400 + " days ago";
    }

    // ---- a lookup, seen through parseResult ----

    /** One log row, said out plain: "Steve broke stone at 120, 64, -40, 3 hours ago". */
    private String line(final String[] raw, final boolean withPos) throws ReflectiveOperationException {
        // parseResult turns the raw String[] row into a result object, whose getters are read
        // below.
        final Object r = call("parseResult", new Class<?>[]{String[].class}, (Object) raw);
        final String who = String.valueOf(ask(r, "getPlayer"));
        final String act = String.valueOf(ask(r, "getActionString"));
        final Object type = ask(r, "getType");
        final String what = type == null ? "something"
                : String.valueOf(type).toLowerCase(Locale.ROOT).replace('_', ' ');
        // getTimestamp() gives milliseconds; where it is missing, getTime() gives seconds.
        long since;
        try {
            // Dividing by 1000 brings milliseconds down to seconds, so both branches hold seconds.
            since = ((Number) ask(r, "getTimestamp")).longValue() / 1000L;
        } catch (final NoSuchMethodException e) {
            since = ((Number) ask(r, "getTime")).longValue();
        }
        // Maps CoreProtect's action names to past-tense verbs. Any other action string is shown as
        // it stands.
        final String verb = act.equals("place") ? "placed" : act.equals("break") ? "broke" : act.equals("click") ? "used" : act;
        final StringBuilder out = new StringBuilder(who).append(' ').append(verb).append(' ').append(what);
        if (withPos) {
            out.append(" at ").append(ask(r, "getX")).append(", ").append(ask(r, "getY"))
                    .append(", ").append(ask(r, "getZ"));
        }
        // The clamp at 0 keeps a timestamp ahead of the server clock from printing a negative age.
        out.append(", ").append(ago(Math.max(0, System.currentTimeMillis() / 1000L - since)));
        return out.toString();
    }

    /** The rows blockLookup gives for the block at a place, or none without a place or an API. */
    private List<String[]> blockRows(final Object where, final ExecutionContext ctx,
            final double seconds) throws ReflectiveOperationException {
        final Location loc = location(where, ctx);
        // The empty list is immutable. Callers only iterate over it.
        if (loc == null || api == null) return Collections.emptyList();
        @SuppressWarnings("unchecked")
        final List<String[]> rows = (List<String[]>) call("blockLookup",
                new Class<?>[]{Block.class, int.class}, loc.getBlock(), seconds(seconds));
        // A null reply from blockLookup counts as no rows.
        return rows == null ? Collections.emptyList() : rows;
    }

    // ---- Log ----

    @Override
    public Object lastAt(final ExecutionContext ctx, final Object where) {
        try {
            // Looks back 360 days.
            for (final String[] row : blockRows(where, ctx, 60d * 60 * 24 * 360)) {
                // Rows are checked in the order blockLookup returns them, and the first place or
                // break wins. The 360-day span is 31,104,000 seconds, well inside an int.
                final Object r = call("parseResult", new Class<?>[]{String[].class}, new Object[]{row});
                final String act = String.valueOf(ask(r, "getActionString"));
                // Clicks and any other actions are skipped, so only a place or a break names the
                // player.
                if (act.equals("place") || act.equals("break")) {
                    return String.valueOf(ask(r, "getPlayer"));
                }
            }
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError e) {
            warn(ctx, e);
        }
        // Null both when no row matched and when the lookup failed.
        return null;
    }

    @Override
    public Object lastAt(final ExecutionContext ctx, final Object where, final String act) {
        try {
            // Looks back 360 days.
            for (final String[] row : blockRows(where, ctx, 60d * 60 * 24 * 360)) {
                final Object r = call("parseResult", new Class<?>[]{String[].class}, new Object[]{row});
                // The action must match exactly, for example 'place' or 'break'.
                if (String.valueOf(ask(r, "getActionString")).equals(act)) {
                    return String.valueOf(ask(r, "getPlayer"));
                }
            }
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError e) {
            warn(ctx, e);
        }
        return null;
    }

    @Override
    public Object changesAt(final ExecutionContext ctx, final Object where, final double seconds) {
        // Returned even after a failure, holding whatever rows were formatted before it.
        final List<Object> out = new ArrayList<>();
        try {
            for (final String[] row : blockRows(where, ctx, seconds)) {
                // Positions are left out because every row is about the same block.
                out.add(line(row, false));
            }
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError e) {
            warn(ctx, e);
        }
        return out;
    }

    // ---- lookups by player, and rollbacks ----

    // Parameter types of performLookup, performRollback and performRestore.
    private static final Class<?>[] LOOKUP = {
            /*time*/ int.class,
            /*lookupPlayers*/ List.class,
            /*excludePlayers*/ List.class,
            /*lookupBlocks*/ List.class,
            /*excludeBlocks*/ List.class,
            /*actionList*/ List.class,
            /*radius*/ int.class,
            /*location*/ Location.class,
    };

    /**
     * Builds the argument array for performLookup, performRollback and performRestore. A place is
     * looked up only when radius is positive. If no place results, radius is sent as 0 with a null
     * location, so the search is not bounded by a place. Radius 2.4 becomes 2, and 0.3 becomes
     * max(1, 0) = 1.
     */
    private Object[] asked(final ExecutionContext ctx, final String who, final double seconds,
            final double radius, final Object where) {
        final Location at = radius > 0 ? location(where, ctx) : null;
        // The order must match LOOKUP exactly, because call passes these values positionally.
        return new Object[] {
                seconds(seconds),
                who == null ? null : Collections.singletonList(who),
                null,
                null,
                null,
                // The actions asked about: 0 breaks and 1 places.
                Arrays.asList(0, 1),
                at == null ? 0 : (int) Math.max(1, Math.round(radius)),
                at,
        };
    }

    @Override
    public Object changesBy(final ExecutionContext ctx, final String who, final double seconds,
            final double radius, final Object where) {
        final List<Object> out = new ArrayList<>();
        // A blank name returns an empty list without asking CoreProtect.
        if (api == null || who == null || who.trim().isEmpty()) return out;
        try {
            @SuppressWarnings("unchecked")
            final List<String[]> rows = (List<String[]>) call("performLookup", LOOKUP,
                    asked(ctx, who.trim(), seconds, radius, where));
            if (rows != null) {
                // Positions are included because the rows span many blocks.
                for (final String[] row : rows) out.add(line(row, true));
            }
        } catch (final ReflectiveOperationException | RuntimeException | LinkageError e) {
            warn(ctx, e);
        }
        return out;
    }

    @Override
    public void roll(final ExecutionContext ctx, final String who, final double seconds,
            final double radius, final Object where, final boolean restore) {
        if (api == null) {
            getLogger().warning(ctx.script + ":" + ctx.line + " CoreProtect cannot be asked: its API was not found");
            return;
        }
        // With no player named, only changes around an existing place may be taken back.
        if (who == null && (radius <= 0 || location(where, ctx) == null)) {
            getLogger().warning(ctx.script + ":" + ctx.line
                    + " everything can only be taken back around a place that exists");
            return;
        }
        // The arguments, including the place lookup, are built here before the task is scheduled,
        // so the async task only calls CoreProtect.
        final Object[] args = asked(ctx, who == null ? null : who.trim(), seconds, radius, where);
        // The script position is captured as text now, so the task's log line does not read ctx
        // later.
        final String origin = ctx.script + ":" + ctx.line;
        // The rollback or restore runs off the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                call(restore ? "performRestore" : "performRollback", LOOKUP, args);
            } catch (final ReflectiveOperationException | RuntimeException | LinkageError e) {
                // Unwraps the InvocationTargetException from invoke, so the log shows
                // CoreProtect's own error.
                final Throwable cause = e.getCause() != null ? e.getCause() : e;
                getLogger().warning(origin + " CoreProtect could not " + (restore ? "restore" : "roll back")
                        + ": " + cause);
            }
        });
    }

    /**
     * Prefixes the warning with the script name and line of the running statement.
     */
    private void warn(final ExecutionContext ctx, final Throwable e) {
        final Throwable cause = e.getCause() != null ? e.getCause() : e;
        getLogger().warning(ctx.script + ":" + ctx.line + " CoreProtect could not be asked: " + cause);
    }
}
