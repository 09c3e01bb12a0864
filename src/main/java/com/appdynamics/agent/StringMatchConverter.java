package com.appdynamics.agent;

import appdynamics.pb.Common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

final class StringMatchConverter {

    private StringMatchConverter() {
    }

    static Common.StringMatchCondition.Builder convert(StringMatch match) {
        if (match == null || match.getMatchType() == null) {
            return null;
        }
        return com.appdynamics.ee.agent.proxy.StringMatchConverter.toCondition(match).toBuilder();
    }
}
