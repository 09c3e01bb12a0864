package com.fenvetra.matchrule;

import com.appdynamics.agent.api.ProtoDescriptorAssigner;
import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessage;

final class DescriptorAssigner extends ProtoDescriptorAssigner {

    @Override
    protected void assignFile(Descriptors.FileDescriptor root) {
        GeneratedDescriptors.setFileDescriptor(root);
    }

    @Override
    protected int count() {
        return 13;
    }

    @Override
    protected void assign(int index, Descriptors.Descriptor descriptor, GeneratedMessage.FieldAccessorTable table) {
        switch (index + 1) {
            case 1: GeneratedDescriptors.setDescriptor1(descriptor); GeneratedDescriptors.setFieldAccessorTable1(table); break;
            case 2: GeneratedDescriptors.setDescriptor2(descriptor); GeneratedDescriptors.setFieldAccessorTable2(table); break;
            case 3: GeneratedDescriptors.setDescriptor3(descriptor); GeneratedDescriptors.setFieldAccessorTable3(table); break;
            case 4: GeneratedDescriptors.setDescriptor4(descriptor); GeneratedDescriptors.setFieldAccessorTable4(table); break;
            case 5: GeneratedDescriptors.setDescriptor5(descriptor); GeneratedDescriptors.setFieldAccessorTable5(table); break;
            case 6: GeneratedDescriptors.setDescriptor6(descriptor); GeneratedDescriptors.setFieldAccessorTable6(table); break;
            case 7: GeneratedDescriptors.setDescriptor7(descriptor); GeneratedDescriptors.setFieldAccessorTable7(table); break;
            case 8: GeneratedDescriptors.setDescriptor8(descriptor); GeneratedDescriptors.setFieldAccessorTable8(table); break;
            case 9: GeneratedDescriptors.setDescriptor9(descriptor); GeneratedDescriptors.setFieldAccessorTable9(table); break;
            case 10: GeneratedDescriptors.setDescriptor10(descriptor); GeneratedDescriptors.setFieldAccessorTable10(table); break;
            case 11: GeneratedDescriptors.setDescriptor11(descriptor); GeneratedDescriptors.setFieldAccessorTable11(table); break;
            case 12: GeneratedDescriptors.setDescriptor12(descriptor); GeneratedDescriptors.setFieldAccessorTable12(table); break;
            case 13: GeneratedDescriptors.setDescriptor13(descriptor); GeneratedDescriptors.setFieldAccessorTable13(table); break;
            default: break;
        }
    }
}
