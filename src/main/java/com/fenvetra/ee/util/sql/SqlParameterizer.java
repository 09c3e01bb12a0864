/*
 * Rewrites a SQL string so that literal values become '?' markers, using the inherited tokenizer's
 * cursor of position and tokenLength. getStatementType classifies the statement by its first
 * keyword, skipping leading whitespace, '(' and '{', and then restores the cursor.
 * toParameterizedSql uses that type and guardFlag to advance through tokens to a clause keyword.
 * It then copies the rest of the text into a new buffer, writing one PLACEHOLDER in place of each
 * quoted string, number run or block comment opener. nextToken sets the token boundaries all of
 * this relies on, and onParameter lets subclasses observe each replacement.
 */
package com.fenvetra.ee.util.sql;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;

/**
 * Replaces all literal query parameters in the query by standard '?' JDBC parameter symbols.
 */
public class SqlParameterizer extends SQLTokenizer {

    /**
     * Written once into the output for every token that isParameterMarker accepts, whatever that
     * token's length.
     */
    public static final char PLACEHOLDER = '?';

    public static final char[] EMPTY_CHARS = new char[]{
    };

    /**
     * These are the inputs for main; entry 2 is printed as a prefix before each result and is
     * never parsed.
     */
    private static final String[] SAMPLE_QUERIES = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))
    };

    /**
     * These comment markers and the keywords below are built once at class load by decodeString
     * and are compared against the text at the cursor with startsWith or tokenEquals.
     */
    private static char[] BLOCK_COMMENT_OPEN = decodeString(decodeChars("")).toCharArray();

    private static char[] BLOCK_COMMENT_OPEN_ALT = decodeString(decodeChars("")).toCharArray();

    private static char[] LINE_COMMENT_START = decodeString(decodeChars("")).toCharArray();

    /**
     * FROM, WHERE, VALUES and SET mark where toParameterizedSql starts replacing; the keywords
     * from SELECT_KEYWORD on are only compared against the statement's first word.
     */
    private static char[] FROM_KEYWORD = decodeString(decodeChars("")).toCharArray();

    private static char[] WHERE_KEYWORD = decodeString(decodeChars("")).toCharArray();

    private static char[] VALUES_KEYWORD = decodeString(decodeChars("")).toCharArray();

    private static char[] SET_KEYWORD = decodeString(decodeChars("")).toCharArray();

    private static char[] SELECT_KEYWORD = decodeString(decodeChars("")).toCharArray();

    private static char[] INSERT_KEYWORD = decodeString(decodeChars("")).toCharArray();

    private static char[] UPDATE_KEYWORD = decodeString(decodeChars("")).toCharArray();

    private static char[] DELETE_KEYWORD = decodeString(decodeChars("")).toCharArray();

    private static char[] CALL_KEYWORD = decodeString(decodeChars("")).toCharArray();

    private static char[] CREATE_KEYWORD = decodeString(decodeChars("")).toCharArray();

    private static char[] DROP_KEYWORD = decodeString(decodeChars("")).toCharArray();

    private static char[] ALTER_KEYWORD = decodeString(decodeChars("")).toCharArray();

    public SqlParameterizer(String query) {
        super(query);
    }

    /**
     * True when the cursor is at a block comment opener, a number character or a single or double
     * quote; by default these are the tokens toParameterizedSql replaces.
     */
    public boolean isParameterStart() {
        if (isStartOfComment() || isNumberChar() || isQuote(singleQuoteChar) || isQuote(doubleQuoteChar)) {
            return true;
        }
        return false;
    }

    /**
     * Only block comment openers count here; the line comment marker is handled in nextToken,
     * which skips such comments without producing a token.
     */
    public boolean isStartOfComment() {
        if (startsWith(BLOCK_COMMENT_OPEN) || startsWith(BLOCK_COMMENT_OPEN_ALT)) {
            return true;
        }
        return false;
    }

    /**
     * Characters allowed after a word's first character; because number characters are included, a
     * word that begins with a plain character keeps its later digits, and they are not replaced as
     * a literal.
     */
    public boolean isWordCharacter() {
        if (isPlainCharacter()) {
            return true;
        }
        if (isNumberChar()) {
            return true;
        }
        return false;
    }

    /**
     * Decides where a word token may begin: a character that is not special, a number, whitespace,
     * or the start of either comment form.
     */
    public boolean isPlainCharacter() {
        if (isSpecialChar()) {
            return false;
        }
        if (isNumberChar()) {
            return false;
        }
        if (isStartOfComment()) {
            return false;
        }
        if (isOneOf(whitespaceChars)) {
            return false;
        }
        if (isOneOf(EMPTY_CHARS)) {
            return false;
        }
        if (startsWith(LINE_COMMENT_START)) {
            return false;
        }
        return true;
    }

    /**
     * Leaves position at the new token's start and tokenLength at its length, which is the cursor
     * every other method reads; returns false once the text is used up.
     */
    @Override
    public boolean nextToken() {
        // Invariant: position plus tokenLength is where the next scan begins, so each branch below
        // measures its token and then puts position back at the token start.
        position += tokenLength;
        tokenLength = 0;
        if (position >= sqlLength) {
            return false;
        }
        while (isOneOf(whitespaceChars)) {
            position++;
            if (isAtEnd()) {
                return false;
            }
        }
        if (isOneOf(EMPTY_CHARS)) {
            tokenLength = 1;
            return true;
        } else if (scanQuoted('\'')) {
            return true;
        } else if (scanQuoted('\"')) {
            return true;
        } else if (startsWith(BLOCK_COMMENT_OPEN)) {
            tokenLength = BLOCK_COMMENT_OPEN.length;
            return true;
        } else if (startsWith(BLOCK_COMMENT_OPEN_ALT)) {
            tokenLength = BLOCK_COMMENT_OPEN_ALT.length;
            return true;
        } else if (isNumberChar()) {
            int t = position;
            while (isNumberChar()) {
                position++;
                if (isAtEnd()) {
                    break;
                }
            }
            tokenLength = position - t;
            position = t;
            return true;
        } else if (startsWith(LINE_COMMENT_START)) {
            while (currentChar() != '\n') {
                position++;
                if (isAtEnd()) {
                    return false;
                }
            }
            tokenLength = 1;
            return nextToken();
        } else if (isPlainCharacter()) {
            int t = position;
            while (isWordCharacter()) {
                position++;
                if (isAtEnd()) {
                    tokenLength = position - t;
                    position = t;
                    return true;
                }
            }
            tokenLength = position - t;
            position = t;
            return true;
        } else {
            return true;
        }
    }

    /**
     * Scans a quoted literal at the cursor, counting both quotes in the token. For example, with a
     * quote at 5 and the closing quote at 8, the length is 8 - 5 + 1 = 4. An unterminated literal
     * runs to the end of the text without the extra 1. If the cursor is not on this quote, it
     * returns false and changes nothing.
     */
    private boolean scanQuoted(char quote) {
        if (isQuote(quote)) {
            int t = position;
            position++;
            while (!isQuote(quote)) {
                position++;
                if (isAtEnd()) {
                    tokenLength = position - t;
                    position = t;
                    return true;
                }
            }
            tokenLength = position - t;
            tokenLength++;
            position = t;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps a quote character onto the tokenizer's single- and double-quote tests; any other
     * character is never a quote.
     */
    private boolean isQuote(char quote) {
        switch (quote) {
            case '\'':
                return isSingleQuote();
            case '\"':
                return isDoubleQuote();
            default:
                return false;
        }
    }

    /**
     * Scanning continues from the current cursor, so a second call without a reset finds no tokens
     * and returns the text unchanged; getParameterizedSql resets first.
     */
    public String toParameterizedSql() {
        final boolean flag=guardFlag;
        char[] newSql = new char[sqlLength + 1];
        StatementType statementType = getStatementType();
        // skips to the clause whose values get replaced; other statement types are returned as they are
        scan:
        {
            // With guardFlag false, each loop stops at the first clause keyword for its type and
            // jumps to the replacement loop, so literals before that keyword stay as written. For
            // a query the keyword is FROM or WHERE, for an insert VALUES or FROM, for a delete
            // FROM, and for an update FROM or SET. Running out of tokens also jumps there, and
            // then the whole text is copied unchanged.
            if (statementType == StatementType.QUERY) {
                do {
                    if (!nextToken() || tokenEquals(FROM_KEYWORD) && !flag) {
                        break scan;
                    }
                } while (!tokenEquals(WHERE_KEYWORD));
                if (!flag) {
                    break scan;
                }
            }
            if (statementType == StatementType.INSERT) {
                do {
                    if (!nextToken() || tokenEquals(VALUES_KEYWORD) && !flag) {
                        break scan;
                    }
                } while (!tokenEquals(FROM_KEYWORD));
                if (!flag) {
                    break scan;
                }
            }
            if (statementType == StatementType.DELETE) {
                do {
                    if (!nextToken()) {
                        break scan;
                    }
                } while (!tokenEquals(FROM_KEYWORD));
                if (!flag) {
                    break scan;
                }
            }
            if (statementType == StatementType.UPDATE) {
                do {
                    if (!nextToken() || tokenEquals(FROM_KEYWORD) && !flag) {
                        break scan;
                    }
                } while (!tokenEquals(SET_KEYWORD));
                if (!flag) {
                    break scan;
                }
            }
            // Types with no clause scan, other than CALLABLE, are returned verbatim here; a
            // CALLABLE statement is parameterized from its first token.
            if (statementType != StatementType.CALLABLE) {
                return new String(sqlChars);
            }
        }
        // lastIndex is the first input character not yet copied, and newSqlL is the output length
        // so far.
        int lastIndex = 0;
        int newSqlL = 0;
        while (nextToken()) {
            if (isParameterMarker()) {
                // Copies the untouched text before the literal and then the placeholder. For
                // example, with lastIndex 4 and a literal at 10 of length 3, it copies 6
                // characters, writes '?', and moves lastIndex to 13.
                int copyCount = position - lastIndex;
                if (copyCount > 0) {
                    System.arraycopy(sqlChars, lastIndex, newSql, newSqlL, copyCount);
                }
                newSqlL += copyCount;
                newSql[newSqlL++] = PLACEHOLDER;
                lastIndex = position + tokenLength;
                onParameter(lastIndex);
                if (flag) {
                    break;
                }
            }
        }
        // Appends everything after the last replaced literal, or the whole text when nothing was
        // replaced.
        int len = sqlLength - lastIndex;
        if (len > 0) {
            System.arraycopy(sqlChars, lastIndex, newSql, newSqlL, len);
        }
        return new String(newSql, 0, newSqlL + len);
    }

    /**
     * Calls reset first, because toParameterizedSql otherwise continues from wherever the cursor
     * was left.
     */
    public String getParameterizedSql() {
        reset();
        return toParameterizedSql();
    }

    /**
     * Hook called after each replacement with the input index just past the replaced literal; the
     * default does nothing.
     */
    protected void onParameter(int nextParamStart) {
    }

    /**
     * Decides which tokens are replaced; by default these are the tokens isParameterStart accepts,
     * and subclasses may override it.
     */
    protected boolean isParameterMarker() {
        if (isParameterStart()) {
            return true;
        }
        return false;
    }

    /**
     * Classifies from the start of the text and restores position and tokenLength before every
     * return, so calling it first inside toParameterizedSql does not move that method's cursor.
     */
    public StatementType getStatementType() {
        final boolean flag=guardFlag;
        StatementType t = StatementType.OTHER;
        int ssi = position;
        int ssl = tokenLength;
        reset();
        nextToken();
        // skip leading whitespace and opening brackets
        while (true) {
            if (isAtEnd()) {
                position = ssi;
                tokenLength = ssl;
                return t;
            }
            if (isOneOf(whitespaceChars)) {
                nextToken();
                if (!flag) {
                    continue;
                }
            }
            if (isChar('(')) {
                nextToken();
                if (!flag) {
                    continue;
                }
            }
            if (!isChar('{')) {
                break;
            }
            nextToken();
            if (flag) {
                break;
            }
        }
        typeCheck:
        {
            if (startsWith(SELECT_KEYWORD)) {
                t = StatementType.QUERY;
                if (!flag) {
                    break typeCheck;
                }
            }
            if (startsWith(DELETE_KEYWORD)) {
                t = StatementType.DELETE;
                if (!flag) {
                    break typeCheck;
                }
            }
            if (startsWith(UPDATE_KEYWORD)) {
                t = StatementType.UPDATE;
                if (!flag) {
                    break typeCheck;
                }
            }
            if (startsWith(INSERT_KEYWORD)) {
                t = StatementType.INSERT;
                if (!flag) {
                    break typeCheck;
                }
            }
            if (startsWith(CALL_KEYWORD)) {
                t = StatementType.CALLABLE;
                if (!flag) {
                    break typeCheck;
                }
            }
            if (isChar('?')) {
                t = StatementType.CALLABLE;
                if (!flag) {
                    break typeCheck;
                }
            }
            if (startsWith(CREATE_KEYWORD) || startsWith(DROP_KEYWORD) || startsWith(ALTER_KEYWORD)) {
                t = StatementType.DDL;
            }
        }
        position = ssi;
        tokenLength = ssl;
        return t;
    }

    /**
     * Converts the literal to a char array; a one-character literal is also XORed with '\\' before
     * decodeString runs.
     */
    private static char[] decodeChars(String s) {
        char[] res = s.toCharArray();
        if (res.length == 1) {
            res[0] ^= '\\';
        }
        return res;
    }

    /**
     * XORs each character in place with a key picked by its index modulo 5, then returns the
     * interned result, so equal results share one String instance.
     */
    private static String decodeString(char[] s) {
        for (int i = 0, srcLength = s.length; i < srcLength; ++i) {
            s[i] ^= (i % 5) == 4 ? '\\' : (i % 5) == 3 ? '=' : (i % 5) == 2 ? '\34' : (i % 5) == 1 ? '\34' : 'A';
        }
        return new String(s).intern();
    }


    /**
     * Runs five sample entries through toParameterizedSql and then getStatementType, printing each
     * result after the prefix entry. getStatementType classifies from the start of the text, so
     * calling it second does not change the type it reports.
     */
    public static void main(String[] args) {
        final boolean flag=guardFlag;
        SqlParameterizer window = new SqlParameterizer(SAMPLE_QUERIES[0]);
        System.out.println(SAMPLE_QUERIES[2] + window.toParameterizedSql());
        System.out.println(SAMPLE_QUERIES[2] + window.getStatementType());

        window = new SqlParameterizer(SAMPLE_QUERIES[4]);
        System.out.println(SAMPLE_QUERIES[2] + window.toParameterizedSql());
        System.out.println(SAMPLE_QUERIES[2] + window.getStatementType());

        window = new SqlParameterizer(SAMPLE_QUERIES[3]);
        System.out.println(SAMPLE_QUERIES[2] + window.toParameterizedSql());
        System.out.println(SAMPLE_QUERIES[2] + window.getStatementType());

        window = new SqlParameterizer(SAMPLE_QUERIES[1]);
        System.out.println(SAMPLE_QUERIES[2] + window.toParameterizedSql());
        System.out.println(SAMPLE_QUERIES[2] + window.getStatementType());

        String sql = SAMPLE_QUERIES[5];
        window = new SqlParameterizer(sql);
        System.out.println(SAMPLE_QUERIES[2] + window.toParameterizedSql());
        System.out.println(SAMPLE_QUERIES[2] + window.getStatementType());
        if (flag) {
            AFastMethodInterceptor.guardFlag = !AFastMethodInterceptor.guardFlag;
        }
    }
}
