/*
 * Runs RabbitMQ calls through a ThreadLocalHelper kept per thread. process resolves a target from
 * an exchange object with resolveTarget and has the thread's helper invoke it. readProperty asks
 * the same helper for a named value of a message. getHelper builds the helper lazily from the
 * class of the first object passed on each thread, and both methods then share it on that thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.util.org.apache.log4j.Logger;

abstract class AbstractThreadLocalInvoker
        implements RabbitMQInvoker {
    private static final Logger logger = Logger.getLogger(decodeString(encodeChars("")));
    /**
     * Holds one helper per thread. Once set, it is reused for every later argument on that thread
     * without checking that argument's class.
     */
    private final ThreadLocal<ThreadLocalHelper> threadLocalHolder = new ThreadLocal<>();
    private static final String[] strings = {
            decodeString(encodeChars("")), decodeString(encodeChars("")),
            decodeString(encodeChars("")), decodeString(encodeChars("")),
            decodeString(encodeChars(""))};

    /**
     * With a null target nothing is invoked, and only the closing debug line with the exchange
     * object is written. With a target and debugFlag2 zero, the method returns at the flag check
     * after invoking, so the closing line is skipped. A nonzero flag lets control reach it.
     */
    public void process(Object exchangeObj) throws Exception {
        int flag = RabbitMQExitCall.debugFlag2;
        Object targetObj = this.resolveTarget(exchangeObj);
        if (targetObj != null) {
            ThreadLocalHelper helper = this.getHelper(targetObj);
            handled: {
                if (helper != null) {
                    helper.invoke(targetObj);
                    if (!logger.isDebugEnabled()) {
                        break handled;
                    }
                    logger.debug(strings[4]);
                    if (flag == 0) {
                        break handled;
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[2]);
                }
            }
            if (flag == 0) return;
        }
        if (!logger.isDebugEnabled()) return;
        logger.debug(strings[3] + exchangeObj + strings[1]);
    }

    /**
     * Returns null, with a debug line, only when no helper is available. Any exception from
     * creating the helper or from getValue propagates to the caller.
     */
    protected Object readProperty(Object messageObj, String propertyName) throws Exception {
        ThreadLocalHelper helper = this.getHelper(messageObj);
        if (helper != null) {
            return helper.getValue(messageObj, propertyName);
        }
        if (logger.isDebugEnabled()) {
            logger.debug(strings[0]);
        }
        return null;
    }

    /**
     * If the helper constructor throws, nothing is stored, so the next call on this thread tries
     * again.
     */
    private ThreadLocalHelper getHelper(Object targetObj) throws Exception {
        ThreadLocalHelper helper = this.threadLocalHolder.get();
        if (helper == null) {
            helper = new ThreadLocalHelper(targetObj.getClass());
            this.threadLocalHolder.set(helper);
        }
        return helper;
    }

    // Prepares an encoded string constant for decoding.
    private static char[] encodeChars(String ptn) {
        char[] charArray = ptn.toCharArray();
        if (charArray.length == 1) {
            charArray[0] ^= 85;
        }
        return charArray;
    }

    // Decodes a string constant with a rolling five-value XOR key.
    private static String decodeString(char[] encChars) {
        int length = encChars.length;
        char[] charArray = encChars;
        int index = 0;
        while (length > index) {
            char ch = charArray[index];
            int xor = switch (index % 5) {
                case 0 -> 46;
                case 1 -> 103;
                case 2 -> 118;
                case 3 -> 117;
                default -> 85;
            };
            charArray[index] = (char)(ch ^ xor);
            ++index;
        }
        return new String(charArray).intern();
    }
}
