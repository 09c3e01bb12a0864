package com.fenvetra.ee.util.spi;

public interface Tokenizer {
    boolean hasMore();

    boolean hasNext();

    boolean hasMoreTokens();

    String next();

    String nextToken();

    int count();
}
