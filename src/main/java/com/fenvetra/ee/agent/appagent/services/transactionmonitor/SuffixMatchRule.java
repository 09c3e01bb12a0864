/*
 * Selects classes for instrumentation when the class name ends with one configured suffix, is not
 * one excluded name, and has a supertype whose name ends with another configured suffix. equals
 * and hashCode treat every instance as the same rule.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHierarchyInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MatchCondition;

class SuffixMatchRule extends MatchCondition
{

	final ServiceMonitorConfigurer owner;
	SuffixMatchRule(ServiceMonitorConfigurer owner){
		this.owner = owner;
	}

	private static final String[] strings = new String[]{
		"",
		"",
		""
	};

	@Override
    public boolean matches(ClassContext classContext, ClassContext2 methodContext, ClassHierarchyInfo classHierarchy) 
	{
		// Read once per call, so the loop below uses one consistent value.
		boolean toggleState = ServiceMonitorConfigurer.toggleState;
		
		String className = classContext.getClassName();
		// The name test comes before the supertype lookup, so non-matching classes are rejected
		// without scanning the hierarchy.
		if(!className.endsWith(strings[2]))return false;

		if(className.equals(strings[1])){
			return false;
		}
		
		String[] s = classHierarchy.getSuperTypeNames();
		for(int i=0,length=s.length;length>i;i++){
			if(s[i].endsWith(strings[0]))return true;
			// When toggleState is true, only the first supertype name is ever examined.
			if(toggleState)break;
		}
		
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		// Every instance equals every other instance, whatever the owner, so duplicates collapse
		// in hashed collections; hashCode stays consistent with this.
		return obj!=null && obj.getClass().equals(this.getClass());
	}
	
	@Override
	public int hashCode() {
		return this.getClass().hashCode();
	}
}
