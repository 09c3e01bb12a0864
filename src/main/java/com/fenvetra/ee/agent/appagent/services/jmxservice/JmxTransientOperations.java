package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.ServerRegistry;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.AppServerEntry;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.AppServerNaming;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere.AgentConfig;
import com.fenvetra.ee.agent.commonservices.TransientEventListener;
import com.fenvetra.ee.agent.commonservices.TransientOperationService;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.reflect.ReflectUtil;
import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.controller.api.dto.jmx.Domains;
import com.fenvetra.ee.controller.api.dto.jmx.MBean;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanAttribute;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanExecuteOperation;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanOperation;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanOperationParameter;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanOperationResult;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanSetAttribute;
import com.fenvetra.ee.controller.api.dto.jmx.QueryExpression;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationParameters;
import com.fenvetra.ee.controller.api.dto.transientoperations.ITransientOperationResult;
import com.fenvetra.ee.events.OperationContext;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.management.Attribute;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.loading.ClassLoaderRepository;

public class JmxTransientOperations implements TransientOperationService
{
  private static final Logger logger;
  private String sessionId = null;
  public static int DEFAULT_MAX_BEANS = 1000;
  public static volatile int maxBeans = DEFAULT_MAX_BEANS;
  public static int DEFAULT_MAX_ATTRIBUTES = 500;
  public static volatile int maxAttributes = DEFAULT_MAX_ATTRIBUTES;
  private static final String[] emptyStringArray = new String[0];
  private static final Object[] emptyObjectArray = new Object[0];

  public static final String agentDomain;

  public static final String serverType;
  public static final String secondaryDomain;
  private ObjectName primaryObjectName;
  private ObjectName secondaryObjectName;
  private QueryContext queryContext;
  private ServerRegistry serverRegistry;
  private AgentConfig websphereHandler = null;
  private final Scheduler scheduler;
  public static int syncFlag;
  private static final String[] lookupStrings;

  private volatile Map<String, Set<MBeanServer>> domainServers;

  public static volatile List<AppServerEntry> beanFilters = Collections.emptyList();

  public JmxTransientOperations(Scheduler paramScheduler) {
    this.scheduler = paramScheduler;
  }

  public TransientOperationConstants.SESSION_TYPE getSessionType()
  {
    return TransientOperationConstants.SESSION_TYPE.JMX;
  }

  public Set<TransientEventData> getEventData(Set<OperationContext> paramSet)
  {
    return null;
  }

  public TransientEventData executeOperation(OperationContext paramOperationContext)
  {
    int i = syncFlag;
    try
    {
      if (logger.isDebugEnabled())
      {
        StringBuilder localStringBuilder = new StringBuilder();
        localStringBuilder.append(lookupStrings[48]).append(paramOperationContext.getOperation())
          .append(lookupStrings[47]).append(paramOperationContext.getSessionType())
          .append(lookupStrings[50]).append(paramOperationContext.getSessionId()).append(lookupStrings[23])
          .append(lookupStrings[53]).append(paramOperationContext.getOpId())
          .append(lookupStrings[49]);
        if (paramOperationContext.getNvpList() != null)
        {
          for (int j = 0; j < paramOperationContext.getNvpList().length; j++)
          {
            if (j > 0) {
              localStringBuilder.append(lookupStrings[46]);
            }
            ITransientOperationParameters localITransientOperationParameters = paramOperationContext.getNvpList()[j];
            describe:
            {
              if (localITransientOperationParameters instanceof MBeanQuery)
              {
                MBeanQuery localMBeanQuery = (MBeanQuery)localITransientOperationParameters;
                localStringBuilder.append(lookupStrings[45])
                  .append(localMBeanQuery)
                  .append("");
                if (i == 0) {
                  break describe;
                }
              }

              if (localITransientOperationParameters instanceof MBeanSetAttribute)
              {
                MBeanSetAttribute localMBeanSetAttribute = (MBeanSetAttribute)localITransientOperationParameters;
                localStringBuilder.append(lookupStrings[52])
                  .append(localMBeanSetAttribute)
                  .append("");
                if (i == 0) {
                  break describe;
                }
              }

              if (localITransientOperationParameters instanceof MBeanExecuteOperation)
              {
                MBeanExecuteOperation localMBeanExecuteOperation = (MBeanExecuteOperation)localITransientOperationParameters;
                localStringBuilder.append(lookupStrings[55])
                  .append(localMBeanExecuteOperation)
                  .append("");
              }
            }
            if (i != 0) {
              break;
            }
          }
        }
        localStringBuilder.append(lookupStrings[44]);
        logger.debug(localStringBuilder.toString());
      }

      TransientOperationConstants.OPERATIONS localOPERATIONS = (TransientOperationConstants.OPERATIONS)EnumUtils.parseEnum(TransientOperationConstants.OPERATIONS.class, paramOperationContext.getOperation());

      switch (localOPERATIONS)
      {
      case GET_DOMAINS:
      {
        this.domainServers = getDomainServers();

        Domains localDomains = new Domains();
        localDomains.setDomains(this.domainServers.keySet().toArray(new String[this.domainServers.keySet().size()]));
        TransientEventData localOperationContext5 = new TransientEventData();
        localOperationContext5.setOperation(paramOperationContext.getOperation());
        localOperationContext5.setOpId(paramOperationContext.getOpId());
        localOperationContext5.setSessionId(paramOperationContext.getSessionId());
        localOperationContext5.setSessionType(paramOperationContext.getSessionType());
        localOperationContext5.setData(new ITransientOperationResult[] { localDomains });

        return localOperationContext5;
      }
      case QUERY_MBEANS:
      {
        ITransientOperationParameters[] arrayOfITransientOperationParameters = paramOperationContext.getNvpList();

        MBean[] localObject = null;

        if ((null != arrayOfITransientOperationParameters) && (arrayOfITransientOperationParameters.length > 0))
        {
          MBeanQuery localObject2 = (MBeanQuery)arrayOfITransientOperationParameters[0];
          if (agentDomain.equalsIgnoreCase(localObject2.getDomain()))
          {
            if (serverType.equals(JmxService.nameFilter))
            {
              if (null == this.websphereHandler) {
                this.websphereHandler = new AgentConfig(new LoggerAdapter(logger));
              }
              localObject = this.websphereHandler.queryMBeans(localObject2);
            }
            else
            {
              localObject = queryMBeansFromServers(localObject2);
            }
          } else if (secondaryDomain.equalsIgnoreCase(localObject2.getDomain()))
          {
            localObject = queryBeans(paramOperationContext, true);
          } else {
            localObject = queryBeans(paramOperationContext, false);
          }
        }

        TransientEventData localOperationContext2 = new TransientEventData();
        localOperationContext2.setOperation(paramOperationContext.getOperation());
        localOperationContext2.setOpId(paramOperationContext.getOpId());
        localOperationContext2.setSessionId(paramOperationContext.getSessionId());
        localOperationContext2.setSessionType(paramOperationContext.getSessionType());

        localOperationContext2.setData((localObject == null) ? new MBean[0] : localObject);

        return localOperationContext2;
      }
      case SET_ATTRIBUTE:
      {
        ITransientOperationParameters[] arrayOfITransientOperationParameters1 = paramOperationContext.getNvpList();

        MBeanOperationResult[] localOperationContext3 = new MBeanOperationResult[1];

        if ((null != arrayOfITransientOperationParameters1) && (arrayOfITransientOperationParameters1.length > 0))
        {
          MBeanSetAttribute localObject1 = (MBeanSetAttribute)arrayOfITransientOperationParameters1[0];
          ObjectName localObject2 = new ObjectName(localObject1.getObjectName());

          if (!agentDomain.equalsIgnoreCase(localObject2.getDomain())) {
            localOperationContext3[0] = setAttribute(localObject1);
          }
        }
        TransientEventData localOperationContext4 = new TransientEventData();
        localOperationContext4.setOperation(paramOperationContext.getOperation());
        localOperationContext4.setOpId(paramOperationContext.getOpId());
        localOperationContext4.setSessionId(paramOperationContext.getSessionId());
        localOperationContext4.setSessionType(paramOperationContext.getSessionType());
        localOperationContext4.setData(localOperationContext3);

        return localOperationContext4;
      }
      case INVOKE_OPERATION:
      {
        ITransientOperationParameters[] arrayOfITransientOperationParameters2 = paramOperationContext.getNvpList();

        MBeanOperationResult[] localOperationContext1 = new MBeanOperationResult[1];

        if ((null != arrayOfITransientOperationParameters2) && (arrayOfITransientOperationParameters2.length > 0))
        {
          MBeanExecuteOperation localObject = (MBeanExecuteOperation)arrayOfITransientOperationParameters2[0];
          ObjectName localObject2 = new ObjectName(localObject.getObjectName());

          if (!agentDomain.equalsIgnoreCase(localObject2.getDomain())) {
            localOperationContext1[0] = invokeOperation(localObject);
          }
        }
        TransientEventData localOperationContext4 = new TransientEventData();
        localOperationContext4.setOperation(paramOperationContext.getOperation());
        localOperationContext4.setOpId(paramOperationContext.getOpId());
        localOperationContext4.setSessionId(paramOperationContext.getSessionId());
        localOperationContext4.setSessionType(paramOperationContext.getSessionType());
        localOperationContext4.setData(localOperationContext1);

        return localOperationContext4;
      }
      default:
        return null;
      }
    }
    catch (Throwable localThrowable1) {
      StringBuilder localStringBuilder = new StringBuilder();
      localStringBuilder.append(lookupStrings[54]).append(paramOperationContext.getOperation())
        .append(lookupStrings[47]).append(paramOperationContext.getSessionType())
        .append(lookupStrings[50]).append(paramOperationContext.getSessionId())
        .append(lookupStrings[56]).append(paramOperationContext.getOpId())
        .append(lookupStrings[51]);
      String str = localStringBuilder.toString();
      logger.error(str, localThrowable1);

      TransientEventData localOperationContext6 = new TransientEventData();
      localOperationContext6.setOperation(paramOperationContext.getOperation());
      localOperationContext6.setOpId(paramOperationContext.getOpId());
      localOperationContext6.setSessionId(paramOperationContext.getSessionId());
      localOperationContext6.setSessionType(paramOperationContext.getSessionType());
      localOperationContext6.setData(new MBean[0]);
      localOperationContext6.setExceptionMessage(str + localThrowable1.getMessage());

      return localOperationContext6;
    }
  }

  private MBeanOperationResult invokeOperation(MBeanExecuteOperation paramMBeanExecuteOperation)
  {
    MBeanManager localMBeanManager = new MBeanManager(this, paramMBeanExecuteOperation);
    ScheduledTask localFuture = this.scheduler.schedule(localMBeanManager, 0L, AgentTimeUnit.SECONDS);
    MBeanOperationResult localMBeanOperationResult;
    try {
      localMBeanOperationResult = (MBeanOperationResult)localFuture.get(10000L);
    }
    catch (TimeoutException localTimeoutException)
    {
      localMBeanOperationResult = new MBeanOperationResult(true, lookupStrings[27] + paramMBeanExecuteOperation + lookupStrings[25] + localTimeoutException.getMessage());

      logger.error(lookupStrings[27] + paramMBeanExecuteOperation + lookupStrings[24], localTimeoutException);
    }
    catch (Throwable localThrowable)
    {
      localMBeanOperationResult = new MBeanOperationResult(true, lookupStrings[27] + paramMBeanExecuteOperation + lookupStrings[26] + localThrowable.getMessage());

      logger.error(lookupStrings[27] + paramMBeanExecuteOperation + lookupStrings[26], localThrowable);
    }

    return localMBeanOperationResult;
  }

  private MBeanOperationResult setAttribute(MBeanSetAttribute paramMBeanSetAttribute) {
    int i = syncFlag;
    MBeanOperationResult localMBeanOperationResult;
    try {
      ObjectName localObjectName = new ObjectName(paramMBeanSetAttribute.getObjectName());

      for (MBeanServer localMBeanServer : getServersForDomain(localObjectName.getDomain()))
      {
        Object localObject = AppServerNaming.convertValue(paramMBeanSetAttribute.getAttributeName(), paramMBeanSetAttribute.getValue(), localObjectName, localMBeanServer);

        localMBeanServer.setAttribute(localObjectName, new Attribute(paramMBeanSetAttribute.getAttributeName(), localObject));

        if (i != 0) {
          break;
        }
      }
      return new MBeanOperationResult(false, "");
    }
    catch (Exception localException) {
      localMBeanOperationResult = new MBeanOperationResult(true, localException.getMessage());

      logger.error(lookupStrings[0] + paramMBeanSetAttribute.toString(), localException);
    }
    return localMBeanOperationResult;
  }

  private MBean[] queryBeans(OperationContext paramOperationContext, boolean paramBoolean)
    throws MalformedObjectNameException
  {
    int i = syncFlag;

    ITransientOperationParameters[] arrayOfITransientOperationParameters = paramOperationContext.getNvpList();

    if ((null != arrayOfITransientOperationParameters) && (arrayOfITransientOperationParameters.length > 0))
    {
      QueryExp localQueryExp = null;

      MBeanQuery localMBeanQuery = (MBeanQuery)arrayOfITransientOperationParameters[0];
      QueryExpression[] arrayOfQueryExpression = localMBeanQuery.getQueryExpressions();
      if ((null != arrayOfQueryExpression) && (arrayOfQueryExpression.length > 0))
      {
        if (lookupStrings[14].equals(localMBeanQuery.getQueryLogicalOperator()))
        {
          int k = arrayOfQueryExpression.length;
          localQueryExp = buildQueryExp(arrayOfQueryExpression[0]);
          for (int j = 1; j < k; j++)
          {
            localQueryExp = Query.and(localQueryExp, buildQueryExp(arrayOfQueryExpression[j]));
            if (i != 0) {
              break;
            }
          }
        }
        else if (lookupStrings[22].equals(localMBeanQuery.getQueryLogicalOperator()))
        {
          int k = arrayOfQueryExpression.length;
          localQueryExp = buildQueryExp(arrayOfQueryExpression[0]);
          for (int j = 1; j < k; j++)
          {
            localQueryExp = Query.or(localQueryExp, buildQueryExp(arrayOfQueryExpression[j]));
            if (i != 0) {
              break;
            }
          }
        }
      }
      // Without an MBean pattern only the names of the matching beans are collected.
      boolean namesOnly = false;

      StringBuilder localStringBuilder = new StringBuilder();
      localStringBuilder.append(localMBeanQuery.getDomain()).append("");

      if (!StringUtils.isEmpty(localMBeanQuery.getMbeanPattern()))
      {
        localStringBuilder.append(localMBeanQuery.getMbeanPattern());

        if (i != 0)
        {
          localStringBuilder.append("");
          namesOnly = true;
        }
      }
      else
      {
        localStringBuilder.append("");
        namesOnly = true;
      }

      if ((logger.isDebugEnabled()) && (namesOnly))
      {
        logger.debug(lookupStrings[19]);
      }

      String str = localStringBuilder.toString();
      ObjectName localObjectName = new ObjectName(str);
      Set<MBeanServer> localSet = getServersForDomain(localObjectName.getDomain());
      if (logger.isDebugEnabled())
      {
        StringBuilder localStringBuilder2 = new StringBuilder();
        localStringBuilder2.append(lookupStrings[11]).append(localObjectName.getDomain())
          .append(lookupStrings[17]);
        for (MBeanServer localMBeanServer2 : localSet)
        {
          localStringBuilder2.append(lookupStrings[10]).append(localMBeanServer2).append(lookupStrings[23]);
          if (i != 0) {
            break;
          }
        }
        localStringBuilder2.append(lookupStrings[15]);
        logger.debug(localStringBuilder2.toString());
      }

      List<MBean> localArrayList = new ArrayList<>();
      for (MBeanServer localMBeanServer : localSet)
      {
        serverQuery:
        {
          if (paramBoolean)
          {
            try
            {
              Class localClass = findClass(localMBeanServer, lookupStrings[13]);

              if (localClass != null) {
                Method localMethod = localClass.getMethod(lookupStrings[12], ReflectUtil.OBJECT_PARAMETER_TYPES);
                PendingMBeanRegistration localRegistration = new PendingMBeanRegistration(this, localArrayList, localQueryExp, localMBeanQuery, namesOnly, localObjectName, localMBeanServer);
                if (((Boolean)localMethod.invoke(null, new Object[] { localRegistration })).booleanValue() && (i == 0)) {
                  break;
                }
              }
              break serverQuery;
            }
            catch (NoSuchMethodException localNoSuchMethodException)
            {
              logger.error(lookupStrings[18], localNoSuchMethodException);
              break serverQuery;
            }
            catch (IllegalAccessException localIllegalAccessException)
            {
              logger.error(lookupStrings[21], localIllegalAccessException);
              break serverQuery;
            }
            catch (InvocationTargetException localInvocationTargetException)
            {
              logger.error(lookupStrings[16], localInvocationTargetException);
              break serverQuery;
            }
            catch (ClassNotFoundException localClassNotFoundException)
            {
              logger.error(lookupStrings[20], localClassNotFoundException);
              if (i == 0) {
                break serverQuery;
              }
            }
          }
          if (addMatchingBeans(localArrayList, localQueryExp, localMBeanQuery, namesOnly, localObjectName, localMBeanServer) && (i == 0)) {
            break;
          }
        }
        if (i != 0) {
          break;
        }
      }
      return localArrayList.toArray(new MBean[localArrayList.size()]);
    }
    return null;
  }

  private boolean addMatchingBeans(List<MBean> paramList, QueryExp paramQueryExp, MBeanQuery paramMBeanQuery, boolean paramBoolean, ObjectName paramObjectName, MBeanServer paramMBeanServer)
  {
    int i = syncFlag;
    if (logger.isDebugEnabled()) {
      logger.debug(lookupStrings[7] + paramObjectName + "");
    }

    Set<ObjectName> localSet = paramMBeanServer.queryNames(paramObjectName, paramQueryExp);
    if (localSet.size() > 0)
    {
      int j = 0;
      StringBuilder localStringBuilder = new StringBuilder();

      for (ObjectName localObjectName : localSet)
      {
        if (j >= maxBeans) {
          logger.info(lookupStrings[8] + maxBeans + lookupStrings[6]);
          return true;
        }

        if (paramBoolean)
        {
          MBean localMBean = new MBean();
          localMBean.setObjectName(buildBeanKey(localObjectName, localStringBuilder));
          localMBean.setAttributesPresent(false);
          localMBean.setAttributes(new MBeanAttribute[0]);
          paramList.add(localMBean);
          j++;
        }
        if ((!paramBoolean) || (i != 0))
        {
          try
          {
            MBeanInfo localMBeanInfo = paramMBeanServer.getMBeanInfo(localObjectName);
            AppServerEntry localAppServerEntry = null;

            for (AppServerEntry localEntry : beanFilters) {
              if (localEntry.getObjectNameFilter().apply(localObjectName))
              {
                localAppServerEntry = localEntry;
                break;
              }
            }
            MBean localMBean = new MBean();
            localMBean.setObjectName(buildBeanKey(localObjectName, localStringBuilder));

            addAttributes(paramMBeanQuery, paramMBeanServer, localObjectName, localAppServerEntry, localMBean, localMBeanInfo.getAttributes());

            addOperations(localAppServerEntry, localMBean, localMBeanInfo.getOperations());

            paramList.add(localMBean);
            j++;
          }
          catch (InstanceNotFoundException localInstanceNotFoundException)
          {
            if (logger.isDebugEnabled()) {
              logger.debug(lookupStrings[9], localInstanceNotFoundException);
            }
          }
          catch (IntrospectionException localIntrospectionException)
          {
            if (logger.isDebugEnabled()) {
              logger.debug(lookupStrings[9], localIntrospectionException);
            }
          }
          catch (ReflectionException localReflectionException)
          {
            if (logger.isDebugEnabled()) {
              logger.debug(lookupStrings[9], localReflectionException);
            }
          }
        }
        if (i != 0) {
          break;
        }
      }
      if (i == 0) {
        return false;
      }
    }
    if (logger.isDebugEnabled()) {
      logger.debug(lookupStrings[5] + paramObjectName + "");
    }
    return false;
  }

  private void addOperations(AppServerEntry paramAppServerEntry, MBean paramMBean, MBeanOperationInfo[] paramArrayOfMBeanOperationInfo)
  {
    int i = syncFlag;
    if ((paramAppServerEntry != null) && (paramAppServerEntry.isAllOperationsExcluded())) {
      return;
    }
    if ((paramArrayOfMBeanOperationInfo != null) && (paramArrayOfMBeanOperationInfo.length > 0))
    {
      List<MBeanOperation> localArrayList1 = new ArrayList<>(paramArrayOfMBeanOperationInfo.length);

      for (MBeanOperationInfo localMBeanOperationInfo1 : paramArrayOfMBeanOperationInfo)
      {
        if (!isOperationExcluded(paramAppServerEntry, localMBeanOperationInfo1.getName()))
        {
          MBeanOperation localMBeanOperation1 = new MBeanOperation(localMBeanOperationInfo1.getName(), localMBeanOperationInfo1.getDescription());

          localMBeanOperation1.setReturnType(localMBeanOperationInfo1.getReturnType());
          MBeanParameterInfo[] localObject2 = localMBeanOperationInfo1.getSignature();
          if ((localObject2 != null) && (localObject2.length > 0))
          {
            MBeanOperationParameter[] localArrayOfMBeanOperationParameter1 = new MBeanOperationParameter[localObject2.length];
            for (int i1 = 0; i1 < localArrayOfMBeanOperationParameter1.length; i1++) {
              MBeanParameterInfo localMBeanParameterInfo = localObject2[i1];
              localArrayOfMBeanOperationParameter1[i1] = new MBeanOperationParameter(localMBeanParameterInfo.getName(), localMBeanParameterInfo.getDescription(), localMBeanParameterInfo.getType());

              if (i != 0)
              {
                break;
              }
            }
            localMBeanOperation1.setParameters(localArrayOfMBeanOperationParameter1);
          }

          localArrayList1.add(localMBeanOperation1);
        }
        if (i != 0)
        {
          break;
        }
      }

      paramMBean.setOperations(localArrayList1.toArray(new MBeanOperation[localArrayList1.size()]));
    }
  }

  private void addAttributes(MBeanQuery paramMBeanQuery, MBeanServer paramMBeanServer, ObjectName paramObjectName, AppServerEntry paramAppServerEntry, MBean paramMBean, MBeanAttributeInfo[] paramArrayOfMBeanAttributeInfo)
  {
    int i = syncFlag;
    int j = 0;
    if ((paramArrayOfMBeanAttributeInfo != null) && (paramArrayOfMBeanAttributeInfo.length > 0))
    {
      if (logger.isDebugEnabled()) {
        logger.debug(lookupStrings[33] + paramArrayOfMBeanAttributeInfo.length + lookupStrings[30] + paramObjectName + "");
      }

      int k = j + paramArrayOfMBeanAttributeInfo.length;
      attributes:
      {
        // Beans with too many attributes are reported without attribute values.
        if (k > maxAttributes) {
          paramMBean.setAttributesPresent(false);
          paramMBean.setAttributes(new MBeanAttribute[0]);
          if (!logger.isDebugEnabled()) {
            break attributes;
          }
          logger.debug(lookupStrings[37] + k + lookupStrings[32] + maxAttributes + lookupStrings[43] + paramMBean.getObjectName() + "");

          if (i == 0) {
            break attributes;
          }
        }

        Map<String, Object> localObject1 = null;
        int m = 0;
        String[] arrayOfString = paramMBeanQuery.getAttributesToTrend();

        if ((null != arrayOfString) && (arrayOfString.length > 0))
        {
          m = 1;

          if (logger.isTraceEnabled()) {
            StringBuilder localStringBuilder = new StringBuilder();
            localStringBuilder.append(lookupStrings[42]);

            int i2 = arrayOfString.length;
            for (int i5 = 0; i5 < i2; i5++) {
              localStringBuilder.append(arrayOfString[i5]);

              if (i != 0) {
                break;
              }
            }
            localStringBuilder.append("");

            logger.trace(localStringBuilder.toString());
          }
          localObject1 = new HashMap<>(arrayOfString.length);
          int i2 = arrayOfString.length;
          for (int i3 = 0; i3 < i2; i3++) {
            localObject1.put(arrayOfString[i3], null);
            if (i != 0)
            {
              break;
            }
          }
        }
        else if (logger.isTraceEnabled()) {
          logger.trace(lookupStrings[38]);
        }

        List<MBeanAttribute> localArrayList1 = new ArrayList<>(paramArrayOfMBeanAttributeInfo.length);
        for (int i4 = 0; i4 < paramArrayOfMBeanAttributeInfo.length; i4++) {
          MBeanAttributeInfo localObject2 = paramArrayOfMBeanAttributeInfo[i4];
          attribute:
          {
            if ((m == 0) || (localObject1.containsKey(localObject2.getName())) || (i != 0))
            {
              if (!isAttributeExcluded(paramAppServerEntry, localObject2.getName()))
              {
                try
                {
                  Object localObject3 = paramMBeanServer.getAttribute(paramObjectName, localObject2.getName());

                  if (localObject3 != null)
                  {
                    List<MBeanAttribute> localList = new ArrayList<>();
                    AppServerNaming.flattenAttribute(localObject2.getName(), localObject3, localList, localObject2);

                    localArrayList1.addAll(localList);

                    if (logger.isTraceEnabled()) {
                      logger.trace(lookupStrings[34] + localList.size() + lookupStrings[36] + localObject2 + lookupStrings[29] + paramMBean.getObjectName() + "");
                    }
                    if (i == 0)
                    {
                      break attribute;
                    }
                  }

                  if (logger.isDebugEnabled()) {
                    logger.debug(lookupStrings[31] + localObject2.getName() + lookupStrings[41]);
                  }
                  break attribute;
                }
                catch (Exception localException)
                {
                  if (logger.isDebugEnabled()) {
                    logger.debug(lookupStrings[35] + localObject2 + lookupStrings[40] + localException.getMessage());
                  }
                  if (i == 0) {
                    break attribute;
                  }
                }
              }
              if (logger.isDebugEnabled()) {
                logger.debug(lookupStrings[28] + localObject2 + "");
              }
            }
          }
          if (i != 0) {
            break;
          }
        }

        paramMBean.setAttributes(localArrayList1.toArray(new MBeanAttribute[localArrayList1.size()]));
      }
      if (i == 0) {
        return;
      }
    }
    if (logger.isDebugEnabled()) {
      logger.debug(lookupStrings[39] + paramObjectName + "");
    }
  }

  private boolean isAttributeExcluded(AppServerEntry paramAppServerEntry, String paramString)
  {
    if (null != paramAppServerEntry) {
      return (paramAppServerEntry.isAllAttributesExcluded()) || (paramAppServerEntry.getExcludedAttributes().containsKey(paramString));
    }
    return false;
  }

  private boolean isOperationExcluded(AppServerEntry paramAppServerEntry, String paramString)
  {
    if (null != paramAppServerEntry) {
      return (paramAppServerEntry.isAllOperationsExcluded()) || (paramAppServerEntry.getExcludedOperations().containsKey(paramString));
    }
    return false;
  }

  private Set<MBeanServer> getServersForDomain(String paramString)
  {
    if (null == this.domainServers)
    {
      this.domainServers = getDomainServers();
    }

    Set<MBeanServer> localSet = this.domainServers.get(paramString);
    if (null == localSet)
    {
      this.domainServers = getDomainServers();
      localSet = this.domainServers.get(paramString);
    }

    return localSet != null ? localSet : Collections.<MBeanServer>emptySet();
  }

  private MBean[] queryMBeansFromServers(MBeanQuery paramMBeanQuery)
  {
    int i = syncFlag;
    try
    {
      Set<MBeanServer> localObject1 = getServersForDomain(agentDomain);

      if (null == this.primaryObjectName) {
        this.primaryObjectName = new ObjectName(lookupStrings[59]);
      }
      if (null == this.secondaryObjectName) {
        this.secondaryObjectName = new ObjectName(lookupStrings[58]);
      }

      List<MBean> localArrayList = new ArrayList<>();
      for (MBeanServer localMBeanServer : localObject1)
      {
        try {
          Set<ObjectName> localSet1 = localMBeanServer.queryNames(this.primaryObjectName, null);
          Set<ObjectName> localSet2 = localMBeanServer.queryNames(this.secondaryObjectName, null);

          if (localSet1.isEmpty())
          {
            logger.warn(lookupStrings[61] + localMBeanServer + "");

            if (i == 0)
            {
              continue;
            }
          }

          if (localSet2.isEmpty())
          {
            logger.warn(lookupStrings[62] + localMBeanServer + "");

            if (i == 0)
            {
              continue;
            }
          }

          if (logger.isDebugEnabled()) {
            logger.debug(lookupStrings[60] + localMBeanServer + "");
          }
          Class localClass = findClass(localMBeanServer, lookupStrings[13]);

          if (localClass != null)
          {
            Method localMethod = localClass.getMethod(lookupStrings[12], ReflectUtil.OBJECT_PARAMETER_TYPES);

            if (null == this.queryContext)
            {
              this.queryContext = new QueryContext(this, null);
            }
            this.queryContext.server = localMBeanServer;
            this.queryContext.objectName = localSet1.iterator().next();
            this.queryContext.query = paramMBeanQuery;

            MBean[] arrayOfMBean = (MBean[])localMethod.invoke(null, new Object[] { this.queryContext });

            if (null != arrayOfMBean)
              localArrayList.addAll(Arrays.asList(arrayOfMBean));
          }
        }
        catch (Throwable localThrowable)
        {
          logger.error(lookupStrings[57], localThrowable);
        }
        if (i != 0) {
          break;
        }
      }
      return localArrayList.toArray(new MBean[localArrayList.size()]);
    } catch (Throwable localThrowable) {
      throw new RuntimeException(localThrowable);
    }
  }

  private Class findClass(MBeanServer paramMBeanServer, String paramString)
    throws ClassNotFoundException
  {
    Class localObject = null;

    ClassLoaderRepository localClassLoaderRepository = MBeanServerFactory.getClassLoaderRepository(paramMBeanServer);

    if (null != localClassLoaderRepository)
    {
      localObject = localClassLoaderRepository.loadClass(paramString);
      if ((null != localObject) && (logger.isTraceEnabled())) {
        logger.trace(lookupStrings[63] + paramString + lookupStrings[65] + localClassLoaderRepository + "");
      }
    } else if (logger.isDebugEnabled()) {
      logger.debug(lookupStrings[64] + paramMBeanServer + "");
    }

    return localObject;
  }

  private String buildBeanKey(ObjectName paramObjectName, StringBuilder paramStringBuilder)
  {
    paramStringBuilder.setLength(0);
    paramStringBuilder.append(paramObjectName.getDomain()).append("").append(paramObjectName.getKeyPropertyListString());

    return paramStringBuilder.toString();
  }

  private QueryExp buildQueryExp(QueryExpression paramQueryExpression) {
    QueryExp localObject = null;
    String name = paramQueryExpression.getName();
    String value = paramQueryExpression.getVaue();

    if (lookupStrings[3].equals(paramQueryExpression.getQueryExpressionType()))
    {
      localObject = Query.match(Query.attr(name), Query.value(value));
    } else if (lookupStrings[4].equals(paramQueryExpression.getQueryExpressionType()))
    {
      localObject = Query.anySubString(Query.attr(name), Query.value(value));
    } else if (lookupStrings[2].equals(paramQueryExpression.getQueryExpressionType()))
    {
      localObject = Query.initialSubString(Query.attr(name), Query.value(value));
    } else if (lookupStrings[1].equals(paramQueryExpression.getQueryExpressionType()))
    {
      localObject = Query.finalSubString(Query.attr(name), Query.value(value));
    }
    return localObject;
  }

  private Map<String, Set<MBeanServer>> getDomainServers()
  {
    if (this.serverRegistry == null) {
      this.serverRegistry = new ServerRegistry(new LoggerAdapter(logger), JmxService.agentHome);
    }

    return this.serverRegistry.getServersByDomain();
  }

  public void processEvents(Set<OperationContext> paramSet, TransientEventListener paramListener)
  {
  }

  public void processEvent(OperationContext paramOperationContext, TransientEventListener paramListener)
  {
  }

  public void setSessionId(String paramString) {
    this.sessionId = paramString;
  }

  public void clearSession(String paramString) {
    this.sessionId = null;
    this.queryContext = null;
    this.primaryObjectName = null;
  }

  public String getSessionId() {
    return this.sessionId;
  }

  public boolean hasSessionId() {
    return null != this.sessionId;
  }

  public List<TransientEventData> getPendingEvents()
  {
    return null;
  }

  public Object toLongValue(Object paramObject)
  {
    if (paramObject.getClass().isArray())
      return arrayToString(paramObject);
    if ((paramObject instanceof Long))
      return (Long)paramObject;
    if ((paramObject instanceof Integer))
      return Long.valueOf(((Integer)paramObject).longValue());
    if ((paramObject instanceof Float))
      return Long.valueOf(((Float)paramObject).longValue());
    if ((paramObject instanceof Double))
      return Long.valueOf(((Double)paramObject).longValue());
    if ((paramObject instanceof Short))
      return Long.valueOf(((Short)paramObject).longValue());
    if ((paramObject instanceof Byte)) {
      return Long.valueOf(((Byte)paramObject).longValue());
    }

    if ((paramObject instanceof String))
    {
      try
      {
        long l = Long.parseLong((String)paramObject);
        return Long.valueOf(l);
      } catch (NumberFormatException localNumberFormatException1) {
        try {
          double d = Double.parseDouble((String)paramObject);
          return Double.valueOf(d).longValue();
        }
        catch (NumberFormatException localNumberFormatException2)
        {
          return paramObject;
        }
      }
    }
    return paramObject.toString();
  }

  private Object arrayToString(Object paramObject)
  {
    int i = syncFlag;
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append("");
    int j = Array.getLength(paramObject);
    for (int k = 0; k < j; k++) {
      if (k > 0) {
        localStringBuilder.append("");
      }
      Object localObject = Array.get(paramObject, k);
      if (localObject != null) {
        localStringBuilder.append(toLongValue(localObject).toString());
      }
      if (i != 0)
      {
        break;
      }
    }
    localStringBuilder.append("");
    return localStringBuilder.toString();
  }

  static Set lookupServers(JmxTransientOperations paramOperations, String paramString) {
    return paramOperations.getServersForDomain(paramString);
  }

  static Object[] getEmptyObjectArray() {
    return emptyObjectArray;
  }

  static String[] getEmptyStringArray() {
    return emptyStringArray;
  }

  static Logger getLogger() {
    return logger;
  }

  static boolean collectMatchingBeans(JmxTransientOperations paramOperations, List paramList, QueryExp paramQueryExp, MBeanQuery paramMBeanQuery, boolean paramBoolean, ObjectName paramObjectName, MBeanServer paramMBeanServer) {
    return paramOperations.addMatchingBeans(paramList, paramQueryExp, paramMBeanQuery, paramBoolean, paramObjectName, paramMBeanServer);
  }

  static Class loadServerClass(JmxTransientOperations paramOperations, MBeanServer paramMBeanServer, String paramString) throws ClassNotFoundException {
    return paramOperations.findClass(paramMBeanServer, paramString);
  }

  // First step of decoding an obfuscated string constant.
  private static char[] xorChars(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();
    if (arrayOfChar.length == 1) {
      arrayOfChar[0] = (char)(arrayOfChar[0] ^ 0x34);
    }
    return arrayOfChar;
  }

  // Second step of decoding: XOR with a rotating five-value key.
  private static String decodeString(char[] paramArrayOfChar)
  {
    int j = paramArrayOfChar.length;
    for (int k = 0; k < j; k++) {
      int key;
      switch (k % 5) {
      case 0:
        key = 122; break;
      case 1:
        key = 97; break;
      case 2:
        key = 102; break;
      case 3:
        key = 62; break;
      default:
        key = 52; break;
      }
      paramArrayOfChar[k] = (char)(paramArrayOfChar[k] ^ key);
    }

    return new String(paramArrayOfChar).intern();
  }

  static
  {
    String[] strings = new String[66];
    agentDomain = decodeString(xorChars(""));
    serverType = decodeString(xorChars(""));
    secondaryDomain = decodeString(xorChars(""));
    strings[0] = decodeString(xorChars(""));
    strings[1] = decodeString(xorChars(""));
    strings[2] = decodeString(xorChars(""));
    strings[3] = decodeString(xorChars(""));
    strings[4] = decodeString(xorChars(""));
    strings[5] = decodeString(xorChars(""));
    strings[6] = decodeString(xorChars(""));
    strings[7] = decodeString(xorChars(""));
    strings[8] = decodeString(xorChars(""));
    strings[9] = decodeString(xorChars(""));
    strings[10] = decodeString(xorChars(""));
    strings[11] = decodeString(xorChars(""));
    strings[12] = decodeString(xorChars(""));
    strings[13] = decodeString(xorChars(""));
    strings[14] = decodeString(xorChars(""));
    strings[15] = decodeString(xorChars(""));
    strings[16] = decodeString(xorChars(""));
    strings[17] = decodeString(xorChars(""));
    strings[18] = decodeString(xorChars(""));
    strings[19] = decodeString(xorChars(""));
    strings[20] = decodeString(xorChars(""));
    strings[21] = decodeString(xorChars(""));
    strings[22] = decodeString(xorChars(""));
    strings[23] = decodeString(xorChars(""));
    strings[24] = decodeString(xorChars(""));
    strings[25] = decodeString(xorChars(""));
    strings[26] = decodeString(xorChars(""));
    strings[27] = decodeString(xorChars(""));
    strings[28] = decodeString(xorChars(""));
    strings[29] = decodeString(xorChars(""));
    strings[30] = decodeString(xorChars(""));
    strings[31] = decodeString(xorChars(""));
    strings[32] = decodeString(xorChars(""));
    strings[33] = decodeString(xorChars(""));
    strings[34] = decodeString(xorChars(""));
    strings[35] = decodeString(xorChars(""));
    strings[36] = decodeString(xorChars(""));
    strings[37] = decodeString(xorChars(""));
    strings[38] = decodeString(xorChars(""));
    strings[39] = decodeString(xorChars(""));
    strings[40] = decodeString(xorChars(""));
    strings[41] = decodeString(xorChars(""));
    strings[42] = decodeString(xorChars(""));
    strings[43] = decodeString(xorChars(""));
    strings[44] = decodeString(xorChars(""));
    strings[45] = decodeString(xorChars(""));
    strings[46] = decodeString(xorChars(""));
    strings[47] = decodeString(xorChars(""));
    strings[48] = decodeString(xorChars(""));
    strings[49] = decodeString(xorChars(""));
    strings[50] = decodeString(xorChars(""));
    strings[51] = decodeString(xorChars(""));
    strings[52] = decodeString(xorChars(""));
    strings[53] = decodeString(xorChars(""));
    strings[54] = decodeString(xorChars(""));
    strings[55] = decodeString(xorChars(""));
    strings[56] = decodeString(xorChars(""));
    strings[57] = decodeString(xorChars(""));
    strings[58] = decodeString(xorChars(""));
    strings[59] = decodeString(xorChars(""));
    strings[60] = decodeString(xorChars(""));
    strings[61] = decodeString(xorChars(""));
    strings[62] = decodeString(xorChars(""));
    strings[63] = decodeString(xorChars(""));
    strings[64] = decodeString(xorChars(""));
    strings[65] = decodeString(xorChars(""));
    lookupStrings = strings;
    logger = Logger.getLogger(decodeString(xorChars("")));
  }
}
