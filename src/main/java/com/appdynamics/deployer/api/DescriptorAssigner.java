package com.appdynamics.deployer.api;

import com.appdynamics.agent.api.ProtoDescriptorAssigner;
import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessage;

/**
 * Hands the descriptors of the built file to DeployerApiProto.
 */
final class DescriptorAssigner extends ProtoDescriptorAssigner {

    @Override
    protected void assignFile(Descriptors.FileDescriptor root) {
        DeployerApiProto.setFileDescriptor(root);
    }

    @Override
    protected int count() {
        return 13;
    }

    @Override
    protected void assign(int index, Descriptors.Descriptor descriptor, GeneratedMessage.FieldAccessorTable table) {
        switch (index) {
            case 0:
                DeployerApiProto.setDescriptor1(descriptor);
                DeployerApiProto.setTable1(table);
                break;
            case 1:
                DeployerApiProto.setDescriptor2(descriptor);
                DeployerApiProto.setTable2(table);
                break;
            case 2:
                DeployerApiProto.setDescriptor3(descriptor);
                DeployerApiProto.setTable3(table);
                break;
            case 3:
                DeployerApiProto.setDescriptor4(descriptor);
                DeployerApiProto.setTable4(table);
                break;
            case 4:
                DeployerApiProto.setDescriptor5(descriptor);
                DeployerApiProto.setTable5(table);
                break;
            case 5:
                DeployerApiProto.setDescriptor6(descriptor);
                DeployerApiProto.setTable6(table);
                break;
            case 6:
                DeployerApiProto.setDescriptor7(descriptor);
                DeployerApiProto.setTable7(table);
                break;
            case 7:
                DeployerApiProto.setDescriptor8(descriptor);
                DeployerApiProto.setTable8(table);
                break;
            case 8:
                DeployerApiProto.setDescriptor9(descriptor);
                DeployerApiProto.setTable9(table);
                break;
            case 9:
                DeployerApiProto.setDescriptor10(descriptor);
                DeployerApiProto.setTable10(table);
                break;
            case 10:
                DeployerApiProto.setDescriptor11(descriptor);
                DeployerApiProto.setTable11(table);
                break;
            case 11:
                DeployerApiProto.setDescriptor12(descriptor);
                DeployerApiProto.setTable12(table);
                break;
            case 12:
                DeployerApiProto.setDescriptor13(descriptor);
                DeployerApiProto.setTable13(table);
                break;
            default:
                break;
        }
    }
}
