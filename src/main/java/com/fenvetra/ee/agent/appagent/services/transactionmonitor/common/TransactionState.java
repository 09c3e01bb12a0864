/*
 * A mutable holder that pairs a transaction, its thread context and an arbitrary attachment. Each
 * is kept in a volatile field, so a value set on one thread is seen by reads on another. The
 * fields are independent: a setter neither checks nor changes the other two, and any of them may
 * be null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;

/**
 * A holder class that pairs a transaction, its thread context and an
 * attachment.
 *
 */
public class TransactionState {
    private volatile TransactionContext2 transaction;
    private volatile ThreadContext definition;
    private volatile Object attachment;
    /**
     * Labels for toString, used in the order 2, 0, 1.
     */
    private static final String[] strings = new String[]{
            TransactionState.decodeChars("".toCharArray()),
            TransactionState.decodeChars("".toCharArray()),
            TransactionState.decodeChars("".toCharArray())
    };

    public TransactionContext2 getTransaction() {
        return transaction;
    }

    public void setTransaction(TransactionContext2 transaction) {
        this.transaction = transaction;
    }

    public ThreadContext getDefinition() {
        return definition;
    }

    public void setDefinition(ThreadContext definition) {
        this.definition = definition;
    }

    public Object getAttachment() {
        return attachment;
    }

    public void setAttachment(Object attachment) {
        this.attachment = attachment;
    }

    @Override
    public String toString() {
        // Joins the three fields between the labels and a closing brace; a null field prints as
        // null.
        return strings[2] + transaction + strings[0] + definition + strings[1] + attachment + '}';
    }

    /**
     * Same in-place positional XOR as the other classes' decoders, with its own five keys; the
     * given array is overwritten and the interned result returned.
     */
    private static String decodeChars(char[] cArray) {
        int n = cArray.length;
        char[] cArray2 = cArray;
        int n2 = 0;
        while ((n = n) > n2) {
            char[] ca = cArray2;
            int n3 = n2;
            int key;
            switch (n2 % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 12;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 55;
                    break;
            }
            ca[n3] = (char) (ca[n3] ^ key);
            ++n2;
        }
        return new String(cArray2).intern();
    }
}
