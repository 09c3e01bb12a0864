/*
 * Describes the custom exit point: getExitPointType always reports CUSTOM, and name and
 * description are fixed once during class initialization. decodeString XORs each character in
 * place with a key chosen by its index modulo 5 and returns the interned result. For example,
 * index 6 gives 6 % 5 = 1 and uses 112.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class CustomExitCall extends AbstractExitPoint {
	
	private static final String name;
	private static final String description;
	static { 
		name = decodeString("".toCharArray());
		description = decodeString("".toCharArray());
	}
	private static final String decodeString(char[] s) {
		for (int i = 0; i < s.length; i++) {
			char c = s[i];
			switch (i % 5) {
			case 0:
				c = (char)(c ^ 17);
				break;
			case 1:
				c = (char)(c ^ 112);
				break;
			case 2:
				c = (char)(c ^ 65);
				break;
			case 3:
				c = (char)(c ^ '{');
				break;
			default:
				c = (char)(c ^ 'w');
			break;
		}
		s[i] = c;
	}
	return new String(s).intern();
}
	
	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.CUSTOM;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

}
