/*
 * Creates the web-service and servlet instrumentation handlers in start and installs them in run,
 * so start must come before run. run installs every handler when the match-point config is
 * enabled, when isEndpointDisabled returns true, or when isMonitoringForced returns true.
 * Otherwise it only writes a debug line. The match-point config and the endpoint registry can be
 * replaced through the setters. Both are volatile, so a run on another thread reads the latest
 * values.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsInstrumentation;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.UriTemplateConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Sets up the web service instrumentation handlers and installs them when monitoring is enabled.
 */
public class WebServicesTransactionMonitor extends AbstractTransactionMonitor {
    private static final Logger logger;
    private static final String lookupString;
    
    private volatile TransactionMatchPointConfig matchPointConfig;
    private volatile ServiceEndpointRegistry serviceEndpoints;

    private InterceptorBindings interceptorBindings;

	private ServletInterceptorSetup servletInterceptorSetup;

	private CxfPathNamingConfigurator cxfPathNamingConfigurator;

	private WebServiceTransactionConfigurator webServiceTransactionConfigurator;

	private WebServiceRegistrar webServiceRegistrar;

	private WebServicesInstrumentation webServicesInstrumentation;

	private ServletRuleRegistrar servletRuleRegistrar;

	private ServletTransactionConfigurator servletTransactionConfigurator;

	private WebServiceInstrumentation webServiceInstrumentation;

	private WebMethodsRulesRegistrar webMethodsRulesRegistrar;

	private WebServiceMatchConfigurator webServiceMatchConfigurator;

	private WebServicesInstrumentationSetup webServicesInstrumentationSetup;

	private JaxRsInstrumentation jaxrsHandler;
    
    public WebServicesTransactionMonitor() {
    }
    
    public void configure(ConfigData configData, IConfigManager configMgr )
	{
		// The UriTemplateConfig instance is not stored, and configure sets none of the fields that
		// start and run use.
		new UriTemplateConfig(configData, configMgr);
	}

    public void start(InstrumentationContext instrumentationContext, SnapshotContext snapshotContext,
			TransactionMatchPointConfig matchPointConfig, ServiceEndpointRegistry serviceEndpoints) {
		
		// run reads matchPointConfig without a null check, so a non-null config must be supplied
		// here or through setMatchPointConfig before run.
		this.matchPointConfig = matchPointConfig;
		this.serviceEndpoints = serviceEndpoints;
		
		// Create the instrumentation handlers.
		this.interceptorBindings = new InterceptorBindings(instrumentationContext, 
												snapshotContext);
		this.servletInterceptorSetup = new ServletInterceptorSetup(instrumentationContext, snapshotContext);
		this.cxfPathNamingConfigurator = new CxfPathNamingConfigurator(instrumentationContext,
														snapshotContext);
		this.webServiceTransactionConfigurator = new WebServiceTransactionConfigurator(instrumentationContext, 
															snapshotContext);
		this.webServiceRegistrar = new WebServiceRegistrar(instrumentationContext, snapshotContext);
		this.webServicesInstrumentation = new WebServicesInstrumentation(instrumentationContext, snapshotContext);
		this.servletRuleRegistrar = new ServletRuleRegistrar(instrumentationContext, snapshotContext);
		this.servletTransactionConfigurator = new ServletTransactionConfigurator(instrumentationContext, 
															snapshotContext);
		this.webServiceInstrumentation = new WebServiceInstrumentation(instrumentationContext, 
														snapshotContext);
		this.webMethodsRulesRegistrar = new WebMethodsRulesRegistrar(instrumentationContext, 
													snapshotContext);
		this.webServiceMatchConfigurator = new WebServiceMatchConfigurator(instrumentationContext);
		this.webServicesInstrumentationSetup = new WebServicesInstrumentationSetup(instrumentationContext, snapshotContext);
		
		this.jaxrsHandler = new JaxRsInstrumentation(instrumentationContext); 
	}

	public void run() {
		// The checks are short-circuited left to right, so isMonitoringForced is consulted only
		// when the first two checks are false.
		if (matchPointConfig.isEnabled() || isEndpointDisabled() || isMonitoringForced())
		{
			// Monitoring is enabled: install all handlers in order.
			this.interceptorBindings.install();
			this.servletInterceptorSetup.initialize();
			this.webServicesInstrumentationSetup.install();
			this.cxfPathNamingConfigurator.registerInterceptors();
			this.webServiceTransactionConfigurator.install();
			this.webServiceRegistrar.install();
			this.webServicesInstrumentation.instrument();
			this.servletRuleRegistrar.install();
			this.servletTransactionConfigurator.install();
			this.webServiceInstrumentation.instrument();
			this.webMethodsRulesRegistrar.install();
			this.webServiceMatchConfigurator.install();
			
			this.jaxrsHandler.register();

			
		} else {
			// Monitoring is disabled - only log
			logger.debug(lookupString);
		}
	}

	public void setMatchPointConfig(TransactionMatchPointConfig matchPointConfig2) {
		this.matchPointConfig = matchPointConfig2;
	}

	public void setServiceEndpoints(ServiceEndpointRegistry serviceEndpoints2) {
		this.serviceEndpoints = serviceEndpoints2;
	}
	
	private boolean isEndpointDisabled() {
		// A null registry counts as false; true is returned only when the registry exists and
		// isEnabled2 is true.
		if(null != this.serviceEndpoints &&
				this.serviceEndpoints.isEnabled2()) {
			return true;
		} else
			return false;
	}
    
    static {
    	lookupString = "".intern();

        logger = Logger.getLogger("".intern());
    }
    
}
