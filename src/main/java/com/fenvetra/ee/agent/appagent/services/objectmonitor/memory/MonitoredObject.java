/*
 * Describes one object under memory monitoring. Its class name is captured at construction, so the
 * class stays reportable after the referent has been collected. One public constructor carries the
 * id of the configuration that produced the object, and the other carries a precomputed size, a
 * SizeCalculator and a collection type; both set the shared fields through the private
 * constructor. toString builds a bracketed summary and, when AFastMethodInterceptor.debugEnabled
 * is set, increments the shared MemoryObjectMonitor.debugFlag that MemoryMonitor also reads.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.util.memory.SizeCalculator;
import com.fenvetra.ee.util.reflect.ClassInfoUtil;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Holds information about an object that is being monitored.
 * The 'object' is held in a WeakReference
 */
public class MonitoredObject {

    /**
     * get() returns null once the referent is collected, so getObject callers must handle null.
     */
    private WeakReference<Object> objectRef;

    // A name for this object
    private String name;

    // The classname of the object
    private String className;

    // The display name of the object
    private String displayName;

    // An identifier for this object type
    private String identifier;

    // The id of the monitor configuration that created this monitored object
    private Long id;

    // The type of data
    private ApplicationDiagnosticDataType dataType;

    // A map of property names and their values
    private Map<String, String> properties;

    // the size of this monitored object
    private long size = -1;

    /**
     * Set only by the size-carrying constructor and null otherwise.
     */
    private SizeCalculator sizeCalculator;

    // Is this a collection, map etc
    private MemoryInfo.COLLECTION_TYPE collectionType;

    /**
     * The object must be non-null because its class is read here. The class name is computed
     * eagerly, while the referent is certainly alive.
     */
    private MonitoredObject(Object object, String name, String displayName, String identifier,
            Map<String, String> properties, ApplicationDiagnosticDataType dataType) {
        this.objectRef = new WeakReference<Object>(object);
        this.name = name;
        this.displayName = displayName;
        this.identifier = identifier;
        this.properties = properties;
        this.dataType = dataType;
        this.className = ClassInfoUtil.getClassName(object.getClass());
    }

    /**
     * This form leaves size at -1, sizeCalculator null and collectionType null.
     */
    public MonitoredObject(Object object, String name, String displayName, String identifier, Map<String, String> properties,
            Long id, ApplicationDiagnosticDataType dataType) {
        this(object, name, displayName, identifier, properties, dataType);
        // Id of the registry entry whose configuration produced this record.
        this.id = id;
    }

    /**
     * A null collection type is stored as UNKNOWN, so isCollection and isMap both return false.
     */
    public MonitoredObject(Object object, String name, String displayName, String identifier, Map<String, String> properties,
            ApplicationDiagnosticDataType dataType, long size, SizeCalculator sizeCalculator, MemoryInfo.COLLECTION_TYPE collectionType) {
        this(object, name, displayName, identifier, properties, dataType);
        this.size = size;
        this.sizeCalculator = sizeCalculator;
        this.collectionType = collectionType == null ? MemoryInfo.COLLECTION_TYPE.UNKNOWN : collectionType;
    }

    /**
     * Returns the wrapped object
     * @return underlying object. This can be <code>null</code>
     */
    public Object getObject() {
        return objectRef.get();
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the same value as getName.
     */
    public String getAppKey() {
        return name;
    }

    /**
     * Returns the same value as getDisplayName.
     */
    public String getMemoryKey() {
        return displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Long getId() {
        return id;
    }

    public ApplicationDiagnosticDataType getDataType() {
        return dataType;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Returns -1 when the object was built without a size.
     */
    public long getSize() {
        return size;
    }

    public SizeCalculator getSizeCalculator() {
        return sizeCalculator;
    }

    /**
     * Returns false when collectionType is null or UNKNOWN.
     */
    public boolean isCollection() {
        return collectionType == MemoryInfo.COLLECTION_TYPE.COLLECTION;
    }

    public boolean isMap() {
        return collectionType == MemoryInfo.COLLECTION_TYPE.MAP;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Starts with strings[7]. A live object adds strings[4] and its current class name. A
     * collected one adds the strings[5] marker, plus the stored class name only when the debug
     * flag is nonzero. Then come name, display name, data type and identifier, each closed by a
     * quote, followed by the properties map and ']'.
     */
    @Override
    public String toString() {
        int debugFlag = MemoryObjectMonitor.debugFlag;
        StringBuilder buf = new StringBuilder();
        buf.append(strings[7]);
        Object object = getObject();
        // The referent was collected, so the stored className stands in for it.
        if (object == null) {
            buf.append(strings[5]);
            if (debugFlag != 0) {
                buf.append(strings[4]).append(className);
            }
        }
        else {
            buf.append(strings[4]).append(ClassInfoUtil.getClassName(object.getClass()));
        }
        buf.append(strings[6]).append(name).append('\'');
        buf.append(strings[1]).append(displayName).append('\'');
        buf.append(strings[2]).append(dataType).append('\'');
        buf.append(strings[0]).append(identifier).append('\'');
        buf.append(strings[3]).append(properties);
        buf.append(']');
        String string = buf.toString();
        // Each toString call under debugEnabled raises the shared flag by one. This changes which
        // branches MemoryMonitor and this method take afterwards.
        if (AFastMethodInterceptor.debugEnabled) {
            MemoryObjectMonitor.debugFlag = debugFlag + 1;
        }
        return string;
    }

    /**
     * Labels and markers for toString, indexed as used there.
     */
    private static final String[] strings;

    static {
        // All eight entries are built alike: every char is XORed with one of five values picked by
        // index % 5, and the result is interned.
        String[] stringArray = new String[8];
        String s = "";
        char[] cArray = s.toCharArray();
        int n = cArray.length;
        for (int i = 0; n > i; ++i) {
            char c = cArray[i];
            char c2 = c;
            char c3 = (char)(switch (i % 5) {
                case 0 -> 26;
                case 1 -> 105;
                case 2 -> 78;
                case 3 -> 87;
                default -> 51;
            });
            cArray[i] = (char)(c2 ^ c3);
        }
        stringArray[0] = new String(cArray).intern();
        s = "";
        cArray = s.toCharArray();
        n = cArray.length;
        for (int i = 0; n > i; ++i) {
            char c = cArray[i];
            char c4 = c;
            char c5 = (char)(switch (i % 5) {
                case 0 -> 26;
                case 1 -> 105;
                case 2 -> 78;
                case 3 -> 87;
                default -> 51;
            });
            cArray[i] = (char)(c4 ^ c5);
        }
        stringArray[1] = new String(cArray).intern();
        s = "";
        cArray = s.toCharArray();
        n = cArray.length;
        for (int i = 0; n > i; ++i) {
            char c = cArray[i];
            char c6 = c;
            char c7 = (char)(switch (i % 5) {
                case 0 -> 26;
                case 1 -> 105;
                case 2 -> 78;
                case 3 -> 87;
                default -> 51;
            });
            cArray[i] = (char)(c6 ^ c7);
        }
        stringArray[2] = new String(cArray).intern();
        s = "";
        cArray = s.toCharArray();
        n = cArray.length;
        for (int i = 0; n > i; ++i) {
            char c = cArray[i];
            char c8 = c;
            char c9 = (char)(switch (i % 5) {
                case 0 -> 26;
                case 1 -> 105;
                case 2 -> 78;
                case 3 -> 87;
                default -> 51;
            });
            cArray[i] = (char)(c8 ^ c9);
        }
        stringArray[3] = new String(cArray).intern();
        s = "";
        cArray = s.toCharArray();
        n = cArray.length;
        for (int i = 0; n > i; ++i) {
            char c = cArray[i];
            char c10 = c;
            char c11 = (char)(switch (i % 5) {
                case 0 -> 26;
                case 1 -> 105;
                case 2 -> 78;
                case 3 -> 87;
                default -> 51;
            });
            cArray[i] = (char)(c10 ^ c11);
        }
        stringArray[4] = new String(cArray).intern();
        s = "";
        cArray = s.toCharArray();
        n = cArray.length;
        for (int i = 0; n > i; ++i) {
            char c = cArray[i];
            char c12 = c;
            char c13 = (char)(switch (i % 5) {
                case 0 -> 26;
                case 1 -> 105;
                case 2 -> 78;
                case 3 -> 87;
                default -> 51;
            });
            cArray[i] = (char)(c12 ^ c13);
        }
        stringArray[5] = new String(cArray).intern();
        s = "";
        cArray = s.toCharArray();
        n = cArray.length;
        for (int i = 0; n > i; ++i) {
            char c = cArray[i];
            char c14 = c;
            char c15 = (char)(switch (i % 5) {
                case 0 -> 26;
                case 1 -> 105;
                case 2 -> 78;
                case 3 -> 87;
                default -> 51;
            });
            cArray[i] = (char)(c14 ^ c15);
        }
        stringArray[6] = new String(cArray).intern();
        s = "";
        cArray = s.toCharArray();
        n = cArray.length;
        for (int i = 0; n > i; ++i) {
            char c = cArray[i];
            char c16 = c;
            char c17 = (char)(switch (i % 5) {
                case 0 -> 26;
                case 1 -> 105;
                case 2 -> 78;
                case 3 -> 87;
                default -> 51;
            });
            cArray[i] = (char)(c16 ^ c17);
        }
        stringArray[7] = new String(cArray).intern();
        strings = stringArray;
    }
}
