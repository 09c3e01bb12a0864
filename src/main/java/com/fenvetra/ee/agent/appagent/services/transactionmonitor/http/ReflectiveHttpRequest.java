/*
 * Presents a reflectively reached connection/request pair as an HttpRequestWrapper. setTarget
 * stores both objects and reads the raw URL string through the URL object taken from the
 * connection. The URL object, URI, header map and path are then fetched lazily on first use and
 * cached in fields. Reflection failures are logged at debug level and leave the cached value null,
 * empty or defaulted. reset clears every cache, so the instance can be pointed at another target.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ReflectiveRequestAccessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestWrapper;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReflectiveHttpRequest extends HttpRequestWrapper
{
    private static final Logger LOGGER;
    private static final URI DEFAULT_URI;
    private Object connection;
    private Object request;
    /**
     * Stays null when the lookup fails, so each later resolveUrlObject call tries the lookup
     * again.
     */
    private Object urlObject;
    /**
     * Never null once getUri has run, because a failed or null lookup falls back to DEFAULT_URI.
     */
    private URI uri;
    private String rawUrl;
    private String path;
    private Map<String, String> headers;
    private static final String[] ENCODED_STRINGS;
    
    /**
     * Call reset before switching targets. resolveUrlObject, getUri and getHeaders return their
     * cached values, so without reset they would keep the previous target's results. If the URL
     * read fails, rawUrl keeps its old value.
     */
    public void setTarget(final Object connection, final Object request) {
        this.connection = connection;
        this.request = request;
        try {
            this.rawUrl = (String)ReflectionHelper.invokeNoArgMethod(this.resolveUrlObject(), ReflectiveHttpRequest.ENCODED_STRINGS[0]);
        }
        catch (ReflectionException2 reflectionException2) {
            if (ReflectiveHttpRequest.LOGGER.isDebugEnabled()) {
                ReflectiveHttpRequest.LOGGER.debug(ReflectiveHttpRequest.ENCODED_STRINGS[1], reflectionException2);
            }
        }
    }
    
    @Override
    public void reset() {
        final boolean suspended = MuleHTTPServerCorrelationInterceptor.correlationSuspended;
        this.connection = null;
        this.request = null;
        this.urlObject = null;
        this.uri = null;
        this.headers = null;
        this.rawUrl = null;
        this.path = null;
        // super.reset() runs after this class's fields are cleared.
        super.reset();
        if (suspended) {
            AFastMethodInterceptor.controlFlag = !AFastMethodInterceptor.controlFlag;
        }
    }
    
    private Object resolveUrlObject() {
        if (this.urlObject == null) {
            try {
                this.urlObject = ReflectionHelper.invokeNoArgMethod(this.connection, ReflectiveHttpRequest.ENCODED_STRINGS[3]);
            }
            catch (ReflectionException2 reflectionException2) {
                if (ReflectiveHttpRequest.LOGGER.isDebugEnabled()) {
                    ReflectiveHttpRequest.LOGGER.debug(ReflectiveHttpRequest.ENCODED_STRINGS[2], reflectionException2);
                }
            }
        }
        return this.urlObject;
    }
    
    /**
     * Reads the URI through a ReflectionHelper path expression on the request. Because of the
     * DEFAULT_URI fallback, getHost and getPort always have a URI to query.
     */
    private URI getUri() {
        if (this.uri == null) {
            try {
                this.uri = (URI)ReflectionHelper.getPathValue(this.request, ReflectiveHttpRequest.ENCODED_STRINGS[11]);
            }
            catch (ReflectionException2 reflectionException2) {
                if (ReflectiveHttpRequest.LOGGER.isDebugEnabled()) {
                    ReflectiveHttpRequest.LOGGER.debug(ReflectiveHttpRequest.ENCODED_STRINGS[10], reflectionException2);
                }
            }
            if (this.uri == null) {
                this.uri = ReflectiveHttpRequest.DEFAULT_URI;
            }
        }
        return this.uri;
    }
    
    /**
     * Builds the map once from the entry array returned by the connection, putting each entry's
     * name and value. When two entries share a name, the later one wins through HashMap.put. A
     * null or non-array result leaves an empty map. A failure partway through keeps whatever
     * entries were already added, and that map stays cached.
     */
    private Map<String, String> getHeaders() {
        final boolean suspended = MuleHTTPServerCorrelationInterceptor.correlationSuspended;
        if (this.headers == null) {
            this.headers = new HashMap<String, String>();
            try {
                final Object entries = ReflectionHelper.invokeNoArgMethod(this.connection, ReflectiveHttpRequest.ENCODED_STRINGS[5]);
                // instanceof is already false for null, so the array check alone decides.
                if (entries != null && entries instanceof Object[]) {
                    final Object[] entryArray = (Object[])entries;
                    for (int index = 0; index < entryArray.length; ++index) {
                        this.headers.put((String)ReflectionHelper.invokeNoArgMethod(entryArray[index], ReflectiveHttpRequest.ENCODED_STRINGS[7]), (String)ReflectionHelper.invokeNoArgMethod(entryArray[index], ReflectiveHttpRequest.ENCODED_STRINGS[4]));
                        if (suspended) {
                            break;
                        }
                    }
                }
            }
            catch (ReflectionException2 reflectionException2) {
                if (ReflectiveHttpRequest.LOGGER.isDebugEnabled()) {
                    ReflectiveHttpRequest.LOGGER.debug(ReflectiveHttpRequest.ENCODED_STRINGS[6]);
                }
            }
        }
        return this.headers;
    }
    
    @Override
    public String getSimpleName() {
        // Returns an empty string, not null, when no request is set.
        if (this.request != null) {
            return ReflectiveRequestAccessor.getInstance().getSimpleClassName(this.request);
        }
        return "";
    }
    
    @Override
    public String getClassName() {
        if (this.request != null) {
            return ReflectiveRequestAccessor.getInstance().getClassName(this.request);
        }
        return "";
    }
    
    /**
     * Not cached: every call repeats the reflective lookup and returns null on failure.
     */
    @Override
    public String getFile() {
        try {
            return (String)ReflectionHelper.invokeNoArgMethod(this.resolveUrlObject(), ReflectiveHttpRequest.ENCODED_STRINGS[9]);
        }
        catch (ReflectionException2 reflectionException2) {
            if (ReflectiveHttpRequest.LOGGER.isDebugEnabled()) {
                ReflectiveHttpRequest.LOGGER.debug(ReflectiveHttpRequest.ENCODED_STRINGS[8], reflectionException2);
            }
            return null;
        }
    }
    
    @Override
    public String getPath() {
        // Computed once from rawUrl. The '?' must be at index 1 or later. For example, "/a?b=1"
        // gives index 2 and the path "/a", while "?b=1" gives index 0 and the whole string is
        // kept. If rawUrl is null, the method returns the current path, which is null after reset.
        if (this.rawUrl != null && this.path == null) {
            // strip the query string after '?'
            final int queryIndex = this.rawUrl.indexOf(63);
            if (queryIndex > 0) {
                this.path = this.rawUrl.substring(0, queryIndex);
                if (MuleHTTPServerCorrelationInterceptor.correlationSuspended) {
                    this.path = this.rawUrl;
                }
            }
            else {
                this.path = this.rawUrl;
            }
        }
        return this.path;
    }
    
    @Override
    public String getRequestPath() {
        return this.getPath();
    }
    
    @Override
    public String getHost() {
        return this.getUri().getHost();
    }
    
    @Override
    public int getPort() {
        // Follows java.net.URI, so this is -1 when the URI has no explicit port.
        return this.getUri().getPort();
    }
    
    @Override
    public String getHeader(final String name) {
        return this.getHeaders().get(name);
    }
    
    @Override
    public List<String> getHeaderNames() {
        // Returns a copy, so callers cannot change the cached map. The order follows HashMap
        // iteration and is unspecified.
        return new ArrayList<String>(this.getHeaders().keySet());
    }
    
    /**
     * Only a one-character string is XORed with 44 before decodeString runs.
     */
    private static char[] decodeChars(final String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            charArray[0] ^= 44;
        }
        return charArray;
    }
    
    /**
     * The XOR key depends on the index modulo 5. For example, index 4 gives 4 % 5 = 4, so the
     * default ',' key is used. The result is interned.
     */
    private static String decodeString(final char[] array) {
        for (int i = 0, length = array.length; i < length; ++i) {
            final char[] array2 = array;
            final int n = i;
            char c;
            switch (i % 5) {
                case 0: {
                    c = '\u0076';
                    break;
                }
                case 1: {
                    c = '\"';
                    break;
                }
                case 2: {
                    c = 'E';
                    break;
                }
                case 3: {
                    c = 'p';
                    break;
                }
                default: {
                    c = ',';
                    break;
                }
            }
            array2[n] ^= c;
        }
        return new String(array).intern();
    }
    
    static {
        LOGGER = Logger.getLogger(decodeString(decodeChars("")));
        DEFAULT_URI = URI.create(decodeString(decodeChars("")));
        ENCODED_STRINGS = new String[] { decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };
    }
}
