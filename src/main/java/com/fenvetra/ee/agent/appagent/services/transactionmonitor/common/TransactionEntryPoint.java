/*
 * Holds a transaction entry point's name, type, start time and an optional list of component
 * entries, with value-based equality. equals compares name, type and start time, and compares the
 * details lists only when both sides have one. hashCode uses just the three scalar fields, so any
 * two objects that equals accepts also hash alike. toString joins the fields with stored label
 * strings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentEntry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.HashUtils;
import com.fenvetra.ee.util.collections.ObjectEquality;

import java.util.List;

public class TransactionEntryPoint
{
	private String name;
	private TransactionEntryPointType type;
	private long startTime;

	/**
	 * Stays null when the three-argument constructor is used, and setDetails may set it to null
	 * later.
	 */
	private List<ComponentEntry> details;

	public TransactionEntryPoint(String name, TransactionEntryPointType type, long startTime)
	{
		this.name = name;
		this.type = type;
		this.startTime = startTime;
	}

	public TransactionEntryPoint(String name, TransactionEntryPointType type, long startTime, List<ComponentEntry> details)
	{
		this.name = name;
		this.type = type;
		this.startTime = startTime;
		this.details = details;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public TransactionEntryPointType getType()
	{
		return type;
	}

	public void setType(TransactionEntryPointType type)
	{
		this.type = type;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public List<ComponentEntry> getDetails()
	{
		return details;
	}

	public void setDetails(List<ComponentEntry> details)
	{
		this.details = details;
	}


    @Override
    public boolean equals(Object obj)
    {
        // instanceof is false for null, so equals(null) returns false.
        if (!(obj instanceof TransactionEntryPoint))
            return false;
        TransactionEntryPoint tep2 = (TransactionEntryPoint)obj;
        // equals is called on this object's name, so it needs a non-null name here.
        if (!name.equals(tep2.getName()))
            return false;
        // The type is compared by identity, which holds for enum constants.
        if (type != tep2.getType())
            return false;
        if (startTime != tep2.getStartTime())
            return false;
        // If either side has null details the lists are not compared, so one object with null
        // details equals one with a list when the other three fields match.
        if (details != null && tep2.getDetails() != null)
        {
            if (!ObjectEquality.areEqual(details, tep2.getDetails()))
                return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // details is left out because equals may ignore it; hashing it would give equal objects
        // different hashes.
        return HashUtils.combine(name, type, startTime);
    }

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        // The label strings stored in decodedStrings sit before the name, type and start time in
        // the text.
        buf.append(decodedStrings[1])
           .append(name)
           .append(decodedStrings[0])
           .append(EnumUtils.enumNameCopy(type, type))
           .append(decodedStrings[2])
           .append(startTime)
           .append("");

        return buf.toString();
    }

	/**
	 * static and constants
	 */
	private final static String[] decodedStrings = new String[3];
	static
	{

decodedStrings[0] = decodeString(decodeChars(""));
decodedStrings[1] = decodeString(decodeChars(""));
decodedStrings[2] = decodeString(decodeChars(""));

	}

	private static char[] decodeChars(String obfuscatedChars)
	{
		// Returns the characters unchanged, with no extra step for one-char input.
		return obfuscatedChars.toCharArray();
	}

	private static String decodeString(char[] decodedChars)
	{
		// XORs each char in place with one of five values chosen by index % 5, then interns the
		// string.
		for(int index=0, len = decodedChars.length; index < len; index++ )
			decodedChars[index] ^= (index % 5 == 0 ? 25 : index % 5 == 1 ? 67 : index % 5 == 2? 86 : index % 5 == 3 ? 37 : 86);
		return (new String(decodedChars)).intern();
	}

}
