/*
 * Installs JDBC bytecode interceptors by turning sets of class names into method-matching rules,
 * each rule binding matched methods to one interceptor class. Two registrars are kept: ruleBuilder
 * receives rules built from the driver class registry, while reloadRuleBuilder receives rules
 * built from class-name sets that arrive as config property values and are held in
 * ruleSetsByProperty. The expected call order is configure, which subscribes this object to
 * property changes and loads the registry, then initialize, which creates both registrars and
 * builds the property-driven rules, then start, which builds the registry rules. Later property
 * changes rebuild one side, and refreshRules rebuilds both.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterfaceMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodDescriptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionListener;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance serves as transaction listener, config provider and property listener; configure
 * registers this same instance with the config manager, so property callbacks arrive here.
 */
public class JdbcTransactionMonitor implements TransactionListener, JdbcConfigProvider, ServicePropertyListener {
	private static final Logger LOG = Logger
			.getLogger(decodeString(encodeChars("")));

	protected InstrumentationContext instrumentationContext;
	protected SnapshotContext snapshotService;
	protected PojoInterceptorRegistrar ruleBuilder;
	protected PojoInterceptorRegistrar reloadRuleBuilder;
	/**
	 * Built from settings in the constructor and filled by load() in configure unless the skip
	 * property is true; every registry-side rule build reads its class-name sets.
	 */
	private final JdbcDriverClassRegistry config;
	/**
	 * Keys present in this map act as the accepted set keys: servicePropertyChanged stores a new
	 * value only for a key already here, and configure seeds five keys with empty sets. Being a
	 * ConcurrentHashMap, single puts and gets need no lock.
	 */
	private Map<String, Set<String>> ruleSetsByProperty = new ConcurrentHashMap<String, Set<String>>();
	/**
	 * Starts at 10 and is replaced only through the strings[24] property.
	 */
	private volatile int sizeLimit = 10;
	/**
	 * When true, addQueryRules and addTransactionRules move the registry's Oracle class names out
	 * of the standard set and bind them to the DbCam interceptors instead.
	 */
	private boolean filterEnabled;
	/**
	 * Method-name list that addUrlRules binds to NullBindInterceptor.
	 */
	private static final String[] exemptNames = new String[] { decodeString(encodeChars("")) };

	static {
		// Runs once at class load, so an instance of each interceptor class is bound before any
		// constructor can build rules that name these classes.
		FastInterceptorClassRegistryBoot
				.bindFastInterceptorInstance(new ConnectionOpenInterceptor());
		FastInterceptorClassRegistryBoot
				.bindFastInterceptorInstance(new ResultSetCloseInterceptor());
		FastInterceptorClassRegistryBoot
				.bindFastInterceptorInstance(new PreparedStatementMappingInterceptor());
		FastInterceptorClassRegistryBoot
				.bindFastInterceptorInstance(new JdbcConnectionCommitInterceptor());
		FastInterceptorClassRegistryBoot
				.bindFastInterceptorInstance(new JdbcRollbackInterceptor());
		FastInterceptorClassRegistryBoot
				.bindFastInterceptorInstance(new JdbcConnectInterceptor());
		FastInterceptorClassRegistryBoot
				.bindFastInterceptorInstance(new JdbcGetConnectionInterceptor());
		FastInterceptorClassRegistryBoot
				.bindFastInterceptorInstance(new JdbcStatementInterceptor());
		FastInterceptorClassRegistryBoot
				.bindFastInterceptorInstance(new DbCamStatementInterceptor());
		FastInterceptorClassRegistryBoot
				.bindFastInterceptorInstance(new AddBatchInterceptor());
		FastInterceptorClassRegistryBoot
				.bindFastInterceptorInstance(new UpdateBatchInterceptor());
		FastInterceptorClassRegistryBoot
				.bindFastInterceptorInstance(new AbstractJdbcInterceptor());
		FastInterceptorClassRegistryBoot
				.bindFastInterceptorInstance(new ResultSetInterceptor());
		FastInterceptorClassRegistryBoot
				.bindFastInterceptorInstance(new CloseStatementInterceptor());
		FastInterceptorClassRegistryBoot
				.bindFastInterceptorInstance(new DbCamPreparedStatementInterceptor());
	}

	/**
	 * Context passed to the driver registry and checked for the two flags that enable driver
	 * hooks.
	 */
	private final AgentContext settings;

	/**
	 * Takes its context from the transaction monitor service.
	 */
	public JdbcTransactionMonitor() {
		this(TransactionMonitorService.getTransactionMonitor());
	}

	public JdbcTransactionMonitor(AgentContext settings) {
		this.settings = settings;
		this.config = new JdbcDriverClassRegistry(settings);
	}

	/**
	 * Must run before initialize: it seeds the accepted property keys, registers the listener and
	 * loads the registry that start later reads.
	 */
	public void configure(ConfigData configData,
			IConfigManager configManager) {

		// Read once; when set, the toggle below is flipped.
		boolean flag = JdbcConnectionExitPoint.flag;

		// Keys the listener subscribes to: strings[24] and strings[28] have their own branches in
		// servicePropertyChanged, and the other five are class-name set keys.
		String[] propNames = { strings[24],
				strings[28], strings[14], strings[17],
				strings[13], strings[12], strings[15] };

		// Seeding with empty sets is what lets servicePropertyChanged accept later values for
		// these keys; keys not seeded are ignored there.
		ruleSetsByProperty.put(strings[14],
				Collections.EMPTY_SET);
		ruleSetsByProperty.put(strings[17],
				Collections.EMPTY_SET);
		ruleSetsByProperty.put(strings[12],
				Collections.EMPTY_SET);
		ruleSetsByProperty.put(strings[13],
				Collections.EMPTY_SET);
		ruleSetsByProperty.put(strings[15],
				Collections.EMPTY_SET);
		configManager.registerConfigPropertyChangeListener(strings[27],
				propNames, this);

		// Missing property defaults to false, so the registry loads unless strings[30] is
		// explicitly true.
		boolean skipConfig = StringUtils.getBoolean((String) configData.getProperties().get(
				strings[30]), false);
		if (!skipConfig) {
			config.load();
			LOG.info(strings[26]
					+ config.getDriverClassNames().size() + strings[31]);
			// Each configure call with flag set inverts the static toggle again, so two calls
			// restore its earlier value.
			if (flag) {
				AFastMethodInterceptor.instrumentationToggle = !AFastMethodInterceptor.instrumentationToggle;
				LOG.info(strings[29]);
			}
		} else {
			LOG.info(strings[29]);
		}

		// Only stored here; no rebuild follows because ruleBuilder is still null until initialize
		// and rebuildRules would fail on it.
		filterEnabled = StringUtils.getBoolean((String) configData.getProperties()
				.get(strings[28]), false);
		LOG.info(strings[25] + filterEnabled);
	}

	/**
	 * Both registrars are created here, so rule building in rebuildRules, rebuildMapRules or a
	 * property callback needs this call first.
	 */
	public void initialize(InstrumentationContext instrumentationContext,
			SnapshotContext snapshotService) {
		this.instrumentationContext = instrumentationContext;
		this.snapshotService = snapshotService;

		ruleBuilder = new PojoInterceptorRegistrar(LOG,
				instrumentationContext);
		reloadRuleBuilder = new PojoInterceptorRegistrar(LOG,
				instrumentationContext);
		// Builds the property-side rules from whatever sets the map holds now, which are the
		// seeded empty sets unless values arrived earlier.
		rebuildMapRules();
		registerDriverHooks();
	}

	@Override
	public void start() {
		// Registry-side rules are built only at start, after configure has loaded the registry.
		rebuildRules();
	}

	public void rebuildRules() {
		boolean flag = JdbcConnectionExitPoint.flag;
		// Collects classes that are both statement and prepared statement classes, so
		// addQueryRules skips their call rules; for statement {A, B} and prepared {B} this gives
		// {B}, and B instead gets call rules from addTransactionRules.
		Set<String> filteredPreparedStatementClasses = new HashSet<String>();
		for (String s : config.getStatementClassNames()) {
			if (config.getPreparedStatementClassNames().contains(s)) {
				filteredPreparedStatementClasses.add(s);
			}
			// With flag set, only the first statement class is checked.
			if (flag) {
				break;
			}
		}

		try {
			// On the same registrar, applyPending comes before every addRule and syncRules after
			// all of them.
			ruleBuilder.applyPending();
			addStatementRules(ruleBuilder);
			addPreparedRules(config.getConnectionClassNames(), ruleBuilder);
			// Result set class names get the strings[4] and strings[5] method bindings of
			// addConnectionRules.
			addConnectionRules(config.getResultsetClassNames(), ruleBuilder);
			addQueryRules(config.getStatementClassNames(),
					filteredPreparedStatementClasses, ruleBuilder);
			addTransactionRules(config.getPreparedStatementClassNames(),
					ruleBuilder);
			addUrlRules(config.getPreparedStatementClassNames(), ruleBuilder);
			addTransactionRules(config.getCallableStatementClassNames(),
					ruleBuilder);
			this.ruleBuilder.syncRules();
		} catch (BciEngineException2 ex) {
			ex.log(LOG, this.getClass().getSimpleName()
					+ strings[34]);
		}
	}

	/**
	 * The map is empty only before configure seeds it, so no rules are built then.
	 */
	public void rebuildMapRules() {
		if ((ruleSetsByProperty != null) && (ruleSetsByProperty.size() > 0)) {
			try {
				reloadRuleBuilder.applyPending();
				// Each key feeds a fixed builder: strings[17] and strings[13] get transaction and
				// url rules, strings[14] prepared rules, strings[12] query rules and strings[15]
				// connection rules.
				addTransactionRules(
						ruleSetsByProperty.get(strings[17]),
						reloadRuleBuilder);
				addUrlRules(ruleSetsByProperty.get(strings[17]),
						reloadRuleBuilder);
				addPreparedRules(ruleSetsByProperty.get(strings[14]),
						reloadRuleBuilder);
				// Passing an empty prepared set means every strings[12] class also receives call
				// rules.
				addQueryRules(ruleSetsByProperty.get(strings[12]),
						Collections.EMPTY_SET, reloadRuleBuilder);
				addConnectionRules(ruleSetsByProperty.get(strings[15]),
						reloadRuleBuilder);
				addTransactionRules(
						ruleSetsByProperty.get(strings[13]),
						reloadRuleBuilder);
				addUrlRules(ruleSetsByProperty.get(strings[13]),
						reloadRuleBuilder);
				this.reloadRuleBuilder.syncRules();
			} catch (BciEngineException2 ex) {
				ex.log(LOG, this.getClass().getSimpleName()
						+ strings[16]);
			}
		}
	}

	/**
	 * For each class binds method strings[4] to ConnectionOpenInterceptor and strings[5] to
	 * ResultSetCloseInterceptor; a null set adds nothing and flag limits the loop to the first
	 * class.
	 */
	private void addConnectionRules(Set<String> classNames,
			PojoInterceptorRegistrar builder) throws BciEngineException2 {
		boolean base = JdbcConnectionExitPoint.flag;
		if (classNames == null) {
			return;
		}
		for (String clazzName : classNames) {
			MethodMatcher closeMatcher = new MethodMatcher(
					clazzName,
					new StringMatch(
							StringMatchType.EQUALS,
							strings[4]));
			builder.addRule(new InterceptorBinding(closeMatcher,
					ConnectionOpenInterceptor.class));
			MethodMatcher methodMatcher = new MethodMatcher(
					clazzName,
					new StringMatch(
							StringMatchType.EQUALS,
							strings[5]));
			builder.addRule(new InterceptorBinding(methodMatcher,
					ResultSetCloseInterceptor.class));
			if (base) {
				break;
			}
		}
	}

	/**
	 * Either of the two settings is enough to register the driver interceptor installer.
	 */
	private void registerDriverHooks() {
		if ((this.settings.isEnabled(strings[36])) || (this.settings.isEnabled(strings[37]))) {
			LOG
					.debug(strings[35]);
			JdbcInterceptorInstaller.register(this.instrumentationContext);
		}
	}

	/**
	 * Per driver class, registers a DB_CONNECTION call type and binds method strings[22] to
	 * JdbcConnectInterceptor; the rules after the loop use fixed class names and are added even
	 * when the registry has no drivers.
	 */
	private void addStatementRules(PojoInterceptorRegistrar builder2) {
		boolean flag = JdbcConnectionExitPoint.flag;
		for (String driverClass : config.getDriverClassNames()) {
			snapshotService.registerCallType(driverClass,
					CallType.DB_CONNECTION,
					strings[20]);
			MethodMatcher connectMethod = new MethodMatcher(
					driverClass,
					new StringMatch(
							StringMatchType.EQUALS,
							strings[22]));
			builder2.addRule(new InterceptorBinding(connectMethod,
					JdbcConnectInterceptor.class));
			if (flag) {
				break;
			}
		}
		// Matches class strings[21] against the prepare rule list and binds it to
		// JdbcGetConnectionInterceptor.
		ClassNameMatcher dmc = new ClassNameMatcher(
				strings[21],
				JdbcInstrumentationRules.getPrepareRules());
		builder2.addRule(new InterceptorBinding(dmc,
				JdbcGetConnectionInterceptor.class));
		addCallRules(strings[23],
				builder2);

		// Class strings[19] gets the same two method bindings that addConnectionRules adds per
		// class, one through a ClassInterfaceMatch and one through a MethodMatcher.
		ClassInterfaceMatch matchAnotherInterface = new ClassInterfaceMatch(
				strings[19],
				new StringMatch(
						StringMatchType.EQUALS,
						strings[4]));
		builder2.addRule(new InterceptorBinding(matchAnotherInterface,
				ConnectionOpenInterceptor.class));
		MethodMatcher methodMatcher = new MethodMatcher(
				strings[19],
				new StringMatch(
						StringMatchType.EQUALS,
						strings[5]));
		builder2.addRule(new InterceptorBinding(methodMatcher,
				ResultSetCloseInterceptor.class));
	}

	/**
	 * Binds statement execution methods to JdbcStatementInterceptor, or to
	 * DbCamStatementInterceptor for Oracle classes when filtering is on, and adds call rules
	 * except for classes in preparedStatementClasses; null names adds nothing.
	 */
	private void addQueryRules(Set<String> names,
			Set<String> preparedStatementClasses,
			PojoInterceptorRegistrar builder) throws BciEngineException2 {
		boolean v = JdbcConnectionExitPoint.flag;
		if (names == null) {
			return;
		}
		Set<String> oracleClasses = null;
		// Binds fresh instances of the three interceptors this method and addCallRules use, each
		// time query rules are built.
		FastInterceptorClassRegistryBoot
				.bindFastInterceptorInstance(new JdbcStatementInterceptor());
		FastInterceptorClassRegistryBoot
				.bindFastInterceptorInstance(new AddBatchInterceptor());
		FastInterceptorClassRegistryBoot
				.bindFastInterceptorInstance(new UpdateBatchInterceptor());
		Set<String> standardClasses = names;
		// Removal works on a copy, so the caller's set is never changed; for names {A, O} and
		// Oracle set {O, P} standard becomes {A}, and the second loop walks the registry's whole
		// Oracle set {O, P}, not only members of names.
		if (filterEnabled) {
			standardClasses = new HashSet<String>(names);
			oracleClasses = config.getOracleStatementClassNames();
			standardClasses.removeAll(oracleClasses);
		}
		// One descriptor list is shared by every matcher below: a strings[11]/strings[8]
		// descriptor taking a strings[18] parameter, plus the option rules for two name pairs.
		List<MethodDescriptor> methodGroups = new ArrayList<MethodDescriptor>();
		MethodDescriptor methodGroup = new MethodDescriptor(
				strings[11],
				strings[8]);
		methodGroup.addParameter(strings[18]);
		methodGroups.add(methodGroup);
		methodGroups
				.addAll(JdbcInstrumentationRules
						.getOptionRules(strings[6],
								strings[10]));
		methodGroups
				.addAll(JdbcInstrumentationRules
						.getOptionRules(strings[9],
								strings[7]));
		for (String name : standardClasses) {
			MethodMatcher methodMatcher = new MethodMatcher(name,
					methodGroups);
			builder.addRule(new InterceptorBinding(methodMatcher,
					JdbcStatementInterceptor.class));
			if (!preparedStatementClasses.contains(name)) {
				addCallRules(name, builder);
			}
			if (v) {
				break;
			}
		}
		if (oracleClasses != null) {
			for (String name : oracleClasses) {
				MethodMatcher methodMatcher = new MethodMatcher(name,
						methodGroups);
				builder.addRule(new InterceptorBinding(methodMatcher,
						DbCamStatementInterceptor.class));
				if (!preparedStatementClasses.contains(name)) {
					addCallRules(name,
							builder);
				}
				if (v) {
					break;
				}
			}
		}
	}

	/**
	 * Adds nothing unless DbCamConfigListener reports enabled; each class then binds the
	 * getStrings() methods to ResultSetInterceptor and exemptNames to NullBindInterceptor.
	 */
	private void addUrlRules(Set<String> names,
			PojoInterceptorRegistrar builder) throws BciEngineException2 {
		boolean v = JdbcConnectionExitPoint.flag;
		boolean enabled = DbCamConfigListener.isEnabled();
		if ((names != null) && (enabled)) {
			for (String name : names) {
				builder.addRule(new InterceptorBinding(
						new MethodMatcher(
								name,
								JdbcInstrumentationRules
										.getStrings()),
						ResultSetInterceptor.class));
				MethodMatcher methodMatcher = new MethodMatcher(name,
						exemptNames);
				builder.addRule(new InterceptorBinding(methodMatcher,
						NullBindInterceptor.class));
				if (v) {
					break;
				}
			}
		}
	}

	/**
	 * Logs the current DbCam state, then rebuilds both sides, since addUrlRules reads that state
	 * in both.
	 */
	public void refreshRules() {
		boolean enabled = DbCamConfigListener.isEnabled();
		String status = enabled ? strings[38] : strings[40];
		LOG
				.info(String.format(
						strings[39],
						new Object[] { status }));
		rebuildRules();
		rebuildMapRules();
	}

	/**
	 * Null or empty names returns before any rule is added; each class gets
	 * AbstractJdbcInterceptor (or DbCamPreparedStatementInterceptor for Oracle classes with
	 * filtering on), CloseStatementInterceptor on the empty-rule methods, and call rules.
	 */
	private void addTransactionRules(Set<String> names,
			PojoInterceptorRegistrar builder) throws BciEngineException2 {
		boolean flag = JdbcConnectionExitPoint.flag;
		if ((names == null) || (names.size() <= 0)) {
			return;
		}
		Set<String> oracleClasses = null;
		Set<String> standardClasses = names;
		if (filterEnabled) {
			standardClasses = new HashSet<String>(names);
			oracleClasses = config.getOraclePreparedStatementClassNames();
			standardClasses.removeAll(oracleClasses);
		}
		// Unlike addQueryRules, these three descriptors carry no parameter and no option rules.
		List<MethodDescriptor> methodGroups = new ArrayList<MethodDescriptor>();
		methodGroups.add(new MethodDescriptor(
				strings[6],
				strings[10]));
		methodGroups.add(new MethodDescriptor(
				strings[9],
				strings[7]));
		methodGroups.add(new MethodDescriptor(
				strings[11],
				strings[8]));
		for (String name : standardClasses) {
			MethodMatcher methodMatcher = new MethodMatcher(name,
					methodGroups);
			builder.addRule(new InterceptorBinding(methodMatcher,
					AbstractJdbcInterceptor.class));

			MethodMatcher closeStatement = new MethodMatcher(
					name, JdbcInstrumentationRules.getEmptyRule());
			builder.addRule(new InterceptorBinding(closeStatement,
					CloseStatementInterceptor.class));
			addCallRules(name, builder);
			if (flag) {
				break;
			}
		}
		if (oracleClasses != null) {
			for (String name : oracleClasses) {
				MethodMatcher methodMatcher = new MethodMatcher(name,
						methodGroups);
				builder.addRule(new InterceptorBinding(methodMatcher,
						DbCamPreparedStatementInterceptor.class));

				MethodMatcher closeStatement = new MethodMatcher(
						name, JdbcInstrumentationRules.getEmptyRule());
				builder.addRule(new InterceptorBinding(closeStatement,
						CloseStatementInterceptor.class));
				addCallRules(name,
						builder);
				if (flag) {
					break;
				}
			}
		}
	}

	/**
	 * Binds the connect-rule methods to AddBatchInterceptor and the statement-rule methods to
	 * UpdateBatchInterceptor; className is used as given, with no null check.
	 */
	private void addCallRules(String className, PojoInterceptorRegistrar builder) {
		MethodMatcher clear = new MethodMatcher(
				className,
				JdbcInstrumentationRules.getConnectRules());
		builder.addRule(new InterceptorBinding(clear,
				AddBatchInterceptor.class));

		MethodMatcher stmt = new MethodMatcher(
				className,
				JdbcInstrumentationRules.getStatementRule());
		builder.addRule(new InterceptorBinding(stmt,
				UpdateBatchInterceptor.class));
	}

	/**
	 * Per class, methods strings[3] and strings[2] go to PreparedStatementMappingInterceptor,
	 * strings[1] to JdbcConnectionCommitInterceptor and strings[0] to JdbcRollbackInterceptor.
	 */
	private void addPreparedRules(Set<String> names,
			PojoInterceptorRegistrar builder) throws BciEngineException2 {
		boolean flag = JdbcConnectionExitPoint.flag;
		if (names == null) {
			return;
		}
		for (String name : names) {
			MethodMatcher methodMatcher = new MethodMatcher(
					name,
					new StringMatch(
							StringMatchType.EQUALS,
							strings[3]));
			builder.addRule(new InterceptorBinding(methodMatcher,
					PreparedStatementMappingInterceptor.class));

			MethodMatcher paramMatcher = new MethodMatcher(
					name,
					new StringMatch(
							StringMatchType.EQUALS,
							strings[2]));
			builder.addRule(new InterceptorBinding(paramMatcher,
					PreparedStatementMappingInterceptor.class));

			MethodMatcher commitMatcher = new MethodMatcher(
					name,
					new StringMatch(
							StringMatchType.EQUALS,
							strings[1]));
			builder.addRule(new InterceptorBinding(commitMatcher,
					JdbcConnectionCommitInterceptor.class));

			MethodMatcher rollbackMatcher = new MethodMatcher(
					name,
					new StringMatch(
							StringMatchType.EQUALS,
							strings[0]));
			builder.addRule(new InterceptorBinding(rollbackMatcher,
					JdbcRollbackInterceptor.class));
			if (flag) {
				break;
			}
		}
	}

	/**
	 * Recreates the map with initial capacity 6 if the field is null, then replaces any set held
	 * under key.
	 */
	private void putRuleSet(String key, Set<String> valueSet) {
		if (ruleSetsByProperty == null) {
			ruleSetsByProperty = new ConcurrentHashMap<String, Set<String>>(
					6);
		}
		ruleSetsByProperty.put(key, valueSet);
	}

	/**
	 * Branches on key: strings[24] sets the size limit, strings[28] sets the filter and may
	 * rebuild registry rules, and a seeded set key replaces its set and rebuilds property rules.
	 */
	public void servicePropertyChanged(String service, String key,
			String propertyValue) {
		LOG.info(strings[33] + key + strings[32]
				+ propertyValue);

		if (strings[24].equals(key)) {
			// The current limit is passed as the fallback value.
			sizeLimit = StringUtils.getInt(propertyValue, sizeLimit);
		} else if (strings[28].equals(key)) {
			boolean initialValue = filterEnabled;
			filterEnabled = StringUtils.getBoolean(propertyValue,
					false);
			// Rebuilds only when the value changes and the agent is not shutting down;
			// property-side rules keep the filter state from their last build.
			if ((initialValue != filterEnabled)
					&& (!AgentKernel.getInstance()
							.isShuttingDown())) {
				rebuildRules();
			}
		} else {
			// Keys never seeded in configure are ignored here.
			if (ruleSetsByProperty.get(key) != null) {
				putRuleSet(key, StringUtils
						.splitToSet(propertyValue));
				if (!AgentKernel.getInstance().isShuttingDown()) {
					rebuildMapRules();
				}
			}
		}
	}

	/**
	 * Returns the live map, so callers see and can change the same sets used by rebuildMapRules.
	 */
	protected Map<String, Set<String>> getRuleSetsByProperty() {
		return this.ruleSetsByProperty;
	}

	/**
	 * Config requests are accepted and ignored.
	 */
	public void onRequest(ConfigRequest2 request) {
	}

	public JdbcDriverClassRegistry getConfig() {
		return config;
	}

	public int getSizeLimit() {
		return sizeLimit;
	}

	/**
	 * Resolved once at class load and read by index throughout, so reordering or inserting entries
	 * shifts every index the methods use.
	 */
	private static final String[] strings = {
			decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")),
			decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")),
			decodeString(encodeChars("")), decodeString(encodeChars("")),
			decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")),
			decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")),
			decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")),
			decodeString(encodeChars("")), decodeString(encodeChars("")),
			decodeString(encodeChars("")), decodeString(encodeChars("")),
			decodeString(encodeChars("")), decodeString(encodeChars("")),
			decodeString(encodeChars("")), decodeString(encodeChars("")),
			decodeString(encodeChars("")), decodeString(encodeChars("")),
			decodeString(encodeChars("")), decodeString(encodeChars("")),
			decodeString(encodeChars("")), decodeString(encodeChars("")),
			decodeString(encodeChars("")), decodeString(encodeChars("")),
			decodeString(encodeChars("")), decodeString(encodeChars("")),
			decodeString(encodeChars("")), decodeString(encodeChars("")),
			decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")),
			decodeString(encodeChars("")) };

	// Pre-masks single-character strings before the rolling XOR is applied.
	private static char[] encodeChars(String s) {
		// Only length-1 input is changed; combined with the index-0 key 0x2B in decodeString, that
		// character's net mask is 0x59 ^ 0x2B = 0x72.
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] = ((char) (chars[0] ^ 0x59));
		}
		return chars;
	}

	// Decodes the characters in place with a five-value rolling XOR key.
	private static String decodeString(char[] encrypted) {
		// Works on the array passed in, so the caller's array is overwritten; each index picks its
		// key by i % 5, so index 7 gives 2 and uses 0x44.
		char[] string = encrypted;
		for (int i = 0; i < string.length; i++) {
			char c = string[i];
			switch (i % 5) {
			case 0:
				c = (char) (c ^ 0x2B);
				break;
			case 1:
				c = (char) (c ^ 0x1D);
				break;
			case 2:
				c = (char) (c ^ 0x44);
				break;
			case 3:
				c = (char) (c ^ 0x3B);
				break;
			default:
				c = (char) (c ^ 0x59);
				break;
			}
			string[i] = c;
		}
		// Interning makes equal decoded strings share one instance.
		return new String(string).intern();
	}
}
