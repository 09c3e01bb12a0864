/*
 * Builds, once at class load, a BCI rule set that registers two method interceptors, plus a set
 * holding one CONTAINS string-match key. The static initializer first fills containsText and
 * decodedStrings by the same position-keyed XOR loop, then calls buildRule and buildMatchRules.
 * buildRule reads decodedStrings and buildMatchRules reads containsText, so those assignments must
 * come first. CONTEXT_RULE is then taken from the finished match-key set.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciRuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchKey;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Produces the rules used for discovering instrumentation points for
 * tracking Akka/Scala.
 * 
 */
public class ScalaDiscoveryRules {

    /**
     * Text for the single CONTAINS match used by buildMatchRules.
     */
    private static final String containsText;

    /**
     * Holds both interceptor registrations built by buildRule.
     */
    public static final BciRuleSet HTTP_RULES;

    /**
     * Set of MatchKey instances used to identify when the Akka/Scala
     * instrumentation is required
     */
    public static final Set<MatchKey> matchKeys;

    /**
     * The only element of matchKeys, because buildMatchRules adds exactly one key.
     */
    public static final MatchKey CONTEXT_RULE;

    /**
     * Entry 3 is the first argument to both factory calls. Entries 2 and 1 are the second
     * arguments for ScalaActorInterceptor and ScalaEntryInterceptor. Entry 0 is the first argument
     * to the BciRuleSet constructor.
     */
    private static final String[] decodedStrings;

    static {
        String[] strings = new String[4];

        {
            // Each of the five blocks runs the same loop: it XORs each char with 126, 19, 'u'
            // (117), 18 or 43, chosen by index modulo 5. For example, index 6 gives 6 % 5 = 1 and
            // key 19.
            char[] chars = "".toCharArray();
            int i = chars.length;
            char[] chars0 = chars;
            for(int index = 0; i > index; ++index) {
                char c = chars0[index];

                final int n;
                switch(index % 5) {
                    case 0:
                        n = 126;
                        break;
                    case 1:
                        n = 19;
                        break;
                    case 2:
                        n = 'u';
                        break;
                    case 3:
                        n = 18;
                        break;
                    default:
                        n = 43;
                }

                chars0[index] = (char)(c ^ n);
            }

            containsText = (new String(chars0)).intern();
        }

        {
            // Same loop as above, writing slot 0.
            char[] chars = "".toCharArray();
            int i = chars.length;
            char[] chars0 = chars;
            for(int index = 0; i > index; ++index) {
                char c = chars0[index];

                final int n;
                switch(index % 5) {
                    case 0:
                        n = 126;
                        break;
                    case 1:
                        n = 19;
                        break;
                    case 2:
                        n = 'u';
                        break;
                    case 3:
                        n = 18;
                        break;
                    default:
                        n = 43;
                }

                chars0[index] = (char)(c ^ n);
            }

            strings[0] = (new String(chars0)).intern();
        }

        {
            // Same loop, writing slot 1.
            char[] chars = "".toCharArray();
            int i = chars.length;
            char[] chars0 = chars;
            for(int index = 0; i > index; ++index) {
                char c = chars0[index];

                final int n;
                switch(index % 5) {
                    case 0:
                        n = 126;
                        break;
                    case 1:
                        n = 19;
                        break;
                    case 2:
                        n = 'u';
                        break;
                    case 3:
                        n = 18;
                        break;
                    default:
                        n = 43;
                }

                chars0[index] = (char)(c ^ n);
            }

            strings[1] = (new String(chars0)).intern();
        }

        {
            // Same loop, writing slot 2.
            char[] chars = "".toCharArray();
            int i = chars.length;
            char[] chars0 = chars;
            for(int index = 0; i > index; ++index) {
                char c = chars0[index];

                final int n;
                switch(index % 5) {
                    case 0:
                        n = 126;
                        break;
                    case 1:
                        n = 19;
                        break;
                    case 2:
                        n = 'u';
                        break;
                    case 3:
                        n = 18;
                        break;
                    default:
                        n = 43;
                }

                chars0[index] = (char)(c ^ n);
            }

            strings[2] = (new String(chars0)).intern();
        }

        {
            // Same loop, writing slot 3.
            char[] chars = "".toCharArray();
            int i = chars.length;
            char[] chars0 = chars;
            for(int index = 0; i > index; ++index) {
                char c = chars0[index];

                final int n;
                switch(index % 5) {
                    case 0:
                        n = 126;
                        break;
                    case 1:
                        n = 19;
                        break;
                    case 2:
                        n = 'u';
                        break;
                    case 3:
                        n = 18;
                        break;
                    default:
                        n = 43;
                }

                chars0[index] = (char)(c ^ n);
            }

            strings[3] = (new String(chars0)).intern();
        }

        // Assigned before buildRule runs, because buildRule reads it.
        decodedStrings = strings;
        HTTP_RULES = buildRule();
        matchKeys = buildMatchRules();
        // next() would throw NoSuchElementException on an empty set; with more keys, a HashSet
        // would give no defined order for which key is picked.
        CONTEXT_RULE = matchKeys.iterator().next();
    }

    /**
     * Wrapped as unmodifiable so holders of the public matchKeys cannot add or remove keys.
     */
    private static Set<MatchKey> buildMatchRules() {
        Set rvSet = new HashSet();

        StringMatch containsPattern = new StringMatch(StringMatchType.CONTAINS, containsText);
        rvSet.add(new MatchKey(containsPattern));

        return Collections.unmodifiableSet(rvSet);
    }

    /**
     * The two registrations use different factory methods, createInterceptor and
     * createAltInterceptor, with the same first argument.
     */
    private static BciRuleSet buildRule() {
        Set set = new HashSet();

        set.add(MethodInterceptorFactory.createInterceptor(decodedStrings[3], decodedStrings[2],
            ScalaActorInterceptor.class));

        set.add(MethodInterceptorFactory.createAltInterceptor(decodedStrings[3], decodedStrings[1],
            ScalaEntryInterceptor.class));

        return new BciRuleSet(decodedStrings[0], set);
    }

}
