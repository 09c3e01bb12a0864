/*
 * Holds a key/value string pair with a dirty flag. Equality and hashing use only the key and the
 * value, so two pairs with equal strings match in hash-based collections whatever their dirty
 * state. releaseIfDirty sets both strings to null when the flag is set; after that the pair equals
 * any other cleared pair and hashes to 0. The text pieces used by toString and toKeyValueString
 * come from a static table filled once at class load.
 */
package com.fenvetra.ee.agent.appagent.services;

class CacheKeyPair extends AbstractKeyPair implements KeyPairAware {

    private String key;
    private String value;

    private boolean dirty;

    /**
     * Cannot be called from outside the class; it leaves key and value null and dirty false.
     */
    private CacheKeyPair() {
    }

    public CacheKeyPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /**
     * Clearing changes equals and hashCode, so a pair held in a HashSet or used as a HashMap key
     * should be removed before release; otherwise a lookup can no longer find it.
     */
    public void releaseIfDirty() {
        if (dirty) {
            clearFields();
        }
    }

    private void clearFields() {
        this.key = null;
        this.value = null;
    }

    /**
     * Setting the flag does not clear anything by itself; only releaseIfDirty acts on it.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    @Override
    public boolean equals(Object o) {
        // The dirty flag is not compared, and instances of subclasses pass the instanceof check.
        if (this == o) return true;
        if (!(o instanceof CacheKeyPair)) return false;

        CacheKeyPair cacheEntry1 = (CacheKeyPair) o;

        if (key != null ? !key.equals(cacheEntry1.key) : cacheEntry1.key != null) return false;
        if (value != null ? !value.equals(cacheEntry1.value) : cacheEntry1.value != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        // Null fields count as 0. For example, key "a" (hash 97) with a null value gives 31 * 97 +
        // 0 = 3007, and a cleared pair gives 0.
        result = (key != null ? key.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(stringTable[1]);
        // StringBuilder.append writes a null key or value as the text null, so toString also works
        // on a cleared pair.
        sb.append(stringTable[4]).append(key).append('\'');
        sb.append(stringTable[2]).append(value);
        sb.append(stringTable[3]).append(dirty);
        sb.append('}');
        return sb.toString();
    }

    public String toKeyValueString() {
        // String concatenation turns null fields into the text null, so a cleared pair yields
        // null, the separator, then null.
        return key + stringTable[0] + value;
    }

    private static final String[] stringTable;

    static {
        // Fills five entries with five identical loops. Each loop XORs a literal's characters by
        // index modulo 5 with the keys 32, 34, 91, 87, 81, then interns the result. The entries go
        // into a local array that is assigned to stringTable in one step at the end.
        String[] strings = new String[5];
        char[] chars = "".toCharArray();
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0: {
                    c ^= 32;
                    break;
                }
                case 1: {
                    c ^= 34;
                    break;
                }
                case 2: {
                    c ^= 91;
                    break;
                }
                case 3: {
                    c ^= 87;
                    break;
                }
                default: {
                    c ^= 81;
                }
            }
            chars[i] = c;
        }
        strings[0] = (new String(chars).intern());
        chars = "".toCharArray();
        length = chars.length;
        for (int i = 0; length > i; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0: {
                    c ^= 32;
                    break;
                }
                case 1: {
                    c ^= 34;
                    break;
                }
                case 2: {
                    c ^= 91;
                    break;
                }
                case 3: {
                    c ^= 87;
                    break;
                }
                default: {
                    c ^= 81;
                }
            }
            chars[i] = c;
        }
        strings[1] = (new String(chars).intern());
        chars = "".toCharArray();
        length = chars.length;
        for (int i = 0; length > i; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0: {
                    c ^= 32;
                    break;
                }
                case 1: {
                    c ^= 34;
                    break;
                }
                case 2: {
                    c ^= 91;
                    break;
                }
                case 3: {
                    c ^= 87;
                    break;
                }
                default: {
                    c ^= 81;
                }
            }
            chars[i] = c;
        }
        strings[2] = (new String(chars).intern());
        chars = "".toCharArray();
        length = chars.length;
        for (int i = 0; length > i; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0: {
                    c ^= 32;
                    break;
                }
                case 1: {
                    c ^= 34;
                    break;
                }
                case 2: {
                    c ^= 91;
                    break;
                }
                case 3: {
                    c ^= 87;
                    break;
                }
                default: {
                    c ^= 81;
                }
            }
            chars[i] = c;
        }
        strings[3] = (new String(chars).intern());
        chars = "".toCharArray();
        length = chars.length;
        for (int i = 0; length > i; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0: {
                    c ^= 32;
                    break;
                }
                case 1: {
                    c ^= 34;
                    break;
                }
                case 2: {
                    c ^= 91;
                    break;
                }
                case 3: {
                    c ^= 87;
                    break;
                }
                default: {
                    c ^= 81;
                }
            }
            chars[i] = c;
        }
        strings[4] = (new String(chars).intern());
        stringTable = strings;
    }
}
