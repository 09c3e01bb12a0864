/*
 * Runs as the delayed retry that MetricStreamSession schedules for parameters whose metrics were
 * not found. It holds the session, the operation id captured at scheduling time and the deferred
 * parameters. When it runs, it sends them back through the session's dispatchParameters only if
 * the session's current operation has that same id, which may schedule yet another retry. If the
 * operation was stopped or replaced, it logs the id and the parameters are dropped.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

import java.util.ArrayList;

class MetricStreamTask implements JavaSpecificHook {

    final String opId;
    final ArrayList<ITransientOperationParameters> parameters;
    final MetricStreamSession session;

    private static final String[] MESSAGES = {decode(""), decode("")};

    MetricStreamTask(MetricStreamSession session, String opId, ArrayList<ITransientOperationParameters> parameters){
        this.session = session;
        this.opId =opId;
        this.parameters = parameters;
    }

    public void run() {
        // Both a null operation and a different opId mean the stream that deferred these
        // parameters is gone.
        if(MetricStreamSession.getOperation(session) != null && opId.equals(MetricStreamSession.getOperation(session).getOpId())  ){
            MetricStreamSession.dispatchDeferredParameters(session,  (ITransientOperationParameters[]) parameters.toArray(new ITransientOperationParameters[parameters.size()]));
        }
        else {
            MetricStreamSession.getLogger().warn(
                    MESSAGES[1] + opId + MESSAGES[0]);
        }
    }

    // strings are stored XOR-masked
    private static String decode(String s) {
        // Characters are XORed with a key that cycles over five positions, and the result is
        // interned.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 17;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
