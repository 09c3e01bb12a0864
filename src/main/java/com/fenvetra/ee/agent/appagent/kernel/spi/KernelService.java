package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.ControllerSettings;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.RegistrationState;
import com.fenvetra.ee.agent.appagent.services.snapshot.Candidate;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.Settings;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorProvider;
import com.fenvetra.ee.agent.util.AgentLogFile;
import com.fenvetra.ee.agent.util.AgentLogger;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.FileSizeLimiter;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.FileFilter;
import java.util.Map;

public interface KernelService {
    String getDescription();

    String getVersion();

    String getAgentIdentity();

    String getComponentName();

    BusinessTransactionType getBusinessTransactionType();

    BusinessTransactionType getApplication();

    TransactionEntryPointType getEntryPointType();

    TransactionEntryPointType getDefaultEntryPointType();

    AgentLogger createBciEngine(String configFileName, String processName);

    Thread createThread(TransactionContext2 transactionContext);

    Thread getThread(TransactionContext2 transactionContext);

    Thread getThread(ExitCallContext exitCallContext);

    void registerHandlers(EntryPointConfigurator[] entryPointHandlers, ExitPointConfigurator[] exitPointHandlers,
                          CacheMap<String, ExitPointConfigurator> classNameMap);

    void limitFileSizes(File[] files, FileSizeLimiter limiter, File nodeProperties, FileFilter propertyFilter);

    void addPerformanceCounters(Map<BTPerformanceCounterType, String> counters);

    CallStackSampler3 createCallStackSampler(Scheduler scheduler, SnapshotContext snapshotContext, AgentServices services,
                                             boolean enabled);

    void onSnapshotFlushed(CallStackSampler3 sampler, ExitCallContext exitCallContext);

    void decorateSegment(RequestSegmentData segment, Candidate candidate);

    void registerSnapshotService(SnapshotService snapshotService);

    Settings createMetricsSettings(AggregatorProvider aggregatorProvider);

    Settings getMetricsSettings(AggregatorProvider aggregatorProvider, long metricFrequency);

    AgentLogFile openLogger(String directory, String fileName);

    void attach(com.fenvetra.ee.agent.appagent.services.bciengine.AgentContext interceptorRegistry, boolean enabled);

    void applyApplicationConfiguration(ApplicationConfiguration configuration, TransactionMonitorService monitor, Logger log);

    void applyErrorConfiguration(ErrorConfiguration configuration, Logger log);

    void register(ControllerSettings controllerSettings);

    void setMonitoringEnabled(boolean enabled);

    void suspend();

    void resume(RegistrationState.State state, Logger log);

    void triggerUpdate();

    void notifyConfigChanged();
}
