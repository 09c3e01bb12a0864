package com.fenvetra.matchrule;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;

final class DependencyDescriptors {
    static final String FILE_NAME = "MatchRuleDependencies.proto";
    private static final Descriptors.FileDescriptor FILE_DESCRIPTOR = build();

    private DependencyDescriptors() {
    }

    static Descriptors.FileDescriptor getFileDescriptor() {
        return FILE_DESCRIPTOR;
    }

    private static Descriptors.FileDescriptor build() {
        try {
            return Descriptors.FileDescriptor.buildFrom(
                    DescriptorProtos.FileDescriptorProto.newBuilder().setName(FILE_NAME).build(),
                    new Descriptors.FileDescriptor[0]);
        } catch (Descriptors.DescriptorValidationException e) {
            throw new IllegalStateException(e);
        }
    }
}
