/*
 * Static support shared by transaction monitoring code. At class load it decodes its string
 * constants and groups some of them into arrays. It also registers ObjectDescriber instances by
 * fully qualified class name, with a default describer for any other class. Run-time state is a
 * per-thread active flag and a volatile global enabled switch. The helpers find an interceptor
 * handler by exact class, append name/value pairs from the report provider, and describe objects
 * read through reflection. Another helper logs the contents of a byte buffer read through
 * reflected field and method calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRegistration;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtil;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TransactionMonitorBase
{
    static final String agentClassPrefix;
    static final String proxyClassName;
    static final String proxyClassNameAlt;
    static final String configKey;
    static final String logKey;
    static final String valueKey;
    private static final String hiddenKeyName;
    /**
     * Built in the static initializer from three earlier single constants, so their order follows
     * the order of those constants in the array literal.
     */
    static final String[] keyList;
    static final String[] keyNames;
    static final String pathKey;
    static final String[] pathList;
    static final String headerKey;
    static final String tagKey;
    static final String typeKey;
    static final String queryKey;
    static final String urlKey;
    static final String schemeKey;
    static final String hostKey;
    static final String portKey;
    static final String userKey;
    static final String authKey;
    static final String agentKey;
    static final String accountKey;
    static final String sessionKey;
    static final String versionKey;
    static final String mapKey;
    static final String idKey;
    static final String cookieKey;
    static final String refererKey;
    static final String accessKey;
    static final String localeKey;
    static final String charsetKey;
    static final String regionKey;
    static final String dataKey;
    static final String methodKey;
    static final String nameKey;
    static final String statusKey;
    static final String mimeKey;
    static final String contentTypeKey;
    static final String timeoutKey;
    static final String sizeKey;
    static final String[] tokenList;
    public static final String defaultValue;
    static final String flagKey;
    static final String[] typeKeys;
    /**
     * Per-thread marker; markActive and markInactive change only the calling thread's value.
     */
    private static final ThreadLocal<Boolean> activeFlag;
    /**
     * Volatile so that a change made by one thread is seen by all others; it starts false.
     */
    static volatile boolean enabled;
    public static final String encoding;
    /**
     * Fallback used by describeWith for any class name that has no entry in describers.
     */
    private static final DefaultObjectDescriber defaultDescriber;
    /**
     * Keyed by exact runtime class name; a subclass of a registered type falls through to the
     * default describer.
     */
    private static final Map<String, ObjectDescriber> describers;
    static final int magicNumber = -1091568946;
    public static int counter;
    /**
     * Seven fragments: indices 3, 0, 1 and 2 serve logBufferContents, and 4, 5 and 6 serve
     * describeObject.
     */
    private static final String[] messages;
    
    static {
        // Every single constant is decoded before the arrays below use it; moving an array literal
        // above the assignment of one of its elements would not compile, because the fields are
        // final.
        accessKey = decryptString(toXorChars(""));
        headerKey = decryptString(toXorChars(""));
        proxyClassNameAlt = decryptString(toXorChars(""));
        configKey = decryptString(toXorChars(""));
        sizeKey = decryptString(toXorChars(""));
        schemeKey = decryptString(toXorChars(""));
        agentClassPrefix = decryptString(toXorChars(""));
        cookieKey = decryptString(toXorChars(""));
        mapKey = decryptString(toXorChars(""));
        refererKey = decryptString(toXorChars(""));
        accountKey = decryptString(toXorChars(""));
        userKey = decryptString(toXorChars(""));
        urlKey = decryptString(toXorChars(""));
        proxyClassName = decryptString(toXorChars(""));
        versionKey = decryptString(toXorChars(""));
        typeKey = decryptString(toXorChars(""));
        valueKey = decryptString(toXorChars(""));
        hiddenKeyName = decryptString(toXorChars(""));
        sessionKey = decryptString(toXorChars(""));
        defaultValue = decryptString(toXorChars(""));
        mimeKey = decryptString(toXorChars(""));
        hostKey = decryptString(toXorChars(""));
        charsetKey = decryptString(toXorChars(""));
        pathKey = decryptString(toXorChars(""));
        portKey = decryptString(toXorChars(""));
        agentKey = decryptString(toXorChars(""));
        logKey = decryptString(toXorChars(""));
        localeKey = decryptString(toXorChars(""));
        encoding = decryptString(toXorChars(""));
        queryKey = decryptString(toXorChars(""));
        statusKey = decryptString(toXorChars(""));
        tagKey = decryptString(toXorChars(""));
        flagKey = decryptString(toXorChars(""));
        authKey = decryptString(toXorChars(""));
        regionKey = decryptString(toXorChars(""));
        timeoutKey = decryptString(toXorChars(""));
        dataKey = decryptString(toXorChars(""));
        contentTypeKey = decryptString(toXorChars(""));
        nameKey = decryptString(toXorChars(""));
        methodKey = decryptString(toXorChars(""));
        idKey = decryptString(toXorChars(""));
        messages = new String[] { decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")) };
        keyNames = new String[] { TransactionMonitorBase.agentClassPrefix, TransactionMonitorBase.hiddenKeyName };
        keyList = new String[] { TransactionMonitorBase.configKey, TransactionMonitorBase.logKey, TransactionMonitorBase.valueKey };
        pathList = new String[] { TransactionMonitorBase.portKey };
        tokenList = new String[] { TransactionMonitorBase.schemeKey };
        typeKeys = new String[] { TransactionMonitorBase.typeKey };
        TransactionMonitorBase.enabled = false;
        // The thread-local is created after the constants; its starting value comes from
        // ActiveFlagThreadLocal.
        activeFlag = new ActiveFlagThreadLocal();
        defaultDescriber = new DefaultObjectDescriber(null);
        (describers = new HashMap<String, ObjectDescriber>()).put(InetSocketAddress.class.getName(), new InetSocketAddressDescriber(null));
        TransactionMonitorBase.describers.put(decryptString(toXorChars("")), new MappedTypeDescriber(null));
        TransactionMonitorBase.describers.put(decryptString(toXorChars("")), new AlternateTypeDescriber(null));
    }
    
    /**
     * Walks the registrations of the interceptor set at classIndex in array order and returns the
     * first handler whose class equals clazz exactly; it returns null when none matches.
     */
    static InterceptorHandler findHandler(final int classIndex, final Class clazz) {
        final int debugCounter = TransactionMonitorBase.counter;
        final InterceptorRegistration[] registrations = ComponentIdentity.getInstance().getBciEngine().getInterceptorManager().getInterceptorSet(classIndex).getRegistrations();
        for (int count = registrations.length, j = 0; j < count; ++j) {
            final InterceptorHandler ih = registrations[j].getHandler();
            // Exact class equality means a handler of a subclass of clazz is not returned.
            if (ih.getClass().equals(clazz)) {
                return ih;
            }
            if (debugCounter != 0) {
                break;
            }
        }
        return null;
    }
    
    /**
     * Affects only the current thread; other threads keep their own values.
     */
    static void markActive() {
        TransactionMonitorBase.activeFlag.set(Boolean.TRUE);
    }
    
    static void markInactive() {
        TransactionMonitorBase.activeFlag.set(Boolean.FALSE);
    }
    
    /**
     * Unboxes the current thread's stored value.
     */
    static boolean isActive() {
        return TransactionMonitorBase.activeFlag.get();
    }
    
    static boolean isEnabled() {
        return TransactionMonitorBase.enabled;
    }
    
    /**
     * Compares the runtime class name with two constants; a null target throws
     * NullPointerException at getClass.
     */
    public static boolean isProxyObject(final Object target) {
        return target.getClass().getName().equals(TransactionMonitorBase.proxyClassNameAlt) || target.getClass().getName().equals(TransactionMonitorBase.proxyClassName);
    }
    
    /**
     * Appends to the caller's list and adds nothing when there is no report provider; keys and
     * values must be Strings or the casts fail.
     */
    static void appendNameValuePairs(final List<NameValuePair> report) {
        final int debugCounter = TransactionMonitorBase.counter;
        final IReportHelper rh = (IReportHelper)ComponentIdentity.getInstance().getReportProvider();
        if (rh != null) {
            final Map<?, ?> nv = rh.getNameValues();
            for (final Map.Entry nvPair : nv.entrySet()) {
                report.add(new NameValuePair((String)nvPair.getKey(), (String)nvPair.getValue()));
                if (debugCounter != 0) {
                    break;
                }
            }
        }
    }
    
    /**
     * Reads the field named by messages[4] from obj through reflection and describes that value;
     * on a reflection failure it returns defaultValue.
     */
    static String describeObject(final Object obj, final boolean descend, final Logger log, final Map<String, String> cache) {
        String result = TransactionMonitorBase.defaultValue;
        try {
            final Object er = ReflectionUtil.getFieldValue(obj, TransactionMonitorBase.messages[4]);
            result = describeWith(er, cache, descend, log);
        }
        catch (final ReflectionException2 re) {
            // Suppressed reflection failures are dropped silently; others get an error line plus a
            // debug line carrying the full exception.
            if (!re.isSuppressed()) {
                log.error(TransactionMonitorBase.messages[6] + re);
                log.debug(TransactionMonitorBase.messages[5], re);
            }
        }
        return result;
    }
    
    /**
     * The lookup uses obj's runtime class name, so obj must not be null; the cache, descend flag
     * and logger are passed unchanged to the chosen describer.
     */
    public static String describeWith(final Object obj, final Map<String, String> cache, final boolean descend, final Logger log) {
        ObjectDescriber describer = TransactionMonitorBase.describers.get(obj.getClass().getName());
        if (describer == null) {
            describer = TransactionMonitorBase.defaultDescriber;
        }
        return describer.describe(obj, cache, descend, log);
    }
    
    /**
     * Reads a length field, copies that many bytes out through a reflected method, decodes them
     * with the encoding constant and logs the text at debug level; any failure, including a wrong
     * field type or an unknown encoding, becomes one error log entry.
     */
    static void logBufferContents(final Logger log, final Object dataBuffer) {
        try {
            final int bufferLength = (int)ReflectionUtil.getFieldValue(dataBuffer, TransactionMonitorBase.messages[3]);
            // Worked example: a length of 10 allocates 11 bytes and passes 0, the array, 0 and 9
            // to the reflected method.
            final byte[] bytes = new byte[bufferLength + 1];
            ReflectionUtil.invokeMethod(dataBuffer, TransactionMonitorBase.messages[0], new Class[] { Integer.TYPE, bytes.getClass(), Integer.TYPE, Integer.TYPE }, new Object[] { Integer.valueOf(0), bytes, Integer.valueOf(0), Integer.valueOf(bufferLength - 1) });
            final String requestContent = new String(bytes, TransactionMonitorBase.encoding);
            log.debug(TransactionMonitorBase.messages[1] + requestContent);
        }
        catch (final Exception e) {
            log.error(TransactionMonitorBase.messages[2], e);
        }
    }
    
    // Single-character constants get an extra XOR on their only char before decoding.
    private static char[] toXorChars(final String orig) {
        // toCharArray returns a new array, so decryptString changes a copy and not the literal.
        final char[] barr = orig.toCharArray();
        if (barr.length == 1) {
            // A single character is XORed twice, with 0x29 here and 127 in decryptString; together
            // these flip it by 41 ^ 127 = 86.
            barr[0] ^= 0x29;
        }
        return barr;
    }
    
    // Decodes a string constant XOR-ed with a repeating five-value key.
    private static String decryptString(char[] barr) {
        // Each position is XORed with the key chosen by index % 5; for example, index 6 gives 1
        // and therefore 21.
        for (int valueLength = barr.length, index = 0; valueLength > index; ++index) {
            final int original = barr[index];
            int value = 0;
            switch (index % 5) {
                case 0: {
                    value = 127;
                    break;
                }
                case 1: {
                    value = 21;
                    break;
                }
                case 2: {
                    value = 71;
                    break;
                }
                case 3: {
                    value = 54;
                    break;
                }
                default: {
                    value = 41;
                    break;
                }
            }
            barr[index] = (char)(original ^ value);
        }
        // The result is interned, so constants with equal decoded text share one instance.
        return new String(barr).intern();
    }
}
