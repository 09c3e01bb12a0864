package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.agent.resolver.ResolverSettings;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.rest.RestXmlNode;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerContext;

import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public abstract class RequestBase implements ServerRequest {
    static final String BASE_PATH = "/controller/instance/";
    static final String CONTENT_TYPE = "application/xml; charset=UTF-8";
    static final int CONNECT_TIMEOUT_MILLIS = 10000;
    static final int READ_TIMEOUT_MILLIS = 60000;
    static final String ROOT = "request";
    static final String RESPONSE_MESSAGE = "message";
    static final String PIGGY_BACK = "piggyBackObject";

    private static volatile boolean sslEnabled;
    private static volatile SSLContext sslContext;
    private static volatile AgentLogger transportLogger;

    protected final String host;
    protected final int port;
    protected final String machineId;
    protected final AgentLogger logger;
    protected final Map<String, String> responseAttributes = new LinkedHashMap<String, String>();
    protected final List<RestXmlNode> responseChildren = new ArrayList<RestXmlNode>();
    protected Element responseRoot;
    private volatile ControllerContext controllerContext;
    private volatile ResponsePiggyBackObject piggyBackObject;

    protected RequestBase(String host, int port, String machineId, AgentLogger logger) {
        this.host = host;
        this.port = port;
        this.machineId = machineId;
        this.logger = logger;
    }

    protected RequestBase(ControllerContext response, AgentLogger logger) {
        this(null, 0, null, logger);
        this.controllerContext = response;
        if (response != null) {
            readResponse(response.getResponseData());
        }
    }

    static void configure(ResolverSettings settings, AgentLogger logger, boolean ssl, KeyStore keyStore) {
        transportLogger = logger;
        sslEnabled = ssl;
        sslContext = null;
        if (ssl && keyStore != null) {
            try {
                TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init(keyStore);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, trust.getTrustManagers(), null);
                sslContext = context;
            } catch (Exception e) {
                logger.warn("Cannot use the controller key store " + settings.getKeystorePath() + ": " + e);
            }
        }
    }

    protected abstract String getRequestName();

    protected abstract void writePayload(RequestXml xml);

    public String getRequestPath() {
        return BASE_PATH + (this.machineId == null ? "" : this.machineId + "/") + getRequestName();
    }

    public String toPayload() {
        RequestXml xml = new RequestXml(ROOT);
        writePayload(xml);
        return xml.toString();
    }

    protected ControllerContext exchange() {
        ControllerContext context = new ControllerContext();
        HttpURLConnection connection = null;
        try {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("interrupted");
            }
            connection = openConnection(this.host, this.port, getRequestPath());
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", CONTENT_TYPE);
            byte[] payload = toPayload().getBytes(StandardCharsets.UTF_8);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(payload);
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            context.setStatusCode(status);
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : read(in);
            context.setData(body);
            if (status >= 400) {
                context.setError("Controller answered " + status + " to " + getRequestPath());
            }
        } catch (SocketTimeoutException e) {
            context.setTimeout(true);
            context.setError("Timed out talking to the controller at " + this.host + ":" + this.port, e);
        } catch (InterruptedIOException e) {
            context.setCancelled(true);
            context.setWarningSuppressed(true);
            context.setError("Send to the controller at " + this.host + ":" + this.port + " cancelled", e);
        } catch (IOException e) {
            context.setError("Cannot reach the controller at " + this.host + ":" + this.port + ": " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        this.controllerContext = context;
        readResponse(context.getResponseData());
        if (context.isFailed() && transportLogger != null && transportLogger.isDebugEnabled()) {
            transportLogger.debug(context.getErrorMessage());
        }
        return context;
    }

    private void readResponse(String data) {
        this.responseAttributes.clear();
        this.responseAttributes.putAll(RequestXml.parseAttributes(data));
        this.responseChildren.clear();
        this.responseChildren.addAll(RequestXml.parseChildren(data));
        this.responseRoot = ReplyPayload.parse(data);
        this.piggyBackObject = null;
        Element piggyBack = ReplyPayload.child(this.responseRoot, PIGGY_BACK);
        if (piggyBack != null) {
            try {
                this.piggyBackObject = (ResponsePiggyBackObject) ReplyPayload.decode(piggyBack, ResponsePiggyBackObject.class, null);
            } catch (Exception e) {
                if (this.logger != null) {
                    this.logger.warn("Cannot read the piggy-back object of " + getRequestName() + ": " + e);
                }
            }
        }
    }

    public static HttpURLConnection openConnection(String host, int port, String path) throws IOException {
        URL url = new URL(sslEnabled ? "https" : "http", host, port, path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection instanceof HttpsURLConnection && sslContext != null) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
        }
        return connection;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    public ControllerContext getControllerContext() {
        return this.controllerContext;
    }

    protected boolean isResponseOk() {
        ControllerContext context = this.controllerContext;
        return context != null && !context.isFailed() && !context.isInvalid();
    }

    protected String getResponseAttribute(String name) {
        return this.responseAttributes.get(name);
    }

    public ResponsePiggyBackObject getPiggyBackObject() {
        return this.piggyBackObject;
    }

    public void setPiggyBackObject(ResponsePiggyBackObject piggyBackObject) {
        this.piggyBackObject = piggyBackObject;
    }

    public String getStatusMessage() {
        ControllerContext context = this.controllerContext;
        if (context == null) {
            return "not sent";
        }
        if (context.isFailed()) {
            return context.getErrorMessage();
        }
        String message = getResponseAttribute(RESPONSE_MESSAGE);
        return message != null ? message : String.valueOf(context.getStatusCode());
    }

    public boolean isRequestLoggingEnabled() {
        return this.logger != null && this.logger.isDebugEnabled();
    }

    public String getSummary() {
        return getClass().getSimpleName() + " " + getRequestPath() + " -> " + getStatusMessage();
    }

    @Override
    public String toString() {
        return getSummary();
    }
}
