/*
 * Console listener for bytecode-instrumentation events: printMessage writes one line to standard
 * output, made of a fixed prefix followed by the class name from the ClassContext. The prefix is
 * computed once, when the class initializes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEventListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHierarchyInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterceptorBinding;

class ConsolePrintListener implements BciEventListener {
    private static final String prefix;

    public void printMessage(ClassContext context, ClassInterceptorBinding binding) {
        System.out.println(prefix + context.getClassName() + "");
    }

    public void handleEvent(ClassContext context, ClassContext2 context2, ClassHierarchyInfo info, ClassInterceptorBinding binding) {
    }

    static {
        // The prefix is built by XORing each character with one of five key values picked by index
        // modulo 5, then interned so every use shares one String instance.
        char[] chars = "".toCharArray();int i = 0;for (int len = chars.length; i < len; i++)
        {
            chars[i] = ((char)(chars[i] ^ (i % 5 == 0 ? 19 : i % 5 == 1 ? 'l' : i % 5 == 2 ? 'I' : i % 5 == 3 ? '<' : 17)));
        }prefix = new String(chars).intern();
    }

    ConsolePrintListener(JdbcHookAccess access) {
    }
}
