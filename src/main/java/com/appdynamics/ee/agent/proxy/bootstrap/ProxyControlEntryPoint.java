/*
 * Sets up logging and a multi-node proxy manager when the class loads, then starts a control
 * server and, if enabled, a proxy. The static block runs before main: it fills the string table
 * with decode, configures file logging from a file in the agent home's config directory, and
 * configures the manager singleton and creates its environment. Any failure there prints a stack
 * trace and exits. main then checks the log directory, initializes a temp dir and starts the
 * server from the system properties. It optionally starts a proxy from properties copied by
 * buildProxyProperties, and in standalone mode blocks forever.
 */
package com.appdynamics.ee.agent.proxy.bootstrap;

import com.appdynamics.ee.agent.proxy.bootstrap.multiagent.ProxyMultiNodeManager;
import com.appdynamics.ee.agent.proxy.kernel.Proxy;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentConfigException;
import com.fenvetra.ee.agent.util.LogRepositorySelector;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.StreamUtils;
import com.fenvetra.util.org.apache.log4j.FileAppender;
import com.fenvetra.util.org.apache.log4j.LogManager;
import com.fenvetra.util.org.apache.log4j.Logger;
import com.fenvetra.util.org.apache.log4j.xml.DOMConfigurator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Small class to set the log dir, configure properties and start the control server.
 */
public class ProxyControlEntryPoint {
    private static final String logConfigFileName;
    public static final String proxyConfigKey;
    private static final Logger log;
    private static final String proxyEnabledKey;
    /**
     * Lookup table filled once by the static block; main and buildProxyProperties refer to entries
     * only by index.
     */
    private static final String[] strings;

	public static void main(String[] _ArgsArray) {
		try {
		    log.info(strings[6]);

		    // A null value throws AgentConfigException, which the outer catch logs before calling
		    // System.exit(0).
		    String _LogDir = System.getProperty(strings[1]);
		    log.info(strings[4] + _LogDir);

		    if (_LogDir == null) {
		        throw new AgentConfigException(strings[8]);
		    }

            // The directory is checked before initTempDir and startServer receive it.
            StreamUtils.checkDirectory(new File(_LogDir), true, true);

            ProxyBootstrap.initTempDir(_LogDir);
            ProxyBootstrap.startServer(System.getProperties());

		    log.info(strings[3]);

		    // The false argument is the fallback used by getBoolean.
		    boolean _ProxyEnabled = StringUtils.getBoolean(System.getProperty(proxyEnabledKey), false);

		    log.info(strings[2] + _ProxyEnabled);

		    if (_ProxyEnabled) {
		        // This inner catch keeps a proxy start failure away from the outer catch, so the
		        // already started server keeps running and main goes on to the standalone wait.
		        try {
		            Properties _ProxyProps = buildProxyProperties();
                    ProxyMultiNodeManager.getInstance().startProxy(_ProxyProps);
                } catch (Exception e) {
                    log.fatal(strings[5], e);
		        }
		    }

		    if (JavaAgent.isStandalone()) {
                if (System.getProperty(strings[7]) == null) {
		    	    // Joining the current thread waits for itself and never returns, so main
		    	    // blocks indefinitely; main returns normally when not standalone or when the
		    	    // property at strings[7] is set.
		    	    Thread.currentThread().join();
                }
		    }
		} catch (Exception e) {
		    log.error(strings[0], e);
		    System.exit(0);
		}
	}

	/**
	 * Copies selected system properties into a new Properties under different keys, skipping any
	 * that are absent, so the result can be empty.
	 */
	private static Properties buildProxyProperties() {
        Properties _Props = new Properties();

        String _Prop = System.getProperty(strings[28]);
        if (_Prop != null) {
            _Props.put(strings[10], _Prop);
        }
        _Prop = System.getProperty(strings[25]);
        if (_Prop != null) {
            _Props.put(strings[15], _Prop);
        }
        _Prop = System.getProperty(strings[33]);
        if (_Prop != null) {
            _Props.put(strings[18], _Prop);
        }
        _Prop = System.getProperty(strings[9]);
        if (_Prop != null) {
            _Props.put(strings[27], _Prop);
        }
        _Prop = System.getProperty(strings[34]);
        if (_Prop != null) {
            _Props.put(strings[23], _Prop);
        }

        _Prop = System.getProperty(strings[17]);
        if (_Prop != null) {
            // The value is normalized to the text "true" or "false" rather than copied as given.
            _Props.put(strings[31], Boolean.toString(StringUtils.getBoolean(_Prop,  false)));
        }

        _Prop = System.getProperty(strings[26]);
        if (_Prop != null) {
            _Props.put(strings[13], _Prop);
            // This property is read only when the one at strings[26] is set.
            _Prop = System.getProperty(strings[29]);
            if (_Prop != null) {
                _Props.put(strings[24], _Prop);
            }
        }

        _Prop = System.getProperty(strings[22]);
        if (_Prop != null) {
            _Props.put(strings[14], _Prop);
            // Everything in this block depends on strings[22]; strings[16] also needs strings[20],
            // so with strings[22] unset, strings[21], strings[20] and strings[16] are ignored even
            // if set.
            _Prop = System.getProperty(strings[21]);
            if (_Prop != null) {
                _Props.put(strings[12], _Prop);
            }
            _Prop = System.getProperty(strings[20]);
            if (_Prop != null) {
                _Props.put(strings[11], _Prop);
                _Prop = System.getProperty(strings[16]);
                if (_Prop != null) {
                    _Props.put(strings[19], _Prop);
                }
            }
        }

        _Prop = System.getProperty(strings[32]);
        if (_Prop != null) {
            _Props.put(strings[30], _Prop);
        }

        return _Props;
    }

    // Must be initialized before the static block below, which decodes the strings
    private static final int xorKeys[] = new int[]{
            11,
            18,
            25,
            14,
            85
    };

    static {
        // Static initializers run in textual order, so xorKeys already holds its keys when these
        // calls run.
        logConfigFileName = decode(toXorChars(""));
        proxyEnabledKey = decode(toXorChars(""));
        proxyConfigKey = decode(toXorChars(""));

        // Built in a local array and assigned to the final field only after all 35 entries are
        // set.
        String[] _Strings = new String[35];
        _Strings[0] = decode(toXorChars(""));
        _Strings[1] = decode(toXorChars(""));
        _Strings[2] = decode(toXorChars(""));
        _Strings[3] = decode(toXorChars(""));
        _Strings[4] = decode(toXorChars(""));
        _Strings[5] = decode(toXorChars(""));
        _Strings[6] = decode(toXorChars(""));
        _Strings[7] = decode(toXorChars(""));
        _Strings[8] = decode(toXorChars(""));
        _Strings[9] = decode(toXorChars(""));
        _Strings[10] = decode(toXorChars(""));
        _Strings[11] = decode(toXorChars(""));
        _Strings[12] = decode(toXorChars(""));
        _Strings[13] = decode(toXorChars(""));
        _Strings[14] = decode(toXorChars(""));
        _Strings[15] = decode(toXorChars(""));
        _Strings[16] = decode(toXorChars(""));
        _Strings[17] = decode(toXorChars(""));
        _Strings[18] = decode(toXorChars(""));
        _Strings[19] = decode(toXorChars(""));
        _Strings[20] = decode(toXorChars(""));
        _Strings[21] = decode(toXorChars(""));
        _Strings[22] = decode(toXorChars(""));
        _Strings[23] = decode(toXorChars(""));
        _Strings[24] = decode(toXorChars(""));
        _Strings[25] = decode(toXorChars(""));
        _Strings[26] = decode(toXorChars(""));
        _Strings[27] = decode(toXorChars(""));
        _Strings[28] = decode(toXorChars(""));
        _Strings[29] = decode(toXorChars(""));
        _Strings[30] = decode(toXorChars(""));
        _Strings[31] = decode(toXorChars(""));
        _Strings[32] = decode(toXorChars(""));
        _Strings[33] = decode(toXorChars(""));
        _Strings[34] = decode(toXorChars(""));
        strings = _Strings;

        try {
            String _AdAgentHome = Proxy.getAgentHome();
            String _ConfigFile = _AdAgentHome + File.separator + JavaAgent.CONFIG_DIR + File.separator + ProxyControlEntryPoint.logConfigFileName;
            // When this property is absent, the agent home is used as the log directory.
            String _LogDirPropKey = decode(toXorChars("")), _LogDir = System.getProperty(_LogDirPropKey, _AdAgentHome);
            String _ResolvedLogDir = Proxy.resolveLogDir(_LogDir);

            // Set up the file logging properties
            File _File = new File(_ConfigFile);
            StreamUtils.checkFile(_File, true, false);
            // The property is replaced with the resolved path before configure runs, so anything
            // reading it during configuration sees that path.
            System.setProperty(_LogDirPropKey, _ResolvedLogDir);
            LogManager.setRepositorySelector(new LogRepositorySelector(), null);
            DOMConfigurator.configure(_ConfigFile);
            // The resolved directory is checked only after logging has been configured.
            StreamUtils.checkDirectoryPath(_ResolvedLogDir, true, true);

            // Configure the node manager and create its environment
            Map<String, String> _Conf = new HashMap<String, String>();
            _Conf.put(decode(toXorChars("")), decode(toXorChars("")));
            ProxyMultiNodeManager _ControlServer = ProxyMultiNodeManager.getInstance();
            _ControlServer.configure(_Conf);
            // The environment gets the unresolved log directory, not _ResolvedLogDir.
            _ControlServer.createEnvironment(_AdAgentHome, _LogDir);
        } catch (Exception ex) {
            // Output goes to System.out because log is not assigned until after this try block.
            System.out.println(decode(toXorChars("")));
            ex.printStackTrace();
            System.exit(0);
        }
        // log is assigned last, so it is still null throughout the code above in this block.
        log = Logger.getLogger(decode(toXorChars("")));
    }

    /**
     * XORs each char in place with xorKeys[i % 5], so positions 0 and 5 both use 11 and position 7
     * uses 25. The caller's array is modified, and the result is interned so equal strings share
     * one instance.
     */
    private static String decode(char[] arrc) {
        int n = arrc.length;
        for (int i = 0; i < n; ++i) {
            int n2 = i;
            arrc[n2] = (char)(arrc[n2] ^ xorKeys[i % 5]);
        }
        return new String(arrc).intern();
    }

    /**
     * A one-char input is first XORed with 85, and decode then XORs it with 11, a net XOR of 94.
     * Longer inputs are returned unchanged.
     */
    private static char[] toXorChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] = (char)(c[0] ^ 85);
        }
        return c;
    }
}
