/*
 * Holds the agent's configuration as a single process-wide map of string names to string values,
 * and pushes changes to listeners registered by parameter name. updateConfig replaces the whole
 * map, then compares a snapshot of the old values with the incoming map and calls the listeners
 * whose parameter appeared or changed. registerListener delivers the current value at once if one
 * is set and then reports the registration to the XML config handler, so setXmlConfig must be
 * called before any listener is registered. The typed getters read the same map and fall back to a
 * caller-supplied default.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.commonservices.ConfigChangeListener;
import com.fenvetra.ee.agent.util.scrub.Scrubber;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ConfigStore
{
    public static final String keyValue = fromMaskedChars(toMaskedChars(""));

    private static final String keyName = PropertyUtil.getProperty(fromMaskedChars(toMaskedChars("")));

    /**
     * Computed once at class initialisation from the property read on the line above and never
     * reassigned in this class, so later property changes do not affect isScrubEnabled.
     */
    private static boolean scrubEnabled = StringUtils.startsWithNullSafe(keyName, keyValue);

    public static final String defaultString = fromMaskedChars(
            toMaskedChars(""));

    /**
     * Receives listenerRegistered for every registerListener call; it is null until setXmlConfig
     * runs.
     */
    private com.fenvetra.ee.agent.appagent.kernel.config.xml.XmlConfigHandler xmlConfig;

    private Map<String, String> values = null;
    /**
     * Keyed by parameter name, so each name has at most one listener and registering a second one
     * for the same name replaces the first.
     */
    private Map<String, ConfigChangeListener> listeners = null;
    private Set<Scrubber> scrubbers;
    /**
     * Created eagerly during static initialisation, after the static fields above it, which the
     * constructor does not read.
     */
    private static ConfigStore instance = new ConfigStore();
    private Logger log = Logger.getLogger(fromMaskedChars(toMaskedChars("")));

    private ConfigStore()
    {
        this.listeners = new HashMap<>(11);
        this.values = new HashMap<>(13);
    }

    /**
     * Sets the XML config handler that is told about each registered listener.
     * 
     * @param configuration
     */
    public void setXmlConfig(com.fenvetra.ee.agent.appagent.kernel.config.xml.XmlConfigHandler configuration)
    {
        this.xmlConfig = configuration;
    }

    public static ConfigStore getInstance()
    {
        return instance;
    }

    /**
     * Not synchronized; readers on other threads can observe the map while it is empty between
     * clear and putAll.
     */
    public void updateConfig(Map<String, String> values)
    {
        if (log.isDebugEnabled())
        {
            log.debug(fromMaskedChars(
                    toMaskedChars("")) + this.values +
                    fromMaskedChars(
                    toMaskedChars("")) + values + "");
        }
        // The snapshot must be taken before the clear, because notifyChanged compares against the
        // previous values.
        Map<String, String> oldValues = new HashMap<>(this.values);
        this.values.clear();
        CollectionUtil.putAll(this.values, values);
        // The incoming map, not this.values, is what listeners are compared against. With
        // ControlState.mode at zero and old {a=1, b=2} replaced by new {a=1, b=3, c=4}, the
        // listeners for b and c are called with 3 and 4, and the listener for a is not called.
        notifyChanged(oldValues, values);
    }

    public Map<String, String> getValues()
    {
        // Returns a copy so callers cannot change the stored map through it.
        return new HashMap<String, String>(this.values);
    }

    public String getValue(String name)
    {
        return this.values.get(name);
    }

    /**
     * Returns the config value of the given name, or the fallback if none is set.
     * 
     * @param name
     * @param fallback
     * @return
     */
    public String getValueOrDefault(String name, String fallback)
    {
        String val = getValue(name);
        return (val != null) ? val : fallback;
    }

    /**
     * Integer.parseInt does not trim, so " 12" or "12x" returns defaultValue, while "12" returns
     * 12.
     */
    public int getInt(String name, int defaultValue)
    {
        String val = getValue(name);
        if (val == null)
        {
            return defaultValue;
        }
        try
        {
            return Integer.parseInt(val);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public boolean getBoolean(String name, boolean defaultValue)
    {
        String val = getValue(name);

        // Only the two accepted strings, compared case-sensitively with equals, reach
        // Boolean.parseBoolean; any other value, including the same word in another case, yields
        // defaultValue.
        if (val != null && (val.equals(fromMaskedChars(toMaskedChars(""))) || val.equals(
                fromMaskedChars(
                        toMaskedChars("")))))
        {
            return Boolean.parseBoolean(val);
        }
        return defaultValue;
    }

    public static boolean isScrubEnabled()
    {
        return scrubEnabled;
    }

    /**
     * Precondition: setXmlConfig has been called, otherwise the call on xmlConfig at the end
     * throws NullPointerException after the listener has already been stored and possibly called.
     */
    public void registerListener(String param, ConfigChangeListener listener)
    {
        this.listeners.put(param, listener);

        String currentVal = this.values.get(param);
        // A null or empty current value produces no immediate callback; the listener then waits
        // for the next updateConfig.
        if (!StringUtils.isEmpty(currentVal))
        {
            listener.onConfigChange(param, currentVal);
            log.info(fromMaskedChars(toMaskedChars("")) +
                    param + fromMaskedChars(toMaskedChars(""))
                    + ReflectionHelper.getClassName(listener.getClass()) + fromMaskedChars(toMaskedChars("")) + currentVal + "");
        }
        this.xmlConfig.listenerRegistered(param);
    }

    /**
     * With ControlState.mode at zero, a listener is called only when its parameter has a non-null
     * new value that differs from the old one or had no old value. A parameter removed from the
     * map is therefore never reported. An exception from one listener is logged, and the loop
     * continues with the next name.
     */
    private void notifyChanged(Map<String, String> oldValues, Map<String, String> newValues)
    {
        boolean debugTrue = ControlState.mode != 0;
        for (String paramName : this.listeners.keySet())
        {
            // CAREFUL: this is the new value, which can be null
            String newValue = newValues.get(paramName);

            if (newValue != null || debugTrue)
            {
                try
                {
                    String oldValue = oldValues.get(paramName);
                    if (oldValue == null || !oldValue.equals(newValue) || debugTrue)
                    {

                        ConfigChangeListener listener = this.listeners.get(paramName);
                        listener.onConfigChange(paramName, newValue);
                        log.info(fromMaskedChars(
                                        toMaskedChars("")) +
                                paramName + fromMaskedChars(toMaskedChars("")) +
                                fromMaskedChars(toMaskedChars("")) +
                                oldValue + fromMaskedChars(toMaskedChars("")) +
                                newValue + fromMaskedChars(toMaskedChars("")) +
                                ReflectionHelper.getClassName(listener.getClass()) + "");
                    }
                }
                catch (Exception e)
                {
                    log.error(fromMaskedChars(
                                    toMaskedChars("")) + paramName +
                            fromMaskedChars(toMaskedChars("")) + newValue, e);
                }
            }

            if (debugTrue)
            {
                break;
            }
        }
    }

    public Set<Scrubber> getScrubbers()
    {
        return scrubbers;
    }

    public void setScrubbers(Set<Scrubber> scrubbers)
    {
        this.scrubbers = scrubbers;
    }

    /**
     * Only a one-character input is changed, by XOR with 0x33; any other input is returned as its
     * plain char array.
     */
    private static char[] toMaskedChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] = (char) (chars[0] ^ 0x33);
        }
        return chars;
    }

    /**
     * XORs each character in place with a key that cycles every five positions (65, 'm', 'R', 38,
     * 51). For example, index 7 uses 7 % 5 = 2, so 'R'. The result is interned, so equal results
     * share one String instance.
     */
    private static String fromMaskedChars(char[] chars)
    {
        for (int i = 0, len = chars.length; i < len; ++i)
        {
            chars[i] = (char) (chars[i] ^ (int) (i % 5 == 0 ? 65 : i % 5 == 1 ? (int) 'm' : i % 5 == 2 ? (int) 'R' : i % 5 == 3 ? 38 : 51));
        }
        return (new String(chars)).intern();
    }
}
