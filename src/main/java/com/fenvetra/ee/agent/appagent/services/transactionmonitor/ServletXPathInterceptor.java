/*
 * Decides whether a servlet entry point matches by evaluating configured XPath expressions against
 * a parsed XML Document returned by the intercepted method. Only the end hook is enabled, so
 * matchEntryPoint sees the method's result. It checks that the entry type is SERVLET and that a
 * result exists. evaluateXPaths then appends each non-empty XPath value to the incoming
 * correlation header, and the combined string becomes the match key, or null when nothing matched.
 * The static block builds the logger name, the display texts and the log message fragments through
 * toChars and decodeChars, in that order.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractEntryPointMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.XPathExpressionConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.ElementNameUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class ServletXPathInterceptor extends AbstractEntryPointMonitor
{
    
    private static final int interceptorId;

    private static final Logger LOGGER;

    /**
     * When non-zero, matching takes different branches: a rejected match flips
     * AFastMethodInterceptor.toggleState, and evaluateXPaths stops after its first expression.
     */
    public static int debugMode = 0;
    private static final String name;
    private static final String description;
    
    /**
     * Message fragments prepended to debug and console output; indices 0 to 9 are each filled in
     * the static block.
     */
    static private final String[] strings;

    static {			
    	interceptorId = FastInterceptorClassRegistry.Id.DocumentParseInterceptor.ordinal();
    	LOGGER=Logger.getLogger(decodeChars(toChars("")));
    	
    	strings = new String[10];
    	name = decodeChars(toChars(""));
        description = decodeChars(toChars(""));         
        strings[0] = decodeChars(toChars(""));
        strings[1]  = decodeChars(toChars(""));
        strings[2] = decodeChars(toChars(""));
        strings[3] = decodeChars(toChars(""));
        strings[4] = decodeChars(toChars(""));
        strings[5] = decodeChars(toChars(""));
        strings[6] = decodeChars(toChars(""));
        strings[7] = decodeChars(toChars(""));
        strings[8] = decodeChars(toChars(""));
        strings[9] = decodeChars(toChars(""));         
    }

    @Override
	public int getInterceptorId()
	{
		return interceptorId;
	}

    /**
     * Of the three hooks only the end hook is enabled, because the Document to inspect exists only
     * once the method has returned.
     */
    @Override
    protected boolean isEndEnabled() {
		return true;
	}

    @Override
    protected boolean isEntryEnabled() {
		return false;
	}

    @Override
    protected boolean isBeginEnabled() {
		return false;
	}

    @Override
    protected String matchEntryPoint(Object requestObj, String className, String methodName,
                                      Object[] args, Object results, int interceptorId,
                                      TransactionEntryPointType entryPointType, IMatchPointRule info,
                                      String correlationHeader, boolean isOldCorrelationPresent, TransactionContext3 context)
    {
    	if(LOGGER.isDebugEnabled())
    		LOGGER.debug(strings[8] + entryPointType + strings[9] + correlationHeader + "");
    	// A non-servlet entry or a missing result means no match.
    	if(entryPointType != TransactionEntryPointType.SERVLET || results == null){
    		if(ServletXPathInterceptor.debugMode != 0){
    			AFastMethodInterceptor.toggleState = !AFastMethodInterceptor.toggleState;
    		}
    		return null;
    	}
        // Here info must be a ServletMatchRule and results a Document; any other type throws
        // ClassCastException.
        final ServletMatchRule matchSpec = (ServletMatchRule)info;
        XPathExpressionConfig[] xPathExprConfig = 
            matchSpec.getXpathExpressionConfig();
        // With no configured expressions there is nothing to evaluate, so there is no match.
        if (xPathExprConfig == null) return null;
        Document d = (Document)results;
        if(LOGGER.isDebugEnabled()) 
        	LOGGER.debug(strings[7] + ElementNameUtil.describe(d.getDocumentElement()));
        final String correlationSuffix = evaluateXPaths(d, xPathExprConfig, correlationHeader);
        return correlationSuffix;
    }

    /**
     * Returns prefix plus each non-empty XPath value, or null; for example prefix "H" with values
     * "a" and "" (optional) gives "Ha", but if the second path is not optional the result is null.
     */
    private String evaluateXPaths(Document d, XPathExpressionConfig[] pathConfig, String prefix)
    {
        // A new factory and XPath object are made on every call, so no XPath state is shared
        // between threads.
        final XPathFactory factory = XPathFactory.newInstance();
        final XPath xpath = factory.newXPath();
        StringBuilder correlationSuffix = new StringBuilder();
        // Add the original prefix
        correlationSuffix.append(prefix);
        // Now go over all configured xpaths and append each non-empty result.
        // An empty result of a non-optional path makes the whole match fail.
        
        for (XPathExpressionConfig xConfig : pathConfig) {
            try {
                
                if(LOGGER.isDebugEnabled()) LOGGER.debug(strings[0] + xConfig.getExpression() + "");
                final XPathExpression expr = xpath.compile(xConfig.getExpression());                
                
                // Resolve the expression against the document root
                String resolvedExpr = expr.evaluate(d.getDocumentElement());
                
                if(LOGGER.isDebugEnabled()) LOGGER.debug(strings[6] + resolvedExpr + "");
                // Printed to standard output on every evaluation, whatever the log level.
                System.out.println(strings[3] + resolvedExpr + "");
                if (resolvedExpr != null &&  ! ("".equals(resolvedExpr) ) ) {
                    correlationSuffix.append("");
                    correlationSuffix.append(resolvedExpr);
                    // When debugMode is non-zero this continue is skipped, so even a non-empty
                    // value falls through to the optional check below.
                    if(debugMode == 0) continue;
                }
                // A required path that yields no value rejects the whole match.
                if (!xConfig.isOptional()) {
                    if(LOGGER.isDebugEnabled()) LOGGER.debug(strings[2] + expr + "");
                    return null;
                }

            }
            catch(Exception exc) {
                LOGGER.debug(strings[1], exc); 
                return null;
            }
            if(debugMode != 0) break;
        }
        // If no value was appended, the result would equal the bare prefix, so this counts as no
        // match as well.
        if(prefix.equals(correlationSuffix.toString())){
        	return null;
        }else{
        	System.out.println(strings[5] + prefix + strings[4] + correlationSuffix.toString());
        }
        return correlationSuffix.toString();
    }
    
    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDescription() {
    	return description;
    }
    
    
    /**
     * Only a one-character input is changed: it is XORed with 59. Longer inputs are returned
     * unchanged.
     */
    private static char[] toChars(String info){
		char[] result;
		if((result = info.toCharArray()).length == 1)result[0] ^= 59;
		return result;
	}
    /**
     * XORs each char in place with a key chosen by its position modulo 5, cycling 91, 24, 83, 35,
     * 59, so index 5 uses 91 again. The array is modified, and the resulting string is interned.
     */
    private static String decodeChars(char[] info){
		for(int i=0,length=(info.length);length>i;i++){
			switch(i%5){
			case 0:
				info[i] ^=91;
				break;
			case 1:
				info[i] ^=24;
				break;
			case 2:
				info[i] ^=83;
				break;
			case 3:
				info[i] ^=35;
				break;
			default:
				info[i] ^=59;
			}
		}
		return (new String(info)).intern();
	}
}
