/*
 * Full POJO kernel built on TransactionKernelService. registerHandlers fills the entry-point and
 * exit-point handler arrays, each slot indexed by an enum ordinal, and adds one named exit-point
 * configurator to the class-name map. The kernel uses a BciAgentLogger for bytecode work and adds
 * hotspot counters after the parent's counters. Three strings are decoded in place once at class
 * load; they supply the map key, the file-limit label and the component name.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciAgentLogger;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitorBootstrap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.NamedExitPointConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorConfigHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorAgentService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorConfigurator2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CorrelationConfigApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EjbEntryPointConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceEntryPointConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceConfigHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService6;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DefaultTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsEntryPointConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq.RabbitMqInstrumentationModule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.PojoTransactionManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RmiExitPointConfigurator;
import com.fenvetra.ee.agent.util.AgentLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.matchrule.MetricNamespace;
import com.fenvetra.ee.util.FileSizeLimiter;

import java.io.File;
import java.io.FileFilter;
import java.util.Map;

public class PojoAgentKernel extends TransactionKernelService {

    /**
     * Each element is replaced with its decoded, interned form in the static block. Index 0 is the
     * classNameMap key, 1 the limitFileSizes label and 2 the component name.
     */
    private static final String[] decodedStrings = {
            "",
            "",
            ""
    };

    static {
        // Key cycle by index mod 5 is 9, 121, 41, 122, 60. Example: the char at index 6 is XORed
        // with 121.
        for(int i=0;i<decodedStrings.length;++i){
            char[] string = decodedStrings[i].toCharArray();
            for (int j=0;j<string.length;++j){
                char c = string[j];
                int decodeChar;
                switch (j % 5) {
                    case 0:
                        decodeChar = 9;
                        break;
                    case 1:
                        decodeChar = 121;
                        break;
                    case 2:
                        decodeChar = 41;
                        break;
                    case 3:
                        decodeChar = 122;
                        break;
                    case 4:
                        decodeChar = 60;
                        break;
                    default:
                        decodeChar = c;
                }
                string[j] = (char)(c^decodeChar);
            }
            decodedStrings[i] = new String(string).intern();
        }
    }

    /**
     * super runs first, so these assignments override whatever the parent put in the same slots,
     * while slots not named here keep the parent's handlers. Each array must be longer than the
     * highest ordinal used here, or the assignment throws ArrayIndexOutOfBoundsException. Example:
     * the servlet handler lands at index TransactionEntryPointType.SERVLET.ordinal().
     */
    @Override
    public void registerHandlers(EntryPointConfigurator[] servletHandlers, ExitPointConfigurator[] invocationHandlers, com.fenvetra.ee.util.javaspecific.CacheMap<String, ExitPointConfigurator> classNameMap) {
        // AgentKernel.counter is read before super.registerHandlers. When
        // AFastMethodInterceptor.enabled is true, the value written back is this earlier reading
        // plus one, so it replaces any change made during the parent call.
        int counter = AgentKernel.counter;
        super.registerHandlers(servletHandlers, invocationHandlers, classNameMap);
        servletHandlers[TransactionEntryPointType.SERVLET.ordinal()] = new ServletTransactionMonitorService();
        servletHandlers[TransactionEntryPointType.EJB.ordinal()] = new EjbEntryPointConfigurator();
        servletHandlers[TransactionEntryPointType.POJO.ordinal()] = new PojoTransactionManager();
        servletHandlers[TransactionEntryPointType.STRUTS_ACTION.ordinal()] = new DefaultTransactionMonitorService();
        servletHandlers[TransactionEntryPointType.JMS.ordinal()] = new JmsEntryPointConfigurator();
        servletHandlers[TransactionEntryPointType.SPRING_BEAN.ordinal()] = new TransactionMonitorService6();
        servletHandlers[TransactionEntryPointType.WEB_SERVICE.ordinal()] = new WebServiceEntryPointConfigurator();
        servletHandlers[TransactionEntryPointType.BINARY_REMOTING.ordinal()] = new TransactionMonitorConfigurator2();
        invocationHandlers[TransactionExitPointType.JMS.ordinal()] = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.PackageRegistry();
        invocationHandlers[TransactionExitPointType.JDBC.ordinal()] = new JdbcTransactionMonitorService();
        invocationHandlers[TransactionExitPointType.HTTP.ordinal()] = new HttpTransactionMonitorService();
        invocationHandlers[TransactionExitPointType.RMI.ordinal()] = new RmiExitPointConfigurator();
        invocationHandlers[TransactionExitPointType.WEB_SERVICE.ordinal()] = new WebServiceConfigHandler();
        invocationHandlers[TransactionExitPointType.MQ.ordinal()] = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.JmsInterceptorBinder();
        invocationHandlers[TransactionExitPointType.THRIFT.ordinal()] = new CorrelationConfigApplier();
        invocationHandlers[TransactionExitPointType.CASSANDRA.ordinal()] = new TransactionMonitorConfigHandler();
        invocationHandlers[TransactionExitPointType.RABBITMQ.ordinal()] = new RabbitMqInstrumentationModule();
        invocationHandlers[TransactionExitPointType.NETWORK.ordinal()] = new TransactionMonitorAgentService();
        invocationHandlers[TransactionExitPointType.WEBSOCKET.ordinal()] = new TransactionMonitorBootstrap();
        // Keyed by decoded string 0, so lookups must use that exact class-name string.
        classNameMap.put(decodedStrings[0], new NamedExitPointConfigurator());
        if (AFastMethodInterceptor.enabled) {
            counter++;
            AgentKernel.counter = counter;
        }
    }

    @Override
    public BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.POJO;
    }

    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.POJO;
    }

    @Override
    public void limitFileSizes(File[] files, FileSizeLimiter limitJavaFileSizes, File node_properties, FileFilter propFilter) {
        // 131072000 equals 125 × 1048576. decodedStrings[1] is passed to the limiter along with
        // the files.
        limitJavaFileSizes.limit(files, 131072000, decodedStrings[1]);
    }

    @Override
    public AgentLogger createBciEngine(String configFileName, String processName) {
        // Unlike DefaultPojoAgentKernel, this kernel returns the bytecode-engine logger. The
        // config file and process name are not used.
        return new BciAgentLogger();
    }

    /**
     * The parent's counters are added first. Map.put then replaces any value the parent stored
     * under these four hotspot keys.
     */
    @Override
    public void addPerformanceCounters(Map<BTPerformanceCounterType, String> counters) {
        super.addPerformanceCounters(counters);
        counters.put(BTPerformanceCounterType.HOTSPOT_CALLCOUNT, MetricNamespace.HOTSPOT_CALL_COUNT);
        counters.put(BTPerformanceCounterType.HOTSPOT_SNAP_COUNT, MetricNamespace.HOTSPOT_SNAP_COUNT);
        counters.put(BTPerformanceCounterType.HOTSPOT_SNAP_SENT_COUNT, MetricNamespace.HOTSPOT_SNAP_SENT_COUNT);
        counters.put(BTPerformanceCounterType.HOTSPOT_SNAP_DROP_COUNT, MetricNamespace.HOTSPOT_SNAP_DROP_COUNT);
    }

    @Override
    public Thread createThread(TransactionContext2 tx) {
        // Reuses the thread held by the transaction context instead of creating one.
        return tx.getThread();
    }

    @Override
    public String getComponentName() {
        // Returns the interned decoded string 2, the same instance on every call.
        return decodedStrings[2];
    }
}
