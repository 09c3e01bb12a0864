package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.DefaultValues;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

/**
 * A task that reports and resets the counter of a diagnostic collector.
 */
class CounterFlushTask implements JavaSpecificHook {
    final AbstractDiagnosticCollector owner;
    private final AbstractDiagnosticCollector source;

    private static final String[] messages;

    static {
        String[] decoded = new String[2];
        decoded[0] = xorDecode("");
        decoded[1] = xorDecode("");
        messages = decoded;
    }

    /**
     * Constructor.
     *
     * @param owner  the collector that created this task.
     * @param source the collector whose counter will be flushed.
     */
    public CounterFlushTask(AbstractDiagnosticCollector owner, AbstractDiagnosticCollector source) {
        this.owner = owner;
        this.source = source;
    }


    /**
     * Reset the counter to 0 and produce a warning if the saved count is > 0.
     */
    public void run() {
        int countSaved = AbstractDiagnosticCollector.getCounter(source); //pull out the count
        AbstractDiagnosticCollector.setCounter(source, 0); //reset the counter within the source job

        //if the count is greater than 0 then log a warning
        if (countSaved > 0) {
            String message = messages[0] + countSaved + messages[1] +
                    AbstractDiagnosticCollector.getThreshold(source) + "";

            //create an agent event
            AgentEventData agentOut = new AgentEventData(TimeUtil.currentTime(), NotificationSeverity.WARN,
                    EventType.AGENT_EVENT, DefaultValues.getDefaultValue(), message);
            AbstractDiagnosticCollector.getServices(source).sendEvent(agentOut);

            AbstractDiagnosticCollector.getLoggingService(source).warn(message);
        }
    }

    private static String xorDecode(String input) {
        char[] buf = input.toCharArray();
        int bufLen = buf.length;
        for (int i = 0; bufLen > i; i++) {
            int xorChar;
            switch (i % 5) {
                case 0: {
                    xorChar = 123;
                    break;
                }
                case 1: {
                    xorChar = 72;
                    break;
                }
                case 2: {
                    xorChar = 80;
                    break;
                }
                case 3: {
                    xorChar = 111;
                    break;
                }
                default: {
                    xorChar = 4;
                    break;
                }
            }
            buf[i] = (char) (buf[i] ^ xorChar);
        }
        return new String(buf).intern();
    }

}
