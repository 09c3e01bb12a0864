/*
 * Holds the criteria of an EJB match rule: an EJB type, four optional StringMatch fields and an
 * array of method matches, each read and written through plain getters and setters. equals
 * requires all six fields to agree, and hashCode folds the same six fields together. hashCode and
 * toString also read shared static flags on EJBType and AFastMethodInterceptor and may flip one of
 * them, though neither returned value depends on the flags.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ejb;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

import java.util.Arrays;

public class EJBMatchRule extends IMatchPointRule
{
	/**
	 * These are the labels toString writes before each field, used in the order 4, 0, 3, 1, 2.
	 */
	private static final String[] strings = { "", "", "", "", "" };
    private static final long serialVersionUID = -2388251506383202957L;

	private EJBType         ejbType;
	private StringMatch     ejbName;		// Nullable
	private StringMatch     businessIntf;	// Nullable
	private StringMatch		extendsFromClass;	// Nullable
	private StringMatch     className;		// Nullable
	/**
	 * Not marked nullable, but hashCode still handles null here, hashing it as 0.
	 */
	private StringMatch[]   methodMatchData;

	public EJBType getEjbType()
	{
		return ejbType;
	}

	public void setEjbType(EJBType ejbType)
	{
		this.ejbType = ejbType;
	}

	public StringMatch getEjbName()
	{
		return ejbName;
	}

	public void setEjbName(StringMatch ejbName)
	{
		this.ejbName = ejbName;
	}

	public StringMatch getBusinessIntf()
	{
		return businessIntf;
	}

	public void setBusinessIntf(StringMatch businessIntf)
	{
		this.businessIntf = businessIntf;
	}

	public StringMatch getExtendsFromClass()
	{
		return extendsFromClass;
	}

	public void setExtendsFromClass(StringMatch extendsFromClass)
	{
		this.extendsFromClass = extendsFromClass;
	}

	public StringMatch getClassName()
	{
		return className;
	}

	public void setClassName(StringMatch className)
	{
		this.className = className;
	}

	public StringMatch[] getMethodMatchData()
	{
		return methodMatchData;
	}

	public void setMethodMatchData(StringMatch[] methodMatchData)
	{
		this.methodMatchData = methodMatchData;
	}

	@Override
	public boolean equals(Object o)
	{
		// A null argument fails instanceof and gives false. Subclass instances pass the check.
		if (!(o instanceof EJBMatchRule))
		{
			return false;
		}

		EJBMatchRule epmr = (EJBMatchRule) o;

		// The type is compared by reference, and every other field goes through
		// StringMatch.safeEquals.
		return StringMatch.safeEquals(epmr.ejbName, this.ejbName) &&
                epmr.ejbType == this.ejbType &&
				StringMatch.safeEquals(epmr.businessIntf, this.businessIntf) &&
				StringMatch.safeEquals(epmr.extendsFromClass, this.extendsFromClass) &&
				StringMatch.safeEquals(epmr.className, this.className) &&
				StringMatch.safeEquals(epmr.methodMatchData, this.methodMatchData);
	}

	@Override
	public int hashCode()
	{
        // The flag is read once at entry, so the toggle below depends on its state before the hash
        // is computed.
        final boolean b = EJBType.stateFlag;
		int result;
		// Each null field adds 0. For example, with only ejbType set to hash h, the result is h
		// times 31 to the fifth power, which is h times 28629151, and it wraps on int overflow.
		result = (ejbType != null ? ejbType.hashCode() : 0);
		result = 31 * result + (ejbName != null ? ejbName.hashCode() : 0);
		result = 31 * result + (businessIntf != null ? businessIntf.hashCode() : 0);
		result = 31 * result + (extendsFromClass != null ? extendsFromClass.hashCode() : 0);
		result = 31 * result + (className != null ? className.hashCode() : 0);
		result = 31 * result + (methodMatchData != null ? Arrays.hashCode(methodMatchData) : 0);
		// The toggle runs only when EJBType.stateFlag was true at entry, and it does not touch the
		// returned hash.
		if (b) {
			AFastMethodInterceptor.switchFlag = !AFastMethodInterceptor.switchFlag;
		}
		return result;
	}

	@Override
	public String toString()
	{
        final boolean b = EJBType.stateFlag;
		StringBuilder builder = new StringBuilder();
		builder.append(strings[4]);
		// ejbType and methodMatchData are never appended, so rules that differ only in those
		// fields print the same.
		builder.append(strings[0]).append(this.ejbName);
		builder.append(strings[3]).append(this.className);
		builder.append(strings[1]).append(this.businessIntf);
		builder.append(strings[2]).append(this.extendsFromClass);
		final String toReturn = builder.toString();
		// Sets stateFlag to the opposite of the value read at entry, but only while switchFlag is
		// true. The string has already been built at this point.
		if (AFastMethodInterceptor.switchFlag) {
			EJBType.stateFlag = !b;
		}
		return toReturn;
	}
}
