package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentEvent;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitorService;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Entry point configurator of the web service entry points: it starts the web service instrumentation once the
 * instrumentation is ready and hands it the match point configuration and the service endpoints. The SOAP
 * interceptor rules of the agent's XML configuration are installed, and replaced, on each configuration event.
 */
public class WebServiceEntryPointConfigurator extends AbstractTransactionMonitorService {

    private static final Logger logger = Logger.getLogger(WebServiceEntryPointConfigurator.class);

    private final WebServicesTransactionMonitor monitor = new WebServicesTransactionMonitor();
    private volatile PojoInterceptorRegistrar soapRegistrar;

    @Override
    public void configure(ConfigData configData, IConfigManager configManager) {
        this.monitor.configure(configData, configManager);
    }

    @Override
    protected String getServiceName() {
        return "WebServiceTransactionMonitor";
    }

    @Override
    public void initialize(InstrumentationContext instrumentationContext, SnapshotContext snapshotContext) {
        this.monitor.start(instrumentationContext, snapshotContext, getTransactionConfig(), getServiceEndpoints());
        this.monitor.run();
        this.soapRegistrar = new PojoInterceptorRegistrar(logger, instrumentationContext);
        TransactionMonitorService.addConfigObserver(new Observer() {
            public void update(Observable source, Object event) {
                if (event instanceof AgentEvent && ((AgentEvent) event).getPayload() instanceof Element) {
                    applySoapRules((AgentEvent) event);
                }
            }
        });
    }

    void applySoapRules(AgentEvent event) {
        PojoInterceptorRegistrar registrar = this.soapRegistrar;
        synchronized (registrar) {
            registrar.clearRules();
            WebServiceInterceptorBootstrap.registerInterceptors(event, registrar);
            try {
                registrar.commit();
            } catch (BciEngineException2 e) {
                e.log(logger, getClass().getSimpleName() + ": the SOAP interceptor rules were not installed");
            }
        }
    }

    @Override
    public void updateMatchPointConfig(TransactionMatchPointConfig config) {
        if (isActive() && config != null) {
            this.monitor.setMatchPointConfig(config);
        }
    }

    @Override
    public void setServiceEndpointDefinitions(List<ServiceEndpointDefinition> definitions) {
        super.setServiceEndpointDefinitions(definitions);
        if (isActive()) {
            this.monitor.setServiceEndpoints(getServiceEndpoints());
        }
    }
}
