package com.fenvetra.ee.agent.appagent.services.snapshot;

class LinearSum {
    final int weightA;
    final int weightB;
    final int valueB;
    final int valueA;
    final int totalWeight;
    final int totalValue;
    final SampledSnapshotStore store;
    private static final String[] strings = new String[]{LinearSum.xorToString("".toCharArray()), LinearSum.xorToString("".toCharArray()), LinearSum.xorToString("".toCharArray()), LinearSum.xorToString("".toCharArray()), LinearSum.xorToString("".toCharArray()), LinearSum.xorToString("".toCharArray())};

    LinearSum(SampledSnapshotStore store, int weightA, int valueA, int weightB, int valueB) {
        this.store = store;
        this.weightA = weightA;
        this.valueA = valueA;
        this.weightB = weightB;
        this.valueB = valueB;
        this.totalWeight = weightA + weightB;
        this.totalValue = weightA * valueA + weightB * valueB;
    }

    public LinearSum copy() {
        return new LinearSum(this.store, this.weightA, this.valueA, this.weightB, this.valueB);
    }

    @Override
    public String toString() {
        return strings[4] + this.weightA + strings[3] + this.valueA + strings[2] + this.weightB + strings[1] + this.valueB + strings[5] + this.totalWeight + strings[0] + this.totalValue + '}';
    }

    private static String xorToString(char[] chars) {
        int len = chars.length;
        for (int i = 0; i < len; ++i) {
            int mod = i % 5;
            chars[i] = (char)(chars[i] ^ (mod == 0 ? 32 : (mod == 1 ? 122 : (mod == 2 ? 29 : (mod == 3 ? 78 : 113)))));
        }
        return new String(chars).intern();
    }
}
