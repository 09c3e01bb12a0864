/*
 * Keeps the JMX metric rules received as JMXMetricRule objects, split into active and excluded
 * maps keyed by rule id, and turns each rule's MBean pattern into a javax.management ObjectName.
 * registerRules and removeRules change both maps. unregisterRule also tells the MetricRegistry to
 * drop the rule's attributes, and it runs under the shared ReentrantLock, as does
 * disableMatchingRules. groupRulesByType reads the active rules, drops those that an enabled
 * exclusion matches, and groups the rest by one key property. Matching against exclusions uses a
 * local glob matcher for domains and property values, in which '?' stands for one character and
 * '*' for any run.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.controller.api.dto.jmx.JMXMetricRule;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.MBeanServer;

/**
 * Callers can take the same lock through lock() and unlock() so that a series of reads over the
 * rule maps does not overlap with unregisterRule or disableMatchingRules.
 */
public class JmxRuleManager {


    /**
     * Volatile so that a map swapped in by setServerMap is seen by other threads; the one-argument
     * constructor leaves this empty map in place.
     */
    private volatile Map<String, Set<MBeanServer>> serverMap = new HashMap<String, Set<MBeanServer>>(1);

    /**
     * Rule id to parsed config for every rule that is not an exclusion; addRule writes here and
     * unregisterRule removes from here.
     */
    private ConcurrentMap<Long, JmxMetricRuleConfig> activeRules = new ConcurrentHashMap<Long, JmxMetricRuleConfig>(6);

    /**
     * Rule id to config for exclusion rules; isExcluded tests candidate names against the
     * ObjectName patterns stored here.
     */
    private ConcurrentMap<Long, JmxMetricRuleConfig> excludedRules = new ConcurrentHashMap<Long, JmxMetricRuleConfig>(1);

    private ReentrantLock lock = new ReentrantLock();

    private MetricRegistry handler;

    private static final Logger logger = Logger.getLogger(decodeString(toCharArrayXor("")));

    /**
     * Shared by all instances; matchesFilter reads whatever list reference is current, and an
     * empty list makes it return false.
     */
    public static volatile List<AppServerEntry> filters = Collections.emptyList();

    public void setServerMap(Map<String, Set<MBeanServer>> serverMap) {

        this.serverMap = serverMap;
    }

    /**
     * Returns the live map, not a copy, so callers see later changes and can change it themselves.
     */
    public ConcurrentMap getActiveRules() {
        return activeRules;
    }


    public JmxRuleManager(Map<String, Set<MBeanServer>> serverMap, MetricRegistry handler) {
        this.serverMap = serverMap;
        this.handler = handler;
    }


    public JmxRuleManager(MetricRegistry handler) {
        this.handler = handler;
    }


    public Map<String, Set<MBeanServer>> getServerMap() {
        return serverMap;
    }


    /**
     * True when the server map holds either of two fixed keys; the second key is the same constant
     * addRule compares a pattern's domain against.
     */
    public boolean hasServers() {
        return ((serverMap.containsKey(encodedStrings[27]) || serverMap.containsKey(encodedStrings[25]))) ? true : false;
    }

    /**
     * Both tests must pass for the same filter: its matcher accepts the name and its agent class
     * map has agentClassName as a key; the first such filter ends the search.
     */
    public static boolean matchesFilter(javax.management.ObjectName objectName, String agentClassName) {

        for (AppServerEntry filter : filters) {
            if (filter.getMatcher().apply(objectName)) {
                if (filter.getAgentClassMap().containsKey(agentClassName)) {
                    return true;
                }
            }
        }
        return false;
    }


    public void lock() {
        lock.lock();
    }


    public void unlock() {
        lock.unlock();
    }


    /**
     * Null or empty input does nothing; each rule is handled on its own, so one bad rule does not
     * stop the rest.
     */
    public void registerRules(JMXMetricRule[] newRules) {


        if ((null != newRules) && (newRules.length > 0)) {
            for (JMXMetricRule rule : newRules) {
                try {
                    if (logger.isTraceEnabled()) {
                        logger.trace(encodedStrings[7] + rule + encodedStrings[5]);
                    }


                    // An exclusion rule is stored with its raw pattern and any active rule with
                    // the same id is dropped, so one id does not stay in both maps after this
                    // branch.
                    if (rule.isExclude()) {
                        JmxMetricRuleConfig excludedRuleConfig = new JmxMetricRuleConfig(rule, new javax.management.ObjectName(rule.getMbeanQuery().getMbeanPattern()));
                        excludedRules.put(rule.getId(), excludedRuleConfig);
                        logger.info(encodedStrings[6] + rule + "");


                        unregisterRule(rule.getId());
                        // Skips the excludedRules.remove below, which would otherwise undo the put
                        // just made.
                        continue;
                    }


                    JmxMetricRuleConfig ruleConfig = activeRules.get(rule.getId());

                    if (null == ruleConfig) {

                        addRule(rule);
                    } else {

                        // An update first drops the old config, and with it its registered
                        // attributes, before the new pattern is parsed and stored.
                        unregisterRule(rule.getId());


                        addRule(rule);
                    }


                    // A rule that was an exclusion and now arrives as a normal rule stops acting
                    // as an exclusion.
                    excludedRules.remove(rule.getId());
                } catch (Exception e) {


                    // Covers MalformedObjectNameException from the pattern parsing as well as any
                    // other failure for this rule; it is logged and the loop goes on.
                    logger.error(encodedStrings[8] + rule + encodedStrings[4], e);
                }
            }
        }
    }

    /**
     * Builds a new map on each call from the current active rules; only enabled rules that use key
     * properties and that no enabled exclusion matches are included.
     */
    public Map<String, List<JmxMetricRuleConfig>> groupRulesByType() {
        Map<String, List<JmxMetricRuleConfig>> agentClassNameToActiveRulesMap = new HashMap<String, List<JmxMetricRuleConfig>>();
        for (JmxMetricRuleConfig config : activeRules.values()) {



            if (config.getMetricRule().isEnabled() && config.getUsesKeyProperties() && !(isExcluded(config.getObjectName()))) {


                // When the key property is absent, get returns null, and HashMap then files the
                // rule under a null key.
                String agentClassName = config.getObjectName().getKeyPropertyList().get(encodedStrings[10]);
                List<JmxMetricRuleConfig> rules = agentClassNameToActiveRulesMap.get(agentClassName);
                if (rules == null) {
                    rules = new ArrayList<JmxMetricRuleConfig>();
                    agentClassNameToActiveRulesMap.put(agentClassName, rules);
                }
                rules.add(config);
            }
        }
        return agentClassNameToActiveRulesMap;
    }


    /**
     * An id found in excludedRules is only removed from there; any other id goes through
     * unregisterRule, which does nothing for ids that are not active.
     */
    public void removeRules(Set<Long> removedRules) {
        for (Long id : removedRules) {
            JmxMetricRuleConfig rule = excludedRules.remove(id);
            if (rule == null) {
                unregisterRule(id);
            }
            else {
                logger.info(encodedStrings[9] + rule.getMetricRule() + "");
            }
        }
    }


    /**
     * The remove and the attribute deregistration happen under the lock, so disableMatchingRules
     * never sees a half-removed rule.
     */
    private void unregisterRule(long id) {
        try {
            lock();
            JmxMetricRuleConfig ruleConfig = activeRules.remove(id);

            if (ruleConfig != null) {
                logger.info(encodedStrings[0] + ruleConfig.getMetricRule() + "");

                // Each attribute of the removed rule is handed back to the MetricRegistry.
                for (JmxAttribute attr : ruleConfig.getAttributes()) {
                    handler.unregisterAttribute(attr);
                }
            }
        } finally {
            unlock();
        }
    }

    /**
     * The candidate name is passed first and the stored exclusion pattern second, which makes the
     * exclusion the pattern side in keyPropertiesMatch; disabled exclusions are skipped.
     */
    public boolean isExcluded(javax.management.ObjectName objectName) {

        for (JmxMetricRuleConfig config : excludedRules.values()) {
            if (config.getMetricRule().isEnabled() && keyPropertiesMatch(objectName, config.getObjectName())) {


                return true;
            }
        }
        return false;
    }


    /**
     * Runs under the lock. Matching rules stay in activeRules but are marked inactive and their
     * attributes non-cumulative.
     */
    public void disableMatchingRules() {
        try {
            lock();


            for (JmxMetricRuleConfig config : activeRules.values()) {

                // The fixed domain constant is compared without regard to case, and against the
                // rule's domain field, not its MBean pattern.
                if (encodedStrings[3].equalsIgnoreCase(config.getMetricRule().getDomain())) {

                    config.setActive(false);


                    List<JmxAttribute> attrs = config.getAttributes();
                    if (null != attrs) {
                        for (JmxAttribute attr : attrs) {
                            attr.setCumulative(false);
                        }
                    }
                }
            }
        } finally {
            unlock();
        }
    }

    /**
     * Throws MalformedObjectNameException from extractDomain, normalizePattern or the ObjectName
     * constructor; in that case activeRules is left unchanged.
     */
    private void addRule(JMXMetricRule rule) throws javax.management.MalformedObjectNameException {
        javax.management.ObjectName objectName;

        String pattern = rule.getMbeanQuery().getMbeanPattern();
        String domain = extractDomain(pattern);


        // Only patterns whose domain equals this constant are rebuilt by normalizePattern before
        // parsing; all others are handed to ObjectName as written.
        if (encodedStrings[25].equals(domain)) {
            String xmlPattern = normalizePattern(pattern);
            objectName = new javax.management.ObjectName(xmlPattern);


        } else {

            objectName = new javax.management.ObjectName(pattern);
        }


        // put replaces any config stored under the same id.
        activeRules.put(rule.getId(), new JmxMetricRuleConfig(rule, objectName));
        logger.info(encodedStrings[26] + rule + "");
    }

    // Returns the domain part of the pattern, i.e. everything before the first ':'
    private String extractDomain(String pattern) throws javax.management.MalformedObjectNameException {
        StringBuilder sb = new StringBuilder();
        char[] chars = pattern.toCharArray();
        int i = 0;
        int len = chars.length;


        // Wildcards are kept in the result, so for "a*b:type=X" the domain returned is "a*b"; a
        // pattern with no ':' is returned whole.
        while (i < len) {
            char c = chars[i];


            switch (c) {
                case '\n':
                    throw new javax.management.MalformedObjectNameException(encodedStrings[2]);

                case '*':
                case '?':
                    i++;
                    break;

                case ':':
                    return sb.toString();

                // For "x=y" the scan reaches the end without a ':' and throws, while "x=y:k=v"
                // yields the domain "x=y"; an '=' that is the final character passes, because the
                // scan loop never runs.
                case '=':
                    i++;
                    // a '=' before the domain separator must still be followed by a ':'
                    int scan = i;
                    while (scan < len && chars[scan++] != ':') {
                        if (scan == len) {
                            throw new javax.management.MalformedObjectNameException(encodedStrings[1]);
                        }
                    }
                    break;

                default:
                    i++;
                    break;
            }

            sb.append(c);
        }

        return sb.toString();
    }

    /**
     * Strips one pair of enclosing double quotes and leaves any escapes inside as they are;
     * "\"ab\"" gives ab, while a lone quote or a string quoted on one side only comes back
     * unchanged.
     */
    public static String unquote(String val) {
        int len = val.length();
        if ((len < 2) || (val.charAt(0) != '\"') || (val.charAt(len - 1) != '\"')) {
            return val;
        }
        return val.substring(1, len - 1);
    }

    // Validates the pattern and rebuilds it: the domain is copied as is, unquoted values are wrapped in quotes
    private String normalizePattern(String pattern) throws javax.management.MalformedObjectNameException {
        StringBuilder sb = new StringBuilder();
        char[] chars = pattern.toCharArray();
        int i = 0;
        int len = chars.length;


        // The domain checks match those in extractDomain; here the ':' is also copied and the loop
        // stops just after it, leaving i at the first key character.
        domainLoop:
        while (i < len) {
            char c = chars[i];


            switch (c) {
                case '\n':
                    throw new javax.management.MalformedObjectNameException(encodedStrings[2]);
                case '*':
                case '?':
                    i++;
                    break;
                case '=':
                    i++;
                    int scan = i;
                    while (scan < len && chars[scan++] != ':') {
                        if (scan == len) {
                            throw new javax.management.MalformedObjectNameException(encodedStrings[1]);
                        }
                    }
                    break;
                case ':':
                    i++;
                    sb.append(c);
                    break domainLoop;
                default:
                    i++;
                    break;
            }

            sb.append(c);
        }


        // Rejects a pattern with no ':' and also one that ends right after it, such as "d:", since
        // both leave no key properties.
        if (i == len) {
            throw new javax.management.MalformedObjectNameException(encodedStrings[15]);
        }

        boolean wildChar = false;


        while (i < len) {

            char c = chars[i];


            // A property-list wildcard may appear once and must be followed by ',' or by the end
            // of the pattern; a second '*', or "*x", throws.
            if (c == '*') {

                if (wildChar) {
                    throw new javax.management.MalformedObjectNameException(encodedStrings[24]);
                }
                wildChar = true;

                if (++i < len) {
                    if (chars[i] != ',') {
                        throw new javax.management.MalformedObjectNameException(encodedStrings[19]);
                    }
                }


                if (i == len) {

                    sb.append(c);
                    break;
                }

                i++;
                sb.append(c);
                continue;
            }
            int mark = i;
            int startKey = mark;

            // A key must not be empty, so "d:=v" is rejected.
            if (chars[mark] == '=') {
                throw new javax.management.MalformedObjectNameException(encodedStrings[14]);
            }

            char kc;
            // Key characters are copied up to the '=', which ends the loop; a newline, '*', ',',
            // ':' or '?' in a key throws.
            while (mark < len && (kc = chars[mark++]) != '=') {

                switch (kc) {
                    case '\n':
                    case '*':
                    case ',':
                    case ':':
                    case '?':
                        String ktmp = "" + kc;
                        if (kc == '\n') {

                            ktmp = encodedStrings[21];
                        }
                        throw new javax.management.MalformedObjectNameException(encodedStrings[22] + ktmp + encodedStrings[11]);

                    default:
                        sb.append(kc);
                }
            }

            if (chars[mark - 1] == '=') {
                sb.append("");
            }

            // Reached when the key ran to the end of the pattern with no '=', as in "d:type".
            if (chars[(mark - 1)] != '=') {
                throw new javax.management.MalformedObjectNameException(encodedStrings[12]);
            }
            int endKey = mark;
            int keyLen = endKey - startKey - 1;




            boolean quoted = false;



            // A quoted value must close, and inside it only \", \*, \?, \\ and \n are valid
            // escapes; an escaped character is copied without its backslash.
            if (mark < len && chars[mark] == '\"') {
                boolean hasWildChar = false;
                quoted = true;

                char vc;
                while (++mark < len && (vc = chars[mark]) != '\"') {


                    if (vc == '\\') {
                        if (++mark == len) {
                            throw new javax.management.MalformedObjectNameException(encodedStrings[16]);
                        }
                        vc = chars[mark];
                        switch (vc) {
                            case '\"':
                            case '*':
                            case '?':
                            case '\\':
                            case 'n':
                                break;

                            default:
                                throw new javax.management.MalformedObjectNameException(encodedStrings[20] + vc + encodedStrings[23]);
                        }
                    } else {
                        if (vc == '\n') {
                            throw new javax.management.MalformedObjectNameException(encodedStrings[17]);
                        }

                        switch (vc) {
                            case '*':
                            case '?':
                                hasWildChar = true;
                                break;
                            default:
                                break;
                        }
                    }


                    sb.append(vc);
                }

                // The loop ran out of characters before a closing quote.
                if (mark == len) {
                    throw new javax.management.MalformedObjectNameException(encodedStrings[16]);
                }



                // Steps past the closing quote, so mark is where a separator is expected.
                mark++;
                int valueEndIndex = mark;

                int valueLen = valueEndIndex - endKey;
            } else {


                // An unquoted value is copied up to the next ',' or the end and wrapped in quotes;
                // for "d:type=Foo" the value Foo is written as "Foo" and mark ends at 10, which is
                // the length.
                sb.append('\"');
                char vc;
                while (mark < len && (vc = chars[mark]) != ',') {


                    switch (vc) {
                        case '*':
                        case '?':
                            mark++;
                            break;

                        default:
                            mark++;
                    }

                    int valueLen = mark - endKey;

                    sb.append(vc);
                }


                if (mark <= len) {
                    sb.append('\"');
                }

                if (mark < len) {
                    if (chars[mark] == ',') {
                        sb.append(chars[mark]);
                    }
                }
            }


            // mark is at the separator, so mark == len - 1 means the separator is the final
            // character, such as a trailing comma, and nothing follows it.
            if (mark == len - 1) {
                if (quoted) {
                    throw new javax.management.MalformedObjectNameException(encodedStrings[18] + chars[mark] + "");
                }


                throw new javax.management.MalformedObjectNameException(encodedStrings[13]);
            }


            // Skips the separator, one character whatever it is, and starts the next key after it.
            mark++;
            i = mark;
        }

        return sb.toString();
    }

    /**
     * Glob match of name from iName against pattern from iPattern; for example "j?m" matches
     * "jvm", and "Cache*" matches "CacheA" at once, because a trailing '*' returns true.
     */
    private boolean wildmatch(char[] name, char[] pattern, int iName, int iPattern) {
        int lName = name.length;
        int lPattern = pattern.length;
        while (iPattern < lPattern) {
            char pc = pattern[(iPattern++)];
            if (pc == '?') {

                // '?' takes exactly one name character and fails once the name is used up.
                if (++iName <= lName) {
                    continue;
                }
                return false;
            }


            if (pc == '*') {

                if (iPattern >= lPattern) {
                    return true;
                }


                // Tries the rest of the pattern at each later start position in the name, through
                // recursion, and fails if none of them matches.
                do {
                    if (wildmatch(name, pattern, iName, iPattern)) {
                        return true;
                    }
                    iName++;
                } while (iName < lName);

                return false;
            }

            if ((iName >= lName) || (pc != name[(iName++)])) {
                return false;
            }
        }

        // All pattern characters are used, so the match holds only if the name is used up too;
        // "ab" against "a" fails here.
        return iName == lName;
    }

    /**
     * With a domain pattern on either side, the second name's domain is used as the glob and the
     * first as the text; otherwise the domains must be equal.
     */
    private boolean domainMatches(javax.management.ObjectName objectName1, javax.management.ObjectName objectName2) {
        String dn = objectName1.getDomain();
        String dp = objectName2.getDomain();

        if (objectName1.isDomainPattern() || objectName2.isDomainPattern()) {
            return wildmatch(dn.toCharArray(), dp.toCharArray(), 0, 0);
        }



        return dp.equals(dn);
    }

    /**
     * Every key of objectName2 must exist in objectName1 with a value that matches as a glob once
     * quotes are stripped; extra keys in objectName1 are ignored, so a pattern with no keys
     * matches any name in a matching domain.
     */
    private boolean keyPropertiesMatch(javax.management.ObjectName objectName1, javax.management.ObjectName objectName2) {
        if (domainMatches(objectName1, objectName2)) {
            Map<String, String> keyProperties2 = objectName2.getKeyPropertyList();
            Map<String, String> keyProperties1 = objectName1.getKeyPropertyList();
            for (Map.Entry<String, String> entry2 : keyProperties2.entrySet()) {
                String key2 = entry2.getKey();
                String value2 = entry2.getValue();

                String value1 = keyProperties1.get(key2);

                if (null == value1) {
                    return false;
                }
                value1 = unquote(value1);

                value2 = unquote(value2);

                if (!wildmatch(value1.toCharArray(), value2.toCharArray(), 0, 0)) {
                    return false;
                }
            }

            return true;
        }


        return false;
    }

    /**
     * Only a one-character input is changed, by XOR with a fixed mask; empty and longer strings
     * come back as plain char arrays.
     */
    private static char[] toCharArrayXor(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] = (char)(c[0] ^ 0x7e);
        }
        return c;
    }

    // XORs each char with a repeating five-value key
    private static String decodeString(char[] encoded) {
        // Changes the passed array in place, with the mask chosen by position modulo 5, and
        // returns the interned result.
        int length = encoded.length;
        char[] chars = encoded;
        for (int i = 0; length > i; ++i) {
            chars[i] = (char)(chars[i] ^ switch (i % 5) {
                case 0 -> 13;
                case 1 -> 93;
                case 2 -> 92;
                case 3 -> 80;
                default -> 126;
            });
        }
        return new String(encoded).intern();
    }

    /**
     * Built once at class load; methods refer to these entries by index, as log text, exception
     * messages and fixed keys, so the order of entries must not change.
     */
    private static final String[] encodedStrings = new String[]{
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor(""))
    };

    }
