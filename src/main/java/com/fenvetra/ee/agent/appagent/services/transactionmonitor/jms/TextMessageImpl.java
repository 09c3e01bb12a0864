package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

/**
 * A tracked JMS text message, whose text the content match rules read.
 */
public class TextMessageImpl extends JmsRequestContext {

    public String getText() {
        Object message = getMessage();
        return message == null ? null : JmsMessageHelper.getText(message);
    }
}
