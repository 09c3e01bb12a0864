/*
 * Serves as the listener given to MemoryMonitor's DataUploader. registerObject turns a
 * static-field value whose class and field match a registered configuration into a MonitoredObject
 * record. It looks up the configuration id by qualified name, tracks the value's class, takes a
 * name from the value through the configured identifying expression, and adds the record to the
 * memory manager. Values whose class and field are not registered are dropped.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService2;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MonitorRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ObjectMonitorConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodDataExtractor;
import com.fenvetra.ee.agent.util.ServiceListener;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.util.string.StringUtils;

import java.util.HashMap;
import java.util.Map;

class MemoryObjectListener implements ServiceListener {
    /**
     * The monitor that created this listener.
     */
    final MemoryMonitor owner;

    private MemoryObjectListener(MemoryMonitor monitor) {
        super();
        this.owner = monitor;
    }

    /**
     * The value must be non-null once a matching id is found, because value.getClass() is called
     * on it.
     */
    public void registerObject(Object value, String className, String fieldName) {
        // A single-entry property map that becomes the record's properties.
        Map<String,String> outProps = new HashMap<>(1);
        outProps.put(strings[2], strings[1]);
        // lookup the property config
        Long id = MonitorRegistry.findIdByQualifiedName(className, fieldName);
        // A null id means no static-field configuration matches, so nothing is recorded.
        if (null != id) {
            ObjectMonitorConfig conf = MonitorRegistry.getEntry(id);
            ObjectMonitorService2.getObjectMonitor().getCacheManager().getClassTracker().trackClass(
                    conf.getConfiguration(), value.getClass());
            // Applies the configured identifying name to the value itself to produce the record's
            // name.
            String identifyingName = MethodDataExtractor.extract(value,
                    conf.getConfiguration().getCacheObject().getIdentifyingName());
            // Falls back to the simple class name and logs a warning, so an empty result for a
            // HashMap value yields "HashMap".
            if (StringUtils.isEmpty(identifyingName)) {
                identifyingName = value.getClass().getSimpleName();
                MemoryMonitor.getLogger().warn(strings[3] + identifyingName + "");
            }
            // The same string serves as both name and display name, and the id links the record
            // back to its configuration.
            ObjectMonitorService2.getMemoryManager().addRecord(
                    new MonitoredObject(value, identifyingName, identifyingName, strings[0], outProps, id,
                            ApplicationDiagnosticDataType.MEMORY));
        }
    }

    /* synthetic */ MemoryObjectListener(MemoryMonitor monitor, AccessorBridge bridge) {
        // The bridge argument is ignored.
        this(monitor);
    }

    /**
     * Index 0 is the record identifier, indices 2 and 1 are the property key and value, and index
     * 3 prefixes the warning.
     */
    private static final String[] strings;

    static {
        // Each entry is built by XORing every char with one of five values picked by index % 5,
        // then interning the result.
        String[] stringArray = new String[4];
        String s = "";
        char[] cArray = s.toCharArray();
        int n = cArray.length;
        for (int i = 0; n > i; ++i) {
            char c = cArray[i];
            char c2 = c;
            char c3 = (char)(switch (i % 5) {
                case 0 -> 5;
                case 1 -> 28;
                case 2 -> 112;
                case 3 -> 97;
                default -> 78;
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
                case 0 -> 5;
                case 1 -> 28;
                case 2 -> 112;
                case 3 -> 97;
                default -> 78;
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
                case 0 -> 5;
                case 1 -> 28;
                case 2 -> 112;
                case 3 -> 97;
                default -> 78;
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
                case 0 -> 5;
                case 1 -> 28;
                case 2 -> 112;
                case 3 -> 97;
                default -> 78;
            });
            cArray[i] = (char)(c8 ^ c9);
        }
        stringArray[3] = new String(cArray).intern();
        strings = stringArray;
    }
}
