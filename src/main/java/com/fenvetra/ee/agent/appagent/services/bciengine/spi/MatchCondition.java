package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

// Base for conditions that are evaluated against a class hierarchy and record their result
public abstract class MatchCondition extends Expression {
	private static final String conditionName = "".intern();
	
	public abstract boolean matches(ClassContext cc, ClassContext2 classInfo, ClassHierarchyInfo hierarchyInfo);
	
	// evaluates the condition and records the result with the context's method matcher
	public boolean evaluate(ClassContext cc, ClassContext2 classInfo, final ClassHierarchyInfo hierarchyInfo) {
		final boolean result = matches(cc, classInfo, hierarchyInfo);
		recordResult(result, this, cc.getMethodMatcher());
		return result;
	}
	
	//<editor-fold defaultstate="collapsed" desc=" More Methods, Methods. (Abstract)">
	@Override
	public abstract int hashCode();
	@Override
	public abstract boolean equals(Object object);

	@Override
	protected String describe() {
		return conditionName;
	}

	//</editor-fold>

}
