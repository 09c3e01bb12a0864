package com.fenvetra.ee.util.spi;

public interface TokenIterator extends Tokenizer {
}
