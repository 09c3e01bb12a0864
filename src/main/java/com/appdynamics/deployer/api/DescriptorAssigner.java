package com.appdynamics.deployer.api;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands the descriptors of the built file to DeployerApiProto: each message descriptor, nested ones after their
 * parent as protoc orders them, with a field accessor table named after its fields.
 */
final class DescriptorAssigner implements Descriptors.FileDescriptor.InternalDescriptorAssigner {

    @Override
    public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
        DeployerApiProto.setFileDescriptor(root);
        List<Descriptors.Descriptor> descriptors = new ArrayList<Descriptors.Descriptor>();
        for (Descriptors.Descriptor type : root.getMessageTypes()) {
            collect(type, descriptors);
        }
        for (int i = 0; i < descriptors.size() && i < 13; i++) {
            Descriptors.Descriptor descriptor = descriptors.get(i);
            assign(i, descriptor, new GeneratedMessage.FieldAccessorTable(descriptor, accessorNames(descriptor)));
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
            names.add(capitalize(field.getJsonName()));
        }
        for (Descriptors.OneofDescriptor oneof : descriptor.getOneofs()) {
            names.add(capitalize(toCamelCase(oneof.getName())));
        }
        return names.toArray(new String[names.size()]);
    }

    private static String toCamelCase(String name) {
        StringBuilder result = new StringBuilder(name.length());
        boolean upper = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '_') {
                upper = true;
            } else {
                result.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return result.toString();
    }

    private static String capitalize(String name) {
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private static void assign(int index, Descriptors.Descriptor descriptor, GeneratedMessage.FieldAccessorTable table) {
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
