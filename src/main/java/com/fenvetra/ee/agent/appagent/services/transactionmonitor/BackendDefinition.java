/*
 * Holds backend-discovery rules and a fixed set of shared default rule instances, one per default
 * config in BackendDiscoveryDefaults. Each instance copies scalar settings from a
 * BackendDiscoveryConfig when it is built. Calling a(options, props) then fills four parallel
 * arrays: for each option, a naming strategy, a name, a property value and a StringMatch, all
 * looked up by option name. Class initialization runs in textual order: the property maps are
 * filled first, then the default instances are constructed, then the message table is built, and
 * finally a() is run once on each default. The static accessors hand every caller the same
 * instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIExitCallConstants;
import com.fenvetra.ee.controller.BackendDiscoveryDefaults;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JDBCExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.JMSExitCallConstants;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.WebServiceExitCallConstants;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class BackendDefinition {
    /**
     * Used by a() to warn about null options and to note options with no matching config entry; it
     * is initialized before both static blocks run.
     */
    private static Logger logger
            = Logger.getLogger(xorDecode(toXorChars("")));

    /**
     * Each map pairs a property key with a value string and is passed as props to a() for one or
     * more defaults, where it is read with the identity option's name as the key.
     */
    public static Map<String, String> webServiceIdentityProps = new HashMap<String, String>();
    public static Map<String, String> webServiceDiscoveryProps = new HashMap<String, String>();
    public static Map<String, String> fixedValueProps = new HashMap<String, String>();
    public static Map<String, String> extraFixedValueProps = new HashMap<String, String>();
    public static Map<String, String> jdbcProps = new HashMap<String, String>();
    public static Map<String, String> webServiceAltProps = new HashMap<String, String>();
    public static Map<String, String> httpProps = new HashMap<String, String>();
    public static Map<String, String> rmiProps = new HashMap<String, String>();
    public static Map<String, String> jmsQueueProps = new HashMap<String, String>();
    public static Map<String, String> jmsTopicProps = new HashMap<String, String>();
    public static Map<String, String> jmsAltProps = new HashMap<String, String>();
    public static Map<String, String> jmsProps = new HashMap<String, String>();
    public static Map<String, String> genericProps = new HashMap<String, String>();
    public static Map<String, String> secondaryProps = new HashMap<String, String>();
    public static Map<String, String> rabbitMqAltProps = new HashMap<String, String>();
    public static Map<String, String> webSocketProps = new HashMap<String, String>();
    public static Map<String, String> defaultProperties = new HashMap<String, String>();
    /**
     * These three fields refer to the same map objects as genericProps, rabbitMqAltProps and
     * webSocketProps, so a put through either name is visible through the other.
     */
    public static Map<String, String> eProps = genericProps;
    public static Map<String, String> pProps = rabbitMqAltProps;
    public static Map<String, String> qPropMap = webSocketProps;

    static {
        webServiceIdentityProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(WebServiceExitCallConstants.SERVICE_NAME, WebServiceExitCallConstants.SERVICE_NAME));
        webServiceIdentityProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(WebServiceExitCallConstants.TRANSPORT_URL, WebServiceExitCallConstants.TRANSPORT_URL));
        webServiceIdentityProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(WebServiceExitCallConstants.OPERATION_NAME, WebServiceExitCallConstants.OPERATION_NAME));
        webServiceIdentityProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(WebServiceExitCallConstants.SOAP_ACTION, WebServiceExitCallConstants.SOAP_ACTION));
        webServiceIdentityProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(WebServiceExitCallConstants.VENDOR_NAME, WebServiceExitCallConstants.VENDOR_NAME));

        // Uses the same enumName values as the first four webServiceIdentityProps entries but has
        // no VENDOR_NAME entry; it feeds webServiceSoapBackend rather than webServiceBackend.
        webServiceDiscoveryProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(WebServiceExitCallConstants.SERVICE_NAME, WebServiceExitCallConstants.SERVICE_NAME));
        webServiceDiscoveryProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(WebServiceExitCallConstants.TRANSPORT_URL, WebServiceExitCallConstants.TRANSPORT_URL));
        webServiceDiscoveryProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(WebServiceExitCallConstants.OPERATION_NAME, WebServiceExitCallConstants.OPERATION_NAME));
        webServiceDiscoveryProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(WebServiceExitCallConstants.SOAP_ACTION, WebServiceExitCallConstants.SOAP_ACTION));

        //jdbc
        jdbcProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(JDBCExitCallConstants.HOST, JDBCExitCallConstants.HOST));
        // jdbcProps is passed to jdbcBackend only.
        jdbcProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(JDBCExitCallConstants.PORT, JDBCExitCallConstants.PORT));
        jdbcProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(JDBCExitCallConstants.SCHEMA, JDBCExitCallConstants.SCHEMA));
        jdbcProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(JDBCExitCallConstants.VENDOR, JDBCExitCallConstants.PORT));
        jdbcProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(JDBCExitCallConstants.MAJOR_VERSION, JDBCExitCallConstants.MAJOR_VERSION));
        jdbcProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(JDBCExitCallConstants.URL, JDBCExitCallConstants.URL));

        webServiceAltProps.put(xorDecode(toXorChars("")), xorDecode(toXorChars("")));
        webServiceAltProps.put(xorDecode(toXorChars("")), xorDecode(toXorChars("")));
        webServiceAltProps.put(xorDecode(toXorChars("")), xorDecode(toXorChars("")));
        webServiceAltProps.put(xorDecode(toXorChars("")), xorDecode(toXorChars("")));
        webServiceAltProps.put(xorDecode(toXorChars("")), xorDecode(toXorChars("")));

        //http
        httpProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(HTTPExitCallConstants.HOST, HTTPExitCallConstants.HOST));
        // httpProps is shared by httpBackend and httpAltBackend in the second static block, so
        // both look up values in the same entries.
        httpProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(HTTPExitCallConstants.PORT, HTTPExitCallConstants.PORT));
        httpProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(HTTPExitCallConstants.URI, HTTPExitCallConstants.URI));
        httpProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(HTTPExitCallConstants.QUERY_STRING, HTTPExitCallConstants.QUERY_STRING));

        //rmi
        rmiProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(RMIExitCallConstants.HOST, RMIExitCallConstants.HOST));
        rmiProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(RMIExitCallConstants.PORT, RMIExitCallConstants.PORT));
        rmiProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(RMIExitCallConstants.URL, RMIExitCallConstants.URL));

        // jmsQueueProps has a VENDOR entry that jmsTopicProps lacks; the two maps go to different
        // defaults even though those defaults share one config.
        jmsQueueProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(JMSExitCallConstants.DESTINATION_NAME, JMSExitCallConstants.DESTINATION_NAME));
        jmsQueueProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(JMSExitCallConstants.DESTINATION_TYPE, JMSExitCallConstants.DESTINATION_TYPE));
        jmsQueueProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(JMSExitCallConstants.VENDOR, JMSExitCallConstants.VENDOR));

        jmsTopicProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(JMSExitCallConstants.DESTINATION_NAME, JMSExitCallConstants.DESTINATION_NAME));
        jmsTopicProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(JMSExitCallConstants.DESTINATION_TYPE, JMSExitCallConstants.DESTINATION_TYPE));

        jmsAltProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(JMSExitCallConstants.HOST, JMSExitCallConstants.HOST));
        jmsAltProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(JMSExitCallConstants.DESTINATION_NAME, JMSExitCallConstants.DESTINATION_NAME));
        jmsAltProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(JMSExitCallConstants.DESTINATION_TYPE, JMSExitCallConstants.DESTINATION_TYPE));
        jmsAltProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(JMSExitCallConstants.VENDOR, JMSExitCallConstants.VENDOR));

        //generic
        genericProps.put(xorDecode(toXorChars("")), xorDecode(toXorChars("")));
        // genericProps is passed to cassandraBackend and is also reachable as eProps.
        genericProps.put(xorDecode(toXorChars("")), xorDecode(toXorChars("")));
        genericProps.put(xorDecode(toXorChars("")), xorDecode(toXorChars("")));
        genericProps.put(xorDecode(toXorChars("")), xorDecode(toXorChars("")));
        genericProps.put(xorDecode(toXorChars("")), xorDecode(toXorChars("")));
        genericProps.put(xorDecode(toXorChars("")), xorDecode(toXorChars("")));
        genericProps.put(xorDecode(toXorChars("")), xorDecode(toXorChars("")));

        //secondary
        secondaryProps.put(xorDecode(toXorChars("")), xorDecode(toXorChars("")));

        // jmsProps feeds jmsBackend, which getDefault() returns.
        jmsProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(JMSExitCallConstants.DESTINATION_NAME, JMSExitCallConstants.DESTINATION_NAME));
        jmsProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(JMSExitCallConstants.DESTINATION_TYPE, JMSExitCallConstants.DESTINATION_TYPE));
        jmsProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(JMSExitCallConstants.HOST, JMSExitCallConstants.HOST));
        jmsProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(JMSExitCallConstants.PORT, JMSExitCallConstants.PORT));
        jmsProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(JMSExitCallConstants.MAJOR_VERSION, JMSExitCallConstants.MAJOR_VERSION));
        jmsProps.put(xorDecode(toXorChars("")), EnumUtils.enumName(JMSExitCallConstants.VENDOR, JMSExitCallConstants.VENDOR));

        // Only the values are lowercased, using the default locale; the keys are stored as
        // produced.
        rabbitMqAltProps.put(xorDecode(toXorChars("")), xorDecode(toXorChars("")).toLowerCase());
        rabbitMqAltProps.put(xorDecode(toXorChars("")), xorDecode(toXorChars("")).toLowerCase());
        rabbitMqAltProps.put(xorDecode(toXorChars("")), xorDecode(toXorChars("")).toLowerCase());
        rabbitMqAltProps.put(xorDecode(toXorChars("")), xorDecode(toXorChars("")).toLowerCase());

        webSocketProps.put(xorDecode(toXorChars("")), xorDecode(toXorChars("")).toLowerCase());

        // fixedValueProps feeds fixedValueBackend (returned by getDefaultBackend()), and
        // extraFixedValueProps feeds extraFixedValueBackend.
        fixedValueProps.put(xorDecode(toXorChars("")), xorDecode(toXorChars("")));
        fixedValueProps.put(xorDecode(toXorChars("")), xorDecode(toXorChars("")));
        fixedValueProps.put(xorDecode(toXorChars("")), xorDecode(toXorChars("")));

        extraFixedValueProps.put(xorDecode(toXorChars("")), xorDecode(toXorChars("")));
        extraFixedValueProps.put(xorDecode(toXorChars("")), xorDecode(toXorChars("")));
        extraFixedValueProps.put(xorDecode(toXorChars("")), xorDecode(toXorChars("")));
        extraFixedValueProps.put(xorDecode(toXorChars("")), xorDecode(toXorChars("")));

    }

    /**
     * These are read from the config once, in the constructor. All are final except priority,
     * which a(int) can change later.
     */
    private final boolean discoveryEnabled;
    private final boolean correlationEnabled;
    private final boolean supportsCorrelation;
    private int priority;
    private final String exitPointType;
    private final String name;
    private final BackendDiscoveryCondition[] discoveryConditions;
    /**
     * identityNames, identityValues, identityMatches and identityAdapters are parallel arrays
     * indexed by position in the options last passed to a(). They are null until a() runs, and an
     * index stays null when that option was skipped or unmatched.
     */
    private String[] identityNames;
    private String[] identityValues;
    private StringMatch[] identityMatches;
    private final BackendIdentityOption[] identityOptions;
    /**
     * Set to true by a() when any option has a discovery condition. a() never sets it back to
     * false; only a(boolean) does.
     */
    private boolean matched = false;
    private BackendNamingStrategy[] identityAdapters;
    private final BackendDiscoveryConfig config;

    /**
     * Reads config straight away, so a null config throws NullPointerException here. The
     * constructor does not call a(), so the identity arrays stay null until a caller does.
     */
    public BackendDefinition(BackendDiscoveryConfig config) {
        this.config = config;
        this.name = config.getName();
        this.discoveryEnabled = config.isDiscoveryEnabled();
        this.correlationEnabled = config.isCorrelationEnabled();
        this.supportsCorrelation = config.isSupportsCorrelation();
        this.priority = config.getPriority();
        this.exitPointType = config.getExitPointType();
        this.discoveryConditions = config.getDiscoveryConditions();
        this.identityOptions = config.getIdentityOptions();
    }

    /**
     * Rebuilds the identity arrays for the given options, in order, resolving each option against
     * the config's identity options and discovery conditions.
     */
    public void a(BackendIdentityOption[] options, Map<String, String> props) {

        // Fresh arrays are allocated on every call, so results from an earlier call are discarded
        // rather than merged.
        this.identityNames = new String[options.length];
        this.identityAdapters = new BackendNamingStrategy[options.length];
        this.identityValues = new String[options.length];
        this.identityMatches = new StringMatch[options.length];

        for (int index = 0; index < options.length; index++) {
            BackendIdentityOption activityOption = options[index];

            // A null slot leaves all four arrays null at that index. For example, with options {x,
            // null, z}, identityNames becomes {x's name, null, z's name}.
            if (activityOption == null) {
                logger.warn(messages[6]);
                continue;
            }

            boolean foundIdentity = false;
            // The lookup reads the config's options again on each call, not the options parameter.
            // The parameter only decides which names are resolved and in which order.
            BackendIdentityOption[] identityOptions = config.getIdentityOptions();

            if (identityOptions != null && identityOptions.length > 0) {
                for (BackendIdentityOption option : identityOptions) {
                    // If an option's getName() returns null, this equals call throws
                    // NullPointerException.
                    if (activityOption.getName().equals(option.getName())) {
                        foundIdentity = true;

                        // The strategy comes from the config's matching option, not from the
                        // passed option, so its settings decide how the adapter is built.
                        BackendNamingStrategy naming = BackendNamingFactory.createBackendNaming(option);
                        this.identityAdapters[index] = naming;

                        this.identityNames[index] = option.getName();

                        // The props key is the option name. A missing key leaves
                        // identityValues[index] null, while the name and adapter are still set.
                        Object val = props.get(option.getName());
                        if (val != null) {
                            this.identityValues[index] = (String) val;
                        }
                        // Because of the break, the first config option with a given name wins and
                        // any later duplicates are ignored.
                        break;
                    }
                }

                // This info message is logged only when the config has at least one identity
                // option. With a null or empty list, the lookup is skipped silently.
                if (!foundIdentity) {
                    logger.info(messages[5]);
                }
            }

            // Conditions are resolved separately from the identity lookup above, so an option can
            // receive a match even when no adapter was found for it.
            if (config.getDiscoveryConditions() != null) {
                for (BackendDiscoveryCondition condition : config.getDiscoveryConditions()) {
                    if (activityOption.getName().equals(condition.getIdentityName())) {
                        StringMatch stringMatch = condition.getMatch();
                        if (activityOption.getName().equals(condition.getIdentityName())) {
                            this.identityMatches[index] = stringMatch;
                            // Only the first condition naming this option is stored. Any such
                            // condition turns matched on, and it stays on for later options and
                            // later calls.
                            matched = true;
                            break;
                        }
                    }
                }
            }

        }
    }

    /**
     * True only for a strictly positive priority. For example, 0 or -1 gives false and 1 gives
     * true.
     */
    public boolean a() {
        return priority > 0;
    }

    @Override
    public String toString() {
        // The flag is read once. When it is nonzero, each loop below appends only its first
        // element.
        int flag = BackendNamingFactory.controlFlag;

        StringBuffer buf = new StringBuffer();
        // Fragments from the message table surround the name and priority. The loops below
        // separate each option and condition with messages[0].
        buf.append(messages[4] + this.c() + messages[2] + this.d() + messages[3]);
        // y() and f() return the arrays taken from the config, and a for-each over a null array
        // throws NullPointerException.
        for (BackendIdentityOption option : this.y()) {
            buf.append(option.toString() + messages[0]);
            if (flag != 0) {
                AFastMethodInterceptor.toggleFlag = !AFastMethodInterceptor.toggleFlag;
                break;
            }
        }
        buf.append(messages[1]);
        for (BackendDiscoveryCondition bdc : this.f()) {
            buf.append(bdc.toString() + messages[0]);
            if (flag != 0) break;
        }

        return buf.toString();
    }

    /**
     * b() and C() both return the same matched field.
     */
    public boolean b() {
        return matched;
    }

    public String c() {
        return name;
    }

    public int d() {
        return priority;
    }

    /**
     * Defaults are shared instances, so changing the priority on one returned by a static accessor
     * changes it for every holder.
     */
    public void a(int priority) {
        this.priority = priority;
    }

    public boolean e() {
        return discoveryEnabled;
    }

    /**
     * Returns the conditions captured in the constructor; a() instead reads the config again each
     * time.
     */
    public BackendDiscoveryCondition[] f() {
        return discoveryConditions;
    }

    public boolean g() {
        return correlationEnabled;
    }

    /**
     * These accessors return the shared instances created during class initialization. Before
     * those fields are assigned, they would return null.
     */
    public static BackendDefinition h() {
        return webServiceBackend;
    }

    public static BackendDefinition i() {
        return webServiceSoapBackend;
    }

    public static BackendDefinition j() {
        return jmsAltBackend;
    }

    public static BackendDefinition k() {
        return httpAltBackend;
    }

    public static BackendDefinition l() {
        return cassandraBackend;
    }

    public static BackendDefinition m() {
        return secondaryBackend;
    }

    public static BackendDefinition n() {
        return jdbcBackend;
    }

    public static BackendDefinition o() {
        return webServiceAltBackend;
    }

    public static BackendDefinition p() {
        return httpBackend;
    }

    public static BackendDefinition q() {
        return rmiBackend;
    }

    public static BackendDefinition r() {
        return fixedValueBackend;
    }

    public static BackendDefinition s() {
        return extraFixedValueBackend;
    }

    public static BackendDefinition t() {
        return jmsQueueBackend;
    }

    public static BackendDefinition u() {
        return jmsTopicBackend;
    }

    public static BackendDefinition v() {
        return jmsBackend;
    }

    public static BackendDefinition w() {
        return rabbitMqAltBackend;
    }

    public static BackendDefinition x() {
        return webSocketBackend;
    }

    /**
     * Returns the options captured from the config at construction, not the options last passed to
     * a().
     */
    public BackendIdentityOption[] y() {
        return identityOptions;
    }

    /**
     * Replaces the matches array without touching matched or the other arrays, so its length may
     * differ from identityNames afterwards.
     */
    public void a(StringMatch[] identityMatches) {
        this.identityMatches = identityMatches;
    }

    public void a(boolean bool) {
        this.matched = bool;
    }

    public String[] z() {
        return identityNames;
    }

    public String[] A() {
        return identityValues;
    }

    public StringMatch[] B() {
        return identityMatches;
    }

    public boolean C() {
        return matched;
    }

    public BackendNamingStrategy[] D() {
        return identityAdapters;
    }

    public BackendDiscoveryConfig E() {
        return config;
    }

    /**
     * applyOptions, bindIdentityOptions and setDefaults all call a() directly with no null check,
     * so a null options array throws NullPointerException at options.length.
     */
    public void applyOptions(BackendIdentityOption[] options, Map<String, String> props) {
        a(options, props);
    }

    public void bindIdentityOptions(BackendIdentityOption[] options, Map<String, String> props) {
        a(options, props);
    }

    public void setDefaults(BackendIdentityOption[] options, Map<String, String> props) {
        a(options, props);
    }

    public String getName() {
        return c();
    }

    public boolean isDiscoveryEnabled() {
        return e();
    }

    public BackendDiscoveryCondition[] getDiscoveryConditions() {
        return f();
    }

    public BackendIdentityOption[] getIdentityOptions() {
        return y();
    }

    public String[] getIdentityValues() {
        return A();
    }

    public StringMatch[] getIdentityMatches() {
        return B();
    }

    public boolean isMatched() {
        return C();
    }

    /**
     * Reads the same matched field as isMatched(); both report whether any discovery condition was
     * bound.
     */
    public boolean isMatchRequired() {
        return b();
    }

    public BackendNamingStrategy[] getIdentityAdapters() {
        return D();
    }

    /**
     * Returns 0 when config is null, otherwise the config's id.
     */
    public long getRuleId() {
        return config != null ? config.getId() : 0L;
    }

    /**
     * Based on the config's options captured at construction. For example, a config with an empty
     * option array yields true even after a() has bound options.
     */
    public boolean isNameOnly() {
        return identityOptions == null || identityOptions.length == 0;
    }

    /**
     * Returns an empty array before a() has run, so callers can iterate without a null check.
     */
    public String[] getPropertyNames() {
        return identityNames != null ? identityNames : new String[0];
    }

    /**
     * Falls back to the config's own options when options is null, and does nothing when both are
     * null. This avoids the NullPointerException that a() would throw on a null array.
     */
    public void applyIdentity(BackendIdentityOption[] options, Map<String, String> props) {
        BackendIdentityOption[] applied = options != null ? options : identityOptions;
        if (applied != null) {
            a(applied, props);
        }
    }

    /**
     * Returns jmsBackend, the instance built from jmsExtendedDiscoveryConfig.
     */
    public static BackendDefinition getDefault() {
        return v();
    }

    /**
     * Returns fixedValueBackend.
     */
    public static BackendDefinition getDefaultBackend() {
        return r();
    }

    public static BackendDefinition getWebServiceBackend() {
        return h();
    }

    public static BackendDefinition getJdbcBackend() {
        return n();
    }

    public static BackendDefinition getHttpBackend() {
        return p();
    }

    /**
     * Returns cassandraBackend, whose props map is genericProps.
     */
    public static BackendDefinition getEBackend() {
        return l();
    }

    /**
     * getPBackend() and getInstance() both return the same rabbitMqAltBackend instance.
     */
    public static BackendDefinition getPBackend() {
        return w();
    }

    public static BackendDefinition getInstance() {
        return w();
    }

    public static BackendDefinition getQBackend() {
        return x();
    }

    /**
     * Static fields and blocks initialize in textual order. These instances are created after the
     * first static block, so all property maps are filled, and before the second block, which
     * binds their options.
     */
    private static BackendDefinition webServiceBackend =
            new BackendDefinition(BackendDiscoveryDefaults.webServiceDiscoveryConfig);
    private static BackendDefinition jdbcBackend =
            new BackendDefinition(BackendDiscoveryDefaults.jdbcDiscoveryConfig);
    private static BackendDefinition httpBackend =
            new BackendDefinition(BackendDiscoveryDefaults.httpDiscoveryConfig);
    private static BackendDefinition rmiBackend =
            new BackendDefinition(BackendDiscoveryDefaults.rmiDiscoveryConfig);
    private static BackendDefinition fixedValueBackend =
            new BackendDefinition(BackendDiscoveryDefaults.fixedValueDiscoveryConfig);
    private static BackendDefinition extraFixedValueBackend =
            new BackendDefinition(BackendDiscoveryDefaults.extraFixedValueDiscoveryConfig);
    /**
     * jmsQueueBackend and jmsTopicBackend are built from the same config object. They differ only
     * in the identity options and props passed to a() in the block below.
     */
    private static BackendDefinition jmsQueueBackend =
            new BackendDefinition(BackendDiscoveryDefaults.jmsDiscoveryConfig);
    private static BackendDefinition jmsTopicBackend =
            new BackendDefinition(BackendDiscoveryDefaults.jmsDiscoveryConfig);
    private static BackendDefinition jmsBackend =
            new BackendDefinition(BackendDiscoveryDefaults.jmsExtendedDiscoveryConfig);
    private static BackendDefinition httpAltBackend =
            new BackendDefinition(BackendDiscoveryDefaults.httpAltDiscoveryConfig);
    private static BackendDefinition webServiceSoapBackend =
            new BackendDefinition(BackendDiscoveryDefaults.webServiceAltDiscoveryConfig);
    private static BackendDefinition jmsAltBackend =
            new BackendDefinition(BackendDiscoveryDefaults.jmsAltDiscoveryConfig);
    private static BackendDefinition cassandraBackend =
            new BackendDefinition(BackendDiscoveryDefaults.cassandraDiscoveryConfig);
    private static BackendDefinition secondaryBackend =
            new BackendDefinition(BackendDiscoveryDefaults.mqDiscoveryConfig);
    private static BackendDefinition webServiceAltBackend =
            new BackendDefinition(BackendDiscoveryDefaults.webServiceSecondaryDiscoveryConfig);
    private static BackendDefinition rabbitMqAltBackend =
            new BackendDefinition(BackendDiscoveryDefaults.rabbitMqAltDiscoveryConfig);
    private static BackendDefinition webSocketBackend =
            new BackendDefinition(BackendDiscoveryDefaults.webSocketDiscoveryConfig);

    /**
     * This table must be built before the next static block: a() reads entries 5 and 6 from it,
     * and toString() reads entries 0 to 4. If it were declared after that block, it would still be
     * null there, and the first warn or info call in a() would throw NullPointerException during
     * class initialization.
     */
    private static final String[] messages = new String[]{
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
    };

    static {
        // Binds each default to its identity options and props map. httpAltBackend reuses
        // httpProps here, and every call shares the logger and messages initialized above.
        jdbcBackend.a(BackendDiscoveryDefaults.jdbcIdentityOptions, jdbcProps);
        webServiceAltBackend.a(BackendDiscoveryDefaults.webServiceSecondaryIdentityOptions, webServiceAltProps);
        httpBackend.a(BackendDiscoveryDefaults.httpIdentityOptions, httpProps);
        rmiBackend.a(BackendDiscoveryDefaults.rmiIdentityOptions, rmiProps);
        webServiceBackend.a(BackendDiscoveryDefaults.webServiceIdentityOptions, webServiceIdentityProps);
        webServiceSoapBackend.a(BackendDiscoveryDefaults.webServiceAltIdentityOptions, webServiceDiscoveryProps);
        jmsQueueBackend.a(BackendDiscoveryDefaults.jmsIdentityOptions, jmsQueueProps);
        jmsTopicBackend.a(BackendDiscoveryDefaults.customIdentityOptions, jmsTopicProps);
        httpAltBackend.a(BackendDiscoveryDefaults.httpAltIdentityOptions, httpProps);
        jmsAltBackend.a(BackendDiscoveryDefaults.jmsAltIdentityOptions, jmsAltProps);
        cassandraBackend.a(BackendDiscoveryDefaults.cassandraIdentityOptions, genericProps);
        secondaryBackend.a(BackendDiscoveryDefaults.mqIdentityOptions, secondaryProps);
        jmsBackend.a(BackendDiscoveryDefaults.jmsExtendedIdentityOptions, jmsProps);
        fixedValueBackend.a(BackendDiscoveryDefaults.fixedValueIdentityOptions, fixedValueProps);
        extraFixedValueBackend.a(BackendDiscoveryDefaults.extraFixedValueIdentityOptions, extraFixedValueProps);
        rabbitMqAltBackend.a(BackendDiscoveryDefaults.rabbitMqAltIdentityOptions, rabbitMqAltProps);
        webSocketBackend.a(BackendDiscoveryDefaults.webSocketIdentityOptions, webSocketProps);
    }

    /**
     * Converts the literal into a char array for xorDecode. String.toCharArray returns a new
     * array, so the in-place changes in xorDecode do not affect the literal.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        // strings shorter than two characters get an extra XOR with 0x70
        if (chars.length == 1) {
            // For a one-character input, this XOR and the index-0 key in xorDecode combine: 112 ^
            // 5 = 117, so the single character is XORed with 117 overall.
            chars[0] = (char) (chars[0] ^ 112);
        }
        return chars;
    }

    private static String xorDecode(char[] chars) {
        int j = chars.length;
        // Each character is XORed in place with a key chosen by its index modulo 5, cycling
        // through 5, 70, 94, 100 and 112. For example, index 7 gives 7 % 5 = 2 and key 94.
        // Applying the same XOR again restores the input.
        for (int i = 0; j > i; i++) {
            char c = chars[i];
            int bit;
            switch (i % 5) {
                case 0:
                    bit = 5;
                    break;
                case 1:
                    bit = 70;
                    break;
                case 2:
                    bit = 94;
                    break;
                case 3:
                    bit = 100;
                    break;
                default:
                    bit = 112;
            }
            chars[i] = (char) (c ^ bit);
        }
        // Interning means equal results share one String instance.
        return new String(chars).intern();
    }
}
