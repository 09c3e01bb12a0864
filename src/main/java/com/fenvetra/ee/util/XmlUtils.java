/*
 * Parses XML into DOM documents and reads values out of them. Parsing goes through
 * getDocumentBuilder or getSaxParser, which reuse a per-thread parser once a holder has been
 * installed and otherwise create a fresh one configured by createDocumentBuilder or
 * createSaxParser. String input first passes through escapeAmpersands, then is encoded and parsed.
 * Element lookups match only direct children by exact node name, and the text-returning helpers
 * trim element content. Shared constants such as stringTable and ENTITY_NAMES are decoded once
 * during class initialization.
 */
package com.fenvetra.ee.util;

import com.appdynamics.javax.xml.parsers.DocumentBuilder;
import com.appdynamics.javax.xml.parsers.DocumentBuilderFactory;
import com.appdynamics.javax.xml.parsers.ParserConfigurationException;
import com.appdynamics.javax.xml.parsers.SAXParser;
import com.appdynamics.javax.xml.parsers.SAXParserFactory;
import com.appdynamics.org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import com.appdynamics.org.apache.xerces.util.XMLChar;
import com.appdynamics.org.w3c.dom.Document;
import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.NamedNodeMap;
import com.appdynamics.org.w3c.dom.Node;
import com.appdynamics.org.w3c.dom.NodeList;
import com.appdynamics.org.xml.sax.SAXException;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static functions to handle common xml operations.
 */
public class XmlUtils {
    static {
        // Static initializers run in textual order, so BARE_AMPERSAND is set here before
        // ENTITY_NAMES further down refers to it.
        BARE_AMPERSAND = decodeToString(decodeToChars(""));
        ENCODING = decodeToString(decodeToChars(""));
    }

    /**
     * Applies a positional XOR in place: each char is XORed with one of five fixed keys chosen by
     * its index modulo 5, so indexes 0, 5 and 10 share a key and index 7 uses the third key. The
     * result is interned.
     */
    private static String decodeToString(char[] s) {
        for (int i = 0, n = s.length; i < n; i++) {
            char c = s[i];
            switch (i % 5) {
                case 0:
                    c ^= 'K';
                    break;
                case 1:
                    c ^= 'J';
                    break;
                case 2:
                    c ^= '"';
                    break;
                case 3:
                    c ^= 'G';
                    break;
                default:
                    c ^= '=';
            }
            s[i] = c;
        }

        return new String(s).intern();
        }

        /**
         * Replacement text that resolveEntity hands back for an ampersand that starts none of the
         * ENTITY_NAMES. It is also one of ENTITY_NAMES, so text that already starts with it at an
         * ampersand is left as is.
         */
        public static final String BARE_AMPERSAND;

        public static final String ENCODING;

        /**
         * Returned by getChildInt and getChildLong when the child is missing or its text is not a
         * number. A child whose text really is -1 yields the same value.
         */
        public static final int     INVALID_INT = -1;
        public static final long    INVALID_LONG = -1L;

        public static boolean controlFlag;
        public static boolean parserReuse;

        /**
         * Decoded constants addressed by fixed index: 0 names the charset for parseString, 1 to 3
         * are parser feature names, 4 and 5 are attribute names, 6 is an entry element name, and 7
         * to 9 are log message parts. Reordering the array changes what each caller gets.
         */
        private static final String[] stringTable;
        static {
            stringTable = new String[]
                            { /* 0*/decodeToString(decodeToChars("")), /* 1*/decodeToString(decodeToChars("")),
                                    /* 2*/decodeToString(decodeToChars("")),
                                    /* 3*/decodeToString(decodeToChars("")),
                                    /* 4*/decodeToString(decodeToChars("")),
                                    /* 5*/decodeToString(decodeToChars("")),
                                    /* 6*/decodeToString(decodeToChars("")),
                                    /* 7*/decodeToString(decodeToChars("")),
                                    /* 8*/decodeToString(decodeToChars("")),
                                    /* 9*/decodeToString(decodeToChars(""))
                            };
        }
        
        /**
         * Finds candidate positions for escapeAmpersands. resolveEntity checks each match start
         * again and only acts when the character there is '&'.
         */
        private static final Pattern AMPERSAND_PATTERN = Pattern.compile(decodeToString(decodeToChars("")));
        
        /**
         * Prefixes that count as an existing reference when they appear at an ampersand; matching
         * any of them leaves that ampersand untouched.
         */
        private static final String[] ENTITY_NAMES = {
            decodeToString(decodeToChars("")),
            BARE_AMPERSAND,
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars("")),
            decodeToString(decodeToChars(""))
        };

        /**
         * Null until the matching install method runs. Volatile, so a holder installed on one
         * thread is seen by the others, and each thread then reads its own value from the
         * ThreadLocal.
         */
        private static volatile ThreadLocal<DocumentBuilder> documentBuilders = null;
        private static volatile ThreadLocal<SAXParser> saxParsers = null;

        /**
         * Returns null before installDocumentBuilderHolder has been called.
         */
        public static ThreadLocal<DocumentBuilder> getDocumentBuilderHolder() {
            return documentBuilders;
        }

        /**
         * Replaces any previous holder, so builders cached in the old one are no longer handed
         * out.
         */
        public static void installDocumentBuilderHolder(AgentLogger agentLogger) {
            documentBuilders = new DocumentBuilderThreadLocal(agentLogger);
        }

        /**
         * Namespace awareness, validation, XInclude and entity-reference expansion are all turned
         * off, and the three features named at stringTable 2, 3 and 1 are set off, off and on.
         */
        static DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
            DocumentBuilderFactory documentBuilderFactory = new DocumentBuilderFactoryImpl();
            documentBuilderFactory.setNamespaceAware(false);
            documentBuilderFactory.setValidating(false);
            documentBuilderFactory.setFeature(stringTable[2], false);
            documentBuilderFactory.setFeature(stringTable[3], false);
            documentBuilderFactory.setFeature(stringTable[1], true);
            documentBuilderFactory.setXIncludeAware(false);
            documentBuilderFactory.setExpandEntityReferences(false);
            return documentBuilderFactory.newDocumentBuilder();
        }

        /**
         * A cached builder is reset so state from an earlier parse on this thread does not carry
         * into the next. When no holder is installed, or it yields null, a new builder is created
         * for this call and not cached.
         */
        public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
            DocumentBuilder db = null;
            if (documentBuilders != null)
                db = documentBuilders.get();
            if (db != null) {
                db.reset();
                return db;
            } else
                return createDocumentBuilder();
        }

        public static void installSaxParserHolder(AgentLogger agentLogger) {
            saxParsers = new SaxParserThreadLocal(agentLogger);
        }

        /**
         * Uses the same settings as createDocumentBuilder except entity-reference expansion, which
         * SAXParserFactory does not offer. The factory comes from newInstance here, rather than
         * from a fixed implementation class as in the DOM path.
         */
        private static SAXParser createSaxParser() throws ParserConfigurationException, SAXException {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(false);
            spf.setValidating(false);
            spf.setFeature(stringTable[2], false);
            spf.setFeature(stringTable[3], false);
            spf.setFeature(stringTable[1], true);
            spf.setXIncludeAware(false);
            return spf.newSAXParser();
        }

        /**
         * Without an installed holder, every call creates a new parser. With one, the thread's
         * parser is reset before it is returned so earlier parse state is cleared.
         */
        public static SAXParser getSaxParser() throws ParserConfigurationException, SAXException {
            if (saxParsers == null) {
                return createSaxParser();
            } else {
                SAXParser result = saxParsers.get();
                if (result == null) {
                    result = createSaxParser();
                    if (!controlFlag)
                        return result;
                }
                result.reset();
                return result;
            }
        }

        /**
         * Returns a new, possibly empty ArrayList of the direct children whose node name equals
         * name exactly, in document order. Text, comment and other non-element nodes are skipped,
         * and a null node gives an empty list.
         */
        public static List<Element> getChildElementsByName(Node element, String name) {
            boolean flag = controlFlag;
            List<Element> elements = new ArrayList<Element>();

            if (element == null)
                return elements;

            NodeList nodes = element.getChildNodes();
            int length = nodes.getLength();

            for (int i = 0; i < length; i++) {
                Node child = null;
                child = nodes.item(i);
                if (child instanceof Element && child.getNodeName().equals(name)) {
                    elements.add((Element) child);
                }
                if (flag)
                    break;
            }

            return elements;
        }

        public static List<Element> getChildElements(Node element, String name) {
            return getChildElementsByName(element, name);
        }

        /**
         * Unlike the named variant there is no null check, so a null node throws
         * NullPointerException.
         */
        public static List<Element> getChildElements(Node element) {
            boolean flag = controlFlag;
            List<Element> elements = new ArrayList<Element>();
            NodeList nodes = element.getChildNodes();
            int length = nodes.getLength();

            for (int i = 0; i < length; i++) {
                Node child = nodes.item(i);
                if (child instanceof Element) {
                    elements.add((Element) child);
                }
                if (flag)
                    break;
            }

            return elements;
        }

        /**
         * Returns only the first matching direct child, or null when element is null or nothing
         * matches. Later siblings with the same name are ignored.
         */
        public static Element getChildElement(Node element, String name) {
            boolean flag = controlFlag;
            if (element == null)
                return null;

            NodeList nodes = element.getChildNodes();
            int length = nodes.getLength();

            for (int i = 0; i < length; i++) {
                Node child = nodes.item(i);
                if (child instanceof Element && child.getNodeName().equals(name)) {
                    return (Element) child;
                }
                if (flag)
                    break;
            }

            return null;
        }

        /**
         * Both the node name and the attribute value must match exactly. Children lacking the
         * attribute are skipped because getNamedItem returns null for them.
         */
        public static Element getChildElementByAttribute(Node element, String name, String attributeName, String attributeValeu) {
            boolean flag = controlFlag;
            if (element == null)
                return null;

            NodeList nodes = element.getChildNodes();
            int length = nodes.getLength();

            for (int i = 0; i < length; i++) {
                Node child = null;
                child = nodes.item(i);
                if (child instanceof Element && child.getNodeName().equals(name)) {
                    Node map = child.getAttributes().getNamedItem(attributeName);

                    if (map != null && map.getNodeValue().equals(attributeValeu)) {
                        return (Element) child;
                    }
                }
                if (flag)
                    break;
            }

            return null;
        }

        /**
         * A missing container gives an empty array rather than null, so callers can loop without a
         * check.
         */
        public static String[] getChildElementTexts(Node parent, String containerNode, String childNodeName) {
            Element child = getChildElement(parent, containerNode);
            if (child == null)
                return new String[0];
            return getElementTexts(child, childNodeName);
        }

        /**
         * Collections.emptyList is immutable while the other branch returns a fresh ArrayList, so
         * callers must not add to the result.
         */
        public static Collection<Element> getNestedElements(Node parent, String containerNode, String childNodeName) {
            Element child = getChildElement(parent, containerNode);
            if (child == null)
                return Collections.emptyList();

            return getChildElementsByName(child, childNodeName);
        }

        /**
         * Text comes from getTextContent, which joins all descendant text, and is then trimmed.
         * For <a><b> x </b><b>y</b></a> with name b the result is [x, y].
         */
        public static String[] getElementTexts(Node element, String name) {
            boolean flag = controlFlag;
            List<Element> elements = getChildElementsByName(element, name);

            String[] names = new String[elements.size()];
            for (int i = 0; i < elements.size(); i++) {
                names[i] = elements.get(i).getTextContent().trim();
                if (flag)
                    break;
            }

            return names;
        }

        /**
         * Keys are node names, so when several children share a name the last one's trimmed text
         * wins: <p><k>1</k><k>2</k></p> gives k=2.
         */
        public static Map<String, String> getChildTextMap(Node parent) {
            boolean flag = controlFlag;
            Map<String, String> m = new HashMap<String, String>();

            NodeList children = parent.getChildNodes();

            for (int i = 0; i < children.getLength(); i++) {
                Node n = children.item(i);
                if (n instanceof Element) {
                    String key = n.getNodeName();
                    String value = n.getTextContent().trim();
                    m.put(key, value);
                }
                if (flag)
                    break;
            }

            return m;
        }

        /**
         * Treats the named child as a container and turns each entry element named by
         * stringTable[6] into one property, keyed by the attribute at stringTable[5] with the
         * value at stringTable[4]. DOM getAttribute returns an empty string for a missing
         * attribute, so such entries store an empty key or value instead of being skipped. For
         * duplicate keys the last value is kept.
         */
        public static Properties getChildProperties(Element parent, String nodename) {
            boolean flag = controlFlag;
            Properties m = new Properties();
            Element props = getChildElement(parent, nodename);
            if (props == null)
                return m;

            for (Element e : getChildElementsByName(props, stringTable[6])) {
                String key = e.getAttribute(stringTable[5]);
                String value = e.getAttribute(stringTable[4]);
                m.setProperty(key, value);
                if (flag)
                    break;
            }

            return m;
        }

        /**
         * Uses the same key and value attributes as getChildProperties, but the entries are direct
         * children of parent itself, with no container element.
         */
        public static Properties getPropertiesFromChildren(Element parent, String nodename) {
            boolean flag = controlFlag;
            Properties m = new Properties();

            // add all child elements with the given name and assume they are properties.
            for (Element e : getChildElementsByName(parent, nodename)) {
                String key = e.getAttribute(stringTable[5]);
                String value = e.getAttribute(stringTable[4]);
                m.put(key, value);
                if (flag)
                    break;
            }

            return m;
        }

        /**
         * Does the same extraction into a HashMap. A null propsElement gives an empty map because
         * getChildElementsByName handles null.
         */
        public static Map<String, String> getChildAttributeMap(Element propsElement, String name) {
            boolean flag = controlFlag;
            Map<String, String> m = new HashMap<String, String>();

            for (Element e : getChildElementsByName(propsElement, name)) {
                String key = e.getAttribute(stringTable[5]);
                String value = e.getAttribute(stringTable[4]);
                m.put(key, value);
                if (flag)
                    break;
            }

            return m;
        }

        /**
         * Returns null when either the container or its child is missing, so null means absent
         * while an empty string means an element with blank text.
         */
        public static String getNestedText(Node parent, String containerNode, String childNodeName) {
            Element child = getChildElement(parent, containerNode);
            if (child == null)
                return null;
            return getChildText(child, childNodeName);
        }

        public static String getChildText(Node parent, String name) {
            Element child = getChildElement(parent, name);
            if (child == null)
                return null;
            return child.getTextContent().trim();
        }

        /**
         * Attribute values are trimmed but names are not. A null element gives an empty map.
         */
        public static Map<String, String> getAttributeMap(Element element) {
            boolean flag = controlFlag;
            Map<String, String> attributes = new HashMap<String, String>();

            if (element == null)
                return attributes;

            NamedNodeMap map = element.getAttributes();
            for (int i = 0; i < map.getLength(); i++) {
                Node attr = map.item(i);
                attributes.put(attr.getNodeName(), attr.getNodeValue().trim());
                if (flag)
                    break;
            }

            return attributes;
        }

        public static Map<String, String> getAttributes(Element element) {
            return getAttributeMap(element);
        }

        public static String getElementName(Element element) {
            return element.getNodeName();
        }

        public static String getElementText(Element element) {
            return element.getTextContent().trim();
        }

        /**
         * getChildText returns null for a missing child, and Integer.parseInt throws
         * NumberFormatException on null. So a missing child and text like abc both yield
         * INVALID_INT, while text ' 42 ' is trimmed first and yields 42.
         */
        public static int getChildInt(Element element, String name) {
            try {
                String intVal = XmlUtils.getChildText(element, name);
                return Integer.parseInt(intVal);
            } catch (NumberFormatException e) {
                return INVALID_INT;
            }
        }

        /**
         * Works like getChildInt but the caller picks the fallback, so a real -1 stays
         * distinguishable from a failure.
         */
        public static int getChildIntOrDefault(Element element, String name, int dflt) {
            try {
                String intVal = XmlUtils.getChildText(element, name);
                return Integer.parseInt(intVal);
            } catch (NumberFormatException e) {
                return dflt;
            }
        }

        /**
         * Long counterpart of getChildInt: text such as 3000000000 parses here but would fall back
         * to INVALID_INT there.
         */
        public static long getChildLong(Element element, String name) {
            try {
                String intVal = XmlUtils.getChildText(element, name);
                return Long.parseLong(intVal);
            } catch (NumberFormatException e) {
                return INVALID_LONG;
            }
        }

        public static long getChildLongOrDefault(Element element, String name, long dflt) {
            try {
                String intVal = XmlUtils.getChildText(element, name);
                return Long.parseLong(intVal);
            } catch (NumberFormatException e) {
                return dflt;
            }
        }

        /**
         * The builder is obtained before the file is opened, so a configuration failure leaves no
         * file open. A missing file throws FileNotFoundException from the constructor, before the
         * try.
         */
        public static Document parseFile(File file) throws IOException, SAXException, ParserConfigurationException {
            Document rval = null;
            DocumentBuilder docBuilder = getDocumentBuilder();
            FileInputStream is = new FileInputStream(file);
            try {
                rval = docBuilder.parse(is);
            } finally {
                // Close the file regardless of success/failure.
                if (is != null)
                    is.close();
            }
            return rval;
        }

        /**
         * The caller keeps ownership of is and must close it.
         */
        public static Document parseStream(InputStream is) throws SAXException, IOException, ParserConfigurationException {
            DocumentBuilder docBuilder = getDocumentBuilder();
            return docBuilder.parse(is);
        }

        public static Document parseStream(String xml) throws SAXException, IOException, ParserConfigurationException {
            return parseString(xml);
        }

        /**
         * Ampersands that begin no known entity are rewritten by escapeAmpersands first. The
         * string is then encoded with the charset named at stringTable[0], and an unknown name
         * raises UnsupportedEncodingException, which is an IOException.
         */
        public static Document parseString(String xml) throws SAXException, IOException, ParserConfigurationException {
            return parseStream(new ByteArrayInputStream(escapeAmpersands(xml).getBytes(stringTable[0])));
        }

        /**
         * Each checked exception is logged with a message built from stringTable entries,
         * extendedMessage and the cause's text, then wrapped in XmlParseException. The
         * configuration case adds the extra stringTable[8] part.
         */
        public static Document parseFileOrThrow(String fullPath, String extendedMessage, AgentLogger agentLogger) throws XmlParseException {
            Document doc = null;
            try {
                File f = new File(fullPath);
                doc = parseFile(f);
            } catch (IOException e) {
                agentLogger.error(stringTable[7] + extendedMessage + e.getLocalizedMessage(), e);
                throw new XmlParseException(e);
            } catch (SAXException e) {
                agentLogger.error(stringTable[9] + extendedMessage + e.getLocalizedMessage(), e);
                throw new XmlParseException(e);
            } catch (ParserConfigurationException e) {
                agentLogger.error(stringTable[9] + extendedMessage + stringTable[8] + e.getLocalizedMessage(), e);
                throw new XmlParseException(e);
            }
            return doc;
        }

        /**
         * Same logging and wrapping as parseFileOrThrow, applied to a caller-owned stream that is
         * not closed here.
         */
        public static Document parseStreamOrThrow(InputStream is, String extendedMessage, AgentLogger agentLogger) throws XmlParseException {
            Document doc = null;
            try {
                doc = parseStream(is);
            } catch (IOException e) {
                agentLogger.error(stringTable[7] + extendedMessage + e.getLocalizedMessage(), e);
                throw new XmlParseException(e);
            } catch (SAXException e) {
                agentLogger.error(stringTable[9] + extendedMessage + e.getLocalizedMessage(), e);
                throw new XmlParseException(e);
            } catch (ParserConfigurationException e) {
                agentLogger.error(stringTable[9] + extendedMessage + stringTable[8] + e.getLocalizedMessage(), e);
                throw new XmlParseException(e);
            }
            return doc;
        }

        /**
         * Walks the matches of AMPERSAND_PATTERN starting at position i. When resolveEntity
         * supplies a replacement, the single character at the match is swapped for it and the
         * matcher is reset onto the new string. The search then resumes just past the inserted
         * text: a match at 3 with a 5-character replacement resumes at 8. Without a replacement
         * the search moves one character on.
         */
        private static String escapeAmpersands(String xml) {
            boolean flag = controlFlag;
            String rval = xml;
            Matcher matcher = AMPERSAND_PATTERN.matcher(rval);
            for (int i = 0; matcher.find(i); ) {
                int ampIdx = matcher.start();
                String entity = resolveEntity(rval, ampIdx);
                if (entity != null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(rval.substring(0, ampIdx)).append(entity);
                    // A match at the final index has no tail to append, so the rebuilt string is
                    // returned directly.
                    if (ampIdx < rval.length() - 1) {
                        sb.append(rval.substring(ampIdx + 1));
                        i = ampIdx + entity.length();
                        rval = sb.toString();
                        matcher.reset(rval);
                        if (flag)
                            break;
                    } else {
                        rval = sb.toString();
                        if (!flag)
                            return rval;
                    }
                } else {
                    i = ampIdx + 1;
                    if (i >= rval.length()) {
                        if (!flag)
                            return rval;
                    }
                }
                if (flag)
                    break;
            }
            
            return rval;
        }

        /**
         * Returns null, meaning leave the text as is, when the character is not '&' or the rest of
         * the string from there starts with any ENTITY_NAMES entry. Otherwise it returns
         * BARE_AMPERSAND.
         */
        private static String resolveEntity(String xml, int ampIdx) {
            boolean flag = controlFlag;
            String rval = null;
            if (xml.charAt(ampIdx) == '&') {
                String match = xml.substring(ampIdx);
                boolean found = false;
                for (String entityName : ENTITY_NAMES) {
                    if (match.startsWith(entityName)) {
                        found = true;
                        if (!flag)
                            break;
                    }
                    if (flag)
                        break;
                }
                
                if (!found) {
                    rval = BARE_AMPERSAND;
                }
            }
            
            return rval;
        }
        
        public static boolean isValidXmlChar(int c) {
            return XMLChar.isValid(c);
        }
        
        /**
         * Always builds a new parser without consulting or filling the per-thread holder, so the
         * result is not shared with getSaxParser callers.
         */
        public static SAXParser newSaxParser() throws ParserConfigurationException, SAXException {
            return createSaxParser();
        }


        /**
         * Changes only a one-character input, XORing that char with '='. Any other length comes
         * back as its characters unchanged, and decodeToString then applies the positional XOR.
         */
        private static char[] decodeToChars(String s) {

            char[] chars = s.toCharArray();
            if (chars.length == 1) {
                char c0 = chars[0];
                c0 ^= '=';
                chars[0] = c0;
            }
            return chars;
        }

}
