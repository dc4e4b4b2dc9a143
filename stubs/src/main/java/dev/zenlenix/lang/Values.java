// Stand-in for ZenleNix: how a script's values read as text and as numbers.
package dev.zenlenix.lang;

public final class Values {

    private Values() {}

    public static String text(final Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    public static double toNumber(final Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(text(value).trim());
    }
}
