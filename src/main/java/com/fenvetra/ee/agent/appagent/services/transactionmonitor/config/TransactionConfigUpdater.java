/*
 * Applies configuration responses to the agent's transaction monitoring, and remembers for each
 * configuration section the timestamp of the version last applied. applyTimestamps stamps an
 * outgoing ConfigRequest2 with those stored values, or with reset values for a full request.
 * loadConfiguration then consumes the filled-in response in a fixed order: the XML config
 * document, business transactions, per-BT thresholds and IDs, deletions, data gatherers, info
 * points, exit points, async configs, service endpoints and hotspot XML settings, reinstrumenting
 * after the sections that need it. Settings for a business transaction that is not yet registered
 * are parked as pending in the BTContextRegistry. Stall and data-gatherer configuration live in
 * value holders that the public getters read.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.Node;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernelLoader;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigDataListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.HotspotSnapshotController;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotMethodRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BTContextRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitPointManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumSessionTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.ExitPointDefinitionConfigurator;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;
import com.fenvetra.ee.rest.controller.request.AsyncTransactionConfigs;
import com.fenvetra.ee.rest.controller.request.BTConfiguration;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;
import com.fenvetra.ee.rest.controller.request.CustomExitPointDefinitons;
import com.fenvetra.ee.rest.controller.request.DataGathererConfigs;
import com.fenvetra.ee.rest.controller.request.InfoPointGathererConfigs;
import com.fenvetra.ee.rest.controller.request.LatestConfigChangeInfo;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.ElementNameUtil;
import com.fenvetra.ee.util.XmlUtils;
import com.fenvetra.ee.util.collections.ArrayFiller;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.javaspecific.SynchronizedValueHolder;
import com.fenvetra.ee.util.spi.ValueHolder;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TransactionConfigUpdater implements ConfigDataListener {
	/**
	 * The logger name comes from the string-table helpers; they are static methods, so they are
	 * usable here during class initialization even though they are declared at the bottom of the
	 * class.
	 */
	private static final Logger log = Logger.getLogger(decodeStrings(xorChars("")));
	/**
	 * Each timestamp records the version of one section last applied; -1 is the starting value and
	 * also what applyTimestamps sends for every section on a full request.
	 */
	private long documentTimestamp = -1L;

	private long btConfigsTimestamp = -1L;

	private long btConfigsUpdateTimestamp = -1L;

	private long dataGathererTimestamp = -1L;

	private long infoPointTimestamp = -1L;

	private long exitPointTimestamp = -1L;

	/**
	 * Not sent by applyTimestamps; loadConfiguration only compares it with the response so
	 * unchanged async configs are not applied again.
	 */
	private long asyncConfigTimestamp = -1L;

	private long configObjectsTimestamp = -1L;

	/**
	 * Compared with the response's endpoint timestamp; any difference, in either direction, makes
	 * loadConfiguration re-apply endpoint definitions and match configs.
	 */
	private long endpointTimestamp = -1L;

	/**
	 * Starts at -2, the same value applyConfigTimestamp is given on a full request, unlike the -1
	 * used by the other sections.
	 */
	private long xmlConfigTimestamp = -2L;

	/**
	 * Sent only on incremental requests; the full-request branch of applyTimestamps leaves the
	 * request's collection timestamp untouched.
	 */
	private long collectionTimestamp = -1L;

	private long pbConfigTimestamp = -1L;

	/**
	 * Indexed by the ordinal of TransactionEntryPointType, so a type's configurator sits at
	 * EnumUtils.enumOrdinal(type); some loops skip null slots.
	 */
	private EntryPointConfigurator[] entryPointConfigurators;
	private ExitPointDefinitionConfigurator infoPointConfigurator;
	private CustomExitPointManager exitPointConfigurator;
	/**
	 * Holds one ConfigCacheEntry created in the constructor; loadConfiguration updates that entry
	 * in place instead of storing a new one.
	 */
	private ValueHolder<ConfigCacheEntry> dataGathererConfigHolder;
	/**
	 * Nothing is stored until a response carries transaction settings with a non-null stall
	 * config.
	 */
	private ValueHolder<StallConfiguration> stallConfigHolder;
	private TransactionMonitorService monitorService;
	private InstrumentationContext agentContext;

	/**
	 * Log message fragments and XML names, referenced by position everywhere in the class, so the
	 * order of entries must not change.
	 */
	private static final String[] strings = { decodeStrings(xorChars("")), decodeStrings(xorChars("")),
			decodeStrings(xorChars("")), decodeStrings(xorChars("")), decodeStrings(xorChars("")),
			decodeStrings(xorChars("")), decodeStrings(xorChars("")), decodeStrings(xorChars("")),
			decodeStrings(xorChars("")), decodeStrings(xorChars("")), decodeStrings(xorChars("")),
			decodeStrings(xorChars("")), decodeStrings(xorChars("")), decodeStrings(xorChars("")),
			decodeStrings(xorChars("")), decodeStrings(xorChars("")), decodeStrings(xorChars("")),
			decodeStrings(xorChars("")), decodeStrings(xorChars("")), decodeStrings(xorChars("")),
			decodeStrings(xorChars("")), decodeStrings(xorChars("")), decodeStrings(xorChars("")),
			decodeStrings(xorChars("")), decodeStrings(xorChars("")), decodeStrings(xorChars("")),
			decodeStrings(xorChars("")), decodeStrings(xorChars("")), decodeStrings(xorChars("")),
			decodeStrings(xorChars("")), decodeStrings(xorChars("")), decodeStrings(xorChars("")),
			decodeStrings(xorChars("")), decodeStrings(xorChars("")), decodeStrings(xorChars("")),
			decodeStrings(xorChars("")), decodeStrings(xorChars("")), decodeStrings(xorChars("")),
			decodeStrings(xorChars("")), decodeStrings(xorChars("")), decodeStrings(xorChars("")),
			decodeStrings(xorChars("")), decodeStrings(xorChars("")), decodeStrings(xorChars("")),
			decodeStrings(xorChars("")), decodeStrings(xorChars("")), decodeStrings(xorChars("")),
			decodeStrings(xorChars("")), decodeStrings(xorChars("")), decodeStrings(xorChars("")),
			decodeStrings(xorChars("")), decodeStrings(xorChars("")), decodeStrings(xorChars("")),
			decodeStrings(xorChars("")), decodeStrings(xorChars("")) };

	public TransactionConfigUpdater(TransactionMonitorService monitorService, InstrumentationContext agentContext,
			EntryPointConfigurator[] entryPointConfigurators, ExitPointDefinitionConfigurator infoPointConfigurator,
			CustomExitPointManager exitPointConfigurator) {
		// Seeding the gatherer holder with an empty entry lets getConfigCache return an entry
		// before any response has been loaded.
		this.dataGathererConfigHolder = new SynchronizedValueHolder<ConfigCacheEntry>();
		this.stallConfigHolder = new SynchronizedValueHolder<StallConfiguration>();

		this.monitorService = monitorService;
		this.agentContext = agentContext;
		this.entryPointConfigurators = entryPointConfigurators;
		this.infoPointConfigurator = infoPointConfigurator;
		this.exitPointConfigurator = exitPointConfigurator;
		this.dataGathererConfigHolder.set(new ConfigCacheEntry());
	}

	/**
	 * Reaches the config channel through the global agent kernel; applyConfigTimestamp uses a
	 * count of 1 to recognise the first full request.
	 */
	private int getFullConfigRequestCount() {
		return JavaAgent.getAgent().getAgentKernel().getConfigManager().getIConfigChannel()
				.getFullConfigRequestsCount();
	}

	/**
	 * Writes the XML config timestamp only when a snapshot method registrar exists and either
	 * retransformation is enabled or this is the first full request; otherwise the request keeps
	 * its own value. Example: retransformation off, second full request, count 2, so nothing is
	 * written.
	 */
	private void applyConfigTimestamp(ConfigRequest2 configRequest, long fullConfigTimestamp,
			boolean isFullConfigRequest) {
		if ((TransactionMonitorService.getTransactionMonitor().getSnapshotManager().getHotspotManager()
				.getMethodRegistrar() != null)
				&& ((this.agentContext.isRetransformEnabled())
						|| ((isFullConfigRequest) && (getFullConfigRequestCount() == 1)))) {
			configRequest.setXmlConfigTimestamp(fullConfigTimestamp);
			if (log.isTraceEnabled())
				log.trace(strings[50] + fullConfigTimestamp + strings[49] + this.agentContext.isRetransformEnabled()
						+ strings[48] + isFullConfigRequest + strings[51] + getFullConfigRequestCount());
		}
	}

	/**
	 * Must run before the request is sent, since loadConfiguration later compares and stores the
	 * timestamps the response returns.
	 */
	public void applyTimestamps(ConfigRequest2 configRequest) {
		boolean isFullConfigRequest = configRequest.isFullConfigRequest();

		// A full request resets every section to -1 and XML settings to -2 whatever is stored; the
		// stored fields themselves are left unchanged until the response arrives.
		if (isFullConfigRequest) {
			if (log.isTraceEnabled()) log.trace(strings[41]);
			configRequest.setDocumentTimestamp(-1L);
			configRequest.setBtConfigsTimestamp(-1L);
			configRequest.setBtConfigsUpdateTimestamp(-1L);
			configRequest.setDataGathererTimestamp(-1L);
			configRequest.setInfoPointTimestamp(-1L);
			configRequest.setExitPointTimestamp(-1L);
			configRequest.setConfigObjectsTimestamp(-1L);
			configRequest.setEndpointTimestamp(-1L);
			configRequest.setPbConfigTimestamp(-1L);
			applyConfigTimestamp(configRequest, -2L, isFullConfigRequest);
			return;
		}
		if (log.isTraceEnabled()) {
			log.trace(strings[43] + this.documentTimestamp + "");
			log.trace(strings[40] + this.btConfigsTimestamp + "");
			log.trace(strings[45] + this.dataGathererTimestamp + "");
			log.trace(strings[42] + this.infoPointTimestamp + "");
			log.trace(strings[39] + this.endpointTimestamp + "");
			log.trace(strings[38] + this.xmlConfigTimestamp + "");
			log.trace(strings[44] + this.pbConfigTimestamp + "");
		}
		// Incremental request: each section reports the version last applied, so the stored fields
		// must be updated only after a section has really been applied.
		configRequest.setDocumentTimestamp(this.documentTimestamp);
		configRequest.setBtConfigsTimestamp(this.btConfigsTimestamp);
		configRequest.setBtConfigsUpdateTimestamp(this.btConfigsUpdateTimestamp);
		configRequest.setDataGathererTimestamp(this.dataGathererTimestamp);
		configRequest.setInfoPointTimestamp(this.infoPointTimestamp);
		configRequest.setExitPointTimestamp(this.exitPointTimestamp);
		configRequest.setConfigObjectsTimestamp(this.configObjectsTimestamp);
		configRequest.setEndpointTimestamp(this.endpointTimestamp);
		configRequest.setCollectionTimestamp(this.collectionTimestamp);
		configRequest.setPbConfigTimestamp(this.pbConfigTimestamp);
		applyConfigTimestamp(configRequest, this.xmlConfigTimestamp, isFullConfigRequest);
	}

	/**
	 * Returns null both for absent text and for text that fails to parse (logged with the metadata
	 * label and raw text), so callers treat a bad document like a missing one.
	 */
	private Document parseConfigDocument(String docText, String metadata) {
		if (docText == null) {
			return null;
		}
		try {
			return XmlUtils.parseString(docText);
		} catch (Exception e) {
			log.warn(strings[47] + metadata + strings[46] + docText, e);
		}
		return null;
	}

	/**
	 * Sections are applied in a fixed order; the entity-ID report, agent settings and snapshot
	 * agent initialisation come last so they see every earlier change.
	 */
	public void loadConfiguration(ConfigRequest2 configRequest) {
		boolean updateReportedEntities = false;
		String configFileText = configRequest.getConfigFileText();
		Document configDoc = parseConfigDocument(configFileText, strings[0]);

		if (log.isDebugEnabled()) {
			log.debug(strings[15] + configRequest.getConfigFileText());
		}
		TransactionMonitor txMonitor = TransactionMonitorService.getTransactionMonitor();
		if (configDoc != null) {
			Element rootElement = configDoc.getDocumentElement();
			// The same string-table name is read with getChildLong and then removed as a root
			// attribute, so the element handed on to applyDocumentConfigs no longer carries it.
			this.documentTimestamp = XmlUtils.getChildLong(rootElement, strings[3]);
			if (log.isTraceEnabled()) {
				log.trace(strings[11] + ElementNameUtil.getElementName(rootElement) + strings[14]
						+ strings[1] + this.documentTimestamp + "");
			}
			rootElement.removeAttribute(strings[3]);
			// When the XML config is overridden locally, the document timestamp is still recorded,
			// but the entry-point configurators keep their current settings.
			if (!txMonitor.isXmlConfigOverridden()) {
				log.trace(strings[8]);
				applyDocumentConfigs(rootElement);
			} else {
				log.info(strings[7]);
			}
		}
		// Updating the BT set marks entity IDs for an immediate report at the end of the method.
		Set bts = configRequest.getBusinessTransactions();
		if (bts != null) {
			if (log.isDebugEnabled()) {
				log.debug(strings[10] + bts + "");
			}
			txMonitor.updateBusinessTransactions(bts);
			updateReportedEntities = true;
		}
		LatestConfigChangeInfo<Set<Long>> appUpdateInfo = configRequest.getAppConfigChangeInfo();
		// The config-objects timestamp is taken from the request only when change info with a
		// non-null object set is present; otherwise the stored value stays.
		if ((appUpdateInfo != null) && (appUpdateInfo.getConfigObjects() != null)) {
			this.configObjectsTimestamp = configRequest.getConfigObjectsTimestamp();
			if (log.isDebugEnabled()) {
				log.debug(strings[9] + appUpdateInfo.getConfigObjects() + "");
			}
			txMonitor.updateConfigObjects(appUpdateInfo.getConfigObjects());
		}
		LatestConfigChangeInfo<Set<Long>> pbaInfo = configRequest.getPbaConfigChangeInfo();
		if ((pbaInfo != null) && (pbaInfo.getConfigObjects() != null)) {
			this.pbConfigTimestamp = configRequest.getPbConfigTimestamp();
			if (log.isDebugEnabled()) {
				log.debug(strings[13] + pbaInfo.getConfigObjects() + "");
			}
			txMonitor.updatePbaConfigObjects(pbaInfo.getConfigObjects());
		}
		BTContextRegistry txReg = txMonitor.getBTContextRegistry();
		// Transaction analysis config is passed on every response, whether or not it is present.
		txReg.getTransactionAnalysisSetup().applyConfig(configRequest.getTransactionAnalysisConfig());
		BTConfigurations newConfigs = configRequest.getBTConfigurations();

		// A full BT configuration set updates thresholds, data-gatherer IDs, async IDs and EUM
		// tracking, with the BT set timestamp recorded first.
		if (newConfigs != null) {
			this.btConfigsTimestamp = newConfigs.getTimestamp();
			Map<Long, BTConfiguration> users = newConfigs.getConfigurations();
			if (log.isTraceEnabled()) {
				log.trace(strings[16] + users + strings[4] + strings[2] + this.btConfigsTimestamp
						+ "");
			}
			applyBTConfigs(users);
			applyDataGathererIds(users);
			applyAsyncTransactionIds(users);
			applyEUMEnablement(users);
		}
		// Incremental BT updates apply thresholds and IDs but not EUM enablement, which is rebuilt
		// only from the full set.
		newConfigs = configRequest.getBTConfigurationUpdates();
		if (newConfigs != null) {
			this.btConfigsUpdateTimestamp = newConfigs.getTimestamp();
			Map<Long, BTConfiguration> users = newConfigs.getConfigurations();
			if (log.isTraceEnabled()) {
				log.trace(strings[17] + users + strings[4] + strings[2]
						+ this.btConfigsUpdateTimestamp + "");
			}
			applyBTConfigs(users);
			applyAsyncTransactionIds(users);
			applyDataGathererIds(users);
		}
		Collection whiteItems = configRequest.getWhiteItems();
		if (whiteItems != null) {
			this.collectionTimestamp = configRequest.getCollectionTimestamp();
			BTContextRegistry btReg = txMonitor.getBTContextRegistry();
			btReg.applyWhiteItems(whiteItems);
		}
		Map<String, Set<Long>> map = configRequest.getDeletedEntities();

		// Deleted entities are keyed by entity-type name; only the business-transaction entry is
		// read.
		if (map != null) {
			Set<Long> removed = map.get(EnumUtils.enumName(EntityType.BUSINESS_TRANSACTION,
					EntityType.BUSINESS_TRANSACTION));

			if (removed != null) {
				BTContextRegistry registry = txMonitor.getBTContextRegistry();
				// IDs not found in the registry are skipped; a found transaction is removed by
				// both its registry key and its entry-point key.
				for (Long l : removed) {
					BusinessTransaction2 context = registry.getBusinessTransaction(l);
					if (context != null) {
						registry.removeBusinessTransaction(context.getRegistryKey(), context.getEntryPointKey());
					}
				}
				// Any non-empty deletion set triggers the report, even if none of its IDs were
				// registered.
				if ((removed != null) && (removed.size() > 0)) {
					updateReportedEntities = true;
				}
			}
		}
		ErrorConfiguration errorConfigs = configRequest.getErrorConfiguration();
		// Error configuration is forwarded to the kernel on every response, present or not.
		AgentKernelLoader.getKernel().applyErrorConfiguration(errorConfigs, log);
		DataGathererConfigs gathererConfigs = configRequest.getDataGathererConfigs();
		// The gatherer cache is updated in place before reinstrumenting; gatherers, info points
		// and exit points each reinstrument, so a response carrying all three reinstruments three
		// times.
		if (gathererConfigs != null) {
			this.dataGathererTimestamp = gathererConfigs.getTimestamp();
			this.dataGathererConfigHolder.get()
					.updateDataGathererConfigs(gathererConfigs.getDataGathererConfigs());
			txMonitor.reinstrument();
		}
		InfoPointGathererConfigs infoPointConfig = configRequest.getInfoPointGathererConfigs();
		if (infoPointConfig != null) {
			this.infoPointTimestamp = infoPointConfig.getTimestamp();
			this.infoPointConfigurator.registerInfoPoints(infoPointConfig.getInfoPointGathererConfigs());

			txMonitor.reinstrument();
		}
		CustomExitPointDefinitons exitPointConfig = configRequest.getCustomExitPointDefinitions();
		if (exitPointConfig != null) {
			this.exitPointTimestamp = exitPointConfig.getTimestamp();
			this.exitPointConfigurator.registerDefinitions(exitPointConfig.getDefinitions());
			Collection backendConfigs = exitPointConfig.getBackendConfigs();
			// Backend configs are added to the pattern instrumentor with the service's shared
			// exit-point and named demarcators before reinstrumenting, so the new patterns take
			// effect in that pass.
			if ((backendConfigs != null) && (backendConfigs.size() != 0)) {
				txMonitor.getPatternInstrumentor().addBackendConfigs(backendConfigs,
						TransactionMonitorService.exitPointDemarcators,
						TransactionMonitorService.namedDemarcators);
			}
			txMonitor.reinstrument();
		}
		AsyncTransactionConfigs async = configRequest.getAsyncTransactionConfigs();
		if (async != null) {
			long timestamp = async.getTimestamp();
			// Applied only when the timestamp changed; e.g. stored 100 and response 100 skips,
			// response 101 applies and stores 101.
			if (timestamp != this.asyncConfigTimestamp) {
				this.asyncConfigTimestamp = timestamp;
				txMonitor.updateAsyncTransactionConfigs(async);
			}
		}
		if (configRequest.getTransactionSettings() != null) {
			StallConfiguration stallConfig = configRequest.getTransactionSettings().getStallConfig();
			// A missing stall config keeps the previous one instead of clearing it.
			if (stallConfig != null) {
				this.stallConfigHolder.set(stallConfig);
			}
		}
		// Status counts as OK only for status code 0.
		txMonitor.setConfigStatusOk(configRequest.getStatusCode() == 0);
		if (log.isDebugEnabled()) {
			log.debug(strings[5] + this.endpointTimestamp + strings[12]
					+ configRequest.getEndpointTimestamp() + "\n");
		}
		ServiceEndpointDefinition[] endpoints = configRequest.getServiceEndpointDefinitions();
		ServiceEndpointMatchConfig[] endpointMatchConfigs = configRequest.getServiceEndpointMatchConfigs();

		// Both endpoint lists are applied before the timestamp is stored; a null or empty
		// definitions array resets every configurator to an empty list, while null or empty match
		// configs change nothing.
		if (this.endpointTimestamp != configRequest.getEndpointTimestamp()) {
			applyEndpointDefinitions(endpoints);
			applyMatchConfigs(endpointMatchConfigs);
			this.endpointTimestamp = configRequest.getEndpointTimestamp();
		}
		String xmlConfig = configRequest.getXmlSettings();

		// The XML settings text is logged at info before applyXmlSettings runs, and its timestamp
		// is taken from the request afterwards.
		if (xmlConfig != null) {
			log.info(strings[6] + xmlConfig);
			applyXmlSettings(xmlConfig);
			this.xmlConfigTimestamp = configRequest.getXmlConfigTimestamp();
			if (log.isTraceEnabled()) {
				log.trace(strings[6] + xmlConfig);
			}
		}
		// Set by BT updates or deletions; reporting once here avoids one report per section.
		if (updateReportedEntities) {
			txMonitor.getEntityIdReporter().reportNow();
		}
		txMonitor.applyAgentSettings(configRequest.getAgentSettings());

		HotspotSnapshotController.initSnapshotAgent();
	}

	/**
	 * Flags are staged between beginPending and commitPending so the tracker takes the whole batch
	 * of per-BT EUM flags together.
	 */
	private void applyEUMEnablement(Map<Long, BTConfiguration> configMap) {
		EumSessionTracker tracker = EumConfigManager.getInstance().getSessionTracker();
		tracker.beginPending();
		Set<Long> btIds = configMap.keySet();
		for (Long btId : btIds) {
			BTConfiguration config = configMap.get(btId);
			tracker.setTracked(btId, config.isEnabledForEUM());
		}
		tracker.commitPending();
	}

	/**
	 * Groups configs by entry-point type, then hands each group to the configurator at that type's
	 * ordinal: initMatchConfigs the first time, updateMatchConfigs once initialized. Example: two
	 * configs of type A and one of type B give two configurator calls.
	 */
	private void applyMatchConfigs(ServiceEndpointMatchConfig[] matchConfigs) {
		if (log.isDebugEnabled()) {
			log.debug(strings[54] + ArrayFiller.arrayToString((Object) matchConfigs));
		}
		if (null == matchConfigs || matchConfigs.length <= 0) {
			return;
		}
		Map<TransactionEntryPointType, List<ServiceEndpointMatchConfig>> epTypesMap = new HashMap<TransactionEntryPointType, List<ServiceEndpointMatchConfig>>();

		for (ServiceEndpointMatchConfig config : matchConfigs) {
			TransactionEntryPointType type = config.getEntryPointType();
			List<ServiceEndpointMatchConfig> epConfigsList = epTypesMap.get(type);
			if (null == epConfigsList) {
				epConfigsList = new ArrayList<ServiceEndpointMatchConfig>(1);
				epTypesMap.put(type, epConfigsList);
			}

			epConfigsList.add(config);
		}
		Set<TransactionEntryPointType> types = epTypesMap.keySet();
		for (TransactionEntryPointType type : types) {
			List<ServiceEndpointMatchConfig> epConfigsList = epTypesMap.get(type);
			// A configurator slot is expected to be non-null for every type present in the
			// configs.
			EntryPointConfigurator configurator = this.entryPointConfigurators[EnumUtils
					.enumOrdinal(type)];
			if (configurator.isInitialized()) {
				configurator.updateMatchConfigs(epConfigsList);
				continue;
			}
			configurator.initMatchConfigs(epConfigsList);
		}
	}

	/**
	 * Same grouping as applyMatchConfigs, but an empty or null array still reaches each
	 * configurator as an empty list, handled after the early return.
	 */
	private void applyEndpointDefinitions(ServiceEndpointDefinition[] endpoints) {
		if (log.isDebugEnabled()) {
			log.debug(strings[53] + ArrayFiller.arrayToString((Object) endpoints));
		}
		if ((null != endpoints) && (endpoints.length > 0)) {
			Map<TransactionEntryPointType, List<ServiceEndpointDefinition>> epMap = new HashMap<TransactionEntryPointType, List<ServiceEndpointDefinition>>();

			for (ServiceEndpointDefinition epDef : endpoints) {
				TransactionEntryPointType type = epDef.getEntryPointType();
				List<ServiceEndpointDefinition> definitions = epMap.get(type);
				if (null == definitions) {
					definitions = new ArrayList<ServiceEndpointDefinition>(2);
					epMap.put(type, definitions);
				}

				definitions.add(epDef);
			}
			Set<TransactionEntryPointType> epTypes = epMap.keySet();
			for (TransactionEntryPointType type : epTypes) {
				List<ServiceEndpointDefinition> epDefs = epMap.get(type);
				EntryPointConfigurator configurator = this.entryPointConfigurators[EnumUtils
						.enumOrdinal(type)];
				if (configurator.isInitialized()) {
					configurator.updateEndpointDefinitions(epDefs);
					continue;
				}
				configurator.initEndpointDefinitions(epDefs);
			}
			return;
		}

		// No definitions received: hand every configurator an empty list.
		List<ServiceEndpointDefinition> epDefs = CollectionUtil.emptyList();
		for (int i = 0; i < this.entryPointConfigurators.length; i++) {
			EntryPointConfigurator configurator = this.entryPointConfigurators[i];
			// Null slots, types without a configurator, are skipped here.
			if (configurator != null) {
				if (configurator.isInitialized()) {
					configurator.updateEndpointDefinitions(epDefs);
				} else {
					configurator.initEndpointDefinitions(epDefs);
				}
			}
		}
	}

	/**
	 * Entry-point configs are reset first, then the root element is saved to the service's config
	 * file and the element returned by the saver is what the configurators read. Each configurator
	 * gets its own ConfigConstants; an exception is logged and leaves any remaining configurators
	 * unchanged.
	 */
	private void applyDocumentConfigs(Element rootElement) {
		TransactionMonitorService.getTransactionMonitor().resetEntryPointConfigs();

		ConfigFileSaver configSaver = new ConfigFileSaver(this.monitorService.getConfigFilePath());
		try {
			Element rootElementInner = configSaver.saveElement(rootElement);

			for (EntryPointConfigurator configurator : this.entryPointConfigurators) {
				if (configurator != null) {
					if (configurator.isInitialized()) {
						configurator.updateConfig(new ConfigConstants(rootElementInner));
						continue;
					}
					configurator.initConfig(new ConfigConstants(rootElementInner));
				}
			}
		} catch (Exception e) {
			log.warn(strings[52], e);
		}
	}

	/**
	 * Each BT is looked up twice, by registry key and by numeric id, and thresholds go to
	 * whichever lookup finds a transaction; a lookup that finds none registers them as pending.
	 */
	private void applyBTConfigs(Map<Long, BTConfiguration> bts) {
		for (Long id : bts.keySet()) {
			BTConfiguration btConfig = bts.get(id);
			SLA sla = btConfig.getSla();
			BTRequestThresholds btThresholds = btConfig.getRequestThresholds();
			long[] asyncTransactionConfigIds = btConfig.getAsyncTransactionConfigIds();

			BusinessTransaction2 tx = TransactionMonitorService.getTransactionMonitor().getBTContextRegistry()
					.getBusinessTransaction(id);

			applyBTThresholds(id, sla, btThresholds, tx, asyncTransactionConfigIds);
			long enet = id.longValue();
			tx = TransactionMonitorService.getTransactionMonitor().getBTContextRegistry()
					.getBusinessTransactionById(enet);
			applyBTThresholds(id, sla, btThresholds, tx, asyncTransactionConfigIds);
		}
	}

	/**
	 * A registered transaction gets SLA, request thresholds and the thresholds' stall config on
	 * its performance manager; otherwise they are stored as pending together with the async config
	 * IDs.
	 */
	private void applyBTThresholds(Long id, SLA sla, BTRequestThresholds btThresholds,
			BusinessTransaction2 tx, long[] asyncTransactionConfigIds) {
		if (tx != null) {
			if (log.isTraceEnabled()) {
				log.trace(strings[24] + id + strings[22]
						+ sla.getAverageResponseTimeThreshold().getWarningThreshold() + ""
						+ strings[23]
						+ sla.getAverageResponseTimeThreshold().getCriticalThreshold() + "");

				log.trace(strings[21] + id + strings[25]
						+ btThresholds.getStartingNodeSlowThreshold().getPercentageThreshold());
			}
			tx.getPerformanceManager().setSla(sla);
			tx.getPerformanceManager().setRequestThresholds(btThresholds);
			tx.getPerformanceManager().setStallConfig(btThresholds.getStallConfig());
			if (!log.isDebugEnabled()) {
				return;
			}
			log.debug(strings[19] + id + "" + btThresholds);
			return;
		}
		TransactionMonitorService.getTransactionMonitor().getBTContextRegistry()
				.registerPendingThresholds(id, sla, btThresholds, btThresholds.getStallConfig(),
						asyncTransactionConfigIds);

		if (log.isDebugEnabled())
			log.debug(strings[20] + id + "" + btThresholds);
	}

	/**
	 * Registered transactions get their gatherer IDs now; unknown ones are stored as pending in
	 * the registry.
	 */
	private void applyDataGathererIds(Map<Long, BTConfiguration> bts) {
		for (Long id : bts.keySet()) {
			BTConfiguration btConfig = bts.get(id);
			long[] gathererConfigIds = btConfig.getDataGathererIds();
			BusinessTransaction2 tx = TransactionMonitorService.getTransactionMonitor().getBTContextRegistry()
					.getBusinessTransaction(id);
			if (tx != null) {
				tx.setDataGathererIds(gathererConfigIds);
			} else {
				TransactionMonitorService.getTransactionMonitor().getBTContextRegistry()
						.registerPendingDataGathererIds(id, gathererConfigIds);
			}
		}
	}

	/**
	 * Same pattern as applyDataGathererIds, for async transaction config IDs.
	 */
	private void applyAsyncTransactionIds(Map<Long, BTConfiguration> bts) {
		for (Long id : bts.keySet()) {
			BTConfiguration btConfig = bts.get(id);
			long[] gathererConfigIds = btConfig.getAsyncTransactionConfigIds();
			BusinessTransaction2 tx = TransactionMonitorService.getTransactionMonitor().getBTContextRegistry()
					.getBusinessTransaction(id);
			if (tx != null) {
				tx.setAsyncTransactionConfigIds(gathererConfigIds);
			} else {
				TransactionMonitorService.getTransactionMonitor().getBTContextRegistry()
						.registerPendingAsyncTransactionIds(id, gathererConfigIds);
			}
		}
	}

	/**
	 * Returns the stall config last received from transaction settings.
	 */
	public StallConfiguration getStallConfiguration() {
		return this.stallConfigHolder.get();
	}

	public ConfigCacheEntry getConfigCache() {
		return this.dataGathererConfigHolder.get();
	}

	/**
	 * Alias of getConfigCache, returning the same single holder entry.
	 */
	public ConfigCacheEntry getCurrentConfig() {
		return getConfigCache();
	}

	/**
	 * Also returns the same entry as getConfigCache.
	 */
	public ConfigCacheEntry getCacheEntry() {
		return getConfigCache();
	}

	/**
	 * Only asks the exit-point manager to refresh its instrumentation; stored timestamps are not
	 * reset.
	 */
	public void reset() {
		log.info(strings[18]);
		this.exitPointConfigurator.refreshInstrumentation();
	}

	/**
	 * Registers snapshot methods from the XML settings. Without retransformation only the first
	 * run takes effect: once the registrar is running, later calls log an error and return. The
	 * registrar is marked running before parsing begins.
	 */
	private void applyXmlSettings(String xml) {
		SnapshotMethodRegistrar registrar = TransactionMonitorService.getTransactionMonitor().getSnapshotManager()
				.getHotspotManager().getMethodRegistrar();

		Document document;

		if ((!this.agentContext.isRetransformEnabled()) && (registrar.isRunning())) {
			log.error(strings[32]);
			return;
		}
		registrar.setRunning(true);
		try {
			document = XmlUtils.parseString(xml);
		} catch (Exception e) {
			log.error(strings[26] + xml, e);
			return;
		}
		String regex = null;

		String excluded = null;

		boolean recurse = false;

		// Hotspot elements are direct children of the document root, selected by a string-table
		// name.
		Collection hotspotMethods = XmlUtils.getChildElementsByName((Node) document
				.getDocumentElement(), strings[31]);
		if ((hotspotMethods != null) && (hotspotMethods.size() > 0)) {
			for (Object obj : hotspotMethods) {
				Element hotspot = (Element) obj;
				String class_names = hotspot.getAttribute(strings[34]);

				// A missing recurse attribute is read with false as the default.
				recurse = StringUtils.getBoolean(hotspot.getAttribute(strings[35]), false);
				// Class names containing either marker are registered as generic methods, using
				// the part before the first occurrence of the marker at strings[28]; other names
				// go to registerHotspotMethods unchanged.
				if ((class_names.contains(strings[30])) || (class_names.contains(strings[36]))) {
					class_names = class_names.substring(0, class_names.indexOf(strings[28]));

					List patterns = StringUtils.splitToList(hotspot.getAttribute(strings[27]));

					registrar.registerGenericMethods(class_names, patterns, recurse,
							regex != null ? StringUtils.splitToList(regex) : null);
				} else {
					registrar.registerHotspotMethods(hotspot.getAttribute(strings[34]),
							StringUtils.splitToList(hotspot.getAttribute(strings[27])), recurse,
							regex != null ? StringUtils.splitToList(regex) : null,
							excluded != null ? StringUtils.valueOrDefault(excluded, "") : null);
				}

				// The registrar is enabled after each hotspot element registered.
				registrar.setEnabled(true);
			}
		}
		Collection executionTimeMethods = XmlUtils.getChildElementsByName((Node) document
				.getDocumentElement(), strings[33]);
		if ((executionTimeMethods != null) && (executionTimeMethods.size() > 0)) {
			for (Object obj : executionTimeMethods) {
				Element method = (Element) obj;
				// Each execution-time element records its class and method attributes with the
				// registrar.
				registrar.recordClassMethods(method.getAttribute(strings[34]), method
						.getAttribute(strings[27]));
			}
		}
		Collection toApplyElements = XmlUtils.getChildElementsByName((Node) document
				.getDocumentElement(), strings[37]);
		if (toApplyElements != null)
			for (Object obj : toApplyElements) {
				Element methodName = (Element) obj;
				// Each pending-id attribute is parsed with Long.valueOf; a non-numeric value
				// throws NumberFormatException out of loadConfiguration.
				registrar.addPendingId(Long
						.valueOf(methodName.getAttribute(strings[29])));
			}
	}

	// First stage of the string table decoding: single characters get an extra XOR.
	private static char[] xorChars(String s) {
		// toCharArray gives a new array, so decodeStrings can change it in place; only a
		// single-character input gets this extra XOR, longer inputs pass through unchanged.
		char[] v = s.toCharArray();
		if (v.length == 1) {
			v[0] = (char) (v[0] ^ '4');
		}
		return v;
	}

	// Second stage: XOR each character with a five-character repeating key.
	private static String decodeStrings(char[] v) {
		char[] inputArray = v;
		int limit = inputArray.length;
		// Position i uses key character i % 5; e.g. index 7 uses the third key character. XOR is
		// its own inverse, so applying the same key again restores the input.
		for (int i = 0; limit > i; i++) {
			char byte1 = inputArray[i];
			char b;
			switch (i % 5) {
			case 0:
				b = 'Z';
				break;
			case 1:
				b = ')';
				break;
			case 2:
				b = '[';
				break;
			case 3:
				b = 'A';
				break;
			default:
				b = '4';
			}

			inputArray[i] = (char) (byte1 ^ b);
		}
		// Interning makes equal table entries share one String instance.
		return new String(v).intern();
	}
}
