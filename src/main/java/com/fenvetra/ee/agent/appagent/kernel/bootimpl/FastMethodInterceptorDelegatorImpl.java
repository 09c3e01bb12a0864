/*
 * Routes method-begin and method-end callbacks from instrumented code to the fast interceptor that
 * the registry holds for each fmid. Each public safe* entry point catches every Throwable, so
 * instrumented code sees only a return value. A per-thread ReentrancyGuard drops callbacks fired
 * while another dispatch is already running on the same thread. The NoReentrantCheck variants do
 * the actual work: interceptor lookup, breaker check, optional privileged dispatch and timing. The
 * value returned by safeOnMethodBegin must be passed back as beginState to safeOnMethodEnd,
 * because skipSentinel there turns the end call into a no-op.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BreakTracker;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptorDelegator;

/**
 * <p>Delegator that dispatches method begin and end calls to the fast interceptors of the registered
 * {@link IFastInterceptorClassRegistry}, using a per-thread reentrancy guard to skip nested calls.</p>
 */
public class FastMethodInterceptorDelegatorImpl extends BaseMethodInterceptorDelegatorImpl implements IFastMethodInterceptorDelegator {

    /**
     * Returns the transformation id held by the current thread's reentrancy guard.
     */
    public final int getTransformationId() {
        // During a guarded dispatch this reads the tid that safeOnMethodBegin or safeOnMethodEnd
        // passed to enter(tid), so interceptor code can get it without a parameter.
        return reentrancyGuards.get().transformationId();
    }

    /**
     * Disables or enables interceptor dispatch.
     *
     * @param doDisable - boolean flag indicating whether interceptors should be on/off
     */
    @Override
    public final void setAgentDisabled(boolean doDisable) {
        // Only safeOnMethodBegin reads this flag. End calls are suppressed indirectly, because a
        // begin made while disabled returns skipSentinel, and safeOnMethodEnd ignores that state.
        this.agentDisabled = doDisable;
    }

    /**
     * Returns skipSentinel when dispatch is off, null when the call is filtered, nested or fails,
     * and otherwise the interceptor's begin state.
     */
    public final Object safeOnMethodBegin(final int fmid, final int tid, final Object invokee, final String className, final String methodName, final Object[] args) {
        try {
            if (agentDisabled || interceptorsSuspended) {
                return skipSentinel;
            }
            // Returns null rather than skipSentinel, so the matching end call is not
            // short-circuited and runs its own checks.
            if (interceptorRegistry.shouldNotDispatchFMID(fmid)) {
                return null;
            }
            ReentrancyGuard guard = null;
            // Only fmids whose value is above the marker's ordinal take the guard. An fmid equal
            // to or below that ordinal runs with guard left null and is dispatched even when
            // nested. safeOnMethodEnd, by contrast, always checks the guard.
            if (fmid > FastInterceptorClassRegistry.Id.IgnoreReentrantCheckOnBeginMarker.ordinal()) {
                guard = reentrancyGuards.get();
                // Already entered means an interceptor on this thread triggered instrumented code,
                // and that inner callback is dropped.
                if (guard.isEntered()) {
                    return null;
                }
                guard.enter(tid);
            }
            // The finally releases the guard even if dispatch throws; otherwise every later
            // callback on this thread would be skipped.
            try {
                // check reentrant below
                return safeOnMethodBeginNoReentrantCheck(fmid, tid, invokee, className, methodName, args);
            } finally {
                if (guard != null) {
                    guard.exit();
                }
            }
        } catch (Throwable t) {
            return null;
        }

    }

    /**
     * Looks up the interceptor for fmid and logs a warning if none exists. It then applies the
     * breaker and times the call when a hook is active.
     */
    public final Object safeOnMethodBeginNoReentrantCheck(final int fmid, final int tid, final Object invokee, final String className, final String methodName, final Object[] args) {
        try {
            final IFastMethodInterceptor fastInterceptor = interceptorRegistry.getFastInterceptorInstance(fmid);
            if (fastInterceptor == null) {
                this.safeWarn(encodedStrings[2] + fmid + encodedStrings[4] + className + "" + methodName, null);
                return null;
            }
            try {
                // The breaker is consulted only when retransformation is unsupported and tid lies
                // between 1 and 4999. A true entry in BREAKER_ARRAY for that tid skips the
                // interceptor entirely.
                if (breakerEnabled && tid > 0 && tid < 5000) {
                    // skip when the breaker for this transformation id is tripped
                    if (BreakTracker.BREAKER_ARRAY[tid]) {
                        return null;
                    }
                }
            } catch (Throwable t) {
                // ignored
            }
            try {
                try {
                // beginStarted here is paired with beginFinished in the outer finally, so the
                // tracker sees both halves even on early returns.
                if (InterceptorCallTracker.enabled) { InterceptorCallTracker.beginStarted(tid); }
                // With privilegedDispatch set, the interceptor runs inside
                // AccessController.doPrivileged. When debugMode is 0, that result is returned.
                // When debugMode is nonzero, execution falls through and onMethodBegin runs again
                // on the direct path below, whose result is returned instead.
                if (privilegedDispatch) {
                    Object retval = dispatchOnMethodBegin(fastInterceptor, fmid, tid, invokee, className, methodName, args);
                    if (InterceptorClassRegistry.debugMode == 0) {
                        return retval;
                    }
                }
                long startTime = 0;
                long startingCPUTime = 0;
                // The hook is read into a local once, so isActive, startTime and record all use
                // the same instance even if the field changes mid-call.
                CallTimingHook hook = callTimingHook;
                if (hook != null) {
                    if (hook.isActive(fmid, fastInterceptor)) {
                        startTime = hook.startTime();
                        startingCPUTime = hook.startCpuTime();
                    }
                }
                Object result = fastInterceptor.onMethodBegin(invokee, className, methodName, args, tid);
                // A startTime of 0 means the call was not timed, so record runs only when isActive
                // was true.
                if (startTime != 0) {
                    hook.record(startTime, startingCPUTime, fmid, fastInterceptor, CallType.METHOD_BEGIN);
                }
                return result;
                } catch (Throwable t) {
                    // The warning includes the interceptor's class name and the exception message;
                    // the method then returns null below.
                    this.safeWarn(encodedStrings[5] + fastInterceptor.getClass().getName() + encodedStrings[3] + t.getMessage(), t);
                }
                return null;
            } finally {
            if (InterceptorCallTracker.enabled) { InterceptorCallTracker.beginFinished(tid); }
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Unlike begin, this always uses the reentrancy guard, whatever the fmid.
     */
    public final void safeOnMethodEnd(final int fmid, final int tid, final Object invokee, final String className, final String methodName, final Object[] args, final Object beginState, final Throwable thrown, final Object endState) {
        try {
            // Short-circuit evaluation means methodName is compared only when invokee is null. A
            // null methodName then throws and is swallowed by the outer catch.
            if (invokee == null && methodName.equals(ignoredMethodName)) {
                // calls of the ignored method name on a null invokee are skipped
                return;
            }
            // This is an identity comparison with this instance's own sentinel object.
            if (beginState == skipSentinel) {
                return;
            }
            final ReentrancyGuard guard = reentrancyGuards.get();
            if (guard.isEntered()) {
                return;
            }
            guard.enter(tid);
            try {
                safeOnMethodEndNoReentrantCheck(fmid, tid, invokee, className, methodName, args, beginState, thrown, endState);
            } finally {
                guard.exit();
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Dispatches the method end to the interceptor without checking the reentrancy guard.
     *
     * @param tid          Misnomer not the Thread ID, THE TRANSFORMATION ID
     */
    public final void safeOnMethodEndNoReentrantCheck(final int fmid, final int tid, final Object invokee, final String className, final String methodName, final Object[] args, final Object beginState, final Throwable thrown, final Object endState) {
        // This mirrors safeOnMethodBeginNoReentrantCheck, with the same lookup, breaker,
        // privileged and timing steps, but it returns nothing.
        try {
            final IFastMethodInterceptor fastInterceptor = interceptorRegistry.getFastInterceptorInstance(fmid);

            if (fastInterceptor == null) {
                this.safeWarn(encodedStrings[2] + fmid + encodedStrings[1], null);
                return;
            }

            try {
                if (breakerEnabled && tid > 0 && tid < 5000) {
                    // skip when the breaker for this transformation id is tripped
                    if (BreakTracker.BREAKER_ARRAY[tid]) {
                        return;
                    }
                }
            } catch (Throwable t) {
                // ignored
            }
            try {
            if (InterceptorCallTracker.enabled) { InterceptorCallTracker.endStarted(tid); }
            if (privilegedDispatch) {
                // When debugMode is nonzero, onMethodEnd runs a second time below on the direct,
                // timed path.
                dispatchOnMethodEnd(fastInterceptor, fmid, tid, invokee, className, methodName, args, beginState, endState, thrown);
                if (InterceptorClassRegistry.debugMode == 0) {
                    return;
                }
            }
            long startTime = 0;
            long startingCPUTime = 0;
            CallTimingHook hook = callTimingHook;
            if (hook != null) {
                    if (hook.isActive(fmid, fastInterceptor)) {
                        startTime = hook.startTime();
                        startingCPUTime = hook.startCpuTime();
                    }
            }
            fastInterceptor.onMethodEnd(beginState, invokee, className, methodName, args, thrown, endState, tid);
            if (startTime != 0) {
                hook.record(startTime, startingCPUTime, fmid,  fastInterceptor, CallType.METHOD_END);
            }
            } catch (Throwable t) {
                // The failure is logged and the method returns; the finally below still reports
                // endFinished.
                this.safeWarn(encodedStrings[0] + fastInterceptor.getClass().getName() + encodedStrings[3] + t.getMessage(), t);
                return;
            } finally {
            if (InterceptorCallTracker.enabled) { InterceptorCallTracker.endFinished(tid); }
            }
        } catch (Throwable t) {
        }

    }

    /**
     * Each thread keeps one DispatchAction in callStates, created on its first use. prepare
     * refills it before every call, so later calls do not allocate.
     */
    static void dispatchOnMethodEnd(final IFastMethodInterceptor fastInterceptor,
                                    final int fmid,
                                    final int tid,
                                    final Object invokee,
                                    final String className,
                                    final String methodName, final Object[] args,
                                    final Object beginState,
                                    final Object endState,
                                    final Throwable thrown
    ) {
        DispatchAction action = callStates.get();
        if (action == null) {
            action = new DispatchAction();
            callStates.set(action);
        }
        action.prepare(fastInterceptor, fmid, tid, invokee, className, methodName, args, beginState, endState, thrown);
        java.security.AccessController.doPrivileged(action);
    }

    /**
     * Returns whatever the prepared action's run method produces, passed through doPrivileged.
     */
    static Object dispatchOnMethodBegin(final IFastMethodInterceptor fastInterceptor,
                                        final int fmid,
                                        final int tid,
                                        final Object object,
                                        final String className,
                                        final String methodName,
                                        final Object[] args
    ) {
        DispatchAction action = callStates.get();
        if (action == null) {
            action = new DispatchAction();
            callStates.set(action);
        }
        action.prepare(fastInterceptor, fmid, tid, object, className, methodName, args);
        return java.security.AccessController.doPrivileged(action);
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(final String s) {
        // The key depends on position modulo 5, so for example index 7 uses the same key as index
        // 2. The result is interned, so equal results share one String instance.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 116;
                    break;
                default:
                    key = 77;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Matched against the method name in safeOnMethodEnd for calls with a null invokee.
     */
    private static final String ignoredMethodName = decode("");

    /**
     * These are fragments for warning messages. Index 2 starts both missing-interceptor warnings,
     * 4 and 1 follow the fmid, 5 and 0 start the begin and end failure warnings, and 3 separates
     * the interceptor class name from the exception message.
     */
    private static final String[] encodedStrings = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * This field is static, so all delegator instances on a thread share one DispatchAction.
     */
    static ThreadLocal<DispatchAction> callStates = new ThreadLocal<DispatchAction>();

    /**
     * Set once at class initialization, so breaker checks are active only when retransformation is
     * not supported.
     */
    private static final boolean breakerEnabled = !AgentEntryPoint.reTransformSupported;

    /**
     * A fresh Object per instance, so only identity matters. A begin state returned by another
     * delegator instance never matches it.
     */
    private Object skipSentinel = new Object();

    /**
     * Each thread gets its own guard from ReentrancyGuardThreadLocal, which is given this
     * delegator.
     */
    private ThreadLocal<ReentrancyGuard> reentrancyGuards = new ReentrancyGuardThreadLocal(this);
    /**
     * Resolved once when the delegator is constructed and kept in a final field for all lookups.
     */
    private final IFastInterceptorClassRegistry interceptorRegistry = FastInterceptorClassRegistryBoot.getRegisteredImplementation();

}
