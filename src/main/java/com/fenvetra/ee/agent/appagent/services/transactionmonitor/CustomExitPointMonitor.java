/*
 * Intercepts methods bound to user-defined custom exit points and turns them into exit-call
 * contexts, snapshot details and custom metrics. startExitCall walks the interceptor bindings for
 * the instrumentation point and builds a CustomExitPointCall through buildExitPoint, which applies
 * isExcluded and the method matcher. The other overrides all read the CustomExitPointDefinition
 * held in that context: isCallTracked and isAsyncCall classify it, addCallDetails fills snapshot
 * properties, and onCallSkipped records numeric custom metrics. The begin and end hooks defer to
 * the base class only while the account profile does not disable custom exit points. The static
 * breakEarly flag, read into a local at the top of each looping method, cuts those loops short.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodDataExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.AccountProfile;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.controller.api.dto.InfoPointMetricDefinition;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomExitPointMonitor extends ExitCallInterceptor {
    /**
     * Built at class load by passing the literal through decodeCharArray and then decodeString;
     * getName returns it.
     */
    public static final String NAME = decodeString(decodeCharArray(""));

    public static final String DESCRIPTION = decodeString(decodeCharArray(""));

    /**
     * Assigned last in the static block, after the message table exists; used for the trace and
     * warning calls below.
     */
    private static final Logger LOG2;
    /**
     * Four interned messages used as log text: index 0 by isExcluded, 1 by the
     * NumberFormatException warning in onCallSkipped, and 2 and 3 by the trace in addCallDetails.
     */
    private static final String[] strings;

    static {
        // Each of the four entries repeats decodeCharArray followed by decodeString inline, so a
        // change to the transform must be made in all four blocks and in the two helper methods.
        String[] s = new String[4];

        String s0 = new String("");

        char[] chars = s0.toCharArray();
        // A one-character input is XORed with 0x4 here and again with 0x10 at index 0 in the loop,
        // so its net key is 0x14.
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x4);
        }
        int i = 0;
        int m = 0;

        for (char c : chars) {
            // The key cycles with the character index mod 5, so index 7 gives 7 mod 5 = 2 and key
            // 0x3f.
            switch (i % 5) {
            case 0: {
                m = 0x10;
                break;
            }
            case 1: {
                m = 0x35;
                break;
            }
            case 2: {
                m = 0x3f;
                break;
            }
            case 3: {
                m = 0x49;
                break;
            }
            default: {
                m = 0x4;
                break;
            }

            }
            chars[i++] = (char) (c ^ m);
        }
        String y = new String(chars);
        // Interning makes equal results share one instance.
        y = y.intern();
        s[0] = y;

        String s1 = new String("");

        char[] chars1 = s1.toCharArray();
        if (chars1.length == 1) {
            chars1[0] = (char) (chars1[0] ^ 0x4);
        }
        i = 0;
        m = 0;

        for (char c : chars1) {
            switch (i % 5) {
            case 0: {
                m = 0x10;
                break;
            }
            case 1: {
                m = 0x35;
                break;
            }
            case 2: {
                m = 0x3f;
                break;
            }
            case 3: {
                m = 0x49;
                break;
            }
            default: {
                m = 0x4;
                break;
            }

            }
            chars1[i++] = (char) (c ^ m);
        }
        String y1 = new String(chars1);
        y1 = y1.intern();
        s[1] = y1;

        String s2 = new String("");

        char[] chars2 = s2.toCharArray();
        if (chars2.length == 1) {
            chars2[0] = (char) (chars2[0] ^ 0x4);
        }
        i = 0;
        m = 0;

        for (char c : chars2) {
            switch (i % 5) {
            case 0: {
                m = 0x10;
                break;
            }
            case 1: {
                m = 0x35;
                break;
            }
            case 2: {
                m = 0x3f;
                break;
            }
            case 3: {
                m = 0x49;
                break;
            }
            default: {
                m = 0x4;
                break;
            }

            }
            chars2[i++] = (char) (c ^ m);
        }
        String y2 = new String(chars2);
        y2 = y2.intern();
        s[2] = y2;

        String s3 = new String("");

        char[] chars3 = s3.toCharArray();
        if (chars3.length == 1) {
            chars3[0] = (char) (chars3[0] ^ 0x4);
        }
        i = 0;
        m = 0;

        for (char c : chars3) {
            switch (i % 5) {
            case 0: {
                m = 0x10;
                break;
            }
            case 1: {
                m = 0x35;
                break;
            }
            case 2: {
                m = 0x3f;
                break;
            }
            case 3: {
                m = 0x49;
                break;
            }
            default: {
                m = 0x4;
                break;
            }

            }
            chars3[i++] = (char) (c ^ m);
        }
        String y3 = new String(chars3);
        y3 = y3.intern();
        s[3] = y3;

        strings = s;

        LOG2 = Logger.getLogger(decodeString(decodeCharArray("")));
    }

    /**
     * When true, every loop in this class stops after its first element, and onCallSkipped records
     * both the average and the sum series. It is public, mutable and read once per call into a
     * local named z.
     */
    public static boolean breakEarly;

    @Override
    public Object onMethodBegin2(Object invokedObj, String clazz, String method, Object params[], int callDepth) {
        // A null profile lets monitoring proceed. Only a profile that is present and has custom
        // exit points disabled short-circuits, and the null return means no interceptor state is
        // produced.
        AccountProfile profile = AgentKernel.getInstance().getAccountProfile();
        if (profile != null && !profile.isCustomExitPointsEnabled()) {
            return null;
        }
        return super.onMethodBegin2(invokedObj, clazz, method, params, callDepth);
    }

    @Override
    public void onMethodEnd2(Object invokedObj, Object interceptorState, String clazz, String method, Object params[],
            Throwable exception, Object returnVal, int callDepth) {
        // The flag is checked again on its own, so if it turns off between begin and end, the base
        // class never sees the end of a call it began.
        AccountProfile profile = AgentKernel.getInstance().getAccountProfile();
        if (profile != null && !profile.isCustomExitPointsEnabled()) {
            return;
        }

        super.onMethodEnd2(invokedObj, interceptorState, clazz, method, params, exception, returnVal, callDepth);
    }

    /**
     * Custom exit calls always ask for a snapshot.
     */
    @Override
    protected boolean requiresSnapshot() {
        return true;
    }

    @Override
    protected boolean isCallTracked(ExitCallContext context) {
        boolean z = CustomExitPointMonitor.breakEarly;

        // Contexts from other exit types are never tracked here.
        if (context == null || (!(context instanceof CustomExitPointCall))) {
            return false;
        }

        CustomExitPointCall customContext = (CustomExitPointCall) context;
        // A call is untracked as soon as any identifier config gathers the return value. For
        // identifiers [parameter, return value] the second entry yields false. With breakEarly
        // set, only the first is checked, so the result is true.
        if (customContext.getExitPointDefinition().getExitPointIdentifiers() != null) {

            MethodInvocationDataGathererConfig mtd[] = customContext.getExitPointDefinition().getExitPointIdentifiers();

            for (int c = 0; c < mtd.length; c++) {
                if (mtd[c].isReturnValueGatherer()) {
                    return false;
                }
                if (z) {
                    break;
                }
            }
        }

        return true;
    }

    @Override
    protected boolean isAsyncCall(ExitCallContext context) {
        // For custom contexts the result is the inverse of isCallTracked, so an exit point
        // identified by its return value counts as async. Every other context is not async.
        if (context == null || (!(context instanceof CustomExitPointCall))) {
            return false;
        }

        return !isCallTracked(context);
    }

    @Override
    protected ExitCallHandler createExitCallHandler(Object invokedObj, String clazz, String method, Object params[],
            Throwable exception, Object returnVal, TransactionContext txCtx, ExitCallContext exitContext) {
        // Every call shares the one handler returned by getInstance, whatever the arguments.
        return CustomExitCallHandler.getInstance();
    }

    /**
     * Both capture predicates return false, and captureState throws UnsupportedOperationException
     * if it is reached anyway.
     */
    @Override
    protected boolean shouldCaptureAtLevel(int level) {
        return false;
    }

    @Override
    protected boolean shouldCaptureOnEnd(int level) {
        return false;
    }

    @Override
    protected void captureState(Object invokedObj, String clazz, String method, Object params[], Throwable exception,
            Object returnVal, TransactionContext2 ctx, int level) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void addCallDetails(ExitCallContext context, Object invokedObj, String clazz, String method,
            Object params[], Throwable exception, Object returnVal, SnapshotExitCall call) {

        boolean z = CustomExitPointMonitor.breakEarly;

        // A null context passes the cast and leaves at the check that follows.
        CustomExitPointCall customContext = (CustomExitPointCall) context;
        if (customContext == null || customContext.getExitPointDefinition() == null) {
            return;
        }

        // The gatherers come from the instrumentation point, not from the exit-point identifiers
        // that isCallTracked inspects.
        MethodInvocationDataGathererConfig mtd[] = customContext.getExitPointDefinition().getInstrumentationPoint()
                .getDataGathererConfigurations();
        if (mtd == null) {
            return;
        }

        // extractedData stays null when the config array is empty, and that null goes to
        // convertMap.
        Map<String, String> extractedData = null;
        if (mtd.length > 0) {
            // Capacity 2 with load factor 1.0 holds two entries without resizing. A later gatherer
            // with the same name overwrites the earlier value.
            extractedData = new HashMap<String, String>(2, 1.0f);
            for (int c = 0; c < mtd.length; c++) {
                MethodInvocationDataGathererConfig cfg = mtd[c];

                String val = MethodDataExtractor.extractString(invokedObj, clazz, method, params, returnVal, cfg);
                extractedData.put(cfg.getName(), val);
                if (z) {
                    break;
                }
            }
        }

        if (LOG2.isTraceEnabled()) {
            LOG2.trace(strings[2] + clazz + "" + method + strings[3] + extractedData + "");
        }

        // The same pairs feed both the structured properties and the flattened detail string.
        NameValuePair vals[] = NameValuePair.convertMap(extractedData);

        call.setProperties(vals);
        call.setDetailString(CustomExitPointMonitor.toDetailString(vals));
    }

    /**
     * Joins the pairs as name, separator, value, and adds a pair separator only when another pair
     * follows, so three pairs get two separators. Null or empty input returns at once without
     * building anything.
     */
    private static String toDetailString(NameValuePair[] vals) {
        boolean z = CustomExitPointMonitor.breakEarly;

        if (vals == null || vals.length == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (int c = 0; c < vals.length;) {
            sb.append(vals[c].getName()).append("").append(vals[c].getValue());
            c++;
            if (c < vals.length) {
                sb.append("");
            }
            if (z) {
                break;
            }

        }
        return sb.toString();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected long getCustomExitPointId(ExitCallContext context) {
        // -1 marks a context that is null, not custom, or has no definition.
        if (context == null || (!(context instanceof CustomExitPointCall))) {
            return -1;
        }
        CustomExitPointCall customContext = (CustomExitPointCall) context;
        if (customContext.getExitPointDefinition() != null) {
            return customContext.getExitPointDefinition().getId();
        }
        return -1;
    }

    @Override
    protected String getCustomExitPointName(ExitCallContext context) {
        // Unlike getCustomExitPointId, this has no instanceof check. A null context gives null,
        // and a non-custom one fails the cast.
        return context != null ? ((CustomExitPointCall) context).getExitPointDefinition().getExitPointIdInString()
                : null;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Records custom metrics for a call whose exit call itself is skipped. It requires a
     * definition, an instrumentation point, a business transaction, at least one metric definition
     * and an endpoint name that passes the filter.
     */
    @Override
    protected void onCallSkipped(TransactionContext2 ctx, Object invokedObj, String className, String method,
            Object params[], Throwable exception, Object returnVal, boolean isDisabled) {

        boolean z = CustomExitPointMonitor.breakEarly;

        // Assumes the transaction's exit call context is a CustomExitPointCall; the cast fails
        // otherwise.
        CustomExitPointCall customExitPointCall = (CustomExitPointCall) ctx.getExitCallContext();

        if (null == customExitPointCall.getExitPointDefinition()
                || null == customExitPointCall.getExitPointDefinition().getInstrumentationPoint()
                || ctx.getBusinessTransaction() == null) {
            return;
        }

        if (customExitPointCall.getExitPointDefinition().getInstrumentationPoint().getCustomMetricDefinitions() == null
                || customExitPointCall.getExitPointDefinition().getInstrumentationPoint().getCustomMetricDefinitions().length == 0) {
            return;
        }

        AgentContext agentContext = TransactionMonitorService.getTransactionMonitor();
        ExitCallRecorder recorder = agentContext.getExitCallRecorder();

        //If this endpoint is excluded
        if (agentContext.getExitPointFilter().isFiltered(customExitPointCall.getEndpointName())) {
            return;
        }

        // The identifier and the display name are two keys under which the same metric value can
        // be recorded.
        String ident = ctx.getExitCallContext().getIdentifier();
        List<String> callChain = ctx.getCallChain();

        InfoPointMetricDefinition[] customMetricDefs = customExitPointCall.getExitPointDefinition()
                .getInstrumentationPoint().getCustomMetricDefinitions();

        if (customMetricDefs == null) {
            return;
        }

        for (InfoPointMetricDefinition def : customMetricDefs) {
            // The business transaction is fetched again for each definition, and a definition is
            // skipped when it is null.
            BusinessTransaction2 bt = ctx.getBusinessTransaction();
            if (bt == null) {
                if (z) {
                    break;
                }
                continue;
            }
            // A null value skips the definition. A non-numeric value such as "12ms" throws
            // NumberFormatException, is logged, and the loop moves to the next definition.
            String val = MethodDataExtractor.extractString(invokedObj, className, method, params, returnVal,
                    def.getMethodDataGathererConfig(), true);
            if (val != null) {
                try {
                    long lval = Long.parseLong(val);
                    //First send the metric using entry point identifier
                    if (ident != null) {
                        // With breakEarly off, a non-null identifier ends the iteration after one
                        // record: CUSTOM_AVERAGE for AVERAGE rollups, otherwise CUSTOM_SUM. The
                        // display-name branch is reached only when the identifier is null. With
                        // breakEarly on, an AVERAGE definition records average and sum under both
                        // keys and then the loop ends.
                        if (def.getMetricTimeRollupType() == MetricTimeRollupType.AVERAGE) {
                            recorder.recordCustomMetric(bt, getExitPointType(), callChain, ident,
                                    def.getName(), BTPerformanceCounterType.CUSTOM_AVERAGE, lval, customExitPointCall
                                            .getExitPointDefinition().getId(), isDisabled);
                            if (!z) {
                                continue;
                            }
                        }

                        recorder.recordCustomMetric(bt, getExitPointType(), callChain, ident, def
                                .getName(), BTPerformanceCounterType.CUSTOM_SUM, lval, customExitPointCall
                                .getExitPointDefinition().getId(), isDisabled);
                        if (!z) {
                            continue;
                        }
                    }

                    //Next send using human title identifier
                    if (ctx.getExitCallContext().getDisplayName() != null) {
                        // Rollups other than AVERAGE are recorded under the display name as
                        // CUSTOM_SUM only.
                        if (def.getMetricTimeRollupType() == MetricTimeRollupType.AVERAGE) {
                            recorder.recordCustomMetric(bt, getExitPointType(), callChain, ctx.getExitCallContext()
                                    .getDisplayName(), def.getName(), BTPerformanceCounterType.CUSTOM_AVERAGE,
                                       lval, customExitPointCall.getExitPointDefinition().getId(),
                                       isDisabled);
                            if (z) {
                                recorder.recordCustomMetric(bt, getExitPointType(), callChain,
                                           ctx.getExitCallContext().getDisplayName(), def.getName(),
                                           BTPerformanceCounterType.CUSTOM_SUM,
                                           lval, customExitPointCall.getExitPointDefinition().getId(),
                                           isDisabled);
                            }
                        } else
                            recorder.recordCustomMetric(bt, getExitPointType(), callChain, ctx
                                    .getExitCallContext().getDisplayName(), def.getName(),
                                       BTPerformanceCounterType.CUSTOM_SUM, lval,
                                       customExitPointCall.getExitPointDefinition().getId(), isDisabled);

                    }
                } catch (NumberFormatException ne) {
                    LOG2.warn(strings[1] + val + "");
                }
            }
            if (z) {
                break;
            }
        }
    }

    @Override
    public int getPriority() {
        // Fixed priority value reported to the interceptor framework.
        return 6002;
    }

    @Override
    protected ExitCallContext startExitCall(InterceptionContext pContext, ExitCallInterceptor interceptor,
            Object invokedObj, String clazz, String method, Object params[], int callDepth) {

        boolean z = CustomExitPointMonitor.breakEarly;

        // The instrumentation point is looked up using the callDepth argument, and all of its
        // bindings are scanned.
        InterceptorBinding[] bindings = CustomExitPointManager.lookupInstrumentationPoint(callDepth)
                .getInterceptorBindings();
        ExitCallContext callCtx = null;

        // Bindings whose handler is not an ExitPointEntry are ignored. The first non-null context
        // wins, but an entry whose definition id resolves to nothing ends the scan with null, even
        // if later entries could match.
        for (InterceptorBinding binding : bindings) {
            InterceptorHandler handler = binding.getHandler();
            if (!(handler instanceof ExitPointEntry)) {
                if (z) {
                    break;
                }
                continue;
            }
            ExitPointEntry entry = (ExitPointEntry) handler;

            CustomExitPointDefinition definition = CustomExitPointManager.getDefinition(entry.getDefinitionId());
            String identTitle = entry.getIdentTitle();
            if (definition == null) {
                return null;
            }
            callCtx = buildExitPoint(pContext, interceptor, invokedObj, clazz, method,
                                     params, callDepth, definition, identTitle);

            if (callCtx != null && (!z)) {
                return callCtx;
            }

            if (z) {
                break;
            }
        }
        return callCtx;
    }

    /**
     * Build a CustomExitPointCall object
     *
     * @param identTitle can be null
     */
    protected ExitCallContext buildExitPoint(InterceptionContext pContext, ExitCallInterceptor interceptor,
            Object invokedObj, String clazz, String method, Object params[], int callDepth,
            CustomExitPointDefinition def, String identTitle) {
        // An excluded title returns null before any method matching happens.
        if (isExcluded(pContext, identTitle)) {
            return null;
        }
        String nonNullIdent = identTitle;
        // A null title falls back to the enum name of CUSTOM, so the context always carries an
        // identifier.
        if (nonNullIdent == null) {
            nonNullIdent = EnumUtils.enumName(TransactionExitPointType.CUSTOM, TransactionExitPointType.CUSTOM);
        }
        // Only the invocation's object, class, method and parameters are matched, and the last two
        // arguments are passed as null. A mismatch returns null, so startExitCall moves on to the
        // next binding.
        if (MethodDataExtractor.matchesDefinition(def.getInstrumentationPoint().getMethodDefinition(), invokedObj, clazz,
                method, params, null, null)) {
            return new CustomExitPointCall(interceptor, def, nonNullIdent, callDepth);
        } else {
            return null;
        }
    }

    /**
     * A null title is never excluded. A filtered title is excluded when there is no enabled entry
     * point in the interception context. When there is one, the title is excluded only if the
     * filter's isExcluded also agrees. For example, a filtered title with an enabled entry point
     * and isExcluded false gives false.
     */
    private boolean isExcluded(InterceptionContext pContext, String identTitle) {
        if (identTitle == null) {
            return false;
        }
        if (TransactionMonitorService.getTransactionMonitor().getExitPointFilter().isFiltered(identTitle)) {
            if (pContext == null || pContext.getEntryPoint() == null
                    || (!pContext.getEntryPoint().isEnabled())) {
                if (LOG2.isTraceEnabled()) {
                    LOG2.trace(strings[0] + getExitPointType() + "");
                }
                return true;
            }
            if (TransactionMonitorService.getTransactionMonitor().getExitPointFilter().isExcluded(identTitle)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getInterceptorId() {
        // The id comes from the fast interceptor registry rather than a constant held in this
        // class.
        return FastInterceptorClassRegistry.getCustomExitInterceptorId();
    }

    /**
     * Works on the fresh array from toCharArray and flips a lone character with 0x04 before
     * decodeString applies its own key.
     */
    private static char[] decodeCharArray(String s) {
        char chars[] = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x04;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its position mod 5, so positions 0 to 5
     * use 0x10, 0x35, 0x3f, 0x49, 0x04 and 0x10. The array passed in is overwritten, and the
     * result is interned.
     */
    private static String decodeString(char[] chars) {
        int i = 0;
        int m = 0;
        for (char c : chars) {
            switch (i % 5) {
            case 0: {
                m = 0x10;
                break;
            }
            case 1: {
                m = 0x35;
                break;
            }
            case 2: {
                m = 0x3f;
                break;
            }
            case 3: {
                m = 0x49;
                break;
            }
            default: {
                m = 0x4;
                break;
            }

            }
            chars[i++] = (char) (c ^ m);
        }
        String y = new String(chars);
        return y.intern();
    }
}
