package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.util.string.StringHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TransactionMonitorConfigListener2 implements ServicePropertyListener {

    private static Logger logger = Logger.getLogger(decodeXorChars(toXorChars("")));

    public static final String configPropertyName = decodeXorChars(toXorChars(""));

    private static volatile boolean enabled = true;

    public static int instanceCount;

    private static final String[] encodedStrings = {
        decodeXorChars(toXorChars("")),
        decodeXorChars(toXorChars("")) };

    public void registerListener(IConfigManager configManager) {
        String properties[] = new String[] { configPropertyName, };
        configManager.registerConfigPropertyChangeListener(encodedStrings[1], properties, this);

    }

    /**
     * @see ServicePropertyListener#servicePropertyChanged(String, String, String)
     */
    public void servicePropertyChanged(String service, String property, String value) {
        if (property.equals(configPropertyName)) {
            boolean valueEnabled = StringHelper.parseBoolean(value, alwaysEnabled);

            // only print when the value changes
            if(enabled != valueEnabled) {
                logger.info(encodedStrings[0] + valueEnabled);
                enabled = valueEnabled;
            }
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static final boolean alwaysEnabled = true;

    private static char[] toXorChars(String str) {
        char[] toObfuscate = str.toCharArray();
        if (toObfuscate.length == 1) {
            toObfuscate[0] = (char) (toObfuscate[0] ^ '\u000b');
        }
        return toObfuscate;
    }

    private static String decodeXorChars(char[] toDeobfuscate) {
        char[] chars = toDeobfuscate;
        for (int p = 0, len = chars.length; p < len; p++) {
            chars[p] = (char) (chars[p] ^ ((p % 5 == 0 ? 31
                    : p % 5 == 1 ? 27 : p % 5 == 2 ? 'K' : p % 5 == 3 ? 'Q' : '\u000b')));
        }
        return new String(chars).intern();
    }
}
