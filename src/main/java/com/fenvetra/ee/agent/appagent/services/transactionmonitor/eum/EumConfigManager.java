package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class EumConfigManager implements ServicePropertyListener {
    static final String SERVICE_KEY = "EndUserMonitoring";
    static final String ENABLED_PROPERTY = "eum-enabled";
    static final String AUTOMATIC_PROPERTY = "eum-automatic-injection";
    static final String FEATURES_PROPERTY = "eum-features";

    private static final Logger logger = Logger.getLogger(EumConfigManager.class.getName());
    private static volatile EumConfigManager instance = new EumConfigManager(null);

    private final EumRuleRegistrar registrar;
    private final EumSessionTracker sessionTracker = new EumSessionTracker();
    private final EumFeatureFlags featureFlags = new EumFeatureFlags();
    private volatile boolean active;
    private volatile boolean automatic = true;

    EumConfigManager(EumRuleRegistrar registrar) {
        this.registrar = registrar;
    }

    public static EumConfigManager getInstance() {
        return instance;
    }

    public static void initialize(IConfigManager configManager, EumRuleRegistrar registrar) {
        EumConfigManager manager = new EumConfigManager(registrar);
        instance = manager;
        configManager.registerConfigPropertyChangeListener(SERVICE_KEY,
                new String[] { ENABLED_PROPERTY, AUTOMATIC_PROPERTY, FEATURES_PROPERTY }, manager);
    }

    public void servicePropertyChanged(String serviceName, String propertyName, String propertyValue) {
        if (ENABLED_PROPERTY.equals(propertyName)) {
            setActive(StringUtils.getBoolean(propertyValue, false));
        } else if (AUTOMATIC_PROPERTY.equals(propertyName)) {
            this.automatic = StringUtils.getBoolean(propertyValue, true);
        } else if (FEATURES_PROPERTY.equals(propertyName)) {
            this.featureFlags.updateFeatures(StringUtils.splitToSet(propertyValue));
            if (this.registrar != null) {
                this.registrar.applyFeatureFlags(this.featureFlags);
            }
        }
    }

    void setActive(boolean active) {
        boolean changed = this.active != active;
        this.active = active;
        if (changed) {
            logger.info("End user monitoring active: " + active);
            if (this.registrar != null) {
                if (active) {
                    this.registrar.reloadRules();
                } else {
                    this.registrar.reloadBaseRules();
                }
            }
        }
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isAutomatic() {
        return this.automatic;
    }

    public EumSessionTracker getSessionTracker() {
        return this.sessionTracker;
    }
}
