package com.fenvetra.ee.agent.resolver;

public class ResolverSettings {
    public static final String HOST_PROPERTY = "fenvetra.controller.host";
    public static final String PORT_PROPERTY = "fenvetra.controller.port";
    public static final String SSL_PROPERTY = "fenvetra.controller.ssl";
    public static final String KEYSTORE_PATH_PROPERTY = "fenvetra.controller.keystore";
    public static final String KEYSTORE_PASSWORD_PROPERTY = "fenvetra.controller.keystorePassword";
    public static final String UNIQUE_HOST_PROPERTY = "fenvetra.agent.uniqueHostId";

    private final String host;
    private final int port;
    private final boolean sslEnabled;
    private final String keystorePath;
    private final String keystorePassword;
    private final String uniqueHostId;

    public ResolverSettings(String host, int port, boolean sslEnabled, String keystorePath, String keystorePassword,
                            String uniqueHostId) {
        this.host = host;
        this.port = port;
        this.sslEnabled = sslEnabled;
        this.keystorePath = keystorePath;
        this.keystorePassword = keystorePassword;
        this.uniqueHostId = uniqueHostId;
    }

    public static ResolverSettings fromSystemProperties() {
        return new ResolverSettings(System.getProperty(HOST_PROPERTY, "localhost"),
                Integer.getInteger(PORT_PROPERTY, 8090),
                Boolean.getBoolean(SSL_PROPERTY),
                System.getProperty(KEYSTORE_PATH_PROPERTY),
                System.getProperty(KEYSTORE_PASSWORD_PROPERTY),
                System.getProperty(UNIQUE_HOST_PROPERTY));
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public boolean isKeystoreEnabled() {
        return keystorePath != null;
    }

    public String getKeystorePath() {
        return keystorePath;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public String getUniqueHostId() {
        return uniqueHostId;
    }

    @Override
    public String toString() {
        return "controller " + host + ":" + port + (sslEnabled ? " (ssl)" : "");
    }
}
