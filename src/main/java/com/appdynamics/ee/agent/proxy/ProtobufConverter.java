package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.Common;
import appdynamics.pb.EPType;
import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ErrorEntry;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcCallElementBTData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.javaspecific.ThreadSafeList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the protobuf messages of the agents into the agent's own objects.
 */
final class ProtobufConverter {

    private ProtobufConverter() {
    }

    static ProcCallElementBTData[] toBtCalls(List<PHPAgentProtobufs.ProcCallElemBTData> btCalls) {
        ProcCallElementBTData[] result = new ProcCallElementBTData[btCalls.size()];
        for (int i = 0; i < result.length; i++) {
            PHPAgentProtobufs.ProcCallElemBTData btCall = btCalls.get(i);
            ProcCallElementBTData data = new ProcCallElementBTData();
            data.setBtID(btCall.getBtID());
            data.setBtSnapGUID(btCall.getBtSnapGUID());
            data.setCount(btCall.getCount());
            data.setTotalTime(btCall.getTotalTimeTaken());
            result[i] = data;
        }
        return result;
    }

    /**
     * @throws IllegalArgumentException when the correlation carries no fields
     */
    static ThreadSafeList toCorrelation(PHPAgentProtobufs.Correlation correlation) {
        if (correlation.getFieldsCount() == 0) {
            throw new IllegalArgumentException("Correlation without fields");
        }
        ThreadSafeList<NameValuePair> fields = new ThreadSafeList<NameValuePair>();
        for (Common.NameValuePair field : correlation.getFieldsList()) {
            fields.add(new NameValuePair(field.getName(), field.getValue()));
        }
        return fields;
    }

    static TransactionEntryPointType toEntryPointType(EPType.EntryPointType entryPointType) {
        return EnumUtils.parseEnum(TransactionEntryPointType.class, entryPointType.name());
    }

    static List<ErrorEntry> toErrorEntries(PHPAgentProtobufs.ExceptionInfo exceptionInfo) {
        List<ErrorEntry> entries = new ArrayList<ErrorEntry>(exceptionInfo.getExceptionsCount());
        for (PHPAgentProtobufs.ExceptionInfo.Entry exception : exceptionInfo.getExceptionsList()) {
            String[] stackFrames = exception.getStackFramesList().toArray(new String[exception.getStackFramesCount()]);
            int count = exception.hasCount() ? exception.getCount() : 1;
            entries.add(new ErrorEntry(exception.getName(), exception.getMessage(), stackFrames, count));
        }
        return entries;
    }

    static ExitCallInfo toExitCallInfo(PHPAgentProtobufs.ExitCallInfo exitCallInfo) {
        TransactionExitPointType type = EnumUtils.parseEnum(TransactionExitPointType.class, exitCallInfo.getExitPointType());
        ExitCallInfo info = new ExitCallInfo(type, toMap(exitCallInfo.getIdentifyingPropertiesList()),
                toMap(exitCallInfo.getOptionalPropertiesList()));
        if (exitCallInfo.hasExitPointSubtype()) {
            info.setExitPointSubtype(exitCallInfo.getExitPointSubtype());
        }
        if (exitCallInfo.hasDisplayName()) {
            info.setDisplayName(exitCallInfo.getDisplayName());
        }
        return info;
    }

    static TransactionExitPointType toExitPointType(PHPAgentProtobufs.BackendIdentifier backendIdentifier) {
        String type;
        if (backendIdentifier.getType() == PHPAgentProtobufs.BackendIdentifier.Type.REGISTERED) {
            type = backendIdentifier.getRegisteredBackend().getExitPointType();
        } else {
            type = backendIdentifier.getUnregisteredBackend().getExitCallInfo().getExitPointType();
        }
        return EnumUtils.parseEnum(TransactionExitPointType.class, type);
    }

    private static Map<String, String> toMap(List<Common.NameValuePair> pairs) {
        Map<String, String> map = new HashMap<String, String>(pairs.size() * 2);
        for (Common.NameValuePair pair : pairs) {
            map.put(pair.getName(), pair.getValue());
        }
        return map;
    }
}
