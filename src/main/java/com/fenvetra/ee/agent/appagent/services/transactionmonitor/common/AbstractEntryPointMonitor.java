/*
 * Resolves business transactions from intercepted method calls, on method begin, method end or
 * both, as the subclass flags choose. handleEntry first runs the interception context's servlet
 * rules to register a servlet transaction name. Then, if no transaction is current on the thread,
 * it runs each match rule of the active thread context through the subclass's matchEntryPoint.
 * Matched names are looked up or registered in the transaction registry, and the first resulting
 * transaction is created, recorded and started. Exceptions thrown by the target method are
 * reported instead of resolved, and any failure during resolution is logged and never propagates
 * out of handleEntry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.HotspotSnapshotManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorFactory;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * A generic entry point monitor that abstracts out common logic in processing
 * entry point descriptions against incoming method invocations.
 *
 */
public abstract class AbstractEntryPointMonitor extends AbstractBciInterceptor {
    /**
     * Assigned once in the static initializer; logWrapper wraps this same logger and is the logger
     * handed to TransactionRegistrar.register.
     */
    private static Logger log;
    private static final AgentLogger logWrapper;
    /**
     * Message prefixes for the debug, trace and warn calls below, referenced by index 0 to 8; each
     * is built at class initialization by passing a literal through toChars and then decodeChars.
     */
    private static final String[] strings = new String[]{
            AbstractEntryPointMonitor.decodeChars(AbstractEntryPointMonitor.toChars("")),
            AbstractEntryPointMonitor.decodeChars(AbstractEntryPointMonitor.toChars("")),
            AbstractEntryPointMonitor.decodeChars(AbstractEntryPointMonitor.toChars("")),
            AbstractEntryPointMonitor.decodeChars(AbstractEntryPointMonitor.toChars("")),
            AbstractEntryPointMonitor.decodeChars(AbstractEntryPointMonitor.toChars("")),
            AbstractEntryPointMonitor.decodeChars(AbstractEntryPointMonitor.toChars("")),
            AbstractEntryPointMonitor.decodeChars(AbstractEntryPointMonitor.toChars("")),
            AbstractEntryPointMonitor.decodeChars(AbstractEntryPointMonitor.toChars("")),
            AbstractEntryPointMonitor.decodeChars(AbstractEntryPointMonitor.toChars(""))
    };

    static {
        // The logger name goes through the same two-step decoding as the message table.
        log = Logger.getLogger(AbstractEntryPointMonitor.decodeChars(AbstractEntryPointMonitor.toChars("")));
        logWrapper = new LoggerAdapter(log);
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // Parameter passing on begin follows the subclass's isBeginEnabled flag.
        return isBeginEnabled();
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // Both end callbacks follow isEndEnabled, so a subclass that resolves on exit also
        // receives the return value it can hand to matchEntryPoint.
        return isEndEnabled();
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return isEndEnabled();
    }

    @Override
    public Object onMethodBegin(Object target, String className, String
            hotSpotName, Object[] params, int invocationCounter) {
        // Resolution on entry passes a null return value and beforeBody true; the method returns
        // null, so no per-call state is produced here.
        if (isEntryEnabled()) {
            handleEntry(target, className, hotSpotName, params, null, invocationCounter, true);
        }
        return null;
    }

    @Override
    public void onMethodEnd(Object state, Object target, String className, String
            hotSpotName, Object[] params, Throwable thrown, Object returnValue, int invocationCounter) {
        // A thrown exception ends handling here: it is wrapped by ErrorFactory and reported, and
        // exit resolution is skipped even when isEndEnabled is true.
        if (thrown != null) {
            TransactionMonitorService.getInstance().getErrorReporter().report(ErrorFactory.create(thrown, null));
            if (log.isDebugEnabled()) {
                log.debug(AbstractEntryPointMonitor.strings[8], thrown);
            }
            return;
        }
        if (isEndEnabled()) {
            // Exit resolution passes the actual return value and beforeBody false.
            handleEntry(target, className, hotSpotName, params, returnValue, invocationCounter, false);
        }
    }

    /**
     * Handle entry point interception and resolution, optionally passing in a
     * return value. A transaction is only resolved and started when no
     * transaction is already running on the current thread.
     */
    protected void handleEntry(Object target, String className, String methodName, Object[] params, Object returnValue,
                               int invocationCounter, boolean beforeBody) {
        // When this flag is set, the rule loop below stops after its first iteration, so only the
        // first match rule is tried.
        boolean bl = TransactionMonitor.pc;
        try {
            // Servlet rule resolution runs first, whether or not a transaction is already current.
            this.handleServletEntry(target, className, methodName, params, returnValue, invocationCounter, beforeBody);
            TransactionContext2 currentTransaction = TransactionMonitorService.getInstance().getCurrentTransaction();
            if (log.isTraceEnabled()) {
                log.trace(AbstractEntryPointMonitor.strings[7] + currentTransaction);
            }
            // A new transaction is resolved only when none is current on the thread; an existing
            // one is left untouched.
            if (currentTransaction == null) {
                ThreadContext context = TransactionMonitorService.getInstance().getThreadContext();
                // Without an active thread context there are no rules to apply.
                if (context == null || !context.isActive()) return;
                ArrayList<String> resolvedTxnNames = new ArrayList<String>();
                if (log.isDebugEnabled()) {
                    log.debug(AbstractEntryPointMonitor.strings[0] + context.getMatchRules().size());
                }
                // Match rules and rule names are parallel lists: the rule at index i is paired
                // with the name at i, passed as the initial transaction id. Every rule is tried
                // and every match kept, e.g. three rules where rules 0 and 2 match yield two names
                // in rule order.
                for (int i = 0; i < context.getMatchRules().size(); ++i) {
                    String txnName = this.matchEntryPoint(target, className, methodName, params, returnValue,
                            invocationCounter, context.getEntryPointType(), context.getMatchRules().get(i), context.getRuleNames().get(i), beforeBody, context.getMatchContext());
                    if (log.isDebugEnabled()) {
                        log.debug(AbstractEntryPointMonitor.strings[2] + txnName + "");
                    }
                    if (txnName != null) {
                        resolvedTxnNames.add(txnName);
                    } else if (log.isDebugEnabled()) {
                        log.debug(AbstractEntryPointMonitor.strings[1] + MethodExecutionEnvironment.toString(target, className, methodName, params, null, returnValue));
                    }
                    if (!bl) continue;
                    break;
                }
                if (!resolvedTxnNames.isEmpty()) {
                    // Names become registered transactions; only the first, from the earliest
                    // matching rule, is created and started.
                    List<BusinessTransaction2> resolvedTxns = this.resolveEntryPoints(resolvedTxnNames, context.getEntryPointType(), context.getBusinessTransactionType());
                    if (!resolvedTxns.isEmpty()) {
                        TransactionContext txn = TransactionMonitorService.getInstance().createTransaction(resolvedTxns.get(0));
                        // A snapshot is taken right after creation when the new transaction asks
                        // for one.
                        if (txn.isSnapshotRequired()) {
                            HotspotSnapshotManager.takeSnapshot(txn, true);
                        }
                        if (txn != null) {
                            // Records this interceptor's string form on the transaction's
                            // interceptor trail before it starts.
                            txn.getInterceptorTrail().record(this.toString());
                            if (log.isDebugEnabled()) {
                                log.debug(AbstractEntryPointMonitor.strings[4] + resolvedTxns + AbstractEntryPointMonitor.strings[5] + context.getEntryPointType() + "");
                            }
                            boolean traceRequested = context.getTraceSettings().isTraceRequested();
                            // Starts the transaction bound to this thread context, with tracing
                            // taken from the context's trace settings and the last argument passed
                            // as false.
                            TransactionMonitorService.getInstance().startTransaction(txn, context, traceRequested, false);
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
        } catch (Throwable e) {
            // Any failure, including ones from handleServletEntry or the subclass matcher, is
            // logged at warn level and swallowed.
            log.warn(AbstractEntryPointMonitor.strings[6], e);
        }
    }

    /**
     * Resolves a servlet transaction name from the interception context's servlet rules and
     * registers it. Unlike handleEntry, it creates and starts no transaction.
     */
    protected void handleServletEntry(Object target, String className, String methodName, Object[] params, Object returnValue, int invocationCounter, boolean beforeBody) {
        boolean bl = TransactionMonitor.pc;
        InterceptionContext request = TransactionMonitorService.getInstance().getInterceptionContext();
        // Contexts that are already resolved or not enabled are skipped.
        if (!request.isResolved() && request.isEnabled()) {
            ArrayList<String> resolvedTxnNames;
            resolvedTxnNames = new ArrayList<String>();
            if (log.isDebugEnabled()) {
                log.debug(AbstractEntryPointMonitor.strings[0] + (request.getServletMatchRules() != null ? request.getServletMatchRules().size() : 0));
            }
            int i = 0;
            // Servlet rules and servlet rule names are parallel lists; each rule is matched with
            // the SERVLET entry point type and the request's match context, and the flag limits
            // the loop to one rule as in handleEntry.
            while (i < request.getServletMatchRules().size()) {
                String txnName = this.matchEntryPoint(target, className, methodName, params, returnValue, invocationCounter, TransactionEntryPointType.SERVLET, (IMatchPointRule) request.getServletMatchRules().get(i), request.getServletRuleNames().get(i), beforeBody, request.getMatchContext());
                if (log.isDebugEnabled()) {
                    log.debug(AbstractEntryPointMonitor.strings[2] + txnName + "");
                }
                if (txnName != null) {
                    resolvedTxnNames.add(txnName);
                } else if (log.isDebugEnabled()) {
                    log.debug(AbstractEntryPointMonitor.strings[1] + MethodExecutionEnvironment.toString(target, className, methodName, params, null, returnValue));
                }
                if (!bl) {
                    ++i;
                    continue;
                }
                break;
            }
            if (resolvedTxnNames.size() > 0) {
                // Only the first matched name is registered, with the adapter logger, SERVLET
                // type, true and the request's match context.
                TransactionRegistrar.register(resolvedTxnNames.get(0), logWrapper, TransactionEntryPointType.SERVLET, true, request.getMatchContext());
            }
            return;
        }
    }

    /**
     * Indicates whether entry points are resolved on method begin.
     */
    protected abstract boolean isEntryEnabled();

    /**
     * Indicates whether this interceptor handles method end.
     */
    protected abstract boolean isEndEnabled();

    /**
     * Indicates whether this interceptor is passed params on method begin.
     */
    protected abstract boolean isBeginEnabled();

    /**
     * Implementations of this method determine if the current invocation
     * matches a registered pattern of the particular entry point type.
     *
     * @param target               The object target that contains the method about to be
     *                             invoked or just having been invoked.
     * @param className            The fully qualified class name for the current method.
     * @param methodName           The simple name of the method.
     * @param params               The parameters supplied on method entry.
     * @param returnValue          For invocations that exited normally, this represents the
     *                             return value passed back from the method. The default value
     *                             is <code>null</code>.
     * @param rule                 The entry point description.
     * @return The transaction name for the resolved entry point pattern if it
     *         is found, otherwise <code>null</code>.
     */
    protected abstract String matchEntryPoint(Object target, String className, String methodName, Object[] params,
                                              Object returnValue, int invocationCounter, TransactionEntryPointType txnType, IMatchPointRule rule, String initialTransactionId, boolean beforeBody, TransactionContext3 context);

    /**
     * Looks up each of the given transaction names, registering the ones that
     * are not yet known.
     *
     * @param txnNames The set of resolved transaction names.
     * @param txnType  The type of transaction (web service, ejb, etc.).
     * @param btType   The business transaction type used when registering.
     * @return The set of transaction descriptions for resolved entry points.
     */
    private List<BusinessTransaction2> resolveEntryPoints(List<String> txnNames, TransactionEntryPointType txnType, BusinessTransactionType btType) {
        // Each name gets a lookup; a miss is registered with the given business transaction type
        // and the service's registration context and source. The result has one entry per name in
        // input order, or only the first when the flag is set.
        boolean bl = TransactionMonitor.pc;
        ArrayList<BusinessTransaction2> resolvedTransactions = new ArrayList<BusinessTransaction2>();
        for (String txnName : txnNames) {
            DiscoveryNamingConfig naming = new DiscoveryNamingConfig();
            // A fresh DiscoveryNamingConfig is built for every lookup.
            BusinessTransaction2 businessTransaction = TransactionMonitorService.getInstance().getTransactionRegistry().findTransaction(txnName, txnType, naming);
            if (businessTransaction == null) {
                if (log.isDebugEnabled()) {
                    log.debug(AbstractEntryPointMonitor.strings[3] + txnName + "");
                }
                businessTransaction = TransactionMonitorService.getInstance().getTransactionRegistry().registerTransaction(txnName, txnType, btType, TransactionMonitorService.getInstance().getRegistrationContext(), TransactionMonitorService.getRegistrationSource());
            }
            resolvedTransactions.add(businessTransaction);
            if (!bl) continue;
            break;
        }
        return resolvedTransactions;
    }

    /**
     * Turns the literal into a char array; a single-character literal also has its char XORed with
     * 63 before decodeChars runs, while longer literals pass through unchanged.
     */
    private static char[] toChars(String string) {
        char[] cArray = string.toCharArray();
        if (cArray.length == 1) {
            char[] cArray2 = cArray;
            cArray2[0] = (char) (cArray2[0] ^ 63);
        }
        return cArray;
    }

    /**
     * XORs each char in place with a key picked by its index mod 5, so index 5 reuses the key of
     * index 0 (43), then returns the interned string; the given array is overwritten.
     */
    private static String decodeChars(char[] cArray) {
        int n = cArray.length;
        char[] cArray2 = cArray;
        int n2 = 0;
        while ((n = n) > n2) {
            char[] ca = cArray2;
            int n3 = n2;
            int key;
            switch (n2 % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 77;
                    break;
                default:
                    key = 63;
                    break;
            }
            ca[n3] = (char) (ca[n3] ^ key);
            ++n2;
        }
        return new String(cArray2).intern();
    }
}
