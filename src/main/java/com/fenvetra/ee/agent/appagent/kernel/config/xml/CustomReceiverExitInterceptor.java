package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernelLoader;
import com.fenvetra.ee.agent.resolver.ComponentResolver;
import com.fenvetra.ee.agent.resolver.ResolverInfo;
import com.fenvetra.ee.agent.resolver.ResolverOptions;
import com.fenvetra.ee.agent.resolver.ResolverSettings;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class CustomReceiverExitInterceptor implements ConfigSource {
    private final String controllerHost;
    private final int controllerPort;
    private final String accountName;
    private final String installDir;
    private final String runtimeDir;
    private final String dataDir;
    private final String nodeName;
    private final ResolverOptions options;
    private final ResolverSettings connectionSettings;

    CustomReceiverExitInterceptor(String controllerHost, int controllerPort, String accountName, String installDir,
                                  String runtimeDir, String dataDir, String nodeName, ResolverOptions options,
                                  ResolverSettings connectionSettings) {
        this.controllerHost = controllerHost;
        this.controllerPort = controllerPort;
        this.accountName = accountName;
        this.installDir = installDir;
        this.runtimeDir = runtimeDir;
        this.dataDir = dataDir;
        this.nodeName = nodeName;
        this.options = options;
        this.connectionSettings = connectionSettings;
    }

    public String getControllerHost() {
        return controllerHost;
    }

    public int getControllerPort() {
        return controllerPort;
    }

    public String getUniqueHostInfo() {
        String uniqueHostId = connectionSettings == null ? null : connectionSettings.getUniqueHostId();
        if (uniqueHostId != null) {
            return uniqueHostId;
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return runtimeDir;
        }
    }

    public String[] getHostAddresses() {
        List<String> addresses = new ArrayList<String>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress()) {
                        addresses.add(address.getHostAddress());
                    }
                }
            }
        } catch (SocketException e) {
            return new String[0];
        }
        return addresses.toArray(new String[0]);
    }

    public String getDefaultNodeName() {
        return nodeName;
    }

    public String getServiceVersion() {
        return AgentKernelLoader.getKernel().getVersion();
    }

    public String getNodeNameOverride() {
        return options == null ? null : options.getNodeNameOverride();
    }

    public ComponentResolver getComponentResolver() {
        ResolverInfo info = AgentContext.getInstance().getResolverInfo();
        String application = info == null ? null : info.getApplicationName();
        String tier = info == null ? null : info.getTierName();
        String node = info != null && info.getNodeName() != null ? info.getNodeName() : nodeName;
        return new ComponentResolver(application, tier, node, options != null && options.isSelfService());
    }

    public Map<String, String> getConfigSettings() {
        return options == null ? Collections.<String, String>emptyMap() : options.getConfigSettings();
    }

    @Override
    public String toString() {
        return "account " + accountName + " at " + controllerHost + ":" + controllerPort + ", install " + installDir
                + ", data " + dataDir;
    }
}
