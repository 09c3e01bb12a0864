/*
 * Intercepts configured methods and turns one call into one or more external-call reports. Both
 * callbacks skip work when disabled or on a bootstrap thread, look up the ActivityMonitorConfig by
 * the customData id and check its match conditions. Depending on isReportOnMethodEnd, they then
 * call traverseAndReport either at method begin, with no return value or exception, or at method
 * end. traverseAndReport needs a current transaction context with no active exit call. It extracts
 * a container, and for each element of a Collection or object array it extracts an external object
 * and passes it to reportExternalCall. reportExternalCall opens an external call named by
 * buildCallName, invokes the rule's method when the report conditions match, and ends the call in
 * a finally block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.reflect.ClassInfoUtil;
import com.fenvetra.ee.util.string.StringHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;

public class ActivityProducerMultiExitInterceptor extends AbstractBciInterceptor {

    private static final Logger LOG;
    public static final String name;
    public static final String description;
    /**
     * Volatile global switch checked first in both callbacks, so flipping it takes effect on other
     * threads' next intercepted call.
     */
    public volatile static boolean disabled = false;

    private static final String[] decodedStrings = new String[] {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))
    };

    static {
        name = decodeString(decodeChars(""));
        description = decodeString(decodeChars(""));
        LOG = Logger.getLogger(decodeString(decodeChars("")));
    }


    /**
     * Wraps LOG and is handed to CustomActivityHelper.invokeNamedMethod as its logger.
     */
    private LoggerAdapter collector = new LoggerAdapter(LOG);

    /**
     * Always returns null, so no state is carried from begin to end.
     */
    @Override
    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] paramValues, int customData) {

        try {
            if (disabled || CustomActivityHelper.isBootstrapThread()) {
                return null;
            }

            ActivityMonitorConfig ruleConfig = CustomActivityHelper.findRuleConfig(customData);
            // At method begin, no return value or exception exists yet, so both are passed as
            // null.
            if (!CustomActivityHelper.matchesActivityConditions(ruleConfig.getMatchConditions(), invokedObject, className,
                    methodName, paramValues, null, null)) {
                return null;
            }

            // For a given rule, reporting happens in only one of the two callbacks: here when
            // isReportOnMethodEnd is false, in onMethodEnd otherwise.
            if (!ruleConfig.isReportOnMethodEnd()) {
                traverseAndReport(invokedObject, className, methodName, paramValues, null, null, customData,
                        ruleConfig);
            }
        } catch (Throwable e) {
            LOG.error(decodedStrings[5], e);
        }
        return null;

    }

    @Override
    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int customData) {
        try {
            if (disabled || CustomActivityHelper.isBootstrapThread()) {
                return;
            }

            ActivityMonitorConfig ruleConfig = CustomActivityHelper.findRuleConfig(customData);
            // Matching again uses null for the return value and exception, so the match conditions
            // see the same inputs as at method begin.
            if (!CustomActivityHelper.matchesActivityConditions(ruleConfig.getMatchConditions(), invokedObject, className,
                    methodName, paramValues, null, null)) {
                return;
            }

            if (ruleConfig.isReportOnMethodEnd()) {
                traverseAndReport(invokedObject, className, methodName, paramValues, returnValue, thrownException,
                        customData, ruleConfig);
            }
        } catch (Throwable e) {
            LOG.error(decodedStrings[5], e);
        }
    }

    @Override
    public int getInterceptorId()
    {
        // The id comes from the boot-side interceptor registry rather than from this class.
        return FastInterceptorClassRegistryBoot.getActivityProducerMultiExitInterceptorId();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    /**
     * These three flags ask the instrumentation to pass parameters at begin, call onMethodEnd, and
     * pass the return value to it.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin(){
        return true;
    }

	@Override
	public boolean shouldCallOnMethodEnd() {
		return true;
	}
	
	@Override
	public boolean shouldPassReturnValueToOnMethodEnd() {
		return true;
	}

	/*
	 * return true if data was traversed and reported
	 */
	private boolean traverseAndReport(Object invokedObject, String className, String methodName, Object[] paramValues,
									  Object returnValue, Throwable thrownException, int customData, ActivityMonitorConfig ruleConfig)
			throws ClassNotFoundException, ReflectionException2
    {
        // Read once per traversal; a nonzero value stops the element loops after their first
        // element.
        int loopFlag = ActivityMonitorConfig.controlFlag;
        TransactionContext2 currentContext = TransactionMonitorService.getInstance().getCurrentContext();
        // Reports only inside a transaction and when no exit call is already active, so an
        // external call is never started within another one.
        if (currentContext != null && TransactionMonitorService.getInstance().getActiveExitCall() == null)
        {
            // The container gatherer may read from the invoked object, the parameters or the
            // return value.
            Object container = MethodDataExtractor.extractValue(invokedObject, className, methodName, paramValues,
                    returnValue, ruleConfig.getContainerGatherer());
            if (container != null) {
                if (container instanceof Collection) {

                    // Each element is run through the element gatherer; elements that yield null
                    // are skipped, not reported.
                    for (Object nestedExtractor : (Collection<Object>) container) {
                        Object externalObject = MethodDataExtractor.extractValue(nestedExtractor, className, methodName,
                                paramValues, returnValue, ruleConfig.getElementGatherer());
                        if (externalObject != null) {
                            reportExternalCall(externalObject, ruleConfig, currentContext, invokedObject, className,
                                    methodName, paramValues, thrownException, returnValue, customData);
                        }
                        if (loopFlag != 0) {
                            break;
                        }
                    }
                } else if (ClassInfoUtil.isObjectArrayClass(
                        container.getClass())) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(decodedStrings[0] +
                                ReflectionHelper.getObjectClassName(container));
                    }

                    for (Object nestedExtractor : (Object[]) container) {
                        Object externalObject = MethodDataExtractor.extractValue(nestedExtractor, className, methodName,
                                paramValues, returnValue, ruleConfig.getElementGatherer());
                        if (externalObject != null) {
                            reportExternalCall(externalObject, ruleConfig, currentContext, invokedObject, className,
                                    methodName, paramValues, thrownException, returnValue, customData);
                        }
                        if (loopFlag != 0) {
                            break;
                        }
                    }
                } else {
                    //we dont want to report
                    return false;
                }
                // Returns true even if no element yielded an external object.
                return true;
            }
        }
		// False when there is no transaction context, an exit call is already active, or the
		// container is null.
		return false;
	}


    /**
     * Each external object gets its own begin/end pair on the demarcator.
     */
    private void reportExternalCall(Object externalObject, ActivityMonitorConfig ruleConfig,
                                    TransactionContext2 currentContext, Object invokedObject, String className, String methodName,
                                    Object[] paramValues, Throwable thrownException, Object returnValue, int customData)
            throws ClassNotFoundException, ReflectionException2 {
        boolean trace = LOG.isDebugEnabled();
        if (trace) {
            LOG.debug(decodedStrings[2] + externalObject);
        }
        ITransactionDemarcator demarcator = TransactionMonitorService.getDemarcator();

        String exitPointName = buildCallName(ruleConfig, externalObject, invokedObject, className, methodName,
                paramValues, thrownException, returnValue);

        if (trace) {
            LOG.debug(decodedStrings[1] + exitPointName);
        }

        // The same name is passed as both name arguments of the external call.
        String handle = demarcator.beginExternalCall(exitPointName, exitPointName, false);
        try {
            // Report conditions, unlike match conditions, see the real exception and return value.
            if (CustomActivityHelper.matchesActivityConditions(ruleConfig.getReportConditions(), invokedObject, className,
                    methodName, paramValues, thrownException, returnValue)) {
                CustomActivityHelper.invokeNamedMethod(externalObject, handle, ruleConfig, collector);
                // This early return still runs the finally block, so the external call is always
                // ended.
                if (ActivityMonitorConfig.controlFlag == 0) {
                    return;
                }
            }

            if (trace) {
                LOG.debug(decodedStrings[3]);
            }
        } finally {
            // Runs even when invokeNamedMethod throws, so no external call is left open on the
            // demarcator.
            demarcator.endExternalCall(false, null);
        }
    }

    /**
     * The name is built from the external object when isNameFromExternalObject is true, otherwise
     * from the invoked object. Each name gatherer's non-empty string is appended in order; with
     * loopFlag 0 and gatherers giving "a", null, "b", both "a" and "b" are used, while a nonzero
     * loopFlag stops after the first gatherer.
     */
    private String buildCallName(ActivityMonitorConfig ruleConfig, Object externalObject, Object invokedObject,
                                 String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue) {
        int loopFlag = ActivityMonitorConfig.controlFlag;
        String exitPointName = null;
        MethodInvocationDataGathererConfig[] methodInvocationDataGathererConfig = ruleConfig.getNameGathererConfigs();

        if (methodInvocationDataGathererConfig != null) {
            Object object = ruleConfig.isNameFromExternalObject() ? externalObject : invokedObject;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < methodInvocationDataGathererConfig.length; i++) {
                String strValue = MethodDataExtractor.extractString(object, className, methodName, paramValues,
                        returnValue, methodInvocationDataGathererConfig[i]);
                if (StringHelper.isNotEmpty(strValue)) {
                    if (sb.length() > 0) {
                        sb.append("");
                    }
                    sb.append(strValue);
                }
                if (loopFlag != 0) {
                    break;
                }
            }
            exitPointName = sb.toString();
        }

        // A null gatherer array, or gatherers that all yield empty values, fall back to the
        // default name in decodedStrings[4].
        if (StringHelper.isEmpty(exitPointName)) {
            exitPointName = decodedStrings[4];
        }
        return exitPointName;
    }

    private static char[] decodeChars( String strToDecode )
    {
        // Only single-char input is changed, by XOR with 22; inputs of any other length are
        // returned as they are.
        char[] chars = strToDecode.toCharArray();

        if (chars.length == 1)
        {
            chars[0] ^= 22;
            return chars;
        }

        return chars;
    }

    private static String decodeString( char[] chars ) {
        // XORs each char in place with toggles, cycling every five positions, and interns the
        // result.
        final int toggles[] = { 34, 43, 9, 96, 22 };

        for( int i=0; i<chars.length; ++i )
            chars[i] ^= toggles[(i % 5)];

        return new String(chars).intern();
    }
}
