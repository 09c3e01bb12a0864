package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.commonservices.ServiceListener;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.rest.RestConfigException;
import com.fenvetra.ee.rest.controller.request.BatchRequest;
import com.fenvetra.ee.rest.controller.request.ConfigRequest;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;
import com.fenvetra.ee.rest.controller.request.ConnectionRequest;
import com.fenvetra.ee.rest.controller.request.ControllerConfigRequest;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.rest.controller.request.FetchRequest;
import com.fenvetra.ee.rest.controller.request.NamedRequestImpl;
import com.fenvetra.ee.rest.controller.request.PostRequest;
import com.fenvetra.ee.rest.controller.request.PutRequest;
import com.fenvetra.ee.rest.controller.request.ReportRequest;
import com.fenvetra.ee.rest.controller.request.RequestBase;
import com.fenvetra.ee.rest.controller.request.ServerRequest;
import com.fenvetra.ee.rest.controller.request.StatusRequest;
import com.fenvetra.ee.rest.controller.request.TopSummaryStatsRequest;
import com.fenvetra.ee.rest.controller.request.UnsupportedRequest;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerContext;

import java.util.List;

public interface RequestFactory extends ServiceListener {
    ControllerConfigRequest createControllerConfigRequest(String host, int port, String machineId, AgentLogger logger);

    ControllerConfigRequest createControllerConfigRequest(ControllerContext context, AgentLogger logger) throws RestConfigException;

    ServerRequest createServerRequest(String host, int port, String machineId, AgentLogger logger);

    ServerRequest createServerRequest(String name, AgentLogger logger) throws RestConfigException;

    FetchRequest createFetchRequest(String host, int port, String machineId, AgentLogger logger);

    FetchRequest createFetchRequest(ControllerContext context, AgentLogger logger) throws RestConfigException;

    PostRequest createPostRequest(String host, int port, String machineId, AgentLogger logger);

    PostRequest createPostRequest(ControllerContext context, AgentLogger logger) throws RestConfigException;

    PutRequest createPutRequest(String host, int port, String machineId, AgentLogger logger);

    PutRequest createPutRequest(ControllerContext context, AgentLogger logger) throws RestConfigException;

    ControllerRequest createControllerRequest(String host, int port, String machineId, AgentLogger logger);

    ControllerRequest createControllerRequest(ControllerContext context, AgentLogger logger) throws RestConfigException;

    ReportRequest createReportRequest(String host, int port, String machineId, AgentLogger logger);

    ReportRequest createReportRequest(ControllerContext context, AgentLogger logger) throws RestConfigException;

    ConfigRequest createConfigRequest(String host, int port, AgentLogger logger);

    ConfigRequest createConfigRequest(ControllerContext context, AgentLogger logger) throws RestConfigException;

    ConfigRequest2 createConfigRequest(String host, int port, String machineId, AgentLogger logger);

    ConfigRequest2 parseConfigResponse(ControllerContext context, AgentLogger logger) throws RestConfigException;

    StatusRequest createStatusRequest(String host, int port, String machineId, AgentLogger logger);

    StatusRequest createStatusRequest(String host, int port, String machineId, String nodeId, AgentLogger logger);

    StatusRequest createStatusRequest(ControllerContext context, AgentLogger logger) throws RestConfigException;

    BatchRequest createBatchRequest(String host, int port, String machineId, AgentLogger logger, List<NameValuePair> params);

    ConnectionRequest createConnectionRequest(AgentLogger logger, String host, int port, String machineId);

    ConnectionRequest createConnectionRequest(ControllerContext context, AgentLogger logger) throws RestConfigException;

    RequestBase createBaseRequest(String host, int port, String machineId, AgentLogger logger);

    RequestBase createBaseRequest(ControllerContext context, AgentLogger logger);

    UnsupportedRequest createUnsupportedRequest(String host, int port, String machineId, AgentLogger logger);

    UnsupportedRequest createUnsupportedRequest(ControllerContext context, AgentLogger logger);

    NamedRequestImpl createNamedRequest(String host, int port, String machineId, String requestName, AgentLogger logger);

    TopSummaryStatsRequest createTopSummaryStatsRequest(AgentLogger logger, String host, int port, String machineId);

    TopSummaryStatsRequest readTopSummaryStatsResponse(ControllerContext context, AgentLogger logger) throws RestConfigException;

    void addListener(ServiceListener listener);

    default ControllerRequest newControllerRequest(String host, int port, String machineId, AgentLogger logger) {
        return createControllerRequest(host, port, machineId, logger);
    }

    default ControllerRequest newControllerRequestFromResponse(ControllerContext context, AgentLogger logger)
            throws RestConfigException {
        return createControllerRequest(context, logger);
    }

    default PutRequest createHeaderRequest(String host, int port, String machineId, AgentLogger logger) {
        return createPutRequest(host, port, machineId, logger);
    }

    default PostRequest sendRequest(ControllerContext context, AgentLogger logger) throws RestConfigException {
        return createPostRequest(context, logger);
    }

    default PostRequest createRequest(String host, int port, String machineId, AgentLogger logger) {
        return createPostRequest(host, port, machineId, logger);
    }
}
