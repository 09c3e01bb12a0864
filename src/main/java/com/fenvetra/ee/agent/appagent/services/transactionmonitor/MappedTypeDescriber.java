package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The describer of a remoting address type that the transaction monitor base registers by class
 * name; it describes the address by its string form.
 */
public class MappedTypeDescriber extends DefaultObjectDescriber {
    public MappedTypeDescriber(Object owner) {
        super(owner);
    }
}
