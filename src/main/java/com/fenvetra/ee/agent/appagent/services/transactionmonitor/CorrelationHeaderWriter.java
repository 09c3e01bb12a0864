/*
 * Decodes six masked strings once at class load into a shared array. writeHeaders then puts two
 * fixed key/value pairs from that array into the caller's map, logs a fixed debug message and
 * returns a fixed string. Its result never depends on the target or the enabled flag. Instances
 * come only through the package-visible constructor, which delegates to the private one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

class CorrelationHeaderWriter implements HeaderWriter {
    /**
     * Six decoded values, and writeHeaders reads each one: 3 and 5 are header keys, 1 and 0 are
     * their values, 4 is the log message and 2 is the return value.
     */
    private static final String[] strings;

    // Each entry is stored XOR-masked and decoded once at class load.
    static {
        // Six identical decode blocks fill slots 0 to 5 in order, and each block differs only in
        // the slot it writes.
        String[] values = new String[6];
        char[] chars1 = "".toCharArray();
        int length1 = chars1.length;
        char[] copy1 = chars1;

        // The self-assignment in the condition changes nothing, so this is a plain index < length
        // loop. The key cycles every five positions (36, 112, 55, 112, 44), so position 7 uses 7 %
        // 5 = 2, which gives 55. XOR is its own inverse, so the same key restores each char,
        // written back into the array in place.
        for (int index1 = 0; (length1 = length1) > index1; index1++) {
            char[] target1 = copy1;
            int at1 = index1;
            char ch1 = target1[at1];
            int mask1;
            switch (index1 % 5) {
                case 0:
                    mask1 = 36;
                    break;
                case 1:
                    mask1 = 112;
                    break;
                case 2:
                    mask1 = 55;
                    break;
                case 3:
                    mask1 = 112;
                    break;
                default:
                    mask1 = 44;
            }

            target1[at1] = (char) (ch1 ^ mask1);
        }

        // Interning returns the pooled instance for this content, so equal decoded values share
        // one String.
        String decoded1 = new String(copy1).intern();
        int end1 = length1;
        values[0] = decoded1;
        char[] chars2 = "".toCharArray();
        int length2 = chars2.length;
        char[] copy2 = chars2;

        for (int index2 = 0; (length2 = length2) > index2; index2++) {
            char[] target2 = copy2;
            int at2 = index2;
            char ch2 = target2[at2];
            int mask2;
            switch (index2 % 5) {
                case 0:
                    mask2 = 36;
                    break;
                case 1:
                    mask2 = 112;
                    break;
                case 2:
                    mask2 = 55;
                    break;
                case 3:
                    mask2 = 112;
                    break;
                default:
                    mask2 = 44;
            }

            target2[at2] = (char) (ch2 ^ mask2);
        }

        String decoded2 = new String(copy2).intern();
        int end2 = length2;
        values[1] = decoded2;
        char[] chars3 = "".toCharArray();
        int length3 = chars3.length;
        char[] copy3 = chars3;

        for (int index3 = 0; (length3 = length3) > index3; index3++) {
            char[] target3 = copy3;
            int at3 = index3;
            char ch3 = target3[at3];
            int mask3;
            switch (index3 % 5) {
                case 0:
                    mask3 = 36;
                    break;
                case 1:
                    mask3 = 112;
                    break;
                case 2:
                    mask3 = 55;
                    break;
                case 3:
                    mask3 = 112;
                    break;
                default:
                    mask3 = 44;
            }

            target3[at3] = (char) (ch3 ^ mask3);
        }

        String decoded3 = new String(copy3).intern();
        int end3 = length3;
        values[2] = decoded3;
        char[] chars4 = "".toCharArray();
        int length4 = chars4.length;
        char[] copy4 = chars4;

        for (int index4 = 0; (length4 = length4) > index4; index4++) {
            char[] target4 = copy4;
            int at4 = index4;
            char ch4 = target4[at4];
            int mask4;
            switch (index4 % 5) {
                case 0:
                    mask4 = 36;
                    break;
                case 1:
                    mask4 = 112;
                    break;
                case 2:
                    mask4 = 55;
                    break;
                case 3:
                    mask4 = 112;
                    break;
                default:
                    mask4 = 44;
            }

            target4[at4] = (char) (ch4 ^ mask4);
        }

        String decoded4 = new String(copy4).intern();
        int end4 = length4;
        values[3] = decoded4;
        char[] chars5 = "".toCharArray();
        int length5 = chars5.length;
        char[] copy5 = chars5;

        for (int index5 = 0; (length5 = length5) > index5; index5++) {
            char[] target5 = copy5;
            int at5 = index5;
            char ch5 = target5[at5];
            int mask5;
            switch (index5 % 5) {
                case 0:
                    mask5 = 36;
                    break;
                case 1:
                    mask5 = 112;
                    break;
                case 2:
                    mask5 = 55;
                    break;
                case 3:
                    mask5 = 112;
                    break;
                default:
                    mask5 = 44;
            }

            target5[at5] = (char) (ch5 ^ mask5);
        }

        String decoded5 = new String(copy5).intern();
        int end5 = length5;
        values[4] = decoded5;
        char[] chars6 = "".toCharArray();
        int length6 = chars6.length;
        char[] copy6 = chars6;

        for (int index6 = 0; (length6 = length6) > index6; index6++) {
            char[] target6 = copy6;
            int at6 = index6;
            char ch6 = target6[at6];
            int mask6;
            switch (index6 % 5) {
                case 0:
                    mask6 = 36;
                    break;
                case 1:
                    mask6 = 112;
                    break;
                case 2:
                    mask6 = 55;
                    break;
                case 3:
                    mask6 = 112;
                    break;
                default:
                    mask6 = 44;
            }

            target6[at6] = (char) (ch6 ^ mask6);
        }

        String decoded6 = new String(copy6).intern();
        int end6 = length6;
        values[5] = decoded6;
        strings = values;
    }

    private CorrelationHeaderWriter() {
    }

    /**
     * Puts strings[3] to strings[1] and strings[5] to strings[0]; Map.put replaces any value
     * already under those keys. headers and logger must be non-null, and headers must accept put,
     * or the call throws before returning.
     */
    public String writeHeaders(Object target, Map<String, String> headers, boolean enabled, Logger logger) {
        headers.put(strings[3], strings[1]);
        headers.put(strings[5], strings[0]);
        logger.debug(strings[4]);
        return strings[2];
    }

    /**
     * The AccessMarker argument is never read, so any value, null included, builds the same
     * instance through the private constructor.
     */
    CorrelationHeaderWriter(AccessMarker unused) {
        this();
    }
}
