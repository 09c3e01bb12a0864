/*
 * Holds the set of exception class names whose errors are ignored, starting from a fixed built-in
 * set and extending it from a configuration property. The constructor registers the object as a
 * listener for that property and then hands it to ErrorFactory. On each change of the property, a
 * new set is built from the defaults plus the names in the new value, and it replaces the old set
 * through a volatile field. isIgnored checks a throwable's class name against whichever set is
 * current.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.util.ClassUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Set;

public class IgnoredExceptionFilter
        implements ServicePropertyListener {
    /**
     * Used both as the service id to listen on and as the property name that
     * servicePropertyChanged acts on.
     */
    public static final String ignoreConfigKey = decode(prepare(""));

    private static final String[] messages = { decode(prepare("")), decode(prepare(""))
    };

    private static final Logger log = Logger.getLogger(decode(prepare("")));

    /**
     * The whole set is replaced on each change and never edited after it is assigned, so readers
     * see either the old or the new set in full. It starts out as the shared default set.
     */
    private volatile Set<String> ignoredNames;
    /**
     * Filled once in the static initializer with seven names.
     */
    private static final Set<String> ignoredTypes;

    public IgnoredExceptionFilter(IConfigManager configManager)
    {
        registerListener(configManager);
        this.ignoredNames = ignoredTypes;
        ErrorFactory.setIgnoredExceptionFilter(this);
    }

    private void registerListener(IConfigManager configManager) {
        String[] serviceIds = { ignoreConfigKey };
        configManager.registerConfigPropertyChangeListener(messages[0], serviceIds, this);
    }

    /**
     * Changes to other properties are ignored. Each change rebuilds the set from the defaults
     * instead of adding to the previous one: a value holding X, followed later by one holding Y,
     * leaves the defaults plus Y, and X is gone.
     */
    public void servicePropertyChanged(String serviceId, String property, String value)
    {
        if (ignoreConfigKey.equals(property))
        {
            Set<String> newExceptions = StringUtils.splitToSet(value);
            // The set is filled completely before it is published in the volatile field.
            Set<String> exceptions = new HashSet();
            exceptions.addAll(ignoredTypes);
            exceptions.addAll(newExceptions);
            // The guard avoids building the toString text when debug logging is off.
            if (log.isDebugEnabled()) {
                log.debug(messages[1] + exceptions.toString());
            }

            this.ignoredNames = exceptions;
        }
    }

    /**
     * Compares only the throwable's own class name as ClassUtil returns it, so a listed superclass
     * name does not cover its subclasses. A null error throws NullPointerException.
     */
    public boolean isIgnored(Throwable error)
    {
        return this.ignoredNames.contains(ClassUtil.getClassName(error.getClass()));
    }

    static
    {
        HashSet defaultExceptions = new HashSet();
        defaultExceptions.add(decode(prepare("")));
        defaultExceptions.add(decode(prepare("")));
        defaultExceptions.add(decode(prepare("")));
        defaultExceptions.add(decode(prepare("")));
        defaultExceptions.add(decode(prepare("")));
        defaultExceptions.add(decode(prepare("")));
        defaultExceptions.add(decode(prepare("")));
        ignoredTypes = defaultExceptions;
    }

    /**
     * Returns a new array that decode may overwrite; a one-character name gets an extra XOR with
     * 0x4E first.
     */
    private static char[] prepare(String name) {
        char[] chars = name.toCharArray();

        // single-character strings get an extra XOR step
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 0x4E);
        }

        return chars;
    }

    // Decodes an XOR-obfuscated string with a five-character repeating key.
    private static String decode(char[] pass) {
        int xorMax = 5;
        int key;

        for (int i = 0; i < pass.length; i++) {
            switch (i % xorMax)
            {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 78;
                    break;
            }

            pass[i] = (char)(pass[i] ^ key);
        }
        return new String(pass).intern();
    }
}
