/*
 * Holds the outcome of one resolution pass: the ExitCallResolutionContext it came from, which may
 * be null, and a mutable set of ids. The resolve methods of the interceptors fill that set through
 * getIds. toString renders both fields between decoded labels.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;

import java.util.HashSet;
import java.util.Set;

public class ExitCallResolutionResult {
    private final ExitCallResolutionContext context;

    /**
     * A mutable HashSet that is handed out directly, so callers add to it in place and duplicate
     * ids collapse.
     */
    private final Set<Long> ids = new HashSet<Long>();

    private static final String[] strings = {decode(""), decode(""), decode("")};

    public ExitCallResolutionResult(ExitCallResolutionContext ctx) {
        this.context = ctx;
    }

    public ExitCallResolutionContext getContext() {
        return context;
    }

    public Set<Long> getIds() {
        return ids;
    }

    public Set<Long> getRemovedIds() {
        return ids;
    }

    /**
     * The output starts with a decoded prefix, then the label and the context, then the label and
     * the ids, then a closing brace. A null context is appended by StringBuilder as the text null.
     * As a side effect, when AFastMethodInterceptor.flowFlag is set, the call inverts
     * ResolutionInterceptorBase.flowFlag from the value read at entry.
     */
    @Override
    public String toString() {
        boolean flag = ResolutionInterceptorBase.flowFlag;
        StringBuilder sb = new StringBuilder(strings[1]);
        sb.append(strings[0]).append(context);
        sb.append(strings[2]).append(ids);

        sb.append('}');
        String s = sb.toString();

        if (AFastMethodInterceptor.flowFlag) {
            ResolutionInterceptorBase.flowFlag = !flag;
        }
        return s;
    }

    /**
     * Each character is XORed with a key chosen by its index modulo 5, and the result is interned.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
