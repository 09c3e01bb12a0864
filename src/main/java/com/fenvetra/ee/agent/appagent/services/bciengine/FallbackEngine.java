package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The registrar of a JVM that can't retransform classes: none of the classes can be transformed again, and all
 * of them are returned as not transformed.
 */
public class FallbackEngine extends BciRegistrar {

    public FallbackEngine(Instrumentation instrumentation, ClassFileTransformer transformer) {
        super(instrumentation, transformer);
    }

    @Override
    public Collection<ClassIdentity> retransform(Collection<ClassIdentity> classIdentities) {
        return new ArrayList<ClassIdentity>(classIdentities);
    }

    @Override
    public boolean usesRedefinition() {
        return false;
    }
}
