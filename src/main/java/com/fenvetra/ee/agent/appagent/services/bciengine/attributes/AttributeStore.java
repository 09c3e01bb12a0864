package com.fenvetra.ee.agent.appagent.services.bciengine.attributes;

import com.fenvetra.ee.agent.util.AgentLogger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The non-standard class-level attributes of the classes as they were first loaded, by class name and loader.
 * The bytes that the JVM hands to a retransformation lack them; collecting compares those bytes with the
 * recorded attributes and returns the ones to put back.
 */
public final class AttributeStore {

    private static final AttributeStore instance = new AttributeStore();

    private static final Set<String> STANDARD = new HashSet<String>(Arrays.asList(
            "SourceFile", "InnerClasses", "EnclosingMethod", "Synthetic", "Signature", "Deprecated",
            "SourceDebugExtension", "RuntimeVisibleAnnotations", "RuntimeInvisibleAnnotations",
            "RuntimeVisibleTypeAnnotations", "RuntimeInvisibleTypeAnnotations", "BootstrapMethods",
            "Module", "ModulePackages", "ModuleMainClass", "NestHost", "NestMembers", "Record",
            "PermittedSubclasses"));

    private final Map<String, List<AttributeRecord>> records = new ConcurrentHashMap<String, List<AttributeRecord>>();

    private AttributeStore() {
    }

    public static AttributeStore getInstance() {
        return instance;
    }

    private static String key(String className, ClassLoader loader) {
        return className + '@' + (loader == null ? 0 : System.identityHashCode(loader));
    }

    public void recordAttributes(String className, ClassLoader loader, byte[] classBytes) {
        List<AttributeRecord> found = readClassAttributes(classBytes);
        if (!found.isEmpty()) {
            records.put(key(className, loader), found);
        }
    }

    /**
     * Returns the recorded attributes of the class that its present bytes lack.
     */
    public Collection<AttributeRecord> collectAttributes(String className, ClassLoader loader, byte[] classBytes,
                                                         Collection<AttributeRecord> into, AgentLogger logger) {
        Collection<AttributeRecord> result = into != null ? into : new ArrayList<AttributeRecord>();
        List<AttributeRecord> recorded = records.get(key(className, loader));
        if (recorded == null) {
            return result;
        }
        Set<String> present = new HashSet<String>();
        for (AttributeRecord attribute : readClassAttributes(classBytes)) {
            present.add(attribute.getName());
        }
        for (AttributeRecord attribute : recorded) {
            if (!present.contains(attribute.getName())) {
                result.add(attribute);
            }
        }
        if (logger != null && logger.isDebugEnabled() && !result.isEmpty()) {
            logger.debug(className + " gets back " + result);
        }
        return result;
    }

    /**
     * Reads the non-standard class-level attributes of a class file.
     */
    static List<AttributeRecord> readClassAttributes(byte[] classBytes) {
        List<AttributeRecord> result = new ArrayList<AttributeRecord>();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(classBytes));
            in.readInt();
            in.readUnsignedShort();
            in.readUnsignedShort();
            int count = in.readUnsignedShort();
            String[] utf8 = new String[count];
            for (int i = 1; i < count; i++) {
                int tag = in.readUnsignedByte();
                switch (tag) {
                    case 1:
                        utf8[i] = in.readUTF();
                        break;
                    case 5:
                    case 6:
                        in.skipBytes(8);
                        i++;
                        break;
                    case 7:
                    case 8:
                    case 16:
                    case 19:
                    case 20:
                        in.skipBytes(2);
                        break;
                    case 15:
                        in.skipBytes(3);
                        break;
                    default:
                        in.skipBytes(4);
                        break;
                }
            }
            in.skipBytes(6);
            in.skipBytes(2 * in.readUnsignedShort());
            for (int member = 0; member < 2; member++) {
                int members = in.readUnsignedShort();
                for (int m = 0; m < members; m++) {
                    in.skipBytes(6);
                    skipAttributes(in);
                }
            }
            int attributes = in.readUnsignedShort();
            for (int a = 0; a < attributes; a++) {
                String name = utf8[in.readUnsignedShort()];
                byte[] content = new byte[in.readInt()];
                in.readFully(content);
                if (name != null && !STANDARD.contains(name)) {
                    result.add(new AttributeRecord(name, content));
                }
            }
        } catch (IOException e) {
            result.clear();
        } catch (RuntimeException e) {
            result.clear();
        }
        return result;
    }

    private static void skipAttributes(DataInputStream in) throws IOException {
        int attributes = in.readUnsignedShort();
        for (int a = 0; a < attributes; a++) {
            in.skipBytes(2);
            in.skipBytes(in.readInt());
        }
    }
}
