/*
 * Called by instrumented code: it records the target object with the object monitor's instance
 * tracker under the method id, and fires a match notification when the class name equals a fixed
 * value. The name, description, matched value and id are all set once in the static block.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.MemoryMonitorState;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitorService2;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.AbstractMemoryInterceptor;

public class ObjectInstanceCountInterceptor extends AbstractMemoryInterceptor {
  private static final String description;
  private static final String name;
  private static final String matchedValue;
  private static final int interceptorId;

  static {
    matchedValue = "".intern();

    description = "".intern();
    name = "".intern();
    // The id is an enum ordinal, so it follows the declaration order of
    // FastInterceptorClassRegistry.Id and changes if that enum is reordered.
    interceptorId = FastInterceptorClassRegistry.Id.ClassInstanceCreationInterceptor.ordinal();
  }

  @Override
  protected Object onInvoke(Object target, String midString, String className, Object[] methodArgs, int mid){
    // Skips tracking when the helper's disabled flag is set or memory monitoring is off; every
    // path returns null.
    if(InstanceCountHelper.disabled || !MemoryMonitorState.isEnabled())return null;


      ObjectMonitorService2.getObjectMonitor().getInstanceTracker().trackInstance(target, mid);
      if(matchedValue.equals(className)){
        notifyMatch();
      }


    return null;
  }

  @Override
  public int getInterceptorId() {
    return interceptorId;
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
