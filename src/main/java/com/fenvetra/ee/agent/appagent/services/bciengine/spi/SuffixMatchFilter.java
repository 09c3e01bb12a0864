/*
 * Class filter that asks the class info in the second context to test the StringMatch through
 * matchesSuffix, and the plain and deep checks make the same call. The overriding matches casts
 * its first argument to ClassMatchContext before delegating. A caller must therefore pass that
 * type or null; any other type throws ClassCastException.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Filter that looks for matches the given StringMatch Object
 *
 */

public class SuffixMatchFilter extends ClassFilter {
    

    
    private final StringMatch matcher;

    public SuffixMatchFilter(final StringMatch matcher) {
        this.matcher = matcher;
    }
    
    @Override
    public boolean matches(final ClassContext cc, final ClassContext2 ctx) {
        // The cast selects the ClassMatchContext overload below; a null cc passes the cast and is
        // never dereferenced.
        return matches((ClassMatchContext) cc, ctx);
    }

    public boolean matches(final ClassMatchContext cc, final ClassContext2 ctx) {
        // The context argument is unused; only ctx is read.
        return ctx.getClassInfo().matchesSuffix(matcher);
    }

    @Override
    public boolean matchesDeep(final ClassContext cc, final ClassContext2 ctx) {
        // Makes the same call as the plain match, so the deep and shallow results are identical.
        return (ctx.getClassInfo().matchesSuffix(matcher));
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Uses a getClass comparison, so a subclass instance never compares equal.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        final SuffixMatchFilter that = (SuffixMatchFilter) o;

        return matcher.equals(that.matcher);

    }

    @Override
    public int hashCode() {
        // The hash comes from the matcher alone, which keeps it consistent with equals.
        return matcher.hashCode();
    }
    
    //<editor-fold defaultstate="collapsed" desc=" More Methods. (Public)">
    @Override
    public String toString() {
        return label + matcher;
    }
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc=" Variables. (Private)">
    private final static String label = "".intern();
    //</editor-fold>
}
