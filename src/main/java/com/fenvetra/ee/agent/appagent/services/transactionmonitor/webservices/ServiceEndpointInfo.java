/*
 * Reads four strings about a request container once, at construction, and keeps them in final
 * fields. These are a class name resolved reflectively, the part of that name after the last
 * separator, a request URI and a host name. Each read goes through ReflectionHelper, using a
 * field-name list from the static arrays. A ReflectionException2 is logged at debug level and
 * becomes an empty string, so a reflective failure never aborts construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.agent.util.reflect.ReflectUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public final class ServiceEndpointInfo implements ServiceEndpoint {

    private static final Logger logger = Logger.getLogger(decodeXorChars(toXorChars("")));


    private static final String messages[] = new String[] {decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars(""))};
    private static final String[] hostFieldNames = new String[] {decodeXorChars(toXorChars("")), decodeXorChars(toXorChars(""))};
    private static final String[] uriFieldNames = new String[] {decodeXorChars(toXorChars ("")), decodeXorChars(toXorChars(""))};
    private static final String[] ownerFieldNames = new String[] {decodeXorChars(toXorChars(""))};

    private final String className;
    private final String simpleName;
    private final String requestUri;
    private final String hostName;

    public ServiceEndpointInfo(final Object requestContainer) {
        super();
        boolean state = EndpointFlag.state;
        // simpleName is derived from className, so resolveClassName must run before stripPackage.
        className = resolveClassName(requestContainer);
        simpleName = stripPackage(className);
        requestUri = readRequestUri(requestContainer);
        hostName = readHostName(requestContainer);
        if (state) {
            AFastMethodInterceptor.flag = !AFastMethodInterceptor.flag;
        }
    }

    public String getSimpleName() {
        return simpleName;
    }

    @Override
    public String getClassName() {
        return className;
    }

    public String getRequestUri() {
        return requestUri;
    }

    public String getHostName() {
        return hostName;
    }

    /**
     * Returns the text after the last occurrence of the separator, or "" for a null or empty name.
     * If the computed start lies past the end, substring throws IndexOutOfBoundsException, which
     * is logged and also yields "".
     */
    private String stripPackage(final String name) {
        if(StringUtils.isEmpty(name))return "";
        try {
            final int start = name.lastIndexOf("") + 1;
            return name.substring(start,name.length());
        } catch (final IndexOutOfBoundsException e ) {
            if (logger.isDebugEnabled()) logger.debug(messages[2], e);
            return "";
        }
    }

    /**
     * ReflectionHelper.getValue is tried with the names in uriFieldNames. Only
     * ReflectionException2 is mapped to ""; a null value found by reflection passes through the
     * cast and is returned as null.
     */
    private String readRequestUri(final Object requestContainer) {
        try {
            return (String)ReflectionHelper.getValue(requestContainer, uriFieldNames);
        } catch (ReflectionException2 reflectionException) {
            if (logger.isDebugEnabled())
                logger.debug(messages[4], reflectionException);
            return "";
        }
    }

    /**
     * Same pattern as readRequestUri, using hostFieldNames and messages[3] instead.
     */
    private String readHostName(final Object requestContainer) {
        try {
            return (String)ReflectionHelper.getValue(requestContainer, hostFieldNames);
        } catch (ReflectionException2 reflectionException) {
            if (logger.isDebugEnabled())
                logger.debug(messages[3], reflectionException);
            return "";
        }
    }

    /**
     * First reads the string chain straight from the container. If that gives null, it calls the
     * method named by messages[1] with ReflectUtil.ARG_TYPES and ownerFieldNames and reads the
     * chain from that method's result. It is static, so callers can resolve a name without
     * building an instance.
     */
    public static String resolveClassName(final Object requestContainer) {
        String ownerName = ReflectiveInvoker.readStringChain(requestContainer);
        if(ownerName == null) {
            try {
                final Object owner = ReflectionHelper.invokeMethodChecked(requestContainer, messages[1], ReflectUtil.ARG_TYPES, ownerFieldNames);
                ownerName = ReflectiveInvoker.readStringChain(owner);
            } catch (ReflectionException2 reflectionException) {
                if (logger.isDebugEnabled())
                    logger.debug(messages[0], reflectionException);
            }
        }
        // A null from both lookups becomes "", so getClassName and stripPackage never receive null
        // from here.
        if(ownerName == null)ownerName = "";
        return ownerName;
    }

    // XOR-decodes an obfuscated string literal
    private static char[] toXorChars(String literal) {
        char[] chars = literal.toCharArray();
        // A one-char literal gets an extra XOR with a fixed char before the keyed pass; longer
        // literals are returned unchanged.
        if (chars.length == 1) chars[0] = (char) (chars[0] ^ 'n');
        return chars;
    }

    private static String decodeXorChars(char[] chars) {
        char[] xorKey = new char[] {'w', 30, 'A', 5, 'n'};
        // Each char is XORed with the key entry at i modulo the key length, in place, and the
        // result is interned.
        for (int i = 0, l = chars.length, j = xorKey.length; i < l; i++)
            chars[i] = (char) (chars[i] ^ xorKey[i % j]);
        return new String(chars).intern();
    }
}
