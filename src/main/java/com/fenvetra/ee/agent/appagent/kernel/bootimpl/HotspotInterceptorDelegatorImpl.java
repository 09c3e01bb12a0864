/*
 * Forwards hotspot begin and end events to one bound IHotspotInterceptor, along with the calling
 * thread's BootHotspotData. Data is taken from a static array indexed by thread id, or from a
 * thread-local when the id is beyond the array or debugMode is nonzero. Events are dropped when
 * that data is missing or invalid, and the call is timed when the inherited hook is active. Until
 * bindInterceptor supplies an interceptor, calls reach a null reference; the resulting exception
 * is caught and logged as a warning.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.boot.hotspot.BootHotspotData;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IHotspotInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IHotspotInterceptorDelegator;

public class HotspotInterceptorDelegatorImpl extends BaseMethodInterceptorDelegatorImpl implements IHotspotInterceptorDelegator {
    public final void OnHotspotBegin(int fmid, int tid, String className, String methodName) {
        try {
            BootHotspotData data;
            long threadId = Thread.currentThread().getId();
            // The cast is used only after the check below confirms threadId is less than the array
            // length. For example, thread id 12 with an array of 1024 reads hotspots[12], while id
            // 5000 uses the thread-local.
            final int containerIndex = (int) threadId;
            if (threadId < BootHotspotData.hotspots.length) {
                data = BootHotspotData.hotspots[containerIndex];
                if (InterceptorClassRegistry.debugMode != 0) {
                    data = (BootHotspotData) BootHotspotData.hotspotThreadLocal.get();
                }
            } else {
                data = (BootHotspotData) BootHotspotData.hotspotThreadLocal.get();
            }
            // quick sanity checks
            if (data == null || data.btId == -1l || data.corrupted || data.stackPtr >= BootHotspotData.maxDepth) {
                return;
            }
            long startTime = 0;
            long startingCPUTime = 0;
            // This hook call takes no fmid or interceptor, unlike the fast delegator's. startTime
            // of 0 means the call is untimed.
            CallTimingHook hook = callTimingHook;
            if (hook != null) {
                if (hook.isActive()) {
                    startTime = hook.startTime();
                    startingCPUTime = hook.startCpuTime();
                }
            }
            // The finally records timing even when the interceptor throws. The throwable then
            // reaches the outer catch and is logged.
            try {
                hotspotInterceptor.methodStart(fmid, tid, data);
            } finally {
                if (startTime != 0) {
                    hook.record(startTime, startingCPUTime, FastMethodInterceptorDelegatorImpl.CallType.METHOD_BEGIN);
                }
            }
        } catch (Throwable t) {
            // The begin warning ends with encodedStrings[0]; the end warning below uses
            // encodedStrings[2].
            this.safeWarn(encodedStrings[1] + t.toString() + encodedStrings[0], t);
        }
    }

    public final void OnHotspotEnd(int fmid, int tid, String className, String methodName) {
        try {
            BootHotspotData data;
            long threadId = Thread.currentThread().getId();
            final int containerIndex = (int) threadId;
            if (threadId < BootHotspotData.hotspots.length) {
                data = BootHotspotData.hotspots[containerIndex];
                if (InterceptorClassRegistry.debugMode != 0) {
                    data = (BootHotspotData) BootHotspotData.hotspotThreadLocal.get();
                }
            } else {
                data = (BootHotspotData) BootHotspotData.hotspotThreadLocal.get();
            }
            // Uses the same validity checks as OnHotspotBegin, so a thread whose data fails them
            // gets neither begin nor end events.
            if (data == null || data.btId == -1l || data.corrupted || data.stackPtr >= BootHotspotData.maxDepth) {
                return;
            }
            long startTime = 0;
            long startingCPUTime = 0;
            CallTimingHook hook = callTimingHook;
            if (hook != null) {
                if (hook.isActive()) {
                    startTime = hook.startTime();
                    startingCPUTime = hook.startCpuTime();
                }
            }
            try {
                hotspotInterceptor.methodEnd(fmid, tid, data);
            } finally {
                if (startTime != 0) {
                    hook.record(startTime, startingCPUTime, FastMethodInterceptorDelegatorImpl.CallType.METHOD_END);
                }
            }
        } catch (Throwable t) {
            this.safeWarn(encodedStrings[1] + t.toString() + encodedStrings[2], t);
        }
    }

    public final void bindInterceptor(IHotspotInterceptor interceptor) {
        // Either branch leaves the given interceptor as the current one, and passing null clears
        // it.
        if (this.hotspotInterceptor == null) {
            this.hotspotInterceptor = interceptor;
        } else if (this.hotspotInterceptor != interceptor) {
            this.hotspotInterceptor = interceptor;
        }
    }

    /**
     * volatile so event threads see a new binding without further synchronization.
     */
    private volatile IHotspotInterceptor hotspotInterceptor = null;

    // XOR-decodes an obfuscated string constant
    private static String decode(final String s) {
        // The key cycles with position modulo 5, and the result is interned.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Fragments for the warnings in OnHotspotBegin and OnHotspotEnd: index 1 precedes the
     * exception text, and 0 or 2 follows it.
     */
    private static final String[] encodedStrings = new String[] {
            decode(""),
            decode(""),
            decode(""),
    };

}
