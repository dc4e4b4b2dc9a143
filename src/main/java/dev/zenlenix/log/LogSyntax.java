package dev.zenlenix.log;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.api.Reader;
import dev.zenlenix.lang.Node.Expression;
import dev.zenlenix.lang.Node.Statement;
import dev.zenlenix.lang.Values;
import dev.zenlenix.runtime.ExecutionContext;

/**
 * The HyperLog words: the rollback and restore statements, and the expressions
 * that ask a block log who changed what.
 */
final class LogSyntax {

    /** The name the rules are registered under. */
    static final String ADDON = "HyperLog";

    /** How far back 'block changes at' looks when no period is given: 30 days. */
    static final double DEFAULT_SECONDS = 60d * 60 * 24 * 30;

    /** The block log the words ask.
     *  @param where anything that is somewhere: a location, or a player's name for where that player stands. */
    interface Log {
        /** Who last placed or broke this block. */
        Object lastAt(ExecutionContext ctx, Object where);
        /** Who last did the given action to this block.
         *  @param action as the log names it: 'place' or 'break'. */
        default Object lastAt(final ExecutionContext ctx, final Object where, final String action) {
            // A Log that does not override this answers 'who placed' and 'who broke' with nothing.
            return null;
        }
        /** What has been done to this block within a time, named plain. */
        Object changesAt(ExecutionContext ctx, Object where, double seconds);
        /** Everything one player has done within a time, optionally within a place. */
        Object changesBy(ExecutionContext ctx, String who, double seconds, double radius, Object where);
        /** Rolls back, or restores, what was done within a time, by a player or around a place. */
        void roll(ExecutionContext ctx, String who, double seconds, double radius, Object where, boolean restore);
    }

    private LogSyntax() {}

    static void register(final Log log) {
        // =============================================================
        // Statements.
        // =============================================================
        ZenleNixAPI.registerStatement(ADDON, new ZenleNixAPI.StatementRule() {
            @Override public boolean matches(final Reader r) {
                return r.peekWord("rollback") || (r.peekWord("restore")
                        // 'restore inventory' and 'restore state' are left to other statements.
                        && !r.peekWordAt(1, "inventory") && !r.peekWordAt(1, "state"));
            }

            @Override public Statement parse(final Reader r) {
                // Reading 'restore' consumes it; otherwise 'rollback' must follow, or reading
                // fails.
                final boolean restore = r.matchWord("restore");
                if (!restore) r.expectWord("rollback");
                // If 'everything' matches, 'everybody' is not tried; either leaves who null,
                // meaning every player. Otherwise the next value names the player.
                final Expression who = !r.matchWord("everything") && !r.matchWord("everybody")
                        ? r.value() : null;
                r.expectWord("for");
                final Expression span = r.value();
                Expression reach = null;
                Expression at = null;
                if (r.matchWord("within")) {
                    reach = r.value();
                    // Either 'blocks' or 'block' may follow the number, or neither: 'within 5 of'
                    // also reads.
                    if (!r.matchWord("blocks")) r.matchWord("block");
                    r.expectWord("of");
                    at = r.value();
                } else if (who == null) {
                    // Everything of everyone with no place would be the whole server.
                    throw r.error("Everything can only be taken back around a place: "
                            + "add  within <n> blocks of <location>");
                }
                final Expression far = reach, centre = at;
                // The player, period, reach and place are evaluated on each run; with no 'within'
                // the reach is 0.
                return ctx -> log.roll(ctx, who == null ? null : Values.text(who.eval(ctx)),
                        Values.toNumber(span.eval(ctx)), far == null ? 0 : Values.toNumber(far.eval(ctx)),
                        centre == null ? null : centre.eval(ctx), restore);
            }
        });

        // =============================================================
        // Expressions.
        // =============================================================
        ZenleNixAPI.registerExpression(ADDON, new ZenleNixAPI.ExpressionRule() {
            @Override public boolean matches(final Reader r) {
                // && binds tighter than ||, so these are three separate patterns: 'who last
                // changed', 'who placed|broke block at', and 'block changes at|by'.
                return r.peekWord("who") && r.peekWordAt(1, "last") && r.peekWordAt(2, "changed")
                        || r.peekWord("who") && (r.peekWordAt(1, "placed") || r.peekWordAt(1, "broke"))
                                && r.peekWordAt(2, "block") && r.peekWordAt(3, "at")
                        || r.peekWord("block") && r.peekWordAt(1, "changes")
                                && (r.peekWordAt(2, "at") || r.peekWordAt(2, "by"));
            }

            @Override public Expression parse(final Reader r) {
                // who placed / who broke block at <where>
                if (r.peekWord("who") && (r.peekWordAt(1, "placed") || r.peekWordAt(1, "broke"))) {
                    r.expectWord("who");
                    // The action as CoreProtect names it.
                    final String act = r.matchWord("placed") ? "place" : "break";
                    if (act.equals("break")) r.expectWord("broke");
                    r.expectWord("block");
                    r.expectWord("at");
                    final Expression where = r.value();
                    return ctx -> log.lastAt(ctx, where.eval(ctx), act);
                }
                // who last changed block at <where>
                if (r.matchWord("who")) {
                    r.expectWord("last");
                    r.expectWord("changed");
                    r.expectWord("block");
                    r.expectWord("at");
                    final Expression where = r.value();
                    return ctx -> log.lastAt(ctx, where.eval(ctx));
                }
                // block changes at <where> [in the last N <unit>]   -> list
                // block changes by <who> in the last N <unit> [within N block(s) of <where>]
                r.expectWord("block");
                r.expectWord("changes");
                if (r.matchWord("at")) {
                    final Expression where = r.value();
                    final Expression span = inTheLast(r);
                    // With no period given, it looks back DEFAULT_SECONDS.
                    return ctx -> log.changesAt(ctx, where.eval(ctx),
                            span == null ? DEFAULT_SECONDS : Values.toNumber(span.eval(ctx)));
                }
                r.expectWord("by");
                final Expression who = r.value();
                final Expression span = inTheLast(r);
                // Unlike 'block changes at', a search by player has no default period, so one must
                // be given.
                if (span == null) throw r.error("Say how far back to look:  block changes by <who> in the last 1 hour");
                Expression reach = null, at = null;
                if (r.matchWord("within")) {
                    reach = r.value();
                    if (!r.matchWord("blocks")) r.matchWord("block");
                    r.expectWord("of");
                    at = r.value();
                }
                final Expression far = reach, centre = at;
                return ctx -> log.changesBy(ctx, Values.text(who.eval(ctx)),
                        Values.toNumber(span.eval(ctx)), far == null ? 0 : Values.toNumber(far.eval(ctx)),
                        centre == null ? null : centre.eval(ctx));
            }

            // The value after 'in the last', or null when none is given.
            private Expression inTheLast(final Reader r) {
                // Without 'in' nothing is consumed and null comes back; once 'in' is read, 'the
                // last' must follow.
                if (!r.matchWord("in")) return null;
                r.expectWord("the");
                r.expectWord("last");
                return r.value();
            }
        });
    }
}
