/*
 * Correlates a worker's processing with the message id it carries. At method begin it reads the
 * field named strings[3] from the target; if that value's class name contains strings[1], the id
 * field strings[2] is read from it, otherwise from the target itself. A String id is passed to
 * correlate only while correlation is enabled, and a true result is signalled by returning a Byte
 * of 1. Because shouldCallOnMethodEnd is true, onMethodEnd runs and clears the correlation for any
 * non-null target.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 *  Reads the message id from the intercepted worker and, when correlation is
 *  enabled, correlates the worker with it; the correlation is ended when the
 *  method ends.
 */
public class SynapseServerWorkerInterceptor extends AbstractBciInterceptor {
    private static final int interceptorId;
    private static final String name;
    private static final String description;
    /**
     * Fetched once when the interceptor is created and used by both onMethodBegin and onMethodEnd.
     */
    private final AgentContext correlator = TransactionMonitorService.getAgentContext();
	private static final Logger logger;

	/**
	 * @inheritDoc
	 */
	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public String getDescription() {
		return description;
	}


	/**
	 * @inheritDoc
	 */
	@Override
	public boolean shouldCallOnMethodEnd() {
		return true;
	}


    @Override
    public Object onMethodBegin(Object target, String caller, String methodName,
            Object[] params, int id) {
        boolean isWorkerStart = false;
        if (target != null) {
            try {
                Object workerMessageContext = ReflectionHelper.getFieldValue(target, strings[3]);
                // A null first field skips correlation entirely; the id lookup only happens when
                // that field is present.
                if (workerMessageContext != null) {
                    // This is a substring match on the runtime class name: when it contains
                    // strings[1], the id is read from the nested object rather than the worker.
                    if (ReflectionHelper.getClassName(workerMessageContext).contains(strings[1])) {
                        target = workerMessageContext;
                    }
                    Object msgId = ReflectionHelper.getDeclaredFieldValue(target, strings[2]);
                    if (logger.isDebugEnabled()) {
                        logger.debug(strings[0] + msgId);
                    }
                    // Non-String ids, including null, are ignored, and the method returns null.
                    if (msgId != null && msgId instanceof String) {
                        if (correlator.isCorrelationEnabled()) {
                            isWorkerStart = correlator.correlate((String) msgId, true);
                        }
                    }
                }
            } catch (ReflectionException2 e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[4], e);
                }
            }
        }

        // (byte) 1 is boxed to a Byte; null means correlate was not called or returned false.
        return (isWorkerStart ? (byte) 1 : null);
    }

    @Override
    public void onMethodEnd(Object target, Object returnVal, String caller, String methodName,
            Object[] params, Throwable t, Object o, int id) {
        if (target != null) {
            // The state object o is not consulted, so correlation is cleared even when
            // onMethodBegin returned null.
            correlator.clearCorrelation();
        }
    }

    private static final String[] strings;
    static {
        String[] decoded = new String[5];
        description = decryptString(toXorChars(""));
        name = decryptString(toXorChars(""));
        decoded[0] = decryptString(toXorChars(""));
        decoded[1] = decryptString(toXorChars(""));
        decoded[2] = decryptString(toXorChars(""));
        decoded[3] = decryptString(toXorChars(""));
        decoded[4] = decryptString(toXorChars(""));
        strings = decoded;
        interceptorId = FastInterceptorClassRegistry.Id.SynapseServerWorkerCorrelationInterceptor.ordinal();
        logger = Logger.getLogger(decryptString(toXorChars("")));
    }

    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            // Only a one-character input is altered, by XOR with 9, before decryptString applies
            // its key.
            chars[0] = (char) (chars[0] ^ 9);
        }
        return chars
                ;
    }

    // XOR-decodes an obfuscated string constant with a repeating five-value key.
    private static String decryptString(char[] chars) {
        // Index i uses the key for i % 5, so index 8 takes 90; the result is interned.
        for (int i = 0, len = chars.length; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 90;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
