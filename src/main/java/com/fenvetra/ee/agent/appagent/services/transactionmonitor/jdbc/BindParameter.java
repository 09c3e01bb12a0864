/*
 * Holds one bind parameter for the JDBC monitoring code: a name, an integer code, an attribute map
 * keyed by integers and a mutable flag. Callers build it through either constructor, read the
 * values through the getters and may change the flag later. toString joins name, code and
 * attributes with separator text that the static block decodes once when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.util.Map;

public class BindParameter {
    private String name;
    private int code;
    /**
     * Kept exactly as passed in, so getAttributes returns this same map and changes made through
     * it are visible here.
     */
    private Map<Integer, Object> attributes;
    /**
     * Stays false unless the four-argument constructor or setFlagged sets it.
     */
    private boolean flagged;
    private static final String[] encodedStrings;

    public BindParameter(String name, Map<Integer, Object> attributes, int code) {
        this.name = name;
        this.attributes = attributes;
        this.code = code;
    }

    public BindParameter(String name, Map<Integer, Object> attributes, int code, boolean flagged) {
        // Delegates the shared fields to the three-argument constructor, so the only extra work
        // here is recording the flag.
        this(name, attributes, code);
        this.flagged = flagged;
    }

    public String getName() {
        return this.name;
    }

    public int getCode() {
        return this.code;
    }

    public Map<Integer, Object> getAttributes() {
        return this.attributes;
    }

    @Override
    public String toString() {
        // Relies on the separators already filled by the static block; a null name or null map
        // prints as "null" through string concatenation.
        return encodedStrings[2] + 
                this.name + "" + 
                encodedStrings[1] + 
                this.code + encodedStrings[0] + 
                this.attributes;
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    static {
        // Each of the three entries is built by XORing every char with a key that repeats every
        // five positions, then interned; position i uses the key for i % 5, so position 7 uses the
        // value for remainder 2, which is 17.
        encodedStrings = new String[3];
        char[] firstChars;
        int firstLength = (firstChars = "".toCharArray()).length;
        for (int i = 0; firstLength > i; i++) {
            firstChars[i] = ((char)(firstChars[i] ^ 
                    (i % 5 == 0 ? 1 : 
                    i % 5 == 1 ? 49 : 
                    i % 5 == 2 ? 17 : i % 5 == 3 ? 
                    66 : 67)));
        }
        encodedStrings[0] = new String(firstChars).intern();
        char[] secondChars;
        int secondLength = (secondChars = "".toCharArray()).length;
        for (int k = 0; secondLength > k; k++) {
            secondChars[k] = ((char)(secondChars[k] ^ 
                    (k % 5 == 0 ? 1 : 
                    k % 5 == 1 ? 49 : 
                    k % 5 == 2 ? 17 : k % 5 == 3 ? 
                    66 : 67)));
        }
        encodedStrings[1] = new String(secondChars).intern();
        char[] thirdChars;
        int thirdLength = (thirdChars = "".toCharArray()).length;
        for (int i2 = 0; thirdLength > i2; i2++) {
            thirdChars[i2] = ((char)(thirdChars[i2] ^ 
                    (i2 % 5 == 0 ? 1 : 
                    i2 % 5 == 1 ? 49 : 
                    i2 % 5 == 2 ? 17 : i2 % 5 == 3 ? 
                    66 : 67)));
        }
        encodedStrings[2] = new String(thirdChars).intern();
    }
}
