/*
 * Pairs a custom match rule with a discovery naming config as one unit in
 * TransactionMonitor.proto, at field numbers 2 and 3. Both parts are plain references with no
 * checks, so either may be null, and toString then prints "null" for it. The toString labels are
 * filled in by the static block.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.FieldNumber;
import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * Holds the match rule and naming scheme
 */
@ProtoFile(fileName = "TransactionMonitor.proto")
public class MatchCriteria implements SingularitySerializable {

    @NotSerialized
    private static final long serialVersionUID = 1L;

    @FieldNumber(2)
    private CustomMatchPointDefinition matchRule;

    @FieldNumber(3)
    private DiscoveryNamingConfig namingConfig;

    public CustomMatchPointDefinition getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(CustomMatchPointDefinition matchRule) {
        this.matchRule = matchRule;
    }

    public DiscoveryNamingConfig getNamingConfig() {
        return namingConfig;
    }

    public void setNamingConfig(DiscoveryNamingConfig namingConfig) {
        this.namingConfig = namingConfig;
    }

    @Override
    public String toString() {
        // Relies on each part's own toString, so the output nests the rule and naming texts after
        // labels 0 and 1 and ends with a brace.
        return toStringLabels[0] +
                matchRule +
                toStringLabels[1] +
                namingConfig +
                '}';
    }
    /**
     * Declared after toString but still set before any call, because the static block runs at
     * class load.
     */
    private static final String[] toStringLabels;

    // The toString labels are stored XOR-encoded and decoded once at class load.
    static {
        // Keys 1, 72, 30, 37 and 28 by position modulo 5; for example, position 6 gives 6 % 5 = 1
        // and key 72. The first block fills label 0 and the second fills label 1.
        String[] labels = new String[2];
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        labels[0] = new String(chars).intern();
        chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        labels[1] = new String(chars).intern();
        toStringLabels = labels;
    }
}
