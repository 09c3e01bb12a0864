/*
 * Marks its subclasses as transaction entry points of the EJB kind and keeps class-wide static
 * state: a mode value, an instance counter starting at zero, and a description string built once
 * in the static initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public abstract class AbstractEjbEntryPoint extends BaseTransactionInterceptor {
	public static int mode;



	@Override
	public TransactionEntryPointType getEntryPointType() {
		return TransactionEntryPointType.EJB;
	}

	
	public static final String description;

	public static int instanceCount = 0;

	static {
			description = decodeString("".toCharArray());
			}
	
	private static String decodeString(char[] str)
	{
					int s = str.length;
		for(int i=0; i<s; i++)
		{
			// Each character is XORed with a key that repeats every five positions, so running the
			// same transform twice gives back the input.
			str[i] = (char)(str[i] ^ (i % 5 == 0 ? 0x45 : i % 5 == 1 ? 0x68 : i % 5 == 2 ? 0x20 : i % 5 == 3 ? 0x70 : 0x45));
			}
return new String(str).intern();
			}
	
}
