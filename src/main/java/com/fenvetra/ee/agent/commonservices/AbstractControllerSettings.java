package com.fenvetra.ee.agent.commonservices;

import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.rest.controller.request.ControllerRequestImpl;
import com.fenvetra.ee.rest.controller.request.RequestBase;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Controller connection settings; run periodically, it measures the clock skew against the controller
 * from the Date header of its HTTP answer to this node's request path (over SSL when the controller requests use
 * it), and reports each change of the skew.
 */
public abstract class AbstractControllerSettings extends ClockService implements Runnable {

    private static final int TIMEOUT_MS = 10000;

    protected final LoggerAdapter logger;

    private volatile long startTime;
    private volatile ControllerRequest lastRequest;

    protected AbstractControllerSettings(LoggerAdapter logger) {
        this.logger = logger;
    }

    protected abstract String getControllerHost();

    protected abstract int getControllerPort();

    protected abstract String getMachineId();

    protected abstract boolean isAgentDisabled();

    protected abstract String getNodeIdString();

    public abstract void notifyChange(ControllerRequest first, ControllerRequest second);

    public void start(long time) {
        this.startTime = time;
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public void run() {
        if (isAgentDisabled()) {
            return;
        }
        try {
            measureSkew();
        } catch (IOException e) {
            logger.warn("Could not measure the clock skew against the controller: " + e);
        }
    }

    protected void measureSkew() throws IOException {
        ControllerRequestImpl request = new ControllerRequestImpl(getControllerHost(), getControllerPort(),
                getMachineId(), logger);
        request.setNodeId(getNodeIdString());
        long before = System.currentTimeMillis();
        HttpURLConnection connection = RequestBase.openConnection(getControllerHost(), getControllerPort(),
                request.getRequestPath());
        try {
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.getResponseCode();
            long serverTime = connection.getDate();
            long after = System.currentTimeMillis();
            if (serverTime > 0) {
                long previousSkew = adjust(0L);
                setSkew(serverTime - (before + after) / 2);
                if (Math.abs(adjust(0L) - previousSkew) >= SKEW_TOLERANCE_MS) {
                    notifyChange(lastRequest, request);
                }
                lastRequest = request;
            }
        } finally {
            connection.disconnect();
        }
    }
}
