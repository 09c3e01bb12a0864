/*
 * Mutable holder describing one endpoint: name, host, port, path, type, label, headers and an
 * enabled flag, filled through setters and read through getters. The host, port, path, type and
 * label getters turn a null field into an empty string, while getName and getHeaders return the
 * stored value as is. Type is only set together with the header list, and enabled can be switched
 * on but never off. A static initializer builds the message pool and the class logger before any
 * instance is used, and setName writes a debug line through them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class EndpointInfo {
    /** String pool for com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EndpointInfo */
    private static final String[] strings;
    /** Class logger */
    private static final Logger log;
    /**
     * Fields stay null until set. toString prints them raw, so unset ones appear as null.
     */
    private String name;
    private String host;
    private String port;
    private String path;
    private String type;
    private boolean enabled;
    private List<String> headers;
    private String label;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        // The message is built only when debug is on. toString already holds the new name, and a
        // null name is shown by a pooled placeholder instead.
        if (log.isDebugEnabled()) log.debug(strings[9] + toString() + strings[8] + (name == null ? strings[10] : name));
    }

    public String getType() {
        return orEmpty(this.type);
    }

    /**
     * Replaces the list reference and the type in one call; no other method sets type.
     */
    public void setHeaders(List<String> headers, String type) {
        this.headers =  headers;
        this.type =  type;
    }

    /**
     * Turns null into an empty string so callers of the string getters need no null checks.
     */
    private String orEmpty(String s) {
        return s != null ? s : "";
    }

    public String getPath() {
        return orEmpty(path);
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPort() {
        return orEmpty(port);
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getHost() {
        return orEmpty(host);
    }

    public void setHost(String host) {
        this.host = host;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * No method sets enabled back to false, and a new instance starts with it false.
     */
    public void enable() {
        this.enabled = true;
    }

    /**
     * Returns the stored list itself, so callers and this object share the same list.
     */
    public List<String> getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        // Each text field is followed by a quote character, while enabled and headers are not, and
        // a closing brace ends the text.
        return strings[3] + name + '\'' +
                strings[7] + type + '\'' +
                strings[6] + path + '\'' +
                strings[4] + host + '\'' +
                strings[2] + port + '\'' +
                strings[0] + enabled +
                strings[1] + headers +
                strings[5] + label + '\'' +
                '}';
    }

    public String getLabel() {
        return orEmpty(label);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    static {
        // Eleven message entries are decoded in slot order before strings is assigned. A twelfth
        // value, decoded the same way, names the logger.
        String[] values = new String[11];
        char[] data = toChars("");
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        values[0] = new String(data).intern();
        data = toChars("");
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        values[1] = new String(data).intern();
        data = toChars("");
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        values[2] = new String(data).intern();
        data = toChars("");
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        values[3] = new String(data).intern();
        data = toChars("");
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        values[4] = new String(data).intern();
        data = toChars("");
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        values[5] = new String(data).intern();
        data = toChars("");
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        values[6] = new String(data).intern();
        data = toChars("");
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        values[7] = new String(data).intern();
        data = toChars("");
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        values[8] = new String(data).intern();
        data = toChars("");
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        values[9] = new String(data).intern();
        data = toChars("");
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        values[10] = new String(data).intern();
        strings = values;
        data = toChars("");
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        log = Logger.getLogger(new String(data).intern());
    }

    /** Splits a pooled string into characters; strings shorter than two characters get an extra mask. */
    private static char[] toChars(String s) {
        // Masking takes two passes for one character: it is XORed with 0x4e here and then with
        // key(0) = 76 in the caller.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x4e;
        }
        return chars;
    }

    /** Position-dependent XOR key for the string pool. */
    private static char key(int i) {
        // The key cycles through five values: position 12 gives 12 % 5 = 2 and key 5.
        switch (i % 5) {
            case 0:
                return 76;
            case 1:
                return 82;
            case 2:
                return 5;
            case 3:
                return 85;
            default:
                return 78;
        }
    }

}
