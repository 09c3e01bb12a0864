/*
 * Lets an agent service be switched on or off at runtime through a config property. The
 * constructor derives a hyphenated id from the service name and registers the instance as a
 * listener under that id. servicePropertyChanged then sets the inherited enabled flag whenever
 * that property changes.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.agent.util.AbstractService;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringSplitter;
import com.fenvetra.ee.util.string.StringUtils;

/**
 * Base class for an agent service that is switched on and off through an
 * agent config property.
 *
 */
public abstract class AbstractConfigurableService extends AbstractService implements ServicePropertyListener {

    private static final String[] decodedStrings = new String[] {d(""), d(""), d("")};
    public static boolean toggleFlag;
    
    /**
     * Field initializers run after the superclass constructor returns and before the constructor
     * body, so the inherited serviceName can be read here. It also means the id is already set
     * when the constructor registers it.
     */
    private final String serviceId = buildServiceId();

    protected AbstractConfigurableService(AgentServices aMinimalAgentServicesAccess, Scheduler scheduler,
            IConfigManager configManager, String serviceName, String shortDescription) {
        super(aMinimalAgentServicesAccess, scheduler, serviceName, shortDescription);
        boolean flag = toggleFlag;
        // Registering `this` hands out the instance before any subclass constructor has run. A
        // callback that arrives during registration therefore sees subclass fields still at their
        // defaults.
        configManager.registerConfigPropertyChangeListener(decodedStrings[2], this.serviceId, this);
        if (flag) {
            // Each construction while toggleFlag is true inverts the shared flowSwitch, so an even
            // number of such constructions leaves it unchanged.
            AFastMethodInterceptor.flowSwitch = !AFastMethodInterceptor.flowSwitch;
        }
    }

    private String buildServiceId() {
        StringBuilder sb = new StringBuilder();
        // Lowercases and trims the name, turns each match of decodedStrings[1] into a space, then
        // turns every space into a hyphen; with no match, " Object Tracking " becomes
        // "object-tracking".
        sb.append(StringSplitter.replaceAll(serviceName.toLowerCase().trim(), decodedStrings[1], " ").replace(' ', '-'));
        sb.append("");
        sb.append(decodedStrings[0]);
        return sb.toString();
    }

    public String getServiceId() {
        return this.serviceId;
    }

    public void servicePropertyChanged(String propertyGroup, String propertyName, String propertyValue) {
        if (propertyName.equals(this.serviceId)) {
            // Only the property whose name equals serviceId is applied, and false is passed as the
            // fallback when parsing its value.
            enabled = StringUtils.getBoolean(propertyValue, false);
        }
    }

    // Decodes an obfuscated string constant.
    private static String d(String str) {
        // Each character is XORed with one of five key characters chosen by its index mod 5. The
        // result is interned, so equal constants share one String.
        char[] toCharArray = str.toCharArray();
        int length = toCharArray.length;
        char[] cArr = toCharArray;
        int r3 = 0;
        while (length > r3) {
            char c;
            char c2 = cArr[r3];
            int i = r3 % 5;
            switch (i) {
                case 0:
                    c = '/';
                    break;
                case 1:
                    c = '&';
                    break;
                case 2:
                    c = '?';
                    break;
                case 3:
                    c = 'w';
                    break;
                default:
                    c = '+';
                    break;
            }
            cArr[r3] = (char) (c2 ^ c);
            r3++;
        }
        return new String(cArr).intern();
    }
}
