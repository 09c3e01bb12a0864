/*
 * Accepts a class candidate only if it is public and one of its names equals a name decoded once
 * at class load. Equality and hashing depend on the runtime class alone, so two matchers with
 * different owners count as the same. How much of the names array is scanned depends on a static
 * flag in ServiceMonitorConfigurer, read at the start of each call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassCandidate;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseMatcher;

import java.lang.reflect.Modifier;

class PublicMethodMatcher extends BaseMatcher {
    final ServiceMonitorConfigurer owner;
    private static final String strings;

    // Decodes the XOR-masked name this matcher looks for.
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        char[] copy = chars;

        // Keys cycle every five positions (125, 85, 11, 51, 34), so index 6 uses 6 % 5 = 1, which
        // gives 85.
        for (int index = 0; (length = length) > index; index++) {
            char[] target = copy;
            int at = index;
            char ch = target[at];
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 125;
                    break;
                case 1:
                    mask = 85;
                    break;
                case 2:
                    mask = 11;
                    break;
                case 3:
                    mask = 51;
                    break;
                default:
                    mask = 34;
            }

            target[at] = (char) (ch ^ mask);
        }

        String decoded = new String(copy).intern();
        int end = length;
        strings = decoded;
    }

    PublicMethodMatcher(ServiceMonitorConfigurer configurer) {
        super();
        this.owner = configurer;
    }

    @Override
    public boolean matches(ClassCandidate candidate) {
        // Local snapshot of the flag. When it is true the do-while body runs once, so only
        // names[0] is checked. For example, with names [a, b] and a not matching, the index moves
        // to 1, the loop exits and the call returns false. When the flag is false every name is
        // scanned.
        boolean toggleState = ServiceMonitorConfigurer.toggleState;
        // Non-public candidates are rejected before their names are read.
        if (!Modifier.isPublic(candidate.getModifiers())) {
            return false;
        } else {
            String[] names = candidate.getNames();
            // A null array returns false, and so does an empty one, because 0 >= 0 on the first
            // pass.
            if (names != null) {
                int length = names.length;
                int index = 0;

                do {
                    if (index >= length) {
                        return false;
                    }

                    String name = names[index];
                    // The decoded constant is the receiver, so a null entry in names simply fails
                    // to match instead of throwing.
                    if (strings.equals(name)) {
                        return true;
                    }

                    ++index;
                } while (!toggleState);
            }

            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Any object of exactly this runtime class is equal and a subclass instance is not.
        // hashCode uses the same class, which keeps the two consistent.
        return o != null && o.getClass().equals(this.getClass());
    }

    @Override
    public int hashCode() {
        return this.getClass().hashCode();
    }
}
