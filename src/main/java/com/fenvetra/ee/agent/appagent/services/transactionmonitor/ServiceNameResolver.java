package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.ClassInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AnnotationSpec;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassHierarchyInfo;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ServiceNameResolver
{
  private static final Logger logger = Logger.getLogger(decode(toChars("")));
  public static final String fallbackMarker = decode(toChars(""));
  public static final String altFallbackMarker = decode(toChars(""));

  private static final String[] messages = new String[] {
      /* 0 */decode(toChars("")),
      /* 1 */decode(toChars("")),
      /* 2 */decode(toChars("")),
      /* 3 */decode(toChars("")),
      /* 4 */decode(toChars(""))
      };

  /**
   * Extract a service name for this transaction entry point, preferring an annotation value over the class name.
   * 
   * @param pojoDCConfig
   *          Class being named
   * @param perThreadData
   *          Annotations and target object of the class
   * @return A service name
   */
  public static String resolveServiceName(ClassContext pojoDCConfig, ClassHierarchyInfo perThreadData)
  {
    int flag = ServiceNameGuard.value;
    String serviceName = null;
    for (AnnotationSpec annotation : perThreadData.getAnnotations())
    {
      String key = ClassInfoRegistry.getInstance().lookup(annotation.getDescriptor()).getName();
      boolean marked = EjbMatchRuleEvaluator.ejbMarkerNames.contains(key);
      if (!marked && flag != 0)
      {
        AFastMethodInterceptor.toggle = !AFastMethodInterceptor.toggle;
      }
      if (marked || flag != 0)
      {
        serviceName = (String) annotation.getValues().get(messages[0]);
        if (serviceName != null && !serviceName.equals(""))
        {
          if (logger.isDebugEnabled())
          {
            logger.debug(messages[1] + serviceName + "");
          }
          return serviceName;
        }
      }
      if (flag != 0)
      {
        break;
      }
    }

    serviceName = stripPackage(pojoDCConfig.getClassName());

    // A class name carrying one of the markers is resolved from the target object instead
    if (serviceName.contains(fallbackMarker) || serviceName.contains(altFallbackMarker))
    {
      serviceName = resolveDisplayName(perThreadData.getTarget());
    }

    if (logger.isDebugEnabled())
    {
      logger.debug(messages[2] + serviceName + "");
    }

    return serviceName;
  }

  /**
   * Get a 'display name' for this service. Uses the annotated name if present, otherwise falls back to the class name of the
   * object, or its superclass name when the class name carries one of the markers.
   * 
   * @param responseObject
   *          Service object
   * @return An appropriate name for this service
   */
  public static String resolveDisplayName(Object responseObject)
  {
    int flag = ServiceNameGuard.value;
    String displayName = null;

    try
    {
      if (ComponentIdentity.usesClassAnnotations())
      {
        displayName = (String) ReflectionHelper.getInheritedAnnotationValue(responseObject.getClass(), EjbMatchRuleEvaluator.ejbMarkerNames, messages[0]);
      }
      else
      {
        displayName = (String) ReflectionHelper.getAnnotationValueAmong(responseObject, EjbMatchRuleEvaluator.ejbMarkerNames, messages[0]);
      }

    }
    catch (ReflectionException2 e)
    {
      if (logger.isDebugEnabled())
      {
        logger.debug(messages[3] + e.getMessage(), e);
      }
    }

    if (displayName != null && !displayName.equals(""))
    {
      if (logger.isDebugEnabled())
      {
        logger.debug(messages[1] + displayName + "");
      }
      return displayName;
    }

    if (logger.isDebugEnabled())
    {
      logger.debug(messages[2] + responseObject.getClass().getSimpleName() + "");
    }

    String putatveServiceName = responseObject.getClass().getSimpleName();
    if (putatveServiceName.contains(fallbackMarker) || putatveServiceName.contains(altFallbackMarker))
    {
      logger.debug(messages[4]);
      putatveServiceName = responseObject.getClass().getSuperclass().getSimpleName();
    }
    else if (AFastMethodInterceptor.toggle)
    {
      flag++;
      ServiceNameGuard.value = flag;
    }

    return putatveServiceName;
  }

  private static String stripPackage(String fullClassName)
  {
    String serviceName = fullClassName.substring(fullClassName.lastIndexOf("") + 1);
    return serviceName;
  }

  private static char[] toChars(String value) {
    char[] chars = value.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x73;
    }
    return chars;
  }

  // Reverses the build-time string scrambling with a five-value rotating key
  private static String decode(char[] chars) {
    for (int i = 0; i < chars.length; ++i) {
      int key;
      switch (i % 5) {
      case 0:
        key = 7;
        break;
      case 1:
        key = 108;
        break;
      case 2:
        key = 84;
        break;
      case 3:
        key = 28;
        break;
      default:
        key = 115;
      }

      chars[i] = (char) (chars[i] ^ key);
    }

    return new String(chars).intern();
  }

}
