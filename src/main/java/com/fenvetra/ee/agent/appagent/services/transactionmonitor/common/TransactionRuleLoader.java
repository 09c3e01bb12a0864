/*
 * Builds three rule sets, for HTTP, JMS and JDBC, from an XML element carried by an agent event,
 * and lets callers find the first rule that matches an exit call, a destination name or a schema
 * name. load walks each transaction child element and sorts it by its entry-type attribute into
 * one of three fresh HashSets. It attaches match definitions from nested match elements and then
 * publishes the sets into static synchronized holders. Every instance and the static find methods
 * share those holders. The constructor loads at once, and reload loads again and then invalidates
 * the transaction monitor's registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.matchrule.StringMatchParser;
import com.fenvetra.ee.agent.appagent.kernel.spi.MBeanListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpResultProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.NamedStringMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.DestinationMatchCriteria;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.XmlUtils;
import com.fenvetra.ee.util.javaspecific.SynchronizedValueHolder;
import com.fenvetra.ee.util.spi.ValueHolder;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TransactionRuleLoader implements MBeanListener {

    /**
     * These hold attribute names, element names, type keys and log text, and every lookup uses a
     * fixed index. Reordering this array changes which key each lookup reads.
     */
    private static final String[] messages = {xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))};

    private static final Logger logger = Logger.getLogger(xorDecode(toXorChars("")));

    /**
     * The holders are static, so a load by any instance replaces the rules that every caller sees
     * through the find methods.
     */
    static ValueHolder<Set<HttpResultProvider>> httpRules = new SynchronizedValueHolder<Set<HttpResultProvider>>();
    static ValueHolder<Set<DestinationMatchCriteria>> jmsRules = new SynchronizedValueHolder<Set<DestinationMatchCriteria>>();
    static ValueHolder<Set<NamedStringMatcher>> jdbcRules = new SynchronizedValueHolder<Set<NamedStringMatcher>>();

    /**
     * Construction runs load directly, so a null event or a missing root leaves the holders as
     * they were.
     */
    public TransactionRuleLoader(AgentEvent agentEvent) {
        load(agentEvent);
    }

    private void load(AgentEvent eventData) {
        boolean singleEvent = TransactionMonitor.singleEvent;

        Set<HttpResultProvider> newHttpRuleSet = new HashSet<HttpResultProvider>();
        Set<DestinationMatchCriteria> newJmsRuleSet = new HashSet<DestinationMatchCriteria>();
        Set<NamedStringMatcher> newJdbcRuleSet = new HashSet<NamedStringMatcher>();

        // The method returns before any holder is set, so the previous rule sets stay in force.
        if (eventData == null) {
            //No rules to be added
            return;
        }
        // Any exception raised while the loop walks the XML is logged. The sets are published only
        // after the loop ends, so a failure partway through keeps the earlier rules.
        try {
            Element root = XmlUtils.getChildElement((Element) eventData.getData(), messages[19]);
            if (root == null) {
                return;
            }

            for (Element transactionElement : XmlUtils.getChildElementsByName(root, messages[16])) {
                Map<String, String> attributeMap = XmlUtils.getAttributeMap(transactionElement);

                // The entry-point and entry-type attributes are trimmed with no default; only the
                // enabled attribute falls back through orDefault.
                String tEntryPoint = attributeMap.get(messages[0]);
                tEntryPoint = tEntryPoint.trim();
                String tEntryType = attributeMap.get(messages[14]);
                tEntryType = tEntryType.trim();
                String tEnabled = StringUtils.orDefault(
                        attributeMap.get(messages[12]), "");
                tEnabled = tEnabled.trim();
                // An element whose type matches the HTTP key and whose entry point is not empty
                // becomes an HttpResultProvider. It is marked enabled only when the enabled
                // attribute equals messages[13]; otherwise it keeps the provider's default.
                if (StringUtils.matches(messages[11], tEntryType) && !StringUtils.isEmpty(tEntryPoint)) {
                    HttpResultProvider httpRule = new HttpResultProvider(tEntryPoint);
                    addHttpMatches(transactionElement, httpRule);
                    if (tEnabled.equals(messages[13])) {
                        httpRule.setEnabled(true);
                    }
                    newHttpRuleSet.add(httpRule);
                    // When singleEvent is false, continue skips the JMS and JDBC checks for this
                    // element. When it is true, the element is tested against all three types.
                    if (!singleEvent) {
                        continue;
                    }
                }
                // The JMS and JDBC branches follow the same pattern, keyed by messages[18] and
                // messages[15].
                if (StringUtils.matches(messages[18], tEntryType) && !StringUtils.isEmpty(tEntryPoint)) {
                        DestinationMatchCriteria jmsRule = new DestinationMatchCriteria(tEntryPoint);
                    addJmsMatches(transactionElement, jmsRule);
                    newJmsRuleSet.add(jmsRule);
                    if (!singleEvent) {
                        continue;
                    }
                }
                if (StringUtils.matches(messages[15], tEntryType) && !StringUtils.isEmpty(tEntryPoint)) {
                    NamedStringMatcher jdbcRule = new NamedStringMatcher(tEntryPoint);
                    addJdbcMatches(transactionElement, jdbcRule);
                    newJdbcRuleSet.add(jdbcRule);
                }

                // With singleEvent set, only the first transaction element is processed.
                if (singleEvent) {
                    break;
                }
            }
            //Assign new instances
            httpRules.set(newHttpRuleSet);
            // The three holders are replaced one after another, not as a group, so a concurrent
            // reader can briefly see new HTTP rules next to old JMS or JDBC rules.
            jmsRules.set(newJmsRuleSet);
            jdbcRules.set(newJdbcRuleSet);
            //Log the info
            logSummary();
        } catch (Exception e) {
            logger.error(messages[17], e);
        }
    }

    private void logSummary() {
        // Reads the holders that were just set; a type is logged only when it has at least one
        // rule.
        if (httpRules.get().size() > 0) {
            logger.info(messages[8] + httpRules);
        }
        if (jmsRules.get().size() > 0) {
            logger.info(messages[9] + jmsRules);
        }
        if (jdbcRules.get().size() > 0) {
            logger.info(messages[7] + jdbcRules);
        }
    }

    /**
     * Each match child whose type attribute equals messages[2] sets the rule's match. Every such
     * child overwrites the one before, so the last one wins.
     */
    private void addJdbcMatches(Element element, NamedStringMatcher rule) {
        boolean singleEvent = TransactionMonitor.singleEvent;

        // When singleEvent is false, a match element without the type attribute is logged and
        // skipped.
        for (Element matchElement : XmlUtils.getChildElementsByName(element, messages[3])) {
            String matchText = XmlUtils.getAttributeMap(matchElement).get(messages[0]);
            if (matchText == null) {
                logger.info(messages[1]);
                if (!singleEvent) {
                    continue;
                }
            }
            matchText = matchText.trim();
            // parse runs on every match element before its type is checked, even when no setter
            // then uses the result.
            StringMatch stringMatch = StringMatchParser.parse(matchElement);
            if (StringUtils.matches(messages[2], matchText)) {
                rule.setMatch(stringMatch);
            }
            if (singleEvent) {
                break;
            }
        }
    }

    /**
     * Sends each match child to one of four setters by its type: messages[4] sets the URL,
     * messages[6] the host, messages[5] the port and messages[2] the query. A later child of the
     * same type overwrites an earlier one.
     */
    private void addHttpMatches(Element element, HttpResultProvider provider) {
        boolean singleEvent = TransactionMonitor.singleEvent;

        for (Element matchElement : XmlUtils.getChildElementsByName(element, messages[3])) {
            String matchText = XmlUtils.getAttributeMap(matchElement).get(messages[0]);
            if (matchText == null) {
                logger.info(messages[1]);
                if (!singleEvent) {
                    continue;
                }
            }
            matchText = matchText.trim();
            StringMatch matchDef = StringMatchParser.parse(matchElement);
            if (StringUtils.matches(messages[4], matchText)) {
                provider.setUrlMatch(matchDef);
                if (!singleEvent) {
                    continue;
                }
            }
            if (StringUtils.matches(messages[6], matchText)) {
                provider.setHostMatch(matchDef);
                if (!singleEvent) {
                    continue;
                }
            }
            if (StringUtils.matches(messages[5], matchText)) {
                provider.setPortMatch(matchDef);
                if (!singleEvent) {
                    continue;
                }
            }
            if (StringUtils.matches(messages[2], matchText)) {
                provider.setQueryMatch(matchDef);
            }
            if (singleEvent) {
                break;
            }
        }
    }

    /**
     * JMS accepts a single match type, messages[10], and as with JDBC the last matching child
     * wins.
     */
    private void addJmsMatches(Element element, DestinationMatchCriteria criteria) {
        boolean singleEvent = TransactionMonitor.singleEvent;

        for (Element matchElement : XmlUtils.getChildElementsByName(element, messages[3])) {
            String matchText = XmlUtils.getAttributeMap(matchElement).get(messages[0]);
            if (matchText == null) {
                logger.info(messages[1]);
                if (!singleEvent) {
                    continue;
                }
            }
            matchText = matchText.trim();
            StringMatch matchDef = StringMatchParser.parse(matchElement);
            if (StringUtils.matches(messages[10], matchText)) {
                criteria.setMatch(matchDef);
            }
            if (singleEvent) {
                break;
            }
        }
    }

    /**
     * Returns the first provider whose matches method accepts the call, in HashSet iteration
     * order. That order does not follow the XML order, so when rules overlap, which one wins is
     * not fixed. Returns null when no rule matches; with singleEvent set, only the first rule is
     * tested.
     */
    public static HttpResultProvider findHttpRule(HttpExitCall call) {
        boolean singleEvent = TransactionMonitor.singleEvent;

        if (httpRules.get() != null) {
            for (HttpResultProvider rule : httpRules.get()) {
                if (rule.matches(call)) {
                    return rule;
                }
                if (singleEvent) {
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Uses the same first-match lookup over the JMS rules, and the same order caveat applies.
     */
    public static DestinationMatchCriteria findJmsRule(String name) {
        boolean singleEvent = TransactionMonitor.singleEvent;

        if (jmsRules.get() != null) {
            for (DestinationMatchCriteria rule : jmsRules.get()) {
                if (rule.matches(name)) {
                    return rule;
                }
                if (singleEvent) {
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Uses the same first-match lookup over the JDBC rules, tested against the schema name.
     */
    public static NamedStringMatcher findJdbcRule(String schemaName) {
        boolean singleEvent = TransactionMonitor.singleEvent;

        if (jdbcRules.get() != null) {
            for (NamedStringMatcher rule : jdbcRules.get()) {
                if (rule.matches(schemaName)) {
                    return rule;
                }
                if (singleEvent) {
                    break;
                }
            }
        }
        return null;
    }


    /**
     * Rules are replaced before the registry is invalidated, so anything the registry builds after
     * invalidation sees the new sets.
     */
    public void reload(AgentEvent eventData) {
        load(eventData);
        TransactionMonitorService.getTransactionMonitor().getRegistryService().getRegistry().invalidate();
    }

    /**
     * An input of exactly one char gets an extra XOR with '3' before xorDecode; longer inputs are
     * returned unchanged.
     */
    private static char[] toXorChars(String input) {
        char[] buf = input.toCharArray();
        if (buf.length == 1) {
            buf[0] ^= '3';
        }
        return buf;
    }

    /**
     * Changes the array in place, XORing each char with keys that cycle every five positions: 90,
     * 64, 29, 84, '3'.
     */
    private static String xorDecode(char[] buf) {
        int bufLen = buf.length;
        for (int i = 0; bufLen > i; i++) {
            int xorChar;
            switch (i % 5) {
                case 0: {
                    xorChar = 90;
                    break;
                }
                case 1: {
                    xorChar = 64;
                    break;
                }
                case 2: {
                    xorChar = 29;
                    break;
                }
                case 3: {
                    xorChar = 84;
                    break;
                }
                default: {
                    xorChar = '3';
                    break;
                }
            }
            buf[i] = (char) (buf[i] ^ xorChar);
        }
        return new String(buf).intern();
    }
}
