/*
 * Handles the machine IP/port part of a ConfigRequest2 exchange with the controller. applyDefaults
 * stamps the outgoing request with the registry's current time, or with -1 on a reset.
 * processResponse copies the timestamp from the returned config back into the registry, so the
 * next request carries it. resolve flattens the nested map from component id to unresolved backend
 * id to NodeResolutionInfo[] into ExitCallInfo entries, each mapped to a BackendRef and registered
 * as a backend pair. It returns a result whose id set comes from collectIds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackendRef;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;
import com.fenvetra.ee.rest.controller.request.MachinesIPPortConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.Set;

public class MachineIpPortResolutionInterceptor extends ResolutionInterceptorBase {
    static public final Logger logger;
    private static final String[] strings = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};

    static {
        logger = Logger.getLogger(decode(toChars("")));
    }

    public MachineIpPortResolutionInterceptor(ExitCallRegistry registry) {
        super(registry);
    }

    @Override
    public String getExitPointName() {
        return strings[0];
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * Returns true when the request already carries IP/port config. Otherwise it returns true only
     * when the component detector map holds a non-empty set under the BACKEND entity-type key.
     * That value is cast unchecked to a Set of strings.
     */
    @Override
    public boolean isApplicable(ConfigRequest2 configRequest) {
        MachinesIPPortConfig resolutionInfo = configRequest.getMachinesIPPortConfig();
        if (resolutionInfo != null) {
            return true;
        }
        Map componentDetectorInfoMap = configRequest.getComponentDetectorInfo();
        if(componentDetectorInfoMap == null) return false;
        Set<String> exitCallDetectors = (Set<String>) componentDetectorInfoMap.get(EntityType.BACKEND.toString());
        if (exitCallDetectors == null || exitCallDetectors.isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    public void applyDefaults(ConfigRequest2 configRequest) {

        // A reset stamps -1 and returns while flowFlag is false. With flowFlag true, execution
        // continues and the -1 is overwritten by the registry's current time.
        if (configRequest.isMachinesIPPortReset()) {
            configRequest.setMachinesIPPortTimestamp(-1L);
            if (!ResolutionInterceptorBase.flowFlag) {
                return;
            }
        }
        long time = registry.getCurrentTime();
        if (logger.isTraceEnabled()) {
            logger.trace(strings[2] + time + "");
        }
        configRequest.setMachinesIPPortTimestamp(time);
    }

    @Override
    public void processResponse(ConfigRequest2 configRequest) {
        // Base handling runs first. The registry time is then advanced only when the response
        // carries config, and otherwise the previous time is kept.
        super.processResponse(configRequest);
        MachinesIPPortConfig resolutionInfo = configRequest.getMachinesIPPortConfig();
        if (resolutionInfo != null) {
            registry.setCurrentTime(resolutionInfo.getTimestamp());
        }

    }

    @Override
    public ExitCallResolutionResult resolve(ConfigRequest2 configRequest)  {
        boolean flag = ResolutionInterceptorBase.flowFlag;
        ExitCallResolutionContext context = null;
        MachinesIPPortConfig resolutionInfo = configRequest.getMachinesIPPortConfig();
        if (resolutionInfo != null) {
            context = new ExitCallResolutionContext();

            Map<Long, Map<Long, NodeResolutionInfo[]>> componentIdVsUnresolvedIdVsResolutionInfo = resolutionInfo.getComponentIdVsUnresolvedIdVsResolutionInfo();

            if(logger.isDebugEnabled()){
                logger.debug(strings[1] + componentIdVsUnresolvedIdVsResolutionInfo);
            }
            if (componentIdVsUnresolvedIdVsResolutionInfo != null) {

                // componentId -> unresolvedBackendId -> NodeResolutionInfo[]
                for (Long componentId : componentIdVsUnresolvedIdVsResolutionInfo.keySet()) {

                    Map<Long, NodeResolutionInfo[]> unresolvedIdVsResolutionInfo = componentIdVsUnresolvedIdVsResolutionInfo.get(componentId);
                    for (Long unresolvedId : unresolvedIdVsResolutionInfo.keySet()) {
                        NodeResolutionInfo[] nodeResolutionInfos = unresolvedIdVsResolutionInfo.get(unresolvedId);

                        for (NodeResolutionInfo info : nodeResolutionInfos) {
                            Map properties = NameValuePair.convertNameValuePairsToMap(info.getProperties());

                            com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo
                                    exitCallInfo = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo(
                                    info.getExitPointType(), properties);
                            exitCallInfo.setExitPointSubtype(info.getExitPointSubtype());

                            ComponentId appCompId = new ComponentId(componentId);
                            ComponentId unresolvedBackendId = new ComponentId(unresolvedId);
                            // The backend map is keyed by the new ExitCallInfo. The same pair is
                            // registered with false as the last argument, whereas the cross-app
                            // path in ResolvedExitCallInterceptor passes true.
                            context.getBackends().put(exitCallInfo, new BackendRef(appCompId,unresolvedBackendId));
                            registerBackendPair(context, appCompId, unresolvedBackendId,false);
                            context.getCallInfos().add(exitCallInfo);
                            // With flowFlag set, each of the three loops stops after its first
                            // pass, so only one node info from one unresolved id of one component
                            // is processed.
                            if(flag) break;
                        }
                         if(flag) break;
                    }
                     if(flag) break;
                }
            }
        }

        ExitCallResolutionResult result = new ExitCallResolutionResult(context);
        result.getIds().addAll(collectIds(configRequest));
        return result;
    }

    /**
     * A one-character input is XORed with 0x41 before decode.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x41;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5, then interns the
     * result.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 65;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
