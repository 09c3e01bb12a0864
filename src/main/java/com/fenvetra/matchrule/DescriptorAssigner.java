package com.fenvetra.matchrule;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage;

import java.util.ArrayList;
import java.util.List;

final class DescriptorAssigner implements Descriptors.FileDescriptor.InternalDescriptorAssigner {

    @Override
    public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
        GeneratedDescriptors.setFileDescriptor(root);
        List<Descriptors.Descriptor> descriptors = new ArrayList<Descriptors.Descriptor>();
        for (Descriptors.Descriptor type : root.getMessageTypes()) {
            collect(type, descriptors);
        }
        for (int i = 0; i < descriptors.size(); i++) {
            Descriptors.Descriptor descriptor = descriptors.get(i);
            assign(i + 1, descriptor, new GeneratedMessage.FieldAccessorTable(descriptor, accessorNames(descriptor)));
        }
        return null;
    }

    private static void collect(Descriptors.Descriptor type, List<Descriptors.Descriptor> descriptors) {
        descriptors.add(type);
        for (Descriptors.Descriptor nested : type.getNestedTypes()) {
            collect(nested, descriptors);
        }
    }

    private static String[] accessorNames(Descriptors.Descriptor descriptor) {
        List<String> names = new ArrayList<String>();
        for (Descriptors.FieldDescriptor field : descriptor.getFields()) {
            String name = field.getJsonName();
            names.add(name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1));
        }
        return names.toArray(new String[names.size()]);
    }

    private static void assign(int index, Descriptors.Descriptor descriptor, GeneratedMessage.FieldAccessorTable table) {
        switch (index) {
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
