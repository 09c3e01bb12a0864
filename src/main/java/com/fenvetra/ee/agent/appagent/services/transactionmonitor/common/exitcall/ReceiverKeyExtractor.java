package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.PayloadExtractor;

/**
 * Reads the key (the URI of its destination) of a received message: the
 * message itself when it is text, else what its URI, destination or address
 * accessor answers.
 */
final class ReceiverKeyExtractor {
    private static final String[] KEY_ACCESSORS = {"getURI", "getUri", "getDestination", "getAddress"};

    private ReceiverKeyExtractor() {
    }

    static String extract(Object message) {
        if (message == null) {
            return null;
        }
        if (message instanceof CharSequence) {
            return message.toString();
        }
        for (String accessor : KEY_ACCESSORS) {
            try {
                Object key = PayloadExtractor.invokeNoArg(message, accessor);
                if (key != null) {
                    return key.toString();
                }
            } catch (ReflectiveOperationException e) {
                continue;
            }
        }
        return null;
    }
}
