/*
 * Holds an immutable pair of weight/value terms and their derived totals, with the group, slot and
 * key fields copying the inputs or totals. nextConfig builds a successor with weightA doubled and
 * valueA halved, and equals and hashCode compare only the four inputs, so the shared store and the
 * derived fields play no part in identity.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

class LinearSum {
    final int weightA;
    final int weightB;
    final int valueB;
    final int valueA;
    final int totalWeight;
    final int totalValue;
    final SampledSnapshotStore store;
    final int primaryGroups;
    final int groupSize;
    final int extraGroups;
    final int extraGroupSize;
    final int totalSlots;
    final int maxKeys;
    private static final String[] strings = new String[]{LinearSum.xorToString("".toCharArray()), LinearSum.xorToString("".toCharArray()), LinearSum.xorToString("".toCharArray()), LinearSum.xorToString("".toCharArray()), LinearSum.xorToString("".toCharArray()), LinearSum.xorToString("".toCharArray())};

    LinearSum(SampledSnapshotStore store, int weightA, int valueA, int weightB, int valueB) {
        this.store = store;
        this.weightA = weightA;
        this.valueA = valueA;
        this.weightB = weightB;
        this.valueB = valueB;
        // Int arithmetic wraps on overflow. For example, weightA 3, valueA 4, weightB 2 and valueB
        // 5 give totalWeight 5 and totalValue 3*4 + 2*5 = 22.
        this.totalWeight = weightA + weightB;
        this.totalValue = weightA * valueA + weightB * valueB;
        this.primaryGroups = weightA;
        this.groupSize = valueA;
        this.extraGroups = weightB;
        this.extraGroupSize = valueB;
        this.totalSlots = this.totalValue;
        this.maxKeys = this.totalWeight;
    }

    public LinearSum nextConfig() {
        // For example, (3,4,2,5) becomes (6,2,2,5), and totalValue stays 22. An odd valueA loses
        // its remainder: 3 and 5 become 6 and 2, so the first term falls from 15 to 12. A valueA
        // of 1 stays 1, because 1/2 is 0 and max raises it back.
        return new LinearSum(this.store, this.weightA * 2, Math.max(1, this.valueA / 2), this.weightB, this.valueB);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LinearSum)) {
            return false;
        }
        LinearSum other = (LinearSum) o;
        return this.weightA == other.weightA && this.valueA == other.valueA
                && this.weightB == other.weightB && this.valueB == other.valueB;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, using multiplier 31, so equal
        // objects hash alike.
        return ((this.weightA * 31 + this.valueA) * 31 + this.weightB) * 31 + this.valueB;
    }

    public LinearSum copy() {
        return new LinearSum(this.store, this.weightA, this.valueA, this.weightB, this.valueB);
    }

    @Override
    public String toString() {
        return strings[4] + this.weightA + strings[3] + this.valueA + strings[2] + this.weightB + strings[1] + this.valueB + strings[5] + this.totalWeight + strings[0] + this.totalValue + '}';
    }

    /**
     * Same position-cycled xor as elsewhere, with keys 32, 122, 29, 78 and 113 for positions 0 to
     * 4 modulo 5; the result is interned.
     */
    private static String xorToString(char[] chars) {
        int len = chars.length;
        for (int i = 0; i < len; ++i) {
            int mod = i % 5;
            chars[i] = (char)(chars[i] ^ (mod == 0 ? 32 : (mod == 1 ? 122 : (mod == 2 ? 29 : (mod == 3 ? 78 : 113)))));
        }
        return new String(chars).intern();
    }
}
