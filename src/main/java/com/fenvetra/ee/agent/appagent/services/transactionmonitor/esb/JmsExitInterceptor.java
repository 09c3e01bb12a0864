/*
 * Intercepts a JMS send as an exit point: it writes a correlation header into the outgoing message
 * and records a text detail from that message for snapshots. When the transaction monitor runs in
 * correlation-only mode, onMethodBegin writes the header itself, with an empty header since no
 * transaction context is passed, and may return before the base class runs. Otherwise the base
 * class drives the flow, using the exit call, exit-point type and snapshot hooks given here. The
 * message is always taken as the intercepted method's first argument, and its methods are reached
 * only by reflection.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.agent.util.reflect.ParameterTypes;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JmsExitInterceptor
        extends AbstractExitPointInterceptor {
    static Logger logger;
    /**
     * Read once per instance from the static logger, so a later change to the logger level is not
     * seen by an instance that already exists.
     */
    boolean debugEnabled = JmsExitInterceptor.logger.isDebugEnabled();
    public static final String TITLE;
    private static final String LABEL;
    private static final String[] strings;

    @Override
    public void onMethodBegin(MethodExecutionEnvironment env) {
        // In correlation-only mode the header goes in before the base class runs, and the static
        // JmsExitCall.proceed flag decides whether the base class runs at all.
        if (TransactionMonitorService.getInstance().isCorrelationOnly()) {
            this.startSnapshot(env, null);
            if (!JmsExitCall.proceed) {
                return;
            }
        }
        super.onMethodBegin(env);
    }

    @Override
    protected boolean isCollectingMetrics() {
        return true;
    }

    @Override
    protected boolean shouldResolveExitCall() {
        return true;
    }

    @Override
    protected ExitCall createExitCall(MethodExecutionEnvironment env, TransactionContext tx) {
        return new JmsExitCall(env);
    }

    @Override
    protected boolean isSnapshotCapable() {
        return true;
    }

    @Override
    protected void startSnapshot(MethodExecutionEnvironment env, TransactionContext2 tc) {
        try {
            if (this.debugEnabled) {
                logger.debug(strings[5] + env);
            }
            // A null invoked object means there is nothing to tag, so the message argument is not
            // touched.
            if (env.getInvokedObject() == null) {
                return;
            }
            Object jmsMesage = env.getParamValues()[0];
            // With no transaction context, as in the correlation-only path, an empty header is
            // still written so the message always carries the key.
            String correlationHeader = tc != null ? CorrelationHeaderBuilder.build(tc, null) : CorrelationHeaderBuilder.emptyHeader();
            // Calls a method taking two String arguments on the message, passing a fixed key and
            // the header, so no compile-time JMS type is needed.
            ReflectionHelper.invokeMethodChecked(jmsMesage, strings[4], ParameterTypes.STRING_STRING, new Object[]{strings[6], correlationHeader});
            if (this.debugEnabled) {
                logger.debug(strings[3] + correlationHeader + "");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            logger.warn(strings[2], e);
        }
    }

    @Override
    protected void recordSnapshotCall(MethodExecutionEnvironment env, SnapshotExitCall snapshotCall) {
        try {
            Object jmsMesage = env.getParamValues()[0];
            // The no-arg method's result is cast to String; a non-String result throws, is logged
            // below, and leaves the detail unset.
            snapshotCall.setDetailString((String)ReflectionHelper.invokeNoArgMethod(jmsMesage, strings[0]));
        }
        catch (Exception e) {
            logger.warn(strings[1], e);
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JMS;
    }

    @Override
    public String getName() {
        // Name and description both return the same TITLE constant.
        return TITLE;
    }

    @Override
    public String getDescription() {
        return TITLE;
    }

    private static char[] scrambleChars(String s) {
        char[] charArray = s.toCharArray();
        // Only single-character input is changed here, by the same value the loop below uses for
        // positions 4, 9, 14 and so on; longer input passes through unchanged.
        if (charArray.length == 1) {
            int n = 0;
            charArray[n] = (char)(charArray[n] ^ 106);
        }
        return charArray;
    }

    // Decodes a string constant by XOR with a rotating five-value key.
    private static String unscramble(char[] charArray) {
        char[] cArray = charArray;
        int n2 = cArray.length;
        for (int n3 = 0; n2 > n3; ++n3) {
            char c = cArray[n3];
            int n;
            // The key repeats every five characters: position 7 takes the case-2 value because 7 %
            // 5 == 2.
            switch (n3 % 5) {
                case 0:
                    n = 64;
                    break;
                case 1:
                    n = 52;
                    break;
                case 2:
                    n = 36;
                    break;
                case 3:
                    n = 40;
                    break;
                default:
                    n = 106;
                    break;
            }
            cArray[n3] = (char)(c ^ n);
        }
        // Interning makes equal constants share one String instance.
        return new String(cArray).intern();
    }

    static {
        String[] arrstring = new String[7];
        TITLE = JmsExitInterceptor.unscramble(JmsExitInterceptor.scrambleChars(""));
        LABEL = JmsExitInterceptor.unscramble(JmsExitInterceptor.scrambleChars(""));
        arrstring[0] = JmsExitInterceptor.unscramble(JmsExitInterceptor.scrambleChars(""));
        arrstring[1] = JmsExitInterceptor.unscramble(JmsExitInterceptor.scrambleChars(""));
        arrstring[2] = JmsExitInterceptor.unscramble(JmsExitInterceptor.scrambleChars(""));
        arrstring[3] = JmsExitInterceptor.unscramble(JmsExitInterceptor.scrambleChars(""));
        arrstring[4] = JmsExitInterceptor.unscramble(JmsExitInterceptor.scrambleChars(""));
        arrstring[5] = JmsExitInterceptor.unscramble(JmsExitInterceptor.scrambleChars(""));
        arrstring[6] = JmsExitInterceptor.unscramble(JmsExitInterceptor.scrambleChars(""));
        strings = arrstring;
        // The logger is set last in this block, so any constant built above must not log.
        logger = Logger.getLogger(JmsExitInterceptor.unscramble(JmsExitInterceptor.scrambleChars("")));
    }

}
