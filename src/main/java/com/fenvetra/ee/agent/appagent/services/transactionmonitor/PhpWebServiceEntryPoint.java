/*
 * Transaction monitor for PHP web service entry points. It passes the PHP_WEB_SERVICE business
 * transaction and entry point types to BaseTransactionMonitor, and it supplies a
 * PhpWebServiceDetector as its matcher. getTypeName returns a name built once in the static
 * initializer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.matchrule.EntryPointDetector;
import com.fenvetra.matchrule.PhpWebServiceDetector;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

/**
 * PHP web service entry point.
 */
public class PhpWebServiceEntryPoint extends BaseTransactionMonitor
{
	/**
	 * The type name returned by {@link #getTypeName()}.
	 */
	private static final String typeName;

	public static int sequence = 0;

	public PhpWebServiceEntryPoint()
    {
		super(BusinessTransactionType.PHP_WEB_SERVICE, TransactionEntryPointType.PHP_WEB_SERVICE);
    }

    /* (non-Javadoc)
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.BaseTransactionMonitor#getTypeName()
     */
    @Override
    protected String getTypeName() {
		return typeName;
	}

    /* (non-Javadoc)
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.BaseTransactionMonitor#createMatcher()
     */
    @Override
    protected EntryPointDetector createMatcher() {
    	// A new detector is created on every call and nothing is cached here.
    	return new PhpWebServiceDetector();
    }

	private static String decodeChars(char[] chars) {
		for (int ii = 0, jj = chars.length; ii < jj; ii++) {
			// XORs each character with a key chosen by its index modulo 5 and interns the result,
			// so equal inputs give the same String instance.
			chars[ii] ^= (char) (ii % 5 != 0 ? ii % 5 != 1 ? ii % 5 != 2 ? ii % 5 != 3 ? 'S' : '_' : '5' : '\016' : '|');
		}
		return new String(chars).intern();
	}

	static {
		String strings = "";
		// This runs once at class load, before getTypeName can be called.
		typeName = decodeChars(strings.toCharArray()).intern();
	}
}
