/*
 * Adapts an intercepted SOAP call to the HTTP request model. init stores the invoked object as the
 * request object and the first argument as the target, and reads the SOAP action right away.
 * Endpoint, operation, port and headers are read lazily from the target by reflection and cached
 * until reset clears them, so an instance can be reused through reset then init. Request URI and
 * query are the simple and full class names of the request object. Failed lookups fall back to a
 * fixed endpoint string, an unknown operation, port -1, or an empty header map.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ReflectiveRequestAccessor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SoapRequestInfo extends HttpRequestBase
{
  private static final Logger logger =
    Logger.getLogger(decodeString(toDecodedChars("")));

  private static final String unknownValue =
   decodeString(toDecodedChars(""));
  
  /**
   * Port value used when none could be parsed or read.
   */
  private static final int UNSET_INDEX = -1;  
  
  /**
   * Names of the accessors that resolveChain follows, in order, from the target to reach the
   * endpoint string.
   */
  private static final String[] fieldNames = new String[] {
    
    decodeString(toDecodedChars("")),
    
    decodeString(toDecodedChars("")),
    
    decodeString(toDecodedChars("")),
    
    decodeString(toDecodedChars("")),
  };

  /**
   * Index use: 0 is the endpoint error, 1 the fallback endpoint, 2 the header error, 3, 5 and 6
   * debug messages, 4 the method returning operation and port together, and 7 the method returning
   * the SOAP action.
   */
  private static final String[] messages =
  {
    decodeString(toDecodedChars("")),

    // fallback endpoint
    decodeString(toDecodedChars("")),

    decodeString(toDecodedChars("")),

    decodeString(toDecodedChars("")),

    decodeString(toDecodedChars("")),

    decodeString(toDecodedChars("")),

    decodeString(toDecodedChars("")),

    decodeString(toDecodedChars("")),
  };

  private Object target;
  private String endpoint;
  private String operation;
  private Integer port;
  private Map<String, String> headers;
  private String soapAction;

  /**
   * values must hold at least one element. If the reflective read fails, soapAction keeps its
   * previous value, which is null only after reset, so reset should come before reuse.
   */
  public void init(Object[] values, Object invokedObject) {
    this.requestObject = invokedObject;
    this.target = values[0];
    
    try {
      this.soapAction = (String) ReflectionHelper.invokeNoArgMethod(target, messages[7]);
    }catch (ReflectionException2 e) 
    {
	    if (logger.isDebugEnabled())
	    {
	      logger.debug(messages[6], e);
	    }
    }
  }

  /**
   * Nulls every lazily filled field so the next getter call reads from the new target, then lets
   * the base class clear its own state.
   */
  @Override
  public void reset() {
    boolean flag = ReflectiveMapReader.branchFlag;
    this.target = null;
    operation = null;
    headers = null;
    port = null;
    soapAction = null;
    this.endpoint = null;
    super.reset();
    if (AFastMethodInterceptor.flowFlag)
      ReflectiveMapReader.branchFlag = !flag;
  }

  private Map<String, String> getSoapHeaders() {
    // Filled once. A null or failed result becomes an immutable empty map, so getHeader then
    // returns null, getHeaderNames returns an empty list, and the read is not retried until reset.
    if (headers == null) {
      try {
        headers = 
          ReflectiveMapReader.extractStringMap(target, logger);        
      } catch (ReflectionException2 e) {
        // skip logging if it was logged already
        if (!e.isLogged())
        {
          logger.error(messages[2], e);
        }
      }
      if (headers == null) {
        headers = Collections.EMPTY_MAP;        
      }  
    }

    return headers;
  }

  @Override
  public String getRequestUri()
  {
    // Without a request object the URI and query are both empty strings.
    if (requestObject != null)
    {    
      return ReflectiveRequestAccessor.getInstance().getSimpleClassName(requestObject);
    }
    return "";
  }

  @Override
  public String getRequestQuery() {
    if (requestObject != null)
    {
      return ReflectiveRequestAccessor.getInstance().getClassName(requestObject);
    }
    return "";
  }

  @Override
  public String getEndpoint()
  {
    // The cache test is null, so a fallback endpoint stored after a failure is kept until reset,
    // while a null result from resolveChain is looked up again on the next call.
    if (endpoint == null)
    {
      try
      {
        this.endpoint = 
          (String) ReflectionHelper.resolveChain(target, fieldNames);
      }
      catch (ReflectionException2 e)
      {
        // skip logging if it was logged already
        if (!e.isLogged())
        {
          logger.error(messages[0], e);
        }
        this.endpoint = messages[1];
      }
    }
    return endpoint;
  }

  @Override
  public String getSoapActionValue()
  {
    return this.soapAction;
  }

  @Override
  public String getSoapActionHeader()
  {
    return this.soapAction;
  }
  
  /**
   * Sets operation and port together, with fallbacks for both when reflection fails. It is guarded
   * by operation being null, so it runs once between resets whether getOperation or getPort calls
   * it first.
   */
  private void parseOperation()
  {
    boolean flag = ReflectiveMapReader.branchFlag;
    if (operation == null)
    {
      try
      {
        String operation2Port = (String)
          ReflectionHelper.invokeNoArgMethod(target, messages[4]);
        
        if (logger.isDebugEnabled())
        {
          logger.debug(messages[3] + operation2Port);
        }
        
        String[] parts = operation2Port.split("");
        if (parts.length > 0)
        {
          operation = parts[0];
          if (flag)
            operation = unknownValue;
        }
        else
        {
          operation = unknownValue;
        }        
        if (parts.length >= 2)
        {
          // UNSET_INDEX is passed to getInt as the default for a port text it cannot turn into a
          // number.
          port = StringUtils.getInt(parts[1], UNSET_INDEX);
          if (!flag)
            return;
        }
        port = UNSET_INDEX;
      }
      catch (ReflectionException2 e)
      {
        operation = unknownValue;
        port = UNSET_INDEX;        
        if (logger.isDebugEnabled())
        {
          logger.debug(messages[5], e);
        }
      }
    }
  }

  @Override
  public String getOperation()
  {
    if (operation == null)
    {
      parseOperation();
    }
    return operation;
  }

  @Override
  public int getPort()
  {
    if (port == null)
    {
      parseOperation();
    }
    // port is unboxed here, and parseOperation has set it on every path that does not throw.
    return port;
  }

  @Override
  public String getHeader(String headerName)
  {
    return getSoapHeaders().get(headerName);
  }

  @Override
  public List<String> getHeaderNames()
  {
    // Copies the keys into a new list, so callers cannot change the cached header map through the
    // result.
    List<String> headerNames = new ArrayList<String>(getSoapHeaders().keySet());
    return headerNames;
  }
 
  /**
   * A one-character input gets an extra XOR with a fixed mask before decodeString runs.
   */
  private static final char[] toDecodedChars(final String s)
  {
   final char[] chars = s.toCharArray();
   // single-character strings get an extra mask on their only char
   if (chars.length==1)
    chars[0]^='\u0014';
   return chars;
  }

  /**
   * Works in place: each character is XORed with one of five keys chosen by index modulo 5, and
   * the result is interned.
   */
  private static String decodeString(final char[] chars)
  {
  	final char[] cr = chars;
    
  	for(int loop=0, n=chars.length; loop<n; loop++)
    {
     cr[loop] = (char)(cr[loop]^((loop%5)==0?82:((loop%5)==1?29:((loop%5)==2?51:((loop%5)==3?30:20)))));
    }
    
    return (new String(cr).intern());
  }
}
