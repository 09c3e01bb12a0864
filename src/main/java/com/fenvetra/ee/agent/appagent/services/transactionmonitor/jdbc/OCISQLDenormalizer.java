/*
 * Rebuilds literal SQL from text with named binds: each colon-prefixed name, bare or in double
 * quotes, is replaced by its value from params as a single-quoted literal. denormalize walks the
 * SQL one code point at a time through the five-state State machine. Plain text and single-quoted
 * literals are copied unchanged, and parameter names are collected in a side buffer that
 * flushParameter resolves and clears. SqlStateTable.caseIndex maps each state's ordinal to the
 * switch case that handles it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.util.Map;

public final class OCISQLDenormalizer {

    private static final String escapedQuote;

    static {
        char[] arr = "".toCharArray();
        char[] chars = arr;
        char[] arr1 = "".toCharArray();
        for (int i = 0;i<arr1.length;i++) {

            arr[i] = (char) (arr1[i] ^ (i % 5 == 0 ? 105 :
                    i % 5 == 1 ? 22 :
                            i % 5 == 2 ? 108 :
                                    i % 5 == 3 ? 97 : 45));
        }
        escapedQuote = (new String(chars)).intern();
    }

    /**
     * Every single quote in the value is replaced by escapedQuote before the value is wrapped in
     * single quotes.
     */
    private static String quoteLiteral(String value) {
        return '\'' + value.replace("'", escapedQuote) + '\'';
    }

    /**
     * The lookup key is the whole collected name, including its leading colon and any double
     * quotes. A name absent from params adds nothing, so it disappears from the output. The buffer
     * is cleared in both cases.
     */
    private static void flushParameter(StringBuilder output, StringBuilder paramNameBuilder, Map<String, String> params) {
        String propValue = params.get(paramNameBuilder.toString());
        if (propValue != null) {
            output.append(quoteLiteral(propValue));
        }
        paramNameBuilder.setLength(0);
    }

    /**
     * Example: with params {":id"="7"}, "WHERE id = :id AND s = 'a:b'" becomes "WHERE id = '7' AND
     * s = 'a:b'". ":id" ends at the space, so '7' is written before the space, and the colon
     * inside the literal is copied because the in-quotes state never starts a name.
     */
    public static String denormalize(String sql, Map<String, String> params) {
        boolean b1 = JdbcConnectionExitPoint.debugFlag;
        OCISQLDenormalizer.State state = OCISQLDenormalizer.State.START;
        StringBuilder output = new StringBuilder();
        StringBuilder paramNameBuilder = new StringBuilder();
        int i = 0;
        // Iterating by code point keeps supplementary characters whole; i advances by one or two
        // chars.
        while (i < sql.length()) {
            int ch = sql.codePointAt(i);
            i += Character.charCount(ch);
            done: {
                quotedParameterName: {
                    parameterName: {
                        quoteInQuotes: {
                            // A state that maps to none of cases 1 to 5 drops the current
                            // character without copying it.
                            switch (SqlStateTable.caseIndex[state.ordinal()]) {
                                case 1: {
                                    plainChar: {
                                        switch (ch) {
                                            case '\'': {
                                                state = OCISQLDenormalizer.State.IN_SINGLE_QUOTES;
                                                output.appendCodePoint(ch);
                                                if (b1) {
                                                    break;
                                                }
                                                break done;
                                            }
                                            // A colon opens a parameter name and is itself kept in
                                            // the name buffer as part of the lookup key.
                                            case ':':
                                                break;
                                            default:
                                                break plainChar;
                                        }
                                        state = OCISQLDenormalizer.State.IN_PARAMETER_NAME;
                                        paramNameBuilder.appendCodePoint(ch);
                                        if (!b1) {
                                            break done;
                                        }
                                    }
                                    // Any other character outside literals and names is copied
                                    // through unchanged.
                                    output.appendCodePoint(ch);
                                    if (b1) {
                                        break;
                                    }
                                    break done;
                                }
                                case 2:
                                    break;
                                case 3:
                                    break quoteInQuotes;
                                case 4:
                                    break parameterName;
                                case 5:
                                    break quotedParameterName;
                                default:
                                    break done;
                            }
                            // inside a single-quoted literal
                            if (ch == '\'') {
                                state = OCISQLDenormalizer.State.SINGLE_QUOTE_IN_SINGLE_QUOTES;
                            }
                            output.appendCodePoint(ch);
                            if (!b1) {
                                break done;
                            }
                        }
                        // a second quote keeps the literal open, anything else closes it
                        if (ch == '\'') {
                            state = OCISQLDenormalizer.State.IN_SINGLE_QUOTES;
                            if (b1) {
                                state = OCISQLDenormalizer.State.START;
                            }
                        } else {
                            // The character after a closing quote is copied as-is, even a colon,
                            // and scanning resumes in START with the next character.
                            state = OCISQLDenormalizer.State.START;
                        }
                        output.appendCodePoint(ch);
                        if (!b1) {
                            break done;
                        }
                    }
                    // A double quote inside a name switches to a quoted name, which collects every
                    // character up to the next double quote.
                    if (ch == '"') {
                        state = OCISQLDenormalizer.State.IN_QUOTED_PARAMETER_NAME;
                        paramNameBuilder.appendCodePoint(ch);
                        if (!b1) {
                            break done;
                        }
                    }
                    // Letters, digits, underscores and other Java identifier characters extend an
                    // unquoted name.
                    if (Character.isJavaIdentifierPart(ch)) {
                        paramNameBuilder.appendCodePoint(ch);
                        if (!b1) {
                            break done;
                        }
                    }
                    // The first non-identifier character ends the name. The substituted value is
                    // written first, and the terminating character follows it.
                    flushParameter(output, paramNameBuilder, params);
                    state = OCISQLDenormalizer.State.START;
                    output.appendCodePoint(ch);
                    if (!b1) {
                        break done;
                    }
                }
                // The closing double quote is kept in the key, so :"Ab" is looked up as colon,
                // quote, Ab, quote.
                if (ch == '"') {
                    paramNameBuilder.appendCodePoint(ch);
                    flushParameter(output, paramNameBuilder, params);
                    state = OCISQLDenormalizer.State.START;
                    if (b1) {
                        paramNameBuilder.appendCodePoint(ch);
                    }
                } else {
                    paramNameBuilder.appendCodePoint(ch);
                }
            }
            if (b1) {
                break;
            }
        }

        // A bare name that runs to the end of the SQL is flushed here. An unterminated quoted name
        // is not flushed, so it is omitted from the output.
        if(state == OCISQLDenormalizer.State.IN_PARAMETER_NAME) {
            flushParameter(output, paramNameBuilder, params);
        }
        return output.toString();
    }

    enum State {
        START,
        IN_SINGLE_QUOTES,
        SINGLE_QUOTE_IN_SINGLE_QUOTES,
        IN_PARAMETER_NAME,
        IN_QUOTED_PARAMETER_NAME
    }
}
