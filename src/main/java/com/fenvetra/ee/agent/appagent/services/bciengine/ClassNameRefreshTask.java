/*
 * A scheduled job that asks the instrumentation context to re-instrument a fixed batch of class
 * names, first logging the batch to the owner registry's diagnostic log. InterceptorRegistry
 * creates it from its pending set, and the task reads the logger and context straight from the
 * registry's package-private fields. A BciEngineException from reinstrumentation is logged instead
 * of propagated, so it never reaches the scheduler.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

class ClassNameRefreshTask implements JavaSpecificHook {
    final String[] classNames;
    final InterceptorRegistry owner;

    private static final String[] strings;

    static {
        strings = new String[]{xorToString("".toCharArray()), xorToString("".toCharArray()),
                xorToString("".toCharArray())};
    }

    ClassNameRefreshTask(InterceptorRegistry owner, String[] arrayOfString) {
        this.owner = owner;
        // The array is kept as given and passed unchanged to reinstrumentClasses;
        // InterceptorRegistry.flushPending hands over an array freshly built from its pending set.
        this.classNames = arrayOfString;
    }

    public void run() {
        boolean prevToggle = InterceptorRegistry.toggle;
        this.owner.diagLog.log(strings[2]);
        for (String name : this.classNames) {
            this.owner.diagLog.log(strings[1] + name);
            if (prevToggle) break;
        }
        // A failure is logged with InterceptorRegistry's logger and swallowed; the classes were
        // already removed from the registry's pending set and are not queued again.
        try {
            this.owner.lifecycleService.reinstrumentClasses(this.classNames);
        } catch (BciEngineException e) {
            e.log(InterceptorRegistry.getLogger(), strings[0]);
        }
    }

    // decodes an obfuscated string constant
    private static String xorToString(char[] chars) {
        char[] ac;
        // Each char is XORed in place with one of five keys picked by index modulo 5, then the
        // string is interned.
        int j = (ac = chars).length;
        for (int i = 0; i < j; i++) {
            char c = ac[i];
            int n;
            switch (i % 5) {
                case 0:
                    n = 107;
                    break;
                case 1:
                    n = 83;
                    break;
                case 2:
                    n = 7;
                    break;
                case 3:
                    n = 96;
                    break;
                default:
                    n = 97;
                    break;
            }
            ac[i] = ((char) (c ^ n));
        }
        return new String(ac).intern();
    }
}
