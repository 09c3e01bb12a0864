package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches methods, by name or by signature, of the classes that implement the interface of the given name.
 */
public class InterfaceMethodMatch extends ClassInterfaceMatch {

    public InterfaceMethodMatch(String interfaceName, StringMatch methodMatch) {
        super(interfaceName, methodMatch);
    }

    public InterfaceMethodMatch(String interfaceName, MethodDescriptor method) {
        super(interfaceName, method);
    }

    public InterfaceMethodMatch(String interfaceName, List<? extends MethodDescriptor> methods) {
        super(interfaceName, new ArrayList<MethodDescriptor>(methods));
    }
}
