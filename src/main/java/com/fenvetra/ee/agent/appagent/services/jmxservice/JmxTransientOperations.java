/*
 * Serves JMX requests carried in an OperationContext. executeOperation turns the operation name
 * into an enum and dispatches to one of four actions: listing domains, querying MBeans, setting an
 * attribute or invoking an operation. Each outcome is wrapped in a TransientEventData that echoes
 * the request's operation, op id, session id and session type. Servers are found per domain
 * through a lazily built ServerRegistry and cached in domainServers, which getServersForDomain
 * reloads when a domain is missing. Bean queries build an ObjectName pattern plus an optional
 * QueryExp, then either read the servers directly through addMatchingBeans or pass a callback
 * object to a class loaded from each server's class loader repository.
 */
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
  /**
   * Assigned last in the static initializer, after every decoded string, so nothing in that block
   * may log.
   */
  private static final Logger logger;
  /**
   * Set by setSessionId and nulled by clearSession; hasSessionId only tests it for null.
   */
  private String sessionId = null;
  public static int DEFAULT_MAX_BEANS = 1000;
  /**
   * Cap on beans added by one addMatchingBeans call; volatile so a value written by another thread
   * is seen by the next query.
   */
  public static volatile int maxBeans = DEFAULT_MAX_BEANS;
  public static int DEFAULT_MAX_ATTRIBUTES = 500;
  /**
   * Beans reporting more attributes than this are returned with attributesPresent false and no
   * attribute values.
   */
  public static volatile int maxAttributes = DEFAULT_MAX_ATTRIBUTES;
  /**
   * Shared zero-length arrays handed out through the static getters below instead of allocating
   * new ones.
   */
  private static final String[] emptyStringArray = new String[0];
  private static final Object[] emptyObjectArray = new Object[0];

  /**
   * Queries for this domain go to AgentConfig or queryMBeansFromServers, and set or invoke
   * requests whose target is in this domain are skipped.
   */
  public static final String agentDomain;

  /**
   * Compared with JmxService.nameFilter to decide whether agent-domain queries use the AgentConfig
   * handler.
   */
  public static final String serverType;
  /**
   * Queries for this domain take the reflective PendingMBeanRegistration path inside queryBeans.
   */
  public static final String secondaryDomain;
  /**
   * Patterns built on first use by queryMBeansFromServers; clearSession resets only
   * primaryObjectName.
   */
  private ObjectName primaryObjectName;
  private ObjectName secondaryObjectName;
  /**
   * One instance reused for every server in queryMBeansFromServers; its server, objectName and
   * query fields are overwritten before each reflective call.
   */
  private QueryContext queryContext;
  /**
   * Created by the first getDomainServers call and kept for the life of this instance.
   */
  private ServerRegistry serverRegistry;
  /**
   * Created on the first agent-domain query that matches serverType, then reused.
   */
  private AgentConfig websphereHandler = null;
  private final Scheduler scheduler;
  /**
   * Each looping method copies this into a local at entry. While it is zero the loops run over all
   * their elements; a nonzero value makes them stop after the first pass.
   */
  public static int syncFlag;
  /**
   * Sixty-six entries filled by the static initializer, used as log text, as comparison values for
   * query operators and expression types, and as the class and method names resolved by
   * reflection.
   */
  private static final String[] lookupStrings;

  /**
   * Maps each domain to the servers hosting it; replaced as a whole by getDomainServers rather
   * than edited, and volatile so the replacement is visible to other threads.
   */
  private volatile Map<String, Set<MBeanServer>> domainServers;

  /**
   * For each bean the first entry whose filter applies to the bean's name decides which attributes
   * and operations are left out; the empty default excludes nothing.
   */
  public static volatile List<AppServerEntry> beanFilters = Collections.emptyList();

  public JmxTransientOperations(Scheduler scheduler) {
    this.scheduler = scheduler;
  }

  public TransientOperationConstants.SESSION_TYPE getSessionType()
  {
    return TransientOperationConstants.SESSION_TYPE.JMX;
  }

  /**
   * Always returns null; this service produces no event data from contexts.
   */
  public Set<TransientEventData> getEventData(Set<OperationContext> contexts)
  {
    return null;
  }

  /**
   * Any Throwable from parsing, casting or JMX calls is caught below and turned into an error
   * result that carries an empty MBean array, so callers get a result object for every recognised
   * operation. An operation enum value without a case returns null.
   */
  public TransientEventData executeOperation(OperationContext context)
  {
    int i = syncFlag;
    try
    {
      // The request description is built only when debug logging is on, because it walks every
      // parameter.
      if (logger.isDebugEnabled())
      {
        StringBuilder sb = new StringBuilder();
        sb.append(lookupStrings[48]).append(context.getOperation())
          .append(lookupStrings[47]).append(context.getSessionType())
          .append(lookupStrings[50]).append(context.getSessionId()).append(lookupStrings[23])
          .append(lookupStrings[53]).append(context.getOpId())
          .append(lookupStrings[49]);
        if (context.getNvpList() != null)
        {
          for (int j = 0; j < context.getNvpList().length; j++)
          {
            if (j > 0) {
              sb.append(lookupStrings[46]);
            }
            ITransientOperationParameters parameters = context.getNvpList()[j];
            // With syncFlag at zero each parameter gets at most one description: once a type test
            // matches, the labeled block is left and the later tests are skipped.
            describe:
            {
              if (parameters instanceof MBeanQuery)
              {
                MBeanQuery query = (MBeanQuery)parameters;
                sb.append(lookupStrings[45])
                  .append(query)
                  .append("");
                if (i == 0) {
                  break describe;
                }
              }

              if (parameters instanceof MBeanSetAttribute)
              {
                MBeanSetAttribute setRequest = (MBeanSetAttribute)parameters;
                sb.append(lookupStrings[52])
                  .append(setRequest)
                  .append("");
                if (i == 0) {
                  break describe;
                }
              }

              if (parameters instanceof MBeanExecuteOperation)
              {
                MBeanExecuteOperation invokeRequest = (MBeanExecuteOperation)parameters;
                sb.append(lookupStrings[55])
                  .append(invokeRequest)
                  .append("");
              }
            }
            if (i != 0) {
              break;
            }
          }
        }
        sb.append(lookupStrings[44]);
        logger.debug(sb.toString());
      }

      // The switch below depends on this parse; a parse failure raises inside the try and ends in
      // the error result.
      TransientOperationConstants.OPERATIONS operation = EnumUtils.parseEnum(TransientOperationConstants.OPERATIONS.class, context.getOperation());

      switch (operation)
      {
      case GET_DOMAINS:
      {
        // GET_DOMAINS always reloads the registry, so later queries also see servers registered
        // since the last load.
        this.domainServers = getDomainServers();

        Domains domains = new Domains();
        // The order of domain names follows the map's key set, which the code leaves unspecified.
        domains.setDomains(this.domainServers.keySet().toArray(new String[this.domainServers.keySet().size()]));
        TransientEventData result = new TransientEventData();
        result.setOperation(context.getOperation());
        result.setOpId(context.getOpId());
        result.setSessionId(context.getSessionId());
        result.setSessionType(context.getSessionType());
        result.setData(new ITransientOperationResult[] { domains });

        return result;
      }
      case QUERY_MBEANS:
      {
        ITransientOperationParameters[] nvpList = context.getNvpList();

        MBean[] beans = null;

        // Only the first parameter is read, and the cast to MBeanQuery fails into the catch block
        // when it has another type.
        if ((null != nvpList) && (nvpList.length > 0))
        {
          MBeanQuery query = (MBeanQuery)nvpList[0];
          // Domain names are compared without regard to case, so any capitalisation of the agent
          // domain is routed here.
          if (agentDomain.equalsIgnoreCase(query.getDomain()))
          {
            if (serverType.equals(JmxService.nameFilter))
            {
              if (null == this.websphereHandler) {
                this.websphereHandler = new AgentConfig(new LoggerAdapter(logger));
              }
              beans = this.websphereHandler.queryMBeans(query);
            }
            else
            {
              beans = queryMBeansFromServers(query);
            }
          } else if (secondaryDomain.equalsIgnoreCase(query.getDomain()))
          {
            beans = queryBeans(context, true);
          } else {
            beans = queryBeans(context, false);
          }
        }

        TransientEventData result = new TransientEventData();
        result.setOperation(context.getOperation());
        result.setOpId(context.getOpId());
        result.setSessionId(context.getSessionId());
        result.setSessionType(context.getSessionType());

        // When there are no parameters, beans stays null and an empty array is sent instead.
        result.setData((beans == null) ? new MBean[0] : beans);

        return result;
      }
      case SET_ATTRIBUTE:
      {
        ITransientOperationParameters[] nvpList = context.getNvpList();

        // Holds exactly one slot. It stays null when there is no parameter or when the target lies
        // in the agent domain.
        MBeanOperationResult[] results = new MBeanOperationResult[1];

        if ((null != nvpList) && (nvpList.length > 0))
        {
          MBeanSetAttribute setRequest = (MBeanSetAttribute)nvpList[0];
          // A malformed name throws MalformedObjectNameException, which the outer catch turns into
          // an error result.
          ObjectName objectName = new ObjectName(setRequest.getObjectName());

          // Targets in the agent domain are never written; the request still gets a normal result
          // with a null entry.
          if (!agentDomain.equalsIgnoreCase(objectName.getDomain())) {
            results[0] = setAttribute(setRequest);
          }
        }
        TransientEventData result = new TransientEventData();
        result.setOperation(context.getOperation());
        result.setOpId(context.getOpId());
        result.setSessionId(context.getSessionId());
        result.setSessionType(context.getSessionType());
        result.setData(results);

        return result;
      }
      case INVOKE_OPERATION:
      {
        ITransientOperationParameters[] nvpList = context.getNvpList();

        MBeanOperationResult[] results = new MBeanOperationResult[1];

        if ((null != nvpList) && (nvpList.length > 0))
        {
          MBeanExecuteOperation invokeRequest = (MBeanExecuteOperation)nvpList[0];
          // Same rules as SET_ATTRIBUTE: the name is parsed first, and agent-domain targets are
          // never invoked.
          ObjectName objectName = new ObjectName(invokeRequest.getObjectName());

          if (!agentDomain.equalsIgnoreCase(objectName.getDomain())) {
            results[0] = invokeOperation(invokeRequest);
          }
        }
        TransientEventData result = new TransientEventData();
        result.setOperation(context.getOperation());
        result.setOpId(context.getOpId());
        result.setSessionId(context.getSessionId());
        result.setSessionType(context.getSessionType());
        result.setData(results);

        return result;
      }
      default:
        return null;
      }
    }
    catch (Throwable t) {
      // The error message is the request description plus the exception text, so the controller
      // sees the same context that is logged.
      StringBuilder sb = new StringBuilder();
      sb.append(lookupStrings[54]).append(context.getOperation())
        .append(lookupStrings[47]).append(context.getSessionType())
        .append(lookupStrings[50]).append(context.getSessionId())
        .append(lookupStrings[56]).append(context.getOpId())
        .append(lookupStrings[51]);
      String message = sb.toString();
      logger.error(message, t);

      TransientEventData result = new TransientEventData();
      result.setOperation(context.getOperation());
      result.setOpId(context.getOpId());
      result.setSessionId(context.getSessionId());
      result.setSessionType(context.getSessionType());
      // Error results always carry an empty MBean array, even for set and invoke requests.
      result.setData(new MBean[0]);
      result.setExceptionMessage(message + t.getMessage());

      return result;
    }
  }

  /**
   * Runs an MBeanManager task on the shared scheduler with zero delay and blocks until it finishes
   * or the 10000 timeout passes. A timeout and any other failure both become a result with the
   * true flag and a message naming the request, so this method never throws.
   */
  private MBeanOperationResult invokeOperation(MBeanExecuteOperation request)
  {
    MBeanManager task = new MBeanManager(this, request);
    ScheduledTask future = this.scheduler.schedule(task, 0L, AgentTimeUnit.SECONDS);
    MBeanOperationResult result;
    try {
      result = (MBeanOperationResult)future.get(10000L);
    }
    catch (TimeoutException e)
    {
      result = new MBeanOperationResult(true, lookupStrings[27] + request + lookupStrings[25] + e.getMessage());

      logger.error(lookupStrings[27] + request + lookupStrings[24], e);
    }
    catch (Throwable t)
    {
      result = new MBeanOperationResult(true, lookupStrings[27] + request + lookupStrings[26] + t.getMessage());

      logger.error(lookupStrings[27] + request + lookupStrings[26], t);
    }

    return result;
  }

  /**
   * The converted value is written to every server registered for the target's domain, converting
   * it separately for each one. The first server that fails ends the loop with an error result,
   * and servers written before it keep the new value. If no server hosts the domain, nothing is
   * written and success is reported.
   */
  private MBeanOperationResult setAttribute(MBeanSetAttribute request) {
    int i = syncFlag;
    MBeanOperationResult result;
    try {
      ObjectName objectName = new ObjectName(request.getObjectName());

      for (MBeanServer server : getServersForDomain(objectName.getDomain()))
      {
        // Conversion depends on the server as well as the attribute, so it is repeated inside the
        // loop rather than done once.
        Object value = AppServerNaming.convertValue(request.getAttributeName(), request.getValue(), objectName, server);

        server.setAttribute(objectName, new Attribute(request.getAttributeName(), value));

        if (i != 0) {
          break;
        }
      }
      return new MBeanOperationResult(false, "");
    }
    catch (Exception e) {
      result = new MBeanOperationResult(true, e.getMessage());

      logger.error(lookupStrings[0] + request.toString(), e);
    }
    return result;
  }

  /**
   * Builds a filter and name pattern from the first MBeanQuery, then collects matching beans from
   * every server hosting the pattern's domain. Returns null when the context has no parameters,
   * which executeOperation replaces with an empty array.
   */
  private MBean[] queryBeans(OperationContext context, boolean isSecondaryDomain)
    throws MalformedObjectNameException
  {
    int i = syncFlag;

    ITransientOperationParameters[] nvpList = context.getNvpList();

    if ((null != nvpList) && (nvpList.length > 0))
    {
      QueryExp queryExp = null;

      MBeanQuery query = (MBeanQuery)nvpList[0];
      QueryExpression[] expressions = query.getQueryExpressions();
      if ((null != expressions) && (expressions.length > 0))
      {
        // One operator value joins all expressions with Query.and, another with Query.or; with any
        // other operator queryExp stays null, and no attribute filter is applied.
        if (lookupStrings[14].equals(query.getQueryLogicalOperator()))
        {
          int count = expressions.length;
          // Folding is left-nested: for three expressions a, b, c the result is and(and(a, b), c).
          queryExp = buildQueryExp(expressions[0]);
          for (int j = 1; j < count; j++)
          {
            queryExp = Query.and(queryExp, buildQueryExp(expressions[j]));
            if (i != 0) {
              break;
            }
          }
        }
        else if (lookupStrings[22].equals(query.getQueryLogicalOperator()))
        {
          int count = expressions.length;
          queryExp = buildQueryExp(expressions[0]);
          for (int j = 1; j < count; j++)
          {
            queryExp = Query.or(queryExp, buildQueryExp(expressions[j]));
            if (i != 0) {
              break;
            }
          }
        }
      }
      // Without an MBean pattern only the names of the matching beans are collected.
      boolean namesOnly = false;

      StringBuilder patternBuilder = new StringBuilder();
      patternBuilder.append(query.getDomain()).append("");

      // Without a bean pattern, namesOnly is set and only bean names are returned; with a pattern,
      // attributes and operations are read as well.
      if (!StringUtils.isEmpty(query.getMbeanPattern()))
      {
        patternBuilder.append(query.getMbeanPattern());

        if (i != 0)
        {
          patternBuilder.append("");
          namesOnly = true;
        }
      }
      else
      {
        patternBuilder.append("");
        namesOnly = true;
      }

      if ((logger.isDebugEnabled()) && (namesOnly))
      {
        logger.debug(lookupStrings[19]);
      }

      // The servers are looked up by the parsed pattern's domain, so the domain must be a valid
      // ObjectName domain or the constructor throws to the caller.
      ObjectName objectName = new ObjectName(patternBuilder.toString());
      Set<MBeanServer> servers = getServersForDomain(objectName.getDomain());
      if (logger.isDebugEnabled())
      {
        StringBuilder sb = new StringBuilder();
        sb.append(lookupStrings[11]).append(objectName.getDomain())
          .append(lookupStrings[17]);
        for (MBeanServer server : servers)
        {
          sb.append(lookupStrings[10]).append(server).append(lookupStrings[23]);
          if (i != 0) {
            break;
          }
        }
        sb.append(lookupStrings[15]);
        logger.debug(sb.toString());
      }

      List<MBean> beans = new ArrayList<>();
      // Secondary-domain servers hand a PendingMBeanRegistration to a static method found by
      // reflection and skip the direct path. Other servers are read directly, and a true return
      // from either path, meaning the bean cap was hit, stops the whole loop.
      for (MBeanServer server : servers)
      {
        serverQuery:
        {
          if (isSecondaryDomain)
          {
            try
            {
              Class serverClass = findClass(server, lookupStrings[13]);

              // When the server has no class loader repository, findClass returns null and this
              // server contributes nothing.
              if (serverClass != null) {
                Method method = serverClass.getMethod(lookupStrings[12], ReflectUtil.OBJECT_PARAMETER_TYPES);
                PendingMBeanRegistration registration = new PendingMBeanRegistration(this, beans, queryExp, query, namesOnly, objectName, server);
                // The reflective method must return a Boolean; a true value ends the server loop
                // just as the direct path does.
                if (((Boolean)method.invoke(null, new Object[] { registration })).booleanValue() && (i == 0)) {
                  break;
                }
              }
              break serverQuery;
            }
            catch (NoSuchMethodException e)
            {
              logger.error(lookupStrings[18], e);
              break serverQuery;
            }
            catch (IllegalAccessException e)
            {
              logger.error(lookupStrings[21], e);
              break serverQuery;
            }
            catch (InvocationTargetException e)
            {
              logger.error(lookupStrings[16], e);
              break serverQuery;
            }
            catch (ClassNotFoundException e)
            {
              logger.error(lookupStrings[20], e);
              if (i == 0) {
                break serverQuery;
              }
            }
          }
          // Beans from earlier servers are kept when a later server hits the cap.
          if (addMatchingBeans(beans, queryExp, query, namesOnly, objectName, server) && (i == 0)) {
            break;
          }
        }
        if (i != 0) {
          break;
        }
      }
      return beans.toArray(new MBean[beans.size()]);
    }
    return null;
  }

  /**
   * Returns true only when maxBeans is reached, so callers can stop asking further servers. Each
   * matching name yields an MBean keyed by buildBeanKey: a bare entry in names-only mode, or
   * otherwise one filled from MBeanInfo with attributes and operations after the first applicable
   * beanFilters entry is chosen. Beans that vanish or fail introspection are skipped and not
   * counted.
   */
  private boolean addMatchingBeans(List<MBean> beans, QueryExp queryExp, MBeanQuery query, boolean namesOnly, ObjectName objectNamePattern, MBeanServer server)
  {
    int i = syncFlag;
    if (logger.isDebugEnabled()) {
      logger.debug(lookupStrings[7] + objectNamePattern + "");
    }

    // One queryNames call per server, combining the name pattern with the optional QueryExp.
    Set<ObjectName> names = server.queryNames(objectNamePattern, queryExp);
    if (names.size() > 0)
    {
      int beanCount = 0;
      // One builder is reused for every key to avoid allocating one per bean.
      StringBuilder keyBuilder = new StringBuilder();

      for (ObjectName objectName : names)
      {
        // The cap is tested before each bean. With maxBeans 1000 and 1500 matching names, 1000
        // beans are added and the method returns true.
        if (beanCount >= maxBeans) {
          logger.info(lookupStrings[8] + maxBeans + lookupStrings[6]);
          return true;
        }

        if (namesOnly)
        {
          MBean bean = new MBean();
          bean.setObjectName(buildBeanKey(objectName, keyBuilder));
          bean.setAttributesPresent(false);
          bean.setAttributes(new MBeanAttribute[0]);
          beans.add(bean);
          beanCount++;
        }
        if ((!namesOnly) || (i != 0))
        {
          try
          {
            // MBeanInfo is read before anything is added, so a bean unregistered between
            // queryNames and this call is dropped without a partial entry.
            MBeanInfo info = server.getMBeanInfo(objectName);
            AppServerEntry matchingEntry = null;

            // The first filter that applies wins, so the order of beanFilters decides which
            // exclusions a bean gets.
            for (AppServerEntry entry : beanFilters) {
              if (entry.getObjectNameFilter().apply(objectName))
              {
                matchingEntry = entry;
                break;
              }
            }
            MBean bean = new MBean();
            bean.setObjectName(buildBeanKey(objectName, keyBuilder));

            addAttributes(query, server, objectName, matchingEntry, bean, info.getAttributes());

            addOperations(matchingEntry, bean, info.getOperations());

            beans.add(bean);
            beanCount++;
          }
          catch (InstanceNotFoundException e)
          {
            if (logger.isDebugEnabled()) {
              logger.debug(lookupStrings[9], e);
            }
          }
          catch (IntrospectionException e)
          {
            if (logger.isDebugEnabled()) {
              logger.debug(lookupStrings[9], e);
            }
          }
          catch (ReflectionException e)
          {
            if (logger.isDebugEnabled()) {
              logger.debug(lookupStrings[9], e);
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
      logger.debug(lookupStrings[5] + objectNamePattern + "");
    }
    return false;
  }

  /**
   * When all operations are excluded, the bean's operations are not set at all. Otherwise each
   * operation that is not excluded is copied with its return type and its parameters' name,
   * description and type. An array is set even when every operation was excluded by name.
   */
  private void addOperations(AppServerEntry entry, MBean bean, MBeanOperationInfo[] operationInfos)
  {
    int i = syncFlag;
    if ((entry != null) && (entry.isAllOperationsExcluded())) {
      return;
    }
    if ((operationInfos != null) && (operationInfos.length > 0))
    {
      List<MBeanOperation> operations = new ArrayList<>(operationInfos.length);

      for (MBeanOperationInfo operationInfo : operationInfos)
      {
        if (!isOperationExcluded(entry, operationInfo.getName()))
        {
          MBeanOperation operation = new MBeanOperation(operationInfo.getName(), operationInfo.getDescription());

          operation.setReturnType(operationInfo.getReturnType());
          MBeanParameterInfo[] signature = operationInfo.getSignature();
          // Operations without parameters keep whatever parameters the MBeanOperation constructor
          // gives them.
          if ((signature != null) && (signature.length > 0))
          {
            MBeanOperationParameter[] parameters = new MBeanOperationParameter[signature.length];
            for (int j = 0; j < parameters.length; j++) {
              MBeanParameterInfo parameterInfo = signature[j];
              parameters[j] = new MBeanOperationParameter(parameterInfo.getName(), parameterInfo.getDescription(), parameterInfo.getType());

              if (i != 0)
              {
                break;
              }
            }
            operation.setParameters(parameters);
          }

          operations.add(operation);
        }
        if (i != 0)
        {
          break;
        }
      }

      bean.setOperations(operations.toArray(new MBeanOperation[operations.size()]));
    }
  }

  /**
   * Reads and flattens attribute values into the bean. When the count exceeds maxAttributes, no
   * values are read; for example, 620 attributes against a cap of 500 gives attributesPresent
   * false and an empty array. A non-empty attributesToTrend limits reading to the listed names.
   * Excluded, null-valued and failing attributes are left out, and a single value may flatten into
   * several entries.
   */
  private void addAttributes(MBeanQuery query, MBeanServer server, ObjectName objectName, AppServerEntry entry, MBean bean, MBeanAttributeInfo[] attributeInfos)
  {
    int i = syncFlag;
    int j = 0;
    if ((attributeInfos != null) && (attributeInfos.length > 0))
    {
      if (logger.isDebugEnabled()) {
        logger.debug(lookupStrings[33] + attributeInfos.length + lookupStrings[30] + objectName + "");
      }

      // j is always zero here, so attributeCount equals the number of attribute infos.
      int attributeCount = j + attributeInfos.length;
      attributes:
      {
        // Beans with too many attributes are reported without attribute values.
        if (attributeCount > maxAttributes) {
          bean.setAttributesPresent(false);
          bean.setAttributes(new MBeanAttribute[0]);
          if (!logger.isDebugEnabled()) {
            break attributes;
          }
          logger.debug(lookupStrings[37] + attributeCount + lookupStrings[32] + maxAttributes + lookupStrings[43] + bean.getObjectName() + "");

          if (i == 0) {
            break attributes;
          }
        }

        Map<String, Object> trendedAttributes = null;
        int hasTrendFilter = 0;
        String[] attributesToTrend = query.getAttributesToTrend();

        if ((null != attributesToTrend) && (attributesToTrend.length > 0))
        {
          hasTrendFilter = 1;

          if (logger.isTraceEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append(lookupStrings[42]);

            int trendCount = attributesToTrend.length;
            for (int idx = 0; idx < trendCount; idx++) {
              sb.append(attributesToTrend[idx]);

              if (i != 0) {
                break;
              }
            }
            sb.append("");

            logger.trace(sb.toString());
          }
          // The map serves as a name set for containsKey, so duplicate names in attributesToTrend
          // collapse into one.
          trendedAttributes = new HashMap<>(attributesToTrend.length);
          int trendCount = attributesToTrend.length;
          for (int idx = 0; idx < trendCount; idx++) {
            trendedAttributes.put(attributesToTrend[idx], null);
            if (i != 0)
            {
              break;
            }
          }
        }
        else if (logger.isTraceEnabled()) {
          logger.trace(lookupStrings[38]);
        }

        List<MBeanAttribute> attributeList = new ArrayList<>(attributeInfos.length);
        for (int idx = 0; idx < attributeInfos.length; idx++) {
          MBeanAttributeInfo attributeInfo = attributeInfos[idx];
          attribute:
          {
            // With trend names {"a", "b"}, an attribute named "c" is never read from the server.
            if ((hasTrendFilter == 0) || (trendedAttributes.containsKey(attributeInfo.getName())) || (i != 0))
            {
              if (!isAttributeExcluded(entry, attributeInfo.getName()))
              {
                try
                {
                  // One getAttribute call per attribute, so a large bean costs many server calls;
                  // any exception only drops that attribute.
                  Object value = server.getAttribute(objectName, attributeInfo.getName());

                  if (value != null)
                  {
                    List<MBeanAttribute> flattened = new ArrayList<>();
                    // The name and MBeanAttributeInfo go along with the value so that nested
                    // values can be split into several named entries.
                    AppServerNaming.flattenAttribute(attributeInfo.getName(), value, flattened, attributeInfo);

                    attributeList.addAll(flattened);

                    if (logger.isTraceEnabled()) {
                      logger.trace(lookupStrings[34] + flattened.size() + lookupStrings[36] + attributeInfo + lookupStrings[29] + bean.getObjectName() + "");
                    }
                    if (i == 0)
                    {
                      break attribute;
                    }
                  }

                  if (logger.isDebugEnabled()) {
                    logger.debug(lookupStrings[31] + attributeInfo.getName() + lookupStrings[41]);
                  }
                  break attribute;
                }
                catch (Exception e)
                {
                  if (logger.isDebugEnabled()) {
                    logger.debug(lookupStrings[35] + attributeInfo + lookupStrings[40] + e.getMessage());
                  }
                  if (i == 0) {
                    break attribute;
                  }
                }
              }
              if (logger.isDebugEnabled()) {
                logger.debug(lookupStrings[28] + attributeInfo + "");
              }
            }
          }
          if (i != 0) {
            break;
          }
        }

        // Replaces any attributes already on the bean, including the empty array a caller might
        // have set.
        bean.setAttributes(attributeList.toArray(new MBeanAttribute[attributeList.size()]));
      }
      if (i == 0) {
        return;
      }
    }
    // Reached when the bean reports no attributes; its attribute array is then left untouched.
    if (logger.isDebugEnabled()) {
      logger.debug(lookupStrings[39] + objectName + "");
    }
  }

  /**
   * A null entry excludes nothing; the exclude-all flag overrides the per-name map, which is
   * checked by key only.
   */
  private boolean isAttributeExcluded(AppServerEntry entry, String attributeName)
  {
    if (null != entry) {
      return (entry.isAllAttributesExcluded()) || (entry.getExcludedAttributes().containsKey(attributeName));
    }
    return false;
  }

  /**
   * Same rule as isAttributeExcluded, applied to operation names.
   */
  private boolean isOperationExcluded(AppServerEntry entry, String operationName)
  {
    if (null != entry) {
      return (entry.isAllOperationsExcluded()) || (entry.getExcludedOperations().containsKey(operationName));
    }
    return false;
  }

  /**
   * Loads the domain map on first use and reloads it once when the domain is missing, so a domain
   * registered after the last load is found on the next lookup. An unknown domain triggers a
   * reload on every call. The result is never null; a miss gives an empty set.
   */
  private Set<MBeanServer> getServersForDomain(String domain)
  {
    if (null == this.domainServers)
    {
      this.domainServers = getDomainServers();
    }

    Set<MBeanServer> servers = this.domainServers.get(domain);
    if (null == servers)
    {
      this.domainServers = getDomainServers();
      servers = this.domainServers.get(domain);
    }

    return servers != null ? servers : Collections.<MBeanServer>emptySet();
  }

  /**
   * For each agent-domain server, both fixed patterns must match at least one bean, or the server
   * is skipped with a warning. The shared queryContext, carrying that server, the first primary
   * name and the query, is then passed to a reflectively loaded static method. Per-server failures
   * are logged and skipped, and anything thrown outside the loop is wrapped in RuntimeException
   * for executeOperation to catch.
   */
  private MBean[] queryMBeansFromServers(MBeanQuery query)
  {
    int i = syncFlag;
    try
    {
      Set<MBeanServer> servers = getServersForDomain(agentDomain);

      if (null == this.primaryObjectName) {
        this.primaryObjectName = new ObjectName(lookupStrings[59]);
      }
      if (null == this.secondaryObjectName) {
        this.secondaryObjectName = new ObjectName(lookupStrings[58]);
      }

      List<MBean> beans = new ArrayList<>();
      for (MBeanServer server : servers)
      {
        try {
          Set<ObjectName> primaryNames = server.queryNames(this.primaryObjectName, null);
          Set<ObjectName> secondaryNames = server.queryNames(this.secondaryObjectName, null);

          if (primaryNames.isEmpty())
          {
            logger.warn(lookupStrings[61] + server + "");

            if (i == 0)
            {
              continue;
            }
          }

          if (secondaryNames.isEmpty())
          {
            logger.warn(lookupStrings[62] + server + "");

            if (i == 0)
            {
              continue;
            }
          }

          if (logger.isDebugEnabled()) {
            logger.debug(lookupStrings[60] + server + "");
          }
          Class serverClass = findClass(server, lookupStrings[13]);

          if (serverClass != null)
          {
            Method method = serverClass.getMethod(lookupStrings[12], ReflectUtil.OBJECT_PARAMETER_TYPES);

            if (null == this.queryContext)
            {
              this.queryContext = new QueryContext(this, null);
            }
            this.queryContext.server = server;
            // Only the first primary name is passed on; the set's iteration order decides which
            // one that is when several match.
            this.queryContext.objectName = primaryNames.iterator().next();
            this.queryContext.query = query;

            MBean[] found = (MBean[])method.invoke(null, new Object[] { this.queryContext });

            // A null return adds nothing, and the returned array's contents are copied into the
            // result list.
            if (null != found)
              beans.addAll(Arrays.asList(found));
          }
        }
        catch (Throwable t)
        {
          logger.error(lookupStrings[57], t);
        }
        if (i != 0) {
          break;
        }
      }
      return beans.toArray(new MBean[beans.size()]);
    } catch (Throwable t) {
      throw new RuntimeException(t);
    }
  }

  /**
   * Resolves the class through the server's own class loader repository, so the class must be
   * visible to that server. A null repository gives null, which callers treat as nothing to do; a
   * class the repository cannot load raises ClassNotFoundException.
   */
  private Class findClass(MBeanServer server, String className)
    throws ClassNotFoundException
  {
    Class loadedClass = null;

    ClassLoaderRepository repository = MBeanServerFactory.getClassLoaderRepository(server);

    if (null != repository)
    {
      loadedClass = repository.loadClass(className);
      if ((null != loadedClass) && (logger.isTraceEnabled())) {
        logger.trace(lookupStrings[63] + className + lookupStrings[65] + repository + "");
      }
    } else if (logger.isDebugEnabled()) {
      logger.debug(lookupStrings[64] + server + "");
    }

    return loadedClass;
  }

  /**
   * Clears the caller's builder before use, so one builder can serve a whole loop. The returned
   * key joins the domain with the key property list in that list's own order.
   */
  private String buildBeanKey(ObjectName objectName, StringBuilder sb)
  {
    sb.setLength(0);
    sb.append(objectName.getDomain()).append("").append(objectName.getKeyPropertyListString());

    return sb.toString();
  }

  /**
   * Each of four expression types maps to Query.match, anySubString, initialSubString or
   * finalSubString on the named attribute, compared with the value as a string. Any other type
   * returns null. With match, the value may use the JMX wildcards * and ?.
   */
  private QueryExp buildQueryExp(QueryExpression expression) {
    QueryExp queryExp = null;
    String name = expression.getName();
    String value = expression.getVaue();

    if (lookupStrings[3].equals(expression.getQueryExpressionType()))
    {
      queryExp = Query.match(Query.attr(name), Query.value(value));
    } else if (lookupStrings[4].equals(expression.getQueryExpressionType()))
    {
      queryExp = Query.anySubString(Query.attr(name), Query.value(value));
    } else if (lookupStrings[2].equals(expression.getQueryExpressionType()))
    {
      queryExp = Query.initialSubString(Query.attr(name), Query.value(value));
    } else if (lookupStrings[1].equals(expression.getQueryExpressionType()))
    {
      queryExp = Query.finalSubString(Query.attr(name), Query.value(value));
    }
    return queryExp;
  }

  /**
   * Builds the registry on first call; every call asks it for a fresh domain map rather than
   * reusing a cached one.
   */
  private Map<String, Set<MBeanServer>> getDomainServers()
  {
    if (this.serverRegistry == null) {
      this.serverRegistry = new ServerRegistry(new LoggerAdapter(logger), JmxService.agentHome);
    }

    return this.serverRegistry.getServersByDomain();
  }

  /**
   * Intentionally empty: this service handles requests synchronously through executeOperation.
   */
  public void processEvents(Set<OperationContext> contexts, TransientEventListener listener)
  {
  }

  public void processEvent(OperationContext context, TransientEventListener listener)
  {
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  /**
   * The argument is ignored. The session, query context and primary pattern are reset, while
   * secondaryObjectName and the domain cache are kept.
   */
  public void clearSession(String sessionId) {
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

  /**
   * Always null; no events are queued by this service.
   */
  public List<TransientEventData> getPendingEvents()
  {
    return null;
  }

  /**
   * Numeric boxes become Long, truncating fractions: Double 3.9 gives 3. A string like "42" gives
   * 42L and "3.9" gives 3, while "abc" is returned unchanged. Arrays become a string through
   * arrayToString, and any other type becomes its toString. A null value throws on getClass.
   */
  public Object toLongValue(Object value)
  {
    if (value.getClass().isArray())
      return arrayToString(value);
    if ((value instanceof Long))
      return (Long)value;
    if ((value instanceof Integer))
      return Long.valueOf(((Integer)value).longValue());
    if ((value instanceof Float))
      return Long.valueOf(((Float)value).longValue());
    if ((value instanceof Double))
      return Long.valueOf(((Double)value).longValue());
    if ((value instanceof Short))
      return Long.valueOf(((Short)value).longValue());
    if ((value instanceof Byte)) {
      return Long.valueOf(((Byte)value).longValue());
    }

    if ((value instanceof String))
    {
      try
      {
        return Long.valueOf(Long.parseLong((String)value));
      } catch (NumberFormatException notALong) {
        try {
          // Reached only when the string is not a whole number; the double is truncated toward
          // zero.
          return Double.valueOf(Double.parseDouble((String)value)).longValue();
        }
        catch (NumberFormatException notADouble)
        {
          return value;
        }
      }
    }
    return value.toString();
  }

  /**
   * Each non-null element goes through toLongValue, so nested arrays are expanded recursively and
   * numeric elements are normalised; null elements add only separators.
   */
  private Object arrayToString(Object array)
  {
    int i = syncFlag;
    StringBuilder sb = new StringBuilder();
    sb.append("");
    int length = Array.getLength(array);
    for (int k = 0; k < length; k++) {
      if (k > 0) {
        sb.append("");
      }
      Object element = Array.get(array, k);
      if (element != null) {
        sb.append(toLongValue(element).toString());
      }
      if (i != 0)
      {
        break;
      }
    }
    sb.append("");
    return sb.toString();
  }

  /**
   * The static bridges below let other classes in this package, such as the reflective callbacks,
   * reach private members and shared constants.
   */
  static Set lookupServers(JmxTransientOperations operations, String domain) {
    return operations.getServersForDomain(domain);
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

  /**
   * Used by the reflective path so that a callback can reuse the same bean-collection and cap
   * logic as the direct path.
   */
  static boolean collectMatchingBeans(JmxTransientOperations operations, List beans, QueryExp queryExp, MBeanQuery query, boolean namesOnly, ObjectName objectNamePattern, MBeanServer server) {
    return operations.addMatchingBeans(beans, queryExp, query, namesOnly, objectNamePattern, server);
  }

  static Class loadServerClass(JmxTransientOperations operations, MBeanServer server, String className) throws ClassNotFoundException {
    return operations.findClass(server, className);
  }

  // First step of decoding an obfuscated string constant.
  private static char[] xorChars(String paramString)
  {
    // Only a single-character input is changed here, by XOR with 0x34; longer inputs pass through
    // to decodeString unchanged.
    char[] arrayOfChar = paramString.toCharArray();
    if (arrayOfChar.length == 1) {
      arrayOfChar[0] = (char)(arrayOfChar[0] ^ 0x34);
    }
    return arrayOfChar;
  }

  // Second step of decoding: XOR with a rotating five-value key.
  private static String decodeString(char[] paramArrayOfChar)
  {
    // The key is picked by position modulo 5, so position 6 uses the key for remainder 1, which is
    // 97. Interning lets equal constants share one String instance.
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

  /**
   * Runs once when the class loads: the three domain and type constants first, then the lookup
   * table, and the logger last.
   */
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
