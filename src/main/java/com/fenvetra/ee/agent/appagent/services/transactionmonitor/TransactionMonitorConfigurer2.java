/*
 * Turns transaction-definition configuration into interceptor bindings and registers them,
 * together with fixed built-in bindings, through a PojoInterceptorRegistrar. XML arrives through
 * configure and loadXmlConfig and is held as a pending element until reconfigure calls
 * applyConfig, which parses it into an AgentFlags set and applies it; setup instead applies a
 * ready-made set. applyDefinitions resets the registrar, registers the definition bindings and
 * then the built-ins, and commits. Property changes edit the include and exclude prefixes of the
 * current set, reapply it, and may schedule a reload. A LoadGuard kept in step with
 * ComponentIdentity through the Observer callback is attached to every parsed binding, and static
 * helpers build display names for intercepted targets depending on whether an ExitCallType has
 * call chains enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentEvent;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfigDataTypes;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHierarchyMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterfaceMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.LoadGuard;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CustomActivityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.CustomMatchPointBinder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.SplitValueExtractor;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.DomHelper;
import com.fenvetra.ee.util.DomPrinter;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Installs the transaction monitoring interceptors into the kernel.
 */
public class TransactionMonitorConfigurer2 implements
		ServicePropertyListener, Observer {
	
	/**
	 * Assigned at the end of the static initializer, from a name built with the same xorToChars
	 * and xorToString helpers as the string table.
	 */
	private static final Logger logger;
	
	/**
	 * Replaced by a new registrar on every setup and reconfigure call; applyDefinitions and
	 * restart use whichever one is current, so they need one of those calls first.
	 */
	private PojoInterceptorRegistrar interceptorRegistry;
	/**
	 * Unparsed configuration element.
	 */
	private Element configElement;
	/**
	 * The current parsed set; null until setup or applyConfig assigns it, and while null,
	 * applyDefinitions and property changes leave everything untouched.
	 */
	private AgentFlags definitions;
	private InstrumentationContext instrumentationContext;
	
	{
		// JVM global interceptor instances
		FastInterceptorClassRegistryBoot
				.bindFastInterceptorInstance(new SocketWriteInterceptor());
		// These bindings sit in an instance initializer, so they run again for every instance
		// constructed, before the constructor body sets updater.
		FastInterceptorClassRegistryBoot
				.bindFastInterceptorInstance(new AsyncHandOffInterceptor());
		FastInterceptorClassRegistryBoot
				.bindFastInterceptorInstance(new ServletEntryInterceptor());
		FastInterceptorClassRegistryBoot
				.bindFastInterceptorInstance(new ServletExitInterceptor());
		
	}
	
	/**
	 * Created once per instance and never reassigned; update changes it in place, and
	 * parseDefinitions attaches this same object to each binding it builds.
	 */
	private final LoadGuard updater;
	
	/**
	 * Initialize a new <code>TransactionMonitorConfigurer2</code> instance.
	 */
	public TransactionMonitorConfigurer2() {
		super();
		// Seeds the guard with the current ComponentIdentity load time and code-generation mode,
		// so it holds values even before init subscribes for updates.
		this.updater = new LoadGuard(
				ComponentIdentity.getLoadTime(),
				ComponentIdentity.getCodeGenMode());
	}
	
	public void init(ConfigData configData, IConfigManager manager) {
		// Only subscribes to ComponentIdentity notifications; configData and manager are not used,
		// and from here on update keeps updater current.
		ComponentIdentity.addObserver(this);
		
	}
	
	@Override
	public void update(Observable o, Object arg) {
		// Copies both values into the existing LoadGuard instead of replacing it; the Observable
		// and argument are ignored and the values are reread from ComponentIdentity.
		updater.setLoadTime(ComponentIdentity.getLoadTime());
		updater.setCodeGenMode(ComponentIdentity.getCodeGenMode());
	}
	
	/**
	 * Get the currently loaded definitions
	 * 
	 * @return the definitions (or null if not applied yet).
	 */
	public AgentFlags getDefinitions() {
		return definitions;
	}
	
	/**
	 * Takes an already built definition set instead of parsing XML, creates a fresh registrar on
	 * the given context, and applies the set straight away.
	 */
	public void setup(AgentFlags defs, InstrumentationContext ictx) {
		this.definitions = defs;
		this.instrumentationContext = ictx;
		this.interceptorRegistry = new PojoInterceptorRegistrar(logger, ictx);
		applyDefinitions();
	}
	
	/**
	 * Set only by reconfigure and passed to parseDefinitions by applyConfig, so it takes effect at
	 * the next parse.
	 */
	private boolean verbose;
	
	/**
	 * Reconfigure the interceptors
	 */
	public void reconfigure(InstrumentationContext ictx, boolean verbose) {
		this.instrumentationContext = ictx;
		this.verbose = verbose;
		// The new registrar is made before applyConfig runs, so the parse and registration below
		// go into the registrar for this context.
		this.interceptorRegistry = new PojoInterceptorRegistrar(logger, ictx);
		
		if (this.configElement != null) {
			applyConfig();
			// The error below is logged when no element is pending, and also after a successful
			// apply while AgentFlags.singlePass is set, since only a clear flag returns early.
			if (!AgentFlags.singlePass) {
				return;
			}
		} 
		// No configuration element has been received
		logger.error(strings[36]);
	}
	
	/**
	 * Parses the pending element into a fresh AgentFlags and applies it; the element is cleared
	 * before applying, so a later call without a new configure finds nothing and keeps the current
	 * definitions.
	 */
	void applyConfig() {
		if (this.configElement != null) {
			this.definitions = parseDefinitions(this.configElement, this.verbose);
			// Clear out the element.
			this.configElement = null;
			applyDefinitions();
		}
	}
	
	/**
	 * Apply the definitions.
	 */
	public void applyDefinitions() {
		// Read once up front; when AgentFlags.singlePass is set, the do-while exits after one
		// pass, so only the first definition binding is registered.
		boolean cond = AgentFlags.singlePass;
		
		if (this.definitions != null) {
			try {
				
				// Reset comes first so bindings from an earlier apply do not remain; nothing takes
				// effect until commit at the end.
				interceptorRegistry.reset();
				
				// Apply custom match point interceptors
				if (this.definitions.hasBindings()) {
					Iterator iterator = this.definitions.getBindings().iterator();
					do {
						if (!iterator.hasNext()) {
							break;
						}
						InterceptorBinding binding = (InterceptorBinding) iterator.next();
						logger.info(strings[4] + binding);
						interceptorRegistry.register(binding);
					} while (!cond);
				}
				// Register App Agent built in interceptors
				this.registerBuiltIns();

				
				interceptorRegistry.commit();
			} catch (BciEngineException2 e) {
				// A BciEngineException2 from reset, any registration or commit is logged with this
				// class's simple name and the method returns normally.
				e.log(logger, this.getClass()
						.getSimpleName()
						+ strings[5]);
			}
		}
	}

	/**
	 * Order is fixed: servlet entry and exit first, then socket-write and async hand-off, all
	 * after any definition bindings.
	 */
	private void registerBuiltIns() {
		registerPrimaryInterceptors();
		registerSecondaryInterceptors();
	}

	/**
	 * Method-name value used by the socket-write built-in and by the catch-all method match in
	 * parseDefinitions.
	 */
	private static final String anyValue;
	/**
	 * Method-name value used only by the async hand-off built-in.
	 */
	private static final String altAnyValue;

	/**
	 * Registers the built-in servlet entry and exit interceptors.
	 */
	private void registerPrimaryInterceptors() {
		// One ExitCallType object is shared by both bindings below: depth 4, not a service, no
		// numeric text, and call chains disabled, which makes describeTargetOrDefault fall back to
		// CustomActivityHelper.resolveClassName for these targets.
		ExitCallType type = new ExitCallType();
		type.setDescriptor(strings[3]);
		type.setDepth(4);
		type.setService(false);
		type.setCallChainEnabled(false);
		type.setNumericText((NumericText)null);

		// Both matchers use the same class value, strings[2], and differ only in the exact method
		// name; unlike parsed bindings, these get no LoadGuard.
		MethodMatcher servletEntryMatcher = new MethodMatcher(strings[2],
				new StringMatch(StringMatchType.EQUALS, strings[1]));
		InterceptorBinding servletEntryInterceptor = new InterceptorBinding(servletEntryMatcher,
				ServletEntryInterceptor.class);
		servletEntryInterceptor.setExitCallType(type);
		interceptorRegistry.register(servletEntryInterceptor);

		MethodMatcher servletExitMatcher = new MethodMatcher(strings[2],
				new StringMatch(StringMatchType.EQUALS, strings[0]));
		InterceptorBinding servletExitInterceptor = new InterceptorBinding(servletExitMatcher,
				ServletExitInterceptor.class);
		servletExitInterceptor.setExitCallType(type);
		interceptorRegistry.register(servletExitInterceptor);
	}

	/**
	 * Registers the built-in socket write and async hand-off interceptors.
	 */
	private void registerSecondaryInterceptors() {
		// Same settings as the primary ExitCallType except for the descriptor, again shared by
		// both bindings.
		ExitCallType type = new ExitCallType();
		type.setDescriptor(strings[38]);
		type.setDepth(4);
		type.setService(false);
		type.setCallChainEnabled(false);
		type.setNumericText((NumericText)null);

		// The locals keep the servlet names but bind SocketWriteInterceptor and
		// AsyncHandOffInterceptor to two EQUALS method matches on the class value strings[37].
		MethodMatcher servletEntryMatcher = new MethodMatcher(strings[37],
				new StringMatch(StringMatchType.EQUALS, anyValue));
		InterceptorBinding servletEntryInterceptor = new InterceptorBinding(servletEntryMatcher,
				SocketWriteInterceptor.class);
		servletEntryInterceptor.setExitCallType(type);
		interceptorRegistry.register(servletEntryInterceptor);

		MethodMatcher servletExitMatcher = new MethodMatcher(strings[37],
				new StringMatch(StringMatchType.EQUALS, altAnyValue));
		InterceptorBinding servletExitInterceptor = new InterceptorBinding(servletExitMatcher,
				AsyncHandOffInterceptor.class);
		servletExitInterceptor.setExitCallType(type);
		interceptorRegistry.register(servletExitInterceptor);
	}

	/**
	 * A null ConfigData or a null config is ignored, so the pending element stays as it was.
	 */
	public void configure(ConfigData b1) {
		if (b1 != null && b1.getConfig() != null) {
			loadXmlConfig(b1.getConfig());
		}
	}

	/**
	 * Get the XML configuration for transaction definition.
	 * 
	 * @param c1
	 *            the XML config.
	 */
	void loadXmlConfig(AgentEvent c1) {
		// Only XML events are kept; for other types the pending element is left unchanged. The
		// child element is stored unparsed and is read only when reconfigure calls applyConfig.
		if (c1.getType() == ServiceConfigDataTypes.XML) {
			this.configElement = DomHelper.getChildElement((Element) c1.getData(), strings[39]);
		}
	}

	/**
	 * Schedule the reloading of the static configuration.
	 */
	private void scheduleReload() {
		logger.info(strings[29]);
		// Queues one ConfigReloadTask for this configurer with a zero-second delay.
		AgentConfiguration.getScheduler().schedule(new ConfigReloadTask(this), 0L,
				AgentTimeUnit.SECONDS);
	}
	
	@Override
	public void servicePropertyChanged(String svc, String key, String value) {
		// Captured once; when AgentFlags.singlePass is set, each tokenizing loop below adds only
		// the first token.
		boolean cond = AgentFlags.singlePass;
		// The logged auto-reload setting is the same one that decides below whether a reload is
		// scheduled.
		logger.info(strings[32] + key + strings[35] + value + strings[31]
				+ AgentKernel.getInstance().isAutoReloadEnabled());
		
		boolean needReload = false;

		// Nothing changes for either key while definitions is null, and no reload is scheduled
		// then. Old include prefixes are cleared first, so the new value replaces them; for
		// example, a value giving tokens a and b leaves exactly two STARTSWITH includes, a and b.
		if (key.equals(strings[34]) && this.definitions != null) {
			this.definitions.clearPropertyIncludes();
            for (String s : StringUtil.tokenize(value)) {
                this.definitions.addPropertyInclude(new StringMatch(
                        StringMatchType.STARTSWITH, s));
                if (cond) break;
            }
			applyDefinitions();
			needReload = true;
		}
		// Checked separately rather than as an else branch; the same clear-then-add rule applies
		// to excludes, followed by another applyDefinitions.
		if (key.equals(strings[33]) && this.definitions != null) {
			this.definitions.clearPropertyExcludes();
            for (String s : StringUtil.tokenize(value)) {
                this.definitions.addPropertyExclude(new StringMatch(
                        StringMatchType.STARTSWITH, s));
                if (cond) break;
            }
		
			applyDefinitions();
			needReload = true;
		}
		
		// A reload is scheduled only when auto-reload is off; with it on, the applyDefinitions
		// calls above are the only effect.
		if (needReload && !AgentKernel.getInstance().isAutoReloadEnabled()) {
			scheduleReload();
		}
	}
	
	/**
	 * Builds a fresh AgentFlags from the element's children in four passes: include matches,
	 * exclude matches, package excludes, then transaction definitions, each turned into two
	 * bindings. The static singlePass value is read at the start and, when set, every loop stops
	 * after its first element. Definitions missing a value or naming an unknown matcher kind are
	 * logged and produce no bindings.
	 */
	AgentFlags parseDefinitions(Element start, boolean verbose) {
		boolean cond = AgentFlags.singlePass;
		
		AgentFlags dm = new AgentFlags(verbose);

		for (Element includeElement : DomHelper.getChildElements(start, strings[25])) {
			Map<String, String> includeAttrs = DomHelper.getAttributes(includeElement);
			String name = includeAttrs.get(strings[12]);
			// A warning is logged for the name, but the include match is added in either case.
			if (StringUtil.areEqual(name, "")) {
				logger.warn(strings[21] + name);
			}
			dm.addIncludeMatch(new StringMatch(StringMatchType.valueOf(includeAttrs
					.get(strings[18])), name));
			if (cond)
				break;
		}

		for (Element excludeElement : DomHelper.getChildElements(start, strings[23])) {
			Map<String, String> excludeAttrs = DomHelper.getAttributes(excludeElement);
			dm.addExcludeMatch(new StringMatch(StringMatchType.valueOf(excludeAttrs
					.get(strings[18])), excludeAttrs
					.get(strings[12])));
			if (cond)
				break;
		}

		for (Element packageElement : DomHelper.getChildElements(start, strings[26])) {
			Map<String, String> packageAttrs = DomHelper.getAttributes(packageElement);
			// Each piece of the name attribute is trimmed and blanks are skipped; the rest become
			// exclude matches using the element's match type.
			for (String pkgUrl : packageAttrs.get(strings[12]).split("")) {
				pkgUrl = pkgUrl.trim();
				if (StringUtil.isNotEmpty(pkgUrl)) {
					dm.addExcludeMatch(new StringMatch(StringMatchType
							.valueOf(packageAttrs.get(strings[18])), pkgUrl));
				}
				if (cond)
					break;
			}
			if (cond)
				break;
		}
		for (Element definitionElement : DomHelper.getChildElements(start, strings[28])) {
			boolean isService = false;

			Map<String, String> definitionAttrs = DomHelper.getAttributes(definitionElement);
			// Service status defaults to false and changes only when the attribute is present,
			// with false as the toBoolean fallback.
			if (definitionAttrs.containsKey(strings[17])) {
				isService = StringUtil.toBoolean(definitionAttrs.get(strings[17]), isService);
			}

			Element classElement = DomHelper.getChildElement(definitionElement, strings[16]);
			// This attribute picks one of four matcher kinds below; the nested match element gives
			// the class match type and value.
			String matcherKind = DomHelper.getAttributes(classElement).get(strings[10]);

			Map<String, String> classMatchAttrs = DomHelper.getAttributes(
					DomHelper.getChildElement(classElement, strings[22]));
			String classMatchType = classMatchAttrs.get(strings[18]);
			String classMatchValue = classMatchAttrs.get(strings[12]);

			Map<String, String> methodMatchAttrs = DomHelper.getAttributes(
					DomHelper.getChildElement(
							DomHelper.getChildElement(definitionElement, strings[13]),
							strings[22]));
			String methodMatchType = methodMatchAttrs.get(strings[18]);
			String methodMatchValue = methodMatchAttrs.get(strings[12]);

			String descriptor = null;
			// Depth is 4 when the depth element is absent; when present, its attribute is read
			// with 0 as the toInt fallback, so a present element never falls back to 4.
			int depth = 4;
			Element depthElement = DomHelper.getChildElement(definitionElement, strings[9]);
			if (depthElement != null) {
				depth = StringUtil.toInt(depthElement.getAttribute(strings[10]), 0);
				descriptor = depthElement.getAttribute(strings[19]);
			}

			String numericLabel = null;
			int numericValue = 0;
			// Without a numeric element, numericLabel stays null and no NumericText is set on the
			// ExitCallType.
			Element numericElement = DomHelper.getChildElement(definitionElement, strings[6]);
			if (numericElement != null) {
				numericValue = StringUtil.toInt(numericElement.getAttribute(strings[10]), 0);
				numericLabel = numericElement.getAttribute(strings[19]);
			} else {
				logger.info(strings[11]);
			}
			
			// Pairs the class match with the method value anyValue for the entry-point binding,
			// while matcher later gets the configured method match.
			final StringMatch matchAll = new StringMatch(
					StringMatchType.EQUALS, anyValue);
			
			validDefinition: {
				// All five values are required; if any is null, no bindings are made and the
				// second warning below is logged.
				if (matcherKind != null && classMatchType != null && classMatchValue != null
						&& methodMatchType != null && methodMatchValue != null) {
					InterceptorMatcher matcher = null;
					InterceptorMatcher anyMatcher = null;
					StringMatch classMatch = new StringMatch(
							StringMatchType.valueOf(classMatchType), classMatchValue);
					// An unrecognised kind leaves matcher and anyMatcher null; both are set
					// together, so anyMatcher is non-null whenever matcher is.
					if (matcherKind.equals(strings[14])) {
						matcher = new MethodMatcher(classMatch);
						anyMatcher = new MethodMatcher(classMatch, matchAll);
					} else if (matcherKind.equals(strings[20])) {
						matcher = new ClassNameMatcher(classMatch);
						anyMatcher = new ClassNameMatcher(classMatch, matchAll);
					} else if (matcherKind.equals(strings[7])) {
						matcher = new ClassInterfaceMatch(classMatch);
						anyMatcher = new ClassInterfaceMatch(classMatch, matchAll);
					} else if (matcherKind.equals(strings[27])) {
						matcher = new ClassHierarchyMatch(classMatch);
						anyMatcher = new ClassHierarchyMatch(classMatch, matchAll);
					}

					knownMatcher: {
						if (matcher != null) {
							matcher.setMethodMatcher(CustomMatchPointBinder
									.createStringMatcher(new StringMatch(StringMatchType
											.valueOf(methodMatchType), methodMatchValue)));
							matcher.setDefinitions(dm);
							anyMatcher.setDefinitions(dm);
							
							// One ExitCallType with call chains enabled is shared by both
							// bindings, so describeTargetOrDefault builds the full display name
							// for them.
							ExitCallType t1 = new ExitCallType();
							{
								t1.setDescriptor(descriptor);
								t1.setDepth(depth);
								t1.setService(isService);
								t1.setCallChainEnabled(true);
								if (numericLabel != null) {
									NumericText t14 = new NumericText(
											numericValue, numericLabel);
									logger.debug(strings[15]
											+ t14);
									t1.setNumericText(t14);
								}

							}

							// The anyMatcher binding is marked as entry point and added before the
							// configured-method binding; both carry this instance's updater.
							InterceptorBinding binding = new InterceptorBinding(
									anyMatcher, SocketWriteInterceptor.class);
							binding.setLoadGuard(this.updater);
							binding.markEntryPoint();
							binding.setExitCallType(t1);
							dm.addBinding(binding);

							InterceptorBinding bindingZ = new InterceptorBinding(
									matcher,
									AsyncHandOffInterceptor.class);
							bindingZ.setExitCallType(t1);
							bindingZ.setLoadGuard(this.updater);
							dm.addBinding(bindingZ);
							
							// With singlePass clear, a successful build skips both warnings; with
							// it set, the code falls through and logs both even after the bindings
							// were added.
							if (!cond)
								break knownMatcher;
						}
						logger.warn(strings[24]
								+ DomPrinter.toXmlString(definitionElement));
					}
					if (!cond)
						break validDefinition;
				}
				logger.warn(strings[8]
						+ DomPrinter.toXmlString(definitionElement));
			}
			if (cond)
				break;
		}
		// When AFastMethodInterceptor.invertSinglePass is set, the global flag becomes the inverse
		// of the value read at entry; this call is unaffected, but later parses, applies and
		// property changes read the new value.
		if (AFastMethodInterceptor.invertSinglePass) {
			AgentFlags.singlePass = !cond;
		}
		return dm;
	}

	/**
	 * Clears and re-commits the registered interceptors.
	 */
	public void restart() {
		try {
			// Commits straight after reset without registering anything, so neither definition nor
			// built-in bindings are re-added here; only applyDefinitions registers them.
			interceptorRegistry.reset();
			interceptorRegistry.commit();
		} catch (BciEngineException2 e) {
			e.log(logger, this.getClass()
					.getSimpleName()
					+ strings[30]);
		}
	}

	/**
	 * Generate a string name for a class or callstack
	 */
	public static String buildDisplayName(Object pojo, String className, String callerClassName, Object[] param,
			ExitCallType exitCallType, boolean verbose) {
		// Unlike describeTargetOrDefault, this always takes the full describeTarget path, whatever
		// isCallChainEnabled returns.
		return describeTarget(pojo, className, callerClassName, param, exitCallType, verbose);
	}

	private static String describeTarget(Object pojo, String className,
			String callerClassName, Object[] param, ExitCallType exitCallType,
			boolean verbose) {
		// A null pojo throws NullPointerException here. SplitValueExtractor gets the
		// ExitCallType's depth and descriptor plus the simple class name, and its result becomes
		// the display name.
		Class targetClass = pojo.getClass();
		String simpleName = ReflectionHelper.getSimpleName(targetClass);
		StringBuilder depths = new StringBuilder(
				SplitValueExtractor.extractData(pojo, className, callerClassName,
						param, exitCallType.getDepth(), exitCallType.getDescriptor(),
						simpleName));
		if (depths.length() == 0) {
			// fall back to the class name without its package
			String myClassName = targetClass.getName();
			// Fallback example: a.b.Foo has its last dot at index 3 and 4 is below the length 7,
			// so Foo is returned; a name with no dot, lastDot -1, is returned whole.
			int lastDot = myClassName.lastIndexOf('.');
			if (lastDot > 0 && lastDot + 1 < myClassName.length()) {
				return myClassName.substring(lastDot + 1);
			}
			return myClassName;
		}
		// The component name is appended only on this non-empty path, never to the fallback class
		// name.
		if (verbose) {
			depths.append("").append(ComponentIdentity.getContext()
					.getComponent().getComponentName());
		}
		return depths.toString();
	}

	public static String describeTarget(Object pojo, String className,
			String callerClassName, Object[] param, ExitCallType exitCallType) {
		// Always non-verbose; with call chains disabled, as in the built-in bindings, this returns
		// the CustomActivityHelper class name.
		return describeTargetOrDefault(pojo, className, callerClassName, param, exitCallType, false);
	}

	/**
	 * Generate a string name for a class or callstack
	 */
	@Deprecated
	public static String describeTargetOrDefault(Object pojo, String className,
			String callerClassName, Object[] param, ExitCallType exitCallType,
			boolean verbose) {
		// Parsed definitions enable call chains and get the extracted name; built-ins disable them
		// and get CustomActivityHelper.resolveClassName.
		if (exitCallType.isCallChainEnabled()) {
			return describeTarget(pojo, className, callerClassName, param, exitCallType, verbose);
		}
		return CustomActivityHelper.resolveClassName(pojo);
	}

	/**
	 * @return the instrumentationContext
	 */
	static InstrumentationContext getInstrumentationContext(
			TransactionMonitorConfigurer2 configurer) {
		// Static accessor rather than an instance getter, giving same-package code the context set
		// by the latest setup or reconfigure; null before either runs.
		return configurer.instrumentationContext;
	}

	/**
	 * toCharArray gives a new array, which xorToString then changes in place; only a one-character
	 * input is first XORed with 64.
	 */
	private static char[] xorToChars(String a) {
		char[] chars = a.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 64;
		}
		return chars;
	}

	private static String xorToString(char[] chars) {
		for (int i = 0, length = chars.length; i < length; i++) {
			// The index modulo 5 picks one of five fixed values, so positions 0, 5 and 10 share
			// one value and 1, 6 and 11 the next.
			chars[i] ^= i % 5 == 0 ? 93 : i % 5 == 1 ? 99 : i % 5 == 2 ? 127 : i
					% 5 == 3 ? 27 : 64;
		}
		// Interning makes equal results share one String instance.
		return new String(chars).intern();
	}

	private static final String[] strings;
	static {
		// Every static final constant is assigned in this block, which runs at class
		// initialization before any instance exists; the table has 40 entries, indices 0 to 39,
		// all filled.
		String[] s = new String[40];
		anyValue = xorToString(xorToChars(""));
		altAnyValue = xorToString(xorToChars(""));
		s[0] = xorToString(xorToChars(""));
		s[1] = xorToString(xorToChars(""));
		s[2] = xorToString(xorToChars(""));
		s[3] = xorToString(xorToChars(""));
		s[4] = xorToString(xorToChars(""));
		s[5] = xorToString(xorToChars(""));
		s[6] = xorToString(xorToChars(""));
		s[7] = xorToString(xorToChars(""));
		s[8] = xorToString(xorToChars(""));
		s[9] = xorToString(xorToChars(""));
		s[10] = xorToString(xorToChars(""));
		s[11] = xorToString(xorToChars(""));
		s[12] = xorToString(xorToChars(""));
		s[13] = xorToString(xorToChars(""));
		s[14] = xorToString(xorToChars(""));
		s[15] = xorToString(xorToChars(""));
		s[16] = xorToString(xorToChars(""));
		s[17] = xorToString(xorToChars(""));
		s[18] = xorToString(xorToChars(""));
		s[19] = xorToString(xorToChars(""));
		s[20] = xorToString(xorToChars(""));
		s[21] = xorToString(xorToChars(""));
		s[22] = xorToString(xorToChars(""));
		s[23] = xorToString(xorToChars(""));
		s[24] = xorToString(xorToChars(""));
		s[25] = xorToString(xorToChars(""));
		s[26] = xorToString(xorToChars(""));
		s[27] = xorToString(xorToChars(""));
		s[28] = xorToString(xorToChars(""));
		s[29] = xorToString(xorToChars(""));
		s[30] = xorToString(xorToChars(""));
		s[31] = xorToString(xorToChars(""));
		s[32] = xorToString(xorToChars(""));
		s[33] = xorToString(xorToChars(""));
		s[34] = xorToString(xorToChars(""));
		s[35] = xorToString(xorToChars(""));
		s[36] = xorToString(xorToChars(""));
		s[37] = xorToString(xorToChars(""));
		s[38] = xorToString(xorToChars(""));
		s[39] = xorToString(xorToChars(""));
		strings = s;
		// The logger is assigned last; nothing in this block logs, so it is set before any method
		// can use it.
		logger = Logger.getLogger(xorToString(xorToChars("")));
	}
	
}
