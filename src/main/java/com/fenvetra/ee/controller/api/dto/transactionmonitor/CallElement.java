package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.ArrayList;
import java.util.List;

public class CallElement implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private static final CallElement[] NO_CHILDREN = new CallElement[0];

    private String className;
    private String methodName;
    private int lineNumber;
    private String[] names;
    private CallType type;
    private int numOfChildren;
    private long startTimeInMilliSecs;
    private int timeSpentInMilliSec;
    private int blockTime;
    private int waitTime;
    private long cpuTime;
    private boolean loop;
    private int loopCount;
    private CallElement[] children;
    private SnapshotExitCall[] exitCalls;
    private List<ContentionInfo> lockList;
    private long[] serviceEndPointIds;
    @NotSerialized
    private transient List<CallElement> childList;
    @NotSerialized
    private transient List<SnapshotExitCall> exitCallList;
    @NotSerialized
    private transient boolean closed;
    @NotSerialized
    private transient ResolvedCall resolvedCall;

    public void reset() {
        this.className = null;
        this.methodName = null;
        this.lineNumber = 0;
        this.names = null;
        this.type = null;
        this.numOfChildren = 0;
        this.startTimeInMilliSecs = 0L;
        this.timeSpentInMilliSec = 0;
        this.blockTime = 0;
        this.waitTime = 0;
        this.cpuTime = 0L;
        this.loop = false;
        this.loopCount = 0;
        this.children = null;
        this.exitCalls = null;
        this.lockList = null;
        this.serviceEndPointIds = null;
        this.childList = null;
        this.exitCallList = null;
        this.closed = false;
    }

    public void addChild(CallElement child) {
        if (this.childList == null) {
            this.childList = new ArrayList<CallElement>();
            if (this.children != null) {
                for (CallElement c : this.children) {
                    this.childList.add(c);
                }
            }
        }
        this.childList.add(child);
        this.children = null;
    }

    public CallElement getLastChild() {
        if (this.childList != null) {
            return this.childList.isEmpty() ? null : this.childList.get(this.childList.size() - 1);
        }
        return this.children == null || this.children.length == 0 ? null : this.children[this.children.length - 1];
    }

    public CallElement[] getChildren() {
        if (this.childList != null) {
            return this.childList.toArray(new CallElement[this.childList.size()]);
        }
        return this.children == null ? NO_CHILDREN : this.children;
    }

    public void setChildren(CallElement[] children) {
        this.children = children;
        this.childList = null;
    }

    public List<CallElement> getChildrenListForDebug() {
        List<CallElement> list = new ArrayList<CallElement>();
        for (CallElement child : getChildren()) {
            list.add(child);
        }
        return list;
    }

    public void addExitCall(SnapshotExitCall exitCall) {
        if (this.exitCallList == null) {
            this.exitCallList = new ArrayList<SnapshotExitCall>();
            if (this.exitCalls != null) {
                for (SnapshotExitCall e : this.exitCalls) {
                    this.exitCallList.add(e);
                }
            }
        }
        this.exitCallList.add(exitCall);
        this.exitCalls = null;
        exitCall.setCallElement(this);
    }

    public SnapshotExitCall[] getExitCalls() {
        if (this.exitCallList != null) {
            return this.exitCallList.toArray(new SnapshotExitCall[this.exitCallList.size()]);
        }
        return this.exitCalls;
    }

    public void removeExitCall(SnapshotExitCall exitCall, LoggerAdapter logger) {
        SnapshotExitCall[] current = getExitCalls();
        if (current == null) {
            return;
        }
        List<SnapshotExitCall> kept = new ArrayList<SnapshotExitCall>(current.length);
        for (SnapshotExitCall e : current) {
            if (e != exitCall) {
                kept.add(e);
            }
        }
        if (kept.size() == current.length) {
            if (logger.isDebugEnabled()) {
                logger.debug("Exit call not attached to call element " + this + ": " + exitCall);
            }
            return;
        }
        this.exitCallList = null;
        this.exitCalls = kept.isEmpty() ? null : kept.toArray(new SnapshotExitCall[kept.size()]);
        exitCall.setCallElement(null);
    }

    public void flatten() {
        if (this.childList != null) {
            this.children = this.childList.toArray(new CallElement[this.childList.size()]);
            this.childList = null;
        }
        if (this.exitCallList != null) {
            this.exitCalls = this.exitCallList.toArray(new SnapshotExitCall[this.exitCallList.size()]);
            this.exitCallList = null;
        }
    }

    public void addBlockingInfo(ContentionInfo info) {
        if (this.lockList == null) {
            this.lockList = new ArrayList<ContentionInfo>();
        }
        this.lockList.add(info);
    }

    public void addServiceEndPointId(long serviceEndPointId) {
        long[] current = this.serviceEndPointIds;
        if (current == null) {
            this.serviceEndPointIds = new long[]{serviceEndPointId};
            return;
        }
        for (long id : current) {
            if (id == serviceEndPointId) {
                return;
            }
        }
        long[] grown = java.util.Arrays.copyOf(current, current.length + 1);
        grown[current.length] = serviceEndPointId;
        this.serviceEndPointIds = grown;
    }

    public boolean hasContentionInfo() {
        return this.lockList != null && !this.lockList.isEmpty();
    }

    public List<ContentionInfo> getLockList() {
        return this.lockList;
    }

    public boolean isClosed() {
        return this.closed;
    }

    public void setClosed() {
        this.closed = true;
    }

    public String getClassName() {
        return this.className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return this.methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public int getLineNumber() {
        return this.lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public void setNames(String[] names) {
        this.names = names;
    }

    public void setType(CallType type) {
        this.type = type;
    }

    public void setNumOfChildren(int numOfChildren) {
        this.numOfChildren = numOfChildren;
    }

    public long getStartTimeInMilliSecs() {
        return this.startTimeInMilliSecs;
    }

    public void setStartTimeInMilliSecs(long startTimeInMilliSecs) {
        this.startTimeInMilliSecs = startTimeInMilliSecs;
    }

    public int getTimeSpentInMilliSec() {
        return this.timeSpentInMilliSec;
    }

    public void setTimeSpentInMilliSec(int timeSpentInMilliSec) {
        this.timeSpentInMilliSec = timeSpentInMilliSec;
    }

    public int getBlockTime() {
        return this.blockTime;
    }

    public void setBlockTime(int blockTime) {
        this.blockTime = blockTime;
    }

    public int getWaitTime() {
        return this.waitTime;
    }

    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    public long getCpuTime() {
        return this.cpuTime;
    }

    public void setCpuTime(long cpuTime) {
        this.cpuTime = cpuTime;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public ResolvedCall getResolvedCall() {
        return this.resolvedCall;
    }

    public void setResolvedCall(ResolvedCall resolvedCall) {
        this.resolvedCall = resolvedCall;
        if (resolvedCall != null && resolvedCall.getNames() != null) {
            this.names = resolvedCall.getNames().clone();
        }
    }

    @Override
    public String toString() {
        return this.className + "." + this.methodName + ":" + this.lineNumber + " (" + this.timeSpentInMilliSec + "ms)";
    }
}
