/*
 * Identifies a call by class name, method name and argument list, so it can serve as a value or
 * map key. Equality checks both names, the argument count and, position by position, the runtime
 * class of each argument (null matches only null), but never the argument values themselves.
 * hashCode mixes only the two names and the count, so equal signatures always hash alike.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.collections.ObjectHasher;

public class CallSignature {
	
	private String methodName;
	private String className;
	private Object[] arguments;

	/**
	 * The array is stored as given, so later changes the caller makes to it show up in equals,
	 * hashCode and toString. equals dereferences all three fields, so none of them may be null.
	 */
	public CallSignature(String methodName , String className, Object[] arguments) {
		super();
		this.methodName = methodName;
		this.className = className;
		this.arguments = arguments;
	}

	public String getClassName() {
		return className;
	}

	public Object[] getArguments() {
		return arguments;
	}

	public String getMethodName() {
		return methodName;
	}
	
	@Override
	public boolean equals(Object obj) {

		if (obj instanceof CallSignature) {

			CallSignature callSignature = (CallSignature) obj;

			if (!this.className.equals(callSignature.getClassName())) {
				return false;
			}

			if (!this.methodName.equals(callSignature.getMethodName())) {
				return false;
			}

			if (this.arguments.length != callSignature.getArguments().length) {
				return false;
			}

			// Example: arguments ("a", 1) and ("b", 2) match because String and Integer line up by
			// position, while ("a", null) and ("a", "b") do not.
			for (int i = 0; i < this.arguments.length; i++) {

				if (this.arguments[i] == null
						&& callSignature.getArguments()[i] != null) {
					return false;
				}

				if (this.arguments[i] != null
						&& callSignature.getArguments()[i] == null) {
					return false;
				}

				if (this.arguments[i] == null
						&& callSignature.getArguments()[i] == null) {
					continue;
				} else {
					// Classes are compared exactly, so an instance of a subclass does not match an
					// instance of its superclass.
					if (!this.arguments[i].getClass().equals(
							callSignature.getArguments()[i].getClass())) {
						return false;
					}
				}

			}

		} else {
			return false;
		}
		return true;
	}

	/**
	 * Uses a subset of what equals compares, which keeps equal objects on equal hashes.
	 */
	@Override
	public int hashCode() {
		return ObjectHasher.hash(
				new Object[] { className,
						methodName,
						arguments.length });
	}
    private final static String[] strings = {
        "".intern(),
        "".intern(),
        "".intern(),
    };
	/**
	 * Joins the class name, method name and argument count with the three fixed strings.
	 */
	@Override
	public String toString() {
		return strings[1] + className + strings[0] + methodName + strings[2] + arguments.length + "";
	}
}
