package com.fenvetra.ee.agent.appagent.services.bciengine.asm331;

import com.fenvetra.ee.agent.appagent.services.bciengine.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.asm501.AdviceTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

/**
 * Second pass of the legacy transformer: applies the class interceptors (advices) among the bindings to the
 * already instrumented class bytes, with the advice transformer of the ASM 5 engine (it works on class file
 * bytes, so either engine's output can be its input).
 */
public class FallbackTransformer {

    private final AdviceTransformer delegate;

    public FallbackTransformer(byte[] classFile, ClassContext ctx, ClassContext2 ctx2, InterceptorBinding[] interceptors,
                               AgentContext agentContext, int writerFlags, InstrumentationContext engine) {
        this.delegate = new AdviceTransformer(classFile, ctx, ctx2, interceptors == null ? new InterceptorBinding[0]
                : interceptors, agentContext, writerFlags, engine);
    }

    /**
     * The class bytes with the advices applied, or null when no advice applies.
     */
    public byte[] transform() {
        return delegate.transform();
    }
}
