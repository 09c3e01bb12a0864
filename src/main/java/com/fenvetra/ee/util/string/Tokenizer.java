package com.fenvetra.ee.util.string;

import com.fenvetra.ee.util.spi.TokenIterator;

import java.util.NoSuchElementException;

/**
 * Splits a string at any of the delimiter characters, skipping empty tokens.
 */
class Tokenizer implements TokenIterator {
    private final String text;
    private final String delimiters;
    private int position;

    Tokenizer(String text, String delimiters) {
        this.text = text == null ? "" : text;
        this.delimiters = delimiters == null ? "" : delimiters;
        skipDelimiters();
    }

    private boolean isDelimiter(char c) {
        return delimiters.indexOf(c) >= 0;
    }

    private void skipDelimiters() {
        while (position < text.length() && isDelimiter(text.charAt(position))) {
            position++;
        }
    }

    public boolean hasMore() {
        return position < text.length();
    }

    public boolean hasNext() {
        return hasMore();
    }

    public boolean hasMoreTokens() {
        return hasMore();
    }

    public String next() {
        if (!hasMore()) {
            throw new NoSuchElementException();
        }
        int start = position;
        while (position < text.length() && !isDelimiter(text.charAt(position))) {
            position++;
        }
        String token = text.substring(start, position);
        skipDelimiters();
        return token;
    }

    public String nextToken() {
        return next();
    }

    public int count() {
        int count = 0;
        boolean inToken = false;
        for (int i = position; i < text.length(); i++) {
            if (isDelimiter(text.charAt(i))) {
                inToken = false;
            } else if (!inToken) {
                inToken = true;
                count++;
            }
        }
        return count;
    }
}
