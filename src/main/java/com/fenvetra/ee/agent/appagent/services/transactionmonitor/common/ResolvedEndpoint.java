package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import java.util.Map;

public class ResolvedEndpoint {
    private String name;
    private String namespace;
    private String kind;
    private Map<String, String> attributes;
    private static final String[] strings = {xorDecode(""), xorDecode(""), xorDecode(""), xorDecode("")};

    /**
     * Instantiates a new resolved endpoint object.
     */
    public ResolvedEndpoint(String name, String namespace, String kind, Map<String, String> attributes) {
        this.name = name;
        this.namespace = namespace;
        this.kind = kind;
        this.attributes = attributes;
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /** @return the key the endpoint is known by (its name) */
    public String getKey() {
        return this.name;
    }

    /**
     * Sets the name.
     *
     * @param name the new name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the attributes.
     *
     * @return the attributes
     */
    public Map<String, String> getAttributes() {
        return this.attributes;
    }

    /**
     * Sets the attributes.
     *
     * @param attributes the attributes
     */
    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    /**
     * Gets the namespace.
     *
     * @return the namespace
     */
    public String getNamespace() {
        return this.namespace;
    }

    /**
     * Sets the namespace.
     *
     * @param namespace the new namespace
     */
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    /**
     * Gets the kind.
     *
     * @return the kind
     */
    public String getKind() {
        return this.kind;
    }

    /**
     * Sets the kind.
     *
     * @param kind the new kind
     */
    public void setKind(String kind) {
        this.kind = kind;
    }

    @Override
    public String toString() {
        return strings[0] + name + '\'' +
                strings[3] + namespace + '\'' +
                strings[1] + kind + '\'' +
                strings[2] + attributes +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ResolvedEndpoint that = (ResolvedEndpoint) o;

        if (namespace != null ? !namespace.equals(that.namespace) : that.namespace != null) return false;
        if (kind != null ? !kind.equals(that.kind) : that.kind != null) return false;
        if (attributes != null ? !attributes.equals(that.attributes) : that.attributes != null) return false;
        return name != null ? name.equals(that.name) : that.name == null;

    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (namespace != null ? namespace.hashCode() : 0);
        result = 31 * result + (kind != null ? kind.hashCode() : 0);
        result = 31 * result + (attributes != null ? attributes.hashCode() : 0);
        return result;
    }

    // Decodes an obfuscated string constant by XOR with a repeating five-value key.
    private static String xorDecode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 3;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 81;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
