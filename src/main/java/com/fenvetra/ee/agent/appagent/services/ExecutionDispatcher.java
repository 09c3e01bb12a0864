package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.util.javaspecific.ArgumentFuture;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ExecutionDispatcher {
    private static final Logger log = Logger.getLogger(decode(unmask("")));

    protected static volatile AgentState2 state;
    protected static volatile MethodHandler handler = NoOpMethodHandler.INSTANCE;

    protected static ServiceRegistry registry;
    protected static EventListener listener;

    protected static volatile boolean recording = false;
    protected static volatile boolean active = false;

    public static int depth = 0;

    private static final String[] MESSAGES = {decode(unmask("")),
            decode(unmask(""))};
	
	public static AgentState2 getState() {
		return state;
	}

	/**
     * Passes an event to the listener. Dispatching is deactivated when the
     * listener returns true.
     *
     * @param kind the event type that has occurred
     * @param args the arguments of this event
     */
    static void notifyEvent(int kind, ArgumentFuture<Integer> args) {
        if (listener == null) return;
        boolean inactive = listener.onEventWithArgs(kind, args);
        if (inactive) {
            active = false;
        }
    }
    /**
     * Passes an event to the listener. Dispatching is deactivated when the
     * listener returns true.
     *
     * @param kind the event type that has occurred
     */
    static void notifyEvent(int kind) {
        if (listener == null) return;
        boolean inactive = listener.onEvent(kind);
        if (inactive) {
            active = false;
        }

    }

    /**
     * Hands an invocation to the current handler while dispatching is active.
     * Dispatching is switched off before the handler runs.
     *
     * @param methodName the name of the method or field
     * @param invocationId the invocation ID
     */
    public static void recordInvocation(String methodName, String source, int invocationId, Class baseCaller) {
        try {
            if (!active) return;
            active = false;
            if (ExceptionReporter.isErrorReported()) {
                // Error reported: hand over without recording, then clear the report
                handler.onInvocation(false, methodName, source, invocationId, baseCaller);
                ExceptionReporter.clearErrorReported();
                if (depth==0) {
                    return;
                }
            }

            if (recording) {
                handler.onInvocation(true, methodName, source, invocationId, baseCaller);
            }
        } catch (Throwable t) {
            try {
                log.error(MESSAGES[0], t);
            } catch (Throwable t1) {
            }
        }
    }

    /**
     * Hands a method execution to the current handler while dispatching is
     * active.
     *
     * @param environment the method execution environment build during the bci
     * instrumentation.
     */
    public static void recordExecution(MethodExecutionEnvironment environment) {
        try {
            if (!active) return;
            if (ExceptionReporter.isErrorReported()) {
                // Error reported: hand over without recording, then clear the report
                handler.onExecution(false, environment);
                ExceptionReporter.clearErrorReported();
                if (depth==0) {
                    return;
                }
            }

            if (recording) {
                handler.onExecution(true, environment);
            }
        } catch (Throwable t) {
            try {
                log.error(MESSAGES[0], t);
            } catch (Throwable t1) {
            }
        }
    }

    static void activate() {
        if (!(handler instanceof ActiveMethodHandler)) {
            synchronized (handler) {
                if (!(handler instanceof ActiveMethodHandler)) {
                    log.info(MESSAGES[1]);
                    recording = true;
                    ActiveMethodHandler amh = new ActiveMethodHandler(state, registry);
                    handler = amh;
                }
            }
        }
    }

    public static void setHandler(MethodHandler handler) {
        ExecutionDispatcher.handler = handler;
    }

    public static MethodHandler getHandler() {
        return handler;
    }

    static void initialize(EventListener listener) {
        ExecutionDispatcher.listener = listener;
        state = new AgentState2();
        registry = ServiceRegistry.getInstance();
        handler = new RecordingMethodHandler(state, registry);
    }

    public static void shutdown() {
        if (state != null) {
            state.reset();
        }
        if (handler != null) {
            handler = NoOpMethodHandler.INSTANCE;
        }
        active = false;
    }

    public static void resetHandler() {
        handler = new RecordingMethodHandler(state, registry);
    }

    public static void setActive(boolean active) {
        ExecutionDispatcher.active = active;
    }

    public static void disableRecording() {
        if (handler != null) {
            handler = new RecordingMethodHandler(state, registry);
            recording = false;
        }
        active = false;
    }

    // strings are stored XOR-masked
    private static char[] unmask(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x31;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 49;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
