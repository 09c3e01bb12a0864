package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.ClassNames;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Condition that looks for matches the method's argument types.
 *
 */

public class ArgumentTypeCondition extends MatchCondition {
    
    /**
     * Creates a new instance of ArgumentTypeCondition
     */
    public ArgumentTypeCondition(final StringMatch matcher) {
        this.matcher = matcher;
    }
    
    @Override
    public boolean matches(final ClassContext cc, final ClassContext2 ctx, ClassHierarchyInfo hierarchyInfo) {
        // shared flag that stops the scan after the first element
        boolean guard = ConditionGuard.active;
        if (hierarchyInfo.getArgumentTypes() != null) {
            for (int i = 0; i < hierarchyInfo.getArgumentTypes().length; i++) {
                String arg = hierarchyInfo.getArgumentTypes()[i];
                if (matcher.matchString(ClassNames.simpleName(arg))
                        || matcher.matchString(ClassNames.qualifiedName(arg)))
                {
                    return true;
                }
                if (guard) {
                    break;
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(final Object object) {
        if(object != null && object instanceof ArgumentTypeCondition) {
            return ((ArgumentTypeCondition)object).matcher.equals(this.matcher);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return 17 * 37 + matcher.hashCode();
    }
    
    //<editor-fold defaultstate="collapsed" desc=" More Methods. (Public)">
    @Override
    public String toString() {
        return label + matcher;
    }
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc=" Variables. (Private)">
    private final StringMatch matcher;
    private static final String label = "".intern();
    //</editor-fold>
}
