/*
 * Builds a TransactionMatchPointConfig from a match-point XML element. parseConfig reads the
 * root's enabled flag. parseDiscoveryConfig then reads the discovery element, its naming scheme
 * (which the resolver turns into a NamingScheme) and its exclude rules, and parseCustomMatchPoints
 * reads the custom definitions. Every match rule, for exclusions and custom definitions alike, is
 * found by the element name the EntryPointDetector reports and is parsed by that same detector.
 * Element names, attribute names and log text all come from the decoded constant table, looked up
 * by position.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.Node;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition.AgentMatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.DiscoveryResolution;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.matchrule.ConfigProcessor;
import com.fenvetra.matchrule.EntryPointDetector;
import com.fenvetra.ee.util.ElementNameUtil;
import com.fenvetra.ee.util.XmlUtils;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TransactionMatchPointConfigReader implements ConfigProcessor {
   private static final Logger logger;
   /**
    * May be null; parseConfig then returns a disabled configuration without reading anything.
    */
   private Element rootElement;
   /**
    * Supplies both the name of rule child elements and the parser that turns them into
    * IMatchPointRule objects.
    */
   private EntryPointDetector ruleFactory;
   private DiscoveryStrategyResolver resolver;
   /**
    * Each index stands for one fixed element name, attribute name or log prefix; index 6 is the
    * enabled attribute on both the root and the discovery element.
    */
   private static final String[] encodedStrings = {decode(toDecodeBuffer("")), decode(toDecodeBuffer("")), decode(toDecodeBuffer("")),
         decode(toDecodeBuffer("")), decode(toDecodeBuffer("")),
         decode(toDecodeBuffer("")), decode(toDecodeBuffer("")),
         decode(toDecodeBuffer("")), decode(toDecodeBuffer("")), decode(toDecodeBuffer("")),
         decode(toDecodeBuffer("")), decode(toDecodeBuffer("")), decode(toDecodeBuffer("")),
         decode(toDecodeBuffer("")), decode(toDecodeBuffer("")), decode(toDecodeBuffer("")),
         decode(toDecodeBuffer("")), decode(toDecodeBuffer("")), decode(toDecodeBuffer("")),
         decode(toDecodeBuffer("")), decode(toDecodeBuffer("")), decode(toDecodeBuffer(""))};

   static {
      logger = Logger.getLogger(decode(toDecodeBuffer("")));
   }

   public TransactionMatchPointConfigReader(Element rootElement, EntryPointDetector ruleFactory, DiscoveryStrategyResolver resolver) {
      this.rootElement = rootElement;
      this.ruleFactory = ruleFactory;
      this.resolver = resolver;
   }

   public TransactionMatchPointConfig parseConfig() {
      if (this.rootElement != null) {
         // The guard keeps the root from being serialized to a string when trace logging is off.
         if (logger.isTraceEnabled()) {
            logger.trace(encodedStrings[5] + ElementNameUtil.toXmlString(this.rootElement));
         }

         Map<String, String> attributes = XmlUtils.getAttributeMap(this.rootElement);
         // Boolean.parseBoolean gives true only for "true" in any case, so a missing attribute
         // (null) or a value such as "yes" leaves the configuration disabled.
         boolean enabled = Boolean.parseBoolean(attributes.get(encodedStrings[6]));
         MatchPointDiscoveryConfig discoveryConfig = this.parseDiscoveryConfig(this.rootElement);
         return new TransactionMatchPointConfig(enabled, discoveryConfig, this.parseCustomMatchPoints());
      } else {
         logger.debug(encodedStrings[4]);
         // Callers get null for both the discovery config and the custom set here, not empty
         // values.
         return new TransactionMatchPointConfig(false, (MatchPointDiscoveryConfig)null, (Set)null);
      }
   }

   private Set<CustomMatchPointDefinition> parseCustomMatchPoints() {
      Element customMatchPointsE = XmlUtils.getChildElement((Node) this.rootElement, encodedStrings[21]);
      // A missing custom element gives null, while a present element with no definitions gives an
      // empty set.
      return customMatchPointsE != null ? this.parseCustomMatchPointList(customMatchPointsE) : null;
   }

   private MatchPointDiscoveryConfig parseDiscoveryConfig(Element element) {
      logger.trace(encodedStrings[9]);
      Element discoveryConfigE = XmlUtils.getChildElement((Node) element, encodedStrings[14]);
      // Without a discovery element the result is disabled, with no naming scheme and a null
      // exclude array.
      if (discoveryConfigE == null) {
         logger.debug(encodedStrings[10]);
         return new AgentMatchPointDiscoveryConfig(false, (NamingScheme)null, (ExcludeRule[])null, logger);
      } else {
         Map<String, String> attributes = XmlUtils.getAttributeMap(discoveryConfigE);
         boolean enabled = Boolean.parseBoolean(attributes.get(encodedStrings[6]));
         Element discoveryNamingE = XmlUtils.getChildElement((Node) discoveryConfigE, encodedStrings[13]);
         attributes = XmlUtils.getAttributeMap(discoveryNamingE);
         String discoveryScheme = attributes.get(encodedStrings[11]);
         logger.trace(encodedStrings[16] + discoveryScheme);
         // The raw scheme name is resolved to a NamingScheme and is also kept on the
         // DiscoveryNamingConfig below, so both forms travel with the config.
         NamingScheme scheme = this.resolver.resolve(discoveryScheme);
         // Exclude rules are parsed here; an exception from the rule parser is not caught on this
         // path and propagates out of parseConfig.
         MatchPointDiscoveryConfig config = new AgentMatchPointDiscoveryConfig(enabled, scheme, this.parseExcludeRules(discoveryConfigE), logger);
         DiscoveryNamingConfig discoveryNamingConfig = new DiscoveryNamingConfig();
         discoveryNamingConfig.setNamingSchemeType(discoveryScheme);
         config.setNamingConfig(discoveryNamingConfig);
         String discoveryResolution = discoveryConfigE.getAttribute(encodedStrings[12]);
         // Null and the empty string both count as absent, so only a non-empty value sets the
         // resolution through DiscoveryResolution.fromString.
         if (discoveryResolution != null && !"".equals(discoveryResolution)) {
            config.setDiscoveryResolution(DiscoveryResolution.fromString(discoveryResolution));
         }

         // One attribute map, read from a child of the naming element, feeds both the config's
         // scheme properties and the NameValuePair array on the naming config.
         Map<String, String> discoveryConfigAtts = XmlUtils.getChildAttributeMap(discoveryNamingE, encodedStrings[15]);
         config.setNamingSchemeProperties(discoveryConfigAtts);
         NameValuePair[] nvPairs = NameValuePair.convertMap(discoveryConfigAtts);
         discoveryNamingConfig.setProperties(nvPairs);
         return config;
      }
   }

   private Set<CustomMatchPointDefinition> parseCustomMatchPointList(Element customMatchPoints) {
      // The flag is read once, and the loop moves on to the next definition only while it is 0.
      int flowFlag = ConfigConstants.controlFlag;
      List<Element> customMatchPointList = XmlUtils.getChildElementsByName((Node) customMatchPoints, encodedStrings[7]);
      // The HashSet keeps only one of any definitions that are equal under
      // CustomMatchPointDefinition's equals.
      Set<CustomMatchPointDefinition> customMatchPointDefinitionList = new HashSet();
      Iterator<Element> iterator = customMatchPointList.iterator();

      while(iterator.hasNext()) {
         Element customMatchPointDefinitionElm = iterator.next();

         try {
            CustomMatchPointDefinition def = this.parseCustomDefinition(customMatchPointDefinitionElm);
            customMatchPointDefinitionList.add(def);
         } catch (Throwable t) {
            logger.warn(encodedStrings[8], t);
         }

         if (flowFlag != 0) {
            break;
         }
      }

      return customMatchPointDefinitionList;
   }

   private CustomMatchPointDefinition parseCustomDefinition(Element customMatchPointElement) {
      Map<String, String> debugMatchPointDefaults = XmlUtils.getAttributeMap(customMatchPointElement);
      String loggingId = (String)debugMatchPointDefaults.get(encodedStrings[19]);
      // The id attribute is parsed with 0 as the fallback value and widened to long before setId.
      long id = StringUtils.getInt((String)debugMatchPointDefaults.get(encodedStrings[17]), 0);
      // The rule comes from the child whose name the detector reports; any exception from parsing
      // it reaches parseCustomMatchPointList, which logs it and skips this definition.
      Element dynamicMPRuleE = XmlUtils.getChildElement((Node) customMatchPointElement, this.ruleFactory.getRuleElementName());
      if (logger.isTraceEnabled()) {
         logger.trace(encodedStrings[18] + ElementNameUtil.toXmlString(dynamicMPRuleE));
      }

      IMatchPointRule dynamicMPRule = this.parseMatchPointRule(dynamicMPRuleE);
      if (logger.isTraceEnabled()) {
         logger.trace(encodedStrings[20] + dynamicMPRule);
      }

      CustomMatchPointDefinition def = new CustomMatchPointDefinition(loggingId, dynamicMPRule);
      def.setId(id);
      return def;
   }

   private ExcludeRule[] parseExcludeRules(Element discoveryConfigE) {
      int flowFlag = ConfigConstants.controlFlag;
      Element excludeE = XmlUtils.getChildElement((Node) discoveryConfigE, encodedStrings[1]);
      // A discovery element with no exclude child gives an empty array, not null, unlike the
      // disabled case in parseDiscoveryConfig.
      if (excludeE == null) {
         return new ExcludeRule[0];
      } else {
         List<Element> matchConditionList = XmlUtils.getChildElementsByName((Node) excludeE, encodedStrings[0]);
         // The array is sized to the number of match conditions before any are parsed, so if the
         // loop stops early the later slots stay null: three conditions with a nonzero flag give
         // [rule, null, null].
         ExcludeRule[] excludeRules = new ExcludeRule[matchConditionList.size()];
         int count = 0;
         Iterator<Element> iterator = matchConditionList.iterator();

         while(iterator.hasNext()) {
            Element matchCondition = iterator.next();
            Element matchPoint = XmlUtils.getChildElement((Node) matchCondition, this.ruleFactory.getRuleElementName());
            if (logger.isDebugEnabled()) {
               logger.debug(encodedStrings[3] + ElementNameUtil.toXmlString(matchPoint));
            }

            IMatchPointRule rule = this.parseMatchPointRule(matchPoint);
            if (logger.isDebugEnabled()) {
               logger.debug(encodedStrings[2] + rule);
            }

            excludeRules[count++] = new ExcludeRule((String)null, rule);
            if (flowFlag != 0) {
               break;
            }
         }

         return excludeRules;
      }
   }

   private IMatchPointRule parseMatchPointRule(Element element) {
      return this.ruleFactory.parseRule(element);
   }

   // First step of decoding a string constant: single characters get an extra mask.
   private static char[] toDecodeBuffer(String s) {
      char[] chars = s.toCharArray();
      if (chars.length == 1) {
         // A one-character constant is masked with 0x4d here and then with 28 in decode, because
         // index 0 uses that key.
         chars[0] ^= 0x4d;
      }
      return chars;
   }

   // Second step of decoding a string constant: rotating XOR key.
   private static String decode(char[] chars) {
      for (int index = 0; index < chars.length; index++) {
         int key;
         // The key repeats every five positions; for example, index 6 gives 6 % 5 = 1 and key 54.
         switch (index % 5) {
         case 0:
            key = 28;
            break;
         case 1:
            key = 54;
            break;
         case 2:
            key = 43;
            break;
         case 3:
            key = 76;
            break;
         default:
            key = 77;
         }
         chars[index] = (char) (chars[index] ^ key);
      }
      return new String(chars).intern();
   }
}
