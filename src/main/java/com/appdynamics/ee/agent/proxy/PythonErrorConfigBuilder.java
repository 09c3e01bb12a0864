package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.Common;
import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.PythonErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import com.google.protobuf.ByteString;

import java.util.List;

/**
 * Builds the error settings sent to Python agents and converts the parts of their snapshots.
 */
final class PythonErrorConfigBuilder {

    private PythonErrorConfigBuilder() {
    }

    static PHPAgentProtobufs.ErrorConfig.Builder create(PythonErrorConfiguration config) {
        PHPAgentProtobufs.ErrorConfig.Builder builder = PHPAgentProtobufs.ErrorConfig.newBuilder();
        builder.setDetectErrors(config.isDetectErrors());
        String threshold = config.getErrorThreshold();
        if (threshold != null && threshold.length() > 0) {
            builder.setErrorThreshold(PHPAgentProtobufs.ErrorConfig.PythonErrorThreshold.valueOf(threshold.toUpperCase()));
        }
        addAll(builder, config.getIgnoredExceptions(), true);
        addAll(builder, config.getIgnoredMessages(), false);
        return builder;
    }

    private static void addAll(PHPAgentProtobufs.ErrorConfig.Builder builder, String[] values, boolean exceptions) {
        if (values == null) {
            return;
        }
        for (String value : values) {
            if (exceptions) {
                builder.addIgnoredExceptions(value);
            } else {
                builder.addIgnoredMessages(value);
            }
        }
    }

    static TransactionExitPointType toExitPointType(PHPAgentProtobufs.BackendIdentifier backendIdentifier) {
        return ProtobufConverter.toExitPointType(backendIdentifier);
    }

    static ExitCallInfo toExitCallInfo(PHPAgentProtobufs.ExitCallInfo exitCallInfo) {
        return ProtobufConverter.toExitCallInfo(exitCallInfo);
    }

    static NameValuePair[] toProperties(List<Common.NameValuePair> properties) {
        NameValuePair[] result = new NameValuePair[properties.size()];
        for (int i = 0; i < result.length; i++) {
            Common.NameValuePair property = properties.get(i);
            result[i] = new NameValuePair(property.getName(), property.getValue());
        }
        return result;
    }

    static String[] toBindVariables(List<ByteString> parameters) {
        String[] result = new String[parameters.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = parameters.get(i).toStringUtf8();
        }
        return result;
    }

    static String formatFileName(String path) {
        int separator = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return separator < 0 ? path : path.substring(separator + 1);
    }
}
