/*
 * Immutable value pairing a resolved entry point name with its TransactionEntryPointType and an
 * exclusive flag. The constructor rejects a null name or type, stores the three fields and
 * precomputes the hash from them. As a result, hashCode is just a field read, and equals compares
 * exactly the same three fields, which keeps the two consistent for use as a map key. The
 * two-argument constructor makes a non-exclusive instance. Construction also reads the registry's
 * static control flow flag and, when it is non-zero, flips a static toggle on
 * AFastMethodInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.EnumUtils;

/**
 * Defines the name of the entry point extracted from a service endpoint matchpoint
 *
 */
public class ResolvedEntryPoint
{
    private final String name;
    private final TransactionEntryPointType entryPointType;
    private final boolean exclusive;
    private final int hash;

    public ResolvedEntryPoint(String name, TransactionEntryPointType entryPointType) {
        this(name, entryPointType, false);
    }

    public ResolvedEntryPoint(String name, TransactionEntryPointType entryPointType, boolean exclusive)
    {
        int flowFlag = ServiceEndpointRegistry.controlFlowFlag;
        // The non-short-circuit | evaluates both null checks, and either one being null throws
        // before any field is set.
        if(name == null | entryPointType == null) {
            throw new IllegalArgumentException(messages[3]);
        }
        this.name = name;
        this.entryPointType = entryPointType;
        this.exclusive = exclusive;

        //it's immutable object after the constructor returns
        int h = 17;
        // The hash uses the usual 17/31 accumulation. Boolean.hashCode adds 1231 for true and 1237
        // for false, so two entries that differ only in exclusivity always get different hashes.
        h = 31 * h + name.hashCode();
        h = 31 * h + entryPointType.hashCode();
        h = 31 * h + new Boolean(exclusive).hashCode();
        hash = h;
        if (flowFlag != 0) {
            AFastMethodInterceptor.controlFlowToggle = !AFastMethodInterceptor.controlFlowToggle;
        }
    }

    public String getName()
    {
        return name;
    }

    public String getKey()
    {
        // The key is the name followed directly by the type's string form, with no separator. The
        // exclusive flag is left out, so an exclusive and a non-exclusive entry share a key even
        // though equals treats them as different.
        return name  + "" + entryPointType;
    }

    public String getQualifiedKey()
    {
        // Built only from the entry point type, so every entry of the same type gets the same
        // qualified key whatever its name.
        return EnumUtils.enumNameCopy(entryPointType, entryPointType);
    }

    public TransactionEntryPointType getEntryPointType()
    {
        return entryPointType;
    }

    public boolean isExclusive()
    {
        return exclusive;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        }

        if (obj instanceof ResolvedEntryPoint) {
            ResolvedEntryPoint other = (ResolvedEntryPoint)obj;
            return entryPointType.equals(other.getEntryPointType()) &&
                    name.equals(other.getName()) &&
                    exclusive == other.isExclusive();
        }

        return false;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        // Name, type and exclusive are written in that order, each followed by a closing quote,
        // and a brace ends the text.
        sb.append(messages[1]).append(name).append('\'');
        sb.append(messages[0]).append(entryPointType).append('\'');
        sb.append(messages[2]).append(exclusive).append('\'');
        sb.append('}');
        return sb.toString();
    }

    private static final String[] messages;

    static {
        messages = new String[]{decode(""),
                                  decode(""),
                                  decode(""),
                                  decode("")};
    }

    // reverses the XOR obfuscation of a string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int[] key = {26, 105, 34, 87, 22};
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= key[i % 5];
        }
        return new String(chars).intern();
    }
}
