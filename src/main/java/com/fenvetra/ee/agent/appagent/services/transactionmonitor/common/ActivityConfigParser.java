package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.Node;
import com.appdynamics.org.w3c.dom.NodeList;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DebugFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ActivityProducerConsumerConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CorrelationConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.XmlUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a custom activity configuration file:
 * <pre>
 * &lt;activities debug="false"&gt;
 *   &lt;naming-rule&gt;&lt;payload position="0" getters="getName"/&gt;&lt;/naming-rule&gt;
 *   &lt;activity type="..." producer="true" in-process="false" split-exit="false" demarcator="false"
 *             loop="false" pojo-entry="false" start-multithreaded="false" end-multithreaded="false"
 *             identify-transaction="false" on-method-end="false"&gt;
 *     &lt;instrumentation class="..." method="..." match-type="MATCHES_CLASS" params="..."/&gt;
 *     &lt;correlation access-type="..." access-method="..." field="..." header-key="..."&gt;
 *       &lt;instrumentation .../&gt;&lt;payload position="0" return-value="false" getters="a,b"/&gt;
 *     &lt;/correlation&gt;
 *   &lt;/activity&gt;
 * &lt;/activities&gt;
 * </pre>
 * A file that cannot be read gives an empty document.
 */
final class ActivityConfigParser {
    private static final Logger LOG = Logger.getLogger(ActivityConfigParser.class.getName());

    private ActivityConfigParser() {
    }

    static ActivityConfigDocument parse(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(new File(path));
            return parse(in, path);
        } catch (IOException e) {
            LOG.warn("Cannot read custom activity configuration " + path, e);
            return empty();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    LOG.debug("Cannot close " + path);
                }
            }
        }
    }

    static ActivityConfigDocument parse(InputStream in, String name) {
        try {
            Document document = XmlUtils.getDocumentBuilder().parse(in);
            Element root = document.getDocumentElement();
            List<ActivityProducerConsumerConfiguration> configurations = new ArrayList<ActivityProducerConsumerConfiguration>();
            for (Element activity : children(root, "activity")) {
                configurations.add(readActivity(activity));
            }
            List<CustomActivityNamingRule> namingRules = new ArrayList<CustomActivityNamingRule>();
            for (Element rule : children(root, "naming-rule")) {
                CustomActivityNamingRule namingRule = new CustomActivityNamingRule();
                Element payload = child(rule, "payload");
                if (payload != null) {
                    namingRule.setPayloadPointerConfig(readPointer(payload));
                }
                namingRules.add(namingRule);
            }
            return new ActivityConfigDocument(
                    configurations.toArray(new ActivityProducerConsumerConfiguration[configurations.size()]),
                    namingRules.toArray(new CustomActivityNamingRule[namingRules.size()]),
                    new DebugFlags(flag(root, "debug")));
        } catch (Exception e) {
            LOG.warn("Cannot parse custom activity configuration " + name, e);
            return empty();
        }
    }

    private static ActivityConfigDocument empty() {
        return new ActivityConfigDocument(new ActivityProducerConsumerConfiguration[0],
                new CustomActivityNamingRule[0], new DebugFlags(false));
    }

    private static ActivityProducerConsumerConfiguration readActivity(Element activity) {
        ActivityProducerConsumerConfiguration config = new ActivityProducerConsumerConfiguration();
        config.setActivityType(activity.getAttribute("type"));
        config.setActivityProducer(flag(activity, "producer"));
        config.setInProcess(flag(activity, "in-process"));
        config.setSplitExit(flag(activity, "split-exit"));
        config.setActivityDemarcator(flag(activity, "demarcator"));
        config.setActivityProcessedInLoop(flag(activity, "loop"));
        config.setPojoEntry(flag(activity, "pojo-entry"));
        config.setStartMultithreadedTransaction(flag(activity, "start-multithreaded"));
        config.setEndMultithreadedTransaction(flag(activity, "end-multithreaded"));
        config.setIdentifyTransaction(flag(activity, "identify-transaction"));
        config.setOnMethodEnd(flag(activity, "on-method-end"));
        Element instrumentation = child(activity, "instrumentation");
        if (instrumentation != null) {
            config.setInstrumentationConfig(readMethod(instrumentation));
        }
        CorrelationConfiguration correlation = new CorrelationConfiguration();
        Element correlationElement = child(activity, "correlation");
        if (correlationElement != null) {
            correlation.setAccessType(text(correlationElement, "access-type"));
            correlation.setAccessMethod(text(correlationElement, "access-method"));
            correlation.setFieldName(text(correlationElement, "field"));
            correlation.setHeaderKey(text(correlationElement, "header-key"));
            Element correlationMethod = child(correlationElement, "instrumentation");
            if (correlationMethod != null) {
                correlation.setInstrumentationConfig(readMethod(correlationMethod));
            }
            Element payload = child(correlationElement, "payload");
            if (payload != null) {
                correlation.setPayloadPointerConfig(readPointer(payload));
            }
        }
        config.setCorrelationConfiguration(correlation);
        return config;
    }

    private static POJOMethodDefinition readMethod(Element element) {
        POJOMethodDefinition method = new POJOMethodDefinition();
        method.setClassName(element.getAttribute("class"));
        method.setMethodName(element.getAttribute("method"));
        String matchType = text(element, "match-type");
        method.setMatchType(matchType != null ? POJOMatchType.valueOf(matchType) : POJOMatchType.MATCHES_CLASS);
        method.setMethodParameterTypes(list(element, "params"));
        return method;
    }

    private static MethodInvocationDataGathererConfig readPointer(Element element) {
        MethodInvocationDataGathererConfig pointer = new MethodInvocationDataGathererConfig();
        pointer.setName(text(element, "name"));
        pointer.setGathererType(text(element, "type"));
        String position = text(element, "position");
        pointer.setPosition(position != null ? Integer.parseInt(position) : -1);
        pointer.setReturnValueGatherer(flag(element, "return-value"));
        String[] getters = list(element, "getters");
        if (getters != null) {
            ObjectDataTransformer transformer = new ObjectDataTransformer();
            transformer.setObjectStateGetterMethods(getters);
            pointer.setObjectDataTransformer(transformer);
        }
        return pointer;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && name.equals(node.getNodeName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static Element child(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    private static String text(Element element, String attribute) {
        String value = element.getAttribute(attribute);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static boolean flag(Element element, String attribute) {
        return Boolean.parseBoolean(text(element, attribute));
    }

    private static String[] list(Element element, String attribute) {
        String value = text(element, attribute);
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }
}
