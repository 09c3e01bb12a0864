/*
 * Keeps named boolean flags that follow configuration property changes. registerFlag stores a flag
 * in the false state and subscribes this object for changes under that name.
 * servicePropertyChanged then overwrites the stored value, and isFlagSet reads it. A name must be
 * registered before its changes are applied; changes for unregistered names are dropped.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.javaspecific.FlagState;
import com.fenvetra.ee.util.spi.Flag;
import com.fenvetra.ee.util.string.StringUtils;

public class ConfigFlagRegistry implements ServicePropertyListener {
    /**
     * Flag states keyed by flag name; the same name is used when subscribing, so a change
     * notification's property name finds its entry here.
     */
    private CacheMap<String, Flag> flags = new CacheMap<String, Flag>(3);
    
    /**
     * Property group under which every flag subscribes; it is built once in the static initializer
     * below.
     */
    private static final String flagPropertyName;

    static {
        // Each char is XORed with a key picked by its index modulo 5 from the cycle 118, 14, 30,
        // 1, 19. For example, index 7 gives 7 % 5 = 2 and uses key 30. The result is interned.
        char[] chars = "".toCharArray();
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            char c = chars[i];
            int key;
            switch (i % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 1;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[i] = (char) (c ^ key);
        }
        flagPropertyName = new String(chars).intern();
    }
    
    public void registerFlag(String flagName) {
        // Each call stores a new false state, so a flag reads false until a change notification
        // arrives.
        flags.put(flagName, new FlagState(false));
        TransactionMonitorService.getTransactionMonitor().getConfigManager().registerConfigPropertyChangeListener(flagPropertyName, flagName, this);
    }
    
    /**
     * Unregistered names report false, the same as a registered flag that was never switched on.
     */
    public boolean isFlagSet(String flagName) {
        Flag flag = flags.get(flagName);
        if (flag != null) {
            return flag.get();
        } else {
            return false;
        }
    }
    
    public void servicePropertyChanged(String s, String propertyName, String propertyValue) {
        if (!flags.containsKey(propertyName)) {
            return;
        }
        // An empty value leaves the flag at its last value. Any other text goes through
        // Boolean.parseBoolean, so only "true" in any letter case sets it; "yes" or "1" clears it.
        if (StringUtils.isEmpty(propertyValue)) {
            return;
        }
        flags.get(propertyName).set(Boolean.parseBoolean(propertyValue));
    }

}
