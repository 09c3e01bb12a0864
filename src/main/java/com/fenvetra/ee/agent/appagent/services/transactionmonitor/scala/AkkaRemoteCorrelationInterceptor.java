/*
 * Intercepts a method and, when the calling thread has no transaction context, reads a correlation
 * string from the second call argument by reflection and stores it with
 * ExitCallCorrelator.setIncomingCorrelation. The path goes from the argument to a nested object,
 * then to a list of header objects, then to the last header. If that header's name matches a fixed
 * string, its value object supplies the correlation string. All work happens in onMethodBegin.
 * shouldPassParamsToOnMethodBegin asks for the arguments and shouldCallOnMethodEnd declines the
 * end hook. Accessor names, the expected class name, the header name and log text are all built
 * once in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the begin hook does anything; reflection exceptions raised during correlation are caught
 * and logged instead of reaching the instrumented call.
 */
public class AkkaRemoteCorrelationInterceptor extends AbstractBciInterceptor {

    private static final String interceptorName;

    private static final String interceptorDescription;

    /**
     * Entry 0 is the header name that processRemoteCorrelation compares against; the other
     * fourteen entries are log messages picked by index.
     */
    private static final String[] decodedStrings;

    /**
     * Fixed to the enum constant's ordinal, so reordering that registry enum changes the id this
     * interceptor reports.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.Akka210RemoteActorIncomingCorrelationInterceptor
            .ordinal();

    /**
     * Not final, but it is assigned only in the static initializer.
     */
    private static Logger log;

    /**
     * Compared with the runtime class name by exact string equality, so a subclass or a proxy of
     * that class does not match.
     */
    private static final String remoteActorClassName;

    private static final String correlationContextField;

    /**
     * Used twice: as the accessor invoked on the invocation target in findCorrelationObject, and
     * as the first step of correlationFieldPath.
     */
    private static final String correlationListField;

    private static final String correlationValueField;

    /**
     * Accessor names read from a header object: one returns its name and the other returns the
     * object that holds the correlation string.
     */
    private static final String headerNameField;

    private static final String headerValueField;

    /**
     * Step order matters: invokeChain applies correlationListField first and then
     * correlationContextField to the correlation object, and the result is treated as a List of
     * headers.
     */
    private static final List<String> correlationFieldPath;

    static {
        // Filled locally and published to decodedStrings only after all fifteen slots are set.
        String[] strings = new String[15];

        interceptorName = decodeString(decodeChars(""));
        correlationContextField = decodeString(decodeChars(""));
        correlationListField = decodeString(decodeChars(""));
        correlationValueField = decodeString(decodeChars(""));
        interceptorDescription = decodeString(decodeChars(""));
        remoteActorClassName = decodeString(decodeChars(""));
        headerValueField = decodeString(decodeChars(""));
        headerNameField = decodeString(decodeChars(""));

        strings[0] = decodeString(decodeChars(""));
        strings[1] = decodeString(decodeChars(""));
        strings[2] = decodeString(decodeChars(""));
        strings[3] = decodeString(decodeChars(""));
        strings[4] = decodeString(decodeChars(""));
        strings[5] = decodeString(decodeChars(""));
        strings[6] = decodeString(decodeChars(""));
        strings[7] = decodeString(decodeChars(""));
        strings[8] = decodeString(decodeChars(""));
        strings[9] = decodeString(decodeChars(""));
        strings[10] = decodeString(decodeChars(""));
        strings[11] = decodeString(decodeChars(""));
        strings[12] = decodeString(decodeChars(""));
        strings[13] = decodeString(decodeChars(""));
        strings[14] = decodeString(decodeChars(""));

        // Slot i matches the index used by onMethodBegin and processRemoteCorrelation, for example
        // 0 for the header name and 8 for the exception detail.
        decodedStrings = strings;

        log = Logger.getLogger(decodeString(decodeChars("")));

        // Must stay below the assignments of correlationListField and correlationContextField,
        // because a blank static final cannot be read before it is assigned.
        correlationFieldPath = new ArrayList<String>();
        correlationFieldPath.add(correlationListField);
        correlationFieldPath.add(correlationContextField);
    }

    /**
     * Acts only when there are at least two arguments, because the actor invocation target is
     * taken from params[1]; null or shorter arrays are ignored.
     */
    @Override
    public Object onMethodBegin(Object instrumentedObject, String methodName, String methodDesc, Object[] params,
            int methodCallId) {

        // If parameters were provided then attempt to correlate
        if ((params != null) && (params.length > 1)) {
            log.debug(decodedStrings[12]);
            processRemoteCorrelation(params[1]);
        }

        // Returns null because there is no state to hand to onMethodEnd.
        return null;
    }

    @Override
    public void onMethodEnd(Object instrumentedObject, Object returnValue, String methodName, String methodDesc,
            Object[] params, Throwable throwable, Object returnValueWrapper, int methodCallId) {
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // onMethodEnd is empty, so declining it costs nothing.
        return false;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // onMethodBegin needs the argument array to reach params[1].
        return true;
    }

    /**
     * Finds the object that is the correlation listener.
     * 
     * @param invocationTarget
     *            Actor invocation target
     * @return the nested object when its class matches, otherwise null
     * @throws ReflectionException2
     *             if the reflective lookup fails
     */
    private Object findCorrelationObject(Object invocationTarget) throws ReflectionException2 {
        Object correlationObject = null;
        // Calls the no-argument accessor named correlationListField on the target; a failure
        // surfaces as ReflectionException2 to processRemoteCorrelation.
        Object nestedObject = ReflectionHelper.invokeNoArg(invocationTarget, correlationListField);

        if (nestedObject != null) {
            // Only an exact class-name match yields a non-null result; every other path returns
            // null.
            if (nestedObject.getClass().getName().equals(remoteActorClassName)) {
                return nestedObject;
            }
            // On a mismatch with debug logging off, returns null without logging; with it on, logs
            // the actual class, and only a non-zero debugMode falls through to the extra message
            // below.
            if (!log.isDebugEnabled()) {
                return correlationObject;
            }
            log.debug(decodedStrings[13] + nestedObject.getClass().getName());
            if (ExitCallCorrelator.debugMode == 0) {
                return correlationObject;
            }
        }
        log.debug(decodedStrings[14]);

        return correlationObject;
    }

    /**
     * Executes the nested reflection calls to check for and correlate a remote invocation.
     * 
     * @param actorInvocationTarget
     *            Actor invocation target
     */
    private void processRemoteCorrelation(Object actorInvocationTarget) {

        // Captured once so that every branch below sees the same debug mode and log level for this
        // call.
        final int debug = ExitCallCorrelator.debugMode;
        final boolean debugEligible = log.isDebugEnabled();

        ThreadContext threadContext = TransactionMonitorService.getTransactionMonitor().getThreadContext();

        // Correlation is attempted only when the thread has no context; with a context the method
        // just logs it at the bottom.
        if (threadContext == null) {
            if (debugEligible) {
                log.debug(decodedStrings[3] + actorInvocationTarget);
            }

            try {
                final Object correlationObject = findCorrelationObject(actorInvocationTarget);

                // A null here means the nested object was missing or of another class, and the
                // code goes straight to the message at the end of the try.
                if (correlationObject != null) {
                    @SuppressWarnings("unchecked")
                    List<Object> correlationHeaders = (List<Object>) ReflectionHelper.invokeChain(correlationObject,
                            correlationFieldPath);

                    // Check the header collection
                    if ((correlationHeaders != null) && (correlationHeaders.size() > 0)) {
                        // Look at the last header to check the name
                        Object potentialHeader = correlationHeaders.get(correlationHeaders.size() - 1);
                        // A non-String name throws ClassCastException, which the general Exception
                        // handler catches.
                        String headerName = (String) ReflectionHelper.invokeNoArg(potentialHeader, headerNameField);

                        headerCheck: {
                            // equals is called on the constant, so a null header name just fails
                            // the match.
                            if (decodedStrings[0].equals(headerName)) {
                                // Found the correlation header - get the value object
                                Object valueObject = ReflectionHelper.invokeNoArg(potentialHeader, headerValueField);

                                valueCheck: {
                                    if (valueObject != null) {
                                        // Read the correlation string
                                        String correlationString = (String) ReflectionHelper.invokeNoArg(valueObject,
                                                correlationValueField);
                                        if (correlationString != null) {
                                            if (debugEligible) {
                                                log.debug(decodedStrings[6] + correlationString);
                                            }

                                            // Stash the correlation
                                            ExitCallCorrelator.setIncomingCorrelation(correlationString);

                                            if (debug != 0) {
                                                log.debug(decodedStrings[5]);
                                            }
                                        } else {
                                            log.debug(decodedStrings[5]);
                                        }

                                        // The labelled breaks make debugMode 0 the short path: a
                                        // stored value exits valueCheck, then headerCheck, then
                                        // returns at debug == 0 below. A non-zero debugMode
                                        // instead falls through each block and also logs messages
                                        // 7, 9, 11 and 10.
                                        if (debug == 0) {
                                            break valueCheck;
                                        }
                                    }

                                    if (debugEligible) {
                                        log.debug(decodedStrings[7]);
                                    }
                                }

                                if (debug == 0) {
                                    break headerCheck;
                                }
                            }

                            if (debugEligible) {
                                log.debug(decodedStrings[9]);
                            }
                        }

                        if (debug != 0) {
                            log.debug(decodedStrings[11]);
                        }
                    } else {
                        log.debug(decodedStrings[11]);
                    }

                    if (debug == 0) {
                        return;
                    }
                }

                log.debug(decodedStrings[10]);
                return;
            } catch (ReflectionException2 err) {
                // Skips logging when the exception reports that it has already been logged, so one
                // failure is not reported twice.
                if (!err.isLogged()) {
                    log.info(decodedStrings[2]);
                    log.debug(decodedStrings[8], err);
                }
                return;
            } catch (Exception err) {
                log.info(decodedStrings[1]);
                log.debug(decodedStrings[8], err);
                if (debug == 0) {
                    return;
                }
            }
        }

        // Reached when a thread context already exists, or after a general exception when
        // debugMode is non-zero.
        if (debugEligible) {
            log.debug(decodedStrings[4] + threadContext);
        }
    }

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }

    @Override
    public String getName() {
        return interceptorName;
    }

    @Override
    public String getDescription() {
        return interceptorDescription;
    }

    /**
     * XORs each char in place with a key chosen by position modulo 5; for example index 7 gives 7
     * % 5 = 2 and key 74. The caller's array is overwritten and the resulting string is interned.
     */
    private static String decodeString(char[] charArray) {
        int len = charArray.length;
        char[] result = charArray;
        for (int i = 0; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 103;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 18;
                    break;
            }
            result[i] = (char) (result[i] ^ key);
        }
        return (new String(result)).intern();
    }

    /**
     * A one-char input gets an extra XOR before decodeString runs, so its single char is XORed
     * with 0x12 and then with 14 at index 0. Longer inputs are passed through unchanged.
     */
    private static char[] decodeChars(String text) {
        char[] result = text.toCharArray();
        if (result.length == 1) {
            result[0] = (char) (result[0] ^ '\u0012');
        }
        return result;
    }
}
