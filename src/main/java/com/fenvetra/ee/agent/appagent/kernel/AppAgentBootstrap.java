/*
 * Prepares agent startup state on a ServiceInterceptor. initialize copies one system property,
 * with a random UUID appended, into another property and runs a HostResolver over two candidate
 * node directories. It then uses the resolution result to create and canonicalize the runtime
 * directory and to set the host name. The resolver's success flag is read before those steps and
 * returned, so the directory and host-name steps run even when resolution failed. A directory that
 * cannot be created ends initialize with IllegalArgumentException.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.resolver.ResolverSettings;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.util.StreamUtils;
import com.fenvetra.ee.util.string.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

public class AppAgentBootstrap {
    private static final String[] strings;

    static {
        String[] decoded = new String[9];
        decoded[0] = decodeString("");
        decoded[1] = decodeString("");
        decoded[2] = decodeString("");
        decoded[3] = decodeString("");
        decoded[4] = decodeString("");
        decoded[5] = decodeString("");
        decoded[6] = decodeString("");
        decoded[7] = decodeString("");
        decoded[8] = decodeString("");
        strings = decoded;
    }
    
    /**
     * Builds a new NamedLogger on every call instead of caching one.
     */
    static com.fenvetra.ee.util.logging.NamedLogger getLogger() {
        return new com.fenvetra.ee.util.logging.NamedLogger(AppAgentBootstrap.strings[8]);
    }
    
    private static com.fenvetra.ee.agent.resolver.HostResolver runResolution(final ServiceInterceptor interceptor, final String baseDir, final ResolverSettings settings, final String secondaryDir) {
        // Both candidate paths end in agentDirName, then nodeDirName, one under baseDir and one
        // under secondaryDir; for example, baseDir /opt/x gives
        // /opt/x/<agentDirName>/<nodeDirName> on Unix.
        final com.fenvetra.ee.agent.resolver.HostResolver resolver = new com.fenvetra.ee.agent.resolver.HostResolver(ServiceInterceptor.logger, settings, baseDir + File.separator + ServiceInterceptor.agentDirName + File.separator + ServiceInterceptor.nodeDirName, secondaryDir + File.separator + ServiceInterceptor.agentDirName + File.separator + ServiceInterceptor.nodeDirName);
        resolver.run();
        return resolver;
    }
    
    private static void ensureDirectory(final ServiceInterceptor logging, final com.fenvetra.ee.agent.resolver.ResolutionResult heapSizeMb, final String javaHome) {
        // The result's directory override wins; otherwise the javaHome argument is used, which
        // initialize fills with cfgDirName.
        logging.runtimeDir =  heapSizeMb.getDirectoryOverride() != null ? heapSizeMb.getDirectoryOverride() : javaHome;

        final File p = new File(logging.runtimeDir);
        if (!p.exists()) {
            // mkdirs also creates missing parents; false means the tree could not be made, and
            // startup stops with an exception.
            final boolean created = p.mkdirs();

            if (!created) {
                throw new IllegalArgumentException(AppAgentBootstrap.strings[1] + p.getPath());
            }
        }

        try {
            // If canonicalization fails, the uncanonical path already stored in runtimeDir is kept
            // and only a warning is logged.
            logging.runtimeDir = p.getCanonicalPath();
        }
        catch (IOException is) {
            ServiceInterceptor.logger.warn(AppAgentBootstrap.strings[2] + p);
        }
        ServiceInterceptor.logger.info(AppAgentBootstrap.strings[0] + logging.runtimeDir + "");
    }
    
    static void resolveHostName(final ServiceInterceptor logging, String hostNameFromCmdLine) {
        if (StringUtils.isEmpty(hostNameFromCmdLine)) {
            try {
                logging.hostName = StreamUtils.normalize(InetAddress.getLocalHost().getHostName());
            }
            catch (UnknownHostException is) {
                ServiceInterceptor.logger.warn(AppAgentBootstrap.strings[5] + is.getMessage() + AppAgentBootstrap.strings[3]);

                // An empty string, not null, is stored when the local host cannot be resolved.
                logging.hostName = "";
            }
        } else {
            logging.hostName = StreamUtils.normalize(hostNameFromCmdLine);
        }

        // This is true only for a non-empty argument, so a name looked up through InetAddress does
        // not count as provided.
        logging.hostNameProvided = StringUtils.isEmpty(hostNameFromCmdLine) == false;
        ServiceInterceptor.logger.info(AppAgentBootstrap.strings[4] + logging.hostName + "");
    }
    
    private static void initUniqueId() {
        final String s = System.getProperty(AppAgentBootstrap.strings[6]);

        if (s != null) {
            // For example, a source value of node becomes node followed by the 36-character UUID
            // text; nothing is set when the source property is absent.
            System.setProperty(AppAgentBootstrap.strings[7], s + "" + UUID.randomUUID().toString());
        }
    }
    
    static AgentType getAgentType() {
        return AgentType.APP_AGENT;
    }
    
    static boolean initialize(final ServiceInterceptor logging, final String cfgDirName, final ResolverSettings dirPropName, final String secondaryDir) {
        initUniqueId();
        final com.fenvetra.ee.agent.resolver.HostResolver r = runResolution(logging, cfgDirName, dirPropName, secondaryDir);
        final boolean successful = r.isSuccessful();

        final com.fenvetra.ee.agent.resolver.ResolutionResult result = r.getResult();
        ensureDirectory(logging, result, cfgDirName);
        resolveHostName(logging, result.getHostName());
        return successful;
    }

    // XOR-decodes an obfuscated string literal
    private static String decodeString(String x) {
        char[] chars = x.toCharArray();
        int count = chars.length;
        for (int i = 0; i < count; i++) {
            chars[i] = (char) (chars[i] ^ (new int[]{15, 61, 55, 27, 75})[(i % 5)]);
        }
        return new String(chars).intern();
    }
}
