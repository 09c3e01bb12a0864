/*
 * Holds the agent's Scala switches in one shared instance. The switches are an enabled flag, true
 * by default, and a verbose flag, false by default. configure registers the instance as a listener
 * for both keys under the service name in strings[0]. Later property changes update the volatile
 * flags and log an info message only when a value actually changes. isJavaPlayEnabled does not use
 * the listener and reads its property again on every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallConfig;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ScalaSupport implements ServicePropertyListener {
    private static final Logger LOGGER = Logger.getLogger(decodeChars(toChars("")));
    /**
     * The constructor is empty and the flags are instance fields, so creating the instance before
     * the key constants are assigned below causes no problem.
     */
    private static final ScalaSupport INSTANCE = new ScalaSupport();
    private static final String enabledKey = decodeChars(toChars(""));
    private static final boolean ENABLED_DEFAULT = true;
    /**
     * Volatile because servicePropertyChanged may write from another thread while readers call
     * isEnabled and isVerbose.
     */
    private volatile boolean enabled = true;
    private static final String verboseKey = decodeChars(toChars(""));
    private static final boolean VERBOSE_DEFAULT = false;
    private volatile boolean verbose = false;
    private static final String[] strings = {decodeChars(toChars("")), decodeChars(toChars("")), decodeChars(toChars(""))};

    private ScalaSupport() {
    }

    public static ScalaSupport getInstance() {
        return INSTANCE;
    }

    public void configure(IConfigManager configManager) {
        String[] propertyKeys = new String[]{enabledKey, verboseKey};
        configManager.registerConfigPropertyChangeListener(strings[0], propertyKeys, this);
    }

    @Override
    public void servicePropertyChanged(String service, String key, String newValue) {
        if (key.equals(enabledKey)) {
            // Uses the same default, true, as the field's initial value.
            boolean newEnabled = StringUtils.getBoolean(newValue, true);
            if (this.enabled != newEnabled) {
                LOGGER.info(strings[2] + newEnabled);
                this.enabled = newEnabled;
            }
            // For the enabled key, the method returns here when debugMode is 0. Otherwise it goes
            // on to the verbose check, which returns unless the two keys are equal.
            if (ExitCallCorrelator.debugMode == 0) return;
        }
        if (!key.equals(verboseKey)) return;
        boolean newVerbose = StringUtils.getBoolean(newValue, false);
        // An unchanged value causes neither a log line nor a write.
        if (this.verbose == newVerbose) return;
        LOGGER.info(strings[1] + newVerbose);
        this.verbose = newVerbose;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isVerbose() {
        return this.verbose;
    }

    public boolean isJavaPlayEnabled() {
        // Read on each call with a false default, so a change takes effect without any listener.
        return StringUtils.toBoolean(PropertyUtil.getProperty(ExitCallConfig.javaPlayKey), false);
    }

    // First step of decoding an obfuscated string constant.
    private static char[] toChars(String s) {
        // Only one-character inputs get the extra XOR before decodeChars.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 84;
        }
        return chars;
    }

    // Second step: XORs each character with a key that cycles every five positions.
    private static String decodeChars(char[] c) {
        int n = c.length;
        for (int i = 0; i < n; ++i) {
            int mode = i % 5;
            c[i] = (char)(c[i] ^ (mode == 0 ? 117 : (mode == 1 ? 55 : (mode == 2 ? 18 : (mode == 3 ? 83 : 84)))));
        }
        return new String(c).intern();
    }
}
