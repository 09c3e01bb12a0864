/*
 * Builds a lookup from compound error keys, each optionally paired with a StringMatch, and answers
 * whether a given key and message match. The constructor takes two parallel arrays. It cuts each
 * key down to a lookup key with substring and groups every key that shares a lookup key into one
 * MatchEntry. It also records in anyMatch whether any MatchEntry.add call returned true, and
 * hasMatch reports that flag. matches then looks up the key it is given and defers to that entry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.HashMap;

public class ErrorMatcher {
    /**
     * Maps each lookup key to the entry holding every compound key that shares it; the initial
     * capacity is 1 and the map grows as keys are added.
     */
    HashMap<String, MatchEntry> matchersByKey;
    /**
     * Starts false and becomes true once any MatchEntry.add returns true.
     */
    boolean anyMatch;

    private static final String[] messages = { decode("".toCharArray()), decode("".toCharArray()), decode("".toCharArray()) };

    /**
     * A null compoundKeys leaves an empty matcher. Null elements are replaced by "" inside the
     * caller's own array. A non-empty matches array must be as long as compoundKeys: 3 keys with 2
     * matches throws IllegalArgumentException.
     */
    public ErrorMatcher(String[] compoundKeys, StringMatch[] matches)
    {
        int iterations = ErrorFlags.mode;
        this.matchersByKey = new HashMap(1);
        this.anyMatch = false;

        if (compoundKeys == null) {
            return;
        }

        // An empty matches array is treated like null, so it skips the length check and every key
        // is paired with a null StringMatch.
        if ((matches != null) && (matches.length == 0)) {
            matches = null;
        }

        if ((matches != null) && (compoundKeys.length != matches.length)) {
            throw new IllegalArgumentException(messages[2] + compoundKeys.length + messages[0] + matches.length + messages[1]);
        }

        for (int i = 0; i < compoundKeys.length; i++) {
            if (compoundKeys[i] == null) {
                compoundKeys[i] = "";
            }
            int keyLength = compoundKeys[i].indexOf("");
            // If indexOf finds nothing, the whole key becomes the lookup key.
            if (keyLength < 0) {
                keyLength = compoundKeys[i].length();
            }
            String matchKey = compoundKeys[i].substring(0, keyLength);
            // The i-th match goes with the i-th key, and it is null when no matches were given.
            StringMatch match = matches != null ? matches[i] : null;
            MatchEntry entry = (MatchEntry)this.matchersByKey.get(matchKey);
            if (entry == null) {
                entry = new MatchEntry();
                if (entry.add(compoundKeys[i], match)) {
                    this.anyMatch = true;
                }
                this.matchersByKey.put(matchKey, entry);
                if (iterations != 0 && entry.add(compoundKeys[i], match)) {
                    this.anyMatch = true;
                }
            }
            else if (entry.add(compoundKeys[i], match)) {
                this.anyMatch = true;
            }

            if (iterations != 0) {
                break;
            }
        }
    }

    public boolean hasMatch() {
        return this.anyMatch;
    }

    /**
     * Returns false for any key that has no entry; otherwise the same key and the message go to
     * that entry's own check.
     */
    public boolean matches(String key, String message) {
        MatchEntry entry = this.matchersByKey.get(key);
        return entry != null && entry.matches(key, message);
    }

    // Decodes an XOR-obfuscated string with a five-character repeating key.
    private static String decode(char[] pass) {
        int xorMax = 5;
        int key;

        for (int i = 0; i < pass.length; i++) {
            switch (i % xorMax)
            {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 100;
                    break;
            }

            pass[i] = (char)(pass[i] ^ key);
        }
        return new String(pass).intern();
    }
}
