/*
 * Minimal error sink; noLogging returns an instance that discards every message, for callers that
 * want no output.
 */
package com.sylador.pitest.pr;

public interface ToolLogger {
    void error(String msg);

    static ToolLogger noLogging() {
        return new ToolLogger() {
            @Override
            public void error(String msg) {
                // do nothing
            }
        };
    }
}
