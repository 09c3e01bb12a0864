/*
 * Feeds configuration into a shared CallStackSettings from two sources: single service properties,
 * which servicePropertyChanged routes by key, and controller responses carried in a
 * ConfigRequest2, which applyConfiguration handles. The constructor sends four initial string
 * values through the same property path that later updates use. applyConfiguration records the
 * timestamp of the last ApplicationConfiguration it applied in lastModificationTimestamp.
 * applyModificationTimestamp then stamps that value onto the next outgoing request.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigDataListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.snapshot.HotspotSnapshotController;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.CallGraphConfiguration;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CallStackConfigListener implements ConfigDataListener, ServicePropertyListener {
    private final CallStackSettings settings;
    /**
     * Starts at 0 and changes only when applyConfiguration sees a non-null
     * ApplicationConfiguration.
     */
    private long lastModificationTimestamp;
    private static final Logger LOG;
    /**
     * Indices 0, 1, 3, 4 and 5 are the property keys matched in servicePropertyChanged, 2 is the
     * service name passed by initProperties, and 7 and 6 frame the log line for each property
     * change.
     */
    private static final String[] ENCODED_STRINGS;
    
    static {
        // The static block runs before any constructor, so ENCODED_STRINGS and LOG are ready when
        // initProperties calls servicePropertyChanged.
        ENCODED_STRINGS = new String[]{decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))};
        LOG = Logger.getLogger(decodeString(toXorChars("")));
    }
    
    public CallStackConfigListener(CallStackSettings settings, String samplingRate, String includedPrefixes, String excludedPrefixes, String durationThresholdInMs) {
        this.settings = settings;
        // settings must be assigned before this call because servicePropertyChanged writes through
        // it; each initial value is logged and parsed by the same setters that later updates use.
        initProperties(samplingRate, includedPrefixes, excludedPrefixes, durationThresholdInMs);
    }
    
    /**
     * Only four keys are seeded here; the key at index 5, which drives hotspots, is left to later
     * property updates and to the CallStackSettings constructor.
     */
    private void initProperties(String samplingRateStr, String includedPrefixes, String excludedPrefixes, String minDurationStr) {
        String serviceName = ENCODED_STRINGS[2];
        servicePropertyChanged(serviceName, ENCODED_STRINGS[1], samplingRateStr);
        servicePropertyChanged(serviceName, ENCODED_STRINGS[0], includedPrefixes);
        servicePropertyChanged(serviceName, ENCODED_STRINGS[3], excludedPrefixes);
        servicePropertyChanged(serviceName, ENCODED_STRINGS[4], minDurationStr);
    }
    
    public void applyTimestamps(ConfigRequest2 configRequest) {
        // Delegates unchanged to applyModificationTimestamp.
        applyModificationTimestamp(configRequest);
    }

    public void loadConfiguration(ConfigRequest2 configRequest) {
        // Delegates unchanged to applyConfiguration.
        applyConfiguration(configRequest);
    }

    public void applyModificationTimestamp(ConfigRequest2 configRequest) {
        // On a forced full refresh the request gets -1, and the method returns while
        // AbstractCallStackSampler.shuttingDown is false; when it is true, the -1 is overwritten
        // by the stored timestamp below.
        if (configRequest.isForceFullRefresh()) {
            configRequest.setLastModificationTimestamp(-1L);
            boolean flag = AbstractCallStackSampler.shuttingDown;
            if (!flag) return;
        }
        configRequest.setLastModificationTimestamp(lastModificationTimestamp);
    }
    
    /**
     * Logs every call, then compares key with the five known keys; an unknown key only produces
     * the log line. While shuttingDown is false the method returns after the first key that
     * matches.
     */
    public void servicePropertyChanged(String serviceName, String key, String value) {
        boolean flag = AbstractCallStackSampler.shuttingDown;
        LOG.info(ENCODED_STRINGS[7]+key+ENCODED_STRINGS[6]+value);
        if (key.equals(ENCODED_STRINGS[1])) {
            settings.setSamplingRate(value);
            if (!flag) return;
        }
        if (key.equals(ENCODED_STRINGS[0])) {
            settings.setIncludedPrefixes(value);
            if (!flag) return;
        }
        if (key.equals(ENCODED_STRINGS[3])) {
            settings.setExcludedPrefixes(value);
            if (!flag) return;
        }
        if (key.equals(ENCODED_STRINGS[4])) {
            settings.setDurationThreshold(value);
            if (!flag) return;
        }
        // false is the default passed to StringUtils.getBoolean for this key.
        if (key.equals(ENCODED_STRINGS[5])) settings.setHotspotsEnabled(StringUtils.getBoolean(value, false));
    }

    public void applyConfiguration(ConfigRequest2 configRequest) {
        ApplicationConfiguration appConfig = configRequest.getApplicationConfiguration();
        // A request without an ApplicationConfiguration leaves both the settings and
        // lastModificationTimestamp unchanged.
        if (appConfig == null) return;
        // callStackConfig is dereferenced below without a null check, so it must be present
        // whenever appConfig is.
        CallGraphConfiguration callStackConfig = appConfig.getCallGraphConfiguration();
        // Recorded before the settings are applied, so the next applyModificationTimestamp call
        // reports the timestamp of this configuration.
        lastModificationTimestamp = appConfig.getLastModificationTimestamp();

        settings.setDepthLimit(appConfig.getSnapshotQuietTimePostSLAFailureInMinutes());
        settings.setMaxDepth(callStackConfig.getSamplingRateInMilliSeconds());
        settings.setRawSqlEnabled(callStackConfig.isRawSQL());
        settings.setSnapshotQuietTime(callStackConfig.getMinDurationForJDBCCallsInMilliSeconds());
        settings.setExcludedPackages(callStackConfig.getExcludedPackages());
        settings.setIncludedPackages(callStackConfig.getIncludedPackages());
        // The hotspot flag from the controller goes to HotspotSnapshotController; in this file
        // settings.setHotspotsEnabled is reached only through servicePropertyChanged.
        HotspotSnapshotController.requestHotspot(callStackConfig.isHotspotsEnabled());
    }
    
    /**
     * XORs the character with 66 only when the string has exactly one character; strings of any
     * other length come back as plain character arrays.
     */
    private static char[] toXorChars(String value) {
        char[] chars = value.toCharArray();
        if(chars.length == 1) {
            chars[0] ^= 66;
        }
        return chars;
    }
    
    // Decodes an obfuscated string literal with a repeating five-value XOR key.
    private static String decodeString(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key repeats every five positions: 123, 1, 28, 45, 66. For example, index 7 gives
            // 7 % 5 = 2, so that character is XORed with 28.
            switch (index % 5) {
                case 0:
                    key = 123;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 45;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        
        // The input array is changed in place, and intern returns the pooled instance, so equal
        // results share one String object.
        return new String(chars).intern();
    }
}
