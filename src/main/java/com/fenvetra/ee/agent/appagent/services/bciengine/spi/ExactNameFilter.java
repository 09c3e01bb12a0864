package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public class ExactNameFilter extends ClassFilter {
    
   private final String pattern;
    
    public ExactNameFilter(String exactName) {
        if (exactName == null) {
            throw new IllegalArgumentException(nullMessage);
        }
        this.pattern = exactName;
    }
    
    //<editor-fold defaultstate="collapsed" desc=" More Method. (public)">
    @Override
    public boolean matches(ClassContext classContext, ClassContext2 ctx) {
        return ctx.getClassInfo().matchesExactName(pattern);
    }
    
    @Override
    public boolean matchesDeep(ClassContext classContext, ClassContext2 ctx) {
        // deep matching is the same as the plain match
        return matches(classContext, ctx);
    }
    
    @Override
    public boolean equals(Object object) {
        if(object == null || !(object instanceof ExactNameFilter)) {
            return false;
        }
        
        // otherwise, they are equal if the patterns are equal
        return ((ExactNameFilter)object).pattern.equals(this.pattern);
    }
    
    @Override
    public int hashCode() {
        return 17 * 37 + pattern.hashCode();
    }
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc=" Variable (Private)">
    private static final String nullMessage = "".intern();
    //</editor-fold>
}
