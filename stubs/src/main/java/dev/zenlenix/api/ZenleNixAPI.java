// Stand-in for ZenleNix: keeps each addon's rules and runs one script line through them.
package dev.zenlenix.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import dev.zenlenix.lang.Node.Expression;
import dev.zenlenix.lang.Node.Statement;
import dev.zenlenix.runtime.ExecutionContext;

public final class ZenleNixAPI {

    public interface StatementRule {
        boolean matches(Reader r);
        Statement parse(Reader r);
    }

    public interface ExpressionRule {
        boolean matches(Reader r);
        Expression parse(Reader r);
    }

    private static final Map<String, List<StatementRule>> STATEMENTS = new LinkedHashMap<>();
    static final Map<String, List<ExpressionRule>> EXPRESSIONS = new LinkedHashMap<>();

    private ZenleNixAPI() {}

    public static void registerStatement(final String addon, final StatementRule rule) {
        STATEMENTS.computeIfAbsent(addon, a -> new ArrayList<>()).add(rule);
    }

    public static void registerExpression(final String addon, final ExpressionRule rule) {
        EXPRESSIONS.computeIfAbsent(addon, a -> new ArrayList<>()).add(rule);
    }

    public static void unregister(final String addon) {
        STATEMENTS.remove(addon);
        EXPRESSIONS.remove(addon);
    }

    /** Runs one line: through the first statement rule that matches it, or else as one value, given back. */
    public static Object run(final String line, final ExecutionContext ctx) {
        final Reader r = new Reader(line);
        for (final StatementRule rule : all(STATEMENTS)) {
            if (rule.matches(r)) {
                final Statement statement = rule.parse(r);
                r.end();
                statement.run(ctx);
                return null;
            }
        }
        final Expression value = r.value();
        r.end();
        return value.eval(ctx);
    }

    static <T> List<T> all(final Map<String, List<T>> rules) {
        return rules.values().stream().flatMap(List::stream).collect(Collectors.toList());
    }
}
