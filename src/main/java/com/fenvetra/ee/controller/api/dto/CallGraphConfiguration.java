/*
 * Holds call-graph capture settings as a serializable bean: a sampling rate, excluded and included
 * package lists, a JDBC duration threshold and two flags, carried on proto fields 2 to 7.
 * Per-agent static factories all go through one shared builder. That builder fixes sampling and
 * the JDBC threshold at 10 ms and turns hotspots on, so the factories differ only in the package
 * arrays they pass. toString() places field values between labels that decode() unmasks once, when
 * the class loads.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionMonitorDefaults;

@ProtoFile
public class CallGraphConfiguration implements SingularitySerializable {

    @NotSerialized
    private static final long serialVersionUID = 1L;
    /**
     * The bounds are 10 and 60000; getDefaultValueInternal() uses 10 for the sampling rate, which
     * equals MIN_SAMPLING_RATE.
     */
    @NotSerialized
    public static final int MIN_SAMPLING_RATE = 10;
    @NotSerialized
    public static final int MAX_SAMPLING_RATE = 60000;

    @NotSerialized
    public static final int MIN_DURATION_FOR_JDBC_EXIT_CALLS = 10;

    @NotSerialized
    public static final boolean DEFAULT_HOTSPOTS_ENABLED = true;


    @ProtoField(2)
    private int samplingRateInMilliSeconds;

    @ProtoField(3)
    private String[] excludedPackages;

    @ProtoField(4)
    private String[] includedPackages;

    @ProtoField(5)
    private int minDurationForJDBCCallsInMilliSeconds;

    @ProtoField(6)
    private boolean rawSQL;


    /**
     * Because this is initialized to true, both constructors produce hotspotsEnabled true. rawSQL
     * stays false and minDurationForJDBCCallsInMilliSeconds stays 0 unless they are set.
     */
    @ProtoField(7)
    private boolean hotspotsEnabled = DEFAULT_HOTSPOTS_ENABLED;

    // Labels used by toString(), stored masked and unmasked when the class loads
    private static final String[] TO_STRING_PARTS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * Unmasks a string by XOR-ing each char with a key chosen by its position modulo 5, so the key
     * sequence repeats every five chars. For example, index 7 gives 7 % 5 = 2 and uses the third
     * key. XOR is its own inverse, so the same routine both masks and unmasks. The result is
     * interned, so equal labels share one String instance.
     */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 93;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public CallGraphConfiguration() {
    }

    /**
     * Sets only the sampling rate and the package arrays. The arrays are stored by reference, so
     * later changes the caller makes to them show through this object.
     */
    public CallGraphConfiguration(int samplingRateInMilliSeconds,
                                  String[] excludedPackages,
                                  String[] includedPackages) {
        this.samplingRateInMilliSeconds = samplingRateInMilliSeconds;
        this.excludedPackages = excludedPackages;
        this.includedPackages = includedPackages;
    }

    /**
     * Java agents get separate excluded and included package lists; each of the other agent
     * factories passes one shared list for both.
     */
    public static CallGraphConfiguration getJavaAgentDefaultValue() {
        return getDefaultValueInternal(TransactionMonitorDefaults.JAVA_EXCLUDED_PACKAGES,
                TransactionMonitorDefaults.JAVA_INCLUDED_PACKAGES);
    }

    /**
     * Each call creates a fresh instance, so callers may change the result freely. The package
     * arrays, however, are the very objects passed in, and rawSQL is left at false.
     */
    private static CallGraphConfiguration getDefaultValueInternal(String[] excludedPackages,
                                                                  String[] includedPackages) {
        CallGraphConfiguration callGraphConfiguration = new CallGraphConfiguration();
        // 10 ms equals MIN_SAMPLING_RATE, and the JDBC threshold set below likewise equals
        // MIN_DURATION_FOR_JDBC_EXIT_CALLS.
        callGraphConfiguration.setSamplingRateInMilliSeconds(10);
        callGraphConfiguration.setExcludedPackages(excludedPackages);
        callGraphConfiguration.setIncludedPackages(includedPackages);
        callGraphConfiguration.setMinDurationForJDBCCallsInMilliSeconds(10);
        callGraphConfiguration.setHotspotsEnabled(true);
        return callGraphConfiguration;
    }

    public static CallGraphConfiguration getDotNetAgentDefaultValue() {
        // The same array is set as both excluded and included packages, so both fields of the
        // result point at one array object.
        return getDefaultValueInternal(TransactionMonitorDefaults.NON_JAVA_PACKAGES, TransactionMonitorDefaults.NON_JAVA_PACKAGES);
    }

    public static CallGraphConfiguration getPhpAgentDefaultValue() {
        return getDefaultValueInternal(TransactionMonitorDefaults.NON_JAVA_PACKAGES, TransactionMonitorDefaults.NON_JAVA_PACKAGES);
    }
    
    public static CallGraphConfiguration getNodeJSAgentDefaultValue() {
        return getDefaultValueInternal(TransactionMonitorDefaults.NON_JAVA_PACKAGES, TransactionMonitorDefaults.NON_JAVA_PACKAGES);
    }
    
    public static CallGraphConfiguration getPythonAgentDefaultValue() {
        return getDefaultValueInternal(TransactionMonitorDefaults.NON_JAVA_PACKAGES, TransactionMonitorDefaults.NON_JAVA_PACKAGES);
    }

    public boolean isRawSQL() {
        return rawSQL;
    }

    public void setRawSQL(boolean rawSQL) {
        this.rawSQL = rawSQL;
    }

    public int getSamplingRateInMilliSeconds() {
        return samplingRateInMilliSeconds;
    }

    public void setSamplingRateInMilliSeconds(int samplingRateInMilliSeconds) {
        this.samplingRateInMilliSeconds = samplingRateInMilliSeconds;
    }

    public String[] getExcludedPackages() {
        return excludedPackages;
    }

    public void setExcludedPackages(String[] excludedPackages) {
        this.excludedPackages = excludedPackages;
    }

    public String[] getIncludedPackages() {
        return includedPackages;
    }

    public void setIncludedPackages(String[] includedPackages) {
        this.includedPackages = includedPackages;
    }

    public int getMinDurationForJDBCCallsInMilliSeconds() {
        return minDurationForJDBCCallsInMilliSeconds;
    }

    public void setMinDurationForJDBCCallsInMilliSeconds(int durationForJDBCCallsInMilliSeconds) {
        this.minDurationForJDBCCallsInMilliSeconds = durationForJDBCCallsInMilliSeconds;
    }


    public boolean isHotspotsEnabled() {
        return hotspotsEnabled;
    }

    public void setHotspotsEnabled(boolean hotspotsEnabled) {
        this.hotspotsEnabled = hotspotsEnabled;
    }

    /**
     * Emits the labels out of array order (3, 0, 5, 4, 1, 2), so reordering TO_STRING_PARTS
     * changes which label precedes which value. Both package arrays are rendered through
     * CollectionUtil.join.
     */
    @Override
    public String toString() {
        return TO_STRING_PARTS[3] +
                samplingRateInMilliSeconds +
                TO_STRING_PARTS[0] + CollectionUtil.join(excludedPackages) +
                TO_STRING_PARTS[5] + CollectionUtil.join(includedPackages) +
                TO_STRING_PARTS[4] + minDurationForJDBCCallsInMilliSeconds +
                TO_STRING_PARTS[1] + rawSQL +
                TO_STRING_PARTS[2] + hotspotsEnabled +
                "";
    }
}
