// Stand-in for ZenleNix: what the rules parse a line into.
package dev.zenlenix.lang;

import dev.zenlenix.runtime.ExecutionContext;

public interface Node {

    interface Expression {
        Object eval(ExecutionContext ctx);
    }

    interface Statement {
        void run(ExecutionContext ctx);
    }
}
