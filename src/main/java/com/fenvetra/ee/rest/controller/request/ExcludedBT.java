/*
 * Names a business transaction to exclude by its name and entry point type. It has no setters, so
 * both fields keep the values given to the constructor. equals and hashCode use exactly these two
 * fields, so instances can serve as keys in hashed sets and maps. toString places the two fields
 * between entries of the decoded STRINGS table.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.FieldNumber;
import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.ProtoFile;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.ObjectHashing;
import com.fenvetra.ee.util.collections.ObjectEquality;

@ProtoFile(hashable=true)
public class ExcludedBT implements SingularitySerializable {
	@NotSerialized
	private static final long serialVersionUID = 1;

	@FieldNumber(2)
	private String name;

	@FieldNumber(3)
	private TransactionEntryPointType entryPointType;

	/**
	 * toString uses index 1 before the name and index 0 before the type.
	 */
	private static final String[] STRINGS = {decode(""), decode("")};

	// Unmasks a string constant with a repeating five-value XOR key
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 23;
					break;
				case 1:
					key = 31;
					break;
				case 2:
					key = 10;
					break;
				case 3:
					key = 33;
					break;
				default:
					key = 89;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public ExcludedBT(String name, TransactionEntryPointType entryPointType) {
        this.name = name;
        this.entryPointType = entryPointType;
	}

	public String getName() {
		return name;
    }

	public TransactionEntryPointType getEntryPointType() {
        return entryPointType;
    }

    /**
     * Requires the other object to be of the same class according to ObjectEquality.sameClass,
     * then compares name and entryPointType pairwise through ObjectEquality.allEqual.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this)
            return true;
        if (ObjectEquality.sameClass(this, other)) {
            ExcludedBT otherEntity = (ExcludedBT) other;
            return ObjectEquality.allEqual(new Object[]{this.name, this.entryPointType}, new Object[]{otherEntity.name, otherEntity.entryPointType});
        }
        return false;
    }

    /**
     * Hashes the same two fields that equals compares, so equal objects get equal hashes.
     */
    @Override
    public int hashCode() {
		return ObjectHashing.hash(this.name, this.entryPointType);
    }

	@Override
	public String toString() {
		return STRINGS[1] + this.name + STRINGS[0] + this.entryPointType + "";
    }
}
