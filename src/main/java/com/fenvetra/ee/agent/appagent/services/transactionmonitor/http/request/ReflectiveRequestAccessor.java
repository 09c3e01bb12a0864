/*
 * Reads request data from objects whose types are known only at runtime, calling their methods by
 * name through ReflectionHelper rather than compiling against a request API. Member names, log
 * texts and the logger name are built once in the static initializer by decodeChars and then
 * decodeString, and kept in static fields the accessors read. Most accessors invoke, cast, and on
 * a ReflectionAccessException log unless it is silent, then return a neutral value such as an
 * empty string, zero, null or what was gathered so far. Display names are cached per class name,
 * and HttpRequestInfo.debugSwitch changes several results. Methods near the end mostly delegate to
 * earlier ones or go through invokeQuietly.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.reflect.ReflectionAccessException;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds no instance state, so the single instance from getInstance can be shared by any number of
 * callers; everything it reads lives in static fields set by the static initializer.
 */
public class ReflectiveRequestAccessor implements RequestInfoSource {
    /**
     * Assigned in the static initializer right after messages, and used by almost every accessor's
     * error path.
     */
    private static Logger log;
    private static final String targetClassName;
    private static final String secondaryNameField;
    private static final String primaryNameField;
    private static final String descriptionField;
    private static final String localNameField;
    private static final String uriField;
    private static final String serverNameField;
    private static final String schemeField;
    private static final String contentTypeField;
    private static final String authTypeField;
    private static final String countField;
    public static final String urlField;
    private static final String methodField;
    private static final String remoteAddrField;
    private static final String protocolField;
    private static final String targetField;
    private static final String ownerField;
    private static final String hostField;
    private static final String sessionField;
    private static final String headerValuesMethod;
    private static final String headerNamesMethod;
    private static final String parameterMapMethod;
    private static final String cookiesField;
    private static final String targetNameField;
    private static final String remoteHostField;
    private static final String localAddrField;
    private static final String secureField;
    private static final String headerMethod;
    private static final String headerEnumMethod;
    private static final String attributeNamesMethod;
    private static final String priorityField;
    private static final String targetObjectMethod;
    private static final String attributeMethod;
    private static final String nestedEnumMethod;
    /**
     * Single String parameter signature, used to look up one-argument lookups such as header and
     * attribute getters.
     */
    private static final Class[] stringParamTypes;
    /**
     * Signature with one primitive boolean parameter; always passed together with falseArgs.
     */
    private static final Class[] booleanParamTypes;
    /**
     * The matching argument array for booleanParamTypes, holding one boxed false.
     */
    private static final Object[] falseArgs;
    private static final Class[] stringObjectParamTypes;
    /**
     * Candidate no-arg method names handed to invokeFirstNamed in getDisplayName, built from
     * primaryNameField and secondaryNameField in that order.
     */
    private static final String[] nameMethods;
    public static final String marker;
    /**
     * Shared across threads and keyed by fully qualified class name, so every instance of a class
     * shares one CachedName once it has been created.
     */
    private static Map<String, CachedName> cache;
    private static final ReflectiveRequestAccessor instance;
    /**
     * Twenty-nine strings, read only by index, used as log message fragments, type names for
     * isInstanceOfName checks, a suffix test and fallback return values.
     */
    private static final String[] messages;

    /**
     * Returns false for null or when the type named by targetClassName cannot be loaded. The type
     * is loaded through the target's own class loader, so the check works when that type is
     * visible only to the application's loader; false is passed as the second argument.
     */
    public boolean isTargetClassInstance(Object target) {
        if (target == null) {
            return false;
        }
        Class targetClass = null;
        try {
            targetClass = ReflectionHelper.loadClassWith(targetClassName, false, target.getClass().getClassLoader());
        }
        catch (ClassNotFoundException ex) {
            log.warn(messages[5]);
            return false;
        }
        return ReflectionHelper.isInstanceOf(targetClass, target);
    }

    public String getClassName(Object target) {
        return target.getClass().getName();
    }

    public String getSimpleClassName(Object target) {
        return target.getClass().getSimpleName();
    }

    /**
     * The first successful lookup for a class is stored and returned on later calls without
     * reflection. The order is: a secondaryNameField call for one type, then the first working
     * name method for another type, else the simple class name; any exception falls back to the
     * simple name. In debug mode both reflective results are replaced by the simple class name.
     */
    public String getDisplayName(Object target) {
        boolean debug = HttpRequestInfo.debugSwitch;
        // The map is looked up and filled separately, so two threads may each create an entry for
        // a new class; whichever CachedName stays in the map is the one later calls use.
        CachedName cachedName = cache.get(getClassName(target));
        if (cachedName == null) {
            cachedName = new CachedName();
            cache.put(getClassName(target), cachedName);
        }
        // A reflective call that returned null leaves value null, so the next call for that class
        // runs the lookup again instead of returning a cached null.
        if (cachedName.value != null) {
            return cachedName.value;
        }
        try {
            if (ReflectionHelper.isInstanceOfName(messages[27], target)) {
                cachedName.value = (String)ReflectionHelper.invokeNoArgMethod(target, secondaryNameField);
                // Outside debug mode the secondary-name result is returned at once, even when
                // null; in debug mode control falls through and the value is overwritten below.
                if (!debug) {
                    return cachedName.value;
                }
            }
            // This test runs on its own, so a target matching both type names reaches here in
            // debug mode and may replace the earlier result.
            if (ReflectionHelper.isInstanceOfName(messages[25], target)) {
                cachedName.value = (String)ReflectionHelper.invokeFirstNamed(target, nameMethods);
                if (debug) {
                    cachedName.value = target.getClass().getSimpleName();
                }
            } else {
                cachedName.value = target.getClass().getSimpleName();
            }
            return cachedName.value;
        }
        catch (Exception ex) {
            log.warn(messages[28] + getClassName(target) + messages[26] + ex.getMessage());
            cachedName.value = target.getClass().getSimpleName();
            return cachedName.value;
        }
    }

    /**
     * Returns the reflective result as is, which may be null; only a reflection failure maps to an
     * empty string.
     */
    public String getDescription(Object target) {
        try {
            return (String)ReflectionHelper.invokeNoArgMethod(target, descriptionField);
        }
        catch (ReflectionAccessException ex) {
            if (!ex.isSilent()) {
                log.warn(messages[11] + ex.getMessage(), ex);
            }
            return "";
        }
    }

    /**
     * Uses invokeNoArg rather than invokeNoArgMethod, and unboxes the result directly into an int.
     */
    public int getCount(Object target) {
        try {
            return (Integer)ReflectionHelper.invokeNoArg(target, countField);
        }
        catch (ReflectionAccessException ex) {
            if (!ex.isSilent()) {
                log.warn(messages[4] + ex.getMessage(), ex);
            }
            return 0;
        }
    }

    /**
     * Clamps the result to zero or more: a null result gives 0, and a returned value of -3 becomes
     * 0 while 5 stays 5.
     */
    public int getPriority(Object target) {
        try {
            Object priorityValue = ReflectionHelper.invokeNoArg(target, priorityField);
            if (priorityValue == null) {
                return 0;
            }
            int level = (Integer)priorityValue;
            if (level < 0) {
                level = 0;
            }
            return level;
        }
        catch (ReflectionAccessException ex) {
            if (!ex.isSilent()) {
                log.warn(messages[22] + ex.getMessage(), ex);
            }
            return 0;
        }
    }

    public String getUrl(Object target) {
        try {
            return (String)ReflectionHelper.invokeNoArgMethod(target, urlField);
        }
        catch (ReflectionAccessException ex) {
            if (!ex.isSilent()) {
                log.warn(messages[14] + ex.getMessage(), ex);
            }
            return "";
        }
    }

    /**
     * Uses toString on the result, so any returned object, not only a String, becomes the method
     * name.
     */
    public String getMethodName(Object target) {
        try {
            return ReflectionHelper.invokeNoArgMethod(target, methodField).toString();
        }
        catch (ReflectionAccessException ex) {
            if (!ex.isSilent()) {
                log.warn(messages[10] + ex.getMessage(), ex);
            }
            return "";
        }
    }

    /**
     * Like getMethodName, converts whatever object comes back with toString.
     */
    public String getRemoteAddress(Object target) {
        try {
            return ReflectionHelper.invokeNoArgMethod(target, remoteAddrField).toString();
        }
        catch (ReflectionAccessException ex) {
            if (!ex.isSilent()) {
                log.warn(messages[15] + ex.getMessage(), ex);
            }
            return "";
        }
    }

    public String getProtocol(Object target) {
        try {
            return (String)ReflectionHelper.invokeNoArgMethod(target, protocolField);
        }
        catch (ReflectionAccessException ex) {
            if (!ex.isSilent()) {
                log.warn(messages[18] + ex.getMessage(), ex);
            }
            return "";
        }
    }

    /**
     * Takes two reflective steps: fetches a related object from the request with targetField, then
     * reads its name with targetNameField. When that object is null the fixed text in messages[3]
     * is returned, which differs from the empty string returned on a reflection failure.
     */
    public String getTargetName(Object request) {
        try {
            Object target = ReflectionHelper.invokeNoArgMethod(request, targetField);
            if (target != null) {
                return (String)ReflectionHelper.invokeNoArgMethod(target, targetNameField);
            }
            return messages[3];
        }
        catch (ReflectionAccessException ex) {
            if (!ex.isSilent()) {
                log.warn(messages[2] + ex.getMessage(), ex);
            }
            return "";
        }
    }

    /**
     * This and the following plain getters share messages[1] as their log prefix, so the log line
     * does not tell which of them failed.
     */
    public String getHostName(Object target) {
        try {
            return (String)ReflectionHelper.invokeNoArgMethod(target, hostField);
        }
        catch (ReflectionAccessException ex) {
            if (!ex.isSilent()) {
                log.warn(messages[1] + ex.getMessage(), ex);
            }
            return "";
        }
    }

    public String getLocalName(Object target) {
        try {
            return (String)ReflectionHelper.invokeNoArgMethod(target, localNameField);
        }
        catch (ReflectionAccessException ex) {
            if (!ex.isSilent()) {
                log.warn(messages[1] + ex.getMessage(), ex);
            }
            return "";
        }
    }

    public String getRequestUri(Object target) {
        try {
            return (String)ReflectionHelper.invokeNoArgMethod(target, uriField);
        }
        catch (ReflectionAccessException ex) {
            if (!ex.isSilent()) {
                log.warn(messages[1] + ex.getMessage(), ex);
            }
            return "";
        }
    }

    public String getServerName(Object target) {
        try {
            return (String)ReflectionHelper.invokeNoArgMethod(target, serverNameField);
        }
        catch (ReflectionAccessException ex) {
            if (!ex.isSilent()) {
                log.warn(messages[1] + ex.getMessage(), ex);
            }
            return "";
        }
    }

    public String getScheme(Object target) {
        try {
            return (String)ReflectionHelper.invokeNoArgMethod(target, schemeField);
        }
        catch (ReflectionAccessException ex) {
            if (!ex.isSilent()) {
                log.warn(messages[1] + ex.getMessage(), ex);
            }
            return "";
        }
    }

    public String getContentType(Object target) {
        try {
            return (String)ReflectionHelper.invokeNoArgMethod(target, contentTypeField);
        }
        catch (ReflectionAccessException ex) {
            if (!ex.isSilent()) {
                log.warn(messages[1] + ex.getMessage(), ex);
            }
            return "";
        }
    }

    public String getAuthType(Object target) {
        try {
            return (String)ReflectionHelper.invokeNoArgMethod(target, authTypeField);
        }
        catch (ReflectionAccessException ex) {
            if (!ex.isSilent()) {
                log.warn(messages[1] + ex.getMessage(), ex);
            }
            return "";
        }
    }

    /**
     * Returns null for both a null result and a failure, so callers cannot tell an absent header
     * from a failed call; failures are logged at error level with the header name between two
     * message fragments.
     */
    public String[] getHeaderValues(Object target, String name) {
        try {
            // Uses the parameter signature ReflectionHelper.stringTypes instead of this class's
            // stringParamTypes.
            Object headerValues = ReflectionHelper.invokeMethodChecked(target, headerValuesMethod, ReflectionHelper.stringTypes, new Object[]{name});
            if (headerValues == null) {
                return null;
            }
            return (String[])headerValues;
        }
        catch (ReflectionAccessException ex) {
            if (!ex.isSilent()) {
                log.error(messages[19] + name + messages[20], ex);
            }
            return null;
        }
    }

    /**
     * Copies the returned Enumeration into a HashSet, so duplicate names collapse to one entry and
     * order is not kept. With debugSwitch set, the loop returns right after the first name, so the
     * set holds at most one entry. A reflection failure happens before any name is added and
     * yields an empty set.
     */
    public Set<String> getHeaderNames(Object target) {
        boolean debug = HttpRequestInfo.debugSwitch;
        HashSet headerNames = new HashSet();
        try {
            Enumeration values = null;
            values = (Enumeration)ReflectionHelper.invokeNoArgMethod(target, headerNamesMethod);
            while (values.hasMoreElements()) {
                headerNames.add((String)values.nextElement());
                if (!debug) continue;
                return headerNames;
            }
            return headerNames;
        }
        catch (ReflectionAccessException ex) {
            if (!ex.isSilent()) {
                log.warn(messages[21] + ex.getMessage(), ex);
            }
            return headerNames;
        }
    }

    /**
     * Returns the map the target itself hands back, with no copy, or null on failure; getNames and
     * getValueMap build on this.
     */
    public Map<String, String[]> getParameterMap(Object target) {
        try {
            Map<String, String[]> map = (Map)ReflectionHelper.invokeNoArgMethod(target, parameterMapMethod);
            return map;
        }
        catch (ReflectionAccessException ex) {
            if (!ex.isSilent()) {
                log.warn(messages[21] + ex.getMessage(), ex);
            }
            return null;
        }
    }

    /**
     * Each element of the returned array is wrapped with its name, read through targetNameField,
     * the same member getTargetName uses. A failure partway through returns the entries collected
     * before it, and with debugSwitch set the list holds at most the first cookie. A null array
     * gives an empty list.
     */
    public List<CookieEntry> getCookies(Object target) {
        boolean debug = HttpRequestInfo.debugSwitch;
        ArrayList<CookieEntry> res = new ArrayList<CookieEntry>();
        try {
            Object[] cookies = (Object[])ReflectionHelper.invokeNoArgMethod(target, cookiesField);
            if (cookies != null) {
                int n = cookies.length;
                for (int i = 0; i < n; ++i) {
                    Object cookie = cookies[i];
                    res.add(new CookieEntry((String)ReflectionHelper.invokeNoArgMethod(cookie, targetNameField), cookie));
                    if (!debug) continue;
                    return res;
                }
            }
            return res;
        }
        catch (ReflectionAccessException ex) {
            if (!ex.isSilent()) {
                log.warn(messages[0] + ex.getMessage(), ex);
            }
            return res;
        }
    }

    /**
     * Returns the target's enumeration directly, or null when the call fails.
     */
    public Enumeration<String> getHeaderEnumeration(Object target, String headerName) {
        try {
            return (Enumeration)ReflectionHelper.invokeMethodChecked(target, headerEnumMethod, stringParamTypes, new Object[]{headerName});
        }
        catch (ReflectionAccessException ex) {
            if (!ex.isSilent()) {
                log.warn(messages[9] + ex.getMessage(), ex);
            }
            return null;
        }
    }

    /**
     * Unlike getHeaderValues, a failure here yields an empty string and is logged at warn level.
     */
    public String getHeader(Object target, String headerName) {
        try {
            return (String)ReflectionHelper.invokeMethodChecked(target, headerMethod, stringParamTypes, new Object[]{headerName});
        }
        catch (ReflectionAccessException ex) {
            if (!ex.isSilent()) {
                log.warn(messages[9] + ex.getMessage(), ex);
            }
            return "";
        }
    }

    /**
     * Each element is turned into text with toString. With debugSwitch set, only the first name is
     * kept, and a failing call yields an empty list.
     */
    public List<String> getAttributeNames(Object target) {
        boolean debug = HttpRequestInfo.debugSwitch;
        ArrayList<String> attrNames = new ArrayList<String>();
        try {
            Enumeration values = (Enumeration)ReflectionHelper.invokeNoArgMethod(target, attributeNamesMethod);
            while (values.hasMoreElements()) {
                attrNames.add(values.nextElement().toString());
                if (!debug) continue;
                return attrNames;
            }
            return attrNames;
        }
        catch (ReflectionAccessException ex) {
            if (!ex.isSilent()) {
                log.warn(messages[9] + ex.getMessage(), ex);
            }
            return attrNames;
        }
    }

    /**
     * Reads a named value from a related object obtained with targetObjectMethod(false), and can
     * then follow a path into that value. Any exception, not only reflection failures, is caught,
     * logged with the name and target, and turned into an empty string.
     */
    public String getNestedValue(Object target, String name) {
        try {
            String subField = null;
            // Splits a name such as attr.sub() at the last '.' before the first '(' (character
            // codes 40 and 46): '(' sits at index 8 and that '.' at index 4, so subField becomes
            // sub() and name becomes attr. Without a '(' or such a '.', dotIndex is -1 and
            // substring(0, -1) throws, which the catch below turns into an empty string.
            if (name.endsWith(messages[12])) {
                int index = name.indexOf(40);
                int dotIndex = name.lastIndexOf(46, index);
                subField = name.substring(dotIndex + 1);
                name = name.substring(0, dotIndex);
            }
            // A null related object or a null value yields an empty string rather than null.
            Object targetObject = ReflectionHelper.invokeMethodChecked(target, targetObjectMethod, booleanParamTypes, falseArgs);
            if (targetObject == null) {
                return "";
            }
            Object value = ReflectionHelper.invokeMethodChecked(targetObject, attributeMethod, stringParamTypes, new Object[]{name});
            if (value == null) {
                return "";
            }
            if (subField == null) {
                return value.toString();
            }
            return this.getFieldValueAsString(value, subField);
        }
        catch (Exception ex) {
            log.warn(messages[24] + name + messages[23] + target + "" + ex.getMessage(), ex);
            return "";
        }
    }

    /**
     * Uses the same two lookups as getNestedValue but without splitting off a path, and reports a
     * String value as itself and any other value by its fully qualified class name.
     */
    public String getNestedTypeName(Object target, String name) {
        try {
            Object targetObject = ReflectionHelper.invokeMethodChecked(target, targetObjectMethod, booleanParamTypes, falseArgs);
            if (targetObject == null) {
                return "";
            }
            Object value = ReflectionHelper.invokeMethodChecked(targetObject, attributeMethod, stringParamTypes, new Object[]{name});
            if (value == null) {
                return "";
            }
            if (value instanceof String) {
                return value.toString();
            }
            return value.getClass().getName();
        }
        catch (Exception ex) {
            log.warn(messages[9] + ex.getMessage(), ex);
            return "";
        }
    }

    /**
     * Returns null both when the related object is absent and on any exception, logging only the
     * exception case.
     */
    public Enumeration<String> getNestedEnumeration(Object target) {
        try {
            Object targetObject = ReflectionHelper.invokeMethodChecked(target, targetObjectMethod, booleanParamTypes, falseArgs);
            if (targetObject == null) {
                return null;
            }
            return (Enumeration)ReflectionHelper.invokeNoArgMethod(targetObject, nestedEnumMethod);
        }
        catch (Exception ex) {
            log.warn(messages[9] + ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * String.valueOf turns a null path value into the text null, while a reflection failure
     * returns the fixed text in messages[6]; so null and failure give different strings.
     */
    public String getFieldValueAsString(Object obj, String path) {
        try {
            return String.valueOf(ReflectionHelper.getPathValue(obj, path));
        }
        catch (ReflectionAccessException ex) {
            if (!ex.isSilent()) {
                log.warn(messages[8] + path + messages[7]);
            }
            return messages[6];
        }
    }

    /**
     * Always returns null.
     */
    public Map<String, String> getExtraAttributes(Object target) {
        return null;
    }

    /**
     * Unlike the public getters, these package-level helpers let ReflectionAccessException reach
     * the caller and do not log.
     */
    static String getLocalAddr(Object target) throws ReflectionAccessException {
        return (String)ReflectionHelper.invokeNoArgMethod(target, localAddrField);
    }

    static String getRemoteHost(Object target) throws ReflectionAccessException {
        return (String)ReflectionHelper.invokeNoArgMethod(target, remoteHostField);
    }

    static Boolean isSecure(Object target) throws ReflectionAccessException {
        return (Boolean)ReflectionHelper.invokeNoArgMethod(target, secureField);
    }

    /**
     * Calls the method named by messages[17] with a String and an Object; failures are logged at
     * error level with the target's class name and otherwise ignored, so callers cannot tell
     * whether the value was stored.
     */
    public void setAttribute(Object target, String name, Object value) {
        try {
            ReflectionHelper.invokeMethodChecked(target, messages[17], stringObjectParamTypes, new Object[]{name, value});
        }
        catch (ReflectionAccessException ex) {
            if (!ex.isSilent()) {
                log.error(messages[16] + target.getClass().getName(), ex);
            }
        }
    }

    /**
     * Like getNestedValue, but reads the attribute straight from the target without first fetching
     * a related object, and catches only ReflectionAccessException.
     */
    public String getPriorityValue(Object target, String name) {
        try {
            String subField = null;
            if (name.endsWith(messages[12])) {
                int index = name.indexOf(40);
                int dotIndex = name.lastIndexOf(46, index);
                subField = name.substring(dotIndex + 1);
                name = name.substring(0, dotIndex);
            }
            Object value = ReflectionHelper.invokeMethodChecked(target, attributeMethod, stringParamTypes, new Object[]{name});
            if (value == null) {
                return "";
            }
            if (subField != null) {
                return this.getFieldValueAsString(value, subField);
            }
            return value.toString();
        }
        catch (ReflectionAccessException ex) {
            if (!ex.isSilent()) {
                log.warn(messages[13] + ex.getMessage(), ex);
            }
            return "";
        }
    }

    /**
     * These short methods expose earlier accessors under other names; each returns exactly what
     * the delegated call returns.
     */
    public String getRawTarget(Object target) {
        return this.getDescription(target);
    }

    public String getTargetShortName(Object target) {
        return this.getDisplayName(target);
    }

    public String getType(Object request) {
        return this.getMethodName(request);
    }

    /**
     * Calls the target's getQueryString; a null target, a missing method or any exception gives
     * null.
     */
    public String getQueryString(Object request) {
        Object value = invokeQuietly(request, "getQueryString", null, null);
        return value == null ? null : value.toString();
    }

    public String getRemoteAddr(Object request) {
        return this.getRemoteAddress(request);
    }

    public String getSessionId(Object request) {
        Object value = invokeQuietly(request, "getRequestedSessionId", null, null);
        return value == null ? null : value.toString();
    }

    /**
     * Anything other than an Integer result, including null or a failed call, gives 0.
     */
    public int getPort(Object request) {
        Object value = invokeQuietly(request, "getServerPort", null, null);
        return value instanceof Integer ? ((Integer) value).intValue() : 0;
    }

    /**
     * Falls back to -1 rather than 0 when the call fails or returns no Integer.
     */
    public int getLength(Object request) {
        Object value = invokeQuietly(request, "getContentLength", null, null);
        return value instanceof Integer ? ((Integer) value).intValue() : -1;
    }

    /**
     * Checks the result type so a non-array result gives null instead of a ClassCastException.
     */
    public String[] getValues(Object request, String name) {
        Object value = invokeQuietly(request, "getParameterValues", stringParamTypes, new Object[]{name});
        return value instanceof String[] ? (String[]) value : null;
    }

    public Map<String, String[]> getValueMap(Object request) {
        return this.getParameterMap(request);
    }

    /**
     * Passes false to getSession so no session is created; when none exists, or either call fails,
     * the result is null.
     */
    public String getSessionKey(Object request) {
        Object session = invokeQuietly(request, "getSession", booleanParamTypes, falseArgs);
        Object id = session == null ? null : invokeQuietly(session, "getId", null, null);
        return id == null ? null : id.toString();
    }

    public String getLocale(Object request) {
        Object value = invokeQuietly(request, "getLocale", null, null);
        return value == null ? null : value.toString();
    }

    /**
     * Delegates to getCookies and returns its list unchanged.
     */
    public List<CookieEntry> getHeaders(Object request) {
        return this.getCookies(request);
    }

    public String getParameter(Object request, String name) {
        Object value = invokeQuietly(request, "getParameter", stringParamTypes, new Object[]{name});
        return value == null ? null : value.toString();
    }

    /**
     * Delegates to getAttributeNames, including its debug-mode limit of one entry.
     */
    public List<String> getCookieNames(Object request) {
        return this.getAttributeNames(request);
    }

    /**
     * Returns the value of the first entry whose name equals the given name; entries with a null
     * name are skipped, and no match gives null. The list is rebuilt by reflection on every call.
     */
    public String getCookie(Object request, String name) {
        for (CookieEntry entry : this.getCookies(request)) {
            if (entry.getName() != null && entry.getName().equals(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Delegates to getHeader, so a failure gives an empty string rather than null.
     */
    public String getCookieValue(Object request, String name) {
        return this.getHeader(request, name);
    }

    public String getAttributeValue(Object request, String name) {
        return this.getPriorityValue(request, name);
    }

    /**
     * Wraps the set from getHeaderNames, so the order of names follows HashSet iteration, not the
     * request.
     */
    public Enumeration<String> getAllHeaderNames(Object request) {
        return Collections.enumeration(this.getHeaderNames(request));
    }

    /**
     * Copies the keys into a new set so changes to the result cannot reach the request's map; a
     * null map gives an empty set.
     */
    public Set<String> getNames(Object request) {
        Map<String, String[]> parameters = this.getParameterMap(request);
        return parameters == null ? new HashSet<String>() : new HashSet<String>(parameters.keySet());
    }

    /**
     * A null argTypes selects the no-arg call; otherwise argTypes and args are passed to
     * invokeMethodChecked. Every exception is caught and logged only when debug logging is
     * enabled, so failures here are silent at normal log levels and show up only as null.
     */
    private static Object invokeQuietly(Object target, String methodName, Class[] argTypes, Object[] args) {
        if (target == null) {
            return null;
        }
        try {
            return argTypes == null ? ReflectionHelper.invokeNoArgMethod(target, methodName)
                    : ReflectionHelper.invokeMethodChecked(target, methodName, argTypes, args);
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Could not call " + methodName + " on " + target.getClass().getName(), ex);
            }
            return null;
        }
    }

    // Single-character strings get an extra XOR before the main decoding pass.
    private static char[] decodeChars(String text) {
        // Strings of any other length are passed through unchanged as a fresh char array, which
        // decodeString then rewrites.
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            int n = 0;
            chars[n] = (char)(chars[n] ^ 39);
            return chars;
        }
        return chars;
    }

    // XOR-decodes the characters with a five-value rolling key.
    private static String decodeString(char[] chars) {
        // The key depends only on the position modulo 5: for example, index 7 gives 7 % 5 = 2 and
        // so key 21, and index 10 gives 0 and key 35. The array is changed in place, and the
        // result is interned so equal decoded strings share one instance.
        int n = chars.length;
        for (int i = 0; n > i; ++i) {
            char c = chars[i];
            int key;
            switch (i % 5) {
                case 0: {
                    key = 35;
                    break;
                }
                case 1: {
                    key = 20;
                    break;
                }
                case 2: {
                    key = 21;
                    break;
                }
                case 3: {
                    key = 25;
                    break;
                }
                default: {
                    key = 39;
                }
            }
            chars[i] = (char)(c ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Public, so other instances can be created, but all state is static, so they behave like the
     * shared one.
     */
    public ReflectiveRequestAccessor() {
    }

    /**
     * Returns the instance created at the end of the static initializer.
     */
    public static final ReflectiveRequestAccessor getInstance() {
        return instance;
    }

    static {
        // Order matters: messages and log must exist before any method can log, and nameMethods
        // reads primaryNameField and secondaryNameField, so it must come after both are assigned
        // or it would hold nulls. The cache and instance come last, so getInstance returns an
        // object whose static fields are ready.
        String[] stringArray = new String[29];
        stringArray[0] = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        stringArray[1] = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        stringArray[2] = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        stringArray[3] = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        stringArray[4] = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        stringArray[5] = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        stringArray[6] = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        stringArray[7] = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        stringArray[8] = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        stringArray[9] = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        stringArray[10] = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        stringArray[11] = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        stringArray[12] = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        stringArray[13] = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        stringArray[14] = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        stringArray[15] = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        stringArray[16] = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        stringArray[17] = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        stringArray[18] = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        stringArray[19] = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        stringArray[20] = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        stringArray[21] = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        stringArray[22] = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        stringArray[23] = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        stringArray[24] = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        stringArray[25] = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        stringArray[26] = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        stringArray[27] = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        stringArray[28] = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        // Assigned before the logger and member names; the array indexes are fixed by the
        // accessors that read them, so its length of 29 must cover the highest index used, which
        // is 28.
        messages = stringArray;
        log = Logger.getLogger(ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars("")));
        schemeField = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        secureField = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        ownerField = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        methodField = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        targetObjectMethod = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        serverNameField = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        remoteAddrField = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        marker = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        attributeNamesMethod = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        primaryNameField = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        contentTypeField = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        cookiesField = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        authTypeField = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        secondaryNameField = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        hostField = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        descriptionField = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        countField = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        uriField = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        priorityField = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        targetNameField = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        sessionField = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        targetClassName = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        parameterMapMethod = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        attributeMethod = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        headerValuesMethod = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        headerMethod = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        remoteHostField = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        localNameField = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        headerNamesMethod = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        headerEnumMethod = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        targetField = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        protocolField = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        localAddrField = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        urlField = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        nestedEnumMethod = ReflectiveRequestAccessor.decodeString(ReflectiveRequestAccessor.decodeChars(""));
        stringParamTypes = new Class[]{String.class};
        booleanParamTypes = new Class[]{Boolean.TYPE};
        falseArgs = new Object[]{false};
        stringObjectParamTypes = new Class[]{String.class, Object.class};
        // Built after both name fields so invokeFirstNamed receives the assigned values.
        nameMethods = new String[]{primaryNameField, secondaryNameField};
        // A ConcurrentHashMap so concurrent getDisplayName calls can read and insert without
        // external locking.
        cache = new ConcurrentHashMap<String, CachedName>();
        instance = new ReflectiveRequestAccessor();
    }

}
