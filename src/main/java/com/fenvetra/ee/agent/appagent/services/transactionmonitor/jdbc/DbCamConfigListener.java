/*
 * Keeps two process-wide switches, rawSqlEnabled and configEnabled, in step with agent
 * configuration, and asks the JDBC transaction monitor to rebuild its rules whenever either
 * changes. The constructor registers this object for property changes and config-data changes,
 * then replays the current properties through servicePropertyChanged. loadConfiguration sets
 * rawSqlEnabled from the application's call-graph configuration, and servicePropertyChanged sets
 * configEnabled from one watched property; both then call refresh. isEnabled and
 * isBindCaptureEnabled read the flags statically, so callers need no reference to a listener
 * instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.config.Listener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigDataListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

/**
 * A config listener
 */
public class DbCamConfigListener implements ServicePropertyListener, ConfigDataListener {

    /**
     * Built once at class load. Index 2 becomes propertyName, index 0 is the second watched
     * property, and index 1 is the service name used both for registration and when replaying
     * initial properties.
     */
    private static final String[] decodedStrings = new String[]{
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
            decode(toXorChars("")),
    };
    private String propertyName = decodedStrings[2];
    private static final Logger logger = Logger.getLogger(decode(toXorChars("")));
    /**
     * Volatile so that a flag written on a configuration thread is seen by threads calling
     * isEnabled or isBindCaptureEnabled, without any locking.
     */
    private static volatile boolean rawSqlEnabled;
    private static volatile boolean configEnabled;

    private JdbcTransactionMonitor callGraphHandler;

    /**
     * callGraphHandler is assigned before applyProperties runs, because a replayed property can
     * reach refresh, which calls callGraphHandler.refreshRules.
     */
    public DbCamConfigListener(ConfigData configData, IConfigManager configManager, JdbcTransactionMonitor callGraphHandler) {
        this.callGraphHandler = callGraphHandler;

        // register the listeners
        configManager.registerConfigPropertyChangeListener(decodedStrings[1], new String[]{propertyName, decodedStrings[0]}, this);
        configManager.registerConfigPropertyChangeListener(this);
        configManager.registerConfigDataChangeListener(ReflectionHelper.getClassName(getClass()), this);
        Map<String, String> props = configData.getProperties();
        applyProperties(props);
    }

    public void applyTimestamps(ConfigRequest2 request) {
    }

    /**
     * A missing application configuration leaves rawSqlEnabled unchanged and skips the rule
     * refresh.
     */
    public void loadConfiguration(ConfigRequest2 request) {
        ApplicationConfiguration appConfig = request.getApplicationConfiguration();
        if (null == appConfig) {
            return;
        }

        rawSqlEnabled = appConfig.getCallGraphConfiguration().isRawSQL();
        refresh();
    }

    public static boolean isEnabled() {
        return rawSqlEnabled || configEnabled;
    }

    public static boolean isBindCaptureEnabled() {
        return rawSqlEnabled;
    }

    /**
     * siName is not consulted. For propertyName, a true value turns on DebugFlags, and the method
     * returns early unless JdbcConnectionExitPoint.debugFlag is set. Only the decodedStrings[0]
     * property changes configEnabled, parsed with false as the fallback, and only that change
     * triggers refresh.
     */
    public void servicePropertyChanged(String siName, String propertyName, String propertyValue) {
        logger.info(decodedStrings[3] + propertyName + decodedStrings[4] + propertyValue);
        if ((this.propertyName.equals(propertyName))) {
            if(Boolean.parseBoolean(propertyValue))
                DebugFlags.enable();
            if (!JdbcConnectionExitPoint.debugFlag)
                return;
        }

        if(propertyName.equals(decodedStrings[0])) {
            configEnabled = StringUtils.parseBoolean(propertyValue, false);
            refresh();
        }
    }

    /**
     * Sets the Oracle client-id index used for dbcam integration.
     */
    @Listener(name = "oracle-clientid-index", defaultValue = "1", description = "Oracle client-id index for dbcam integration")
    public void setOracleClientId(int index) {
        // Stores the index in TransactionTagger's static state, so it applies to all tagging
        // rather than to this listener; the annotation supplies 1 when no value is configured.
        TransactionTagger.setTagIndex(index);
    }




    /**
     * The debug flag is read once before the loop. When it is set, only the first key in the map's
     * iteration order is replayed; for example, a map with three entries yields one call.
     */
    private void applyProperties(Map<String, String> props) {
        final boolean flag = JdbcConnectionExitPoint.debugFlag;
        for(String s : props.keySet()) {
            servicePropertyChanged(decodedStrings[1], s, props.get(s));
            if (flag)
                break;
        }
    }

    /**
     * In passive mode the flags are still updated, so isEnabled reflects them, but the monitor's
     * rules are not rebuilt.
     */
    private void refresh() {
        if (AgentKernel.getInstance().isPassiveMode()) {
            return;
        }
        if (logger.isDebugEnabled()) logger.debug(decodedStrings[7] + configEnabled + decodedStrings[5] + decodedStrings[6] + rawSqlEnabled + "");
        callGraphHandler.refreshRules();
    }

    /**
     * Only a one-character string gets an extra XOR with 0x2f. decode then XORs every character in
     * place with a key chosen by position modulo 5, so position 6 uses the key for 1, which is 98,
     * and it interns the result.
     */
    private static char[] toXorChars(String s) {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x2f;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        int i = 0;
        for (int length = chars.length; i < length; i++) {
            chars[i] ^= switch (i % 5) {
                case 0 -> 27;
                case 1 -> 98;
                case 2 -> 36;
                case 3 -> 120;
                default -> 47;
            };
        }
        return new String(chars).intern();
    }
}
