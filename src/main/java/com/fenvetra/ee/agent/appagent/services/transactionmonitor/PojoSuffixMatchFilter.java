package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassMatchContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SuffixMatchFilter;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

class PojoSuffixMatchFilter extends SuffixMatchFilter
{
    public PojoSuffixMatchFilter(final PojoMatchPointConfigurer configurer, final StringMatch classNameMatch) {
        super(classNameMatch);
        this.configurer = configurer;
    }
    
    @Override
    public boolean matches(final ClassMatchContext classContext, final ClassContext2 originalClassContext) {
        if (originalClassContext.getClassDescriptor().getName().equals(PojoSuffixMatchFilter.excludedClassName)) {
            return false;
        }
        return super.matches(classContext, originalClassContext);
    }
    
    @Override
    public int hashCode() {
        return PojoSuffixMatchFilter.class.hashCode();
    }
    
    @Override
    public boolean equals(final Object obj) {
        return obj instanceof PojoSuffixMatchFilter;
    }
    
    final PojoMatchPointConfigurer configurer;
    private static final String excludedClassName;
    
    // Restores the obfuscated class name
    static {
        final char[] charArray = "".toCharArray();
        char[] array;
        final int length = (array = charArray).length;
        int i = 0;
        while (i < length) {
            final char[] array2 = array;
            final int j = i;
            array2[j] ^= "a\u0007\u0003i\t".charAt(i % 5);
            ++i;
        }
        excludedClassName = new String(array).intern();
    }
}
