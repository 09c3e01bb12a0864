package com.fenvetra.ee.controller.api.dto.transientoperations;

public class TransientBTInfo implements ITransientOperationResult {
    private static final long serialVersionUID = 1L;
    private String name;
    private long discoverTimestamp;
    private String type;
    private int load;
    private long btID;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDiscoverTimestamp(long discoverTimestamp) {
        this.discoverTimestamp = discoverTimestamp;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLoad(int load) {
        this.load = load;
    }

    public void setBtID(long btID) {
        this.btID = btID;
    }
}
