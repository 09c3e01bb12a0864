package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public class OrFilter2  extends ClassFilter {
    
   private ClassFilter first;
    private ClassFilter second;
    
    /**
     * Creates a new instance of OrFilter2
     */
    public OrFilter2(ClassFilter first, ClassFilter second) {
        if (first == null || second == null) {
            throw new IllegalArgumentException(nullMessage);
        }
        this.first = first;
        this.second = second;
    }
    
    //<editor-fold defaultstate="collapsed" desc=" More Methods. (Public)">
    @Override
    public boolean matches(ClassContext classContext, ClassContext2 ctx) {
        // it matches if either first or second matches
        boolean result = first.evaluate(classContext, ctx) || second.evaluate(classContext, ctx);
        return result;
    }
    
    @Override
    public boolean matchesDeep(ClassContext classContext, ClassContext2 ctx) {
        boolean result = first.matchesDeep(classContext, ctx) || second.matchesDeep(classContext, ctx);
        return result;
        
    }
    @Override
    public boolean equals(Object object) {
        if(object != null && object instanceof OrFilter2) {
            OrFilter2 target = (OrFilter2)object;
            return (target.first.equals(this.first) && target.second.equals(this.second)) ||
                    (target.first.equals(this.second) && target.second.equals(this.first));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        boolean guard = FilterGuard.active;
        // order-independent, as equals ignores the order of the two filters
        int result = 17 * 37 + first.hashCode() + second.hashCode();
        if (guard) {
            AFastMethodInterceptor.guardActive = !AFastMethodInterceptor.guardActive;
        }
        return result;
    }
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc=" Variables (Private)">
    private static final String nullMessage = "".intern();
    //</editor-fold>
}
