package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.agent.appagent.kernel.spi.DynamicServiceHook;

/**
 * The work the proxy does for the messages that agents of other languages send over ZeroMQ.
 */
public interface ProxyCallbacks extends DynamicServiceHook {

    void processBTDetails(PHPAgentProtobufs.BTDetails btDetails);

    void processSelfBackendReResolution(PHPAgentProtobufs.SelfReResolution reResolutionData);

    void processProcSnapshot(PHPAgentProtobufs.ProcessSnapshot processSnapshot);

    void processAppException(PHPAgentProtobufs.ExceptionInfo exceptionInfo);

    void processInstanceTrackingData(PHPAgentProtobufs.InstanceTrackingInfo instanceTrackingInfo);

    byte[] getConfig(PHPAgentProtobufs.ConfigRequest configRequest);

    PHPAgentProtobufs.BTInfoResponse processBTInfoRequest(PHPAgentProtobufs.BTInfoRequest btInfoRequest);
}
