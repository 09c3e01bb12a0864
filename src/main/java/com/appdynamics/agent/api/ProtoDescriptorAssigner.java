package com.appdynamics.agent.api;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands the descriptors of a built file to the class that holds them: each message descriptor, nested ones after
 * their parent as protoc orders them, with a field accessor table named after its fields.
 */
public abstract class ProtoDescriptorAssigner implements Descriptors.FileDescriptor.InternalDescriptorAssigner {

    @Override
    public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
        assignFile(root);
        List<Descriptors.Descriptor> descriptors = new ArrayList<Descriptors.Descriptor>();
        for (Descriptors.Descriptor type : root.getMessageTypes()) {
            collect(type, descriptors);
        }
        for (int i = 0; i < descriptors.size() && i < count(); i++) {
            Descriptors.Descriptor descriptor = descriptors.get(i);
            assign(i, descriptor, new GeneratedMessage.FieldAccessorTable(descriptor, accessorNames(descriptor)));
        }
        return null;
    }

    protected abstract void assignFile(Descriptors.FileDescriptor root);

    protected abstract int count();

    protected abstract void assign(int index, Descriptors.Descriptor descriptor, GeneratedMessage.FieldAccessorTable table);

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
}
