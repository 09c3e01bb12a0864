/*
 * Intercepts outgoing calls classed as ESB exits and writes a correlation header into the outgoing
 * request. On entry it creates a CustomExitPointCall; captureState then looks up a data-gatherer
 * config by that call's entry point id and extracts a value from the intercepted method. When a
 * value is found, it writes a header built from the transaction context onto that value through
 * WebServiceReflection. The overridden hooks require a snapshot, track every call, allow capture
 * at every position but not on end, add no call details and create an EsbExitCall handler per
 * call. Failures while writing the header are logged as warnings and not propagated.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitPointCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodDataExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SoapOutgoingInterceptor extends ExitCallInterceptor {
    private static final String interceptorName = decodeString(decodeCharArray(""));

    private static final String interceptorDescription = decodeString(decodeCharArray(""));

    private static final Logger logger = Logger.getLogger(decodeString(decodeCharArray("")));

    /**
     * decodeStrings rewrites the array in place. Entries 0 to 4 and 6 serve as log messages, and
     * entry 5 is the name passed to setTargetEndpoint.
     */
    private static final String[] messages = decodeStrings(new String[] {"", "", "", "", "", "", ""});

    /**
     * The id is the ordinal of the registry enum constant, so reordering that enum changes this
     * value.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.SOAPOutgoingInterceptor.ordinal();

    @Override
    protected void captureState(Object thisObject, String className,
            String methodName, Object[] params, Throwable thrownException,
            Object returnVal, TransactionContext2 snapshotExitCallContext, int position) {

        // This cast relies on the exit call context coming from startExitCall, which returns a
        // CustomExitPointCall; any other context type would throw ClassCastException.
        CustomExitPointCall customExitPointCall = (CustomExitPointCall) snapshotExitCallContext.getExitCallContext();

        // Without a config for this entry point nothing is extracted and no header is written.
        MethodInvocationDataGathererConfig config = ConfigLookup.findConfig(customExitPointCall.getEntryPointId());

        if (config != null && logger.isDebugEnabled()) {
            logger.debug(messages[2]);
            logger.debug(messages[6] + config.getGathererType());
            logger.debug(messages[4] + config.getPosition());
            logger.debug(messages[6] + config.getObjectDataTransformer().getTransformerType());
        }

        if (config != null) {
            // The config decides whether the value comes from the target object, a parameter or
            // the return value, and how it is transformed.
            Object value = MethodDataExtractor.extractValue(thisObject, className, methodName, params, returnVal, config);

            if (logger.isDebugEnabled()) logger.debug(messages[3] + value);

            // A null value means there is no target to carry the header, so injection is skipped.
            if (value != null) {
                try {
                    logger.debug(messages[0]);

                    // The header is built from the snapshot transaction context together with its
                    // exit call context.
                    String headerValue =
                            CorrelationHeaderBuilder.createHeaderFromContext(snapshotExitCallContext,
                                    snapshotExitCallContext.getExitCallContext());

                    // Sets the header on the extracted value under the name in messages[5].
                    WebServiceReflection.setTargetEndpoint(value, messages[5], headerValue);
                } catch (Throwable t) {
                    t.printStackTrace();
                    logger.warn(messages[1], t);
                }
            }
        }
    }

    @Override
    protected ExitCallContext startExitCall(InterceptionContext interceptionContext, ExitCallInterceptor currentExitInterceptor, Object thisObject, String className, String methodName, Object[] params, int position) {
        // Starts the exit call with only the interceptor and position; the two null arguments mean
        // nothing about the call is recorded at start.
        return new CustomExitPointCall(currentExitInterceptor, null, null, position);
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

    @Override
    protected boolean requiresSnapshot() {
        return true;
    }

    @Override
    protected boolean isCallTracked(ExitCallContext exitCallContext) {
        return true;
    }

    @Override
    protected ExitCallHandler createExitCallHandler(Object thisObject, String className, String methodName, Object[] params, Throwable thrownException, Object returnVal, TransactionContext snapshotExitCallContext, ExitCallContext callEntry) {
        // A new EsbExitCall is created for every intercepted call, so no handler state is shared
        // between calls.
        return new EsbExitCall();
    }

    @Override
    protected boolean shouldCaptureAtLevel(int position) {
        return true;
    }

    @Override
    protected boolean shouldCaptureOnEnd(int position) {
        return false;
    }

    @Override
    protected void addCallDetails(ExitCallContext exitCallContext, Object thisObject, String className, String methodName, Object[] params, Throwable thrownException, Object returnVal, SnapshotExitCall call) {
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.ESB;
    }

    private static String[] decodeStrings(String[] strings) {
        // Decodes each entry in place and returns the same array.
        for (int i = 0; i < strings.length; i++)
            strings[i] = decodeString(decodeCharArray(strings[i]));
        return strings;
    }

    // XOR-decodes an obfuscated string literal
    private static char[] decodeCharArray(String str) {
        char[] chars = str.toCharArray();
        // A one-char literal gets an extra XOR with a fixed char; longer literals are returned
        // unchanged.
        if (chars.length == 1) chars[0] = (char) (chars[0] ^ '2');
        return chars;
    }

    private static String decodeString(char[] chars) {
        char[] xorKey = new char[] {'o', 'M', 'H', '=', '2'};
        // Each char is XORed with the key entry at i modulo the key length, in place, and the
        // result is interned.
        for (int i = 0, l = chars.length, j = xorKey.length; i < l; i++)
            chars[i] = (char) (chars[i] ^ xorKey[i % j]);
        return new String(chars).intern();
    }
}
