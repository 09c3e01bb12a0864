/*
 * Listens for property changes of one service and pushes them into an InterceptorRegistrar2. One
 * property sets its enabled state; another is cut into consecutive pairs and loaded as rules.
 * register subscribes this listener for properties strings[3] and strings[4] under service
 * strings[0]. servicePropertyChanged compares incoming events against the same entries. All six
 * strings and the logger name are decoded at class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

class TransactionMonitorConfigListener implements ServicePropertyListener
{
    private static final Logger logger;
    private final InterceptorRegistrar2 settings;
    private static final String[] strings;
    
    static {
        // Index 0 is the service, 3 and 4 are the watched properties, and 1, 5 and 2 are pieces of
        // the warning text.
        strings = new String[] { decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")) };
        logger = Logger.getLogger(decode(prepareChars("")));
    }
    
    TransactionMonitorConfigListener(final InterceptorRegistrar2 settings) {
        this.settings = settings;
    }
    
    void register() {
        // No change events arrive until this runs.
        JavaAgent.getInstance().getKernel().getConfigManager().registerConfigPropertyChangeListener(TransactionMonitorConfigListener.strings[0], new String[] { TransactionMonitorConfigListener.strings[3], TransactionMonitorConfigListener.strings[4] }, this);
    }
    
    public void servicePropertyChanged(final String service, final String propName, final String value) {
        // Read once, so one event uses a single mode throughout.
        final int branchMode = InterceptorRegistrar2.branchMode;
        // Events for any other service are ignored.
        if (service.equals(TransactionMonitorConfigListener.strings[0])) {
            if (propName.equals(TransactionMonitorConfigListener.strings[3])) {
                // The current enabled state is passed to StringUtils.getBoolean as the fallback
                // value.
                final boolean newActive = StringUtils.getBoolean(value, this.settings.getEnabled());
                this.settings.setEnabled(newActive);
                // With branchMode 0, handling stops after the enabled change. Otherwise it goes on
                // to the rules check, which acts only if the same name also matches strings[4].
                if (branchMode == 0) {
                    return;
                }
            }
            if (propName.equals(TransactionMonitorConfigListener.strings[4])) {
                final List das = new ArrayList();
                final String[] rules = value.split("");
                // Values are taken in consecutive pairs; a trailing unpaired value is reported.
                int i = 0;
                // With branchMode 0, five values give pairs (0,1) and (2,3) and leave i at 4. With
                // any other mode, the loop stops after the first pair, leaving i at 2.
                while (i < rules.length - 1) {
                    das.add(new String[] { rules[i], rules[i + 1] });
                    i += 2;
                    if (branchMode != 0) {
                        break;
                    }
                }
                // Warns only when i lands on the last index, naming that value and the property.
                // Five values in mode 0 warn about the fifth; three values in any other mode warn
                // about the third.
                if (i == rules.length - 1) {
                    TransactionMonitorConfigListener.logger.warn(TransactionMonitorConfigListener.strings[1] + rules[i] + TransactionMonitorConfigListener.strings[5] + TransactionMonitorConfigListener.strings[4] + TransactionMonitorConfigListener.strings[2]);
                }
                // If no pair was formed, for example with a single value, an empty array is still
                // passed to loadRules.
                final String[][] das2 = (String[][]) das.toArray(new String[das.size()][]);
                this.settings.loadRules(das2);
            }
        }
    }
    
    /**
     * A one-character input is XORed with 45 here and then with 43 at index 0 in decode, a net XOR
     * of 6.
     */
    private static char[] prepareChars(final String source) {
        final char[] mashedChars = source.toCharArray();
        if (mashedChars.length == 1) {
            mashedChars[0] ^= (char)45;
        }
        return mashedChars;
    }
    
    /**
     * Reverses the XOR masking of a string constant.
     */
    private static String decode(final char[] mashedChars) {
        // Keys by i mod 5 are 43, 87, 73, 38 and 45. The caller's array is overwritten, and the
        // interned result is returned.
        int length;
        final int n = (length = mashedChars.length);
        int i = 0;
        while (n > i) {
            final char[] mangledChars = mashedChars;
            final int pos = i;
            switch (i % 5) {
                case 0: {
                    length = 43;
                    break;
                }
                case 1: {
                    length = 87;
                    break;
                }
                case 2: {
                    length = 73;
                    break;
                }
                case 3: {
                    length = 38;
                    break;
                }
                default: {
                    length = 45;
                    break;
                }
            }
            final int obfs_key = length;
            length = mangledChars[pos];
            mangledChars[pos] = (char)(length ^ obfs_key);
            i = i + 1;
        }
        return new String(mashedChars).intern();
    }
}
