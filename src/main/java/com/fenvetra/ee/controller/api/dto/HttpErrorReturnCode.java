package com.fenvetra.ee.controller.api.dto;

public class HttpErrorReturnCode implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private int lowerBound;
    private int upperBound;
    private boolean disable;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLowerBound() {
        return this.lowerBound;
    }

    public void setLowerBound(int lowerBound) {
        this.lowerBound = lowerBound;
    }

    public int getUpperBound() {
        return this.upperBound;
    }

    public void setUpperBound(int upperBound) {
        this.upperBound = upperBound;
    }

    public boolean isDisable() {
        return this.disable;
    }

}
