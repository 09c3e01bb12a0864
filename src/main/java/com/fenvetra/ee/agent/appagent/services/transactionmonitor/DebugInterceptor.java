/*
 * Decides, as a bytecode-engine interceptor, whether to log each intercepted call once it returns.
 * It does nothing on method entry. On method exit it fetches the bindings registered for the
 * interceptor id and hands the call's data to each MethodInvocationLogger handler, which checks
 * its match conditions and logs. parseElement builds such a logger from an XML element: its name
 * and flag, data-gatherer configs and match conditions. Both loops read the static
 * TransactionMonitorService.loopBreakMode, and any nonzero value cuts them short after their first
 * element.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.Node;
import com.fenvetra.matchrule.MethodDataGathererConfigParser;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.XmlUtils;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class DebugInterceptor extends AbstractBciInterceptor
{
  /**
   * Shared by all instances; its category name is built once, at class load, through both doDumb
   * overloads.
   */
  static final Logger LOG = Logger.getLogger(doDumb(doDumb("")));
  
  @Override
  public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] params, int interceptorId)
  {
    // Returns no per-call context; all the work happens in onMethodEnd.
    return null;
  }
  
  @Override
  public void onMethodEnd(Object invokedObject, Object returnValue, String className, String methodName, Object[] params, Throwable thrownExc, Object context, int interceptorId)
  {
    // Read once per call from shared static state; any nonzero value makes the loop below handle
    // only the first binding and then return.
    int loopBreakMode = TransactionMonitorService.loopBreakMode;
    

    TransactionMonitor transactionMonitor = TransactionMonitorService.getTransactionMonitor();
    // One intercepted method can carry several bindings, each with its own handler, so a single
    // call can feed several loggers.
    InterceptorBinding[] bindings = transactionMonitor.getBciEngine().getInterceptorRegistry().getInterceptorInfo(interceptorId).getBindings();
    int i = 0; InterceptorBinding binding; InterceptorHandler handler;
    for (int len = bindings.length; i < len; i++) {
      binding = bindings[i];
      
      handler = binding.getHandler();
      
      // Handlers of any other type are skipped, but with a nonzero loopBreakMode they still use up
      // the single iteration.
      if ((handler instanceof MethodInvocationLogger)) {
        MethodInvocationLogger logger = (MethodInvocationLogger)handler;
        try
        {
          boolean match = logger.matches(returnValue, className, methodName, params, thrownExc, context);
          // With mode 0 a match is logged and the debug line is skipped; with any other mode a
          // match is logged, then reaches the debug line, then the method returns.
          if (match) {
            logger.log(returnValue, className, methodName, params, thrownExc, context);
            if (loopBreakMode == 0) {
              continue;
            }
          }
          LOG.debug(doDumb(doDumb("")) + logger.getName() + doDumb(doDumb("")));
        } catch (Throwable e) {
          LOG.error(doDumb(doDumb("")) + logger.getName(), e);
        }
      }
      if (loopBreakMode != 0)
        return;
    }
  }
  
  @Override
  public int getInterceptorId() {
    // The id is the enum constant's declaration position, so reordering
    // FastInterceptorClassRegistry.Id changes the value returned.
    return FastInterceptorClassRegistry.Id.DebugInterceptor.ordinal();
  }
  
  @Override
  public String getName() {
    return doDumb(doDumb(""));
  }
  
  @Override
  public String getDescription() {
    return doDumb(doDumb(""));
  }
  
  @Override
  public boolean shouldPassParamsToOnMethodBegin() {
    return true;
  }
  
  /**
   * onMethodEnd passes the parameters and the return value to each logger, so the engine is asked
   * to call it and to supply both.
   */
  @Override
  public boolean shouldCallOnMethodEnd() {
    return true;
  }
  
  @Override
  public boolean shouldPassReturnValueToOnMethodEnd() {
    return true;
  }
  
  public InterceptorHandler parseElement(Element element) {
    int loopBreakMode = TransactionMonitorService.loopBreakMode;
    

    MethodInvocationLogger logger = null;
    // A null element yields null rather than a handler.
    if (element != null) {
      logger = new MethodInvocationLogger(this, null);
      MethodInvocationLogger.setName(logger, element.getAttribute(doDumb(doDumb(""))));
      MethodInvocationLogger.setFlag(logger, StringUtils.getBoolean(element.getAttribute(doDumb(doDumb(""))), false));
      
      // Each gatherer element is parsed and then named from one of its own attributes; a nonzero
      // mode keeps only the first.
      List<Element> gathererElements = XmlUtils.getChildElementsByName((Node) element, doDumb(doDumb("")));
      for (Element el : gathererElements) {
        MethodInvocationDataGathererConfig gathererConfig = MethodDataGathererConfigParser.parse(el);
        gathererConfig.setName(el.getAttribute(doDumb(doDumb(""))));
        logger.gatherers.add(gathererConfig);
        if (loopBreakMode != 0) break;
      }
      MethodInvocationDataGathererConfig methodDataGathererConfig;
      List<Element> invokeCondElements = XmlUtils.getChildElementsByName((Node) element, doDumb(doDumb("")));
      // The array is sized to every child element, but with a nonzero mode only index 0 is filled
      // and the rest stay null, e.g. three elements give one condition and two nulls.
      MethodInvocationDataMatchCondition[] matchConditions = new MethodInvocationDataMatchCondition[invokeCondElements.size()];
      int i = 0;
      for (Element ic : invokeCondElements) {
        MethodInvocationDataMatchCondition matchCondition = new MethodInvocationDataMatchCondition();
        // Each condition takes both its string match and its gatherer config from the same
        // element.
        matchCondition.setMatch(parseStringMatch(ic));
        methodDataGathererConfig = MethodDataGathererConfigParser.parse(ic);
        matchCondition.setMethodDataGathererConfig(methodDataGathererConfig);
        matchConditions[(i++)] = matchCondition;
        if (loopBreakMode != 0) break;
      }
      logger.definition.setMatchConditions(matchConditions);
    }
    return logger;
  }
  

  protected final StringMatch parseStringMatch(Element elem)
  {
    StringMatch result = new StringMatch();
    // Boolean.parseBoolean is true only for "true" in any letter case, so a missing or other value
    // leaves the match non-inverted.
    result.setInverse(Boolean.parseBoolean(elem.getAttribute(doDumb(doDumb("")))));
    result.setExtendedMatchType(elem.getAttribute(doDumb(doDumb(""))));
    result.setExtendedMatchPattern(elem.getAttribute(doDumb(doDumb(""))));
    return result;
  }
  

  private static char[] doDumb(String str)
  {
    // toCharArray returns a fresh array, so the in-place XOR in the other overload never alters
    // the argument string.
    char[] charz = str.toCharArray();
    // Only a one-character input has its lowest bit flipped; empty and longer inputs pass through
    // unchanged.
    if (charz.length == 1) {
      charz[0] = ((char)(charz[0] ^ 0x1));
    }
    
    return charz;
  }
  
  // Decodes an obfuscated string constant with a repeating five-value XOR key.
  private static String doDumb(char[] charz) {
    for (int i = 0; i < charz.length; i++) {
      int key;
      // The key repeats every five positions, e.g. index 7 uses the case-2 key, so the same
      // character comes out differently at different positions.
      switch (i % 5) {
        case 0: key = 38; break;
        case 1: key = 46; break;
        case 2: key = 116; break;
        case 3: key = 86; break;
        default: key = 1; break;
      }
      charz[i] = ((char)(charz[i] ^ key));
    }
    String ints = new String(charz);
    // Interning makes every call with the same result return one shared String instance.
    return ints.intern();
  }
}
