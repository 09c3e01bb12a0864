package com.fenvetra.ee.util.sql;

/**
 * Base of the SQL and JDBC URL scanners: holds the text, the current position and the length of the current token.
 */
public abstract class SQLTokenizer {
    public static boolean guardFlag;
    public static boolean strictMode;
    protected static final char[] whitespaceChars = {' ', '\t', '\n', '\r', '\f'};
    protected static final char singleQuoteChar = '\'';
    protected static final char doubleQuoteChar = '"';
    private static final String SPECIAL_CHARS = "()[]{},;=<>!+-*/%|&^~:@?.";

    protected char[] sqlChars;
    protected int sqlLength;
    protected int textLength;
    protected int position;
    protected int tokenLength;

    protected SQLTokenizer(String text) {
        parse(text);
    }

    public abstract boolean nextToken();

    public void parse(String text) {
        this.sqlChars = text == null ? new char[0] : text.toCharArray();
        this.sqlLength = sqlChars.length;
        this.textLength = sqlChars.length;
        reset();
    }

    public void reset() {
        position = 0;
        tokenLength = 0;
    }

    public boolean isAtEnd() {
        return position >= sqlLength;
    }

    public boolean atEnd() {
        return position + tokenLength >= sqlLength;
    }

    public char currentChar() {
        return charAt(0);
    }

    public char charAt(int offset) {
        int i = position + offset;
        return i >= 0 && i < sqlLength ? sqlChars[i] : '\0';
    }

    public boolean isChar(char c) {
        return position < sqlLength && sqlChars[position] == c;
    }

    public boolean isOneOf(char[] chars) {
        if (position >= sqlLength) {
            return false;
        }
        char c = sqlChars[position];
        for (char candidate : chars) {
            if (candidate == c) {
                return true;
            }
        }
        return false;
    }

    public boolean isSingleQuote() {
        return isChar(singleQuoteChar);
    }

    public boolean isDoubleQuote() {
        return isChar(doubleQuoteChar);
    }

    public boolean isQuote() {
        return isSingleQuote() || isDoubleQuote();
    }

    public boolean isDigit() {
        return isDigitAt(0);
    }

    public boolean isDigitAt(int offset) {
        return Character.isDigit(charAt(offset));
    }

    public boolean isNumberChar() {
        char c = currentChar();
        return Character.isDigit(c) || (c == '.' && Character.isDigit(charAt(1)));
    }

    public boolean isSpecialChar() {
        return position < sqlLength && SPECIAL_CHARS.indexOf(sqlChars[position]) >= 0;
    }

    public boolean isHostSeparator(int offset) {
        char c = charAt(offset);
        return c == '.' || c == '-' || c == '_';
    }

    public boolean startsWith(char[] text) {
        if (text.length == 0 || position + text.length > sqlLength) {
            return false;
        }
        for (int i = 0; i < text.length; i++) {
            if (Character.toUpperCase(sqlChars[position + i]) != Character.toUpperCase(text[i])) {
                return false;
            }
        }
        return true;
    }

    public boolean matches(char[] text) {
        return startsWith(text);
    }

    public boolean tokenEquals(char[] text) {
        return tokenLength == text.length && startsWith(text);
    }

    public boolean nextIs(char c) {
        return nextToken() && isChar(c);
    }

    public boolean nextMatches(char[] text) {
        return nextToken() && matches(text);
    }

    public String tokenText() {
        int end = Math.min(sqlLength, position + tokenLength);
        return position < end ? new String(sqlChars, position, end - position) : "";
    }

    public int tokenAsInt() {
        return numberAt(0);
    }

    public int numberAt(int offset) {
        int value = 0;
        for (int i = position + offset; i < sqlLength && Character.isDigit(sqlChars[i]); i++) {
            value = value * 10 + (sqlChars[i] - '0');
        }
        return value;
    }
}
