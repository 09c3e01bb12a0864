/*
 * Builds ActivityMonitorConfig objects from an ActivityProducerConsumerConfiguration. Each static
 * builder creates a new ActivityMonitorConfig and copies its own subset of settings into it:
 * naming rules, the instrumentation validator, the correlation settings (payload pointer,
 * correlation validator, access method and type, parameter classes, field name, header key), and
 * flags such as activity type, do-not-resolve or identify-transaction. Most builders also set a
 * gatherer check by comparing the new config's gatherer type with gathererTypeValue using ==.
 * buildWithCounter and buildWithMonitorConfig also read and update the shared statics
 * ActivityMonitorConfig.flipCounter and AFastMethodInterceptor.flowToggle, and
 * buildWithMonitorConfig also writes into the base config it receives.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ActivityProducerConsumerConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;

class ActivityConfigFactory {
    /**
     * Built once in the static initializer and interned. The builders compare it with == against
     * the gatherer type, so the check passes only when getGathererType returns this same instance.
     */
    private static final String gathererTypeValue;

    /**
     * Marks the config enabled and sets naming rules, the instrumentation validator, all
     * correlation settings, the gatherer check and the activity type. A null correlation
     * configuration, or a null gatherer on the new config, throws NullPointerException here; only
     * buildNullSafe checks for either.
     */
    static ActivityMonitorConfig buildWithNamingRules(ActivityProducerConsumerConfiguration config, CustomActivityNamingRule[] namingRules) {
        ActivityMonitorConfig amc = new ActivityMonitorConfig();
        amc.setNamingRules(namingRules);
        amc.setEnabled(true);
        amc.setInstrumentationValidator(config.getInstrumentationPointValidatorConfig());
        amc.setPayloadPointerConfig(config.getCorrelationConfiguration().getPayloadPointerConfig());
        // The gatherer is read from the config created just above, so this result depends on what
        // a fresh ActivityMonitorConfig returns from getGatherer, not on anything in config.
        amc.setGathererCheck(amc.getGatherer().getGathererType() == gathererTypeValue);
        amc.setCorrelationValidator(config.getCorrelationConfiguration().getCorrelationPointValidatorConfig());
        amc.setAccessMethod(config.getCorrelationConfiguration().getAccessMethod());
        amc.setAccessType(config.getCorrelationConfiguration().getAccessType());
        amc.setParamClasses(config.getCorrelationConfiguration().getParamClasses());
        amc.setFieldName(config.getCorrelationConfiguration().getFieldName());
        amc.setHeaderKey(config.getCorrelationConfiguration().getHeaderKey());
        amc.setActivityType(config.getActivityType());
        return amc;
    }

    /**
     * Takes no naming rules and sets neither the gatherer check nor enabled. It is the only
     * builder that copies the exit identifiers, the payload-naming flag and the pointer to the
     * payload collection, along with do-not-resolve, the correlation settings and the activity
     * type.
     */
    static ActivityMonitorConfig buildFromConfiguration(ActivityProducerConsumerConfiguration config) {
        ActivityMonitorConfig amc = new ActivityMonitorConfig();
        amc.setInstrumentationValidator(config.getInstrumentationPointValidatorConfig());
        amc.setExitIdentifiers(config.getExitIdentifiers());
        amc.setUsePayloadForExitCallNaming(config.isUsePayloadForExitCallNaming());
        amc.setDoNotResolve(config.isDoNotResolve());
        amc.setPointerToPayloadCollection(config.getPointerToPayloadCollection());
        amc.setPayloadPointerConfig(config.getCorrelationConfiguration().getPayloadPointerConfig());
        amc.setCorrelationValidator(config.getCorrelationConfiguration().getCorrelationPointValidatorConfig());
        amc.setAccessMethod(config.getCorrelationConfiguration().getAccessMethod());
        amc.setAccessType(config.getCorrelationConfiguration().getAccessType());
        amc.setParamClasses(config.getCorrelationConfiguration().getParamClasses());
        amc.setFieldName(config.getCorrelationConfiguration().getFieldName());
        amc.setHeaderKey(config.getCorrelationConfiguration().getHeaderKey());
        amc.setActivityType(config.getActivityType());
        return amc;
    }

    /**
     * Leaves the instrumentation validator unset. Otherwise it sets naming rules, the correlation
     * settings, the gatherer check, do-not-resolve and the activity type.
     */
    static ActivityMonitorConfig buildWithGathererCheck(ActivityProducerConsumerConfiguration config, CustomActivityNamingRule[] namingRules) {
        ActivityMonitorConfig amc = new ActivityMonitorConfig();
        amc.setNamingRules(namingRules);
        amc.setPayloadPointerConfig(config.getCorrelationConfiguration().getPayloadPointerConfig());
        amc.setGathererCheck(amc.getGatherer().getGathererType() == gathererTypeValue);
        amc.setCorrelationValidator(config.getCorrelationConfiguration().getCorrelationPointValidatorConfig());
        amc.setAccessMethod(config.getCorrelationConfiguration().getAccessMethod());
        amc.setAccessType(config.getCorrelationConfiguration().getAccessType());
        amc.setParamClasses(config.getCorrelationConfiguration().getParamClasses());
        amc.setFieldName(config.getCorrelationConfiguration().getFieldName());
        amc.setHeaderKey(config.getCorrelationConfiguration().getHeaderKey());
        amc.setDoNotResolve(config.isDoNotResolve());
        amc.setActivityType(config.getActivityType());
        return amc;
    }

    /**
     * Sets the same fields as buildWithGathererCheck plus the instrumentation validator, then may
     * advance the shared counter.
     */
    static ActivityMonitorConfig buildWithCounter(ActivityProducerConsumerConfiguration config, CustomActivityNamingRule[] namingRules) {
        // The counter is read before the config is built and written back only when flowToggle is
        // true. Example: if flipCounter is 3 and flowToggle is true, flipCounter becomes 4; if
        // flowToggle is false, it stays at 3.
        int counter = ActivityMonitorConfig.flipCounter;
        ActivityMonitorConfig amc = new ActivityMonitorConfig();
        amc.setNamingRules(namingRules);
        amc.setInstrumentationValidator(config.getInstrumentationPointValidatorConfig());
        amc.setPayloadPointerConfig(config.getCorrelationConfiguration().getPayloadPointerConfig());
        amc.setGathererCheck(amc.getGatherer().getGathererType() == gathererTypeValue);
        amc.setCorrelationValidator(config.getCorrelationConfiguration().getCorrelationPointValidatorConfig());
        amc.setAccessMethod(config.getCorrelationConfiguration().getAccessMethod());
        amc.setAccessType(config.getCorrelationConfiguration().getAccessType());
        amc.setParamClasses(config.getCorrelationConfiguration().getParamClasses());
        amc.setFieldName(config.getCorrelationConfiguration().getFieldName());
        amc.setHeaderKey(config.getCorrelationConfiguration().getHeaderKey());
        amc.setDoNotResolve(config.isDoNotResolve());
        amc.setActivityType(config.getActivityType());
        if (AFastMethodInterceptor.flowToggle) {
            counter++;
            ActivityMonitorConfig.flipCounter = counter;
        }
        return amc;
    }

    /**
     * Sets naming rules, the instrumentation validator, the correlation settings, the gatherer
     * check and the identify-transaction flag. It sets no activity type and does not mark the
     * config enabled.
     */
    static ActivityMonitorConfig buildForDemarcatorCorrelation(ActivityProducerConsumerConfiguration config, CustomActivityNamingRule[] namingRules) {
        ActivityMonitorConfig amc = new ActivityMonitorConfig();
        amc.setNamingRules(namingRules);
        amc.setInstrumentationValidator(config.getInstrumentationPointValidatorConfig());
        amc.setPayloadPointerConfig(config.getCorrelationConfiguration().getPayloadPointerConfig());
        amc.setCorrelationValidator(config.getCorrelationConfiguration().getCorrelationPointValidatorConfig());
        amc.setAccessMethod(config.getCorrelationConfiguration().getAccessMethod());
        amc.setAccessType(config.getCorrelationConfiguration().getAccessType());
        amc.setParamClasses(config.getCorrelationConfiguration().getParamClasses());
        amc.setFieldName(config.getCorrelationConfiguration().getFieldName());
        amc.setHeaderKey(config.getCorrelationConfiguration().getHeaderKey());
        amc.setGathererCheck(amc.getGatherer().getGathererType() == gathererTypeValue);
        amc.setIdentifyTransaction(config.isIdentifyTransaction());
        return amc;
    }

    /**
     * Sets the same fields as buildForDemarcatorCorrelation and also marks the config enabled.
     */
    static ActivityMonitorConfig buildForExitPoint(ActivityProducerConsumerConfiguration config, CustomActivityNamingRule[] namingRules) {
        ActivityMonitorConfig amc = new ActivityMonitorConfig();
        amc.setNamingRules(namingRules);
        amc.setEnabled(true);
        amc.setInstrumentationValidator(config.getInstrumentationPointValidatorConfig());
        amc.setPayloadPointerConfig(config.getCorrelationConfiguration().getPayloadPointerConfig());
        amc.setCorrelationValidator(config.getCorrelationConfiguration().getCorrelationPointValidatorConfig());
        amc.setAccessMethod(config.getCorrelationConfiguration().getAccessMethod());
        amc.setAccessType(config.getCorrelationConfiguration().getAccessType());
        amc.setParamClasses(config.getCorrelationConfiguration().getParamClasses());
        amc.setFieldName(config.getCorrelationConfiguration().getFieldName());
        amc.setHeaderKey(config.getCorrelationConfiguration().getHeaderKey());
        amc.setGathererCheck(amc.getGatherer().getGathererType() == gathererTypeValue);
        amc.setIdentifyTransaction(config.isIdentifyTransaction());
        return amc;
    }

    /**
     * Touches only naming rules and the instrumentation validator and never calls
     * getCorrelationConfiguration, so it does not depend on that value being non-null.
     */
    static ActivityMonitorConfig buildMinimal(ActivityProducerConsumerConfiguration config, CustomActivityNamingRule[] namingRules) {
        ActivityMonitorConfig amc = new ActivityMonitorConfig();
        amc.setNamingRules(namingRules);
        amc.setInstrumentationValidator(config.getInstrumentationPointValidatorConfig());
        return amc;
    }

    /**
     * Sets the same fields as buildForDemarcatorCorrelation except the identify-transaction flag.
     */
    static ActivityMonitorConfig buildWithCorrelation(ActivityProducerConsumerConfiguration config, CustomActivityNamingRule[] namingRules) {
        ActivityMonitorConfig amc = new ActivityMonitorConfig();
        amc.setNamingRules(namingRules);
        amc.setInstrumentationValidator(config.getInstrumentationPointValidatorConfig());
        amc.setPayloadPointerConfig(config.getCorrelationConfiguration().getPayloadPointerConfig());
        amc.setCorrelationValidator(config.getCorrelationConfiguration().getCorrelationPointValidatorConfig());
        amc.setAccessMethod(config.getCorrelationConfiguration().getAccessMethod());
        amc.setAccessType(config.getCorrelationConfiguration().getAccessType());
        amc.setParamClasses(config.getCorrelationConfiguration().getParamClasses());
        amc.setFieldName(config.getCorrelationConfiguration().getFieldName());
        amc.setHeaderKey(config.getCorrelationConfiguration().getHeaderKey());
        amc.setGathererCheck(amc.getGatherer().getGathererType() == gathererTypeValue);
        return amc;
    }

    /**
     * Unlike the other builders, it writes into its argument: baseConfig gets the top-level
     * instrumentation validator before being copied. Naming rules are set before copyFrom, so
     * whether they survive depends on what copyFrom copies.
     */
    static ActivityMonitorConfig buildWithMonitorConfig(ActivityMonitorConfig baseConfig, ActivityProducerConsumerConfiguration config, CustomActivityNamingRule[] namingRules) {
        int counter = ActivityMonitorConfig.flipCounter;
        baseConfig.setInstrumentationValidator(config.getInstrumentationPointValidatorConfig());
        ActivityMonitorConfig amc = new ActivityMonitorConfig();
        amc.setNamingRules(namingRules);
        amc.copyFrom(baseConfig);
        // This overrides the copied validator with the one from the correlation configuration. So
        // the new config and baseConfig can end up holding different instrumentation validators.
        amc.setInstrumentationValidator(config.getCorrelationConfiguration().getInstrumentationPointValidatorConfig());
        amc.setPayloadPointerConfig(config.getCorrelationConfiguration().getPayloadPointerConfig());
        amc.setCorrelationValidator(config.getCorrelationConfiguration().getCorrelationPointValidatorConfig());
        amc.setAccessMethod(config.getCorrelationConfiguration().getAccessMethod());
        amc.setAccessType(config.getCorrelationConfiguration().getAccessType());
        amc.setParamClasses(config.getCorrelationConfiguration().getParamClasses());
        amc.setFieldName(config.getCorrelationConfiguration().getFieldName());
        amc.setHeaderKey(config.getCorrelationConfiguration().getHeaderKey());
        // The correlation auto-purge timeout is copied only by this builder.
        amc.setCrcAutoPurgeTimeout(config.getCorrelationConfiguration().getCrcAutoPurgeTimeout());
        amc.setGathererCheck(amc.getGatherer().getGathererType() == gathererTypeValue);
        // The counter was captured before baseConfig was changed. Any nonzero value inverts
        // flowToggle, because XOR with true negates it. Example: with counter 2 and flowToggle
        // false, flowToggle becomes true; with counter 0 it is left as it is.
        if (counter != 0) {
            AFastMethodInterceptor.flowToggle = AFastMethodInterceptor.flowToggle ^ true;
        }
        return amc;
    }

    static ActivityMonitorConfig buildIdentifyingTransaction(ActivityProducerConsumerConfiguration config, CustomActivityNamingRule[] namingRules) {
        ActivityMonitorConfig amc = new ActivityMonitorConfig();
        amc.setNamingRules(namingRules);
        amc.setInstrumentationValidator(config.getInstrumentationPointValidatorConfig());
        amc.setPayloadPointerConfig(config.getCorrelationConfiguration().getPayloadPointerConfig());
        amc.setCorrelationValidator(config.getCorrelationConfiguration().getCorrelationPointValidatorConfig());
        amc.setAccessMethod(config.getCorrelationConfiguration().getAccessMethod());
        amc.setAccessType(config.getCorrelationConfiguration().getAccessType());
        amc.setParamClasses(config.getCorrelationConfiguration().getParamClasses());
        amc.setFieldName(config.getCorrelationConfiguration().getFieldName());
        amc.setHeaderKey(config.getCorrelationConfiguration().getHeaderKey());
        amc.setGathererCheck(amc.getGatherer().getGathererType() == gathererTypeValue);
        amc.setIdentifyTransaction(config.isIdentifyTransaction());
        return amc;
    }

    /**
     * Checks for a null correlation configuration and a null gatherer, and skips the steps that
     * need them. Skipped fields keep whatever a new ActivityMonitorConfig holds. The config
     * argument itself must not be null. It also copies on-method-end and the end-segment
     * correlation config, which no other builder does.
     */
    static ActivityMonitorConfig buildNullSafe(ActivityProducerConsumerConfiguration config, CustomActivityNamingRule[] namingRules) {
        ActivityMonitorConfig amc = new ActivityMonitorConfig();
        amc.setNamingRules(namingRules);
        amc.setInstrumentationValidator(config.getInstrumentationPointValidatorConfig());
        if (config.getCorrelationConfiguration() != null) {
            amc.setPayloadPointerConfig(config.getCorrelationConfiguration().getPayloadPointerConfig());
            amc.setCorrelationValidator(config.getCorrelationConfiguration().getCorrelationPointValidatorConfig());
            amc.setAccessMethod(config.getCorrelationConfiguration().getAccessMethod());
            amc.setAccessType(config.getCorrelationConfiguration().getAccessType());
            amc.setParamClasses(config.getCorrelationConfiguration().getParamClasses());
            amc.setFieldName(config.getCorrelationConfiguration().getFieldName());
            amc.setHeaderKey(config.getCorrelationConfiguration().getHeaderKey());
        }
        // When the gatherer is null, the gatherer check is left unset rather than set to false.
        if (amc.getGatherer() != null) {
            amc.setGathererCheck(amc.getGatherer().getGathererType() == gathererTypeValue);
        }
        amc.setIdentifyTransaction(config.isIdentifyTransaction());
        amc.setActivityType(config.getActivityType());
        amc.setOnMethodEnd(config.isOnMethodEnd());
        amc.setEndSegmentCorrelationConfig(config.getEndSegmentCorrelationConfig());
        return amc;
    }

    static {
        // XOR-decodes the constant compared against the gatherer type
        char[] chars = "".toCharArray();
        // The characters are changed in place in this array before it becomes a String.
        int length = chars.length;
        int index = 0;
        while (length > index) {
            // The key position cycles with index % 5, so index 7 uses key character 2.
            chars[index] = (char)(chars[index] ^ "!@\u0015m}".charAt(index % 5));
            ++index;
        }
        // Interning makes this the canonical instance for its content, which the == comparisons in
        // the builders depend on.
        gathererTypeValue = new String(chars).intern();
    }
}
