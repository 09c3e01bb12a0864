/*
 * Turns PHP agent protobuf call-graph data into controller DTOs: call elements become CallElement
 * or ProcCallElement objects that carry their exit calls and per-BT data, and snapshot exit calls
 * become SnapshotExitCall objects. Each exit call's backend is resolved through
 * AgentProxyService.resolveBackend. Exit calls kept for the snapshot are collected in the
 * AgentFlags held in snapshotManager, which callers read back with getSnapshotManager() after
 * processSnapshot or toCallElements. Database exit calls get their bound parameters applied
 * according to the BoundParameters type. Every loop reads ProxyHealthMonitor.shortCircuit once at
 * its start and, when it is set, stops after the first item.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.AgentFlags;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.CallDetailUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.DbCamConfigListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.OCISQLDenormalizer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElementPool;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcCallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcCallElementBTData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.collections.ObjectList;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;

public class PhpCallElementConverter {

    static final Logger log;
    /**
     * Protobuf call elements for toCallElements, kept as the list passed to the constructor.
     */
    private final java.util.List<PHPAgentProtobufs.CallElement> callElements;

    /**
     * Collects exit calls from both conversion paths. It is created new for each converter, so
     * each instance gathers its own set.
     */
    private final AgentFlags snapshotManager;
    private final TransactionContext2 transactionMonitor;

    PhpCallElementConverter(List<PHPAgentProtobufs.CallElement> callElements, TransactionContext2 transactionMonitor) {
        this.callElements = callElements;
        this.snapshotManager = new AgentFlags();
        this.transactionMonitor = transactionMonitor;
    }

    public AgentFlags getSnapshotManager() {
        return snapshotManager;
    }

    /**
     * Each exit call is converted only so that it lands in snapshotManager. The returned object is
     * dropped, and a call whose backend does not resolve adds nothing.
     */
    public void processSnapshot(PHPAgentProtobufs.Snapshot snapshot) {
        boolean shortCircuit = ProxyHealthMonitor.shortCircuit;
        for (PHPAgentProtobufs.SnapshotExitCall callElement : snapshot.getExitCallsList()) {
            try {
                convertExitCall(callElement);
            } catch (Exception e) {
                StringBuilder sb = new StringBuilder();
                sb.append(EXIT_CALL_ERROR_PREFIX);
                if (callElement != null && callElement.getDetailString() != null) {
                    String detailString = callElement.getDetailString()
                            .toStringUtf8();
                    // The log line holds the first 49 characters of detail at most: a 30-character
                    // detail appears whole, while a 50- or 80-character one is cut to 49.
                    sb.append(detailString.substring(0, detailString.length() < 50 ? detailString.length() : 49));
                }
                log.error(sb.toString(), e);
            }
            if (shortCircuit)
                break;
        }
    }

    /**
     * forVm is passed on as isProcCallElement, so true yields new ProcCallElement objects and
     * false yields CallElement objects from CallElementPool.
     */
    public ObjectList<CallElement> toCallElements(boolean forVm) {
        boolean shortCircuit = ProxyHealthMonitor.shortCircuit;
        ObjectList<CallElement> elements = new ObjectList<CallElement>();
        for (PHPAgentProtobufs.CallElement element : callElements) {
            elements.add(convertCallElement(element, forVm));
            if (shortCircuit)
                break;
        }
        return elements;
    }

    /**
     * A type whose slot in ProtoEnumSwitchMaps.callElementTypeMap is 0 becomes CallType.UNDEFINED.
     */
    private CallType toCallType(PHPAgentProtobufs.CallElement.Type type) {
        switch (ProtoEnumSwitchMaps.callElementTypeMap[type.ordinal()]) {
            case 1:
                return CallType.PHP_INTERNAL;
            case 2:
                return CallType.POPO;
            case 3:
                return CallType.SYMFONY;
            case 4:
                return CallType.DRUPAL;
            case 5:
                return CallType.ZEND;
            case 6:
                return CallType.CAKEPHP;
            case 7:
                return CallType.PHP_HTTP;
            case 8:
                return CallType.WORDPRESS;
            case 9:
                return CallType.CODEIGNITER;
            case 10:
                return CallType.FUELPHP;
            case 11:
                return CallType.JS;
            case 12:
                return CallType.PY;
            default:
                return CallType.UNDEFINED;
        }
    }

    /**
     * Builds either a new ProcCallElement or a pooled CallElement from the protobuf fields,
     * attaches its per-BT data and those exit calls whose backend resolves, then flattens the
     * element before returning it.
     */
    public CallElement convertCallElement(PHPAgentProtobufs.CallElement callElement, boolean isProcCallElement) {
        boolean shortCircuit = ProxyHealthMonitor.shortCircuit;
        CallElement aCallElement = null;
        if (isProcCallElement)
            aCallElement = new ProcCallElement();
        else
            aCallElement = CallElementPool.obtain();

        aCallElement.setClassName(callElement.getKlass()
                .toStringUtf8());
        aCallElement.setLineNumber(callElement.getLineNumber());
        aCallElement.setMethodName(callElement.getMethod()
                .toStringUtf8());
        aCallElement.setType(toCallType(callElement.getType()));
        aCallElement.setTimeSpentInMilliSec(callElement.getTimeTaken());
        // This one display name is also recorded below as the calling method of each of the
        // element's exit calls.
        String name = describeCallElement(callElement);
        String[] names = new String[] { name };

        aCallElement.setNames(names);
        // No child objects are attached; only the count of children is carried over from the
        // protobuf.
        aCallElement.setChildren(null);
        aCallElement.setNumOfChildren(callElement.getNumChildren());

        if (callElement.getProcCallElemBTDataCount() > 0) {
            // The array is sized to the full protobuf count, but i moves on only after a success.
            // With three entries where the second fails, the slots hold the first, then the third,
            // then null; a short-circuit break leaves every later slot null.
            ProcCallElementBTData[] procCallElementBTDataArr = new ProcCallElementBTData[callElement.getProcCallElemBTDataCount()];
            int i = 0;
            for (PHPAgentProtobufs.ProcCallElemBTData protoProcCallElemBTData : callElement.getProcCallElemBTDataList()) {
                try {
                    ProcCallElementBTData procCallElementBTData = new ProcCallElementBTData();
                    procCallElementBTData.setBtID(protoProcCallElemBTData.getBtID());
                    procCallElementBTData.setBtSnapGUID(protoProcCallElemBTData.getBtSnapGUID());
                    procCallElementBTData.setCount(protoProcCallElemBTData.getCount());
                    procCallElementBTData.setTotalTime(protoProcCallElemBTData.getTotalTimeTaken());
                    procCallElementBTDataArr[i++] = procCallElementBTData;
                } catch (Exception e) {
                    log.error(BT_DATA_ERROR_PREFIX + protoProcCallElemBTData, e);
                }
                if (shortCircuit)
                    break;
            }

            ((ProcCallElement) aCallElement).setProcCallElementBTDataArr(procCallElementBTDataArr);
        }

        for (PHPAgentProtobufs.SnapshotExitCall exitCall : callElement.getExitCallsList()) {
            try {
                // When shortCircuit is off, an exit call whose backend resolves to null is left
                // off the element.
                DisplayName resolvedName = resolveBackendId(exitCall.getBackendIdentifier());
                if (resolvedName != null || shortCircuit) {
                    SnapshotExitCall aSnapshotExitCall = new SnapshotExitCall();
                    TransactionExitPointType type = PythonErrorConfigBuilder.toExitPointType(exitCall.getBackendIdentifier());
                    aSnapshotExitCall.setType(type);
                    aSnapshotExitCall.setExitPointName(EnumUtils.enumNameCopy(type, type));
                    aSnapshotExitCall.setToComponentId(resolvedName.getDisplayName());
                    aSnapshotExitCall.setDetailString(exitCall.getDetailString()
                            .toStringUtf8());
                    String errorDetails = exitCall.getErrorDetails()
                            .toStringUtf8();
                    // Any non-empty error text marks the call as having exactly one error.
                    if (errorDetails != null && errorDetails.length() != 0) {
                        aSnapshotExitCall.setErrorCount(1);
                        aSnapshotExitCall.setErrorDetails(errorDetails);
                    }
                    aSnapshotExitCall.setTimeTakenInMillis(exitCall.getTimeTaken());
                    aSnapshotExitCall.setProperties(PythonErrorConfigBuilder.toProperties(exitCall.getPropertiesList()));
                    aSnapshotExitCall.setSnapshotSequenceCounter(exitCall.getSequenceInfo());
                    // Call-graph exit calls always count as 1 and are flagged as added to the call
                    // graph. convertExitCall instead copies the protobuf count and sets the flag
                    // to false.
                    aSnapshotExitCall.setCount(1);
                    aSnapshotExitCall.setCallingMethod(name);
                    aSnapshotExitCall.setAddedToCG(true);

                    if (aSnapshotExitCall.getType() == TransactionExitPointType.DB) {
                        if (exitCall.getBoundParameters() != null) {
                            PHPAgentProtobufs.BoundParameters boundParameters = exitCall.getBoundParameters();
                            // With shortCircuit off, SUBSTITUTED only marks prepared-statement
                            // values as substituted, POSITIONAL adds the positional values as bind
                            // variables when DbCamConfigListener is enabled, and OCI_NAMED changes
                            // nothing. With shortCircuit on, each case falls through into the
                            // next.
                            switch (ProtoEnumSwitchMaps.boundParametersTypeMap[boundParameters.getType()
                                    .ordinal()]) {
                                case 1:
                                    aSnapshotExitCall.setPrepStmtValuesSubstituted(true);
                                    if (!shortCircuit)
                                        break;
                                case 2:
                                    if (DbCamConfigListener.isEnabled() || shortCircuit) {
                                        aSnapshotExitCall.addBindVariables(PythonErrorConfigBuilder.toBindVariables(boundParameters.getPosParametersList()));
                                    }
                                    if (!shortCircuit)
                                        break;
                                case 3:
                                    // named OCI parameters are not substituted into call graph exit calls
                                    DbCamConfigListener.isEnabled();
                                    break;
                                default:
                                    break;
                            }
                        }
                        // DB exit calls enter snapshotManager here only when shortCircuit is set;
                        // otherwise they stay on the call element alone. Every non-DB exit call
                        // goes to snapshotManager as well.
                        CallDetailUtil.prepareDetailString(aSnapshotExitCall, true);
                        if (shortCircuit) {
                            snapshotManager.addExitCall(aSnapshotExitCall);
                        }
                    } else {
                        snapshotManager.addExitCall(aSnapshotExitCall);
                    }
                    aCallElement.addExitCall(aSnapshotExitCall);
                }
            } catch (Exception e) {
                StringBuilder sb = new StringBuilder();
                sb.append(EXIT_CALL_ERROR_PREFIX);
                if (exitCall != null && exitCall.getDetailString() != null) {
                    String detailString = exitCall.getDetailString()
                            .toStringUtf8();
                    sb.append(detailString.substring(0, (detailString.length() < 50 ? detailString.length() : 49)));
                }
                log.error(sb.toString(), e);
            }
            if (shortCircuit)
                break;
        }

        aCallElement.flatten();
        CallElement retElement = aCallElement;
        if (AFastMethodInterceptor.FULL) {
            ProxyHealthMonitor.shortCircuit = !shortCircuit;
        }
        return retElement;
    }

    /**
     * Returns null, without touching snapshotManager, when the backend does not resolve. Otherwise
     * the adapted call is always added to snapshotManager.
     */
    private SnapshotExitCall convertExitCall(PHPAgentProtobufs.SnapshotExitCall snapshotExitCall) {
        boolean shortCircuit = ProxyHealthMonitor.shortCircuit;
        DisplayName fromName = resolveBackendId(snapshotExitCall.getBackendIdentifier());
        if (fromName == null)
            return null;
        SnapshotExitCall adapted = new SnapshotExitCall();
        TransactionExitPointType type = PythonErrorConfigBuilder.toExitPointType(snapshotExitCall.getBackendIdentifier());
        adapted.setType(type);
        adapted.setExitPointName(EnumUtils.enumNameCopy(type, type));
        adapted.setToComponentId(fromName.getDisplayName());

        adapted.setDetailString(snapshotExitCall.getDetailString()
                .toStringUtf8());
        adapted.setTimeTakenInMillis(snapshotExitCall.getTimeTaken());
        adapted.setSnapshotSequenceCounter(snapshotExitCall.getSequenceInfo());
        adapted.setCount(snapshotExitCall.getCount());
        adapted.setAddedToCG(false);
        if (snapshotExitCall.getBoundParameters() != null) {
            PHPAgentProtobufs.BoundParameters bind = snapshotExitCall.getBoundParameters();
            // Same bound-parameter handling as the call-graph path, except for OCI_NAMED. There,
            // with DbCamConfigListener enabled, the name and value pairs are collected, with a
            // repeated name keeping its last value. OCISQLDenormalizer then rewrites the detail
            // string with them, and the result replaces the detail set above.
            switch (ProtoEnumSwitchMaps.boundParametersTypeMap[bind.getType()
                    .ordinal()]) {
                case 1:
                    adapted.setPrepStmtValuesSubstituted(true);
                    if (!shortCircuit)
                        break;
                case 2:
                    if (DbCamConfigListener.isEnabled() || shortCircuit) {
                        adapted.addBindVariables(PythonErrorConfigBuilder.toBindVariables(bind.getPosParametersList()));
                    }
                    if (!shortCircuit)
                        break;
                case 3:
                    if (DbCamConfigListener.isEnabled() || shortCircuit) {
                        HashMap<String, String> namedParams = new HashMap<String, String>();
                        for (PHPAgentProtobufs.BoundParameters.OCINamedParameter ociParam : bind.getOciNamedParametersList()) {
                            namedParams.put(ociParam.getName()
                                    .toStringUtf8(), ociParam.getValue()
                                    .toStringUtf8());
                            if (shortCircuit)
                                break;
                        }
                        String dtlString = snapshotExitCall.getDetailString()
                                .toStringUtf8();
                        String dtlStr = OCISQLDenormalizer.denormalize(dtlString, namedParams);
                        adapted.setDetailString(dtlStr);
                        adapted.setPrepStmtValuesSubstituted(true);
                    }
                    break;
                default:
                    break;
            }
        }
        // Runs after any OCI rewrite, so it gets the final detail string.
        CallDetailUtil.prepareDetailString(adapted, true);
        snapshotManager.addExitCall(adapted);
        return adapted;
    }

    /**
     * Registered backends are passed on with no ExitCallInfo. For unregistered ones, the exit call
     * info embedded in the identifier is converted first by
     * PythonErrorConfigBuilder.toExitCallInfo.
     */
    private DisplayName resolveBackendId(PHPAgentProtobufs.BackendIdentifier snapshotBackendIdentifier) {
        ExitCallInfo exitCallInfo = null;
        boolean registeredBackend = snapshotBackendIdentifier.getType() == PHPAgentProtobufs.BackendIdentifier.Type.REGISTERED;
        if (!registeredBackend) {
            exitCallInfo = PythonErrorConfigBuilder.toExitCallInfo(snapshotBackendIdentifier.getUnregisteredBackend()
                    .getExitCallInfo());
        }
        return AgentProxyService.resolveBackend(registeredBackend, snapshotBackendIdentifier, false, exitCallInfo);
    }

    /**
     * For class K, method m and file f, the result is K, the class separator, m, the file
     * separator, then f as formatted by formatFileName. A missing class drops K and its separator,
     * a missing method drops m, and the file separator is added even when there is no file name.
     */
    private String describeCallElement(PHPAgentProtobufs.CallElement element) {
        StringBuilder name = new StringBuilder();
        if (element.hasKlass()) {
            name.append(element.getKlass()
                    .toStringUtf8())
                    .append(CLASS_METHOD_SEPARATOR);
        }
        if (element.hasMethod()) {
            name.append(element.getMethod()
                    .toStringUtf8());
        }
        name.append(FILE_NAME_SEPARATOR);
        if (element.hasFileName()) {
            name.append(PythonErrorConfigBuilder.formatFileName(element.getFileName()
                    .toStringUtf8()));
        }
        return name.toString();
    }

    /**
     * Message and separator texts are built once at class load.
     */
    private static final String EXIT_CALL_ERROR_PREFIX = decode(toChars(""));
    private static final String BT_DATA_ERROR_PREFIX = decode(toChars(""));
    private static final String CLASS_METHOD_SEPARATOR = decode(toChars(""));
    private static final String FILE_NAME_SEPARATOR = decode(toChars(""));

    static {
        log = Logger.getLogger(decode(toChars("")));
    }

    /**
     * Only a one-character input gets an extra XOR of its single char with 100 before decode
     * applies the repeating key; longer inputs pass through unchanged.
     */
    private static char[] toChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 100;
        }
        return cs;
    }

    // XOR-decodes an obfuscated string with a repeating five-value key
    private static String decode(char[] cs) {
        int k = cs.length;
        int i = 0;
        while (i < k) {
            cs[i] ^= (char) ((new int[] { 60, 50, 26, 78, 100 })[(i % 5)]);
            k = cs.length;
            ++i;
        }
        // The result is interned, so equal texts share one String instance.
        return new String(cs).intern();
    }

}
