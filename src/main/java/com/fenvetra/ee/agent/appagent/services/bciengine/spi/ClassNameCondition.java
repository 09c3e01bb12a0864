/*
 * Condition that tests the class name from the hierarchy info against a StringMatch. It tries two
 * forms of that name, produced by ClassNames.simpleName and ClassNames.qualifiedName. Equality and
 * hashing depend only on the matcher.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.ClassNames;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Condition that looks for matches in two forms of the class's name.
 *
 */

public class ClassNameCondition extends MatchCondition {
    

    
    private final StringMatch matcher;

    public ClassNameCondition(final StringMatch matcher) {
        this.matcher = matcher;
    }
    
    @Override
    public boolean matches(final ClassContext cc, final ClassContext2 ctx, ClassHierarchyInfo hierarchyInfo) {
        // The name is read from hierarchyInfo, not from ctx, so the condition judges whichever
        // class the hierarchy info describes.
        String className = hierarchyInfo.getClassName();
        // Short-circuits: the second form is computed and tried only when the first form does not
        // match.
        return matcher.matchString(ClassNames.simpleName(className))
                || matcher.matchString(ClassNames.qualifiedName(className));
        
    }

    @Override
    public boolean equals(final Object object) {
        // Uses instanceof, unlike the getClass checks in the filters, so a subclass with an equal
        // matcher also counts as equal.
        if(object != null && object instanceof ClassNameCondition) {
            return ((ClassNameCondition)object).matcher.equals(this.matcher);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // 17 * 37 is a fixed offset; the hash varies only with the matcher, which keeps it
        // consistent with equals.
        return 17 * 37 + matcher.hashCode();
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
