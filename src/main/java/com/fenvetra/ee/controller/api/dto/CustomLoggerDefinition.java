/*
 * Holds serializable, persistent settings for a custom logger, written to the ErrorMonitor.proto
 * schema. The settings are a POJO method definition, a name, a disable flag and two int parameter
 * indexes. Apart from the accessors, only toString() has logic: it builds a brace-terminated
 * summary from labels that decode() unmasks at class load.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;

@ProtoFile(name="ErrorMonitor.proto")
public class CustomLoggerDefinition extends APersistentObject implements SingularitySerializable {

    @NotSerialized
    private static final long serialVersionUID = 1L;

    @ProtoField(2)
    private POJOMethodDefinition definition;

    /**
     * Defaults to 0 when never set; any int is stored exactly as given.
     */
    @ProtoField(3)
    private int methodParamExceptionIndex;

    @ProtoField(4)
    private String name;

    @ProtoField(5)
    private boolean disable;

    @ProtoField(6)
    private int methodParamMessageIndex;

    // Labels used by toString(), stored masked and unmasked when the class loads
    private static final String[] TO_STRING_PARTS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * Runs the same loop as the other DTO decoders but with this class's own five keys, cycled by
     * index % 5; for example, index 5 wraps back to the first key. Interning the result lets equal
     * labels share one instance.
     */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 27;
                    break;
                case 3:
                    key = 95;
                    break;
                default:
                    key = 13;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public POJOMethodDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(POJOMethodDefinition definition) {
        this.definition = definition;
    }

    public int getMethodParamExceptionIndex() {
        return methodParamExceptionIndex;
    }

    public void setMethodParamExceptionIndex(int methodParamExceptionIndex) {
        this.methodParamExceptionIndex = methodParamExceptionIndex;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public int getMethodParamMessageIndex() {
        return methodParamMessageIndex;
    }

    public void setMethodParamMessageIndex(int methodParamMessageIndex) {
        this.methodParamMessageIndex = methodParamMessageIndex;
    }

    /**
     * Opens with TO_STRING_PARTS[0], then pairs each remaining label with a value in the order 3,
     * 5, 4, 1, 2, and closes with a literal '}'. The definition is rendered through its own
     * toString(). A null definition or name appends the text "null" through StringBuilder.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(TO_STRING_PARTS[0]);
        sb.append(TO_STRING_PARTS[3]).append(definition);
        sb.append(TO_STRING_PARTS[5]).append(methodParamExceptionIndex);
        sb.append(TO_STRING_PARTS[4]).append(name);
        sb.append(TO_STRING_PARTS[1]).append(disable);
        sb.append(TO_STRING_PARTS[2]).append(methodParamMessageIndex);
        sb.append('}');
        return sb.toString();
    }
}
