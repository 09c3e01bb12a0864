/*
 * Parses the configured URI template naming pattern into a list of TemplateSegment and
 * LiteralSegment objects and publishes it as the static active list that TemplateFormatter reads.
 * The constructor registers this object as a property listener for three keys and then feeds every
 * property of the initial config through the same change handler, so startup and later updates
 * follow one path. A pattern change replaces the active list only when parsing succeeds, while the
 * segment-count and naming-scheme keys update a shared concurrent map that TemplateSegment hands
 * to ParameterValueResolver through getConfigValues. Parse errors are logged and, when an event
 * service is reachable, published as agent configuration error events.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URISegmentScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.UriSegmentNamer;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Responsible for parsing configured server side business transaction naming policies,
 * specifically for the URI Template Naming strategy.
 */
public class UriTemplateConfig implements ServicePropertyListener
{
    private static final Logger logger;

    /**
     * The three property keys this listener registers for and reacts to.
     */
    public static final String patternsProperty;
    public static final String namingProperty;
    public static final String segmentCountProperty;
    /**
     * Template keywords: all of these except indexKeyword go into keywordSet, and indexKeyword is
     * the type given to segments built from an indexed parameter.
     */
    public static final String headerKeyword;
    public static final String cookieKeyword;
    public static final String pathKeyword;
    public static final String queryKeyword;
    public static final String bodyKeyword;
    public static final String formKeyword;
    public static final String indexKeyword;

    // Matches an indexed parameter; group 1 holds the index
    private static final Pattern indexPattern;

    /**
     * Set of keywords accepted as template parameters.
     */
    private static Set<String> keywordSet;

    /**
     * Template segments used when no pattern is configured.
     */
    private static final List<TemplateSegment> defaultParsers;

    private static final String emptyString = "";

    /**
     * Currently active template segments.
     */
    private static volatile List<TemplateSegment> activeParsers;

    /**
     * Holds the segment-count and naming-scheme values under the keys returned by
     * getSegmentCountKey and getSegmentSchemeKey; listener writes and naming-time reads can
     * overlap, hence the concurrent map.
     */
    private static final ConcurrentHashMap<String,String> configValues;

    // Once non-zero, the parsing and update paths below take their alternate branches
    public static int tamperCounter;

    /**
     * Indexed messages and keys: index 0 also serves as the listener's service name, and indexes
     * 10 and 11 serve as configValues keys.
     */
    private static final String[] decodedStrings;

    static {
        String[] strings = new String[13];
        indexKeyword = decode(toChars(""));
        formKeyword = decode(toChars(""));
        cookieKeyword = decode(toChars(""));
        patternsProperty = decode(toChars(""));
        pathKeyword = decode(toChars(""));
        segmentCountProperty = decode(toChars(""));
        headerKeyword = decode(toChars(""));
        queryKeyword = decode(toChars(""));
        namingProperty = decode(toChars(""));
        bodyKeyword = decode(toChars(""));
        strings[0] = decode(toChars(""));
        strings[1] = decode(toChars(""));
        strings[2] = decode(toChars(""));
        strings[3] = decode(toChars(""));
        strings[4] = decode(toChars(""));
        strings[5] = decode(toChars(""));
        strings[6] = decode(toChars(""));
        strings[7] = decode(toChars(""));
        strings[8] = decode(toChars(""));
        strings[9] = decode(toChars(""));
        strings[10] = decode(toChars(""));
        strings[11] = decode(toChars(""));
        strings[12] = decode(toChars(""));
        decodedStrings = strings;
        logger = Logger.getLogger(decode(toChars("")));
        indexPattern = Pattern.compile(decode(toChars("")));

        defaultParsers = Collections.unmodifiableList(Arrays.asList(
                new TemplateSegment(pathKeyword),
                new LiteralSegment(emptyString),
                new TemplateSegment(queryKeyword),
                new LiteralSegment(emptyString),
                new TemplateSegment(formKeyword)
        ));
        
        // Set the default parsers by default
        activeParsers = defaultParsers;
        
        Set<String> tmpSegmentSet = new HashSet<String>();
        tmpSegmentSet.add(headerKeyword);
        tmpSegmentSet.add(cookieKeyword);
        tmpSegmentSet.add(pathKeyword);
        tmpSegmentSet.add(queryKeyword);
        tmpSegmentSet.add(bodyKeyword);
        tmpSegmentSet.add(formKeyword);
        keywordSet = Collections.unmodifiableSet(tmpSegmentSet);
        
        // Set default values for configuration values
        configValues = new ConcurrentHashMap<String,String>();
        // Defaults are an empty segment count and the first-N-segments scheme, which stay in
        // effect until the matching properties arrive.
        configValues.put(decodedStrings[11], emptyString);
        configValues.put(decodedStrings[10],
                UriSegmentNamer.schemeName(URISegmentScheme.FIRST_N_SEGMENTS));
    }
    
    /**
     * Registers nothing and leaves the static defaults in place.
     */
    protected UriTemplateConfig() {
    }
    
    public UriTemplateConfig(ConfigData config, IConfigManager configService) {
        // Registration happens before the initial config is applied; every initial property, not
        // just the three registered keys, reaches the handler, which logs unknown keys and changes
        // nothing for them.
        configService.registerConfigPropertyChangeListener(decodedStrings[0],
                new String[] {patternsProperty, namingProperty, segmentCountProperty}, this);
        applyConfig(config.getProperties());
    }
    
    /**
     * Process all the updates in the new configuration
     * @param newConfig
     */
    private void applyConfig(Map<String, String> newConfig) {
        // While the counter is zero every entry is processed; a non-zero value stops after the
        // first entry.
        final int tamperCheck = tamperCounter;
        for (String key : newConfig.keySet()) {
            servicePropertyChanged(decodedStrings[0], key, newConfig.get(key));
            if (tamperCheck != 0) break;
        }
    }

    public void servicePropertyChanged(String serviceName, String key, String newValue) 
    {
        final int tamperCheck = tamperCounter;
        // Every call logs the key and new value at info, including keys it then ignores.
        logger.info(decodedStrings[9] + key + decodedStrings[12] + newValue);
        
        // Labelled block: with the counter at zero, only the branch for the matching key runs
        // before exiting; otherwise control falls through to the later checks, which act only if
        // the key equals their property name.
        update: {
            if (patternsProperty.equals(key)) {
                // An empty pattern restores the defaults instead of being parsed.
                if (StringUtils.isEmpty(newValue)) {
                    activeParsers = defaultParsers;
                    if (tamperCheck == 0) {
                        break update;
                    }
                }
                // parse returns null on a bad template, and the previous active list then stays in
                // place, so an invalid pattern never clears a working one.
                List<TemplateSegment> parsedList = parse(newValue);
                if (parsedList != null) {
                    activeParsers = parsedList;
                }
                if (tamperCheck == 0) {
                    break update;
                }
            }
            if (segmentCountProperty.equals(key)) {
                // getInt is given 0 as its fallback, and the result is stored through
                // Integer.toString, so the map holds a decimal string.
                int segmentCount = StringUtils.getInt(newValue, 0);
                configValues.put(decodedStrings[11], Integer.toString(segmentCount));
                if (tamperCheck == 0) {
                    break update;
                }
            }
            if (namingProperty.equals(key)) {
                // The raw value goes through parseScheme and back through schemeName, so the map
                // holds the scheme's canonical name rather than the configured text.
                configValues.put(decodedStrings[10],
                        UriSegmentNamer.schemeName(
                                UriSegmentNamer.parseScheme(newValue)));
            }
        }
        // The counter changes only when AFastMethodInterceptor.tamperToggle is set, and then
        // becomes the value read at entry plus one.
        if (AFastMethodInterceptor.tamperToggle) {
            tamperCounter = tamperCheck + 1;
        }
    }
    
    /**
     * Return the list of active parsers
     * @return
     */
    public static List<TemplateSegment> getActiveParsers() {
        return activeParsers;
    }

    /**
     * Parse the given String
     * 
     * @param str
     * @return the parsed segments, or null if the template is invalid
     */
    protected static List<TemplateSegment> parse(String str) {
        // Single-pass state machine: TEXT collects literal characters until '{', PARAM collects a
        // parameter name until ':' or '}', and GETTER_CHAIN collects the chain after ':' until
        // '}'. For example, with the counter at zero and K a keyword, "ab{K:c}d" yields literal
        // "ab", a segment of type K with format "c", then literal "d".
        final int tamperCheck = tamperCounter;
        List<TemplateSegment> parsers = new ArrayList<TemplateSegment>();
        StringBuilder token = new StringBuilder();
        
        JaxRsConfiguration.ParserState state = JaxRsConfiguration.ParserState.TEXT;
        // Holds the name seen before ':' while the getter chain collects in token, and is cleared
        // after each closing brace.
        String badToken = null;
        try {
            for (int i = 0; i < str.length(); i++) {
                character: {
                    // A backslash escapes the next character
                    if (str.charAt(i) == '\\') {
                        // The escaped character is appended as-is in any state, so "\{" adds '{'
                        // without opening a parameter; a trailing backslash with nothing after it
                        // is dropped.
                        ++i;
                        if (i >= str.length()) {
                            break character;
                        }
                        token.append(str.charAt(i));
                        if (tamperCheck == 0) {
                            break character;
                        }
                    }
                    if (state == JaxRsConfiguration.ParserState.TEXT) {
                        if (str.charAt(i) == '{') {
                            // Text collected so far becomes a literal before the parameter starts;
                            // empty text adds nothing.
                            addLiteral(token.toString(), parsers);
                            token = new StringBuilder();
                            state = JaxRsConfiguration.ParserState.PARAM;
                            if (tamperCheck == 0) {
                                break character;
                            }
                        }
                        
                        if (str.charAt(i) == '}') {
                            // An unescaped '}' in text is an error whose message carries the
                            // position i.
                            throw new ConfigParseException(
                                    decodedStrings[7] + i, null);
                        }
                        
                        token.append(str.charAt(i));
                        
                    } else {
                        if (str.charAt(i) == '{') {
                            // A nested '{' inside a parameter is rejected with its position.
                            throw new ConfigParseException(
                                    decodedStrings[6] + i, null);
                        }
                        
                        if (str.charAt(i) == '}') {
                            // In GETTER_CHAIN the saved name is the keyword and the current token
                            // is the format; otherwise the whole token is the keyword with no
                            // format.
                            if (state == JaxRsConfiguration.ParserState.GETTER_CHAIN) {
                                addSegment(badToken, token.toString(), parsers);
                                if (tamperCheck != 0) {
                                    addSegment(token.toString(), null, parsers);
                                }
                            } else {
                                addSegment(token.toString(), null, parsers);
                            }
                            badToken = null;
                            token = new StringBuilder();
                            state = JaxRsConfiguration.ParserState.TEXT;
                        } else {
                            
                            if (str.charAt(i) == ':') {
                                // Each ':' saves the text collected since the previous separator
                                // as the name, so in "{K:a:b}" the name becomes "a" and the format
                                // "b".
                                badToken = token.toString();
                                state = JaxRsConfiguration.ParserState.GETTER_CHAIN;
                                token = new StringBuilder();
                                if (tamperCheck != 0) {
                                    token.append(str.charAt(i));
                                }
                            } else {
                                token.append(str.charAt(i));
                            }
                        }
                    }
                }
                if (tamperCheck != 0) {
                    break;
                }
            }
            
            // Ending inside an unclosed parameter is an error.
            if ( ( state == JaxRsConfiguration.ParserState.GETTER_CHAIN ) || ( state == JaxRsConfiguration.ParserState.PARAM ) ) {
                throw new ConfigParseException(decodedStrings[5], null);
            }
            
            // Text after the last '}' becomes the final literal.
            addLiteral(token.toString(), parsers);
        } catch (ConfigParseException ex) {
            // Logged at warn; an ERROR-severity configuration event carrying the exception message
            // is published only if both the monitor and its event service exist, and null is
            // returned either way.
            logger.warn(decodedStrings[4], ex);
            TransactionMonitor txService = TransactionMonitorService.getTransactionMonitor();
            if (txService != null && txService.getEventService() != null) {
                long timestamp = System.currentTimeMillis();
                Map<String, String> eventProps = new HashMap<String, String>();
                eventProps.put(decodedStrings[8], ex.getMessage());
                
                AgentEventData agentEvent = new AgentEventData(
                        timestamp,
                        NotificationSeverity.ERROR,
                        EventType.AGENT_CONFIGURATION_ERROR, eventProps,
                        decodedStrings[4]);
                
                txService.getEventService().publishEvent(agentEvent);
            }
            return null;
        }
        return parsers;
    }

    /**
     * Adds a literal segment only when the parameter value is not empty
     * @param src
     * @param parsers
     */
    private static void addLiteral(String src, List<TemplateSegment> parsers) {
        // Skips empty text, so a leading parameter or two adjacent parameters create no empty
        // literals.
        if (StringUtils.isNotEmpty(src)) {
            parsers.add(new LiteralSegment(src));
        }
    }

    /**
     * Add a new segment to the array of parsers
     * @param value
     * @param format
     * @param parsers
     * @throws ConfigParseException 
     */
    private static void addSegment(String value, String format, List<TemplateSegment> parsers) throws ConfigParseException
    {
        // Check if the given token is one of the fixed keywords
        if (keywordSet.contains(value.toLowerCase())) {
            parsers.add(new TemplateSegment(value, format));
            return;
        }
        // A token that is not a fixed keyword must fully match indexPattern once lowercased; group
        // 1 is read with -1 as the fallback, and -1 is reported as an error along with the group
        // text.
        Matcher m = indexPattern.matcher(value.toLowerCase());
        if (m.matches()) {
            int index = StringUtils.getInt(m.group(1), -1);
            if (index == -1) {
                throw new ConfigParseException(decodedStrings[1] + m.group(1), null);
            }
            // The segment gets indexKeyword as its type, whatever case the token was written in,
            // plus the parsed index.
            parsers.add(new TemplateSegment(indexKeyword, format, Integer.valueOf(index)));
            if (tamperCounter == 0) {
                return;
            }
        }
        // Any other token, and also a matched index while the counter is non-zero, ends in a
        // ConfigParseException whose message wraps the token.
        throw new ConfigParseException(decodedStrings[3] + value + decodedStrings[2], null);
    }

    /**
     * Returns the config values as read from the agent properties. Used by the segment parsers.
     * 
     * @return
     */
    public static Map<String, String> getConfigValues() {
        // Returns the live concurrent map itself, so callers see later listener updates.
        return configValues;
    }

    public static String getSegmentCountKey() {
        // Key under which the segment count is stored in getConfigValues.
        return decodedStrings[11];
    }

    public static String getSegmentSchemeKey() {
        // Key under which the naming scheme is stored in getConfigValues.
        return decodedStrings[10];
    }

    /**
     * A one-character input is XORed with a fixed key; other lengths are returned unchanged.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x3d;
        }
        return chars;
    }

    /**
     * XORs each character with a key chosen by its position modulo 5 and returns the interned
     * string.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 61;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
