/*
 * Static reflective accessors that pull request and response details out of objects handled only
 * through reflection, by calling methods and reading fields whose names are held in
 * encodedStrings. Request accessors first call encodedStrings[5] on the given object to reach an
 * inner request, then read its URL, address, method, headers or query, and buildRequestInfo
 * combines these into an HttpExitCall. A second group works on entries reached through
 * encodedStrings[9]: findMatchedValue searches them with a PatternMatcher and returns the matched
 * entry's value. injectValue uses that search to append a new entry only when no matching one
 * exists.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.CookieEntry;
import com.fenvetra.ee.agent.util.reflect.ReflectUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TransactionMonitorHelper {
    private static final Logger LOG;
    private static final String hookClassName;
    private static final String headerKeyName;
    public static final String pageKeyName;
    private static final String[] encodedStrings;
    public static final AgentRuntimeSettings nullValueHandler;
    /**
     * Matcher for the entry name encodedStrings[8], built once and shared by getMatchedValue and
     * through it by the duplicate check in injectValue.
     */
    private static final PatternMatcher logKeyMatcher;
    private static final ServiceInterceptor<Object, String> nameCollector;
    private static final ServiceInterceptor<Object, CookieEntry> requestCollector;
    /**
     * Read by buildRequestInfo and incremented by getHeaderNames when
     * AFastMethodInterceptor.stateFlag is set.
     */
    public static int callDepth;

    /**
     * Adds one entry carrying value to the collection returned by method encodedStrings[9], unless
     * an entry matching logKeyMatcher already exists, so repeated calls do not stack duplicates;
     * any Throwable, including a missing class, is logged and swallowed.
     */
    protected static void injectValue(Logger logger, Object object, String value) {
        try {
            Object names = ReflectionHelper.callMethod(logger, object, encodedStrings[9]);
            String matched = TransactionMonitorHelper.getMatchedValue(logger, object);
            if (matched != null) {
                logger.debug(encodedStrings[10]);
                return;
            }
            // The new entry's key is encodedStrings[8], the same name logKeyMatcher searches for,
            // which lets the check above find it on the next call.
            ObjectArrayConverter.append(logger, names, TransactionMonitorHelper.invokeStaticFactory(value, encodedStrings[8]));
        } catch (Throwable throwable) {
            logger.error(encodedStrings[7], throwable);
        }
    }

    /**
     * Loads hookClassName through the thread's context class loader and calls its two-String
     * constructor with methodName first and className second, so the call in injectValue builds
     * the entry from (encodedStrings[8], value).
     */
    protected static Object invokeStaticFactory(String className, String methodName) throws ClassNotFoundException, ReflectionException2 {
        boolean bl = false;
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // Passing false defers the class's static initialization until the constructor call below
        // triggers it.
        Class<?> keyClazz = Class.forName(hookClassName, bl, classLoader);
        return ReflectionHelper.instantiateWithArgs(keyClazz, ReflectUtil.DOUBLE_STRING_TYPES, new Object[]{methodName, className});
    }

    protected static String getRequestHost(Logger logger, Object object) {
        Object request = ReflectionHelper.callMethod(logger, object, encodedStrings[5]);
        // String.valueOf turns a null result into the text "null" instead of returning null.
        return String.valueOf(ReflectionHelper.callMethod(logger, request, encodedStrings[6]));
    }

    protected static String getRequestMethod(Logger logger, Object object) {
        return String.valueOf(ReflectionHelper.callMethod(logger, object, encodedStrings[5]));
    }

    /**
     * Builds the exit-call record from the inner request: URL from encodedStrings[22] with
     * encodedStrings[21] used when it is null or empty, host and port from the address object with
     * their defaults, and the method text from encodedStrings[11].
     */
    public static HttpExitCall buildRequestInfo(Logger logger, Object object) {
        int depth = callDepth;
        Object request = ReflectionHelper.callMethod(logger, object, encodedStrings[5]);
        String requestUrl = TransactionMonitorHelper.readStringField(logger, request, encodedStrings[22]);
        if (StringUtils.isEmpty(requestUrl))
            requestUrl = encodedStrings[21];
        // A null address is only logged; readNameOrDefault and readPortOrDefault are still called
        // with it.
        Object address = ReflectionHelper.callMethod(logger, request, encodedStrings[14]);
        if (address == null) {
            logger.debug(encodedStrings[13]);
        }
        String urlService = TransactionMonitorHelper.readNameOrDefault(logger, address);
        int port = TransactionMonitorHelper.readPortOrDefault(logger, address);
        // The identifier concatenates a prefix, host, port and the request's toString; host "h",
        // port 8080 and request text "r" give the prefix followed by "h8080r", and a missing port
        // gives "h-1r".
        String objectId = encodedStrings[21] + urlService + "" + port + request.toString();
        Object httpMethod = ReflectionHelper.callMethod(logger, request, encodedStrings[11]);
        HttpExitCall httpExitCall = new HttpExitCall(requestUrl, urlService, port, objectId, String.valueOf(httpMethod));
        if (depth != 0) {
            AFastMethodInterceptor.stateFlag = !AFastMethodInterceptor.stateFlag;
        }
        return httpExitCall;
    }

    protected static String getRequestUri(Logger logger, Object object) {
        Object request = ReflectionHelper.callMethod(logger, object, encodedStrings[5]);
        Object nameOrDefault = ReflectionHelper.callMethod(logger, request, encodedStrings[14]);
        if (nameOrDefault == null) {
            logger.debug(encodedStrings[13]);
        }
        return TransactionMonitorHelper.readNameOrDefault(logger, nameOrDefault);
    }

    protected static int getRequestPort(Logger logger, Object object) {
        Object request = ReflectionHelper.callMethod(logger, object, encodedStrings[5]);
        Object port = ReflectionHelper.callMethod(logger, request, encodedStrings[14]);
        if (port == null) {
            logger.debug(encodedStrings[13]);
        }
        return TransactionMonitorHelper.readPortOrDefault(logger, port);
    }

    protected static int getContentLength(Logger logger, Object object) {
        // The entry named pageKeyName is looked up as text and parsed, with 0 given to
        // StringUtils.getInt as the default.
        String content = TransactionMonitorHelper.getFieldValue(logger, object, pageKeyName);
        return StringUtils.getInt(content, 0);
    }

    protected static String getRequestQuery(Logger logger, Object object) {
        Object request = ReflectionHelper.callMethod(logger, object, encodedStrings[5]);
        return String.valueOf(ReflectionHelper.callMethod(logger, request, encodedStrings[11]));
    }

    /**
     * Looks up header values by name through method encodedStrings[18]; a non-ignorable reflection
     * failure returns null, while an ignorable one leaves header null and still passes it to
     * ObjectArrayConverter.toArray.
     */
    protected static String[] getHeaderValues(Logger logger, Object object, String query) {
        Object request = ReflectionHelper.callMethod(logger, object, encodedStrings[5]);
        Object headers = ReflectionHelper.callMethod(logger, request, encodedStrings[11]);
        Class<?>[] arrclass = ReflectUtil.SINGLE_STRING_TYPES;
        Object[] arrobject = new Object[]{query};
        Object header = null;
        try {
            header = ReflectionHelper.invokeWithArgs(headers, encodedStrings[18], arrclass, arrobject);
        } catch (ReflectionException2 e) {
            if (!e.isIgnorable()) {
                logger.error(encodedStrings[17], e);
                return null;
            }
        }
        return ObjectArrayConverter.toArray(logger, header, String.class);
    }

    /**
     * Header names come back as a typed array and are copied into a HashSet, so a name that
     * appears twice is returned once.
     */
    protected static Set<String> getHeaderNames(Logger logger, Object object) {
        int n = callDepth;
        Object request = ReflectionHelper.callMethod(logger, object, encodedStrings[5]);
        Object headers = ReflectionHelper.callMethod(logger, request, encodedStrings[11]);
        Object headerNameValues = ReflectionHelper.callMethod(logger, headers, encodedStrings[20]);
        Object array = ArrayConverter.toTypedArray(logger, headerNameValues, String.class);
        List<String> headerNames = Arrays.asList((String[])array);
        HashSet<String> names = new HashSet<String>(headerNames);
        if (AFastMethodInterceptor.stateFlag) {
            callDepth = ++n;
        }
        return names;
    }

    /**
     * Two-step read: method encodedStrings[4] on the given object, then encodedStrings[3] on its
     * result; a null at either step returns the default encodedStrings[1] after a debug log.
     */
    private static String readNameOrDefault(Logger logger, Object request) {
        Object addr = ReflectionHelper.callMethod(logger, request, encodedStrings[4]);
        if (addr == null) {
            logger.debug(encodedStrings[0]);
            return encodedStrings[1];
        }
        // The cast requires the call to return a String or null; any other type throws
        // ClassCastException out of this method.
        String host = (String) ReflectionHelper.callMethod(logger, addr, encodedStrings[3]);
        if (host == null) {
            logger.debug(encodedStrings[2]);
            return encodedStrings[1];
        }
        return host;
    }

    private static int readPortOrDefault(Logger logger, Object host) {
        Object address = ReflectionHelper.callMethod(logger, host, encodedStrings[15]);
        if (address == null) {
            logger.debug(encodedStrings[16]);
            // -1 is the port reported when the address yields nothing.
            return -1;
        }
        // A non-null result must be an Integer; otherwise the cast throws ClassCastException to
        // the caller.
        return ((Integer)address).intValue();
    }

    public static String getRequestTarget(Logger logger, Object object) {
        Object request = ReflectionHelper.callMethod(logger, object, encodedStrings[5]);
        return TransactionMonitorHelper.readStringField(logger, request, encodedStrings[22]);
    }

    protected static Object extractSecondArg(Logger logger, Object[] args) {
        // Callers must pass at least two arguments, since args[1] is read without the length check
        // that extractFirstArg performs.
        return ReflectionHelper.callMethod(logger, args[1], encodedStrings[12]);
    }

    protected static Object extractFirstArg(Logger logger, Object[] args) {
        if (args == null || args.length < 1) {
            logger.debug(encodedStrings[23]);
            return null;
        }
        return args[0];
    }

    protected static String getMatchedValue(Logger logger, Object object) {
        return TransactionMonitorHelper.findMatchedValue(logger, object, logKeyMatcher);
    }

    protected static String getFieldValue(Logger logger, Object object, String key) {
        // Builds a fresh PatternMatcher on each call, unlike getMatchedValue, which reuses the
        // shared logKeyMatcher.
        PatternMatcher matcher = new PatternMatcher(key);
        return TransactionMonitorHelper.findMatchedValue(logger, object, matcher);
    }

    protected static List<String> getNames(Logger logger, Object object) {
        // Reads encodedStrings[9] as a field here, while injectValue reaches the same name through
        // a method call.
        Object header = ReflectionHelper.readField(logger, object, encodedStrings[9]);
        return ObjectArrayConverter.collect(logger, header, nameCollector);
    }

    protected static List<CookieEntry> getRequestList(Logger logger, Object object) {
        Object set = ReflectionHelper.callMethod(logger, object, encodedStrings[24]);
        // requestCollector maps each element of the collection from method encodedStrings[24] to a
        // CookieEntry.
        return ObjectArrayConverter.collect(logger, set, requestCollector);
    }

    /**
     * Searches the entries read from field encodedStrings[9] with the given matcher and returns
     * the matched entry's encodedStrings[25] value, or null when nothing matches, logging the
     * matcher's text form at debug level.
     */
    private static String findMatchedValue(Logger logger, Object object, PatternMatcher patternMatcher) {
        Object entries = ReflectionHelper.readField(logger, object, encodedStrings[9]);
        Object object2 = ObjectArrayConverter.findMatch(logger, entries, patternMatcher);
        if (object2 == null) {
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[26] + String.valueOf(patternMatcher));
            }
            return null;
        }
        return TransactionMonitorHelper.readStringField(logger, object2, encodedStrings[25]);
    }

    protected static String getStatusText(Logger logger, Object object) {
        return String.valueOf(ReflectionHelper.callMethod(logger, object, encodedStrings[19]));
    }

    private static String readStringField(Logger logger, Object object, String key) {
        // Calls a no-argument method named key rather than reading a field, and the cast requires
        // a String or null result.
        return (String) ReflectionHelper.callMethod(logger, object, key);
    }

    static Logger getLogger() {
        return LOG;
    }

    static String readStringFieldOf(Logger logger, Object object, String fieldName) {
        return TransactionMonitorHelper.readStringField(logger, object, fieldName);
    }

    private static char[] toEncodedChars(String str) {
        char[] chars = str.toCharArray();
        // Only single-character input gets an extra XOR with 100 ahead of decodeChars; longer
        // strings pass through unchanged.
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 100);
        }
        return chars;
    }

    // XOR-decodes an obfuscated string constant with a repeating five-value key
    private static String decodeChars(char[] charArray) {
        int length = charArray.length;
        for (int i = 0; i < length; ++i) {
            int n;
            switch (i % 5) {
                case 0: {
                    n = 29;
                    break;
                }
                case 1: {
                    n = 23;
                    break;
                }
                case 2: {
                    n = 55;
                    break;
                }
                case 3: {
                    n = 63;
                    break;
                }
                default: {
                    n = 100;
                    break;
                }
            }
            charArray[i] = (char)(charArray[i] ^ n);
        }
        return new String(charArray).intern();
    }

    static {
        // The three named constants and all twenty-seven slots are decoded and interned before
        // encodedStrings is assigned, and logKeyMatcher is built after that assignment because it
        // reads encodedStrings[8].
        String[] stringArray = new String[27];
        hookClassName = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        pageKeyName = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        headerKeyName = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        stringArray[0] = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        stringArray[1] = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        stringArray[2] = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        stringArray[3] = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        stringArray[4] = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        stringArray[5] = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        stringArray[6] = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        stringArray[7] = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        stringArray[8] = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        stringArray[9] = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        stringArray[10] = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        stringArray[11] = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        stringArray[12] = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        stringArray[13] = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        stringArray[14] = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        stringArray[15] = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        stringArray[16] = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        stringArray[17] = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        stringArray[18] = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        stringArray[19] = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        stringArray[20] = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        stringArray[21] = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        stringArray[22] = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        stringArray[23] = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        stringArray[24] = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        stringArray[25] = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        stringArray[26] = TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars(""));
        encodedStrings = stringArray;
        LOG = Logger.getLogger(TransactionMonitorHelper.decodeChars(TransactionMonitorHelper.toEncodedChars("")));
        nullValueHandler = new NullValueHandler();
        logKeyMatcher = new PatternMatcher(encodedStrings[8]);
        nameCollector = new NameCollector();
        requestCollector = new RequestCollector();
    }
}
