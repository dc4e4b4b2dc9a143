// Stand-in for ZenleNix: reads one script line, word by word, for the rules.
package dev.zenlenix.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dev.zenlenix.lang.Node.Expression;
import dev.zenlenix.lang.Values;
import dev.zenlenix.runtime.LocationValue;

public final class Reader {

    // A "quoted text", a number, a word, or one mark of punctuation.
    private static final Pattern TOKEN = Pattern.compile("\"[^\"]*\"|-?\\d+(?:\\.\\d+)?|\\w+|\\S");
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(?:\\.\\d+)?");
    // Seconds in each time unit that may follow a number.
    private static final Map<String, Long> UNITS = Map.of("second", 1L, "minute", 60L, "hour", 3600L, "day", 86400L);

    private final List<String> tokens = new ArrayList<>();
    private int pos;

    Reader(final String line) {
        final Matcher m = TOKEN.matcher(line);
        while (m.find()) {
            tokens.add(m.group());
        }
    }

    public boolean peekWord(final String word) {
        return peekWordAt(0, word);
    }

    public boolean peekWordAt(final int index, final String word) {
        return pos + index < tokens.size() && tokens.get(pos + index).equalsIgnoreCase(word);
    }

    public boolean matchWord(final String word) {
        if (!peekWord(word)) return false;
        pos++;
        return true;
    }

    public void expectWord(final String word) {
        if (!matchWord(word)) throw error("Expected '" + word + "' but found " + here());
    }

    public RuntimeException error(final String message) {
        return new IllegalArgumentException(message);
    }

    /** One value: a registered expression, "text", a number with an optional time unit, or a location. */
    public Expression value() {
        for (final ZenleNixAPI.ExpressionRule rule : ZenleNixAPI.all(ZenleNixAPI.EXPRESSIONS)) {
            if (rule.matches(this)) return rule.parse(this);
        }
        final String token = pos < tokens.size() ? tokens.get(pos) : "";
        if (token.length() > 1 && token.startsWith("\"")) {
            pos++;
            final String text = token.substring(1, token.length() - 1);
            return ctx -> text;
        }
        if (NUMBER.matcher(token).matches()) {
            pos++;
            final String next = pos < tokens.size() ? tokens.get(pos).toLowerCase(Locale.ROOT) : "";
            final Long unit = UNITS.get(next.endsWith("s") ? next.substring(0, next.length() - 1) : next);
            if (unit != null) pos++;
            final double number = Double.parseDouble(token) * (unit == null ? 1 : unit);
            return ctx -> number;
        }
        if (matchWord("location")) {
            expectWord("(");
            final Expression x = value();
            expectWord(",");
            final Expression y = value();
            expectWord(",");
            final Expression z = value();
            expectWord(",");
            final Expression world = value();
            expectWord(")");
            return ctx -> new LocationValue(Values.text(world.eval(ctx)), Values.toNumber(x.eval(ctx)),
                    Values.toNumber(y.eval(ctx)), Values.toNumber(z.eval(ctx)));
        }
        throw error("Expected a value but found " + here());
    }

    /** Fails where words are left over. */
    void end() {
        if (pos < tokens.size()) throw error("Unexpected " + here());
    }

    private String here() {
        return pos < tokens.size() ? "'" + tokens.get(pos) + "'" : "the end of the line";
    }
}
