/*
 * Copies data from an HTTP request into a snapshot Candidate as four string entries.
 * collectRequestData calls the four collectors in a fixed order; each builds a HashMap, formats it
 * with CollectionUtil.mapToString, and adds it under its own key from strings. Each collector
 * catches and logs its own failure, so one failing source does not stop the others, and an outer
 * Throwable catch guards the whole sequence. Every collector reads
 * ServletTransactionInterceptor.strictMode at its start, and when it is set each loop stops after
 * its first entry. The instance side only forwards configuration and installation to an
 * HttpRequestInstrumentation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInstrumentation;
import com.fenvetra.ee.agent.appagent.services.snapshot.Candidate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.CookieEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInfo;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class RequestDataCollector
{
    private static final Logger logger;
    /**
     * Indexes 1, 3, 5 and 9 are the Candidate data keys, 0, 2, 4 and 8 are warning messages, and 6
     * and 7 build the debug line.
     */
    private static final String[] strings;

    static {
        strings = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
        logger = Logger.getLogger(decode(""));
    }
    
    /**
     * Each collector instance owns its own instrumentation, which configure and initialize both
     * act on.
     */
    private final HttpRequestInstrumentation instrumentation = new HttpRequestInstrumentation();

    public void configure(ConfigData configData, IConfigManager configManager) {
        instrumentation.updateHeaderNames(configData, configManager);
    }

    public void initialize(InstrumentationContext context) {
        instrumentation.install(context);
    }

    /**
     * Static and independent of any instance, so it can run without configure or initialize having
     * been called.
     */
    public static void collectRequestData(final HttpRequestInfo providerInfo, final Candidate candidate) {
        try {
            collectParameters(providerInfo, candidate);
            collectAttributes(providerInfo, candidate);
            collectHeaders(providerInfo, candidate);
            collectCookies(providerInfo, candidate);
        }
        catch (Throwable ex) {
            RequestDataCollector.logger.warn(RequestDataCollector.strings[8], ex);
        }
    }
    
    private static void collectParameters(final HttpRequestInfo providerInfo, final Candidate candidate) {
        // Read once per call, so both loops below use the same setting.
        final boolean strict = ServletTransactionInterceptor.strictMode;
        try {
            // A HashMap keeps no insertion order, and a repeated key overwrites the earlier value.
            final Map<Object, Object> parameterMap = new HashMap<Object, Object>();
            Map map = null;
            final ThreadContext tc = TransactionMonitorService.getTransactionMonitor().getCurrentThreadContext();
            if (tc != null) {
                map = tc.getParameterMap();
            }
            if (providerInfo != null) {
                // A key with several values is stored as the single string from StringUtils.join.
                for (final String key : providerInfo.getNames()) {
                    final String[] vals = providerInfo.getValues(key);
                    // The guard avoids building the joined debug string when debug logging is off.
                    if (RequestDataCollector.logger.isDebugEnabled()) {
                        RequestDataCollector.logger.debug(String.valueOf(RequestDataCollector.strings[7]) + key + RequestDataCollector.strings[6] + StringUtils.join(vals));
                    }
                    parameterMap.put(key, StringUtils.join(vals));
                    if (strict) {
                        break;
                    }
                }
            }
            // The thread context's parameters are only used when no request info is available
            if (providerInfo == null || strict) {
                if (map != null && map.size() > 0) {
                    for (final Object key2 : map.keySet()) {
                        // The key is converted to a string before lookup, so the map is queried by
                        // that string form, and each value is cast to Object[] for formatting.
                        final String s = String.valueOf(key2);
                        parameterMap.put(s, CollectionUtil.arrayToString((Object[]) map.get(s)));
                        if (strict) {
                            break;
                        }
                    }
                }
            }
            // The entry is added even when the map is empty, so the key is present whenever no
            // exception occurs.
            candidate.addData(RequestDataCollector.strings[5], CollectionUtil.mapToString(parameterMap));
        }
        catch (Throwable ex) {
            RequestDataCollector.logger.warn(RequestDataCollector.strings[4], ex);
        }
    }
    
    private static void collectAttributes(final HttpRequestInfo providerInfo, final Candidate candidate) {
        final boolean strict = ServletTransactionInterceptor.strictMode;
        try {
            final Map<Object, Object> attrMap = new HashMap<Object, Object>();
            // A null providerInfo throws here, which is caught below, logged with strings[0], and
            // no entry is added.
            for (final String key : providerInfo.getCookieNames()) {
                // Each name from getCookieNames is mapped to the result of getParameter for that
                // name.
                attrMap.put(key, providerInfo.getParameter(key));
                if (strict) {
                    break;
                }
            }
            candidate.addData(RequestDataCollector.strings[1], CollectionUtil.mapToString(attrMap));
        }
        catch (Exception ex) {
            RequestDataCollector.logger.warn(RequestDataCollector.strings[0], ex);
        }
    }
    
    private static void collectHeaders(final HttpRequestInfo providerInfo, final Candidate candidate) {
        final boolean strict = ServletTransactionInterceptor.strictMode;
        try {
            final Map<Object, Object> headers = new HashMap<Object, Object>();
            final Enumeration<String> headerNames = (Enumeration<String>)providerInfo.getAllHeaderNames();
            // A null enumeration leaves the map empty, and the empty map is still added.
            if (headerNames != null) {
                while (headerNames.hasMoreElements()) {
                    final String key = headerNames.nextElement();
                    final String val = providerInfo.getCookieValue(key);
                    // Names whose value is null are left out of the map.
                    if (val != null) {
                        headers.put(key, val);
                    }
                    // In strict mode the loop stops after the first name even if its value was
                    // null, so the map can end up empty.
                    if (strict) {
                        break;
                    }
                }
            }
            candidate.addData(RequestDataCollector.strings[3], CollectionUtil.mapToString(headers));
        }
        catch (Exception ex) {
            RequestDataCollector.logger.warn(RequestDataCollector.strings[2], ex);
        }
    }
    
    private static void collectCookies(final HttpRequestInfo providerInfo, final Candidate candidate) {
        final boolean strict = ServletTransactionInterceptor.strictMode;
        try {
            final Map<Object, Object> cookieMap = new HashMap<Object, Object>();
            // Each CookieEntry contributes its name and value, and a repeated name keeps the last
            // value seen.
            for (final CookieEntry e : providerInfo.getHeaders()) {
                cookieMap.put(e.getName(), e.getValue());
                if (strict) {
                    break;
                }
            }
            candidate.addData(RequestDataCollector.strings[9], CollectionUtil.mapToString(cookieMap));
        }
        catch (Exception ex) {
            // Uses the same warning message as collectHeaders.
            RequestDataCollector.logger.warn(RequestDataCollector.strings[2], ex);
        }
    }
    
    // Decodes an obfuscated string constant
    private static String decode(final String arg) {
        // Five-step XOR cycle with its own values; a one-character input is first XORed with '='
        // and then with the index-0 value.
        final char[] array = arg.toCharArray();
        if (array.length == 1) {
            array[0] ^= '=';
        }
        for (int index = 0; index < array.length; ++index) {
            switch (index % 5) {
                case 0: {
                    array[index] ^= (char)127;
                    continue;
                }
                case 1: {
                    array[index] ^= (char)14;
                    continue;
                }
                case 2: {
                    array[index] ^= (char)105;
                    continue;
                }
                case 3: {
                    array[index] ^= (char)99;
                    continue;
                }
                default: {
                    array[index] ^= (char)61;
                    continue;
                }
            }
        }
        return new String(array).intern();
    }
}
