package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class ProcessCallGraphData implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private ProcessCallGraph callGraph;

    public ProcessCallGraph getCallGraph() {
        return this.callGraph;
    }

    public void setCallGraph(ProcessCallGraph callGraph) {
        this.callGraph = callGraph;
    }
}
