/*
 * Builds the name and parameters for custom exit calls from the configured exit point definition.
 * onInvocation resolves a name with resolveParameters, stores it on the CustomExitPointCall and
 * passes it to the superclass processExitCall; any exception is logged as a warning and not
 * rethrown. collectParameters, collectExtraParameters and buildDisplayName supply the identifier
 * map, the endpoint-name map and the display name. Each of these methods casts the ExitCallContext
 * to CustomExitPointCall, so callers must pass that type. One shared instance is created during
 * class initialization and handed out by getInstance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DataGathererEvaluator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.string.StringHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CustomExitPointHandler
        extends AbstractExitCallInterceptor {
    private static final Logger logger;
    public static final String NAME_KEY;
    public static final String FALLBACK_KEY;
    private static final String FALLBACK_VALUE;
    private static ExitCallHandler INSTANCE;
    /**
     * Lookup table filled in the static block: indexes 0-2 form the debug message, 3 the trace
     * message, 4 the extra-parameter key and 5 the warning message.
     */
    private static final String[] strings;

    static {
        String[] decoded = new String[6];
        FALLBACK_VALUE = decodeString(toXorChars(""));
        FALLBACK_KEY = decodeString(toXorChars(""));
        NAME_KEY = decodeString(toXorChars(""));
        decoded[0] = decodeString(toXorChars(""));
        decoded[1] = decodeString(toXorChars(""));
        decoded[2] = decodeString(toXorChars(""));
        decoded[3] = decodeString(toXorChars(""));
        decoded[4] = decodeString(toXorChars(""));
        decoded[5] = decodeString(toXorChars(""));
        strings = decoded;
        logger = Logger.getLogger(decodeString(toXorChars("")));
        // Created last in class initialization; getInstance returns this same object to every
        // caller.
        INSTANCE = new CustomExitPointHandler();
    }

    /**
     * Private so that the static initializer is the only place an instance is made.
     */
    private CustomExitPointHandler() {
    }

    public static ExitCallHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Whatever the arguments, it only logs strings[3] at trace level and returns null.
     */
    @Override
    public String formatParameter(BackendNamingStrategy strategy, ExitCallContext context, Object value) {
        if (logger.isTraceEnabled()) {
            logger.trace(strings[3]);
        }
        return null;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    /**
     * Returns a one-entry map under key strings[4] holding the call's endpoint name; HashMap also
     * accepts a null name.
     */
    @Override
    protected Map<String, String> collectExtraParameters(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrown, Object returnValue, ExitCallContext context) throws Exception {
        HashMap extraParameters = new HashMap();
        extraParameters.put(strings[4], ((CustomExitPointCall) context).getEndpointName());
        return extraParameters;
    }

    /**
     * Maps each identifier's name to its extracted value, in configured order. If that leaves the
     * map empty, the sanitized definition name is used instead.
     */
    @Override
    protected Map<String, String> collectParameters(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrown, Object returnValue, ExitCallContext context) throws Exception {
        // Read once per call; when set, the loop below stops after the first identifier.
        boolean breakEarly = CustomExitPointMonitor.breakEarly;
        CustomExitPointCall call = (CustomExitPointCall) context;
        LinkedHashMap parameters = new LinkedHashMap();
        // With no identifiers the loop is skipped, so the name fallback below decides the result.
        if (call.getExitPointDefinition().getExitPointIdentifiers() != null) {
            MethodInvocationDataGathererConfig[] identifiers = call.getExitPointDefinition().getExitPointIdentifiers();
            int length = identifiers.length;
            int index = 0;
            while (index < length) {
                MethodInvocationDataGathererConfig identifier = identifiers[index];
                String value = null;
                Exception failure = null;
                // Extraction failures are captured rather than rethrown, so one failing identifier
                // does not abort the others.
                try {
                    value = DataGathererEvaluator.extractString(invokedObject, className, methodName, paramValues, returnValue, identifier);
                } catch (Exception caught) {
                    failure = caught;
                }
                // A null value, whether returned or caused by an exception, is logged at debug
                // level with the identifier and any captured exception, then replaced by
                // FALLBACK_VALUE.
                if (value == null) {
                    if (logger.isDebugEnabled()) {
                        StringBuilder message = new StringBuilder(strings[0]);
                        message.append(strings[1]);
                        message.append(strings[2]);
                        message.append(identifier);
                        logger.debug(message.toString(), failure);
                    }
                    value = FALLBACK_VALUE;
                }
                // Values go through StringHelper.truncate with a limit of 50; a null result leaves
                // the identifier out of the map.
                String truncated = StringHelper.truncate(value, 50);
                if (truncated != null) {
                    // The LinkedHashMap keeps configured order. An identifier with a repeated name
                    // overwrites the earlier value but keeps the earlier position.
                    parameters.put(identifier.getName(), truncated);
                }
                index = index + 1;
                if (breakEarly) {
                    break;
                }
            }
        }
        // Only when no identifier produced an entry: the definition name, with invalid characters
        // replaced by '_', becomes the sole entry under NAME_KEY and the call is marked pending.
        if (parameters.isEmpty() && call.getExitPointDefinition().getName() != null) {
            String name = StringHelper.replaceInvalidChars(call.getExitPointDefinition().getName(), '_');
            parameters.put(NAME_KEY, name);
            call.setPending(true);
        }
        return parameters;
    }

    /**
     * Uses only the parameters map and the call; the other arguments, including extraParameters,
     * are ignored.
     */
    @Override
    protected String buildDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrown, Object returnValue, ExitCallContext context, Map<String, String> parameters, Map<String, String> extraParameters) {
        return com.fenvetra.ee.agent.util.ExitPointNames.build(parameters, (CustomExitPointCall) context);
    }

    @Override
    public String[] getParameterNames() {
        if (logger.isTraceEnabled()) {
            logger.trace(strings[3]);
        }
        return null;
    }

    @Override
    public String formatName(ExitCallContext context, Object value) {
        if (logger.isTraceEnabled()) {
            logger.trace(strings[3]);
        }
        return null;
    }

    /**
     * The resolved name is set on the call before processExitCall runs. Any exception from either
     * step, including a failed cast, is logged at warn level and not passed back to the caller.
     */
    @Override
    public void onInvocation(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrown, Object returnValue, TransactionContext transactionContext, ExitCallContext context) {
        try {
            String resolvedName = this.resolveParameters(invokedObject, className, methodName, paramValues, thrown, returnValue, context);
            ((CustomExitPointCall) context).setResolvedName(resolvedName);
            super.processExitCall(invokedObject, className, methodName, paramValues, thrown, returnValue, context, resolvedName);
        } catch (Exception exception) {
            logger.warn(strings[5], exception);
        }
    }

    /**
     * Order of choice: text from a single identifier, then the concatenated texts of the
     * identifiers, then the definition name, which may be null. Exceptions from extractString
     * propagate here, unlike in collectParameters.
     */
    protected String resolveParameters(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrown, Object returnValue, ExitCallContext context) throws Exception {
        boolean breakEarly = CustomExitPointMonitor.breakEarly;
        CustomExitPointCall call = (CustomExitPointCall) context;
        MethodInvocationDataGathererConfig[] identifiers = call.getExitPointDefinition().getExitPointIdentifiers();
        if (identifiers != null && identifiers.length > 0) {
            // A lone identifier without text yields the definition name. When breakEarly is set,
            // control instead falls to the loop, which evaluates identifiers[0] a second time.
            if (identifiers.length == 1) {
                String value = DataGathererEvaluator.extractString(invokedObject, className, methodName, paramValues, returnValue, identifiers[0]);
                {
                    if (StringHelper.hasText(value)) {
                        return value;
                    }
                    if (!breakEarly) {
                        return call.getExitPointDefinition().getName();
                    }
                }
            }
            // Texts are joined with no separator and null or empty values are skipped; for
            // example, values "orders", "" and "eu" give "orderseu".
            StringBuilder builder = new StringBuilder();
            MethodInvocationDataGathererConfig[] configs = identifiers;
            int length = configs.length;
            int index = 0;
            while (index < length) {
                MethodInvocationDataGathererConfig config = configs[index];
                String value = DataGathererEvaluator.extractString(invokedObject, className, methodName, paramValues, returnValue, config);
                if (StringHelper.hasText(value)) {
                    builder.append(value);
                }
                index = index + 1;
                if (breakEarly) {
                    break;
                }
            }
            // If no identifier produced text, the definition name is returned.
            if (builder.length() > 0) {
                return builder.toString();
            }
        }
        return call.getExitPointDefinition().getName();
    }

    /**
     * Only a one-character input gets an extra XOR with 0x6f before decodeString; longer inputs
     * pass through unchanged.
     */
    private static char[] toXorChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x6f;
        }
        return chars;
    }

    // Reverses the XOR obfuscation of the string constants.
    private static String decodeString(char[] chars) {
        // The key cycles through five values by position; for example, index 7 gives 7 % 5 = 2, so
        // key 116. The result is interned, so equal constants share one instance.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 111;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
