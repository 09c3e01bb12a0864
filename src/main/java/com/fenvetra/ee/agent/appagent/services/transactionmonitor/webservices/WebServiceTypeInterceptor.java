/*
 * An exit-call interceptor that passes its execution environment and call info to
 * AbstractWebServiceExitCall and overrides only the vendor name, which is a single string decoded
 * once.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class WebServiceTypeInterceptor extends AbstractWebServiceExitCall {

	private final static String STRINGS;

	static {
		// Decoded inline with keys cycling by index mod 5 through 122, 76, 76, 44 and 114, with no
		// single-character mask.
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 122;
					break;
				case 1:
					key = 76;
					break;
				case 2:
					key = 76;
					break;
				case 3:
					key = 44;
					break;
				default:
					key = 114;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		STRINGS = new String(chars).intern();
	}

	public WebServiceTypeInterceptor(MethodExecutionEnvironment mee, WebServiceCallInfo context) {
		super(mee, context);
	}

	
	@Override
	protected String getVendorName() {
		return STRINGS;
	}


}
