/*
 * Finds the host and port a call targets by reflecting on a protocol object. resolveTarget calls
 * two no-arg methods to reach an endpoint value, unwraps holder types recognised by class-name
 * hash, and hands the first socket-address or URL holder to a reader that fills host and port.
 * buildKey resolves lazily on first use and joins a fixed prefix, the host and the optional port
 * into one string. Resolution state lives in instance fields, so one instance describes one
 * target, while the reflected member names come from a static label table filled once at class
 * load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.InetAddress;
import java.net.URL;

/**
 * Resolves the remote host and port of an exit call
 */
public class BackendIdentityResolver extends ExitCallContext {

    private String host = null;
    private String port = null;
    private String simpleClassName = null;
    private static final Logger log = Logger.getLogger(decode(toChars("")));
    /**
     * Class-name hashes computed once at class load; resolveTarget compares an endpoint's class
     * name hash with these four values instead of comparing strings, so a class is recognised by
     * its hash alone.
     */
    private final static int typeHashA = decode(toChars("")).hashCode();
    private final static int typeHashB = decode(toChars("")).hashCode();
    private final static int typeHashC = decode(toChars("")).hashCode();
    private final static int typeHashD = decode(toChars("")).hashCode();
    public static final String KEY_PREFIX = decode(toChars(""));
    /**
     * Becomes true only after resolveTarget ran with a non-null argument and no reflection error,
     * even when no endpoint type matched; buildKey uses it to resolve at most once.
     */
    private boolean resolved = false;
    /**
     * Shared mutable static read by resolveTarget and buildKey; while it is zero the unwrap loop
     * may run several passes, and when nonzero the loop stops after one pass and buildKey flips
     * AFastMethodInterceptor.toggle.
     */
    public static int ticks = 0;
    public static volatile BackendIdentityOption[] currentIdentity;
    /**
     * Filled in the static block before any instance exists; indices 0 to 3, 5 to 7 and 10 name
     * reflected methods or fields, 4 and 9 are log text, and 8 is the host used when nothing is
     * resolved.
     */
    private static final String[] labels = new String[11];

    static {
        labels[0] = decode(toChars(""));
        labels[1] = decode(toChars(""));
        labels[2] = decode(toChars(""));
        labels[3] = decode(toChars(""));
        labels[4] = decode(toChars(""));
        labels[5] = decode(toChars(""));
        labels[6] = decode(toChars(""));
        labels[7] = decode(toChars(""));
        labels[8] = decode(toChars(""));
        labels[9] = decode(toChars(""));
        labels[10] = decode(toChars(""));
    }

    /**
     * Passes the interceptor to ExitCallContext; no target is examined until resolveTarget or
     * buildKey runs.
     */
    public BackendIdentityResolver(ExitCallInterceptor prot) {
        super(prot);
    }

    public void resolveTarget(Object prot) {
        int injectedCreation = ticks;
        // The default host is set before any reflection runs, so buildKey's host.length() sees a
        // non-null host even when the endpoint is null, unrecognised or a reflection call fails.
        host = labels[8];

        // A null argument leaves resolved false, so the next buildKey call tries again.
        if (prot != null) {
            try {
                // Two no-arg calls, named by labels 7 and then 6, lead from the protocol object to
                // the endpoint value classified below; a null at either step leaves only the
                // default host.
                Object remoteEndpoint = ReflectionHelper
                        .invokeNoArgMethod(prot, labels[7]);
                if (remoteEndpoint != null) {
                    int resolutionAttempted = 0;
                    Object sockVal = ReflectionHelper.invokeNoArgMethod(
                            remoteEndpoint, labels[6]);
                    // Recorded before unwrapping, so it names the outer endpoint type rather than
                    // the unwrapped one.
                    simpleClassName = sockVal == null ? null : sockVal.getClass().getSimpleName();

                    // Unwraps nested endpoint holders until one with a known address type is reached
                    while (resolutionAttempted == 0 && sockVal != null) {
                        int classHashCode = sockVal.getClass().getName()
                                .hashCode();

                        // A holder of the first kind is replaced by its field named labels[10]
                        // and, while ticks is zero, the loop restarts so the unwrapped value is
                        // classified afresh; a null field ends the loop with the default host.
                        if (classHashCode == typeHashA) {
                            sockVal = ReflectionHelper.getFieldValueChecked(
                                    sockVal, labels[10], true);
                            if (injectedCreation == 0) {
                                continue;
                            }
                        }
                        if (classHashCode == typeHashB) {
                            sockVal = ReflectionHelper.getFieldValueChecked(
                                    sockVal, labels[5], true);
                            if (injectedCreation == 0) {
                                continue;
                            }
                        }
                        // Socket-address and URL holders are read here; any other class is only
                        // logged at debug level and leaves the default host and a null port.
                        handled: {
                            if (classHashCode == typeHashC) {
                                readSocketEndpoint(sockVal);
                                if (injectedCreation == 0) {
                                    break handled;
                                }
                            }
                            if (classHashCode == typeHashD) {
                                readUrlEndpoint(sockVal);
                                if (injectedCreation == 0) {
                                    break handled;
                                }
                            }
                            if (log.isDebugEnabled()) {
                                log.debug(labels[4] + sockVal.getClass());
                            }
                        }
                        // Ends the loop after one classification, whether or not a reader matched.
                        resolutionAttempted = 1;
                        if (injectedCreation != 0) {
                            break;
                        }
                    }
                }
                // Set even when remoteEndpoint was null or no type matched, so such targets are
                // not retried.
                resolved = true;
            } catch (ReflectionException2 e) {
                // Only log here if the exception has not been logged already
                if (!e.wasLogged())
                {
                    log.error(labels[9], e);
                }
            }
        }
    }

    private void readUrlEndpoint(Object urlObject)
            throws ReflectionException2 {
        // A URL without an explicit port reports -1, so the scheme's default port is used instead;
        // an http URL with no port yields "80".
        URL url = (URL) ReflectionHelper.getFieldValueChecked(urlObject,
                labels[3], true);
        host = url.getHost();
        int portNum = url.getPort();
        if (portNum == -1) {
            portNum = url.getDefaultPort();
        }
        port = String.valueOf(portNum);
    }

    private void readSocketEndpoint(Object socketObject) throws ReflectionException2 {
        Object inetSocketAddress = ReflectionHelper.invokeNoArgMethod(socketObject, labels[2]);
        // A null address keeps the host already set; InetAddress.getHostName may perform a reverse
        // name lookup.
        InetAddress inetAdd = (InetAddress) ReflectionHelper.invokeNoArgMethod(inetSocketAddress, labels[0]);
        if (inetAdd != null) {
            host = inetAdd.getHostName();
        }
        // The port is read from the address object even when its InetAddress was null.
        port = ReflectionHelper.invokeNoArgMethod(inetSocketAddress, labels[1]).toString();
    }

    public boolean isResolved() {
        return resolved;
    }

    /**
     * Get the host name this call is directed at
     * 
     * @return The host name this call is directed at
     */
    public String getHost() {
        return host;
    }

    /**
     * Get the host port this call is directed at
     * 
     * @return The host port this call is directed at
     */
    public String getPort() {
        return port;
    }

    /**
     * Simple class name of the outer endpoint value, or null when none was reached.
     */
    public String getSimpleClassName() {
        return simpleClassName;
    }

    /**
     * Build the backend key from the resolved host and port, resolving the target first if needed.
     * 
     * @param prot
     *            Object to resolve the target from
     * @return The backend key
     */
    public String buildKey(Object prot) {
        int hostLess = ticks;

        if (!resolved) {
            resolveTarget(prot);
        }

        // The builder is sized up front from the prefix and host lengths, plus the port length and
        // one more char when a port exists; a 4-char prefix, host "db01" and port "5432" give 4 +
        // 4 + 4 + 1 = 13.
        int keyLen = KEY_PREFIX.length() + host.length();

        if (port != null) {
            keyLen += port.length() + 1;
        }

        StringBuilder sb = new StringBuilder(keyLen);
        sb.append(KEY_PREFIX).append(host);
        
        // Without a port the key ends right after the host.
        if (port != null) {
            sb.append("").append(port);
        }
        
        String ret = sb.toString();
        // Flips the shared AFastMethodInterceptor.toggle when ticks was nonzero on entry;
        // PojoGathererInstaller's constructor reads that flag.
        if (hostLess != 0) {
            AFastMethodInterceptor.toggle = !AFastMethodInterceptor.toggle;
        }
        return ret;
    }

    /**
     * Only one-char inputs get an extra XOR here; every other length passes to decode unchanged.
     */
    private static char[] toChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x61;
        }
        return chars;
    }

    // Reverses the build-time string scrambling with a five-value rotating key
    private static String decode(char[] chars) {
        // Each char is XORed with a key chosen by its index modulo 5, so the pattern repeats every
        // five chars; the result is interned, so equal decoded texts share one String instance.
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
            case 0:
                key = 126;
                break;
            case 1:
                key = 76;
                break;
            case 2:
                key = 68;
                break;
            case 3:
                key = 26;
                break;
            default:
                key = 97;
            }

            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }
}
