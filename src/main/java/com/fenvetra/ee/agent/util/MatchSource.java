package com.fenvetra.ee.agent.util;

public interface MatchSource {
    boolean startsWithAny(String item);

    boolean endsWithAny(String item);
}
