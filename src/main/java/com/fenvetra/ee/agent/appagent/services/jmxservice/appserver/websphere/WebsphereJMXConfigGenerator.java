/*
 * Reads a properties file that describes a JMX connection to an application server, creates an
 * admin client through reflection, and writes an XML file of MBean entries. The path is main, then
 * the constructor (loadConfig checks the settings and opens the log stream), then run. run calls
 * printBanner, which calls applyConfiguration to store the client in the static configResult and
 * serverClass. It then calls generateConfig, which builds the document from live MBean queries
 * (collectGroups, writeMBeanEntry) or rewrites a source XML file (writeMBeanElements). Most
 * failures end in closeAndExit(1), which terminates the JVM, so no method returns an error code.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.Node;
import com.appdynamics.org.w3c.dom.NodeList;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.util.ElementNameUtil;
import com.fenvetra.ee.util.XmlUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.ObjectName;
import javax.management.QueryExp;

public class WebsphereJMXConfigGenerator implements JmxConfigSource {
    /**
     * Log stream on a file in the configured output directory. It is null until loadConfig opens
     * it, and error paths report to System.err while it is still null.
     */
    private PrintStream out;

    /**
     * Stream on the properties file. Nothing closes it after loading; it stays open until
     * closeAndExit closes it.
     */
    private BufferedInputStream input;

    private static final String serverClassName;

    private static final String mbeanClassName;

    private static final String queryClassName;

    /**
     * Signature (ObjectName, String, Object[], String[]) used to find the invoke-style method on
     * serverClass. generateConfig looks it up and passes the same Method to collectGroups, so all
     * three argument layouts must fit this order.
     */
    private static final Class[] invokeParamTypes;

    /**
     * Single Properties parameter of the client factory method that applyConfiguration calls.
     */
    private static final Class[] propertiesParamTypes;

    /**
     * Client returned by the factory in applyConfiguration and the receiver of every later
     * reflective query. It is static, so a second instance in the same JVM would replace it.
     */
    private static Object configResult;

    /**
     * Class loaded from serverClassName. Its public static fields supply connection property keys,
     * and its methods are looked up for the queries.
     */
    private static Class serverClass;

    private static final String rootTag;

    private static final String altRootTag;

    private static final String sourceAttr;

    private static final String fieldListTag;

    private static final String childTag;

    private static final String paramsTag;

    private static final String valuesTag;

    private static final String sigValue;

    private static final String mbeanQuery;

    private static final String queryOperation;

    private static final String keyAttribute;

    private static final String idMethodName;

    private static final String descriptorKey;

    /**
     * Message and key table with 77 entries, filled in the static initializer. Code reads it by
     * fixed index, so reordering the entries changes which text or key each call uses.
     */
    private static final String[] strings;

    /**
     * The static initializer has already set strings and trueValue, so these arrays can read them
     * here. loadConfig runs last and may end the JVM before the constructor returns.
     */
    public WebsphereJMXConfigGenerator(String configPath) {
        out = null;
        input = null;
        noTypes = new Class[0];
        noArgs = new Object[0];
        // Each pair is (arguments, signature) for one invoke call: queryParams with queryAttrs,
        // opArgs with opNames, and per-id arguments with keyAttrs or descAttrs in collectGroups.
        // Each signature array's length must match its argument array's length.
        queryAttrs = new String[] { strings[0] };
        queryParams = new Object[] { null };
        opNames = new String[] { strings[1], strings[4] };
        opArgs = new Object[] { null, trueValue };
        keyAttrs = new String[] { strings[3], strings[4] };
        descAttrs = new String[] { strings[2] };
        hostName = null;
        portValue = null;
        sourceFile = null;
        queryName = null;
        outputName = null;
        sslEnabled = null;
        keyStore = null;
        keyStorePassword = null;
        trustStore = null;
        trustStorePassword = null;
        keyAlias = null;
        cipher = null;
        securityProvider = null;
        securityProvider2 = null;
        loadConfig(configPath);
    }

    private String hostName;

    private String portValue;

    /**
     * True when the mode property equals strings[40]. In that case loadConfig requires queryName
     * and generateConfig queries live MBeans. Otherwise it requires sourceFile and outputName and
     * rewrites the source file.
     */
    private boolean useQuery;

    private String sourceFile;

    private String queryName;

    private String outputName;

    private String sslEnabled;

    private String keyStore;

    private String keyStorePassword;

    private String trustStore;

    private String trustStorePassword;

    private String keyAlias;

    private String cipher;

    private String securityProvider;

    private String securityProvider2;

    /**
     * Checks properties in a fixed order, and the first missing or blank one writes its own
     * message and exits with status 1. The output directory is checked first so that out exists
     * and every later message goes to the log file. The SSL settings are required only when
     * sslEnabled parses as true.
     */
    private void loadConfig(String configPath) {
        System.out.println(strings[47] + configPath);
        try {
            Properties props = new Properties();
            File fileRef = new File(configPath);
            // canRead is false both for a missing file and for one without read permission.
            // closeAndExit never returns, so reading never starts in that case.
            if (!fileRef.canRead()) {
                System.err.println(strings[52]);
                closeAndExit(1);
            }
            input = new BufferedInputStream(new FileInputStream(fileRef));
            props.load(input);
            String outDir = props.getProperty(strings[46]);
            if (isBlank(outDir)) {
                System.err.println(strings[50]);
                closeAndExit(1);
            } else {
                // The log file name is the fixed strings[61] inside the configured directory.
                // FileOutputStream truncates any earlier log with that name.
                String fullName = outDir + File.separator + strings[61];
                File outputFile = new File(fullName);
                out = new PrintStream(new BufferedOutputStream(new FileOutputStream(outputFile)));
            }
            hostName = props.getProperty(strings[42]);
            if (isBlank(hostName)) {
                out.println(strings[44]);
                closeAndExit(1);
            }
            portValue = props.getProperty(strings[68]);
            if (isBlank(portValue)) {
                out.println(strings[55]);
                closeAndExit(1);
            }
            String modeValue = props.getProperty(strings[66]);
            // The constant is the receiver of equals, so an absent mode property gives false and
            // selects file mode instead of throwing.
            useQuery = strings[40].equals(modeValue);
            if (!useQuery) {
                sourceFile = props.getProperty(strings[67]);
                if (isBlank(sourceFile)) {
                    out.println(strings[45]);
                    closeAndExit(1);
                }
                outputName = props.getProperty(strings[58]);
                if (isBlank(outputName)) {
                    out.println(strings[38]);
                    closeAndExit(1);
                }
            } else {
                queryName = props.getProperty(strings[65]);
                if (isBlank(queryName)) {
                    out.println(strings[53]);
                    closeAndExit(1);
                }
            }
            sslEnabled = props.getProperty(strings[39]);
            if (isBlank(sslEnabled)) {
                out.println(strings[60]);
                closeAndExit(1);
            }
            // Boolean.parseBoolean is true only for "true" in any letter case. A value such as
            // "yes" passes the blank check above but turns SSL off without a message.
            if (Boolean.parseBoolean(sslEnabled)) {
                keyStore = props.getProperty(strings[54]);
                if (isBlank(keyStore)) {
                    out.println(strings[62]);
                    closeAndExit(1);
                }
                keyStorePassword = props.getProperty(strings[51]);
                if (isBlank(keyStorePassword)) {
                    out.println(strings[49]);
                    closeAndExit(1);
                }
                trustStore = props.getProperty(strings[25]);
                if (isBlank(trustStore)) {
                    out.println(strings[64]);
                    closeAndExit(1);
                }
                trustStorePassword = props.getProperty(strings[32]);
                if (isBlank(trustStorePassword)) {
                    out.println(strings[63]);
                    closeAndExit(1);
                }
                keyAlias = props.getProperty(strings[37]);
                if (isBlank(keyAlias)) {
                    out.println(strings[43]);
                    closeAndExit(1);
                }
                cipher = props.getProperty(strings[35]);
                if (isBlank(cipher)) {
                    out.println(strings[57]);
                    closeAndExit(1);
                }
                securityProvider = props.getProperty(strings[31]);
                if (isBlank(securityProvider)) {
                    out.println(strings[56]);
                    closeAndExit(1);
                }
                securityProvider2 = props.getProperty(strings[22]);
                if (isBlank(securityProvider2)) {
                    out.println(strings[41]);
                    closeAndExit(1);
                }
            }
            out.println(strings[59] + configPath);
        } catch (Exception ex) {
            // An exception thrown before the log stream opens, such as an IOException from
            // props.load, can only be reported on stderr.
            if (null == out) {
                System.err.println(strings[48] + configPath);
                ex.printStackTrace();
                closeAndExit(1);
            } else {
                out.println(strings[48] + configPath);
                ex.printStackTrace(out);
                closeAndExit(1);
            }
        }
    }

    /**
     * Builds the Properties handed to the client factory. Keys for host, port, the SSL flag and
     * one fixed setting are read from public static fields of serverClass; for a static field,
     * Field.get ignores its argument. The fixed setting pairs the key from strings[33] with the
     * value held in strings[24].
     */
    private void applyConfiguration() {
        try {
            serverClass = Class.forName(serverClassName);
            Class mbeanType = Class.forName(mbeanClassName);
            Properties propValues = new Properties();
            propValues.setProperty((String) serverClass.getField(strings[36]).get(serverClass), hostName);
            propValues.setProperty((String) serverClass.getField(strings[29]).get(serverClass), portValue);
            propValues.setProperty((String) serverClass.getField(strings[33]).get(serverClass), (String) serverClass
                    .getField(strings[24]).get(serverClass));
            propValues.setProperty((String) serverClass.getField(strings[34]).get(serverClass), sslEnabled);
            if (Boolean.parseBoolean(sslEnabled)) {
                // Security.setProperty changes JVM-wide security properties. It runs before the
                // factory call, so the client is created with these providers in place.
                Security.setProperty(strings[31], securityProvider);
                Security.setProperty(strings[22], securityProvider2);
                propValues.setProperty((String) serverClass.getField(strings[23]).get(serverClass), keyStore);
                propValues.setProperty((String) serverClass.getField(strings[26]).get(serverClass), keyStorePassword);
                // These four keys are the raw property names from the config file, not constants
                // read from serverClass.
                propValues.setProperty(strings[25], trustStore);
                propValues.setProperty(strings[32], trustStorePassword);
                propValues.setProperty(strings[37], keyAlias);
                propValues.setProperty(strings[35], cipher);
            }
            Method initMethod = mbeanType.getMethod(strings[28], propertiesParamTypes);
            // The result becomes the shared configResult. generateConfig and its helpers call
            // methods on it without checking for null, which relies on this step having succeeded.
            configResult = initMethod.invoke(mbeanType, propValues);
            out.println(strings[30]);
        } catch (Exception ex) {
            out.println(strings[27]);
            ex.printStackTrace(out);
            closeAndExit(1);
        }
    }

    /**
     * The order is required: printBanner sets serverClass and configResult, and generateConfig
     * dereferences both.
     */
    public void run() {
        printBanner();
        generateConfig();
    }

    /**
     * Besides writing the banner line, this creates the client, so it cannot be dropped as a
     * purely cosmetic step.
     */
    private void printBanner() {
        out.println(strings[69]);
        applyConfiguration();
    }

    private void generateConfig() {
        out.println(strings[7]);
        // Starts as null, so a failure before a mode is chosen shows null in the error message.
        String destName = null;
        try {
            ElementNameUtil xmlUtil = new ElementNameUtil();
            Class resultClass = Class.forName(queryClassName);
            Method doQuery = serverClass.getMethod(strings[8], ObjectName.class, resultClass);
            // A null second argument means only the ObjectName pattern selects MBeans.
            Object elements = doQuery.invoke(configResult, new ObjectName(mbeanQuery), null);
            if (null == elements) {
                out.println(strings[9]);
                closeAndExit(1);
            }
            // Only the first name from the returned Set is used. Set iteration order depends on
            // the implementation, so when several MBeans match, which one is chosen is not fixed.
            Iterator elemIt = ((Set) elements).iterator();
            ObjectName primaryName = null;
            if (elemIt.hasNext()) {
                primaryName = (ObjectName) elemIt.next();
            } else {
                out.println(strings[10]);
                closeAndExit(1);
            }
            // Query mode builds the tree root, then a single child element that receives one
            // element per MBean entry.
            if (useQuery) {
                destName = queryName;
                Method getAttrs = serverClass.getMethod(strings[11], invokeParamTypes);
                Element rootEl = xmlUtil.createElement(rootTag);
                Element childEl = xmlUtil.createElement(childTag);
                rootEl.appendChild(childEl);
                xmlUtil.getDocument().appendChild(rootEl);
                String nameVal = lookupNameValue();
                // Goes to stdout even when nothing was found; string concatenation prints null in
                // that case.
                System.out.println(nameValueAttr + nameVal);
                // Without a value the attribute is left out instead of being set to an empty
                // string.
                if (null != nameVal) {
                    rootEl.setAttribute(nameValueAttr, nameVal);
                }
                // The first call returns the array of entries walked below. The second returns the
                // id array that collectGroups sorts into groups keyed by entry name.
                Object attrList = getAttrs.invoke(configResult, primaryName, queryOperation, queryParams, queryAttrs);
                Object opResult = getAttrs.invoke(configResult, primaryName, childQueryOperation, opArgs, opNames);
                Map<String, List<String>> groupMap = collectGroups(opResult, primaryName, getAttrs);
                // Array.getLength throws if attrList is null or not an array. The catch below then
                // logs the error and exits.
                int len = Array.getLength(attrList);
                for (int idx = 0; idx < len; idx++) {
                    Object attrEntry = Array.get(attrList, idx);
                    writeMBeanEntry(attrEntry, xmlUtil, childEl, groupMap);
                }
            } else {
                // File mode nests a rootTag element under altRootTag, and writeMBeanElements fills
                // it from the source file.
                destName = outputName;
                Element altRoot = xmlUtil.createElement(altRootTag);
                xmlUtil.getDocument().appendChild(altRoot);
                Element mainNode = xmlUtil.createChildElement(rootTag, altRoot);
                File inputFile = new File(sourceFile);
                writeMBeanElements(inputFile, xmlUtil, mainNode, mbeanQuery);
            }
            // The saved path is reported both in the log and on stdout.
            xmlUtil.save(destName);
            out.println(strings[6] + destName);
            System.out.println(strings[6] + destName);
        } catch (Exception ex) {
            out.println(strings[12] + destName + ex.getMessage());
            ex.printStackTrace(out);
            closeAndExit(1);
        }
    }

    /**
     * Finds MBeans matching the strings[18] pattern and returns the first non-null value of
     * attribute strings[20], cast to String. A failure here is logged but not fatal and gives
     * null, so the caller just leaves out the root attribute.
     */
    private String lookupNameValue() {
        try {
            Method qMethod = serverClass.getMethod(strings[8], ObjectName.class, QueryExp.class);
            Object resultSet = qMethod.invoke(configResult, new ObjectName(strings[18]), null);
            Iterator resultIt = ((Set) resultSet).iterator();
            while (resultIt.hasNext()) {
                ObjectName itemName = (ObjectName) resultIt.next();
                Method attrMethod = serverClass.getMethod(strings[19], ObjectName.class, String.class);
                Object attrValue = attrMethod.invoke(configResult, itemName, strings[20]);
                if (null != attrValue) {
                    return (String) attrValue;
                }
            }
        } catch (Exception ex) {
            out.println(strings[21] + ex);
        }
        return null;
    }

    /**
     * Closes input and then out, setting each to null so that a second call skips them. Because
     * System.exit sits in finally, the method never returns, whether or not closing throws. Status
     * 1 also prints strings[16] on stdout.
     */
    private void closeAndExit(int code) {
        try {
            if (null != input) {
                input.close();
                input = null;
            }
            if (null != out) {
                out.close();
                out = null;
            }
        } catch (Exception ex) {
            // out is still non-null here only when input.close threw before out was reached.
            if (null != out) {
                out.println(strings[17] + ex.getMessage());
            } else {
                System.err.println(strings[17] + ex.getMessage());
            }
        } finally {
            if (code == 1) {
                System.out.println(strings[16]);
            }
            System.exit(code);
        }
    }

    /**
     * Empty signature and argument arrays shared by every no-argument ReflectionHelper call.
     */
    private Class[] noTypes;

    private Object[] noArgs;

    /**
     * The boolean argument placed in opArgs and in each per-id argument array in collectGroups.
     */
    private static final Boolean trueValue;

    private String[] queryAttrs;

    private Object[] queryParams;

    private String[] opNames;

    private Object[] opArgs;

    private String[] keyAttrs;

    private static final String attrNameSecond;

    private static final String childQueryOperation;

    private String[] descAttrs;

    private static final String typeNameA;

    private static final String typeNameB;

    private static final String typeNameC;

    private static final String typeNameD;

    private static final String mbeanTag;

    private static final String nameValueAttr;

    private static final String fieldTag;

    private static final String paramNameKey;

    private static final String paramLabelKey;

    private static final String paramTypeKey;

    private static final String paramSigKey;

    private static final String paramModeKey;

    private static final String valueAttr;

    private static final String nameAttr;

    private static final String escapedAttr;

    private static final String attributeKey;

    private static final String paramTypeValue;

    private static final String paramModeValue;

    /**
     * Maps MBean names read from the source file to the names written out. Names that are not keys
     * are copied as they are.
     */
    private static final Map<String, String> attrAliasMap;

    /**
     * For each mbeanTag element in the source file, writes one output element under containerEl
     * for every non-blank child of its valuesTag. Each output element carries the source pattern,
     * the aliased name, the value and an escaped copy, plus a field list with one entry per
     * non-blank child of paramsTag. For example, 2 non-blank values and 3 non-blank params give 2
     * elements with 3 fields each.
     */
    private void writeMBeanElements(File sourceDoc, ElementNameUtil xmlWriter, Element containerEl, String mbeanPattern) {
        try {
            NodeList entryList = XmlUtils.parseFile(sourceDoc).getElementsByTagName(mbeanTag);
            // A single immutable empty map is passed to every addMappedAttribute call in this
            // method.
            Map<String, String> attrs = Collections.emptyMap();
            if (null != entryList) {
                int n = entryList.getLength();
                for (int i = 0; i < n; ++i) {
                    Node entryNode = entryList.item(i);
                    // The cast assumes getElementsByTagName returned only elements, which holds
                    // for a DOM tag-name query.
                    Element entryEl = (Element) entryNode;
                    Map attrValues = XmlUtils.getAttributeMap(entryEl);
                    String nameStr = (String) attrValues.get(nameAttr);
                    Node paramsNode = XmlUtils.getChildElement(entryNode, paramsTag);
                    // If an entry has no valuesTag child, getChildNodes throws
                    // NullPointerException; the catch then logs it and exits.
                    Node valuesNode = (Node) XmlUtils.getChildElement(entryNode, valuesTag);
                    NodeList valueItems = valuesNode.getChildNodes();
                    int valueCount = valueItems.getLength();
                    for (int v = 0; v < valueCount; ++v) {
                        Node valueNode = valueItems.item(v);
                        String valueText = valueNode.getTextContent();
                        // Whitespace text nodes between child elements are blank and skipped, so
                        // only children with real text produce output.
                        if (isBlank(valueText)) {
                            continue;
                        }
                        Element targetEl = xmlWriter.createChildElement(mbeanTag, containerEl);
                        targetEl.setAttribute(sourceAttr, mbeanPattern);
                        String aliasName = attrAliasMap.get(nameStr);
                        boolean useOriginal = null == aliasName;
                        if (useOriginal) {
                            targetEl.setAttribute(nameAttr, nameStr);
                        } else {
                            targetEl.setAttribute(nameAttr, aliasName);
                        }
                        targetEl.setAttribute(valueAttr, valueText);
                        // For example, "a>b" becomes "a|b", while valueAttr keeps the unchanged
                        // text.
                        String escaped = valueText.replace('>', '|');
                        targetEl.setAttribute(escapedAttr, escaped);
                        Element fieldsEl = xmlWriter.createChildElement(fieldListTag, targetEl);
                        // The params list is walked again for each value, so every output element
                        // gets the complete field list.
                        NodeList paramItems = paramsNode.getChildNodes();
                        int paramCount = paramItems.getLength();
                        for (int p = 0; p < paramCount; ++p) {
                            Node paramNode = paramItems.item(p);
                            String paramText = paramNode.getTextContent();
                            if (isBlank(paramText)) {
                                continue;
                            }
                            Element paramEl = xmlWriter.createChildElement(fieldTag, fieldsEl);
                            // Name and label both take the param text, while signature, type and
                            // mode are the same constants for every field.
                            xmlWriter.addMappedAttribute(paramEl, paramNameKey, paramText, attrs);
                            xmlWriter.addMappedAttribute(paramEl, paramLabelKey, paramText, attrs);
                            xmlWriter.addMappedAttribute(paramEl, paramSigKey, sigValue, attrs);
                            xmlWriter.addMappedAttribute(paramEl, paramTypeKey, paramTypeValue, attrs);
                            xmlWriter.addMappedAttribute(paramEl, paramModeKey, paramModeValue, attrs);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            out.println(strings[5] + ex.getMessage());
            ex.printStackTrace(out);
            closeAndExit(1);
        }
    }

    /**
     * Sorts the ids in idList into groups, using two invoke calls per id. The first call
     * (descriptorKey, arguments {[id], true}, keyAttrs) gives descriptors. idMethodName on the
     * first descriptor yields a key, and the second call (attrNameSecond, {key}, descAttrs)
     * returns an object whose keyAttribute value names the group. writeMBeanEntry later looks
     * groups up by that same keyAttribute value.
     */
    private Map<String, List<String>> collectGroups(Object idList, ObjectName primaryName, Method getAttrs) {
        Map<String, List<String>> result = new HashMap();
        // Reused for both calls and every id. Slots 1 to 3 are overwritten before each call, so
        // they must all be reset at the top of each iteration.
        Object[] invokeArgs = new Object[4];
        try {
            int idCount = Array.getLength(idList);
            // An empty id array skips the loop and returns an empty map, so every entry later gets
            // an empty values element.
            if (idCount > 0) {
                // The one-slot array takes the runtime class of the first id, so the invoked
                // operation receives an array of that exact component type. An id of another class
                // makes Array.set throw, and the run ends.
                Class entryType = Array.get(idList, 0).getClass();
                Object entryArray = Array.newInstance(entryType, 1);
                Object[] argArray = new Object[2];
                Object[] keyHolder = new Object[1];
                for (int idx = 0; idx < idCount; ++idx) {
                    Object idVal = Array.get(idList, idx);
                    Array.set(entryArray, 0, idVal);
                    Array.set(argArray, 0, entryArray);
                    Array.set(argArray, 1, trueValue);
                    Array.set(invokeArgs, 0, primaryName);
                    Array.set(invokeArgs, 1, descriptorKey);
                    Array.set(invokeArgs, 2, argArray);
                    Array.set(invokeArgs, 3, keyAttrs);
                    Object descList = getAttrs.invoke(configResult, invokeArgs);
                    // An id without any descriptor is logged and skipped rather than ending the
                    // run.
                    if (null == descList || Array.getLength(descList) < 1) {
                        out.println(strings[70] + idVal);
                        continue;
                    }
                    Object descVal = Array.get(descList, 0);
                    String idResult = (String) ReflectionHelper.invokeMethodChecked(descVal, idMethodName, noTypes, noArgs);
                    Array.set(keyHolder, 0, idResult);
                    Array.set(invokeArgs, 1, attrNameSecond);
                    Array.set(invokeArgs, 2, keyHolder);
                    Array.set(invokeArgs, 3, descAttrs);
                    descList = getAttrs.invoke(configResult, invokeArgs);
                    String keyStr = (String) ReflectionHelper.invokeMethodChecked(descList, keyAttribute, noTypes, noArgs);
                    // Ids that give the same group name share one list, and an id that repeats is
                    // appended each time it occurs.
                    if (!result.containsKey(keyStr)) {
                        result.put(keyStr, new ArrayList());
                    }
                    List<String> bucket = result.get(keyStr);
                    bucket.add(idVal.toString());
                }
            }
        } catch (Exception ex) {
            out.println(strings[71] + ex.getMessage());
            ex.printStackTrace(out);
            closeAndExit(1);
        }
        // Only reached on success, because the catch calls closeAndExit, which does not return.
        return result;
    }

    /**
     * Writes one mbeanTag element named by the entry's keyAttribute value. Its paramsTag child
     * lists the attributes whose type is one of four names, and its valuesTag child lists the ids
     * that collectGroups placed under that name.
     */
    private void writeMBeanEntry(Object entryObj, ElementNameUtil xmlWriter, Element containerEl, Map<String, List<String>> groupLookup) {
        try {
            String idText = (String) ReflectionHelper.invokeMethodChecked(entryObj, keyAttribute, noTypes, noArgs);
            Element mbeanEl = xmlWriter.createChildElement(mbeanTag, containerEl);
            mbeanEl.setAttribute(nameAttr, idText);
            Element attrsEl = xmlWriter.createChildElement(paramsTag, mbeanEl);
            Object attrDescriptors = ReflectionHelper.invokeMethodChecked(entryObj, strings[76], noTypes, noArgs);
            int descCount = Array.getLength(attrDescriptors);
            Map<String, String> attrs = Collections.emptyMap();
            for (int i = 0; i < descCount; ++i) {
                Object descriptor = Array.get(attrDescriptors, i);
                String descText = (String) ReflectionHelper.invokeMethodChecked(descriptor, strings[72], noTypes, noArgs);
                int typeIdx = descText.indexOf(strings[73]);
                String typeName = descText.substring(typeIdx + 5, descText.indexOf("", typeIdx));
                // The comparison ignores letter case, and a descriptor of any other type adds no
                // attribute.
                if (!(typeNameA.equalsIgnoreCase(typeName) || typeNameB.equalsIgnoreCase(typeName)
                        || typeNameC.equalsIgnoreCase(typeName) || typeNameD.equalsIgnoreCase(typeName))) {
                    continue;
                }
                String nameText = (String) ReflectionHelper.invokeMethodChecked(descriptor, strings[75], noTypes, noArgs);
                xmlWriter.addMappedAttribute(attrsEl, attributeKey, nameText, attrs);
            }
            Element valuesEl = xmlWriter.createChildElement(valuesTag, mbeanEl);
            // An entry with no group still gets a valuesTag element, which is left empty.
            List<String> groupValues = groupLookup.get(idText);
            if (null != groupValues) {
                Iterator<String> groupIt = groupValues.iterator();
                while (groupIt.hasNext()) {
                    String groupVal = groupIt.next();
                    xmlWriter.addChildValue(valuesEl, valueAttr, groupVal);
                }
            }
        } catch (Exception ex) {
            out.println(strings[74] + ex.getMessage());
            ex.printStackTrace(out);
            closeAndExit(1);
        }
    }

    /**
     * Needs exactly one argument, the path to the properties file, which is echoed to stdout
     * before the blank check.
     */
    public static void main(String[] args) {
        WebsphereJMXConfigGenerator generator = null;
        try {
            if (null == args || args.length != 1) {
                System.err.println(strings[13]);
                System.exit(1);
            }
            String configPath = args[0];
            System.out.println(configPath);
            if (isBlank(configPath)) {
                System.err.println(strings[15]);
                System.exit(1);
            }
            generator = new WebsphereJMXConfigGenerator(configPath);
            generator.run();
        } catch (Throwable thr) {
            System.err.println(strings[14]);
            thr.printStackTrace();
            if (null != generator) {
                generator.closeAndExit(1);
            }
        }
    }

    /**
     * Counts null, empty and whitespace-only text as blank. trim removes every character at or
     * below U+0020, so tabs and newlines also count as blank.
     */
    private static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    // Decodes all string constants, the message table and the attribute alias map.
    static {
        attrNameSecond = fromXorChars(toXorCharArray(""));
        valuesTag = fromXorChars(toXorCharArray(""));
        mbeanClassName = fromXorChars(toXorCharArray(""));
        paramTypeValue = fromXorChars(toXorCharArray(""));
        attributeKey = fromXorChars(toXorCharArray(""));
        sigValue = fromXorChars(toXorCharArray(""));
        sourceAttr = fromXorChars(toXorCharArray(""));
        escapedAttr = fromXorChars(toXorCharArray(""));
        paramTypeKey = fromXorChars(toXorCharArray(""));
        paramsTag = fromXorChars(toXorCharArray(""));
        paramModeKey = fromXorChars(toXorCharArray(""));
        descriptorKey = fromXorChars(toXorCharArray(""));
        serverClassName = fromXorChars(toXorCharArray(""));
        queryOperation = fromXorChars(toXorCharArray(""));
        fieldTag = fromXorChars(toXorCharArray(""));
        idMethodName = fromXorChars(toXorCharArray(""));
        childTag = fromXorChars(toXorCharArray(""));
        paramNameKey = fromXorChars(toXorCharArray(""));
        valueAttr = fromXorChars(toXorCharArray(""));
        queryClassName = fromXorChars(toXorCharArray(""));
        mbeanTag = fromXorChars(toXorCharArray(""));
        typeNameA = fromXorChars(toXorCharArray(""));
        nameAttr = fromXorChars(toXorCharArray(""));
        typeNameB = fromXorChars(toXorCharArray(""));
        paramModeValue = fromXorChars(toXorCharArray(""));
        altRootTag = fromXorChars(toXorCharArray(""));
        paramSigKey = fromXorChars(toXorCharArray(""));
        typeNameC = fromXorChars(toXorCharArray(""));
        paramLabelKey = fromXorChars(toXorCharArray(""));
        fieldListTag = fromXorChars(toXorCharArray(""));
        nameValueAttr = fromXorChars(toXorCharArray(""));
        rootTag = fromXorChars(toXorCharArray(""));
        keyAttribute = fromXorChars(toXorCharArray(""));
        childQueryOperation = fromXorChars(toXorCharArray(""));
        mbeanQuery = fromXorChars(toXorCharArray(""));
        typeNameD = fromXorChars(toXorCharArray(""));
        // All 77 indexes, 0 to 76, are assigned, and strings sees the table only after it is
        // complete.
        String[] values = new String[77];
        values[0] = fromXorChars(toXorCharArray(""));
        values[1] = fromXorChars(toXorCharArray(""));
        values[2] = fromXorChars(toXorCharArray(""));
        values[3] = fromXorChars(toXorCharArray(""));
        values[4] = fromXorChars(toXorCharArray(""));
        values[5] = fromXorChars(toXorCharArray(""));
        values[6] = fromXorChars(toXorCharArray(""));
        values[7] = fromXorChars(toXorCharArray(""));
        values[8] = fromXorChars(toXorCharArray(""));
        values[9] = fromXorChars(toXorCharArray(""));
        values[10] = fromXorChars(toXorCharArray(""));
        values[11] = fromXorChars(toXorCharArray(""));
        values[12] = fromXorChars(toXorCharArray(""));
        values[13] = fromXorChars(toXorCharArray(""));
        values[14] = fromXorChars(toXorCharArray(""));
        values[15] = fromXorChars(toXorCharArray(""));
        values[16] = fromXorChars(toXorCharArray(""));
        values[17] = fromXorChars(toXorCharArray(""));
        values[18] = fromXorChars(toXorCharArray(""));
        values[19] = fromXorChars(toXorCharArray(""));
        values[20] = fromXorChars(toXorCharArray(""));
        values[21] = fromXorChars(toXorCharArray(""));
        values[22] = fromXorChars(toXorCharArray(""));
        values[23] = fromXorChars(toXorCharArray(""));
        values[24] = fromXorChars(toXorCharArray(""));
        values[25] = fromXorChars(toXorCharArray(""));
        values[26] = fromXorChars(toXorCharArray(""));
        values[27] = fromXorChars(toXorCharArray(""));
        values[28] = fromXorChars(toXorCharArray(""));
        values[29] = fromXorChars(toXorCharArray(""));
        values[30] = fromXorChars(toXorCharArray(""));
        values[31] = fromXorChars(toXorCharArray(""));
        values[32] = fromXorChars(toXorCharArray(""));
        values[33] = fromXorChars(toXorCharArray(""));
        values[34] = fromXorChars(toXorCharArray(""));
        values[35] = fromXorChars(toXorCharArray(""));
        values[36] = fromXorChars(toXorCharArray(""));
        values[37] = fromXorChars(toXorCharArray(""));
        values[38] = fromXorChars(toXorCharArray(""));
        values[39] = fromXorChars(toXorCharArray(""));
        values[40] = fromXorChars(toXorCharArray(""));
        values[41] = fromXorChars(toXorCharArray(""));
        values[42] = fromXorChars(toXorCharArray(""));
        values[43] = fromXorChars(toXorCharArray(""));
        values[44] = fromXorChars(toXorCharArray(""));
        values[45] = fromXorChars(toXorCharArray(""));
        values[46] = fromXorChars(toXorCharArray(""));
        values[47] = fromXorChars(toXorCharArray(""));
        values[48] = fromXorChars(toXorCharArray(""));
        values[49] = fromXorChars(toXorCharArray(""));
        values[50] = fromXorChars(toXorCharArray(""));
        values[51] = fromXorChars(toXorCharArray(""));
        values[52] = fromXorChars(toXorCharArray(""));
        values[53] = fromXorChars(toXorCharArray(""));
        values[54] = fromXorChars(toXorCharArray(""));
        values[55] = fromXorChars(toXorCharArray(""));
        values[56] = fromXorChars(toXorCharArray(""));
        values[57] = fromXorChars(toXorCharArray(""));
        values[58] = fromXorChars(toXorCharArray(""));
        values[59] = fromXorChars(toXorCharArray(""));
        values[60] = fromXorChars(toXorCharArray(""));
        values[61] = fromXorChars(toXorCharArray(""));
        values[62] = fromXorChars(toXorCharArray(""));
        values[63] = fromXorChars(toXorCharArray(""));
        values[64] = fromXorChars(toXorCharArray(""));
        values[65] = fromXorChars(toXorCharArray(""));
        values[66] = fromXorChars(toXorCharArray(""));
        values[67] = fromXorChars(toXorCharArray(""));
        values[68] = fromXorChars(toXorCharArray(""));
        values[69] = fromXorChars(toXorCharArray(""));
        values[70] = fromXorChars(toXorCharArray(""));
        values[71] = fromXorChars(toXorCharArray(""));
        values[72] = fromXorChars(toXorCharArray(""));
        values[73] = fromXorChars(toXorCharArray(""));
        values[74] = fromXorChars(toXorCharArray(""));
        values[75] = fromXorChars(toXorCharArray(""));
        values[76] = fromXorChars(toXorCharArray(""));
        strings = values;
        // The element order has to follow the argument order of every invoke call made through the
        // Method found with this signature.
        invokeParamTypes = new Class[] { ObjectName.class, String.class, Object[].class, String[].class };
        propertiesParamTypes = new Class[] { Properties.class };
        // new Boolean creates a separate instance, which equals Boolean.TRUE by value but not by
        // reference.
        trueValue = new Boolean(true);
        // A HashMap, so if two put calls share a key, the later one replaces the earlier value.
        attrAliasMap = new HashMap<>();
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        // rootTag maps to itself, so a source entry with that name keeps its name.
        attrAliasMap.put(rootTag, rootTag);
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
        attrAliasMap.put(fromXorChars(toXorCharArray("")), fromXorChars(toXorCharArray("")));
    }

    /**
     * Returns the string's characters. Only a one-character input is XORed with 98 here; longer
     * inputs pass through unchanged. Since fromXorChars then XORs index 0 with 92, a single
     * character ends up XORed with 98 ^ 92 = 62.
     */
    private static char[] toXorCharArray(String text) {
        char[] arr = text.toCharArray();
        if (arr.length == 1) {
            arr[0] = (char) (arr[0] ^ 98);
        }
        return arr;
    }

    /**
     * XORs each character in place with a mask that cycles every 5 indexes through 92, 48, 125,
     * 127, 98. For example, index 7 gives 7 % 5 = 2 and mask 125. XOR is its own inverse, so
     * running the same masks again restores the input. Interning makes equal results share one
     * String instance.
     */
    private static String fromXorChars(char[] arr) {
        int i = 0;
        for (int len = arr.length; i < len; i++) {
            int k = i % 5;
            int mask;
            switch (k) {
                case 0:
                    mask = 92;
                    break;
                case 1:
                    mask = 48;
                    break;
                case 2:
                    mask = 125;
                    break;
                case 3:
                    mask = 127;
                    break;
                case 4:
                // The default branch is never reached, because i is never negative and k is always
                // between 0 and 4.
                default:
                    mask = 98;
            }
            arr[i] = (char) (arr[i] ^ mask);
        }
        return new String(arr).intern();
    }

}
