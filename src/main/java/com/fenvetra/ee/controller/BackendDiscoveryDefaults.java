/*
 * Builds a fixed catalogue of backend discovery rules when the class is initialized. String
 * constants come from decodeString(toXorChars(...)) and are stored in encodedStrings. They then
 * serve as names for BackendIdentityOption arrays grouped by exit type, and those arrays feed
 * BackendDiscoveryConfig instances tagged with a TransactionExitPointType. Java runs static
 * initializers in textual order, so encodedStrings must stay above every field that indexes it,
 * and each option array must stay above the configs and aliases that use it. The getters return
 * groups of new configs filled by deepCopy from the static templates, and the first two getters
 * also read and flip two static flags.
 */
package com.fenvetra.ee.controller;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.EnumUtils;

/**
 * Holder class for the built-in/default backend discovery rules
 *
 */
public class BackendDiscoveryDefaults {
    // string constants, decoded at class initialization; must be initialized before everything below
    private static final String[] encodedStrings = new String[]{
            // index 0
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            // index 8
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            // index 16
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            // index 24
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            // index 32
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            // index 40
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            // index 48
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            // index 56
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars(""))
    };

    /**
     * A single name/value pair built from encodedStrings[10] and [34]. This same array instance is
     * passed as the property list to almost every identity option below; only the HTTP option at
     * index 22 builds its own lists.
     */
    public static final NameValuePair[] defaultProperties = new NameValuePair[]{new NameValuePair(encodedStrings[10], encodedStrings[34])};

    /**
     * MQ options: the JMS set (indexes 6, 21 and 19) with indexes 2 and 37 placed between 21 and
     * 19. Every entry uses the three-argument constructor, so none passes the extra false
     * argument.
     */
    public static final BackendIdentityOption[] mqIdentityOptions = new BackendIdentityOption[]{
            // exitType = MQ

            new BackendIdentityOption(encodedStrings[6], defaultProperties, null),

            new BackendIdentityOption(encodedStrings[21], defaultProperties, null),

            new BackendIdentityOption(encodedStrings[2], defaultProperties, null),
            new BackendIdentityOption(encodedStrings[37], defaultProperties, null),

            new BackendIdentityOption(encodedStrings[24], defaultProperties, null),

            new BackendIdentityOption(encodedStrings[19], defaultProperties, null),
    };

    /**
     * JMS options, in this order: 6, 21, 19. customIdentityOptions is the first two of these, and
     * mqIdentityOptions adds 2 and 37.
     */
    public static final BackendIdentityOption[] jmsIdentityOptions = new BackendIdentityOption[]{
            // exitType = JMS

            new BackendIdentityOption(encodedStrings[6], defaultProperties, null),

            new BackendIdentityOption(encodedStrings[21], defaultProperties, null),

            new BackendIdentityOption(encodedStrings[19], defaultProperties, null),
    };

    /**
     * Fixed-value options holding the first two JMS names (6 and 21). customDiscoveryConfig uses
     * this array, as does its alias fixedValueIdentityOptions.
     */
    public static final BackendIdentityOption[] customIdentityOptions = new BackendIdentityOption[]{
            // exitType = CUSTOM

            new BackendIdentityOption(encodedStrings[6], defaultProperties, null),

            new BackendIdentityOption(encodedStrings[21], defaultProperties, null),
    };

    /**
     * Differs from jmsIdentityOptions in three ways: it starts with index 2, and it passes false
     * as the fourth argument on 2, 21 and 19. Only 6 uses the three-argument form here.
     */
    public static final BackendIdentityOption[] jmsAltIdentityOptions = new BackendIdentityOption[]{
            new BackendIdentityOption(encodedStrings[2], defaultProperties, null,
                    false),
            new BackendIdentityOption(encodedStrings[6], defaultProperties, null),

            new BackendIdentityOption(encodedStrings[21], defaultProperties, null, false),
            new BackendIdentityOption(encodedStrings[19], defaultProperties, null, false),
    };

    /**
     * Web-service options. Only the first (13) uses the three-argument form, and the remaining
     * four pass false. webServiceDiscoveryIdentityOptions and webServiceSecondaryIdentityOptions
     * alias this same array.
     */
    public static final BackendIdentityOption[] webServiceIdentityOptions = new BackendIdentityOption[]{
            // exitType = WS

            new BackendIdentityOption(encodedStrings[13], defaultProperties, null),
            new BackendIdentityOption(encodedStrings[22], defaultProperties, null, false),
            new BackendIdentityOption(encodedStrings[59], defaultProperties, null, false),

            new BackendIdentityOption(encodedStrings[55], defaultProperties, null, false),
            new BackendIdentityOption(encodedStrings[19], defaultProperties, null, false),
    };

    /**
     * Differs from webServiceIdentityOptions in three ways. It flips which entry omits the false
     * argument (22 instead of 13), and it drops index 19, leaving four entries.
     */
    public static final BackendIdentityOption[] webServiceAltIdentityOptions = new BackendIdentityOption[]{
            // exitType = WS
            new BackendIdentityOption(encodedStrings[13], defaultProperties, null,
                    false),
            new BackendIdentityOption(encodedStrings[22], defaultProperties, null),
            new BackendIdentityOption(encodedStrings[59], defaultProperties, null, false),
            new BackendIdentityOption(encodedStrings[55], defaultProperties, null, false),
    };

    /**
     * RMI uses a single option, index 22, which is also the first entry for JDBC and the one
     * carrying custom properties in the HTTP sets.
     */
    public static final BackendIdentityOption[] rmiIdentityOptions = new BackendIdentityOption[]{
            // exitType = RMI

            new BackendIdentityOption(encodedStrings[22], defaultProperties, null),
    };

    /**
     * The third entry is the only option built with its own property lists and a non-null third
     * argument instead of defaultProperties and null. The first list has three pairs; its first
     * value is Boolean.TRUE.toString(), which gives "true". The second list has two pairs.
     */
    public static final BackendIdentityOption[] httpIdentityOptions = {
            // exitType = HTTP

            new BackendIdentityOption(encodedStrings[2], defaultProperties, null),

            new BackendIdentityOption(encodedStrings[37], defaultProperties,
                    null),
            new BackendIdentityOption(encodedStrings[22], new NameValuePair[]{
                    new NameValuePair(encodedStrings[54],
                            Boolean.TRUE.toString()),
                    new NameValuePair(encodedStrings[49], ""),
                    new NameValuePair(encodedStrings[57], "")},
                    new NameValuePair[]{
                            new NameValuePair(encodedStrings[48],
                                    encodedStrings[62]),
                            new NameValuePair(encodedStrings[18], "")},
                    false),

            new BackendIdentityOption(encodedStrings[5], defaultProperties, null, false),
    };

    /**
     * Alternate fixed-value options (30 and 4). Unlike customIdentityOptions, they share no names
     * with the JMS set; index 4 passes false.
     */
    public static final BackendIdentityOption[] customAltIdentityOptions = new BackendIdentityOption[]{
            new BackendIdentityOption(encodedStrings[30], defaultProperties,
                    null),
            new BackendIdentityOption(encodedStrings[4], defaultProperties, null, false),
    };

    /**
     * Holds the same entries, in the same order and with the same flags, as httpIdentityOptions.
     * It is a separate array with separate option and pair instances, so changing one does not
     * change the other.
     */
    public static final BackendIdentityOption[] httpAltIdentityOptions = {
            // exitType = HTTP

            new BackendIdentityOption(encodedStrings[2], defaultProperties,
                    null),

            new BackendIdentityOption(encodedStrings[37], defaultProperties,
                    null),
            new BackendIdentityOption(encodedStrings[22], new NameValuePair[]{
                    new NameValuePair(encodedStrings[54],
                            Boolean.TRUE.toString()),
                    new NameValuePair(encodedStrings[49], ""),
                    new NameValuePair(encodedStrings[57], "")},
                    new NameValuePair[]{
                            new NameValuePair(encodedStrings[48],
                                    encodedStrings[62]),
                            new NameValuePair(encodedStrings[18], "")}, false),

            new BackendIdentityOption(encodedStrings[5], defaultProperties, null, false),
    };

    /**
     * JDBC options, in order 22, 2, 37, 40, 4, 19. All use the three-argument form;
     * dbIdentityOptions repeats these names but passes false on 22 and 4.
     */
    public static final BackendIdentityOption[] jdbcIdentityOptions = new BackendIdentityOption[]{
            // exitType = JDBC
            new BackendIdentityOption(encodedStrings[22], defaultProperties, null),

            new BackendIdentityOption(encodedStrings[2], defaultProperties, null),
            new BackendIdentityOption(encodedStrings[37], defaultProperties, null),

            new BackendIdentityOption(encodedStrings[40], defaultProperties, null),

            new BackendIdentityOption(encodedStrings[4], defaultProperties, null),

            new BackendIdentityOption(encodedStrings[19], defaultProperties, null),
    };

    /**
     * Thrift options: 2, 37, 63. cassandraIdentityOptions is this list plus index 53.
     */
    public static final BackendIdentityOption[] thriftIdentityOptions = new BackendIdentityOption[]{
            // exitType = THRIFT
            new BackendIdentityOption(encodedStrings[2], defaultProperties, null),
            new BackendIdentityOption(encodedStrings[37], defaultProperties, null),

            new BackendIdentityOption(encodedStrings[63], defaultProperties, null),
    };

    /**
     * Same first three names as Thrift, followed by index 53.
     */
    public static final BackendIdentityOption[] cassandraIdentityOptions = new BackendIdentityOption[]{
            // exitType = CASSANDRA
            new BackendIdentityOption(encodedStrings[2], defaultProperties, null),
            new BackendIdentityOption(encodedStrings[37], defaultProperties, null),

            new BackendIdentityOption(encodedStrings[63], defaultProperties, null),

            new BackendIdentityOption(encodedStrings[53], defaultProperties, null),
    };

    /**
     * ADO.NET options: 2 and 40 use the three-argument form, while 37, 19 and 46 pass false.
     */
    public static final BackendIdentityOption[] adoDotNetIdentityOptions = new BackendIdentityOption[]{
            // exitType = ADO.NET

            new BackendIdentityOption(encodedStrings[2], defaultProperties, null),

            new BackendIdentityOption(encodedStrings[37], defaultProperties,
                    null, false),

            new BackendIdentityOption(encodedStrings[40], defaultProperties,
                    null),

            new BackendIdentityOption(encodedStrings[19], defaultProperties, null, false),

            new BackendIdentityOption(encodedStrings[46], defaultProperties, null, false),
    };

    /**
     * WCF options. Only the first (52) omits the false argument; all six others pass it.
     */
    public static final BackendIdentityOption[] wcfIdentityOptions = new BackendIdentityOption[]{
            // exitType = WCF
            new BackendIdentityOption(encodedStrings[52], defaultProperties, null),

            new BackendIdentityOption(encodedStrings[41], defaultProperties, null, false),

            new BackendIdentityOption(encodedStrings[50], defaultProperties, null, false),

            new BackendIdentityOption(encodedStrings[22], defaultProperties, null, false),

            new BackendIdentityOption(encodedStrings[2], defaultProperties, null, false),
            new BackendIdentityOption(encodedStrings[37], defaultProperties, null, false),

            new BackendIdentityOption(encodedStrings[55], defaultProperties, null, false),
    };

    /**
     * Single option, index 22, the same name used for RMI.
     */
    public static final BackendIdentityOption[] dotNetRemotingIdentityOptions = new BackendIdentityOption[]{
            // exitType = DOTNETRemoting

            new BackendIdentityOption(encodedStrings[22], defaultProperties, null),
    };

    /**
     * A plain HTTP set. Index 22 here uses defaultProperties and null, not the custom lists that
     * httpIdentityOptions attaches to 22. It is shared by reference through the httpDiscovery,
     * httpCall and httpEndpoint aliases and by httpRemoteDiscoveryConfig.
     */
    public static final BackendIdentityOption[] genericHttpIdentityOptions = new BackendIdentityOption[]{
            new BackendIdentityOption(encodedStrings[2], defaultProperties, null),
            new BackendIdentityOption(encodedStrings[37], defaultProperties, null),
            new BackendIdentityOption(encodedStrings[22], defaultProperties, null, false),

            new BackendIdentityOption(encodedStrings[5], defaultProperties, null, false),
    };

    /**
     * sqlIdentityOptions with one extra leading entry, 22, which passes false.
     */
    public static final BackendIdentityOption[] dbIdentityOptions = new BackendIdentityOption[]{
            new BackendIdentityOption(encodedStrings[22], defaultProperties, null, false),
            new BackendIdentityOption(encodedStrings[2], defaultProperties, null),
            new BackendIdentityOption(encodedStrings[37], defaultProperties, null),

            new BackendIdentityOption(encodedStrings[40], defaultProperties, null),
            new BackendIdentityOption(encodedStrings[4], defaultProperties, null, false),
            new BackendIdentityOption(encodedStrings[19], defaultProperties, null),
    };

    /**
     * Shared by dbCallIdentityOptions, dbEndpointIdentityOptions and sqlDiscoveryConfig, so an
     * element replaced here shows up in all three configs' option source.
     */
    public static final BackendIdentityOption[] sqlIdentityOptions = new BackendIdentityOption[]{
            new BackendIdentityOption(encodedStrings[2], defaultProperties, null),
            new BackendIdentityOption(encodedStrings[37], defaultProperties, null),

            new BackendIdentityOption(encodedStrings[40], defaultProperties, null),
            new BackendIdentityOption(encodedStrings[4], defaultProperties, null, false),
            new BackendIdentityOption(encodedStrings[19], defaultProperties, null),
    };

    /**
     * Two options (1 and 19). The three cache alias fields below refer to this one array.
     */
    public static final BackendIdentityOption[] cacheIdentityOptions = {
            new BackendIdentityOption(encodedStrings[1], defaultProperties, null),
            new BackendIdentityOption(encodedStrings[19], defaultProperties, null),
    };

    /**
     * RabbitMQ options, where 43 and 8 pass false. rabbitMqAltIdentityOptions has the same names
     * with no false argument on any entry.
     */
    public static final BackendIdentityOption[] rabbitMqIdentityOptions = new BackendIdentityOption[]{
            new BackendIdentityOption(encodedStrings[2], defaultProperties, null),
            new BackendIdentityOption(encodedStrings[37], defaultProperties, null),

            new BackendIdentityOption(encodedStrings[43], defaultProperties, null, false),

            new BackendIdentityOption(encodedStrings[8], defaultProperties, null, false),
    };

    /**
     * These aliases copy the reference, not the array. Assigning a new element through any of them
     * changes the array seen by every other alias and by the configs built from it.
     */
    public static final BackendIdentityOption[] httpDiscoveryIdentityOptions = genericHttpIdentityOptions;
    public static final BackendIdentityOption[] dbDiscoveryIdentityOptions = dbIdentityOptions;
    public static final BackendIdentityOption[] cacheDiscoveryIdentityOptions = cacheIdentityOptions;
    public static final BackendIdentityOption[] webServiceDiscoveryIdentityOptions = webServiceIdentityOptions;
    public static final BackendIdentityOption[] rabbitMqDiscoveryIdentityOptions = rabbitMqIdentityOptions;

    /**
     * The call aliases point HTTP and cache at the same arrays as above, but DB at
     * sqlIdentityOptions rather than dbIdentityOptions.
     */
    public static final BackendIdentityOption[] httpCallIdentityOptions = genericHttpIdentityOptions;
    public static final BackendIdentityOption[] dbCallIdentityOptions = sqlIdentityOptions;
    public static final BackendIdentityOption[] cacheCallIdentityOptions = cacheIdentityOptions;

    /**
     * The endpoint aliases use the same three arrays as the call aliases.
     */
    public static final BackendIdentityOption[] httpEndpointIdentityOptions = genericHttpIdentityOptions;
    public static final BackendIdentityOption[] dbEndpointIdentityOptions = sqlIdentityOptions;
    public static final BackendIdentityOption[] cacheEndpointIdentityOptions = cacheIdentityOptions;

    /**
     * Same four names as rabbitMqIdentityOptions, each built with the three-argument form.
     * getCoreDiscoveryConfigs uses the config built from this array.
     */
    public static final BackendIdentityOption[] rabbitMqAltIdentityOptions = new BackendIdentityOption[]{
            new BackendIdentityOption(encodedStrings[2], defaultProperties, null),
            new BackendIdentityOption(encodedStrings[37], defaultProperties, null),

            new BackendIdentityOption(encodedStrings[43], defaultProperties, null),

            new BackendIdentityOption(encodedStrings[8], defaultProperties, null),
    };

    /**
     * WebSocket uses one option, index 60.
     */
    public static final BackendIdentityOption[] webSocketIdentityOptions = new BackendIdentityOption[]{
            new BackendIdentityOption(encodedStrings[60], defaultProperties, null),
    };

    /**
     * Each config gets a name from encodedStrings, the exit type produced by EnumUtils.enumName,
     * an option array and three booleans. JDBC, DB, cache, ADO.NET and WebSocket pass true, false,
     * false; every other config passes true, true, true.
     */
    public static final BackendDiscoveryConfig jdbcDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[23],
            EnumUtils.enumName(TransactionExitPointType.JDBC, TransactionExitPointType.JDBC), jdbcIdentityOptions, true, false, false);

    /**
     * Shares its name (index 44) with httpRemoteDiscoveryConfig. The two differ only in their
     * option arrays: this one uses httpIdentityOptions, with custom properties on 22.
     */
    public static final BackendDiscoveryConfig httpDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[44],
            EnumUtils.enumName(TransactionExitPointType.HTTP, TransactionExitPointType.HTTP), httpIdentityOptions, true, true, true);

    /**
     * Returned only by getSqlAndRemoteDiscoveryConfigs, paired with sqlDiscoveryConfig.
     */
    public static final BackendDiscoveryConfig httpRemoteDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[44],
            EnumUtils.enumName(TransactionExitPointType.HTTP, TransactionExitPointType.HTTP), genericHttpIdentityOptions, true, true, true);

    public static final BackendDiscoveryConfig rmiDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[27],
            EnumUtils.enumName(TransactionExitPointType.RMI, TransactionExitPointType.RMI), rmiIdentityOptions, true, true, true);

    public static final BackendDiscoveryConfig webServiceDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[15],
            EnumUtils.enumName(TransactionExitPointType.WEB_SERVICE, TransactionExitPointType.WEB_SERVICE), webServiceIdentityOptions,
            true, true, true);

    /**
     * Uses the overload with an extra string argument between the exit type and the options. That
     * argument is encodedStrings[3], which is also the key of the third entry put into
     * exitPointLabels.
     */
    public static final BackendDiscoveryConfig customDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[29],
            EnumUtils.enumName(TransactionExitPointType.CUSTOM, TransactionExitPointType.CUSTOM), encodedStrings[3],
            customIdentityOptions, true, true, true);

    public static final BackendDiscoveryConfig jmsDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[32],
            EnumUtils.enumName(TransactionExitPointType.JMS, TransactionExitPointType.JMS), jmsIdentityOptions, true, true, true);

    public static final BackendDiscoveryConfig mqDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[14],
            EnumUtils.enumName(TransactionExitPointType.MQ, TransactionExitPointType.MQ), mqIdentityOptions, true, true, true);

    public static final BackendDiscoveryConfig cassandraDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[47],
            EnumUtils.enumName(TransactionExitPointType.CASSANDRA, TransactionExitPointType.CASSANDRA), cassandraIdentityOptions, true, true,
            true);

    public static final BackendDiscoveryConfig thriftDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[39],
            EnumUtils.enumName(TransactionExitPointType.THRIFT, TransactionExitPointType.THRIFT), thriftIdentityOptions, true, true, true);

    /**
     * Same exit type as httpDiscoveryConfig, but a different name (17) and the separate
     * httpAltIdentityOptions array.
     */
    public static final BackendDiscoveryConfig httpAltDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[17],
            EnumUtils.enumName(TransactionExitPointType.HTTP, TransactionExitPointType.HTTP), httpAltIdentityOptions, true, true, true);

    public static final BackendDiscoveryConfig adoDotNetDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[51],
            EnumUtils.enumName(TransactionExitPointType.ADODOTNET, TransactionExitPointType.ADODOTNET), adoDotNetIdentityOptions, true, false, false);

    public static final BackendDiscoveryConfig webServiceAltDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[9],
            EnumUtils.enumName(TransactionExitPointType.WEB_SERVICE, TransactionExitPointType.WEB_SERVICE), webServiceAltIdentityOptions,
            true, true, true);

    public static final BackendDiscoveryConfig jmsAltDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[16],
            EnumUtils.enumName(TransactionExitPointType.JMS, TransactionExitPointType.JMS), jmsAltIdentityOptions, true, true, true);

    public static final BackendDiscoveryConfig wcfDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[61],
            EnumUtils.enumName(TransactionExitPointType.WCF, TransactionExitPointType.WCF), wcfIdentityOptions, true, true, true);

    public static final BackendDiscoveryConfig dotNetRemotingDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[26],
            EnumUtils.enumName(TransactionExitPointType.DOTNETRemoting, TransactionExitPointType.DOTNETRemoting), dotNetRemotingIdentityOptions, true, true, true);

    /**
     * Uses genericHttpIdentityOptions through its alias, yet getDbAndCacheDiscoveryConfigs returns
     * it alongside the DB and cache configs.
     */
    public static final BackendDiscoveryConfig httpCoreDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[45],
            EnumUtils.enumName(TransactionExitPointType.HTTP, TransactionExitPointType.HTTP), httpDiscoveryIdentityOptions, true, true, true);

    public static final BackendDiscoveryConfig dbDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[35],
            EnumUtils.enumName(TransactionExitPointType.DB, TransactionExitPointType.DB), dbDiscoveryIdentityOptions, true, false, false);

    public static final BackendDiscoveryConfig cacheDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[31],
            EnumUtils.enumName(TransactionExitPointType.CACHE, TransactionExitPointType.CACHE), cacheDiscoveryIdentityOptions, true, false, false);

    /**
     * The third web-service config, built from the same array as webServiceDiscoveryConfig but
     * under name 56 instead of 15.
     */
    public static final BackendDiscoveryConfig webServiceThirdDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[56],
            EnumUtils.enumName(TransactionExitPointType.WEB_SERVICE, TransactionExitPointType.WEB_SERVICE), webServiceDiscoveryIdentityOptions,
            true, true, true);
    /**
     * Built on rabbitMqIdentityOptions, whose 43 and 8 pass false. getCoreDiscoveryConfigs uses
     * rabbitMqAltDiscoveryConfig instead.
     */
    public static final BackendDiscoveryConfig rabbitMqDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[38],
            EnumUtils.enumName(TransactionExitPointType.RABBITMQ, TransactionExitPointType.RABBITMQ), rabbitMqDiscoveryIdentityOptions, true, true, true);

    /**
     * The call configs reuse the HTTP, SQL and cache arrays through the call aliases, each under
     * its own name.
     */
    public static final BackendDiscoveryConfig httpCallDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[12],
            EnumUtils.enumName(TransactionExitPointType.HTTP, TransactionExitPointType.HTTP), httpCallIdentityOptions, true, true, true);

    public static final BackendDiscoveryConfig dbCallDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[7],
            EnumUtils.enumName(TransactionExitPointType.DB, TransactionExitPointType.DB), dbCallIdentityOptions, true, false, false);

    public static final BackendDiscoveryConfig cacheCallDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[42],
            EnumUtils.enumName(TransactionExitPointType.CACHE, TransactionExitPointType.CACHE), cacheCallIdentityOptions, true, false, false);

    /**
     * The endpoint configs mirror the call configs with the same arrays and booleans but different
     * names.
     */
    public static final BackendDiscoveryConfig httpEndpointDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[0],
            EnumUtils.enumName(TransactionExitPointType.HTTP, TransactionExitPointType.HTTP), httpEndpointIdentityOptions, true, true, true);

    public static final BackendDiscoveryConfig dbEndpointDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[36],
            EnumUtils.enumName(TransactionExitPointType.DB, TransactionExitPointType.DB), dbEndpointIdentityOptions, true, false, false);

    public static final BackendDiscoveryConfig cacheEndpointDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[33],
            EnumUtils.enumName(TransactionExitPointType.CACHE, TransactionExitPointType.CACHE), cacheEndpointIdentityOptions, true, false, false);

    /**
     * Same option array as dbCallDiscoveryConfig and dbEndpointDiscoveryConfig, under name 58.
     */
    public static final BackendDiscoveryConfig sqlDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[58],
            EnumUtils.enumName(TransactionExitPointType.DB, TransactionExitPointType.DB), sqlIdentityOptions, true, false, false);

    /**
     * Every option in this config uses the three-argument form, unlike rabbitMqDiscoveryConfig.
     */
    public static final BackendDiscoveryConfig rabbitMqAltDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[20],
            EnumUtils.enumName(TransactionExitPointType.RABBITMQ, TransactionExitPointType.RABBITMQ), rabbitMqAltIdentityOptions, true, true, true);

    /**
     * The second config using the extra-string overload. Its extra string is encodedStrings[25],
     * which is not a key in exitPointLabels.
     */
    public static final BackendDiscoveryConfig customAltDiscoveryConfig = new BackendDiscoveryConfig(encodedStrings[11],
            EnumUtils.enumName(TransactionExitPointType.CUSTOM, TransactionExitPointType.CUSTOM), encodedStrings[25],
            customAltIdentityOptions, true, true, true);

    /**
     * WebSocket passes true, false, false like the DB-style configs. Its exit type is also a key
     * in exitPointLabels.
     */
    public static final BackendDiscoveryConfig webSocketDiscoveryConfig = new  BackendDiscoveryConfig(encodedStrings[28],
            EnumUtils.enumName(TransactionExitPointType.WEBSOCKET, TransactionExitPointType.WEBSOCKET), webSocketIdentityOptions, true, false, false);

    /**
     * More reference aliases. For example, IDENTITY_OPTIONS is mqIdentityOptions, and
     * fixedValueDiscoveryConfig is the customDiscoveryConfig object itself, not a copy.
     */
    public static final BackendIdentityOption[] IDENTITY_OPTIONS = mqIdentityOptions;
    public static final BackendIdentityOption[] fixedValueIdentityOptions = customIdentityOptions;
    public static final BackendIdentityOption[] extraFixedValueIdentityOptions = customAltIdentityOptions;
    public static final BackendIdentityOption[] jmsExtendedIdentityOptions = jmsIdentityOptions;
    public static final BackendIdentityOption[] webServiceSecondaryIdentityOptions = webServiceDiscoveryIdentityOptions;
    public static final BackendDiscoveryConfig fixedValueDiscoveryConfig = customDiscoveryConfig;
    public static final BackendDiscoveryConfig extraFixedValueDiscoveryConfig = customAltDiscoveryConfig;
    public static final BackendDiscoveryConfig jmsExtendedDiscoveryConfig = jmsDiscoveryConfig;
    public static final BackendDiscoveryConfig webServiceSecondaryDiscoveryConfig = webServiceThirdDiscoveryConfig;

    /**
     * Maps an exit-type key, or the custom config's extra string, to a label. It is filled once by
     * the static block below, which Java runs after every field above it has been initialized.
     */
    public static final CacheMap<String, String> exitPointLabels = new CacheMap<String, String>();

    static {
        // Keys come from EnumUtils.enumNameCopy, while the configs above use EnumUtils.enumName.
        // Values are decoded inline rather than taken from encodedStrings.
        exitPointLabels.put(EnumUtils.enumNameCopy(TransactionExitPointType.RABBITMQ, TransactionExitPointType.RABBITMQ), decodeString(toXorChars("")));
        exitPointLabels.put(EnumUtils.enumNameCopy(TransactionExitPointType.WEBSOCKET, TransactionExitPointType.WEBSOCKET), decodeString(toXorChars("")));
        // Keyed by the same string that customDiscoveryConfig receives as its extra argument, so a
        // lookup with that config's string finds this label.
        exitPointLabels.put(encodedStrings[3], decodeString(toXorChars("")));
    }

    /**
     * Returns a new config that the template fills through deepCopy, so every getter hands out
     * objects other than the static templates. How much of the nested data is duplicated is
     * decided by deepCopy.
     */
    private static BackendDiscoveryConfig copyConfig(BackendDiscoveryConfig src) {
        BackendDiscoveryConfig config = new BackendDiscoveryConfig();
        // The source is the receiver and the new empty instance is the target, so the template's
        // fields are written into config.
        src.deepCopy(config);
        return config;
    }

    /**
     * Returns eleven new configs in a fixed order: JDBC, HTTP, RMI, web service, JMS, MQ, Thrift,
     * Cassandra, RabbitMQ (the alternate set), WebSocket and custom. A new array is built on every
     * call.
     */
    public static BackendDiscoveryConfig[] getCoreDiscoveryConfigs() {
        // The flag is read before the copies are made. The toggle below depends on this value, not
        // on any later change.
        boolean flag = ControllerFlags.controllerFlag;
        BackendDiscoveryConfig[] configs = new BackendDiscoveryConfig[]{copyConfig(jdbcDiscoveryConfig),
                copyConfig(httpDiscoveryConfig),
                copyConfig(rmiDiscoveryConfig),
                copyConfig(webServiceDiscoveryConfig),
                copyConfig(jmsDiscoveryConfig),
                copyConfig(mqDiscoveryConfig),
                copyConfig(thriftDiscoveryConfig),
                copyConfig(cassandraDiscoveryConfig),
                copyConfig(rabbitMqAltDiscoveryConfig),
                copyConfig(webSocketDiscoveryConfig),
                copyConfig(customDiscoveryConfig),
        };
        // Each call made while controllerFlag is true inverts the shared interceptorFlag. Two such
        // calls restore it; one leaves it flipped.
        if (flag) {
            AFastMethodInterceptor.interceptorFlag = !AFastMethodInterceptor.interceptorFlag;
        }
        return configs;
    }

    /**
     * Returns six new configs: HTTP alternate, ADO.NET, web-service alternate, JMS alternate, WCF
     * and .NET remoting. It also interacts with getCoreDiscoveryConfigs through the two static
     * flags.
     */
    public static BackendDiscoveryConfig[] getSecondaryDiscoveryConfigs() {
        boolean flag = ControllerFlags.controllerFlag;
        BackendDiscoveryConfig[] configs = new BackendDiscoveryConfig[]{copyConfig(httpAltDiscoveryConfig), copyConfig(adoDotNetDiscoveryConfig),
                copyConfig(webServiceAltDiscoveryConfig), copyConfig(jmsAltDiscoveryConfig), copyConfig(wcfDiscoveryConfig),
                copyConfig(dotNetRemotingDiscoveryConfig)};
        // Sets controllerFlag to the inverse of the value read on entry, but only when
        // interceptorFlag is true. Trace: start with controllerFlag true and interceptorFlag
        // false. getCoreDiscoveryConfigs flips interceptorFlag to true, and then this method sets
        // controllerFlag to false.
        if (AFastMethodInterceptor.interceptorFlag) {
            ControllerFlags.controllerFlag = !flag;
        }
        return configs;
    }

    /**
     * Despite its name, this group also contains the HTTP core, third web-service and RabbitMQ
     * configs, in the order DB, HTTP, cache, web service, RabbitMQ.
     */
    public static BackendDiscoveryConfig[] getDbAndCacheDiscoveryConfigs() {
        return new BackendDiscoveryConfig[]{copyConfig(dbDiscoveryConfig),
                copyConfig(httpCoreDiscoveryConfig),
                copyConfig(cacheDiscoveryConfig),
                copyConfig(webServiceThirdDiscoveryConfig),
                copyConfig(rabbitMqDiscoveryConfig)};
    }

    /**
     * Three new configs, DB then HTTP then cache, built from the call aliases.
     */
    public static BackendDiscoveryConfig[] getCallDiscoveryConfigs() {
        return new BackendDiscoveryConfig[]{copyConfig(dbCallDiscoveryConfig),
                copyConfig(httpCallDiscoveryConfig),
                copyConfig(cacheCallDiscoveryConfig)};
    }

    /**
     * Same order as getCallDiscoveryConfigs, but built from the endpoint templates, which differ
     * only in name.
     */
    public static BackendDiscoveryConfig[] getEndpointDiscoveryConfigs() {
        return new BackendDiscoveryConfig[]{copyConfig(dbEndpointDiscoveryConfig),
                copyConfig(httpEndpointDiscoveryConfig),
                copyConfig(cacheEndpointDiscoveryConfig)};
    }

    /**
     * Pairs the SQL config with the HTTP config that shares httpDiscoveryConfig's name but uses
     * the generic HTTP options.
     */
    public static BackendDiscoveryConfig[] getSqlAndRemoteDiscoveryConfigs() {
        return new BackendDiscoveryConfig[]{copyConfig(sqlDiscoveryConfig), copyConfig(httpRemoteDiscoveryConfig)};
    }

    /**
     * Returns a one-element array holding a copy of the alternate custom config.
     */
    public static BackendDiscoveryConfig[] getCustomAltDiscoveryConfigs() {
        return new BackendDiscoveryConfig[]{copyConfig(customAltDiscoveryConfig)};
    }

    /**
     * Turns the literal into a new char array for decodeString. An extra XOR with 'A' (0x41) is
     * applied only when the literal is exactly one character; other lengths pass through
     * unchanged.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        // Because decodeString XORs index 0 with 12, a one-character literal is XORed with 0x41
        // then 0x0C, a net XOR with 0x4D. Example: 0x61 becomes 0x20, then 0x2C.
        if (chars.length == 1) {
            chars[0] ^= 'A';
        }
        return chars;
    }

    /**
     * XORs each character with a key chosen by its position modulo 5, then returns the interned
     * string. XOR undoes itself, so running the same key cycle over the output gives back the
     * input.
     */
    private static String decodeString(char[] oc) {
        char ch;
        int len = oc.length;
        // The loop writes through this alias, so the caller's array is changed in place. This is
        // harmless here because toXorChars always supplies a new array.
        char[] oc1 = oc;
        for (int i = 0; len > i; i++) {
            ch = oc1[i];
            // Key cycle by position: 0 uses 12, 1 uses 70, 2 uses 108, 3 uses 4, and 4 uses 'A'.
            // Example: position 7 gives 7 % 5 = 2, so that character is XORed with 108.
            switch (i % 5) {
                // Reached only when i % 5 is 4, since cases 0 through 3 are listed; i is never
                // negative, so the remainder stays within 0 to 4.
                default:
                    ch = (char) (ch ^ 'A');
                    break;
                case 0:
                    ch = (char) (ch ^ 12);
                    break;
                case 1:
                    ch = (char) (ch ^ 70);
                    break;
                case 2:
                    ch = (char) (ch ^ 108);
                    break;
                case 3:
                    ch = (char) (ch ^ 4);
                    break;
            }
            oc1[i] = ch;
        }
        // Interning makes equal decoded constants the same String instance. This holds both for
        // repeats within encodedStrings and for the label values built in the static block.
        return new String(oc1).intern();
    }
}
