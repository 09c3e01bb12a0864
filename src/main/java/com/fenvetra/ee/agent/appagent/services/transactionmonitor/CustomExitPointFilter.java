/*
 * Exit-point filter whose behaviour is switched by a single config property.
 * servicePropertyChanged parses that property into the volatile enabled flag, and each filter
 * method reads the flag on every call. registerListener subscribes this object to the config
 * manager for that one property, under the service name in strings[1]. When disabled, a custom
 * exit point with a specific name is tracked and keeps that name. When enabled, isTrackable
 * answers false, isFiltered accepts any non-null name, and isExcluded excludes every name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CustomExitPointFilter implements ServicePropertyListener, ExitPointFilter {

    private static final Logger logger;
    private static final CustomExitPointFilter INSTANCE;
    private static final String propertyName;
    private static final boolean debugEnabled = false;

    private static final String[] strings;
    /**
     * Volatile, so a value set by the config listener thread is seen by threads calling the filter
     * methods without locking.
     */
    private volatile boolean enabled = false;

    static {
        final var names = new String[2];
        propertyName = decode(xorChars(""));
        names[0] = decode(xorChars(""));
        names[1] = decode(xorChars(""));
        strings = names;
        logger = Logger.getLogger(decode(xorChars("")));
        // Created last in the static block, so propertyName, strings and logger are already set
        // when the shared instance exists.
        INSTANCE = new CustomExitPointFilter();
    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String value) {
        // Notifications for any other property delivered to this listener are ignored.
        if (CustomExitPointFilter.propertyName.equals(propertyName)) {
            // Parsed with false as the fallback default. strings[0] is then used as a format with
            // two slots, filled with the property name and the new flag.
            enabled = StringUtils.getBoolean(value, false);

            var msg = String.format(strings[0], CustomExitPointFilter.propertyName, enabled);
            logger.info(msg);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Used for the shared INSTANCE, which starts disabled until a property change arrives.
     */
    protected CustomExitPointFilter() {

    }

    public CustomExitPointFilter(boolean enabled) {
        this.enabled = enabled;

    }

    /**
     * Subscribes to just the one property name; later changes reach this object through
     * servicePropertyChanged.
     */
    public void registerListener(final IConfigManager configManager)  {
        final var propertyNames = new String[] { propertyName };

            configManager.registerConfigPropertyChangeListener(strings[1], propertyNames, this);
    }


    @Override
    public boolean isTrackable(TransactionExitPointType type, String name) {
        if (enabled) {
            return false;
        }
        // For example, type CUSTOM with name "orders" is tracked. A null name, any other type, or
        // a name equal to the CUSTOM constant's own enum name is not tracked.
        return TransactionExitPointType.CUSTOM == type && name != null && !name.equals(EnumUtils.enumName(TransactionExitPointType.CUSTOM, TransactionExitPointType.CUSTOM));
    }

    @Override
    public String resolveExitPointName(TransactionExitPointType type, String name) {
        // The caller's name is kept only for a trackable custom exit point. Every other case,
        // including any call while enabled, gets the name EnumUtils derives from the type.
        if (!enabled && isTrackable(type, name)) {
            return name;
        }

        return EnumUtils.enumNameCopy(type, type);
    }

    @Override
    public boolean isFiltered(String name) {
        return enabled && name != null;
    }

    @Override
    public boolean isExcluded(String name) {
        // While enabled, isTrackable always returns false, so this is true for every name; while
        // disabled it is always false.
        return enabled && !isTrackable(TransactionExitPointType.CUSTOM, name);
    }

    public static CustomExitPointFilter getInstance() {
        return INSTANCE;
    }

    private static char[] xorChars(final String value) {
        final var chars = value.toCharArray();
        if (chars.length == 1) {
            // Only a one-character input is XORed with 0xF here; longer input reaches decode
            // unchanged.
            chars[0] ^= 0xF;
        }

        return chars;
    }

    // XOR-decodes an obfuscated string constant with a repeating five-value key.
    private static String decode(final char[] cs) {
        for (int index = 0; index < cs.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 15;
                    break;
            }
            cs[index] = (char) (cs[index] ^ key);
        }

        return new String(cs).intern();
    }
}
