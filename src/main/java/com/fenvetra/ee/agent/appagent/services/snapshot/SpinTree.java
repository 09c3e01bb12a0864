package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * A tree of busy-waiting nodes whose root a node runner executes, to give the samplers a known call stack.
 */
class SpinTree {

    private final SpinNode root;

    SpinTree(SpinNode root) {
        this.root = root;
    }

    static SpinNode getRoot(SpinTree tree) {
        return tree.root;
    }
}
