/*
 * Scheduled hook that, on each run, passes its stored CallStackSampler4 to that class's static
 * runScheduledSampling.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

class CallStackTask implements JavaSpecificHook
{
    private final CallStackSampler4 owner;

    CallStackTask(CallStackSampler4 task)
    {
        this.owner = task;
    }

    public void run()
    {
        CallStackSampler4.runScheduledSampling(this.owner);
    }
}
