package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.DestinationMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageMatchRule;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JmsMessageRuleMatcherTest {

    private static JmsExitCallTracker received(final String correlationId, MessageDestinationType type, String name) {
        final DestinationBuilder destination = new DestinationBuilder().setDestination(type, name, name);
        return new JmsExitCallTracker() {
            @Override
            public String getCorrelationId() {
                return correlationId;
            }

            @Override
            public DestinationBuilder getDestination() {
                return destination;
            }
        };
    }

    @Test
    void everyConstraintOfTheRuleMustMatchTheMessage() {
        MessageMatchRule rule = new MessageMatchRule();
        rule.setJmsCorrelationID(new StringMatch(StringMatchType.STARTSWITH, "order-"));
        rule.setDestination(new DestinationMatchData(MessageDestinationType.QUEUE,
                new StringMatch(StringMatchType.EQUALS, "orders")));
        JmsMessageRuleMatcher matcher = new JmsMessageRuleMatcher();

        assertTrue(matcher.matches(received("order-17", MessageDestinationType.QUEUE, "orders"), rule, null, false));
        assertFalse(matcher.matches(received("invoice-1", MessageDestinationType.QUEUE, "orders"), rule, null, false));
        assertFalse(matcher.matches(received("order-17", MessageDestinationType.TOPIC, "orders"), rule, null, false));
        assertFalse(matcher.matches(received("order-17", MessageDestinationType.QUEUE, "refunds"), rule, null, false));
    }
}
