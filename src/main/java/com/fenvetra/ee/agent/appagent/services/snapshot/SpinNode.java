package com.fenvetra.ee.agent.appagent.services.snapshot;

public class SpinNode implements Runnable
{
    final int id;
    final int delayMillis;
    final SpinNode[] children;
    private final boolean verbose = false;
    public static int singleChild;
    
    public SpinNode(final int id, final int delayMillis, final SpinNode[] children) {
        this.id = id;
        this.delayMillis = delayMillis;
        this.children = children;
    }
    
    @Override
    public void run() {
        this.execute(0);
    }

    public void execute(final int depth) {
        final int stop = SpinNode.singleChild;
        final long deadline = this.currentTime() + this.delayMillis;
        // busy-wait until the delay has passed
        while (this.currentTime() < deadline) {
        }
        final SpinNode[] array = this.children;
        if (array == null) {
            return;
        }
        final int length = array.length;
        int i = 0;
        while (i < length) {
            final SpinNode spinNode = array[i];
            if (spinNode != null) {
                spinNode.execute(depth + 1);
            }
            i++;
            if (stop != 0) {
                break;
            }
        }
    }
    
    long currentTime() {
        return System.currentTimeMillis();
    }
    
    @Override
    public String toString() {
        return SpinNode.strings[3] + this.delayMillis + SpinNode.strings[2] + this.id + SpinNode.strings[1] + ((this.children == null) ? SpinNode.strings[0] : Integer.valueOf(this.children.length)) + '}';
    }

    private static final String[] strings;

    static {
        final String[] decoded = new String[4];
        final char[] first = "".toCharArray();
        for (int length = first.length, i = 0; i < length; ++i) {
            first[i] ^= ((i % 5 == 0) ? 'a' : ((i % 5 == 1) ? '\u0011' : ((i % 5 == 2) ? '5' : ((i % 5 == 3) ? 'W' : '\u0006'))));
        }
        decoded[0] = new String(first).intern();
        final char[] second = "".toCharArray();
        for (int length = second.length, i = 0; i < length; ++i) {
            second[i] ^= ((i % 5 == 0) ? 'a' : ((i % 5 == 1) ? '\u0011' : ((i % 5 == 2) ? '5' : ((i % 5 == 3) ? 'W' : '\u0006'))));
        }
        decoded[1] = new String(second).intern();
        final char[] third = "".toCharArray();
        for (int length = third.length, i = 0; i < length; ++i) {
            third[i] ^= ((i % 5 == 0) ? 'a' : ((i % 5 == 1) ? '\u0011' : ((i % 5 == 2) ? '5' : ((i % 5 == 3) ? 'W' : '\u0006'))));
        }
        decoded[2] = new String(third).intern();
        final char[] fourth = "".toCharArray();
        for (int length = fourth.length, i = 0; i < length; ++i) {
            fourth[i] ^= ((i % 5 == 0) ? 'a' : ((i % 5 == 1) ? '\u0011' : ((i % 5 == 2) ? '5' : ((i % 5 == 3) ? 'W' : '\u0006'))));
        }
        decoded[3] = new String(fourth).intern();
        strings = decoded;
    }
}
