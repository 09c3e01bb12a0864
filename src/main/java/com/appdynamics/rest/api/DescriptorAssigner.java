package com.appdynamics.rest.api;

import com.appdynamics.agent.api.ProtoDescriptorAssigner;
import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessage;

/**
 * Hands the descriptors of the built file to ApiProto.
 */
final class DescriptorAssigner extends ProtoDescriptorAssigner {

    @Override
    protected void assignFile(Descriptors.FileDescriptor root) {
        ApiProto.setFileDescriptor(root);
    }

    @Override
    protected int count() {
        return 39;
    }

    @Override
    protected void assign(int index, Descriptors.Descriptor descriptor, GeneratedMessage.FieldAccessorTable table) {
        switch (index) {
            case 0:
                ApiProto.setDescriptor0(descriptor);
                ApiProto.setTable0(table);
                break;
            case 1:
                ApiProto.setDescriptor1(descriptor);
                ApiProto.setTable1(table);
                break;
            case 2:
                ApiProto.setDescriptor2(descriptor);
                ApiProto.setTable2(table);
                break;
            case 3:
                ApiProto.setDescriptor3(descriptor);
                ApiProto.setTable3(table);
                break;
            case 4:
                ApiProto.setDescriptor4(descriptor);
                ApiProto.setTable4(table);
                break;
            case 5:
                ApiProto.setDescriptor5(descriptor);
                ApiProto.setTable5(table);
                break;
            case 6:
                ApiProto.setDescriptor6(descriptor);
                ApiProto.setTable6(table);
                break;
            case 7:
                ApiProto.setDescriptor7(descriptor);
                ApiProto.setTable7(table);
                break;
            case 8:
                ApiProto.setDescriptor8(descriptor);
                ApiProto.setTable8(table);
                break;
            case 9:
                ApiProto.setDescriptor9(descriptor);
                ApiProto.setTable9(table);
                break;
            case 10:
                ApiProto.setDescriptor10(descriptor);
                ApiProto.setTable10(table);
                break;
            case 11:
                ApiProto.setDescriptor11(descriptor);
                ApiProto.setTable11(table);
                break;
            case 12:
                ApiProto.setDescriptor12(descriptor);
                ApiProto.setTable12(table);
                break;
            case 13:
                ApiProto.setDescriptor13(descriptor);
                ApiProto.setTable13(table);
                break;
            case 14:
                ApiProto.setDescriptor14(descriptor);
                ApiProto.setTable14(table);
                break;
            case 15:
                ApiProto.setDescriptor15(descriptor);
                ApiProto.setTable15(table);
                break;
            case 16:
                ApiProto.setDescriptor16(descriptor);
                ApiProto.setTable16(table);
                break;
            case 17:
                ApiProto.setDescriptor17(descriptor);
                ApiProto.setTable17(table);
                break;
            case 18:
                ApiProto.setDescriptor18(descriptor);
                ApiProto.setTable18(table);
                break;
            case 19:
                ApiProto.setDescriptor19(descriptor);
                ApiProto.setTable19(table);
                break;
            case 20:
                ApiProto.setDescriptor20(descriptor);
                ApiProto.setTable20(table);
                break;
            case 21:
                ApiProto.setDescriptor21(descriptor);
                ApiProto.setTable21(table);
                break;
            case 22:
                ApiProto.setDescriptor22(descriptor);
                ApiProto.setTable22(table);
                break;
            case 23:
                ApiProto.setDescriptor23(descriptor);
                ApiProto.setTable23(table);
                break;
            case 24:
                ApiProto.setDescriptor24(descriptor);
                ApiProto.setTable24(table);
                break;
            case 25:
                ApiProto.setDescriptor25(descriptor);
                ApiProto.setTable25(table);
                break;
            case 26:
                ApiProto.setDescriptor26(descriptor);
                ApiProto.setTable26(table);
                break;
            case 27:
                ApiProto.setDescriptor27(descriptor);
                ApiProto.setTable27(table);
                break;
            case 28:
                ApiProto.setDescriptor28(descriptor);
                ApiProto.setTable28(table);
                break;
            case 29:
                ApiProto.setDescriptor29(descriptor);
                ApiProto.setTable29(table);
                break;
            case 30:
                ApiProto.setDescriptor30(descriptor);
                ApiProto.setTable30(table);
                break;
            case 31:
                ApiProto.setDescriptor31(descriptor);
                ApiProto.setTable31(table);
                break;
            case 32:
                ApiProto.setDescriptor32(descriptor);
                ApiProto.setTable32(table);
                break;
            case 33:
                ApiProto.setDescriptor33(descriptor);
                ApiProto.setTable33(table);
                break;
            case 34:
                ApiProto.setDescriptor34(descriptor);
                ApiProto.setTable34(table);
                break;
            case 35:
                ApiProto.setDescriptor35(descriptor);
                ApiProto.setTable35(table);
                break;
            case 36:
                ApiProto.setDescriptor36(descriptor);
                ApiProto.setTable36(table);
                break;
            case 37:
                ApiProto.setDescriptor37(descriptor);
                ApiProto.setTable37(table);
                break;
            case 38:
                ApiProto.setDescriptor38(descriptor);
                ApiProto.setTable38(table);
                break;
            default:
                break;
        }
    }
}
