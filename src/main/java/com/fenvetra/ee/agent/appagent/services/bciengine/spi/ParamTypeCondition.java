package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Condition that looks for matches in the method's parameter types.
 *
 */

public class ParamTypeCondition extends MatchCondition {
    

    
    private StringMatch matcher;

    public ParamTypeCondition(final StringMatch match) {
        matcher = match;
    }
    
    @Override
    public boolean matches(final ClassContext cc, final ClassContext2 ctx, ClassHierarchyInfo hierarchyInfo) {
        // shared flag that stops the scan after the first element
        boolean guard = ConditionGuard.active;
        if (hierarchyInfo.getParameters() != null) {
            for (int i = 0; i < hierarchyInfo.getParameters().length; i++) {
                String candidate = hierarchyInfo.getParameters()[i].getName();
                if (matcher.matchString(candidate)) {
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
        if(object != null && object instanceof ParamTypeCondition) {
            return ((ParamTypeCondition)object).matcher.equals(this.matcher);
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
    private static final String label = "".intern();
    //</editor-fold>
}
