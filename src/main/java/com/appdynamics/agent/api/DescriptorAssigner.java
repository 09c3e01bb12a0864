package com.appdynamics.agent.api;

import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessage;

/**
 * Hands the descriptors of the built file to MatchPointDescriptors.
 */
final class DescriptorAssigner extends ProtoDescriptorAssigner {

    @Override
    protected void assignFile(Descriptors.FileDescriptor root) {
        MatchPointDescriptors.setFileDescriptor(root);
    }

    @Override
    protected int count() {
        return 10;
    }

    @Override
    protected void assign(int index, Descriptors.Descriptor descriptor, GeneratedMessage.FieldAccessorTable table) {
        switch (index) {
            case 0:
                MatchPointDescriptors.setMessageDescriptor1(descriptor);
                MatchPointDescriptors.setFieldAccessorTable1(table);
                break;
            case 1:
                MatchPointDescriptors.setMessageDescriptor2(descriptor);
                MatchPointDescriptors.setFieldAccessorTable2(table);
                break;
            case 2:
                MatchPointDescriptors.setMessageDescriptor3(descriptor);
                MatchPointDescriptors.setFieldAccessorTable3(table);
                break;
            case 3:
                MatchPointDescriptors.setMessageDescriptor4(descriptor);
                MatchPointDescriptors.setFieldAccessorTable4(table);
                break;
            case 4:
                MatchPointDescriptors.setMessageDescriptor5(descriptor);
                MatchPointDescriptors.setFieldAccessorTable5(table);
                break;
            case 5:
                MatchPointDescriptors.setMessageDescriptor6(descriptor);
                MatchPointDescriptors.setFieldAccessorTable6(table);
                break;
            case 6:
                MatchPointDescriptors.setMessageDescriptor7(descriptor);
                MatchPointDescriptors.setFieldAccessorTable7(table);
                break;
            case 7:
                MatchPointDescriptors.setMessageDescriptor8(descriptor);
                MatchPointDescriptors.setFieldAccessorTable8(table);
                break;
            case 8:
                MatchPointDescriptors.setMessageDescriptor9(descriptor);
                MatchPointDescriptors.setFieldAccessorTable9(table);
                break;
            case 9:
                MatchPointDescriptors.setMessageDescriptor10(descriptor);
                MatchPointDescriptors.setFieldAccessorTable10(table);
                break;
            default:
                break;
        }
    }
}
