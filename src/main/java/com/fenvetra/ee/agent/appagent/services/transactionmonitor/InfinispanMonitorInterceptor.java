/*
 * Entry interceptor that checks whether Infinispan monitoring is enabled and resolves an
 * identifier for the intercepted instance before delegating to AbstractInterceptor. If either
 * check fails, it returns null without calling the superclass. Otherwise it asks the
 * TransactionMonitor whether that identifier is tracked. It then returns the superclass result
 * wrapped together with that flag by ResultWrapper. The monitor comes from
 * TransactionMonitorService unless the other constructor is given one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.AbstractInterceptor;
import com.fenvetra.ee.agent.util.ResultWrapper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class InfinispanMonitorInterceptor extends AbstractInterceptor
{
    private static final Logger logger;
    private static final String name;
    private static final String description;
    private static final int interceptorId;
    private final TransactionMonitor transactionMonitor;

    static {
        description = decode("");
        name = decode("");
        // The logger is named by the decoded name, which is assigned on the line above.
        logger = Logger.getLogger(name);
        interceptorId = FastInterceptorClassRegistry.Id.InfinispanEntryInterceptor.ordinal();
    }

    public InfinispanMonitorInterceptor()
    {
        // The monitor is fetched once at construction and held in a final field, so this instance
        // keeps that monitor even if the service later hands out another.
        this(TransactionMonitorService.getTransactionMonitor());
    }

    public InfinispanMonitorInterceptor(TransactionMonitor transactionMonitor)
    {
        this.transactionMonitor = transactionMonitor;
    }

    @Override
    public Object onMethodBegin(Object instance, String name, String desc, Object[] args, int callType)
    {
        // Checked on every call rather than cached in this class.
        if (!(InfinispanMonitoringConfig.isEnabled())) {
            return null;
        }
        String strId = ExitPointResolver.resolveName(logger, instance);
        if (strId == null) {
            return null;
        }
        // Tracking is decided before the superclass runs, and the wrapper carries both the
        // superclass result and this flag as the begin state.
        boolean trackable = this.transactionMonitor.isTracked(strId);
        Object result = super.onMethodBegin(instance, name, desc, args, callType);
        return ResultWrapper.wrap(result, trackable);
    }

    @Override
    public int getInterceptorId()
    {
        return interceptorId;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    // XOR-decodes an obfuscated string constant with a repeating five-value key.
    private static String decode(String value){
      char[] c = value.toCharArray();
      for (int pos = 0, size = c.length; pos < size; pos++) {
          int key;
          switch (pos % 5) {
              case 0:
                  key = 82;
                  break;
              case 1:
                  key = 70;
                  break;
              case 2:
                  key = 99;
                  break;
              case 3:
                  key = 106;
                  break;
              default:
                  key = 123;
                  break;
          }
          c[pos] = (char) (c[pos] ^ key);
      }

      return new String(c).intern();
    }
}
