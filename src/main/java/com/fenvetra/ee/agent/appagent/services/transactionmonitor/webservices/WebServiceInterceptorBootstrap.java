/*
 * Registers the SOAP interceptors with the agent at startup: it binds one SoapOutgoingInterceptor
 * instance to the fast registry, binds the SoapIncomingInterceptor class by name, and then turns
 * XML configuration into bindings. The configuration is the Element payload of an AgentEvent; each
 * incoming pattern child becomes a binding for SoapIncomingInterceptor and each outgoing one a
 * binding for SoapOutgoingInterceptor. Each pattern yields a TransformRule chosen by its match
 * type, plus a ConfigLookup built from the data gatherer settings parsed out of the same element,
 * and registerRule adds both to the PojoInterceptorRegistrar as one InterceptorBinding.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.Node;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHierarchyMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterfaceMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassNameMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchTypeParser;
import com.fenvetra.matchrule.DataGathererConfigParser;
import com.fenvetra.ee.util.XmlUtil;

public class WebServiceInterceptorBootstrap implements NullHandler {
    private static final String[] STRINGS;
    
    static {
        // Eight element and attribute names are decoded once at class load; indices 0 to 2 name
        // the configuration elements and 3 to 7 the parts of one pattern.
        String[] strings;
        final String[] tmp = new String[8];
        tmp[0] = decode("");
        tmp[1] = decode("");
        tmp[2] = decode("");
        tmp[3] = decode("");
        tmp[4] = decode("");
        tmp[5] = decode("");
        tmp[6] = decode("");
        tmp[7] = decode("");
        strings = tmp;
        STRINGS = strings;
    }

    
    
    public static void registerInterceptors(AgentEvent event, PojoInterceptorRegistrar registrar) {
        // Both bindings happen before the configuration is read, so they are in place even when
        // the event is null or has no configuration.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SoapOutgoingInterceptor());

        InterceptorClassRegistryBoot.bindClass(SoapIncomingInterceptor.class.getName(), SoapIncomingInterceptor.class);

		processConfig(event, registrar);
    }

	private static void processConfig(AgentEvent event, PojoInterceptorRegistrar registrar) {
		// Read once; when true, each of the two loops stops after its first pattern element.
		boolean flowFlag = ConfigLookup.flowFlag;
		if (event == null) {
			return;
		}
        // The payload is cast without a check, so it must be an Element; a null payload results in
        // no rules.
        Element root = (Element) event.getPayload();
		Element wsEl = null;
		if (root != null) {
			wsEl = XmlUtil.getChildElement((Node) root, STRINGS[2]);
		}
		if (wsEl != null) {
			// configure the rules for the incoming soap
			for (Element patternEl : XmlUtil.getChildElements((Node) wsEl, STRINGS[1])) {
				// add rule
				registerElement(patternEl, SoapIncomingInterceptor.class, registrar);
				if (flowFlag) {
					break;
				}
			}
			// configure the rules for the outgoing soap
			for (Element patternEl : XmlUtil.getChildElements((Node) wsEl, STRINGS[0])) {
				// add rule
				registerElement(patternEl, SoapOutgoingInterceptor.class, registrar);
				if (flowFlag) {
					break;
				}
			}
		}
	}

     /**
      * The pattern element must contain the match child named by STRINGS[3], whose three
      * attributes give the match type, pattern type and pattern; the child named by STRINGS[7] is
      * handed to DataGathererConfigParser.
      */
     private static void registerElement(Element patternEl, Class interceptorClass, PojoInterceptorRegistrar registrar) {
    	Element matchT = XmlUtil.getChildElement((Node) patternEl, STRINGS[3]);
    	String matchType = matchT.getAttribute(STRINGS[5]);
    	String patternType = matchT.getAttribute(STRINGS[6]);
    	String pattern = matchT.getAttribute(STRINGS[4]);
		Element pmde = XmlUtil.getChildElement((Node) patternEl, STRINGS[7]);		
		MethodInvocationDataGathererConfig config = DataGathererConfigParser.parse(pmde);
		registerRule(matchType, patternType, pattern, interceptorClass, config, registrar);
	 }

	private static void registerRule(String matchType, String patternType, String pattern,
									Class interceptorClass, MethodInvocationDataGathererConfig config,
									PojoInterceptorRegistrar registrar) {
		// Each match type builds a different TransformRule, always with patternType first and an
		// EQUALS match on pattern; a POJOMatchType not listed in the switch leaves rule null, and
		// the binding is still built and added with it.
		POJOMatchType policyMatchType= POJOMatchTypeParser.parse(matchType); 
		TransformRule rule=null;
		switch (policyMatchType) {
		case MATCHES_CLASS:
			rule=new MethodMatcher(patternType,
							   	   new StringMatch(StringMatchType.EQUALS,
							   		    	   pattern));
			break;
		case INHERITS_FROM_CLASS:
			rule=new ClassNameMatcher(patternType,
									  new StringMatch(StringMatchType.EQUALS,
				  								  	  pattern));
			break;

		case HAS_CLASS_ANNOTATION:
			rule = new ClassHierarchyMatch(patternType,
										   new StringMatch(StringMatchType.EQUALS,
										   pattern));
			break;
		case IMPLEMENTS_INTERFACE:
			rule = new ClassInterfaceMatch(patternType,
										   new StringMatch(StringMatchType.EQUALS,
										   pattern));
	
			break;
			
		}
		InterceptorBinding binding=new InterceptorBinding(rule, interceptorClass);
		// Now get the data gatherer
		ConfigLookup lookup=new ConfigLookup(config);
		binding.setConfigLookup(lookup);
		registrar.addBinding(binding);
	}

	/**
	 * Keys cycle by index mod 5 through 114, 19, 70, 66 and 40; index 3 uses 66. Unlike the other
	 * decoders in this package, a one-character string gets no extra mask.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 114;
					break;
				case 1:
					key = 19;
					break;
				case 2:
					key = 70;
					break;
				case 3:
					key = 66;
					break;
				default:
					key = 40;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
