/*
 * Hook that, when run, fetches the root of its SpinTree owner and executes it starting at depth
 * zero.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

class NodeRunner implements JavaSpecificHook
{
    private SpinTree owner;

    NodeRunner(final SpinTree owner) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        SpinTree.getRoot(this.owner).execute(0);
    }
}
