package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/** Concrete implementation of {@link ClassFilter} that matches classes against a name pattern.
 */
public class PrefixNameFilter  extends ClassFilter {
    
    private final String pattern;
    
    /** Creates a new instance of {@link PrefixNameFilter} with the given pattern
     */
    public PrefixNameFilter(String prefix) {
        if (prefix == null) {
            throw new IllegalArgumentException(nullMessage);
        }
        this.pattern = prefix;
    }
    
    //<editor-fold defaultstate="collapsed" desc=" More Methods. (Public)">
    @Override
    public boolean matches(ClassContext classContext, ClassContext2 ctx) {
        return ctx.getClassInfo().matchesNamePrefix(pattern);
    }
    
    @Override
    public boolean matchesDeep(ClassContext classContext, ClassContext2 ctx) {
        // deep matching is the same as the plain match
        return matches(classContext, ctx);
    }
    
    @Override
    public boolean equals(Object object) {
        if(object == null || !(object instanceof PrefixNameFilter)) {
            return false;
        }
        
        // if they're both prefix filters and have
        // the same pattern, they're equal
        return ((PrefixNameFilter)object).pattern.equals(this.pattern);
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
