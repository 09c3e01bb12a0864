/*
 * Holds agent-wide status in static atomic fields, so any thread can read or change a flag without
 * locking. The status covers lifecycle flags (initialized, startup complete, transformer
 * registered), whether retransforming or redefining is in progress, counters, timestamps and a
 * version string. Most setters log the new value after a prefix taken from stringTable, then store
 * it. setTransformCount also increments the public reloadCount when
 * AFastMethodInterceptor.toggleState is set. No method here enforces an order between the flags;
 * callers choose the sequence.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class AgentState {
    /**
     * The logger name is built at class load by the same two decoding steps as stringTable; static
     * methods can be called during static initialization, so declaring this field before those
     * methods and the table is fine.
     */
    private final static Logger logger = Logger.getLogger(decodeString(decodeChars("")));



    /**
     * instrumentationAllowed starts true while the other two start false, so instrumentation is
     * permitted until a caller turns it off.
     */
    private static AtomicBoolean
            reportingEnabled = new AtomicBoolean(false),
            instrumentationAllowed = new AtomicBoolean(true),
            transformerRegistered = new AtomicBoolean(false);
    /**
     * Both start at 0 until a caller stores a value; this class never checks that the end time
     * follows the start time.
     */
    private static AtomicLong
            lastStartTime = new AtomicLong(0),
            lastEndTime = new AtomicLong(0);
    private static AtomicBoolean retransforming = new AtomicBoolean(false);
    private static AtomicBoolean redefining = new AtomicBoolean(false);
    private static AtomicBoolean startupComplete = new AtomicBoolean(false);
    /**
     * Setters replace the value and there is no increment method here, so a get followed by a set
     * is not atomic as a pair.
     */
    private static AtomicInteger
            activeRequests = new AtomicInteger(0),
            errorCount = new AtomicInteger(0),
            transformCount = new AtomicInteger(0);

    private static AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Unlike the atomic fields, this is a plain static, so a write on one thread is not guaranteed
     * to be visible to another without other synchronization.
     */
    private static String agentVersion;

    public static boolean isInitialized() {
        return initialized.get();
    }

    public static void setInitialized(boolean initialized) {
        logger.info(stringTable[0] + initialized);
        AgentState.initialized.set(initialized);
    }

    public static boolean isReportingEnabled() {
        return reportingEnabled.get();
    }

    public static void setReportingEnabled(boolean reportingEnabled) {
        logger.info(stringTable[3] + reportingEnabled);
        AgentState.reportingEnabled.set(reportingEnabled);
    }

    public static void setRetransforming(boolean retransforming) {
        logger.info(stringTable[7] + retransforming);
        AgentState.retransforming.set(retransforming);
    }

    public static void setRedefining(boolean redefining) {
        logger.info(stringTable[5] + redefining);
        AgentState.redefining.set(redefining);
    }

    public static void setStartupComplete(boolean startupComplete) {
        logger.info(stringTable[2] + startupComplete);
        AgentState.startupComplete.set(startupComplete);
    }

    public static boolean isInstrumentationAllowed() {
        return instrumentationAllowed.get();
    }

    /**
     * This setter, like the timestamp, active-request and version setters, stores without logging.
     */
    public static void setInstrumentationAllowed(boolean _instrumentationAllowed) {
        instrumentationAllowed.set(_instrumentationAllowed);
    }

    public static boolean isTransformerRegistered() {
        return transformerRegistered.get();
    }

    public static void setTransformerRegistered(boolean _transformerRegistered) {
        logger.info(stringTable[1] + _transformerRegistered);
        transformerRegistered.set(_transformerRegistered);
    }

    public static long getLastStartTime() {
        return lastStartTime.get();
    }

    public static void setLastStartTime(long _lastStartTime) {
        lastStartTime.set(_lastStartTime);
    }

    public static long getLastEndTime() {
        return lastEndTime.get();
    }

    public static void setLastEndTime(long _lastEndTime) {
        lastEndTime.set(_lastEndTime);
    }

    public static boolean isRetransforming() {
        return retransforming.get();
    }

    public static boolean isRedefining() {
        return redefining.get();
    }

    public static boolean isStartupComplete() {
        return startupComplete.get();
    }

    public static int getActiveRequests() {
        return activeRequests.get();
    }

    public static void setActiveRequests(int activeRequests) {
        AgentState.activeRequests.set(activeRequests);
    }

    public static int getErrorCount() {
        return errorCount.get();
    }

    public static void setErrorCount(int errorCount) {
        logger.info(stringTable[4] + errorCount);
        AgentState.errorCount.set(errorCount);
    }

    public static String getAgentVersion() {
        return agentVersion;
    }

    public static void setAgentVersion(String agentVersion) {
        AgentState.agentVersion = agentVersion;
    }

    /**
     * Copies reloadCount into a local, logs and stores the new transform count, then writes count
     * + 1 back only if AFastMethodInterceptor.toggleState is true. For example, reloadCount 4
     * becomes 5 with the toggle on and stays 4 with it off. The read and the write are separate
     * steps, so two concurrent callers can both write the same value.
     */
    public static void setTransformCount(int _transformCount) {
        int count = reloadCount;
        logger.info(stringTable[6] + _transformCount);
        AgentState.transformCount.set(_transformCount);
        if (AFastMethodInterceptor.toggleState){
            count++;
            reloadCount = count;
        }
    }

    public static int getTransformCount() {
        return transformCount.get();
    }

    /**
     * Changes only a one-character input, XORing that character with 88; inputs of any other
     * length come back as their plain char arrays, ready for decodeString.
     */
    private static char[] decodeChars(String arg) {
        char[] chars = arg.toCharArray();
        if (chars.length==1){
            chars[0] ^= 88;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by index modulo 5 (53, 35, 76, 46, 88 for
     * positions 0 to 4, then repeating), so position 7 uses 76. The array passed in is modified,
     * and the result is interned so equal results share one String instance.
     */
    private static java.lang.String decodeString(char[] source) {
        char[] chars = source;
        int charsLen = chars.length;
        char c;
        for (int i = 0; charsLen > i; i++){
            c = chars[i];

            switch (i % 5){
                case 0:c ^= 53;
                    break;
                case 1:c ^= 35;
                    break;
                case 2:c ^= 76;
                    break;
                case 3:c ^= 46;
                    break;
                default:c ^= 88;
            }


            chars[i] = c;
        }
        return new String(chars).intern();
    }

    /**
     * The setters index this array directly: 0 initialized, 1 transformer registered, 2 startup
     * complete, 3 reporting, 4 error count, 5 redefining, 6 transform count, 7 retransforming.
     * Reordering the entries changes which prefix each setter logs.
     */
    private static final String[] stringTable = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars(""))
            };
    /**
     * Public and not atomic; in this class only setTransformCount writes it, but any code can read
     * or assign it directly.
     */
    public static int reloadCount;
}
