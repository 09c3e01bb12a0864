/*
 * Intercepts web-service client calls to build exit-call backend keys and display names.
 * createExitCall reads the transport URL from the invoked object by reflection. With default
 * naming it then uses the first backend definition; otherwise it selects a matching rule and
 * builds the name from it. getProperties, formatProperties and formatParameter reuse fields cached
 * per instance (transportUrl, serviceClass, operationName, selectedRule), so they depend on
 * createExitCall and resolveInvokedTarget having filled them. Settings live in a static volatile
 * ExitCallCollection that configureExitCalls replaces as a whole for every instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackendKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCollection;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.WebServiceExitCallConstants;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebServiceExitCall extends AbstractExitCallInterceptor2 {
    public static final String fallbackName;

    private static final Logger log;
    /**
     * The first key is built from a string and the rest are enum names. propertyValues has the
     * same length and is passed unfilled to composeName.
     */
    private static final String[] propertyKeys;
    private static final String[] propertyValues;
    private static final String[] decodedStrings;
    public static boolean bypassFlag = false;
    /**
     * Volatile so callers see a fully replaced collection; a default-constructed collection is
     * used until configureExitCalls runs.
     */
    private static volatile ExitCallCollection exitCallSettings = new ExitCallCollection();
    /**
     * Set by resolveInvokedTarget even when reflection fails, so the lookups run at most once per
     * instance.
     */
    private boolean initialized = false;
    /**
     * Set only on the rule path of createExitCall. While default naming is off and it is still
     * null, getProperties throws and formatProperties returns null.
     */
    private BackendDefinition selectedRule = null;

    /**
     * Per-call values cached by resolveInvokedTarget and createExitCall; package-private.
     */
    Class serviceClass = null;
    String operationName = null;
    String serviceClassName = null;
    String transportUrl = null;
    String resolvedName = null;

    static {
        String[] buf = new String[18];
        fallbackName = decodeString(toXorChars(""));
        buf[0] = decodeString(toXorChars(""));
        buf[1] = decodeString(toXorChars(""));
        buf[2] = decodeString(toXorChars(""));
        buf[3] = decodeString(toXorChars(""));
        buf[4] = decodeString(toXorChars(""));
        buf[5] = decodeString(toXorChars(""));
        buf[6] = decodeString(toXorChars(""));
        buf[7] = decodeString(toXorChars(""));
        buf[8] = decodeString(toXorChars(""));
        buf[9] = decodeString(toXorChars(""));
        buf[10] = decodeString(toXorChars(""));
        buf[11] = decodeString(toXorChars(""));
        buf[12] = decodeString(toXorChars(""));
        buf[13] = decodeString(toXorChars(""));
        buf[14] = decodeString(toXorChars(""));
        buf[15] = decodeString(toXorChars(""));
        buf[16] = decodeString(toXorChars(""));
        buf[17] = decodeString(toXorChars(""));
        decodedStrings = buf;
        log = Logger.getLogger(decodeString(toXorChars("")));

        propertyKeys = new String[]
                {
                        decodeString(toXorChars("")),
                        WebServiceExitCallConstants.SERVICE_NAME.name(),
                        WebServiceExitCallConstants.OPERATION_NAME.name(),
                        WebServiceExitCallConstants.TRANSPORT_URL.name()
                };

        propertyValues = new String[propertyKeys.length];
    }

    /**
     * Replaces the settings for all instances at once, adding the web-service backend to the given
     * rules.
     */
    public static void configureExitCalls(List<BackendDefinition> rules, boolean autoNaming) {
        exitCallSettings = new ExitCallCollection(autoNaming, rules,
                BackendDefinition.getWebServiceBackend());
    }

    @Override
    public boolean isEnabled() {
        return exitCallSettings.isEnabled();
    }

    public WebServiceExitCall(MethodExecutionEnvironment env) {
        super(env);
        boolean flag = bypassFlag;
        if (AFastMethodInterceptor.bypassFlag) {
            bypassFlag = !flag;
        }
    }

    /**
     * Resolves lazily, then returns the cached value that matches the rule name, or
     * decodedStrings[11] when that value is empty. An unknown rule name is logged and raises
     * IllegalStateException.
     */
    @Override
    public String formatParameter(BackendNamingStrategy rule, ExitCallContext ctx, Object data) {
        if (!initialized) {
            resolveInvokedTarget();
        }

        if (rule.getName().equals(decodedStrings[12])) {
            return (!StringUtils.isEmpty(serviceClassName) ? serviceClassName : decodedStrings[11]);
        } else if (rule.getName().equals(decodedStrings[13])) {
            return (!StringUtils.isEmpty(transportUrl) ? transportUrl : decodedStrings[11]);
        } else if (rule.getName().equals(decodedStrings[8])) {
            return (!StringUtils.isEmpty(operationName) ? operationName : decodedStrings[11]);
        }
        log.debug(decodedStrings[9] + rule.getName());
        throw new IllegalStateException(decodedStrings[14] + rule.getName() + decodedStrings[10]);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.WEB_SERVICE;
    }

    @Override
    protected Map<String, String> getProperties(ExitCallContext ctx) throws Exception {
        // With default naming the cached fields are used. Otherwise the selected rule extracts the
        // parameters, and with neither available the method throws.
        if (exitCallSettings.useDefaultNaming()) {
            return collectProperties(ctx);
        } else if (selectedRule != null) {
            if (log.isDebugEnabled())
                log.debug(decodedStrings[15] + selectedRule.getName() + decodedStrings[16]);
            // Sized to the web-service backend's identity adapter count.
            String[] name = new String[BackendDefinition.getWebServiceBackend().getIdentityAdapters().length];
            return extractParameters(name, selectedRule, ctx, environment.getInvokedObject());
        }
        throw new IllegalStateException(decodedStrings[17]);
    }

    /**
     * The transport URL is passed with limit 100 and the service class name with limit 50; the
     * operation name is stored as is. The service name entry is omitted when serviceClass is null.
     */
    protected Map<String, String> collectProperties(ExitCallContext ctx) throws Exception {
        boolean flag = bypassFlag;
        if (!initialized) {
            resolveInvokedTarget();
        }

        Map<String, String> out = new HashMap<String, String>();
        out.put(EnumUtils.toKey(WebServiceExitCallConstants.TRANSPORT_URL, WebServiceExitCallConstants.TRANSPORT_URL),
                StringUtils.truncate(transportUrl, 100));
        out.put(EnumUtils.toKey(WebServiceExitCallConstants.OPERATION_NAME, WebServiceExitCallConstants.OPERATION_NAME),
                operationName);

        if (serviceClass != null) {
            out.put(EnumUtils.toKey(WebServiceExitCallConstants.SERVICE_NAME, WebServiceExitCallConstants.SERVICE_NAME),
                    StringUtils.truncate(serviceClass.getName(), 50));
        }

        if (flag) AFastMethodInterceptor.bypassFlag = !AFastMethodInterceptor.bypassFlag;

        return out;
    }

    /**
     * The service class and transport URL are read from the invoked object and the operation name
     * from the first parameter. An empty parameter array would throw outside the try block. The
     * transport URL is read only if createExitCall has not already set it. A reflection failure
     * leaves the later fields null.
     */
    private void resolveInvokedTarget() {
        Object invokedObject = environment.getParamValues()[0];

        try {
            serviceClass = (Class) ReflectionHelper.getFieldValue(environment.getInvokedObject(), decodedStrings[5]);
            operationName = (String) ReflectionHelper.getFieldValue(invokedObject, decodedStrings[7]);

            if (transportUrl == null) {
                transportUrl = (String) ReflectionHelper.getFieldValue(environment.getInvokedObject(), decodedStrings[2]);
            }
        } catch (ReflectionException2 e) {
            log.debug(decodedStrings[6], e);
        }
        if (serviceClass != null) {
            serviceClassName = serviceClass.getName();
        }
        initialized = true;
    }

    @Override
    protected String formatProperties(Map<String, String> map, Map<String, String> map1) {
        String out = null;
        // Returns null when default naming is off and no rule was selected.
        if (exitCallSettings.useDefaultNaming()) {
            return buildDisplayName(map, map1);
        } else if (selectedRule != null) {
            if (map != null && !map.isEmpty()) {
                out = composeName(propertyKeys, propertyValues, map, selectedRule);
            } else {
                out = selectedRule.getName();
            }
        }
        return out;
    }

    /**
     * Precedence: class simple name plus operation (a null operation is appended as "null" by
     * string concatenation), then the prefix plus operation, else fallbackName.
     */
    protected String buildDisplayName(Map<String, String> map, Map<String, String> map1) {
        try {
            if (serviceClass != null) {
                return serviceClass.getSimpleName() + "" + operationName;
            } else if (operationName != null) {
                return decodedStrings[4] + operationName;
            }
        } catch (Exception e) {
            log.warn(decodedStrings[3], e);
        }

        return fallbackName;
    }

    /**
     * The transport URL is re-read on every call, and an empty value becomes fallbackName. With no
     * definitions the method warns and returns null. Any exception is logged and also yields null.
     */
    @Override
    public BackendKey createExitCall() {
        try {
            ExitCallContext ctx = TransactionMonitorService.getTransactionMonitor().getExitCallContext();

            transportUrl = (String) ReflectionHelper.getFieldValue(environment.getInvokedObject(), decodedStrings[2]);

            if (StringUtils.isEmpty(transportUrl)) {
                transportUrl = fallbackName;
            }

            resolvedName = transportUrl;
            ctx.setTransportUrl(transportUrl);

            if (exitCallSettings.getDefinitions() == null || exitCallSettings.getDefinitions().isEmpty()) {
                log.warn(decodedStrings[0] + ctx.getExitPointType().name());
                return null;
            }

            if (exitCallSettings.useDefaultNaming()) {
                // Default naming always takes the first definition.
                ctx.setBackendDefinition((BackendDefinition) exitCallSettings.getDefinitions().get(0));
                if (!bypassFlag)
                    return createExitCallForKey(resolvedName);
            }

            // The rule path selects a definition and derives resolvedName from it, filling the
            // name array sized by the identity adapter count.
            String[] name = new String[BackendDefinition.getWebServiceBackend().getIdentityAdapters().length];
            selectedRule = selectMatchingRule(exitCallSettings.getDefinitions(), name, ctx, environment.getInvokedObject());
            resolvedName = buildNameFromRule(selectedRule, name, ctx, environment.getInvokedObject());
            ctx.setBackendDefinition(selectedRule);

            return createExitCallForKey(resolvedName);
        } catch (Exception e) {
            log.warn(decodedStrings[1], e);
        }
        return null;
    }

    @Override
    public String[] getParameterNames() {
        // A fresh array of that length, with every slot null.
        return new String[BackendDefinition.getWebServiceBackend().getIdentityAdapters().length];
    }

    /**
     * Only a one-char array is changed, XORed with 0x2a; longer arrays are returned untouched.
     */
    private static char[] toXorChars(String val) {
        char[] c = val.toCharArray();

        if (c.length == 1) c[0] = (char) ((int) c[0] ^ 0x2a);

        return c;
    }

    /**
     * XORs each char in place with a key picked by its index mod 5 (94, 65, 53, 116, 42); for
     * example, index 3 uses 116. The result is interned.
     */
    private static String decodeString(char[] c) {
        for (int x = 0, l = c.length; x < l; x++) {
            int i = (int) c[x];

            switch (x % 5) {
                case 0:
                    i = (char) (i ^ (char) 94);
                    break;
                case 1:
                    i = (char) (i ^ (char) 65);
                    break;
                case 2:
                    i = (char) (i ^ (char) 53);
                    break;
                case 3:
                    i = (char) (i ^ (char) 116);
                    break;
                default:
                    i = (char) (i ^ (char) 42);
                    break;
            }

            c[x] = (char) i;
        }

        return new String(c).intern();
    }
}
