package com.appdynamics.agent;

import appdynamics.pb.Common;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

final class NameValuePairConverter {

    private NameValuePairConverter() {
    }

    static Common.NameValuePair.Builder convert(Common.NameValuePair.Builder builder, NameValuePair pair) {
        if (pair.getName() != null) {
            builder.setName(pair.getName());
        }
        if (pair.getValue() != null) {
            builder.setValue(pair.getValue());
        }
        return builder;
    }
}
