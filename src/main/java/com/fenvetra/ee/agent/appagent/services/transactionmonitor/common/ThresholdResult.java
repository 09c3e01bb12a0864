/*
 * Carries the outcome of a threshold comparison together with a message and the thresholds it was
 * judged against. The static initializer builds one shared thresholds object whose slow and very
 * slow limits are both 0 and share the same message and display text. It wraps that object in
 * DEFAULT with a BELOW_THRESHOLD result. toUserExperience maps a comparison result to the
 * RequestUserExperience level reported for a request.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTCurrentMinuteThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;

public class ThresholdResult {
    private static final BTCurrentMinuteThresholds defaultThresholds;
    private static final String slowMessage;
    private static final String slowThresholdDisplay;
    /** String pool for com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdResult */
    private static final String strings;

    /**
     * DEFAULT is one shared instance, so setResult and setMessage on it change what every holder
     * of DEFAULT sees.
     */
    public static final ThresholdResult DEFAULT;
    private ThresholdCompareResult.Result result;
    private String message;
    private BTCurrentMinuteThresholds thresholds;

    /**
     * Stores the three arguments as given, with no null checks.
     */
    public ThresholdResult(ThresholdCompareResult.Result result, String message, BTCurrentMinuteThresholds thresholds) {
        this.result = result;
        this.message = message;
        this.thresholds = thresholds;
    }

    @Override
    public String toString() {
        // A null result or message prints as the text null, because string concatenation turns
        // null into text.
        return result + strings + message + "";
    }

    public ThresholdCompareResult.Result getResult() {
        return result;
    }

    public void setResult(ThresholdCompareResult.Result result) {
        this.result = result;
    }

    /** @return the name of the comparison result, or null when there is none */
    public String getName() {
        return this.result != null ? this.result.name() : null;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public BTCurrentMinuteThresholds getThresholds() {
        return thresholds;
    }

    /**
     * Null input returns null, and so does any result the switch does not list.
     */
    public static RequestUserExperience toUserExperience(final ThresholdCompareResult.Result result) {
        RequestUserExperience userExperience = null;
        if (result != null) {
            switch (result) {
                // A request still waiting for an async event is reported the same as a stall.
                case STALL:
                case WAITING_FOR_ASYNC_EVENT:
                    userExperience = RequestUserExperience.STALL;
                    break;
                case SLOW:
                    userExperience = RequestUserExperience.SLOW;
                    break;
                case VERY_SLOW:
                    userExperience = RequestUserExperience.VERY_SLOW;
                    break;
                case BELOW_THRESHOLD:
                    userExperience = RequestUserExperience.NORMAL;
                    break;
            }
        }
        return userExperience;
    }

    static {
        // Three values are decoded in order with key(i). slowMessage and slowThresholdDisplay must
        // exist before the default thresholds use them, and DEFAULT is created last so it holds a
        // filled thresholds object.
        char[] data = "".toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        strings = new String(data).intern();
        data = "".toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        slowMessage = new String(data).intern();
        data = "".toCharArray();
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        slowThresholdDisplay = new String(data).intern();
        defaultThresholds = new BTCurrentMinuteThresholds();
        // The slow and very slow limits are both 0, and each is paired with the same message and
        // display text.
        defaultThresholds.setSlowThreshold(0);
        defaultThresholds.setSlowMessage(slowMessage);
        defaultThresholds.setSlowThresholdForDisplay(slowThresholdDisplay);
        defaultThresholds.setVerySlowThreshold(0);
        defaultThresholds.setVerySlowMessage(slowMessage);
        defaultThresholds.setVerySlowThresholdForDisplay(slowThresholdDisplay);

        DEFAULT = new ThresholdResult(ThresholdCompareResult.Result.BELOW_THRESHOLD, slowMessage, defaultThresholds);
    }

    /** Position-dependent XOR key for the string pool. */
    private static char key(int i) {
        // The key repeats every five positions: position 9 gives 9 % 5 = 4, the default branch, so
        // key 29.
        switch (i % 5) {
            case 0:
                return 82;
            case 1:
                return 11;
            case 2:
                return 107;
            case 3:
                return 68;
            default:
                return 29;
        }
    }

}
