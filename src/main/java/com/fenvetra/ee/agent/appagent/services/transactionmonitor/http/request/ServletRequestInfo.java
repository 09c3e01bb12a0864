/*
 * Carries one servlet request's data by adding a label to HttpRequestInfo: configure runs the base
 * initialize and then stores the label, getUrl returns it, and reset clears it together with the
 * base state. Target class details are read from the inherited targetObject, with an empty name or
 * this class as the fallback when it is null. toString puts the base description between a decoded
 * header line and a closing bracket.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

public class ServletRequestInfo extends HttpRequestInfo
{
    private String requestLabel;

    /**
     * Decoded once at class load with this class's own five-value key; unlike the other decoders,
     * no single-character adjustment is applied first.
     */
    private static final String HEADER_PREFIX = unmaskString("".toCharArray()).intern();

    /**
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInfo#initialize(java.lang.Object, java.lang.Object, java.lang.String)
     */
    public ServletRequestInfo configure(Object request, Object targetObject, String method, String requestLabel)
    {
        // Base state is set before the label, and returning this lets the call be chained.
        super.initialize(request, targetObject, method);

        this.requestLabel = requestLabel;
        return this;
    }

    @Override
    public void reset()
    {
        super.reset();
        // The base reset runs first; the label is then cleared so it never carries over into a
        // later configure.
        requestLabel = null;
    }

    @Override
    public String getUrl()
    {
        return requestLabel;
    }

    @Override
    public String getLabel()
    {
        return "";
    }

    @Override
    public String getTargetClassName()
    {
        // Yields an empty string rather than null when there is no target.
        return targetObject == null ? "" : targetObject.getClass().getName();
    }

    @Override
    public Class getTargetClass()
    {
        // Falls back to this class itself so callers always get a non-null Class.
        return targetObject == null ? ServletRequestInfo.class : targetObject.getClass();
    }

    /**
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInfo#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(HEADER_PREFIX);
        // The base description goes on its own line, between the header and the closing bracket.
        sb.append('\n').append(super.toString()).append('\n');
        sb.append(']');
        return sb.toString();
    }

    /*
     * Decodes a masked string constant.
     */
    private static String unmaskString(char[] chars)
    {
        int key;
        for (int i = 0, len = chars.length; i < len; i++) {
            // Same five-position key cycle as the other decoders, but with different key values,
            // so it only reverses literals masked for this class.
            key = (
                i % 5 == 0 ?
                    0x4b : i % 5 == 1 ?
                    0x57 : i % 5 == 2 ?
                    0x7b : i % 5 == 3 ?
                    0x44 :
                    0x26
            );
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
