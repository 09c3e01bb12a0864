package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

/**
 * The slow and very slow thresholds of a business transaction for the current
 * minute, how they are displayed and the messages reported when exceeded.
 */
public class BTCurrentMinuteThresholds {
    private int slowThreshold;
    private int verySlowThreshold;
    private String slowThresholdForDisplay;
    private String verySlowThresholdForDisplay;
    private String slowMessage;
    private String verySlowMessage;
    private String stallMessage;

    public BTCurrentMinuteThresholds deepCopy() {
        BTCurrentMinuteThresholds copy = new BTCurrentMinuteThresholds();
        copy.slowThreshold = this.slowThreshold;
        copy.verySlowThreshold = this.verySlowThreshold;
        copy.slowThresholdForDisplay = this.slowThresholdForDisplay;
        copy.verySlowThresholdForDisplay = this.verySlowThresholdForDisplay;
        copy.slowMessage = this.slowMessage;
        copy.verySlowMessage = this.verySlowMessage;
        copy.stallMessage = this.stallMessage;
        return copy;
    }

    public int getSlowThreshold() {
        return this.slowThreshold;
    }

    public void setSlowThreshold(int slowThreshold) {
        this.slowThreshold = slowThreshold;
    }

    public int getVerySlowThreshold() {
        return this.verySlowThreshold;
    }

    public void setVerySlowThreshold(int verySlowThreshold) {
        this.verySlowThreshold = verySlowThreshold;
    }

    public void setSlowThresholdForDisplay(String slowThresholdForDisplay) {
        this.slowThresholdForDisplay = slowThresholdForDisplay;
    }

    public void setVerySlowThresholdForDisplay(String verySlowThresholdForDisplay) {
        this.verySlowThresholdForDisplay = verySlowThresholdForDisplay;
    }

    public void setSlowMessage(String slowMessage) {
        this.slowMessage = slowMessage;
    }

    public void setVerySlowMessage(String verySlowMessage) {
        this.verySlowMessage = verySlowMessage;
    }

    public void setStallMessage(String stallMessage) {
        this.stallMessage = stallMessage;
    }

    @Override
    public String toString() {
        return "BTCurrentMinuteThresholds[slow=" + this.slowThreshold + " (" + this.slowThresholdForDisplay + "), verySlow="
                + this.verySlowThreshold + " (" + this.verySlowThresholdForDisplay + "), slowMessage=" + this.slowMessage
                + ", verySlowMessage=" + this.verySlowMessage + ", stallMessage=" + this.stallMessage + "]";
    }
}
