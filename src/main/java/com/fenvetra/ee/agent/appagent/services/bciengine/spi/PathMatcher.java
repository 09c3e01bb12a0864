package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Matches the class at the given path, its name in slash separated form.
 */
public class PathMatcher extends TransactionMatcher {

    private final String path;

    public PathMatcher(String path) {
        this.path = path;
    }

    @Override
    public boolean matches(ClassContext ctx) {
        return path.equals(ctx.getClassName());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PathMatcher && ((PathMatcher) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
