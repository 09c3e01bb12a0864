package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.net.InetSocketAddress;
import java.util.Map;

/**
 * Describes a socket address as host and port, without resolving the host name.
 */
public class InetSocketAddressDescriber extends DefaultObjectDescriber {
    public InetSocketAddressDescriber(Object owner) {
        super(owner);
    }

    @Override
    public String describe(Object obj, Map<String, String> cache, boolean descend, Logger log) {
        if (!(obj instanceof InetSocketAddress)) {
            return super.describe(obj, cache, descend, log);
        }
        InetSocketAddress address = (InetSocketAddress) obj;
        return address.getHostString() + ":" + address.getPort();
    }
}
