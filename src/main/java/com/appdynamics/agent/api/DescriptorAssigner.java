package com.appdynamics.agent.api;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands the descriptors of the built file to MatchPointDescriptors: each message descriptor, nested ones after their
 * parent as protoc orders them, with a field accessor table named after its fields.
 */
final class DescriptorAssigner implements Descriptors.FileDescriptor.InternalDescriptorAssigner {

    @Override
    public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
        MatchPointDescriptors.setFileDescriptor(root);
        List<Descriptors.Descriptor> descriptors = new ArrayList<Descriptors.Descriptor>();
        for (Descriptors.Descriptor type : root.getMessageTypes()) {
            collect(type, descriptors);
        }
        for (int i = 0; i < descriptors.size() && i < 10; i++) {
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
