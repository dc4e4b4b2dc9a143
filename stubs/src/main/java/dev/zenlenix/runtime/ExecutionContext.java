// Stand-in for ZenleNix: what a script line runs in, who runs it and where the line stands.
package dev.zenlenix.runtime;

public final class ExecutionContext {

    public final Object player;
    public final String script;
    public final int line;

    public ExecutionContext(final Object player, final String script, final int line) {
        this.player = player;
        this.script = script;
        this.line = line;
    }
}
