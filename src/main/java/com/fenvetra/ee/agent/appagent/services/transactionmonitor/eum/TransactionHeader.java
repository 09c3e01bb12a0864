/*
 * Holds one header value split into nine named fields. parse stores the raw value and, when
 * splitting on the separator in strings gives exactly nine parts, assigns them in order and sets
 * parsed. reset clears the raw value, the cached prefix and the flag, but not the fields.
 * getPrefix derives a prefix from the raw value and the first two fields, so it needs a successful
 * parse first.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.util.string.StringSplitter;
import com.fenvetra.ee.util.string.StringUtil;

public class TransactionHeader {

    private static final String strings;

    static {
        char[] chars = "".toCharArray();
        int len = chars.length;
        for(int i=0; i < len; i++) {
            final char Stringskey[] = {
                    'Q', ']', ')', '(', 'm'
            };
            chars[i] = ((char) (chars[i] ^ Stringskey[(i % Stringskey.length)]));
        }
        strings = new String(chars).intern();
    }

    private String rawValue;

    private boolean parsed = false;

    protected String prefixName;
    protected String prefixType;
    private String prefix;

    private String typeCode;

    private String typeName;

    private String serviceId;

    private String serviceName;

    private String sessionToken;

    private String sessionKey;

    private String sessionValue;

    /**
     * The nine fields are not cleared, so the getters still return values from the last successful
     * parse.
     */
    public void reset() {
        rawValue = null;
        prefix = null;
        parsed = false;
    }

    /**
     * parse never sets parsed to false or clears the prefix. Call reset first; otherwise an empty
     * or badly split value after a good one still reports isParsed true, with the old fields and
     * the old prefix.
     */
    public void parse(String headerValue) {
        rawValue = headerValue;
        if (StringUtil.isEmpty(rawValue)) {
            return;
        }

        final String[] parts = StringSplitter.split(rawValue, strings);

        // only a header of exactly nine parts counts as parsed
        if (parts.length == 9) {
            prefixName = parts[0];
            prefixType = parts[1];
            typeCode = parts[2];
            typeName = parts[3];
            serviceId = parts[4];
            serviceName = parts[5];
            sessionToken = parts[6];
            sessionKey = parts[7];
            sessionValue = parts[8];

            parsed = true;
        }
    }

    public boolean isParsed() {
        return parsed;
    }

    public String getPrefix() {
        if (prefix == null) {
            // The prefix covers the first two parts plus one character between them; for parts
            // "ab" and "c" it is the first 4 characters. It is cached until reset, and it throws
            // NullPointerException if no parse has ever assigned prefixName.
            prefix = rawValue.substring(0, prefixName.length() + prefixType.length() + 1);
        }
        return prefix;
    }


    public String getPrefixName() {
        return prefixName;
    }

    public String getPrefixType() {
        return prefixType;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getSessionValue() {
        return sessionValue;
    }
}
