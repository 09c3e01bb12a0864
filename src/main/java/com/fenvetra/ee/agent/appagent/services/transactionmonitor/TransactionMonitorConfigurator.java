/*
 * Keeps a registry of class and method interception rules built from one config property, plus an
 * enabled flag and a match counter. The constructor subscribes matchCounter to the STRINGS[7]
 * property and this object to STRINGS[3] and STRINGS[1] under STRINGS[6], and binds
 * TransactionMonitorInterceptor by class name. A change to STRINGS[3] clears the registry, turns
 * the value into TransactionMonitorInterceptor rules and applies them. STRINGS[1], through either
 * servicePropertyChanged or applyConfigData, sets the enabled flag via applyEnabledFlag. Callers
 * read isEnabled and getMatchCount.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigPropertyChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptionRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.MatcherCreationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.MatcherRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.util.string.StringUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class TransactionMonitorConfigurator
        implements ConfigPropertyChangeListener {
    private static final Logger logger;
    public static final String EMPTY = "";
    /**
     * Registered as its own property listener; getMatchCount only reads its count.
     */
    private final MatchCounter matchCounter;
    private final MatcherRegistry registry;
    /**
     * Starts true and changes only through applyEnabledFlag.
     */
    private final AtomicBoolean enabled;
    public static int controlState;
    private static final String[] STRINGS = {decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))};

    static {
        logger = Logger.getLogger(decode(prepare("")));
    }

    public TransactionMonitorConfigurator(IConfigManager configManager, InstrumentationContext bDContext) {
        int state = controlState;
        this.matchCounter = new MatchCounter();
        this.enabled = new AtomicBoolean(true);
        // The counter gets its own subscription, so its property never reaches
        // servicePropertyChanged here.
        configManager.registerConfigPropertyChangeListener(STRINGS[6], STRINGS[7], this.matchCounter);
        configManager.registerConfigPropertyChangeListener(STRINGS[6], new String[]{STRINGS[3], STRINGS[1]}, this);
        this.registry = new MatcherRegistry(logger, bDContext);
        // Binds the interceptor class that every rule built in servicePropertyChanged names.
        InterceptorClassRegistryBoot.bindClass(TransactionMonitorInterceptor.class.getName(), TransactionMonitorInterceptor.class);
        if (state != 0) {
            AFastMethodInterceptor.controlFlag = !AFastMethodInterceptor.controlFlag;
        }
    }

    /**
     * Reads only the STRINGS[1] entry; a null property map or a missing entry leaves the flag
     * unchanged.
     */
    public void applyConfigData(ConfigData configData) {
        String string;
        Map map = configData.getProperties();
        if (map != null && (string = (String) map.get(STRINGS[1])) != null) {
            this.applyEnabledFlag(string);
        }
    }

    /**
     * Dispatches on propertyName; uniquePropertyName is not read. For STRINGS[3], the registry is
     * cleared first, so an empty value returns with no rules and no apply call.
     */
    public void servicePropertyChanged(String uniquePropertyName, String propertyName, String propertyValue) {
        int state = controlState;
        block7:
        {
            try {
                if (propertyName.equals(STRINGS[3])) {
                    this.registry.clear();
                    if (StringUtil.isEmpty(propertyValue)) {
                        return;
                    }
                    // Each entry of the split value becomes one rule.
                    String[] stringArray = StringUtil.splitToArray(propertyValue);
                    if (logger.isDebugEnabled()) {
                        logger.debug(STRINGS[2] + Arrays.toString(stringArray));
                    }
                    for (String string : stringArray) {
                        // The entry is cut at the separator index: the text before it becomes the
                        // class argument, and the text from one past it becomes the method
                        // argument.
                        String string3 = string.substring(0, string.indexOf(""));
                        String string4 = string.substring(string.indexOf("") + 1);
                        // Uses MATCHES_CLASS matching and binds the match to
                        // TransactionMonitorInterceptor.
                        InterceptionRule methodMatcher = new InterceptionRule(POJOMatchType.MATCHES_CLASS, string3, string4, TransactionMonitorInterceptor.class);
                        this.registry.add(methodMatcher);
                        logger.info(STRINGS[5] + string3 + "" + string4);
                        if (state != 0) break;
                    }
                    // Rules take effect only here. If a MatcherCreationException is thrown
                    // earlier, it is logged below, and the registry stays cleared with its partial
                    // rules unapplied.
                    this.registry.apply();
                    if (state == 0) break block7;
                }
                if (propertyName.equals(STRINGS[1])) {
                    // Routes through the same path as applyConfigData, so both sources follow one
                    // parsing rule.
                    this.applyEnabledFlag(propertyValue);
                }
            } catch (MatcherCreationException bDMatcherCreationException) {
                bDMatcherCreationException.log(logger, this.getClass().getSimpleName() + STRINGS[4]);
            }
        }
        if (AFastMethodInterceptor.controlFlag) {
            state++;
            controlState = state;
        }
    }

    private void applyEnabledFlag(String string) {
        // The current value is the fallback passed to toBoolean. Example: when the flag is true
        // and the value gives no other result, the flag stays true.
        boolean b = StringUtil.toBoolean(string, this.enabled.get());
        this.enabled.set(b);
        // Logs the value read back after the set.
        logger.info(STRINGS[0] + this.enabled.get() + "");
    }

    public boolean isEnabled() {
        return this.enabled.get();
    }

    public int getMatchCount() {
        return this.matchCounter.getCount();
    }

    // First step of decoding the obfuscated string constants.
    private static char[] prepare(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            // Only a one-character input gets this extra XOR before decode.
            cs[0] ^= 0x70;
        }
        return cs;
    }

    // Second step: XOR each character with a rotating five-value key.
    private static String decode(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
            // The key is chosen by position modulo 5 and repeats every five characters.
            switch (i % 5) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 112;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        // Interned, so equal decoded constants share one String instance.
        return new String(cs).intern();
    }
}
