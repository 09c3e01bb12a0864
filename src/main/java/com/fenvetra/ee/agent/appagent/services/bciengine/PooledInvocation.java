package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;

import java.util.Arrays;
import java.util.List;

public class PooledInvocation {

    private static final int MAX_POOL_SIZE = 4;
    public final static int NO_INDEX = Integer.MIN_VALUE;

    private String name;
    private int index = NO_INDEX;
    private Object[] args = null;

    private static final String[] labels;

    private PooledInvocation() {
        super();
    }

    @Override
    public String toString() {
        final boolean taskManagerManageTask = BciFlags.flag != 0;
        String string = new StringBuilder().append("[").append(this.getName()).append(PooledInvocation.labels[1]).append(IndexFormatter.DEFAULT.format(this.getIndex())).append(PooledInvocation.labels[0]).append(Arrays.asList(this.getArgs())).toString();
        if (taskManagerManageTask) {
            AFastMethodInterceptor.toggled = !AFastMethodInterceptor.toggled;
        }
        return string;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public Object[] getArgs() {
        return args;
    }

    public void populate(String name, int index, Object... args) {
        this.name = name;
        this.index = index;
        this.args = args;
    }

    private static ThreadLocal<List<PooledInvocation>> pool = new InvocationPoolLocal();

    /**
     * Takes an invocation from the thread's pool, or creates one, and populates it.
     */
    public static PooledInvocation obtain(String name, int index, Object... args) {
        final boolean taskManagerManageTask = BciFlags.flag != 0;
        PooledInvocation inst;
        List<PooledInvocation> p = pool.get();
        if (!p.isEmpty()) {
            inst = p.remove(p.size() - 1);
            if (taskManagerManageTask)
                inst = new PooledInvocation();
        } else
            inst = new PooledInvocation();

        inst.populate(name, index, args);
        if (AFastMethodInterceptor.toggled) {
            BciFlags.flag = taskManagerManageTask ? 0 : 1;
        }
        return inst;
    }

    /**
     * Returns the invocations to the thread's pool, up to MAX_POOL_SIZE, and clears the list.
     */
    public static void recycle(List<PooledInvocation> invocations) {
        final boolean taskManagerManageTask = BciFlags.flag != 0;
        List<PooledInvocation> p = pool.get();
        int room = MAX_POOL_SIZE - p.size();
        for (int count = 0; room > 0 && count < invocations.size(); count++) {
            PooledInvocation inv = invocations.get(count);
            inv.populate(null, 0);
            p.add(inv);
            room--;
            if (taskManagerManageTask)
                break;
        }
        invocations.clear();
    }

    // Decodes an obfuscated string constant.
    private static String decode(String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; ++n) {
            chars[n] = (char) (chars[n] ^ "^?2$\u0006".charAt(n % 5));
        }
        return new String(chars).intern();
    }

    static {
        String[] decodedStrings = new String[2];
        decodedStrings[0] = decode("");
        decodedStrings[1] = decode("");
        labels = decodedStrings;
    }

}
