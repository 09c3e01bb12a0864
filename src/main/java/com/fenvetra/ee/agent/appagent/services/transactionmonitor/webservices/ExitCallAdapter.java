/*
 * A web-service exit call whose only customization is a vendor name. The name is computed once at
 * class load by XORing each character with a five-value key that cycles by position.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class ExitCallAdapter extends AbstractWebServiceExitCall {
    
	private static final String typeName = decode(""); 
		
	
	/**
	 * Passes the execution environment and the call info straight to the base exit call.
	 */
	public ExitCallAdapter(MethodExecutionEnvironment methodExecutionEnv, WebServiceCallInfo context)
    {
        super(methodExecutionEnv, context);
    }
    
    @Override
    protected String getVendorName()
    {
        return typeName;
    }

    private static String decode(final String s)
    {
        final char[] chars = s.toCharArray();
        for (int loop = 0, n = chars.length; loop < n; loop++)
        {
            chars[loop] = (char)(chars[loop]^((loop%5)==0?70:((loop%5)==1?80:((loop%5)==2?20:((loop%5)==3?109:24)))));
        }
        return (new String(chars).intern());
    }
    
}
