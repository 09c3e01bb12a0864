package com.fenvetra.ee.agent.resolver;

public interface NodeNameProvider {
    void setListener(NodeNameListener listener);

    void setPrimaryName(String primaryName);

    boolean tryResolve();

    String getResolvedTertiary();
}
