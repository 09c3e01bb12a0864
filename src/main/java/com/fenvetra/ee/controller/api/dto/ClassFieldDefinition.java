/*
 * Names a static field by its class and field name and persists through APersistentObject. It
 * derives an int id from that pair plus a fixed key that decode() unmasks once, at class load.
 */
package com.fenvetra.ee.controller.api.dto;

@ProtoFile
public class ClassFieldDefinition extends APersistentObject implements SingularitySerializable {
    @NotSerialized
    private static final long serialVersionUID = 1L;

    @ProtoField(2)
    private String className;

    @ProtoField(3)
    private String staticFieldName;

    // Mixed into the rule context id; stored masked and unmasked when the class loads
    private static final String RULE_CONTEXT_KEY = decode("");

    /**
     * Uses the same position-keyed XOR loop as the other DTOs here but with its own five keys, so
     * a value masked for another class does not unmask correctly here.
     */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 59;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public ClassFieldDefinition() {
    }

    public ClassFieldDefinition(String className, String staticFieldName) {
        this.className = className;
        this.staticFieldName = staticFieldName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getStaticFieldName() {
        return staticFieldName;
    }

    public void setStaticFieldName(String staticFieldName) {
        this.staticFieldName = staticFieldName;
    }

    /**
     * Combines hashes in the String.hashCode style, with multiplier 31 and int wraparound. For
     * example, className "A" (65) and staticFieldName "B" (66) give 31*65+66 = 2081, then 31*2081
     * = 64511 plus the key's hash. Both names must be non-null, or hashCode() throws
     * NullPointerException. The id depends only on content, so equal names yield equal ids.
     */
    public int getRuleContextID() {
        int hash = className.hashCode();
        hash = 31 * hash + staticFieldName.hashCode();
        hash = 31 * hash + RULE_CONTEXT_KEY.hashCode();

        return hash;
    }

    /**
     * Builds a new instance holding only className and staticFieldName; Strings are immutable, so
     * sharing them is enough.
     */
    @Override
    public APersistentObject copy() {
        ClassFieldDefinition o = new ClassFieldDefinition();
        o.setClassName(this.className);
        o.setStaticFieldName(this.staticFieldName);

        return o;
    }
}
