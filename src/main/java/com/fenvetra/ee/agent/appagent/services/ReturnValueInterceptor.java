package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractMethodInterceptor;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ReturnValueInterceptor extends AbstractMethodInterceptor {

    public static final String name = d("");
    public static final String description = d("");
    private static final String[] decodedStrings = new String[] {d(""), d("")};
    private static Logger logger = Logger.getLogger(d(""));

    @Override
    public void onMethodBegin(MethodExecutionEnvironment environment) {
    }

    @Override
    public void onMethodEnd(MethodExecutionEnvironment environment) {
        Object returnValue = environment.getReturnValue();
        if (returnValue != null) {
            ObjectTrackingService.trackIncludedObject(returnValue);
            if (ServiceFlags.fastPath == 0) {
                return;
            }
        }
        logger.warn(decodedStrings[0] + environment + decodedStrings[1]);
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
        if (length == 1) {
            toCharArray[0] = (char) (toCharArray[0] ^ 'I');
        }
        char[] cArr = toCharArray;
        int r3 = 0;
        while (length > r3) {
            char c;
            char c2 = cArr[r3];
            int i = r3 % 5;
            switch (i) {
                case 0:
                    c = '\u0012';
                    break;
                case 1:
                    c = '\u001a';
                    break;
                case 2:
                    c = '9';
                    break;
                case 3:
                    c = '\u000b';
                    break;
                default:
                    c = 'I';
                    break;
            }
            cArr[r3] = (char) (c2 ^ c);
            r3++;
        }
        return new String(cArr).intern();
    }
}
