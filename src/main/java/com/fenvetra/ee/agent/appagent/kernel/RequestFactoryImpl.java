package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.RequestFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.commonservices.ServiceListener;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.rest.RestConfigException;
import com.fenvetra.ee.rest.controller.request.BaseRequest;
import com.fenvetra.ee.rest.controller.request.BatchRequest;
import com.fenvetra.ee.rest.controller.request.BatchRequestImpl;
import com.fenvetra.ee.rest.controller.request.ConfigRequest;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;
import com.fenvetra.ee.rest.controller.request.ConfigRequestImpl;
import com.fenvetra.ee.rest.controller.request.ConnectionRequest;
import com.fenvetra.ee.rest.controller.request.ControllerConfigRequest;
import com.fenvetra.ee.rest.controller.request.ControllerRequest;
import com.fenvetra.ee.rest.controller.request.ControllerRequestImpl;
import com.fenvetra.ee.rest.controller.request.ExecRequestImpl;
import com.fenvetra.ee.rest.controller.request.FetchRequest;
import com.fenvetra.ee.rest.controller.request.FetchRequestImpl;
import com.fenvetra.ee.rest.controller.request.MessageRequest;
import com.fenvetra.ee.rest.controller.request.MessageRequestImpl;
import com.fenvetra.ee.rest.controller.request.MetricConfigRequest;
import com.fenvetra.ee.rest.controller.request.NamedRequestImpl;
import com.fenvetra.ee.rest.controller.request.PostRequest;
import com.fenvetra.ee.rest.controller.request.PostRequestImpl;
import com.fenvetra.ee.rest.controller.request.PutRequest;
import com.fenvetra.ee.rest.controller.request.PutRequestImpl;
import com.fenvetra.ee.rest.controller.request.ReportRequest;
import com.fenvetra.ee.rest.controller.request.ReportRequestImpl;
import com.fenvetra.ee.rest.controller.request.RequestBase;
import com.fenvetra.ee.rest.controller.request.ServerRequest;
import com.fenvetra.ee.rest.controller.request.TopSummaryStatsRequest;
import com.fenvetra.ee.rest.controller.request.TopSummaryStatsRequestImpl;
import com.fenvetra.ee.rest.controller.request.StatusRequest;
import com.fenvetra.ee.rest.controller.request.StatusRequestImpl;
import com.fenvetra.ee.rest.controller.request.UnsupportedRequest;
import com.fenvetra.ee.rest.controller.request.UploadRequest;
import com.fenvetra.ee.rest.controller.request.UploadRequestImpl;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerContext;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class RequestFactoryImpl
        implements RequestFactory
{
    private ConcurrentLinkedQueue<ServiceListener> listeners = new ConcurrentLinkedQueue<ServiceListener>();

    private static final int maxWarnings = 5;

    private int warnCount = 0;

    private static final String[] strings = new String[] {
            xorDecode(""),
            xorDecode(""),
            xorDecode(""),
            xorDecode(""),
            xorDecode(""),
            xorDecode(""),
        };

    public MessageRequest newMessageRequest(String host, int port, String machineID, AgentLogger logger)
    {
        MessageRequest messageRequest = new MessageRequestImpl(logger, host, port, machineID);

        return messageRequest;
    }

    public MessageRequest newMessageRequestFromResponse(ControllerContext controllerContext, AgentLogger logger)
    {
        return new MessageRequestImpl(controllerContext, logger);
    }

    public ConfigRequest2 newExecRequest(String host, int port, String machineID, AgentLogger logger)
    {
        int r1 = ControllerSettings.callCount;
        
        ConfigRequest2 configRequest = new ExecRequestImpl(logger, host, port, machineID);
        
        AgentKernel agentKernel = AgentKernel.getInstance();
        
        configRequest.setResponseCallback(agentKernel.getConfigResponseCallback());
        
        if(r1 != 0){
            AFastMethodInterceptor.switchState = !AFastMethodInterceptor.switchState;
        }
        
        return configRequest;
    }

    public ServerRequest newServerRequest(String app, int node, String tier, AgentLogger logger)
    {
        ServerRequest controllerRequest = new MetricConfigRequest(logger, app, node, tier);

        return controllerRequest;
    }

    public FetchRequest newFetchRequest(String host, int port, String machineID, AgentLogger logger)
    {
        FetchRequest request = new FetchRequestImpl(host, port, machineID, logger);

        return request;
    }

    public PostRequest newPostRequest(String host, int port, String machineID, AgentLogger logger)
    {
        PostRequest request = new PostRequestImpl(logger, host, port, machineID);

        return request;
    }

    public PutRequest newPutRequest(String host, int port, String machineID, AgentLogger logger)
    {
        PutRequest request = new PutRequestImpl(logger, host, port, machineID);
        return request;
    }

    public ControllerRequest newControllerRequest(String host, int port, String machineID, AgentLogger logger)
    {
        ControllerRequest request = new ControllerRequestImpl(host, port, machineID, logger);
        return request;
    }

    public NamedRequestImpl newNamedRequest(String host, int port, String machineID, String requestName, AgentLogger logger)
    {
        NamedRequestImpl request = new NamedRequestImpl(host, port, machineID, logger, requestName);
        return request;
    }


    public ReportRequest newReportRequest(String host, int port, String machineID, AgentLogger logger)
    {
        ReportRequestImpl request = new ReportRequestImpl(host, port, machineID, logger);
        return request;
    }

    public ConfigRequest newConfigRequest(String host, int port, AgentLogger logger)
    {
        ConfigRequest configRequest = new ConfigRequestImpl(host, port, logger);

        return configRequest;
    }

    public StatusRequest newStatusRequest(String host, int port, String machineID, AgentLogger logger)
    {
        StatusRequest statusRequest = new StatusRequestImpl(host, port, machineID, logger);

        return statusRequest;
    }

    public ConfigRequest2 newExecRequestFromResponse(ControllerContext controllerContext, AgentLogger logger)
            throws RestConfigException
    {
        return (ConfigRequest2) instantiate(ExecRequestImpl.class, controllerContext, logger);
    }

    public ServerRequest newServerRequestByName(String name, AgentLogger logger)
            throws RestConfigException
    {
        return new MetricConfigRequest(name, logger);
    }

    public FetchRequest newFetchRequestFromResponse(ControllerContext controllerContext, AgentLogger logger)
            throws RestConfigException
    {
        return (FetchRequest) instantiate(FetchRequestImpl.class, controllerContext, logger);
    }

    public PostRequest newPostRequestFromResponse(ControllerContext controllerContext, AgentLogger logger)
            throws RestConfigException
    {
        PostRequest request = (PostRequest) instantiate(PostRequestImpl.class, controllerContext, logger);
        return request;
    }

    public PutRequest newPutRequestFromResponse(ControllerContext controllerContext, AgentLogger logger)
            throws RestConfigException
    {
        PutRequest request = (PutRequest) instantiate(PutRequestImpl.class, controllerContext, logger);
        return request;
    }

    public ReportRequest newReportRequestFromResponse(ControllerContext controllerContext, AgentLogger logger)
            throws RestConfigException
    {
        return new ReportRequestImpl(controllerContext, logger);
    }

    public ControllerRequest newControllerRequestFromResponse(ControllerContext controllerContext, AgentLogger logger)
            throws RestConfigException
    {
        return (ControllerRequest) instantiate(ControllerRequestImpl.class, controllerContext, logger);
    }

    public ConfigRequest newConfigRequestFromResponse(ControllerContext controllerContext, AgentLogger logger)
            throws RestConfigException
    {
        return new ConfigRequestImpl(controllerContext.getResponseData(), logger);
    }

    public StatusRequest newStatusRequestFromResponse(ControllerContext controllerContext, AgentLogger logger)
            throws RestConfigException
    {
        return new StatusRequestImpl(controllerContext.getResponseData(), logger);
    }

    public BatchRequest newBatchRequest(String host, int port, String machineID,
                                        AgentLogger log, List<NameValuePair> params)
    {
        return new BatchRequestImpl(host, port, machineID, log, params);
    }

    public UploadRequest newUploadRequest(AgentLogger logger, String controllerHost, int controllerPort, String machineId)
    {
        return new UploadRequestImpl(logger, controllerHost, controllerPort, machineId);
    }

    public UploadRequest newUploadRequestFromResponse(ControllerContext context, AgentLogger logger)
    throws RestConfigException
    {
        return new UploadRequestImpl(context, logger);
    }

    public void addListener(ServiceListener listener)
    {
        this.listeners.add(listener);
    }

    @SuppressWarnings("unchecked")
    private Object instantiate(Class serverRequestSubClass,
                               ControllerContext controllerContext,
                               AgentLogger log)
    {
        try
        {
            Object request = serverRequestSubClass
                    .getConstructor(ControllerContext.class, AgentLogger.class)
                    .newInstance(controllerContext, log);

            // reset the warning count
            warnCount = 0;
            
            ResponsePiggyBackObject responsePiggyBackObject = ((BaseRequest) request).getPiggyBackObject();
            if ((null != responsePiggyBackObject))
            {
                if (log.isDebugEnabled())
                {
                    log.debug(strings[1] + serverRequestSubClass + "");
                }
                notifyListeners(responsePiggyBackObject);
            } 
            
            return request;
        }
        catch(InvocationTargetException e)
        {
            Throwable cause = e.getCause();

            if (cause instanceof RestConfigException)
            {
                // print a warning message up to a certain limit so we don't flood the log
                if (warnCount++ < maxWarnings)
                {
                    log.warn(strings[2] + serverRequestSubClass.getSimpleName() + strings[3] + cause.toString());
                }


                if (log.isDebugEnabled())
                {
                    log.debug(cause.toString(), cause);
                    if(ControllerSettings.callCount == 0){
                        return null;
                    }
                    
                }
                else
                {
                    return null;
                }
            }
            log.error(strings[0] + serverRequestSubClass.getSimpleName() + strings[3], e);
        }
        catch(Throwable e)
        {
            log.error(strings[0] + serverRequestSubClass.getSimpleName() + strings[3], e);
        }

        return null;
    }

    /**
     * Notifies all registered listeners
     */
    private void notifyListeners(ResponsePiggyBackObject rpb)
    {
        int r1 = ControllerSettings.callCount;
        
        for (ServiceListener listener : listeners)
        {
            listener.onPiggyBackObject(rpb);
            if(r1 != 0){
                break;
            } 
        }
    }

    public UnsupportedRequest newUnsupportedRequest(String host, int port, String machineID, AgentLogger logger)
    {
        throw new UnsupportedOperationException(strings[4]);
    }

    public UnsupportedRequest newUnsupportedRequestFromResponse(ControllerContext context, AgentLogger logger)
    {
        throw new UnsupportedOperationException(strings[5]);
    }

    public ControllerConfigRequest createControllerConfigRequest(String host, int port, String machineID, AgentLogger logger)
    {
        return null;
    }

    public ControllerConfigRequest createControllerConfigRequest(ControllerContext controllerContext, AgentLogger logger)
    {
        return null;
    }

    public ServerRequest createServerRequest(String app, int node, String tier, AgentLogger logger)
    {
        return newServerRequest(app, node, tier, logger);
    }

    public ServerRequest createServerRequest(String name, AgentLogger logger) throws RestConfigException
    {
        return newServerRequestByName(name, logger);
    }

    public FetchRequest createFetchRequest(String host, int port, String machineID, AgentLogger logger)
    {
        return newFetchRequest(host, port, machineID, logger);
    }

    public FetchRequest createFetchRequest(ControllerContext controllerContext, AgentLogger logger) throws RestConfigException
    {
        return newFetchRequestFromResponse(controllerContext, logger);
    }

    public PostRequest createPostRequest(String host, int port, String machineID, AgentLogger logger)
    {
        return newPostRequest(host, port, machineID, logger);
    }

    public PostRequest createPostRequest(ControllerContext controllerContext, AgentLogger logger) throws RestConfigException
    {
        return newPostRequestFromResponse(controllerContext, logger);
    }

    public PutRequest createPutRequest(String host, int port, String machineID, AgentLogger logger)
    {
        return newPutRequest(host, port, machineID, logger);
    }

    public PutRequest createPutRequest(ControllerContext controllerContext, AgentLogger logger) throws RestConfigException
    {
        return newPutRequestFromResponse(controllerContext, logger);
    }

    public ControllerRequest createControllerRequest(String host, int port, String machineID, AgentLogger logger)
    {
        return newControllerRequest(host, port, machineID, logger);
    }

    public ControllerRequest createControllerRequest(ControllerContext controllerContext, AgentLogger logger) throws RestConfigException
    {
        return newControllerRequestFromResponse(controllerContext, logger);
    }

    public ReportRequest createReportRequest(String host, int port, String machineID, AgentLogger logger)
    {
        return newReportRequest(host, port, machineID, logger);
    }

    public ReportRequest createReportRequest(ControllerContext controllerContext, AgentLogger logger) throws RestConfigException
    {
        return newReportRequestFromResponse(controllerContext, logger);
    }

    public ConfigRequest createConfigRequest(String host, int port, AgentLogger logger)
    {
        return newConfigRequest(host, port, logger);
    }

    public ConfigRequest createConfigRequest(ControllerContext controllerContext, AgentLogger logger) throws RestConfigException
    {
        return newConfigRequestFromResponse(controllerContext, logger);
    }

    public ConfigRequest2 createConfigRequest(String host, int port, String machineID, AgentLogger logger)
    {
        return newExecRequest(host, port, machineID, logger);
    }

    public ConfigRequest2 parseConfigResponse(ControllerContext controllerContext, AgentLogger logger) throws RestConfigException
    {
        return newExecRequestFromResponse(controllerContext, logger);
    }

    public StatusRequest createStatusRequest(String host, int port, String machineID, AgentLogger logger)
    {
        return newStatusRequest(host, port, machineID, logger);
    }

    public StatusRequest createStatusRequest(String host, int port, String machineID, String nodeId, AgentLogger logger)
    {
        return new StatusRequestImpl(host, port, machineID, nodeId, logger);
    }

    public StatusRequest createStatusRequest(ControllerContext controllerContext, AgentLogger logger) throws RestConfigException
    {
        return newStatusRequestFromResponse(controllerContext, logger);
    }

    public BatchRequest createBatchRequest(String host, int port, String machineID, AgentLogger logger, List<NameValuePair> params)
    {
        return newBatchRequest(host, port, machineID, logger, params);
    }

    public ConnectionRequest createConnectionRequest(AgentLogger logger, String host, int port, String machineID)
    {
        return (ConnectionRequest) newUploadRequest(logger, host, port, machineID);
    }

    public ConnectionRequest createConnectionRequest(ControllerContext controllerContext, AgentLogger logger) throws RestConfigException
    {
        return (ConnectionRequest) newUploadRequestFromResponse(controllerContext, logger);
    }

    public RequestBase createBaseRequest(String host, int port, String machineID, AgentLogger logger)
    {
        return (RequestBase) newMessageRequest(host, port, machineID, logger);
    }

    public RequestBase createBaseRequest(ControllerContext controllerContext, AgentLogger logger)
    {
        return (RequestBase) newMessageRequestFromResponse(controllerContext, logger);
    }

    public UnsupportedRequest createUnsupportedRequest(String host, int port, String machineID, AgentLogger logger)
    {
        return newUnsupportedRequest(host, port, machineID, logger);
    }

    public UnsupportedRequest createUnsupportedRequest(ControllerContext controllerContext, AgentLogger logger)
    {
        return newUnsupportedRequestFromResponse(controllerContext, logger);
    }

    public NamedRequestImpl createNamedRequest(String host, int port, String machineID, String requestName, AgentLogger logger)
    {
        return newNamedRequest(host, port, machineID, requestName, logger);
    }

    public TopSummaryStatsRequest createTopSummaryStatsRequest(AgentLogger logger, String host, int port, String machineID)
    {
        return new TopSummaryStatsRequestImpl(host, port, machineID, logger);
    }

    public TopSummaryStatsRequest readTopSummaryStatsResponse(ControllerContext controllerContext, AgentLogger logger)
            throws RestConfigException
    {
        return (TopSummaryStatsRequest) instantiate(TopSummaryStatsRequestImpl.class, controllerContext, logger);
    }

    public void onPiggyBackObject(ResponsePiggyBackObject piggyBackObject)
    {
        notifyListeners(piggyBackObject);
    }

    private static String xorDecode (String s) {
        char[] chars = s.toCharArray();
        for (int i = 0, len = chars.length; i < len; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 'B';
                    break;
                case 1:
                    chars[i] ^= '\u0006';
                    break;
                case 2:
                    chars[i] ^= 'R';
                    break;
                case 3:
                    chars[i] ^= '<';
                    break;
                default:
                    chars[i] ^= 'F';
                    break;
            }
        }
        return new String(chars).intern();
    }
}
