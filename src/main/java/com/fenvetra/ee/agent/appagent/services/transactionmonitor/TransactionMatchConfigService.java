/*
 * Reads custom match definitions from an XML element carried by config events, turns them into a
 * DebugFlags holding include and exclude name matches plus interceptor bindings, and hands those
 * bindings to a PojoInterceptorRegistrar. applyConfig stores the element, start or loadDefinitions
 * consumes it once to build the definitions, and registerInterceptors pushes their rules. Property
 * changes replace the include or exclude list and re-register, scheduling a refresh when the
 * kernel is disabled. Every loop here stops after its first element whenever
 * TransactionEndInterceptor.mode was non-zero on entry to the method.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.Node;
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
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.CustomMatchPointBinder;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.ElementNameUtil;
import com.fenvetra.ee.util.XmlUtils;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

@Deprecated
public class TransactionMatchConfigService implements ServicePropertyListener {
    /**
     * Created in start or initialize; registerInterceptors and shutdown dereference it, so one of
     * those must run first.
     */
    private PojoInterceptorRegistrar registrar;
    /**
     * Pending XML element set by readXmlConfig and cleared once built, so the same element is
     * never parsed twice.
     */
    private Element configElement;
    /**
     * Null until built from XML or injected by initialize; property changes are ignored while it
     * is null.
     */
    private DebugFlags definitions;
    private InstrumentationContext context;
    private static Logger logger;
    private boolean enabled;

    static {
        // Uses decodeString directly because lookupStrings is declared further down and is still
        // null while this static block runs.
        logger = Logger.getLogger(decodeString(xorChars("")));
        // The two interceptor instances are bound at class load, before any binding built here
        // names their classes.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CustomAsyncExitInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new TransactionEndInterceptor());
    }

    public void onConfigChanged(ConfigData pConfigData, IConfigManager pConfigManager) {
    }

    /**
     * Stores the context and flag, creates a fresh registrar, then loads a pending element if
     * applyConfig supplied one; with none, an error is logged and definitions stay as they were.
     */
    public void start(InstrumentationContext ctx, boolean active) {
        int i = TransactionEndInterceptor.mode;
        context = ctx;
        enabled = active;
        registrar = new PojoInterceptorRegistrar(logger, ctx);
        if (configElement != null) {
            loadDefinitions();
            if (i != 0) {
                logger.error(lookupStrings[0]);
            }
        } else {
            logger.error(lookupStrings[0]);
        }
        // When AFastMethodInterceptor.flipped is set, mode is raised by one on each start call.
        if (AFastMethodInterceptor.flipped) {
            i++;
            TransactionEndInterceptor.mode = i;
        }
    }

    /**
     * Builds the definitions from the pending XML config and registers them.
     */
    void loadDefinitions() {
        // Without a pending element the call does nothing, so repeated calls after one load are
        // harmless.
        if (configElement != null) {
            definitions = buildDefinitions(configElement, enabled);
            configElement = null;
            registerInterceptors();
        }
    }

    /**
     * Registers the interceptor bindings of the current definitions.
     */
    public void registerInterceptors() {
        int i = TransactionEndInterceptor.mode;
        if (definitions != null) {
            try {
                // Pending registrar work is applied first, then each binding of enabled
                // definitions is added, then syncRules runs; when definitions are disabled
                // syncRules still runs with nothing added in this pass.
                registrar.applyPending();
                if (definitions.isEnabled()) {
                    for (InterceptorBinding binding : definitions.getRules()) {
                        logger.info(lookupStrings[29] + binding);
                        registrar.addRule(binding);
                        if (i != 0) {
                            break;
                        }
                    }
                }
                registrar.syncRules();
            } catch (BciEngineException2 e) {
                // Registrar failures are logged with the class name as prefix and not rethrown, so
                // callers continue.
                e.logTo(logger, getClass().getSimpleName() + lookupStrings[28]);
            }
        }
    }

    public void applyConfig(ConfigData pConfigData) {
        // A null config or null event is ignored and any pending element is kept.
        if (pConfigData == null) return;
        if (pConfigData.getEvent() == null) return;
        readXmlConfig(pConfigData.getEvent());
    }

    void readXmlConfig(AgentEvent pEvent) {
        // Only XML events are read; other types leave configElement unchanged.
        if (pEvent.getType() == ServiceConfigDataTypes.XML) {
            // check for specific element on root
            configElement = XmlUtils.getChildElement((Node) (Element) pEvent.getData(), lookupStrings[27]);
        }
    }

    /**
     * Include and exclude elements become name matches on a new DebugFlags; an unknown or missing
     * match type makes StringMatchType.valueOf throw, which aborts the whole build.
     */
    private DebugFlags buildDefinitions(Element root, boolean enabled) {
        int i = TransactionEndInterceptor.mode;
        DebugFlags xactScope = new DebugFlags(enabled);
        Map attributeMap;
        for (Element element : XmlUtils.getChildElementsByName((Node) root, lookupStrings[10])) {
            attributeMap = XmlUtils.getAttributeMap(element);
            xactScope.addInclude(new StringMatch(StringMatchType.valueOf((String) attributeMap.get(lookupStrings[11])), (String) attributeMap.get(lookupStrings[12])));
            if (i != 0) {
                break;
            }
        }
        for (Element element : XmlUtils.getChildElementsByName((Node) root, lookupStrings[5])) {
            attributeMap = XmlUtils.getAttributeMap(element);
            xactScope.addExclude(new StringMatch(StringMatchType.valueOf((String) attributeMap.get(lookupStrings[11])), (String) attributeMap.get(lookupStrings[12])));
            if (i != 0) {
                break;
            }
        }
        for (Element element : XmlUtils.getChildElementsByName((Node) root, lookupStrings[16])) {
            attributeMap = XmlUtils.getAttributeMap(element);
            String[] blacklist = ((String) attributeMap.get(lookupStrings[12])).split("");
            for (String p : blacklist) {
                // Each piece is trimmed and blank pieces are skipped, so every non-blank piece
                // becomes its own exclude with the element's match type.
                p = p.trim();
                if (StringUtils.isNotEmpty(p)) {
                    xactScope.addExclude(new StringMatch(StringMatchType.valueOf((String) attributeMap.get(lookupStrings[11])), p));
                }
                if (i != 0) {
                    break;
                }
            }
            if (i != 0) {
                break;
            }
        }

        // Each rule element needs a match-type child with a name-match child and a rule child with
        // a name-match child; an optional child supplies order and key, and the async flag
        // defaults to false.
        for (Element element : XmlUtils.getChildElementsByName((Node) root, lookupStrings[17])) {
            boolean isAsync = false;
            attributeMap = XmlUtils.getAttributeMap(element);
            if (attributeMap.containsKey(lookupStrings[1])) {
                isAsync = StringUtils.getBoolean((String) attributeMap.get(lookupStrings[1]), isAsync);
            }

            Object typeMatcher = null, scopeMatcher = null, interMatcher = null;
            Map typeMatch = null;
            Map ruleMatch = null;
            // The default 4 applies only when the optional element is missing; when present, the
            // order comes from StringUtils.getInt with 0 as its fallback.
            int order = 4;
            String uniqueKey = null;

            Element mt = XmlUtils.getChildElement((Node) element, lookupStrings[20]);
            String matchTypeString = (String) XmlUtils.getAttributeMap(mt).get(lookupStrings[4]);

            typeMatch = XmlUtils.getAttributeMap(XmlUtils.getChildElement((Node) mt, lookupStrings[2]));

            String patternTypeString = (String) typeMatch.get(lookupStrings[11]);
            String matchNameString = (String) typeMatch.get(lookupStrings[12]);

            Element mr = XmlUtils.getChildElement((Node) element, lookupStrings[14]);
            ruleMatch = XmlUtils.getAttributeMap(XmlUtils.getChildElement((Node) mr, lookupStrings[2]));

            String patternTypeRuleString = (String) ruleMatch.get(lookupStrings[11]);
            String matchNameRuleString = (String) ruleMatch.get(lookupStrings[12]);

            Element optional = XmlUtils.getChildElement((Node) element, lookupStrings[15]);
            if (optional != null) {
                order = StringUtils.getInt(optional.getAttribute(lookupStrings[4]), 0);
                uniqueKey = optional.getAttribute(lookupStrings[7]);
            }
            StringMatch anyMatch = new StringMatch(StringMatchType.EQUALS, lookupStrings[9]);
            // Any of the five required attributes missing logs a warning with the element name and
            // skips only this element.
            if (matchTypeString == null || patternTypeString == null || matchNameString == null || patternTypeRuleString == null || matchNameRuleString == null) {
                logger.warn(lookupStrings[6] + ElementNameUtil.getElementName(element));
                if (i != 0) {
                    break;
                }
            } else {
                // Each recognised match type yields two rules on the same type pattern, one plain
                // and one also given anyMatch; an unrecognised type leaves matchRule null and only
                // logs a warning.
                TransformRule matchRule = null, exactRule = null;
                StringMatch typePattern = new StringMatch(StringMatchType.valueOf(patternTypeString), matchNameString);
                if (matchTypeString.equals(lookupStrings[19])) {
                    matchRule = new MethodMatcher(typePattern);
                    exactRule = new MethodMatcher(typePattern, anyMatch);
                } else if (matchTypeString.equals(lookupStrings[3])) {
                    matchRule = new ClassNameMatcher(typePattern);
                    exactRule = new ClassNameMatcher(typePattern, anyMatch);
                } else if (matchTypeString.equals(lookupStrings[13])) {
                    matchRule = new ClassInterfaceMatch(typePattern);
                    exactRule = new ClassInterfaceMatch(typePattern, anyMatch);
                } else if (matchTypeString.equals(lookupStrings[8])) {
                    matchRule = new ClassHierarchyMatch(typePattern);
                    exactRule = new ClassHierarchyMatch(typePattern, anyMatch);
                }

                if (matchRule == null) {
                    logger.warn(lookupStrings[18] + ElementNameUtil.getElementName(element));
                } else {
                    // Only the plain rule receives the method matcher built from the rule child's
                    // pattern.
                    matchRule.setMatcher(CustomMatchPointBinder.createStringMatcher(new StringMatch(StringMatchType.valueOf(patternTypeRuleString), matchNameRuleString)));

                    // Both rules get the same DebugFlags that is returned and becomes definitions.
                    matchRule.setScope(xactScope);
                    exactRule.setScope(xactScope);

                    // One ExitCallType is shared by both bindings; its label stays null when the
                    // optional child is absent.
                    ExitCallType exitCall = new ExitCallType();
                    exitCall.setLabel(uniqueKey);
                    exitCall.setOrder(order);
                    exitCall.setFlag(isAsync);
                    exitCall.setActive(true);

                    // The exit binding, which uses the anyMatch rule with
                    // CustomAsyncExitInterceptor, is added before the TransactionEndInterceptor
                    // binding on the plain rule.
                    InterceptorBinding exitBinding = new InterceptorBinding(exactRule, CustomAsyncExitInterceptor.class);
                    exitBinding.setExitCallType(exitCall);
                    xactScope.addRule(exitBinding);

                    InterceptorBinding binding = new InterceptorBinding(matchRule, TransactionEndInterceptor.class);
                    binding.setExitCallType(exitCall);
                    xactScope.addRule(binding);
                    if (i != 0) {
                        logger.warn(lookupStrings[18] + ElementNameUtil.getElementName(element));
                    }
                }
                if (i != 0) {
                    logger.warn(lookupStrings[6] + ElementNameUtil.getElementName(element));
                }
            }
            if (i != 0) {
                break;
            }
        }

        // An empty root still yields a DebugFlags with no includes, excludes or rules.
        return xactScope;
    }

    private void scheduleRefresh() {
        logger.info(lookupStrings[30]);
        // The refresh task is scheduled with a zero-second delay.
        AgentConfiguration.getInstance().schedule(new ConfigRefreshTask(this), 0L, AgentTimeUnit.SECONDS);
    }

    /**
     * Either recognised key replaces its whole list: old entries are cleared and each piece of the
     * split value becomes a STARTSWITH match, then the interceptors are re-registered. With
     * definitions null nothing changes and no refresh is scheduled.
     */
    public void servicePropertyChanged(String pGroupKey, String pPropertyKey, String propertyValue) {
        int i = TransactionEndInterceptor.mode;
        logger.info(lookupStrings[23] + pPropertyKey + lookupStrings[26] + propertyValue + lookupStrings[25] + AgentKernel.getInstance().isEnabled());
        boolean changed = false;
        if (pPropertyKey.equals(lookupStrings[22])) {
            if (definitions != null) {
                definitions.clearIncludes();
                for (String p : StringUtils.splitToList(propertyValue)) {
                    definitions.appendInclude(new StringMatch(StringMatchType.STARTSWITH, p));
                    if (i != 0) {
                        // In the include loop a non-zero mode also toggles
                        // AFastMethodInterceptor.flipped before stopping.
                        AFastMethodInterceptor.flipped = !AFastMethodInterceptor.flipped;
                        break;
                    }
                }
                registerInterceptors();
                changed = true;
            }

        }

        if (pPropertyKey.equals(lookupStrings[24])) {
            if (definitions != null) {
                definitions.clearExcludes();
                for (String p : StringUtils.splitToList(propertyValue)) {
                    definitions.appendExclude(new StringMatch(StringMatchType.STARTSWITH, p));
                    if (i != 0) {
                        break;
                    }
                }
                registerInterceptors();
                changed = true;
            }
        }

        // schedule a refresh when the agent kernel is not enabled
        if (changed && !AgentKernel.getInstance().isEnabled()) {
            scheduleRefresh();
        }
    }

    public DebugFlags getDefinitions() {
        // Null until definitions are built or injected.
        return definitions;
    }

    public void shutdown() {
        try {
            // Applies pending work and syncs without adding rules; registrar must exist, so start
            // or initialize has to run first.
            registrar.applyPending();
            registrar.syncRules();
        } catch (BciEngineException2 e) {
            e.logTo(logger, getClass().getSimpleName() + lookupStrings[21]);
        }
    }

    /**
     * Sets the definitions and context directly and registers the interceptors.
     */
    public void initialize(DebugFlags def, InstrumentationContext ctx) {
        // Replaces any registrar made by start and leaves enabled and configElement alone, so a
        // pending element loaded later overwrites def.
        definitions = def;
        context = ctx;
        registrar = new PojoInterceptorRegistrar(logger, context);
        registerInterceptors();
    }

    /**
     * Gives package access to the context of a service.
     */
    static InstrumentationContext getContext(TransactionMatchConfigService service) {
        return service.context;
    }

    /*XOR Strings*/
    private static char[] xorChars(String s) {
        // A one-character string has its character XORed with 32; strings of any other length are
        // returned unchanged.
        char[] c = s.toCharArray();
        if (c.length == 1) c[0] = (char) (c[0] ^ 32);
        return c;
    }

    /**
     * XORs each character in place with a key chosen by index mod 5, e.g. index 6 takes the second
     * key, 109, then interns the result; the argument array is modified.
     */
    private static String decodeString(char[] cipher) {
        int i = 0;
        int len = cipher.length;
        while (i < len) {
            int keyOffset = i % 5;
            char xorkey;
            switch (keyOffset) {
                case 0:
                    xorkey = 78;
                    break;
                case 1:
                    xorkey = 109;
                    break;
                case 2:
                    xorkey = 122;
                    break;
                case 3:
                    xorkey = 18;
                    break;
                default:
                    xorkey = 32;
            }
            cipher[i] = (char) (cipher[i] ^ xorkey);
            i++;
            // i % len differs from i only once i reaches len, the same point where the while
            // condition ends the loop.
            if ((i % len) != i) break;
        }
        return (new String(cipher)).intern();
    }

    /**
     * Filled during class init after the static block, from the same decoding; every indexed
     * lookup in this class, 0 to 30, reads from these 31 entries.
     */
    private static final String[] lookupStrings = {decodeString(xorChars("")),
            decodeString(xorChars("")), decodeString(xorChars("")),
            decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")), decodeString(xorChars("")),
            decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
            decodeString(xorChars("")), decodeString(xorChars("")),
            decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")), decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars("")),
            decodeString(xorChars(""))};
}
