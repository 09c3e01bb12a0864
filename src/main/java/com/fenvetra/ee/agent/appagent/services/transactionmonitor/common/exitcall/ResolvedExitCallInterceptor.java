/*
 * Resolves app-agent exit-call info returned in a ConfigRequest2. resolve feeds the regular and
 * cross-app UnresolvedBackendCallInfo arrays, in that order, into one shared context and then
 * calls registerExitCallData. registerResolutionInfo turns each valid entry into an ExitCallInfo,
 * maps it to a BackendRef when an application component id is present or else to a
 * ResolvedBackendNamePair for the destination application, and registers the pair. The returned
 * result always carries the ids from collectIds, even when the context is null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackendRef;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResolvedBackendNamePair;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.rest.controller.request.AppAgentExitCallInfo;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;
import com.fenvetra.ee.rest.controller.request.ExitCallInfo;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.Set;

public class ResolvedExitCallInterceptor  extends ExitCallInterceptorBase {

    private static final Logger logger;
    private static final String[] strings = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars(""))};

    static {
        logger = Logger.getLogger(decode(toChars("")));
    }

    public ResolvedExitCallInterceptor(ExitCallRegistry registry) {
        super(registry);
    }

    @Override
    public String getExitPointName() {
        return strings[5];
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * Returns true when the request holds app-agent exit-call info. Otherwise it returns true only
     * when the detector map has a non-empty set under the BACKEND key.
     */
    @Override
    public boolean isApplicable(ConfigRequest2 configRequest) {
        AppAgentExitCallInfo exitCallInfo = configRequest.getAppAgentExitCallInfo();
        if (exitCallInfo != null && exitCallInfo.getExitCallInfo() != null) {
            return true;
        }
        Map componentDetectorInfoMap = configRequest.getComponentDetectorInfo();
        if (componentDetectorInfoMap == null)
            return false;
        Set<String> exitCallDetectors = (Set<String>) componentDetectorInfoMap.get(EntityType.BACKEND.toString());
        if (exitCallDetectors == null || exitCallDetectors.isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    public ExitCallResolutionResult resolve(ConfigRequest2 configRequest)  {
        ExitCallResolutionContext context = null;
        AppAgentExitCallInfo exitCallInfo = configRequest.getAppAgentExitCallInfo();
        if (exitCallInfo != null) {
            ExitCallInfo resolutionInfos = exitCallInfo.getExitCallInfo();
            if (resolutionInfos != null) {
                context = new ExitCallResolutionContext();
                UnresolvedBackendCallInfo[] resolutions = resolutionInfos.getResolutionInfo();
                if (resolutions != null) {
                    registerResolutionInfo(resolutions, context);
                }
                UnresolvedBackendCallInfo[] crossAppResolutions = resolutionInfos.getCrossAppResolutionInfo();
                if (crossAppResolutions != null) {
                    registerResolutionInfo(crossAppResolutions, context);
                }
                // Runs whenever exit-call info is present, even if both arrays were null and the
                // context is still empty.
                registerExitCallData(configRequest, context);
            }
        }
        ExitCallResolutionResult result = new ExitCallResolutionResult(context);
        result.getIds().addAll(collectIds(configRequest));
        return result;
    }

    /**
     * The labelled block lets a bad entry skip straight to the end of the current iteration. While
     * flowFlag is false, every entry is visited. When it is true, the loop ends after the first.
     */
    private void registerResolutionInfo(UnresolvedBackendCallInfo[] resolutions,
                                        ExitCallResolutionContext context) {
        boolean flag = ResolutionInterceptorBase.flowFlag;
        for (UnresolvedBackendCallInfo resolution : resolutions) {
            entry:
            {
                if (resolution == null) {
                    logger.warn(strings[2]);
                    if (!flag) {
                        break entry;
                    }
                }
                long unresolvedID = resolution.getId();
                // Ids of zero or below are rejected, so only positive unresolved ids reach the
                // context.
                if (unresolvedID <= 0) {
                    logger.warn(strings[0]);
                    if (!flag) {
                        break entry;
                    }
                }

                // app component ID is an optional field in agent appagent exit call info
                long appComponentID = resolution.getApplicationComponentId();
                long resolvedApplicationId = resolution.getDestinationApplicationId();
                // An entry with neither a positive component id nor a positive destination id is
                // skipped. When debug logging is on, it is logged first. Traced examples:
                // component 0 and destination 0 is skipped, component 12 goes to the BackendRef
                // path, and component 0 with destination 7 goes to the cross-app path.
                if (appComponentID <= 0l && resolvedApplicationId <= 0) {
                    if (!logger.isDebugEnabled()) {
                        break entry;
                    }
                    logger.debug(strings[1] + resolution + strings[4] + strings[3]);
                    if (!flag) {
                        break entry;
                    }
                }
                NodeResolutionInfo info = resolution.getResolutionInfo();
                com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo
                        exitCallInfo = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo(
                        info.getExitPointType(),
                        NameValuePair.convertNameValuePairsToMap(info.getProperties())
                );
                exitCallInfo.setExitPointSubtype(info.getExitPointSubtype());

                ComponentId unresolvedId = new ComponentId(unresolvedID);
                // While flowFlag is false, a positive component id takes the BackendRef branch and
                // leaves the block. Only entries without a positive component id reach the
                // cross-app branch.
                backend:
                {
                    if(appComponentID > 0l){
                        ComponentId appComponent = new ComponentId(appComponentID);
                        context.getBackends().put(exitCallInfo, new BackendRef(appComponent, unresolvedId));
                        registerBackendPair(context, appComponent, unresolvedId, false);
                        if (!flag) {
                            break backend;
                        }
                    }
                    //cross app backend call.
                    ComponentId resolvedApplication = new ComponentId(resolvedApplicationId);
                    // The name pair uses the string form of the destination ComponentId, and
                    // registration passes true as the last argument.
                    context.getBackends().put(exitCallInfo, new ResolvedBackendNamePair(resolvedApplication.toString(), unresolvedId));
                    registerBackendPair(context, resolvedApplication, unresolvedId, true);
                }
                // Added once for each entry that passed every check, whichever branch mapped it.
                context.getCallInfos().add(exitCallInfo);
            }
            if (flag) {
                break;
            }
        }
    }

    /**
     * A one-character input is XORed with 0x3f before decode.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x3f;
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
                    key = 38;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
