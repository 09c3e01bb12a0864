/*
 * Monitors web business transactions. The constructor passes WEB as both the business-transaction
 * type and the entry-point type to BaseTransactionMonitor. getEntryPointName returns a fixed name
 * that is set up once when the class loads, and createEntryPointDetector returns a new
 * WebMatchPointRule on each call.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.matchrule.EntryPointDetector;
import com.fenvetra.matchrule.WebMatchPointRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BaseTransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public class WebTransactionProxy extends BaseTransactionMonitor
{
	/**
	 * Starts as false and is never assigned inside this class.
	 */
	public static boolean enabled;
	private static final String entryPointName;

	static {
		// Decodes the XOR-masked entry point name.
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 2;
					break;
				case 1:
					key = 33;
					break;
				case 2:
					key = 103;
					break;
				case 3:
					key = 112;
					break;
				default:
					key = 77;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		entryPointName = new String(chars).intern();
	}

	public WebTransactionProxy()
	{
		// WEB is used for both the transaction type and the entry-point type.
		super(BusinessTransactionType.WEB, TransactionEntryPointType.WEB);
	}

	@Override
	protected String getEntryPointName()
	{
		return entryPointName;
	}

	@Override
	protected EntryPointDetector createEntryPointDetector()
	{
		// Builds a new rule on every call; no instance is cached.
		return new WebMatchPointRule();
	}
}
