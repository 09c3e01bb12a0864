/*
 * Method interceptor whose begin hook passes the invoked object of each intercepted call to
 * ObjectTrackingService.trackIdentity, while its end hook does nothing. A warning naming the
 * environment is logged when there is no invoked object, or after tracking when
 * ServiceFlags.fastPath is non-zero. The name, description, log texts and logger name all come
 * from d when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractMethodInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

public class InvokedObjectInterceptor extends AbstractMethodInterceptor {

    public static final String name = d("");
    public static final String description = d("");
    private static final String[] decodedStrings = new String[] {d(""), d("")};
    private static Logger logger = Logger.getLogger(d(""));

    @Override
    public void onMethodBegin(MethodExecutionEnvironment environment) {
        Object invokedObject = environment.getInvokedObject();
        if (invokedObject != null) {
            ObjectTrackingService.trackIdentity(invokedObject);
            // With an invoked object present, returning here when fastPath is zero is what limits
            // the warning below to the null case.
            if (ServiceFlags.fastPath == 0) {
                return;
            }
        }
        logger.warn(decodedStrings[1] + environment + decodedStrings[0]);
    }

    @Override
    public void onMethodEnd(MethodExecutionEnvironment environment) {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    // Decodes an obfuscated string constant.
    private static String d(String str) {
        char[] toCharArray = str.toCharArray();
        int length = toCharArray.length;
        // A one-character input gets an extra XOR before the loop, so its only character is XORed
        // twice. Longer inputs go through the five-key loop alone.
        if (length == 1) {
            toCharArray[0] = (char) (toCharArray[0] ^ 93);
        }
        char[] cArr = toCharArray;
        int r3 = 0;
        while (length > r3) {
            char c;
            char c2 = cArr[r3];
            int i = r3 % 5;
            switch (i) {
                case 0:
                    c = '#';
                    break;
                case 1:
                    c = '8';
                    break;
                case 2:
                    c = 'c';
                    break;
                case 3:
                    c = '\u0018';
                    break;
                default:
                    c = ']';
                    break;
            }
            cArr[r3] = (char) (c2 ^ c);
            r3++;
        }
        return new String(cArr).intern();
    }
}
