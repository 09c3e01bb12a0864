/*
 * Translates a StringMatch definition into a protobuf StringMatchCondition. toCondition copies the
 * inverse flag, adds the extended pattern as the only match string, and takes the condition type
 * from toConditionType. That method folds paired spellings of the same comparison into one
 * protobuf type and rejects any type it does not list.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.Common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;

public class StringMatchConverter
{
	private static final String unknownTypePrefix;

	static
	{
		// decodes the masked message prefix with a repeating five-value XOR key
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 66;
					break;
				case 1:
					key = 30;
					break;
				case 2:
					key = 98;
					break;
				case 3:
					key = 24;
					break;
				default:
					key = 91;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// The decoded prefix is built once and reused by every failing call.
		unknownTypePrefix = new String(chars).intern();
	}
	
	public static Common.StringMatchCondition toCondition(
				final StringMatch pdt)
	{
		final Common.StringMatchCondition.Builder builder = 
					Common.StringMatchCondition.newBuilder();
		
		// The builder is fresh, so the result holds exactly one match string. A null pattern makes
		// the protobuf builder throw NullPointerException.
		return builder
					.setType(toConditionType(pdt.getMatchType()))
					.addMatchStrings(pdt.getExtendedMatchPattern())
					.setIsNot(pdt.isInverse())
					.build();
	}
	
	public static Common.StringMatchCondition.Type toConditionType(
				final StringMatchType mt)
	{
		// A null mt throws NullPointerException at the switch, before the fallback throw is
		// reached.
		switch (mt)
		{
			case IS_NOT_EMPTY:
			{
				return Common.StringMatchCondition.Type.IS_NOT_EMPTY;
			}
			case CONTAINS:
			{
				return Common.StringMatchCondition.Type.CONTAINS;
			}
			// STARTSWITH and STARTS_WITH both become STARTS_WITH, and the same pairing holds for
			// ENDSWITH, INLIST, and for EQUALS with IS.
			case STARTSWITH:
			case STARTS_WITH:
			{
				return Common.StringMatchCondition.Type.STARTS_WITH;
			}
			case EQUALS:
			case IS:
			{
				return Common.StringMatchCondition.Type.EQUALS;
			}
			case ENDSWITH:
			case ENDS_WITH:
			{
				return Common.StringMatchCondition.Type.ENDS_WITH;
			}
			case MATCHES_REGEX:
			{
				return Common.StringMatchCondition.Type.MATCHES_REGEX;
			}
			case INLIST:
			case IN_LIST:
			{
				return Common.StringMatchCondition.Type.IS_IN_LIST;
			}
		}
		// Any constant not listed above ends up here, and the message is the prefix followed by
		// the constant's name.
		throw new IllegalArgumentException(unknownTypePrefix + mt);
	}
}
