/*
 * Works the same way as ConsolePrintListener and differs only in the key used to build its prefix:
 * printMessage prints that prefix plus the ClassContext's class name to System.out as a single
 * line.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEventListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHierarchyInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterceptorBinding;

class ConsoleTraceListener implements BciEventListener
{
    private static final String prefix;

    public void printMessage(ClassContext classContext, ClassInterceptorBinding binding)
    {
        System.out.println(prefix + classContext.getClassName() + "");
    }

    public void handleEvent(ClassContext classCtx, ClassContext2 classCtx2, ClassHierarchyInfo hierarchyInfo, ClassInterceptorBinding binding)
    {

    }

    static {
      // Runs once at class initialization, and because prefix is static final it must be assigned
      // here; the key cycles every five characters, so index 5 reuses the key of index 0.
      char[] chars = "".toCharArray();int i = 0;for (int len = chars.length; i < len; i++)
      {
        chars[i] = ((char)(chars[i] ^ (i % 5 == 0 ? '`' : i % 5 == 1 ? 'v' : i % 5 == 2 ? 'u' : i % 5 == 3 ? '6' : 23)));
      }prefix = new String(chars).intern();
    }

    ConsoleTraceListener(JdbcHookAccess access) {
    }
}
