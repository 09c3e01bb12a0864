/*
 * Watches a configuration XML file and, whenever the FileWatchdog parent calls doOnChange,
 * reparses it to refresh the global ConfigStore, the scrubbing rules, the MBeanListener handler
 * elements and a per-service map of property values. The first load builds the property maps.
 * Later loads compare the document against the stored maps and notify the ServicePropertyListeners
 * registered through addListener, but only while the document's enabled flag is true. Node
 * properties from a ConfigRequest2 take a second route through applyNodeProperties and
 * applyProperties, which is skipped while that flag is true. The lastTimestamp field links the two
 * request methods: applyNodeProperties records it and fillNodeProperties sends it back.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.appdynamics.javax.xml.parsers.ParserConfigurationException;
import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.xml.sax.SAXException;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.config.AnnotatedHandlerRegistry;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigStore;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigDataListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.MBeanListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.util.ErrorSource;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;
import com.fenvetra.ee.rest.controller.request.NodeProperties;
import com.fenvetra.ee.util.ElementNameUtil;
import com.fenvetra.ee.util.TimeFormatter;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.XmlUtils;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.collections.ObjectEquality;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;
import com.fenvetra.util.org.apache.log4j.helpers.FileWatchdog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class takes care of parsing and retrieval of configuration values from the service config XML spec.
 */
public class ConfigFileWatcher extends FileWatchdog implements ConfigDataListener {

    /**
     * Assigned at the very end of the static block, so nothing earlier in that block may log.
     */
    static Logger log;

    /**
     * ConfigStore key read after each reload to set configEnabled; a missing key reads as false.
     */
    public static final String enabledKey;

    /**
     * Maps a service name to a map from property name to its single listener. addListener creates
     * it lazily, and loadPropertyMaps replaces it with a new empty map.
     */
    private CacheMap<String, Map<String, ServicePropertyListener>> listeners;
    /**
     * Filled by registerHandler but looked up by service name in dispatchElement, so a handler is
     * reached only when its registered element name equals a service's name attribute.
     */
    private CacheMap<String, MBeanListener> elementHandlers;
    /**
     * Stays null until the first loadPropertyMaps; once set, later doOnChange calls apply
     * differences instead of rebuilding.
     */
    private CacheMap<String, Map<String, String>> propertyMaps;
    /**
     * Holds the last value read from the document's config section. While true, document changes
     * reach listeners and node properties are ignored.
     */
    private boolean configEnabled;
    /**
     * Timestamp of the last node property set received. It is reset to 0 when the document turns
     * the flag off, so the next request asks from 0.
     */
    private long lastTimestamp = 0;

    /**
     * Receives every applied property value through dispatch(name, value), whose boolean result
     * tells applyProperties whether the name was handled there.
     */
    private AnnotatedHandlerRegistry configStore = new AnnotatedHandlerRegistry();
    /**
     * Maps a property name to its service name in applyProperties; addListener registers each
     * watched property with it.
     */
    PropertyResolver resolver;

    /**
     * Copy of the most recent node property set. It stays null until applyProperties runs with
     * configEnabled false.
     */
    private Map<String, String> overrides;

    /**
     * Table of 49 message, element and attribute names, filled once in the static block; the code
     * reads entries by fixed index.
     */
    private static final String[] encryptedStrings;

    static {
        // Each entry is produced by passing a literal through stringToXorChars and then
        // decodeStrings. enabledKey and the table are set before the logger, which is built the
        // same way last.
        String[] strings = new String[49];
        enabledKey = decodeStrings(stringToXorChars(""));
        strings[0] = decodeStrings(stringToXorChars(""));
        strings[1] = decodeStrings(stringToXorChars(""));
        strings[2] = decodeStrings(stringToXorChars(""));
        strings[3] = decodeStrings(stringToXorChars(""));
        strings[4] = decodeStrings(stringToXorChars(""));
        strings[5] = decodeStrings(stringToXorChars(""));
        strings[6] = decodeStrings(stringToXorChars(""));
        strings[7] = decodeStrings(stringToXorChars(""));
        strings[8] = decodeStrings(stringToXorChars(""));
        strings[9] = decodeStrings(stringToXorChars(""));
        strings[10] = decodeStrings(stringToXorChars(""));
        strings[11] = decodeStrings(stringToXorChars(""));
        strings[12] = decodeStrings(stringToXorChars(""));
        strings[13] = decodeStrings(stringToXorChars(""));
        strings[14] = decodeStrings(stringToXorChars(""));
        strings[15] = decodeStrings(stringToXorChars(""));
        strings[16] = decodeStrings(stringToXorChars(""));
        strings[17] = decodeStrings(stringToXorChars(""));
        strings[18] = decodeStrings(stringToXorChars(""));
        strings[19] = decodeStrings(stringToXorChars(""));
        strings[20] = decodeStrings(stringToXorChars(""));
        strings[21] = decodeStrings(stringToXorChars(""));
        strings[22] = decodeStrings(stringToXorChars(""));
        strings[23] = decodeStrings(stringToXorChars(""));
        strings[24] = decodeStrings(stringToXorChars(""));
        strings[25] = decodeStrings(stringToXorChars(""));
        strings[26] = decodeStrings(stringToXorChars(""));
        strings[27] = decodeStrings(stringToXorChars(""));
        strings[28] = decodeStrings(stringToXorChars(""));
        strings[29] = decodeStrings(stringToXorChars(""));
        strings[30] = decodeStrings(stringToXorChars(""));
        strings[31] = decodeStrings(stringToXorChars(""));
        strings[32] = decodeStrings(stringToXorChars(""));
        strings[33] = decodeStrings(stringToXorChars(""));
        strings[34] = decodeStrings(stringToXorChars(""));
        strings[35] = decodeStrings(stringToXorChars(""));
        strings[36] = decodeStrings(stringToXorChars(""));
        strings[37] = decodeStrings(stringToXorChars(""));
        strings[38] = decodeStrings(stringToXorChars(""));
        strings[39] = decodeStrings(stringToXorChars(""));
        strings[40] = decodeStrings(stringToXorChars(""));
        strings[41] = decodeStrings(stringToXorChars(""));
        strings[42] = decodeStrings(stringToXorChars(""));
        strings[43] = decodeStrings(stringToXorChars(""));
        strings[44] = decodeStrings(stringToXorChars(""));
        strings[45] = decodeStrings(stringToXorChars(""));
        strings[46] = decodeStrings(stringToXorChars(""));
        strings[47] = decodeStrings(stringToXorChars(""));
        strings[48] = decodeStrings(stringToXorChars(""));
        encryptedStrings = strings;
        log = Logger.getLogger(decodeStrings(stringToXorChars("")));
    }

    /**
     * Also names the watchdog thread. In unsupported mode it loads the built-in document at once,
     * since there is no file change to wait for.
     */
    public ConfigFileWatcher(String filename, PropertyResolver propertyResolver) {
        super(filename);
        setName(encryptedStrings[24]);
        resolver = propertyResolver;
        if (AgentKernel.getInstance().isUnsupported()) {
            doOnChange();
        }
    }

    /**
     * In unsupported mode the document comes from the ConfigUnsupported stream; otherwise it is
     * parsed from the watched file name held by FileWatchdog.
     */
    private Document loadDocument() throws IOException, SAXException, ParserConfigurationException {
        if (AgentKernel.getInstance().isUnsupported()) {
            return XmlUtils.parseStream(ConfigUnsupported.unsupportedFirst());
        } else {
            return XmlUtils.parseFile(new File(filename));
        }
    }

    /**
     * The config section is read first so that configEnabled is current before deciding how to
     * treat property maps. On the first call propertyMaps is null, so loadPropertyMaps builds
     * them. On later calls a true flag sends the document through applyConfigDocument and returns,
     * while a false flag resets lastTimestamp and returns, leaving the maps as they were. Any
     * Throwable is logged, and the steps already done stay in effect.
     */
    @SuppressWarnings("unchecked")
    protected void doOnChange() {
        if (log.isDebugEnabled()) {
            log.debug(encryptedStrings[32] + TimeFormatter.format(TimeUtil.now()) + "");
        }
        try {
            Document xmlDoc = loadDocument();
            Element rootElement = xmlDoc.getDocumentElement();
            if (log.isTraceEnabled()) {
                log.trace(encryptedStrings[29]+ ElementNameUtil.describe(rootElement));
            	
            }

            // The enabled flag of this section gates later property updates.
            Element configElement = XmlUtils.getChildElement(rootElement, encryptedStrings[6]);
            // Without a config section, ConfigStore is not updated and configEnabled keeps its
            // previous value.
            if (configElement != null) {
            	Map<String, String> configProperties = XmlUtils.getChildAttributeMap(configElement, encryptedStrings[0]);
                ConfigStore.getInstance().updateConfig(configProperties);
                configEnabled = ConfigStore.getInstance().getBoolean(enabledKey, false);
                log.info(encryptedStrings[30] + configEnabled);
            }
            
            //Scrubbing rules 
            try{
            	// Rule parse errors are caught here on their own, so a bad rule keeps the earlier
            	// scrubbers and the rest of the reload still runs.
            	Set scrubbers = com.fenvetra.ee.agent.util.scrub.ScrubRuleParser.parse(rootElement);
            	ConfigStore.getInstance().setScrubbers(scrubbers);
            	log.info(encryptedStrings[31] + scrubbers.size() + encryptedStrings[27]);
            }catch(IllegalArgumentException  ex){
            	log.warn(encryptedStrings[28],ex);
            }

            // Handler elements are dispatched on every reload, whatever the enabled flag says.
            dispatchHandlerElements(xmlDoc);

            // property maps already loaded: apply the changes instead of reloading
            if (propertyMaps != null) {
                if (configEnabled) {
                    applyConfigDocument(xmlDoc);
                    if (ConfigFlags.mode == 0) {
                        return;
                    }
                } else {
                    log.info(encryptedStrings[26]);
                    // A zero timestamp makes the next fillNodeProperties request ask for node
                    // properties from the start.
                    lastTimestamp = 0;
                    return;
                }
            }

            loadPropertyMaps(xmlDoc);
        } catch (Throwable e) {
            log.warn(encryptedStrings[25], e);
        }
    }

    /**
     * Loads the property maps from the values in the xml document.
     * 
     * @param rootElement
     *            The document to scan.
     */
    @SuppressWarnings("unchecked") 
    private void loadPropertyMaps(final Document rootElement) {
        // Both maps are rebuilt from scratch, dropping earlier values and listeners. The first
        // pass reads enabled service elements that have a property section, and the first element
        // wins for a repeated service name. The second pass reads root-level elements and merges
        // them over the first pass. For example, service A with {x=1} in the first pass and a root
        // element for A with {x=2, y=3} ends as {x=2, y=3}.
        propertyMaps = new CacheMap<String, Map<String, String>>();
        listeners = new CacheMap<String, Map<String, ServicePropertyListener>>();

        Element eumConfigElement = XmlUtils.getChildElement(rootElement.getDocumentElement(), encryptedStrings[5]);
        for (Element e : (List<Element>) XmlUtils.getChildElementsByName(eumConfigElement, encryptedStrings[9])) {
            String serviceName = (String) XmlUtils.getAttributeMap(e).get(encryptedStrings[2]);

            // Only manage properties for enabled services.
            boolean enabled = Boolean.valueOf((String) XmlUtils.getAttributeMap(e).get(encryptedStrings[7]));
            // Boolean.valueOf yields false for a missing attribute or any text other than a
            // case-insensitive "true".
            if (!enabled) {
            	if (ConfigFlags.mode != 0) {
            		break;
            	}
            	continue;
            }
            
            // Skip services without a property section.
            Element autoIdentifier = XmlUtils.getChildElement(e, encryptedStrings[6]);
            if (autoIdentifier == null) {
            	if (ConfigFlags.mode != 0) {
            		break;
            	}
            	continue;
            }
            
            Map<String, String> properties = XmlUtils.getChildAttributeMap(autoIdentifier, encryptedStrings[0]);
            // A null or empty property set leaves the service without an entry, so getPropertyMap
            // later returns a fresh empty map for it.
            if (properties == null || (properties.isEmpty() && ConfigFlags.mode == 0)) {
            	continue;
            }
            // A service already seen keeps its first map; later duplicates in this pass are
            // ignored.
            if (propertyMaps.get(serviceName) == null) {
                Map<String, String> serviceProperties = new HashMap<String, String>();
                serviceProperties.putAll(properties);
                propertyMaps.put(serviceName, serviceProperties);
            }
            if (log.isDebugEnabled()) {
                log.debug(encryptedStrings[8] + propertyMaps.get(serviceName) + "");
            }

            if (ConfigFlags.mode != 0) {
            	break;
            }
        }

        // Root-level elements name their service in a different attribute than the section above.
        // Those with a blank name are skipped.
        for (Element e : (List<Element>) XmlUtils.getChildElementsByName(rootElement.getDocumentElement(), encryptedStrings[1])) {
            String fullServiceName = (String) XmlUtils.getAttributeMap(e).get(encryptedStrings[9]);
            if (StringUtils.isBlank(fullServiceName) && ConfigFlags.mode == 0) {
            	continue;
            }
            
            Map<String, String> properties = XmlUtils.getChildAttributeMap(e, encryptedStrings[0]);
            if (properties == null || (properties.isEmpty() && ConfigFlags.mode == 0)) {
            	continue;
            }
            
            // getPropertyMap returns the stored map itself when present, so putAll overwrites
            // same-named values from the first pass in place.
            Map<String, String> serviceProperties = getPropertyMap(fullServiceName);
            serviceProperties.putAll(properties);
            propertyMaps.put(fullServiceName, serviceProperties);
            if (log.isDebugEnabled()) {
                log.debug(encryptedStrings[8] + propertyMaps.get(fullServiceName) + "");
            }

            if (ConfigFlags.mode != 0) {
            	break;
            }

        }

        if (log.isInfoEnabled()) {
        	// Logs each service's final map at info level, one line per service.
        	for (com.fenvetra.ee.util.javaspecific.KeyIterator i = propertyMaps.keyIterator(); i.hasNext(); ) {
                String svcKey = (String) i.next();
                log.info(encryptedStrings[3] + svcKey + encryptedStrings[4] + propertyMaps.get(svcKey) + "");
                if (ConfigFlags.mode != 0) {
                	break;
                }
            }
        }
    }

    /**
     * Never returns null. A known service gets its live stored map, so changes the caller makes
     * alter stored state. An unknown service gets a new empty map that is not stored.
     */
    public Map<String, String> getPropertyMap(final String serviceName) {
        Map<String, String> propertiesInMap = null;
        if (propertyMaps != null) {
            final Map<String, String> properties = propertyMaps.get(serviceName);
            if (properties != null) {
                propertiesInMap = properties;
            }
        }
        if (propertiesInMap == null) {
            propertiesInMap = new HashMap<String, String>();
        }
        return propertiesInMap;
    }

    /**
     * Register an MBeanListener for handler elements.
     * 
     * @param elementName
     *            the element name belonging to the handler
     * @param handler
     *            the handler to use for that element.
     */
    public void registerHandler(final String elementName, final MBeanListener handler) {
        // Created on first use. Registering the same name again replaces the earlier handler.
        if (elementHandlers == null)
            elementHandlers = new CacheMap<String, MBeanListener>();
        elementHandlers.put(elementName, handler);
    }

    /**
     * Add a ServicePropertyListener listener to the listeners list.
     * 
     * @param serviceName
     * @param propName
     * @param listener
     */
    public void addListener(final String serviceName, final String propName, final ServicePropertyListener listener) {
        // One listener per service and property name; a second registration for the same pair
        // replaces the first.
        if (listeners == null) {
            listeners = new CacheMap<String, Map<String, ServicePropertyListener>>();
        }
        // Registering with the resolver lets applyProperties map this property name back to the
        // service when node properties arrive.
        this.resolver.registerProperty(serviceName, propName);
        Map<String, ServicePropertyListener> serviceListener = listeners.get(serviceName);
        if (serviceListener == null) {
            serviceListener = new HashMap<String, ServicePropertyListener>();
            if (log.isTraceEnabled()) {
                log.trace(encryptedStrings[34] + propName + encryptedStrings[11] + serviceName + encryptedStrings[33] + listener + "");
            }
            serviceListener.put(propName, listener);
            listeners.put(serviceName, serviceListener);
            if (ConfigFlags.mode == 0) {
            	return;
            }
        }
        if (log.isTraceEnabled()) {
            log.trace(encryptedStrings[34] + propName + encryptedStrings[11] + serviceName + encryptedStrings[33] + listener + "");
        }
        serviceListener.put(propName, listener);
    }

    /**
     * Apply the changes in the document by notifying the ServicePropertyListener all values within the xml document.
     * 
     * @param rootElement
     *            containing the root of the document.
     */
    @SuppressWarnings("unchecked")
    private void applyConfigDocument(final Document rootElement) {
        // Walks the same enabled service elements with property sections as the first pass of
        // loadPropertyMaps; root-level service elements are not revisited here. For each service,
        // removals are reported before changes, so listeners of properties dropped from the
        // document receive an empty value first.
        log.info(encryptedStrings[14]);
        final Element eumConfigElement = XmlUtils.getChildElement(rootElement.getDocumentElement(), encryptedStrings[5]);
        final List<Element> serviceElements = XmlUtils.getChildElementsByName(eumConfigElement, encryptedStrings[9]);
        log.info(encryptedStrings[10]);
        for (Element e : serviceElements) {
            final String serviceName = (String) XmlUtils.getAttributeMap(e).get(encryptedStrings[2]);

            // Only manage properties for enabled services.
            boolean enabled = Boolean.valueOf((String) XmlUtils.getAttributeMap(e).get(encryptedStrings[7]));
            if (!enabled) {
            	if (ConfigFlags.mode != 0) {
            		break;
            	}
            	continue;
            }
            
            // Skip services without a property section.
            final Element autoIdentifier = XmlUtils.getChildElement(e, encryptedStrings[6]);
            if (autoIdentifier == null) {
            	if (ConfigFlags.mode != 0) {
            		break;
            	}
            	continue;
            }
            
            final Map<String, String> properties = XmlUtils.getChildAttributeMap(autoIdentifier, encryptedStrings[0]);
            if (log.isDebugEnabled()) {
                log.debug(encryptedStrings[12] + properties + encryptedStrings[11] + serviceName + "");
            }
            // Must run before applyPropertyChanges, since both read and modify the stored map for
            // this service.
            removeStaleProperties(serviceName, properties);
            applyPropertyChanges(serviceName, properties);
            if (ConfigFlags.mode != 0) {
            	break;
            }

        }
        log.info(encryptedStrings[13]);
    }

    /**
     * Each enabled service element that has a handler child is passed to dispatchElement. Services
     * that are disabled or lack that child are skipped without logging.
     */
    @SuppressWarnings("unchecked") 
    private void dispatchHandlerElements(final Document rootElement) {
        if (log.isDebugEnabled()) {
            log.debug(encryptedStrings[20]);
        }
        final Element eumConfigElement = XmlUtils.getChildElement(rootElement.getDocumentElement(), encryptedStrings[5]);
        final List<Element> serviceElements = XmlUtils.getChildElementsByName(eumConfigElement, encryptedStrings[9]);
        for (Element e : serviceElements) {
            final String serviceName = (String) XmlUtils.getAttributeMap(e).get(encryptedStrings[2]);

            // Only manage properties for enabled services.
            boolean enabled = Boolean.valueOf((String) XmlUtils.getAttributeMap(e).get(encryptedStrings[7]));
            if (!enabled) {
            	if (ConfigFlags.mode != 0) {
            		break;
            	}
            	continue;
            }

            // The handler child is looked for under its own element name, separate from the
            // property section, so one service may have both.
            final Element handlerElement = XmlUtils.getChildElement(e, encryptedStrings[19]);
            if (handlerElement != null) {
                if (log.isDebugEnabled()) {
                    log.debug(encryptedStrings[18] + serviceName);
                }

                dispatchElement(serviceName, handlerElement);
            }
            if (ConfigFlags.mode != 0) {
            	break;
            }
        }
    }

    /**
     * The registered object later receives property values whenever configStore.dispatch is called
     * with a name it handles.
     */
    public void addEntry(Object newConfigPojo) {
        this.configStore.register(newConfigPojo);
    }

    /**
     * Returns null until node properties have been applied, or when the name was not in the latest
     * set.
     */
    public String getOverride(String name) {
        return overrides != null ? overrides.get(name) : null;
    }

    /**
     * This and the short methods after it only forward to the class's own methods.
     */
    public Map<String, String> getServiceProperties(String serviceName) {
        return getPropertyMap(serviceName);
    }

    public void addPropertyListener(String serviceName, String propName, ServicePropertyListener listener) {
        addListener(serviceName, propName, listener);
    }

    public void addXmlConfigListener(String elementName, MBeanListener handler) {
        registerHandler(elementName, handler);
    }

    public void addListener(Object newConfigPojo) {
        addEntry(newConfigPojo);
    }

    public String getNodeProperty(String name) {
        return getOverride(name);
    }

    public void applyTimestamps(ConfigRequest2 request) {
        fillNodeProperties(request);
    }

    public void loadConfiguration(ConfigRequest2 request) {
        applyNodeProperties(request);
    }

    /**
     * Dispatches to the appropriate MBeanListener for this handler element.
     * 
     * @param serviceName
     * @param handlerElement
     */
    private void dispatchElement(String serviceName, Element handlerElement) {
        // The handler is looked up by service name and given the element wrapped in an
        // ElementHolder. A missing handler, or no handler map at all, is only logged at debug
        // level.
        if (elementHandlers != null) {
            MBeanListener handler = elementHandlers.get(serviceName);
            if (handler != null) {
                handler.handle(new ElementHolder(handlerElement));
            }
            if ((handler == null || ConfigFlags.mode != 0) && log.isDebugEnabled()) {
                log.debug(encryptedStrings[22] + serviceName);
            }
            if (ConfigFlags.mode == 0) {
                return;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug(encryptedStrings[21]);
        }
    }

    /**
     * Applies a set of node properties to the registered services.
     * 
     * @param properties
     */
    private void applyProperties(final Map<String, String> properties) {
    	// Sorts each node property by the service name the resolver gives it. A name with no
    	// service is offered to configStore.dispatch and dropped with an info message if not
    	// handled. The special service name in the table sends the value to the global
    	// ConfigStore. Any other property is grouped under its service. For example, {a=1 for
    	// service S, b=2 with no service and handled} ends with S mapped to {a=1}, and b is
    	// consumed by dispatch.
    	log.info(encryptedStrings[48]);
    	
        // node properties are ignored while the config flag is set
        if (configEnabled) {
            // Returns before overrides are touched, so getOverride keeps the values from the last
            // set applied while the flag was off.
            log.info(encryptedStrings[42]);
            return;
        }

        // The whole map is replaced, so getOverride sees only names in the latest set.
        overrides = CollectionUtil.copy(properties);
        ErrorSource.configure(properties);
        
        // Properties grouped by service name
        final Map<String, Map<String,String>> serviceProperties = new HashMap<String, Map<String, String>>();
        // Properties that go to the global config store
        final Map<String, String> configProperties = new HashMap<String, String>();

        for (String name : properties.keySet()) {
            String value = properties.get(name);
            String serviceName = this.resolver.getServiceName(name);
            if (StringUtils.isEmpty(serviceName)){
                if (configStore.dispatch(name,value)){
                	continue;
                }
                log.info(encryptedStrings[45] + name + encryptedStrings[46]);
                if (ConfigFlags.mode == 0) {
                	continue;
                }
            }
            // The global-store name is compared with equals on the resolved name; with the default
            // mode, empty names have already been skipped above.
            if (serviceName.equals(encryptedStrings[47])){
                configProperties.put(name,value);
                if (ConfigFlags.mode == 0) {
                	continue;
                }
            }

         // Break out the properties by service name
            Map<String, String> properties2 = serviceProperties.get(serviceName);
            if (properties2 == null) {
                properties2 = new HashMap<String, String>();
                serviceProperties.put(serviceName, properties2);
            }
            properties2.put(name, value);
            if (ConfigFlags.mode != 0) {
            	break;
            }
        }

        // ConfigStore is updated only when at least one property was routed to it.
        if (configProperties.size() > 0){
            ConfigStore.getInstance().updateConfig(configProperties);
        }
        
        log.info(encryptedStrings[44]);
        for (String serviceName : serviceProperties.keySet()) {
            Map<String, String> properties2 = serviceProperties.get(serviceName);
            // A watched property that the service had stored but that is missing from this node
            // set is reported as removed with an empty value before the new values are applied.
            removeStaleProperties(serviceName, properties2);
            this.applyPropertyChanges(serviceName, properties2);
            if (ConfigFlags.mode != 0) {
            	break;
            }
        }
        log.info(encryptedStrings[43]);
    }

    /**
     * Apply the changes in the document by notifying the ServicePropertyListener of the properties affected by the new document.
     * 
     * @param serviceName
     * @param newProperties
     */
    private void applyPropertyChanges( final String serviceName, Map<String, String> newProperties) {
        // Only properties that have a registered listener are considered; others are neither
        // notified nor stored. For example, stored {x=1} and new {x=2} call the x listener with
        // "2", dispatch it to configStore and store x=2, while a new x=1 causes nothing. An
        // exception for one property is logged and the loop moves on to the next.
        final Map<String, String> oldProperties = propertyMaps.get(serviceName);
        final Map<String, ServicePropertyListener> listenMap = listeners.get(serviceName);
        if (listenMap != null) {
            final Iterator<String> it = newProperties.keySet().iterator();
            while (it.hasNext()) {
                final String propName = it.next();
                try {
                    // Properties without a listener are passed over here and never reach the
                    // stored map.
                    if (listenMap.containsKey(propName)) {

                        // Properties not stored yet are handled by notifyPropertyChange
                        if (notifyPropertyChange(serviceName, oldProperties, newProperties, propName, listenMap.get(propName)) && ConfigFlags.mode == 0) {
                        	continue;
                        }

                        final String value = newProperties.get(propName);
                        if (log.isDebugEnabled()) {
                            log.debug(encryptedStrings[35] + oldProperties.get(propName) + "" + value);
                        }

                        // ObjectEquality.areEqual decides equality, so an unchanged value gives no
                        // notification and no dispatch.
                        if (!ObjectEquality.areEqual(oldProperties.get(propName), value)) {
                            log.debug(encryptedStrings[37] + serviceName + "" + encryptedStrings[15] + propName + encryptedStrings[16] + value + "");
                            listenMap.get(propName).servicePropertyChanged(serviceName, propName, value);
                            configStore.dispatch(propName,value);
                            // Storing the value makes the next reload compare against it instead
                            // of the older one.
                            oldProperties.put(propName, value);
                        }
                    }
                } catch (Exception ex) {
                    log.error(encryptedStrings[36] + propName, ex);
                }
                if (ConfigFlags.mode != 0) {
                	return;
                }
            }
        }
    }

    /**
     * Notify the ServicePropertyListener of a new PropertyChange
     * 
     * @param serviceName
     * @param properties
     * @param newProperties
     * @param propName
     * @param handler
     */
    private boolean notifyPropertyChange(final String serviceName, final Map<String, String> properties, final Map<String, String> newProperties, final String propName, final ServicePropertyListener handler) {
        // ignore property updates, do not handle property removal
        if (!(properties == null || properties.isEmpty() || !properties.containsKey(propName))) {
            return false;
        }
        // Reached only when the service has no stored map, an empty one, or lacks this property;
        // the caller then skips its own comparison because true is returned. For example, with no
        // stored map and new {y=5}, the listener receives "5" and the service's map becomes {y=5}.
        final String val = newProperties.get(propName);
        log.debug(encryptedStrings[17] + serviceName + "" + encryptedStrings[15] + propName + encryptedStrings[16] + val + "");
        handler.servicePropertyChanged(serviceName, propName, val);
        configStore.dispatch(propName,val);
        Map<String, String> newProps = properties;
        if (newProps == null) {
            newProps = new HashMap<String, String>();
        }
        newProps.put(propName, val);
        // Put back into propertyMaps because a new map may have been created above when the
        // service had none.
        propertyMaps.put(serviceName, newProps);

        return true;
    }

    /**
     * Notifies the listeners of properties that are no longer present and drops them from the stored property map.
     * Always returns false.
     * 
     * @param serviceName
     * @param newProperties
     */
    private boolean removeStaleProperties( String serviceName, Map<String, String> newProperties) {
        // A stored property counts as removed when it has a listener and is absent from the new
        // set; its listener and configStore each receive an empty value. Services with no stored
        // map, or with no listeners, are left untouched.
        Map<String, String> oldProperties = propertyMaps.get(serviceName);
        if (oldProperties == null) {
            return false;
        }
        Map<String, ServicePropertyListener> listenMap = listeners.get(serviceName);
        if (listenMap != null) {
            Iterator<String> it = oldProperties.keySet().iterator();
            ArrayList<String> discard = new ArrayList<String>();
            while (it.hasNext()) {
                String name = it.next();
                boolean propertyRemoved = listenMap.containsKey(name) && oldProperties.containsKey(name) && !newProperties.containsKey(name);
                if (propertyRemoved) {
                    log.debug(encryptedStrings[23] + serviceName + "" + encryptedStrings[15] + name + "");
                    discard.add(name);
                    ServicePropertyListener handler = listenMap.get(name);
                    handler.servicePropertyChanged(serviceName, name, "");
                    configStore.dispatch(name,"");
                }
                if (ConfigFlags.mode != 0) {
                	break;
                }
            }
            // Keys are collected first and removed after the scan, because removing from the key
            // set while iterating over it would make a HashMap iterator throw
            // ConcurrentModificationException.
            for (Iterator<String> iter = discard.iterator(); iter.hasNext();) {
                oldProperties.remove(iter.next());
                if (ConfigFlags.mode != 0) {
                	break;
                }
            }
        }
        return false;
    }

    /**
     * A full sync sends timestamp -1; otherwise the stored lastTimestamp is sent, which is 0
     * before any node properties arrive or after the document turned the flag off.
     */
    public void fillNodeProperties(ConfigRequest2 request) {
        NodeProperties properties = null;
        if (request.isFullSync()) {
        	properties = new NodeProperties(-1L, null);
        	if (ConfigFlags.mode == 0){
        		request.setNodeProperties(properties);
            	return;
        	}
        }
        properties = new NodeProperties(lastTimestamp, null);
        request.setNodeProperties(properties);
    }

    /**
     * A request with no node properties changes nothing. Otherwise the timestamp is recorded
     * before applyProperties runs, so it advances even when applyProperties ignores the values
     * because configEnabled is true.
     */
    public void applyNodeProperties(ConfigRequest2 request) {
        NodeProperties nodeProperties = request.getNodeProperties();
        if (nodeProperties == null) {
            return;
        }
        lastTimestamp = nodeProperties.getTimestamp();
        Map<String, String> properties = NameValuePair.convertNameValuePairsToMap(nodeProperties.getNameValuePairs());
        if (log.isDebugEnabled()) {
            log.debug(encryptedStrings[40] + lastTimestamp);
            log.debug(encryptedStrings[38]);
            for (Iterator<String> i = properties.keySet().iterator(); i.hasNext();) {
                String key = i.next();
                log.debug(encryptedStrings[41] + key + encryptedStrings[39] + properties.get(key) + "");
                if (ConfigFlags.mode != 0) {
                	break;
                }
            }
        }

        applyProperties(properties);
    }

    /**
     * Only a one-character input is changed, by XOR with 0x15; any longer or empty input is
     * returned as its plain character array.
     */
    private static char[] stringToXorChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length == 1) {
            chars[0] = ((char) (0x15 ^ chars[0]));
        }
        return chars;
    }

    /**
     * XORs each character with a key picked by position modulo 5 from 11, 111, 100, 23 and 21. For
     * example, position 6 gives 6 % 5 = 1, so key 111 is used. The result is interned, so equal
     * results share one String instance.
     */
    private static String decodeStrings(char[] chrs) {
        int length = chrs.length;
        int i = 0;
        while (length > i) {
            int differeu;
            switch (i % 5) {
                case 0:
                    differeu = 11;
                    break;
                case 1:
                    differeu = 111;
                    break;
                case 2:
                    differeu = 100;
                    break;
                case 3:
                    differeu = 23;
                    break;
                default:
                    differeu = 21;
            }
            chrs[i] = ((char) (chrs[i] ^ differeu));
            i++;
        }
        return new String(chrs).intern();
    }
}
