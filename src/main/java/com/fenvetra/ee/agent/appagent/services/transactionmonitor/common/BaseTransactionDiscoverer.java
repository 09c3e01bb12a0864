/*
 * Decides, for one kind of entry point, whether an incoming request begins a business transaction,
 * and either starts a local transaction or rebuilds a correlated context from upstream data.
 * Subclasses supply the transaction type, entry-point type, matcher and request test.
 * shouldDiscover and shouldDiscoverStrict run suppression and exclusion checks, match custom
 * definitions, resolve transactions through getOrCreateTransaction and start the first one. A
 * properties string or registration request held by the interception context takes precedence and
 * is turned into a registered transaction context instead. Static sets shared by all instances
 * keep GUID-mismatch agent events to one per value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.AgentEventSender;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.HotspotSnapshotController;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BTLookup;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BTContextRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.NamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.transactiondefinition.AgentMatchPointDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CorrelationHeaderBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ResolvedEntryPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.RegistrationRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DetectionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointConfigurator;
import com.fenvetra.ee.agent.util.ComponentId;
import com.fenvetra.ee.agent.util.DefaultValues;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.DiscoveryNamingConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ExcludeRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MatchPointDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.javaspecific.ThreadSafeList;
import com.fenvetra.ee.util.spi.EventContext;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.version.Version;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete subclasses provide getTransactionType, getEntryPointType, getMatcher and
 * matchesRequest. Every other step here works through those four, so the entry-point type they
 * return decides which registry entries, naming schemes and exclusion checks apply.
 */
public abstract class BaseTransactionDiscoverer implements BTLookup {
   private static final Logger logger;

   /**
    * Minimum controller version for recording any cross-application breadcrumb in
    * addCrossAppBreadCrumb. Unlike version403, it is package-private rather than private.
    */
   static final Version version41;
   /**
    * Lower controller version that addCrossAppBreadCrumb accepts for asynchronous calls only. For
    * example, a controller at 4.0.5 records a JMS breadcrumb but not a synchronous one.
    */
   private static final Version version403;
   /**
    * Controller GUID values already reported by warnControllerGuidMismatch. The set is static, so
    * it is shared by every discoverer in the class loader, and a value already present raises no
    * further agent event.
    */
   private static final Collection<String> warnedControllerGuids;
   private static final Collection<String> reportedKeys;
   /**
    * Values already reported by warnAccountGuidMismatch. They are kept apart from the controller
    * set, so an account mismatch still gets its own event for a value already warned about as a
    * controller mismatch.
    */
   private static final Collection<String> warnedAccountGuids;
   /**
    * Kernel supplied at construction. Only parseExitPoints reads it, to learn whether the new
    * correlation format is active.
    */
   private final AgentKernel kernelContext;
   /**
    * Not final because the constructor swaps in the global transaction monitor when null is
    * passed. It may still be null afterwards if no global monitor exists.
    */
   private AgentContext monitorService;
   /**
    * Resolved once in the constructor from the monitor's BT registry, and left null when either is
    * missing. It is used only when registering components seen on cross-application calls.
    */
   private ExitCallRegistry exitCallRegistry;
   /**
    * Message and header-key fragments, addressed by index throughout this class. Its initializer
    * comes before the static block in the source, so Java fills the table first during class
    * initialization.
    */
   private static final String[] STRINGS = {
      decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
      decode(toChars("")), decode(toChars("")), decode(toChars(""))};

   static {
      // The logger name comes from the same decoding routine as the string table.
      logger = Logger.getLogger(decode(toChars("")));
      version41 = new Version(4, 1, 0);
      version403 = new Version(4, 0, 3);
      // The warned sets start empty and grow through CollectionUtil.addElement in the warn
      // methods.
      warnedControllerGuids = CollectionUtil.wrapSet(new HashSet());
      reportedKeys = CollectionUtil.wrapSet(new HashSet());
      warnedAccountGuids = CollectionUtil.wrapSet(new HashSet());
   }

   /**
    * Uses the process-wide AgentKernel instance and is otherwise identical to the two-argument
    * constructor.
    */
   public BaseTransactionDiscoverer(AgentContext context) {
      this(context, AgentKernel.getInstance());
   }

   /**
    * The kernel is stored unchanged, and a null context falls back to
    * TransactionMonitorService.getTransactionMonitor(). The exit-call registry is fetched here
    * once, so this instance does not see a registry attached to the monitor later.
    */
   public BaseTransactionDiscoverer(AgentContext context, AgentKernel kernel) {
      this.monitorService = context;
      this.kernelContext = kernel;
      if(this.monitorService == null) {
         this.monitorService = TransactionMonitorService.getTransactionMonitor();
      }

      // Each step is guarded, so a missing monitor or BT registry leaves exitCallRegistry null
      // instead of throwing.
      if(this.monitorService != null) {
         BTContextRegistry btc = this.monitorService.getBTRegistry();
         if(btc != null) {
            this.exitCallRegistry = btc.getExitCallRegistry();
         }
      }

   }

   /**
    * Business transaction type stamped on every transaction and context this discoverer creates or
    * marks as skipped.
    */
   protected abstract BusinessTransactionType getTransactionType();

   /**
    * Entry-point type used for registry lookups, name exclusion, naming-scheme selection and the
    * servlet/ASP.NET class exclusion in isExcluded.
    */
   protected abstract TransactionEntryPointType getEntryPointType();

   /**
    * Delegates to ServiceEndpointFactory with this discoverer as the lookup. The detection context
    * is cast to EntryPointConfigurator, so callers must pass an object implementing both types, or
    * a ClassCastException follows.
    */
   public ResolvedEntryPoint createServiceEndpoint(TransactionContext3 tcds, int m, DetectionContext dctx) {
      return ServiceEndpointFactory.createEndpoint(dctx.getEntryPoint(), tcds, this.getMatcher(), (EntryPointConfigurator)dctx, this);
   }

   /**
    * Returns a transaction name without creating or starting anything. It yields null when the
    * interception context already carries a properties string, when exit-call tracing is on and
    * the request is excluded, or when no custom definition matches. Otherwise resolveName picks
    * the name from the first matching definition.
    */
   public String discoverName(TransactionContext3 tcds, int m, DetectionContext dctx) {
      // Reads the interception context from the global monitor rather than from
      // this.monitorService.
      InterceptionContext ictx = TransactionMonitorService.getTransactionMonitor().getInterceptionContext();
      String name = ictx.getProperties();
      if(name != null) {
         return null;
      } else if(TransactionMonitorService.isExitCallTracing() && this.isExcluded(tcds, dctx.getMatchPointConfig())) {
         return null;
      } else {
         // Uses the first-only variant, since only one name is needed here.
         CustomMatchPointConfig cmpc = this.matchCustomDefinitionsFirst(tcds, m, this.monitorService, dctx);
         return null != cmpc?this.resolveName(cmpc, tcds, dctx):null;
      }
   }

   /**
    * forced=true reaches getOrCreateTransaction, which then registers new names through
    * createForced and passes the flag on to the overflow provider.
    */
   public boolean shouldDiscoverStrict(TransactionContext3 tcds, int m, DetectionContext dctx) {
      return this.shouldDiscoverInternal(tcds, m, dctx, true);
   }

   /**
    * Non-forced variant, in which new transactions go through the regular registry create call.
    */
   public boolean shouldDiscover(TransactionContext3 tcds, int m, DetectionContext dctx) {
      return this.shouldDiscoverInternal(tcds, m, dctx, false);
   }

   /**
    * Returns true when the request is handled: either a correlated context was registered from
    * upstream data, or a transaction was started. Interception checks run only while interception
    * is enabled. Then come exit-call exclusion, custom matching, transaction collection and
    * finally startTransaction on the first collected transaction. False means nothing started: a
    * null request, suppression, exclusion, no match, a suspended or disabled agent, or no context
    * after start.
    */
   private boolean shouldDiscoverInternal(TransactionContext3 tcds, int m, DetectionContext dctx, boolean forced) {
      // altFlow is read once, so every loop below sees the same value. When it is set, the
      // tracking loop stops after the first transaction.
      boolean altFlow = TransactionMonitor.altFlow;
      if(logger.isDebugEnabled()) {
         logger.debug(STRINGS[28] + this.getEntryPointType() + STRINGS[29] + tcds);
      }

      // A null request context is rejected before any monitor state is touched.
      if(tcds == null) {
         return false;
      } else {
         ThreadContext threadContext;
         if(this.monitorService.isInterceptionEnabled()) {
            // A true result means registerFromProperties, registerFromDefinition or the subclass's
            // matchesRequest accepted the request. The method then returns true at once and skips
            // local discovery entirely.
            if(this.isSuppressedByRuntime(tcds)) {
               if(logger.isDebugEnabled()) {
                  logger.debug(STRINGS[30] + this.getEntryPointType() + "");
               }

               return true;
            }

            threadContext = TransactionMonitorService.getTransactionMonitor().getThreadContext();
            // A suppressed thread context blocks discovery for the whole request, even when custom
            // definitions would match.
            if(threadContext != null && threadContext.isSuppressed()) {
               if(logger.isDebugEnabled()) {
                  logger.debug(STRINGS[27]);
               }

               return false;
            }
         }

         // Exclusion is evaluated here only while exit-call tracing is on.
         if(TransactionMonitorService.isExitCallTracing() && this.isExcluded(tcds, dctx.getMatchPointConfig())) {
            return false;
         } else {
            // All matching custom definitions are gathered (firstOnly false), so one request can
            // map to several transactions.
            CustomMatchPointConfig cmpc = this.matchCustomDefinitions(tcds, m, this.monitorService, dctx);
            List<BusinessTransaction2> trxes = this.collectTransactions(cmpc, tcds, dctx, forced);
            // collectTransactions returns null rather than an empty list when nothing resolves, so
            // a non-null list always holds at least one transaction.
            if(trxes != null && !trxes.isEmpty()) {
               if(logger.isDebugEnabled()) {
                  logger.debug(STRINGS[26] + CollectionUtil.describe((Collection)trxes) + "");
               }

               // A suspended monitor, or a configuration channel that is not initialized or has
               // the agent disabled, counts the request as skipped instead of starting it.
               if(!this.monitorService.isSuspended() && this.monitorService.getConfigurationChannel().isInitializedAndAgentEnabled()) {
                  // Only the first transaction is started; the others are examined solely for
                  // tracking. For example, with [A, B] where only B is tracked, A is started and
                  // its context is still flagged as tracked.
                  BusinessTransaction2 txsCorrelation = (BusinessTransaction2)trxes.get(0);
                  this.monitorService.startTransaction(txsCorrelation);
                  TransactionContext2 txContext2 = this.monitorService.getTransactionContext();
                  // startTransaction may leave no context on this thread. Without one there is
                  // nothing to flag, so the request is treated as not started.
                  if(txContext2 == null) {
                     return false;
                  } else {
                     Iterator iterator = trxes.iterator();

                     while(iterator.hasNext()) {
                        BusinessTransaction2 tx = (BusinessTransaction2)iterator.next();
                        // A transaction counts as tracked if either the monitor or TransactionUtil
                        // reports it, and one hit is enough to flag the shared context.
                        if(this.monitorService.isTracked(tx.getId()) || TransactionUtil.isTracked(tx)) {
                           txContext2.setTracked(true);
                        }

                        if(altFlow) {
                           break;
                        }
                     }

                     return true;
                  }
               } else {
                  // The request is counted through recordSkipped, and no transaction is started
                  // for it.
                  this.monitorService.recordSkipped();
                  return false;
               }
            } else {
               return false;
            }
         }
      }
   }

   protected abstract TransactionMatcher getMatcher();

   /**
    * Checks three sources, in fixed precedence, for a request that should be handled by
    * correlation instead of local discovery. These are a properties string on the interception
    * context, then a registration request on it, then the subclass's matchesRequest. Only the
    * first source present is consulted, so a properties string hides any registration request.
    */
   private boolean isSuppressedByRuntime(TransactionContext3 tcds) {
      if(logger.isTraceEnabled()) {
         logger.trace(STRINGS[15] + EnumUtils.enumNameCopy(this.getTransactionType(), this.getTransactionType()));
      }

      InterceptionContext ictx = TransactionMonitorService.getTransactionMonitor().getInterceptionContext();
      String name = ictx.getProperties();
      if(name != null) {
         if(logger.isDebugEnabled()) {
            logger.debug(STRINGS[14] + name + STRINGS[18] + EnumUtils.enumNameCopy(this.getTransactionType(), this.getTransactionType()));
         }

         // The result of registering the upstream properties becomes the suppression result. A
         // rejected header therefore yields false and lets normal discovery continue.
         return this.registerFromProperties(name);
      } else {
         RegistrationRequest rr = ictx.getRegistrationRequest();
         if(rr != null) {
            if(logger.isDebugEnabled()) {
               logger.debug(STRINGS[16] + rr.getOriginSessionName() + STRINGS[17] + ictx + "");
            }

            // Same pattern for an in-process registration request: its registration result decides
            // suppression.
            return this.registerFromDefinition(rr);
         } else {
            return this.matchesRequest(tcds);
         }
      }
   }

   /**
    * Fallback test for requests that carry neither properties nor a registration request. A true
    * result makes shouldDiscoverInternal return true without discovering.
    */
   protected abstract boolean matchesRequest(TransactionContext3 context);

   /**
    * Returns true when the request matches an exclusion. For servlet and ASP.NET, the request's
    * getName2 value is checked against the excluded class set, which needs an
    * AgentMatchPointDiscoveryConfig and an HttpRequestInfo. Exclude rules are then tried in array
    * order and the first match wins: for rules [A, B] where only B matches, B's name is logged and
    * true returned. The excludes array's length is read directly, so it must be non-null.
    */
   private boolean isExcluded(TransactionContext3 tcds, TransactionMatchPointConfig config) {
      boolean altFlow = TransactionMonitor.altFlow;
      if(this.getEntryPointType() == TransactionEntryPointType.SERVLET || this.getEntryPointType() == TransactionEntryPointType.ASP_DOTNET) {
         AgentMatchPointDiscoveryConfig discoveryConfig = (AgentMatchPointDiscoveryConfig)config.getDiscoveryConfig();
         Set excludedClasses = discoveryConfig.getExcludedClasses();
         // A null or empty class set skips the class check and moves on to the rules.
         if(excludedClasses != null && excludedClasses.size() > 0) {
            HttpRequestInfo request = (HttpRequestInfo)tcds;
            if(excludedClasses.contains(request.getName2())) {
               return true;
            }
         }
      }

      ExcludeRule[] excludes = config.getDiscoveryConfig().getExcludes();
      int length = excludes.length;
      int index = 0;
      while(index < length) {
         ExcludeRule rule = excludes[index];
         if(this.getMatcher().matches(tcds, rule.getMatchPointRule(), rule.getName(), true)) {
            if(logger.isDebugEnabled()) {
               logger.debug(STRINGS[31] + rule.getName());
            }

            return true;
         }

         ++index;
         // With altFlow set, only the first exclude rule is evaluated.
         if(altFlow) {
            break;
         }
      }
      return false;
   }

   /**
    * Collects every matching custom definition, for shouldDiscoverInternal, where all matches
    * become transactions.
    */
   protected CustomMatchPointConfig matchCustomDefinitions(TransactionContext3 tcds, int m, AgentContext monitorService, DetectionContext dctx) {
      boolean firstOnly = false;
      return ServiceEndpointFactory.findMatches(dctx.getMatchPointConfig().getCustomMatchPointDefinitionsAsArrayList(), tcds, this.getMatcher(), m, monitorService, firstOnly);
   }

   /**
    * Stops at the first matching custom definition, for discoverName, which needs only one name.
    */
   protected CustomMatchPointConfig matchCustomDefinitionsFirst(TransactionContext3 tcds, int m, AgentContext monitorService, DetectionContext dctx) {
      boolean firstOnly = true;
      return ServiceEndpointFactory.findMatches(dctx.getMatchPointConfig().getCustomMatchPointDefinitionsAsArrayList(), tcds, this.getMatcher(), m, monitorService, firstOnly);
   }

   /**
    * Chooses one name from a match result in three cases. With no match points, it falls back to
    * configured discovery when enabled. With an empty match-point set, it takes the first entry of
    * the names set, if any. Otherwise it takes the first definition's business transaction name,
    * unless the monitor excludes it for that definition's entry-point type. Every other outcome
    * returns null, and "first" means first in the set's iteration order.
    */
   private String resolveName(CustomMatchPointConfig dmres, TransactionContext3 tcds, DetectionContext dctx) {
      Set defs = dmres.getMatchPoints();
      if(defs == null) {
         if(this.isDiscoveryEnabled(dctx)) {
            return this.discoverNameFromConfig(tcds, dctx);
         }
      } else {
         if(defs.size() == 0) {
            Set firstNames = dmres.getNames();
            if(firstNames != null && firstNames.size() > 0) {
               return (String)firstNames.iterator().next();
            }
         } else {
            CustomMatchPointDefinition definition = (CustomMatchPointDefinition)defs.iterator().next();
            String businessTransactionName = definition.getBusinessTransactionName();
            if(!this.monitorService.isExcludedName(businessTransactionName, definition.getEntryPointType())) {
               return businessTransactionName;
            }
         }
      }

      return null;
   }

   /**
    * Turns a match result into registered transactions. When match points exist, each definition's
    * name and then each extra name goes through getOrCreateTransaction with no naming config, so
    * new ones take the createDynamic path. Without match points, automatic discovery runs unless
    * the thread or configuration disables it. The result is null when nothing resolves.
    * Transactions lacking a match definition then receive the result's definition.
    */
   private List<BusinessTransaction2> collectTransactions(CustomMatchPointConfig dmres, TransactionContext3 tcds, DetectionContext dctx, boolean forced) {
      boolean altFlow = TransactionMonitor.altFlow;
      List trxRes = null;
      if(dmres.getMatchPoints() != null) {
         Iterator iterator = dmres.getMatchPoints().iterator();

         while(iterator.hasNext()) {
            CustomMatchPointDefinition definition = (CustomMatchPointDefinition)iterator.next();
            if(logger.isDebugEnabled()) {
               logger.debug(STRINGS[3] + definition.getBusinessTransactionName() + "");
            }

            // A null transaction means the name was excluded or overflow produced none, and it is
            // left out of the list.
            BusinessTransaction2 transaction = this.getOrCreateTransaction(definition.getBusinessTransactionName(), (DiscoveryNamingConfig)null, forced);
            if(transaction != null) {
               if(trxRes == null) {
                  trxRes = new ArrayList();
               }

               trxRes.add(transaction);
            }

            if(altFlow) {
               break;
            }
         }

         // This check is nested inside the match-point branch, so names attached to a result
         // without match points are not resolved here.
         if(dmres.getNames() != null) {
            Iterator nameIterator = dmres.getNames().iterator();

            do {
               if(!nameIterator.hasNext()) {
                  break;
               }

               String name = (String)nameIterator.next();
               if(logger.isDebugEnabled()) {
                  logger.debug(STRINGS[3] + name + "");
               }

               BusinessTransaction2 transaction = this.getOrCreateTransaction(name, (DiscoveryNamingConfig)null, forced);
               if(transaction != null) {
                  if(trxRes == null) {
                     trxRes = new ArrayList();
                  }

                  trxRes.add(transaction);
               }
            } while(!altFlow);
         }
      } else {
         // A thread context marked discovery-disabled returns null before the configuration is
         // even checked.
         if(this.monitorService.getThreadContext() != null && this.monitorService.getThreadContext().isDiscoveryDisabled()) {
            return trxRes;
         }

         if(!this.isDiscoveryEnabled(dctx)) {
            if(logger.isTraceEnabled()) {
               logger.trace(this.getEntryPointType() + STRINGS[4]);
            }

            return trxRes;
         }

         if(logger.isTraceEnabled()) {
            logger.trace(STRINGS[2]);
         }

         // createTransaction derives a name from the configured naming scheme and registers it
         // with that naming config.
         BusinessTransaction2 created = this.createTransaction(tcds, dctx, forced);
         if(created != null) {
            if(trxRes == null) {
               trxRes = new ArrayList();
            }

            trxRes.add(created);
         }
      }

      // Back-fills the match definition on transactions that do not have one yet, using the single
      // definition carried by the result.
      if(trxRes != null) {
         Iterator resultIterator = trxRes.iterator();

         do {
            if(!resultIterator.hasNext()) {
               return trxRes;
            }

            BusinessTransaction2 transaction = (BusinessTransaction2)resultIterator.next();
            if(transaction.getMatchDefinition() == null && dmres.getDefinition() != null) {
               CustomMatchPointDefinition definition = dmres.getDefinition();
               // A definition local to this agent is not attached. Instead the transaction's
               // discovery match rule is cleared and the loop moves on. Inside a do-while,
               // continue jumps to the while test, which keeps looping while altFlow is false.
               if(definition.isLocalToAgent()) {
                  transaction.getDiscoveryDefinition().setMatchRule(null);
                  if(!altFlow) {
                     continue;
                  }
               }

               transaction.setMatchDefinition(definition);
            }
         } while(!altFlow);
      }

      return trxRes;
   }

   /**
    * Protected so subclasses can override it. The default reads the enabled flag of the discovery
    * config on the detection context.
    */
   protected boolean isDiscoveryEnabled(DetectionContext dctx) {
      return dctx.getMatchPointConfig().getDiscoveryConfig().isEnabled();
   }

   /**
    * Returns the monitor chosen in the constructor, which may be the global fallback.
    */
   public AgentContext getContext() {
      return this.monitorService;
   }

   /**
    * Registers the configured-discovery name using the config's naming settings, and returns null
    * when no name is derived. A non-null naming config makes getOrCreateTransaction take its
    * non-dynamic path.
    */
   protected BusinessTransaction2 createTransaction(TransactionContext3 tcds, DetectionContext dctx, boolean forced) {
      BusinessTransaction2 res = null;
      String name = this.discoverNameFromConfig(tcds, dctx);
      if(name != null) {
         res = this.getOrCreateTransaction(name, dctx.getMatchPointConfig().getDiscoveryConfig().getNamingConfig(), forced);
      }

      return res;
   }

   /**
    * Derives a name from the configured naming scheme. Exclusion is checked here only while
    * exit-call tracing is off, the reverse of the condition in shouldDiscoverInternal and
    * discoverName. Names over 100 characters are cut to their first 99: a 150-character name
    * becomes 99 characters, while a name of exactly 100 is kept whole.
    */
   protected String discoverNameFromConfig(TransactionContext3 tcds, DetectionContext dctx) {
      if(!TransactionMonitorService.isExitCallTracing() && this.isExcluded(tcds, dctx.getMatchPointConfig())) {
         return null;
      } else if(this.isDiscoveryEnabled(dctx)) {
         String name = this.nameFromScheme(tcds, dctx);
         if(logger.isDebugEnabled()) {
            logger.debug(STRINGS[12] + name);
         }

         return name != null && name.length() > 100?name.substring(0, 99):name;
      } else {
         return null;
      }
   }

   /**
    * Casts the configured scheme to NamingScheme and resolves the name with the config's own
    * properties. A missing scheme yields null.
    */
   protected String nameFromScheme(TransactionContext3 tcds, DetectionContext dctx) {
      MatchPointDiscoveryConfig discoveryConfig = dctx.getMatchPointConfig().getDiscoveryConfig();
      NamingScheme namingScheme = (NamingScheme)discoveryConfig.getNamingScheme();
      return namingScheme != null?namingScheme.resolveName(tcds, discoveryConfig.getNamingSchemeProperties()):null;
   }

   /**
    * Looks up the config's scheme type among the naming schemes of this entry point's demarcator.
    * The config's name/value pairs become a map, and with none an empty HashMap is passed, so
    * resolveName receives a map rather than null. An unknown scheme type yields null.
    */
   public String nameFromNamingConfig(TransactionContext3 tcds, DiscoveryNamingConfig config) {
      NamingScheme ns = TransactionMonitorService.getEntryPointDemarcator(this.getEntryPointType()).getNamingSchemes()
              .getNamingScheme(config.getNamingSchemeType());
      String res = null;
      if(ns != null) {
         Map namingSchemeProperties = null;
         if(config.getProperties() != null) {
            namingSchemeProperties = NameValuePair.convertNameValuePairsToMap(config.getProperties());
         }

         if(namingSchemeProperties == null) {
            namingSchemeProperties = new HashMap();
         }

         res = ns.resolveName(tcds, namingSchemeProperties);
      }

      return res;
   }

   /**
    * Finds an existing transaction by name, entry-point type and naming config, and otherwise
    * tries to create one. Existing transactions are returned even when the limit is reached,
    * because the limit applies only to new names. A new name is refused when excluded and diverted
    * to the overflow provider when over the limit. Otherwise it is created as dynamic when config
    * is null, as forced when requested, or as regular. Each creation is recorded in the discovery
    * tracker with its dynamic flag.
    */
   public BusinessTransaction2 getOrCreateTransaction(String transactionName, DiscoveryNamingConfig config, boolean forced) {
      boolean altFlow = TransactionMonitor.altFlow;
      BusinessTransaction2 tx = this.monitorService.getBTRegistry().find(transactionName, this.getEntryPointType(), config);
      if(tx == null) {
         boolean isDynamic = config == null;
         if(this.monitorService.isExcludedName(transactionName, this.getEntryPointType())) {
            if(logger.isDebugEnabled()) {
               logger.debug(STRINGS[6] + transactionName + STRINGS[7] + this.getEntryPointType() + "");
            }

            return null;
         }

         // Pending registrations count against the maximum too. With a maximum of 50, 48
         // registered plus 2 pending gives 50, which already counts as reached.
         boolean maxBTLimitReached = this.monitorService.getBTRegistry().getRegisteredCount() + this.monitorService.getBTRegistry().getPendingCount() >= this.monitorService.getMaxBusinessTransactions();
         // The monitor can also report a limit by itself, independent of these counts.
         if(maxBTLimitReached || this.monitorService.isBTLimitReached()) {
            if(logger.isDebugEnabled()) {
               logger.debug(STRINGS[5] + transactionName + "");
               if(maxBTLimitReached) {
                  logger.debug(STRINGS[10] + TransactionMonitorService.getTransactionMonitor().serviceHost.describe() + STRINGS[11] + STRINGS[9]);
                  if(altFlow) {
                     logger.debug(STRINGS[8]);
                  }
               } else {
                  logger.debug(STRINGS[8]);
               }
            }

            // Overflow is recorded before the provider is asked, so it is tracked whether or not
            // the provider returns a transaction.
            this.monitorService.getDiscoveryTracker().recordOverflow(transactionName, this.getEntryPointType(), isDynamic);
            // The provider's result is returned as is, and a null result also counts the request
            // as skipped.
            BusinessTransaction2 overflowTx = this.monitorService.getBTProvider().getOrCreate(transactionName, this.getTransactionType(), forced);
            if(overflowTx == null) {
               this.monitorService.recordSkipped();
            }

            return overflowTx;
         }

         // A null naming config marks a dynamic name. Without altFlow, the dynamic transaction is
         // returned at once. With altFlow, execution continues into the forced or regular creation
         // below, and that result replaces it.
         if(isDynamic) {
            tx = this.monitorService.getBTRegistry().createDynamic(transactionName, this.getEntryPointType(), this.getTransactionType(), TransactionMonitorService.getTransactionMonitor().getBTProvider(), TransactionMonitorService.getComponentId());
            if(!altFlow) {
               this.monitorService.getDiscoveryTracker().recordRegistered(transactionName, this.getEntryPointType(), isDynamic);
               return tx;
            }
         }

         // Forced requests use createForced. With altFlow, a regular create follows and its result
         // is the one kept.
         if(forced) {
            tx = this.monitorService.getBTRegistry().createForced(transactionName, config, this.getEntryPointType(), this.getTransactionType(), TransactionMonitorService.getTransactionMonitor().getBTProvider(), TransactionMonitorService.getComponentId());
            if(altFlow) {
               tx = this.monitorService.getBTRegistry().create(transactionName, config, this.getEntryPointType(), this.getTransactionType(), TransactionMonitorService.getTransactionMonitor().getBTProvider(), TransactionMonitorService.getComponentId());
            }
         } else {
            tx = this.monitorService.getBTRegistry().create(transactionName, config, this.getEntryPointType(), this.getTransactionType(), TransactionMonitorService.getTransactionMonitor().getBTProvider(), TransactionMonitorService.getComponentId());
         }

         this.monitorService.getDiscoveryTracker().recordRegistered(transactionName, this.getEntryPointType(), isDynamic);
      }

      return tx;
   }

   /**
    * Builds and registers a transaction context from an in-process registration request. It
    * refuses a null request, a suppressed thread and a disabled request, marking discovery skipped
    * for the disabled request. It also refuses exit points that include a disabled one, and a
    * suspended or uninitialized agent, which is counted as skipped. Origin lists are empty; only
    * the current component name and the request's exit points are passed.
    */
   public boolean registerFromDefinition(RegistrationRequest rr) {
      if(rr == null) {
         return false;
      } else {
         if(logger.isDebugEnabled()) {
            logger.debug(STRINGS[24] + rr);
         }

         if(TransactionMonitorService.getTransactionMonitor().getThreadContext() != null && TransactionMonitorService.getTransactionMonitor().getThreadContext().isSuppressed()) {
            logger.debug(STRINGS[25]);
            return false;
         } else {
            if(rr.isDisabled()) {
               logger.debug(STRINGS[22]);
               TransactionMonitorService.getTransactionMonitor().markDiscoverySkipped(this.getEntryPointType(), this.getTransactionType());
               return false;
            } else {
               // createTransactionContext takes the current component names as a list, so the
               // single name is wrapped in a one-element list.
               ArrayList componentNames = new ArrayList(1);
               componentNames.add(String.valueOf(rr.getCurrentComponentName()));
               if(this.isExitCallDisabled(rr.getExitPoints())) {
                  if(logger.isDebugEnabled()) {
                     logger.debug(STRINGS[20] + CollectionUtil.describe((Collection)rr.getExitPoints()));
                  }

                  return false;
               } else if(!this.monitorService.isSuspended() && this.monitorService.getConfigurationChannel().isInitializedAndAgentEnabled()) {
                  TransactionContext2 txContext2 = this.monitorService.createTransactionContext(DefaultValues.emptyList(), DefaultValues.emptyList(),
                          DefaultValues.emptyList(), DefaultValues.emptyList(),
                          DefaultValues.emptyList(), componentNames, this.getTransactionType(), this.getEntryPointType(), rr.getExitPoints());
                  if(txContext2 == null) {
                     return false;
                  } else {
                     // Participant status is only switched on here, never cleared.
                     if(rr.isParticipant()) {
                        txContext2.setParticipant(true);
                     }

                     // corrId appears only in the debug output below.
                     boolean corrId = rr.isInterceptionSession();
                     txContext2.setOriginSessionName(rr.getOriginSessionName());
                     txContext2.setOriginSessionNameSuffix(rr.getOriginSessionNameSuffix());
                     txContext2.setOriginSnapshotRequest(rr.getOriginSnapshotRequest());
                     txContext2.setInterceptionSession(rr.isInterceptionSession());
                     // Registration comes after all the setters, so the context already carries
                     // session name, suffix, snapshot request and interception flag when the
                     // monitor receives it.
                     this.monitorService.registerTransactionContext(txContext2);
                     if(logger.isDebugEnabled()) {
                        logger.debug(STRINGS[23] + ComponentEntry.describe(rr.getExitPoints()));
                        logger.debug(STRINGS[19] + rr.getOriginSessionName() + "");
                        logger.debug(STRINGS[21] + corrId + "");
                     }

                     return true;
                  }
               } else {
                  this.monitorService.recordSkipped();
                  return false;
               }
            }
         }
      }
   }

   /**
    * Empty input returns the default. Otherwise Boolean.parseBoolean decides, which yields true
    * only for "true" in any letter case, so "yes" or "1" give false rather than the default.
    */
   private static boolean parseBooleanOrDefault(String name, String value, boolean defaultValue, Logger logger) {
      if(StringUtils.isEmpty(value)) {
         return defaultValue;
      } else {
         try {
            return Boolean.parseBoolean(value);
         } catch (Exception e) {
            logger.warn(STRINGS[0] + name + STRINGS[1] + value);
            return defaultValue;
         }
      }
   }

   /**
    * Rebuilds a transaction context from a serialized correlation header and registers it; true
    * means a context was registered. Checks run in order: suppression, disable flag, controller
    * and account GUID, application id, missing exit data, duplicate, blocked component and
    * disabled exit point. A header from another application never registers a context. It may
    * record a cross-app breadcrumb and session details on the interception context, and then
    * returns false.
    */
   public boolean registerFromProperties(String properties) {
      if(StringUtils.isEmpty(properties)) {
         return false;
      } else {
         if(logger.isDebugEnabled()) {
            logger.debug(STRINGS[24] + properties);
         }

         if(TransactionMonitorService.getTransactionMonitor().getThreadContext() != null && TransactionMonitorService.getTransactionMonitor().getThreadContext().isSuppressed()) {
            logger.debug(STRINGS[25]);
            return false;
         } else {
            // HeaderBuilder parses the whole string once, and every later value is read from it by
            // key.
            HeaderBuilder headers = new HeaderBuilder(properties);
            String originSessionName = headers.get(STRINGS[57]);
            // The value read into originSessionName is parsed as the disable flag, defaulting to
            // false when absent or empty.
            boolean isDisabled = parseBooleanOrDefault(STRINGS[57], originSessionName, false, logger);
            if(isDisabled) {
               logger.debug(STRINGS[22]);
               TransactionMonitorService.getTransactionMonitor().markDiscoverySkipped(this.getEntryPointType(), this.getTransactionType());
               return false;
            } else {
               String controllerGUid = headers.get(STRINGS[74]);
               String exitName = headers.get(STRINGS[43]);
               String aid = headers.get(STRINGS[54]);
               String applicationID = TransactionMonitorService.getTransactionMonitor().getConfigurationChannel().getApplicationID();
               String currentComponentName = headers.get(STRINGS[33]);
               // The current component name header is split into a list for
               // createTransactionContext.
               List currentComponentNameElements = splitList(currentComponentName);
               // Exit points are parsed once here and reused by the cross-app branch, the
               // duplicate check and context creation.
               List exitPoints = parseExitPoints(headers);
               // The error flag defaults to false. It later decides whether exit points are
               // recorded, and it is copied onto the context.
               boolean hasError = StringUtils.getBoolean(headers.get(STRINGS[41]), false);
               IConfigurationChannel channel = TransactionMonitorService.getTransactionMonitor().getConfigurationChannel();
               // Both GUID checks need a configuration channel; without one they are skipped.
               if(channel != null) {
                  String controllerGUID = channel.getControllerGUID();
                  String errorMessage;
                  // A mismatch needs both values non-empty and different. A header "X" against a
                  // local "Y" is rejected, while an empty header or an empty local value passes.
                  if(controllerGUid != null && controllerGUid.length() > 0 && controllerGUID != null && controllerGUID.length() > 0 && !controllerGUid.equals(controllerGUID)) {
                     errorMessage = String.format(STRINGS[55], new Object[]{channel.getControllerGUID(), controllerGUid});
                     // An agent event goes out only for a value not yet in the warned set, but the
                     // debug log is written every time.
                     this.warnControllerGuidMismatch(controllerGUid, errorMessage);
                     logger.debug(errorMessage);
                     return false;
                  }

                  String accountGUID = channel.getAccountGUID();
                  // Same rule for the value in exitName against the channel's account GUID.
                  if(exitName != null && exitName.length() > 0 && accountGUID != null && accountGUID.length() > 0 && !exitName.equals(accountGUID)) {
                     errorMessage = String.format(STRINGS[68], new Object[]{channel.getAccountGUID(), exitName});
                     this.warnAccountGuidMismatch(controllerGUid, errorMessage);
                     logger.debug(errorMessage);
                     return false;
                  }
               }

               String originServer;
               // The application-id check needs both ids. Equal ids fall through to normal
               // registration; different ids enter the cross-app branch, which ends by returning
               // false.
               if(aid != null && applicationID != null) {
                  if(!aid.equals(applicationID)) {
                     if(logger.isDebugEnabled()) {
                        logger.debug(STRINGS[48] + applicationID + STRINGS[61] + aid + "");
                     }

                     // Cross-app details are recorded only when exitName is present and cross-app
                     // correlation is enabled. Otherwise the request is simply refused.
                     if(exitName != null && TransactionMonitorService.isCrossAppCorrelationEnabled()) {
                        if(exitPoints.size() > 0) {
                           // The last parsed exit point describes the call that reached this
                           // application.
                           ComponentEntry originalServer = (ComponentEntry)exitPoints.get(exitPoints.size() - 1);
                           originServer = originalServer.getDestination();
                           String correlationIds = null;
                           if(originServer.startsWith("")) {
                              correlationIds = originServer.substring("".length());
                              originServer = null;
                           }

                           // The breadcrumb is recorded before, and independently of, the
                           // exit-call registration below.
                           addCrossAppBreadCrumb(aid, originalServer, headers, channel, hasError);
                           TransactionExitPointType type = originalServer.getExitPointType();
                           // JMS, .NET messaging and RabbitMQ exit points count as asynchronous,
                           // and they skip the component registration below.
                           boolean asyncType = type == TransactionExitPointType.JMS || type == TransactionExitPointType.DOTNETMessaging || type == TransactionExitPointType.RABBITMQ;
                           if(!hasError && !asyncType) {
                              String id = headers.get(STRINGS[13]);
                              // The id header must be numeric. Otherwise Long.parseLong throws
                              // NumberFormatException, which propagates out of this method.
                              if(id != null && (StringUtils.containsSafe(originServer, (CharSequence)STRINGS[34]) || !StringUtils.equalsNullSafe(correlationIds, applicationID))) {
                                 ComponentId cid = new ComponentId(Long.parseLong(id));
                                 // A component id is registered only when it is not yet registered
                                 // and the registry allows it. It is then marked registered, so
                                 // later calls skip it.
                                 if(!this.exitCallRegistry.isRegistered(cid) && this.exitCallRegistry.canRegister(cid)) {
                                    logger.info(String.format(STRINGS[53], new Object[]{originServer, correlationIds, applicationID, cid}));
                                    this.exitCallRegistry.register(cid.getValue());
                                    this.exitCallRegistry.markRegistered(cid);
                                 }
                              }
                           }
                        }

                        // Session name and suffix from the header are copied to the monitor's
                        // interception context only when present.
                        InterceptionContext ictx1 = this.monitorService.getInterceptionContext();
                        String originSessionName1 = headers.get(STRINGS[58]);
                        if(originSessionName1 != null) {
                           ictx1.setOriginSessionName(originSessionName1);
                           if(logger.isDebugEnabled()) {
                              logger.debug(String.format(STRINGS[49], new Object[]{originSessionName1, aid}));
                           }
                        }

                        String originSessionNameSuffix = headers.get(STRINGS[59]);
                        if(originSessionNameSuffix != null) {
                           ictx1.setOriginSessionNameSuffix(originSessionNameSuffix);
                           if(logger.isDebugEnabled()) {
                              logger.debug(String.format(STRINGS[72], new Object[]{originSessionNameSuffix, aid}));
                           }
                        }

                        String originInterceptionContext = headers.get(STRINGS[76]);
                        // The interception flag is always written, as false when the header is
                        // absent, so any previous value on the interception context is
                        // overwritten.
                        boolean interceptionSession = parseBooleanOrDefault(STRINGS[76], originInterceptionContext, false, logger);
                        ictx1.setInterceptionSession(interceptionSession);
                        if(interceptionSession && logger.isDebugEnabled()) {
                           logger.debug(STRINGS[47]);
                        }
                     }

                     return false;
                  }
               } else {
                  // Reached when either id is null. The error is logged, and registration
                  // continues as if the ids matched.
                  logger.error(STRINGS[66] + properties + STRINGS[42] + STRINGS[56] + applicationID + STRINGS[61] + aid + "");
               }

               // From here on, originServer is reused for a different header. Five headers are
               // each split into lists, which are passed as the origin arguments of
               // createTransactionContext.
               originServer = headers.get(STRINGS[45]);
               String originComponentNames = headers.get(STRINGS[40]);
               String originServerNames = headers.get(STRINGS[73]);
               String originComponentIds = headers.get(STRINGS[77]);
               String originAgentAppIds = headers.get(STRINGS[62]);
               String participateCallParameter = headers.get(STRINGS[50]);
               String originTransactionGuids = headers.get(STRINGS[65]);
               List originComponentNamesElements = splitList(originServer);
               List originComponentTypeElements = splitList(originComponentNames);
               List originServerNamesElements = splitList(originServerNames);
               List originComponentIdElements = splitList(originComponentIds);
               List originAgentAppIdsElements = splitList(originAgentAppIds);
               String currentTierName = headers.get(STRINGS[69]);
               // A non-empty current tier name changes three later steps. It lets a request
               // without exit points through, stops exit points from being recorded, and is
               // appended to the exit-point list.
               boolean currentTierNameProvided = !StringUtils.isEmpty(currentTierName);
               // With neither exit points nor a tier name, the request is logged at info level and
               // discovery is marked skipped.
               if(exitPoints.size() == 0 && !currentTierNameProvided) {
                  logger.info(STRINGS[46] + properties + STRINGS[52]);
                  TransactionMonitorService.getTransactionMonitor().markDiscoverySkipped(this.getEntryPointType(), this.getTransactionType());
                  return false;
               } else if(this.monitorService.isDuplicateRequest(exitPoints, originTransactionGuids)) {
                  return false;
               } else {
                  // Exit points are recorded before the blocked and disabled checks, so requests
                  // refused by those checks still contribute them.
                  if(!hasError && !currentTierNameProvided) {
                     this.monitorService.recordExitPoints(exitPoints);
                  }

                  // A blocked component id refuses the request and marks discovery skipped. A
                  // disabled exit point refuses it without marking.
                  if(this.isExitCallBlocked(headers)) {
                     if(logger.isDebugEnabled()) {
                        logger.debug(STRINGS[51] + CollectionUtil.describe((Collection)exitPoints));
                     }

                     TransactionMonitorService.getTransactionMonitor().markDiscoverySkipped(this.getEntryPointType(), this.getTransactionType());
                     return false;
                  } else if(this.isExitCallDisabled(exitPoints)) {
                     if(logger.isDebugEnabled()) {
                        logger.debug(STRINGS[20] + CollectionUtil.describe((Collection)exitPoints));
                     }

                     return false;
                  } else {
                     if(currentTierNameProvided) {
                        // The tier name is added after the checks above, so those checks see only
                        // the parsed exit points.
                        appendExitPoint(exitPoints, currentTierName);
                     }

                     if(!this.monitorService.isSuspended() && this.monitorService.getConfigurationChannel().isInitializedAndAgentEnabled()) {
                        TransactionContext2 txContext2 = this.monitorService.createTransactionContext(originComponentNamesElements, originComponentTypeElements, originServerNamesElements, originComponentIdElements, originAgentAppIdsElements, currentComponentNameElements, this.getTransactionType(), this.getEntryPointType(), exitPoints);
                        if(txContext2 == null) {
                           return false;
                        } else {
                           txContext2.setError(hasError);
                           // Only the exact lowercase "true" makes the context a participant;
                           // unlike in parseBooleanOrDefault, "TRUE" does not.
                           if(participateCallParameter != null && Boolean.TRUE.toString().equals(participateCallParameter)) {
                              txContext2.setParticipant(true);
                           }

                           String end = headers.get(STRINGS[70]);
                           // The end flag is set only when its header is present, leaving the
                           // context's own default otherwise.
                           if(end != null) {
                              txContext2.setEnd(StringUtils.getBoolean(end, false));
                           }

                           // Reads the same key the cross-app branch uses for the origin session
                           // name. The value becomes the context's origin session name and is
                           // passed to onTransactionStart.
                           String originHotSpotEnabled = headers.get(STRINGS[58]);
                           String correlationIds1 = headers.get(STRINGS[76]);
                           boolean originSessionNameSuffix1 = parseBooleanOrDefault(STRINGS[76], correlationIds1, false, logger);
                           String originInterceptionContext1 = headers.get(STRINGS[75]);
                           boolean hotspotEnabled = parseBooleanOrDefault(STRINGS[75], originInterceptionContext1, false, logger);
                           String originDeepDiveEnabled = headers.get(STRINGS[71]);
                           boolean deepDiveEnabled = parseBooleanOrDefault(STRINGS[71], originDeepDiveEnabled, false, logger);
                           String originSnapshotRequested = headers.get(STRINGS[67]);
                           if(originSnapshotRequested != null) {
                              txContext2.setOriginSnapshotRequest(originSnapshotRequested);
                           }

                           txContext2.setOriginSessionName(originHotSpotEnabled);
                           txContext2.setOriginSessionNameSuffix(headers.get(STRINGS[59]));
                           txContext2.setProperties(properties);
                           // onTransactionStart runs only while experimental mode is off, and
                           // before registration.
                           if(!this.isEnabledFlag()) {
                              TransactionMonitorService.getDemarcatorSink().onTransactionStart(txContext2, originHotSpotEnabled);
                           }

                           if(logger.isDebugEnabled()) {
                              logger.debug(STRINGS[60] + headers.get(STRINGS[67]));
                           }

                           if(originSessionNameSuffix1) {
                              txContext2.setInterceptionSession(true);
                           }

                           // Hotspot and deep-dive flags from the header apply only while hotspot
                           // snapshots are enabled globally; otherwise they are ignored.
                           if(HotspotSnapshotController.hotspotEnabled) {
                              if(hotspotEnabled) {
                                 if(logger.isDebugEnabled()) {
                                    logger.debug(STRINGS[63] + txContext2.toString());
                                 }

                                 txContext2.setHotspotEnabled(true);
                              }

                              if(deepDiveEnabled) {
                                 if(logger.isDebugEnabled()) {
                                    logger.debug(STRINGS[44] + txContext2.toString());
                                 }

                                 txContext2.setDeepDiveEnabled(true);
                              }
                           }

                           // Registered last, after every field has been set.
                           this.monitorService.registerTransactionContext(txContext2);
                           if(logger.isDebugEnabled()) {
                              logger.debug(STRINGS[64] + originServer + "" + currentComponentName + "");
                              logger.debug(STRINGS[23] + ComponentEntry.describe(exitPoints));
                              logger.debug(STRINGS[19] + originHotSpotEnabled + "");
                              logger.debug(STRINGS[21] + originSessionNameSuffix1 + "");
                           }

                           return true;
                        }
                     } else {
                        this.monitorService.recordSkipped();
                        return false;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Sends an agent event only the first time a GUID value is seen. The caller's debug log records
    * later mismatches for that value.
    */
   private void warnControllerGuidMismatch(String controllerGUid, String errorMessage) {
      if(!warnedControllerGuids.contains(controllerGUid)) {
         CollectionUtil.addElement(warnedControllerGuids, controllerGUid);
         this.sendAgentEvent(errorMessage);
      }

   }

   /**
    * Counterpart for account GUID mismatches, with its own warned set.
    */
   private void warnAccountGuidMismatch(String controllerGUid, String errorMessage) {
      if(!warnedAccountGuids.contains(controllerGUid)) {
         CollectionUtil.addElement(warnedAccountGuids, controllerGUid);
         this.sendAgentEvent(errorMessage);
      }

   }

   /**
    * Builds a WARN-severity agent event stamped with the current time and sends it through the
    * monitor's kernel. The kernel must be an AgentKernelSpi for the cast to succeed.
    */
   private void sendAgentEvent(String message) {
      AgentEventData data = new AgentEventData(TimeUtil.currentTime(), NotificationSeverity.WARN, EventType.AGENT_EVENT, null, message);
      data.setSubType(STRINGS[39]);
      EventContext eventContext = AgentConfiguration.getEventContext();
      (new AgentEventSender(data, (AgentKernelSpi)this.monitorService.getKernel(), eventContext)).send();
   }

   /**
    * A missing or empty id means not blocked. Otherwise StringUtils.getLong converts the id, which
    * is then checked against the monitor's blocked components.
    */
   private boolean isExitCallBlocked(HeaderBuilder headers) {
      String id = headers.get(STRINGS[13]);
      if(StringUtils.isEmpty(id)) {
         return false;
      } else {
         long longId = StringUtils.getLong(id);
         return this.monitorService.isBlockedComponent(longId);
      }
   }

   /**
    * Adds this tier to the end of the exit-point chain, changing the given list in place. An empty
    * list gets a single entry for this component, and a placeholder last entry is relabelled with
    * the tier name. Otherwise a new entry is appended. For [A, placeholder] and tier T the result
    * is [A, T], with no new entry. With altFlow the early returns are skipped, so the later cases
    * also run.
    */
   private void appendExitPoint(List<ComponentEntry> originExitPoints, String tierName) {
      boolean altFlow = TransactionMonitor.altFlow;
      if(!StringUtils.isEmpty(tierName)) {
         List entries = originExitPoints;
         if(entries.isEmpty()) {
            entries.add(new ComponentEntry(TransactionMonitorService.getComponentIdString(), tierName, (String)null, (TransactionExitPointType)null));
            if(!altFlow) {
               return;
            }
         }

         ComponentEntry lastExitPoint = (ComponentEntry)entries.get(entries.size() - 1);
         if(lastExitPoint.isPlaceholder()) {
            lastExitPoint.setLabel(tierName);
            if(!altFlow) {
               return;
            }
         }

         entries.add(new ComponentEntry(TransactionMonitorService.getComponentIdString(), tierName, (String)null, (TransactionExitPointType)null));
      }

   }

   protected boolean isExitCallDisabled(List<ComponentEntry> originExitPoints) {
      return CorrelationHeaderBuilder.hasDisabledExitPoint(originExitPoints);
   }

   /**
    * Rebuilds the upstream exit-point chain from four parallel header lists read at the same
    * indices. The component-name and exit-point component-name lists must be equal in length;
    * otherwise a warning is logged and an empty list returned. When the error flag is set, one
    * more entry is built from the last list elements. The list returned is a ThreadSafeList, which
    * appendExitPoint may later extend.
    */
   protected List<ComponentEntry> parseExitPoints(HeaderBuilder headers) {
      boolean altFlow = TransactionMonitor.altFlow;
      List exitPoints = new ThreadSafeList();
      List originComponentNamesElements = splitList(headers.get(STRINGS[36]));
      List originsTypeElements = splitList(headers.get(STRINGS[78]));
      List originExitPointUrls = splitList(headers.get(STRINGS[82]));
      List originExitPointComponentNames = splitList(headers.get(STRINGS[37]));
      Map originExitPointUrlMap = null;
      // The correlation label map is parsed only when experimental mode or the kernel's new
      // correlation format is on.
      boolean correlationNewSnippetFormatEnabled = this.isEnabledFlag();
      if(correlationNewSnippetFormatEnabled || this.kernelContext.isNewCorrelationFormat()) {
         originExitPointUrlMap = this.parseCorrelationMap(headers.get(STRINGS[81]));
      }

      if(originComponentNamesElements.size() != originExitPointComponentNames.size()) {
         logger.warn(STRINGS[80] + StringUtils.join(originComponentNamesElements) + STRINGS[79] + StringUtils.join(originExitPointComponentNames));
         return exitPoints;
      } else {
         for(int i = 0; i < originComponentNamesElements.size(); ++i) {
            // EnumUtils.parseEnum converts the type text at the same index, so the type list must
            // be at least as long as the name lists.
            TransactionExitPointType type = (TransactionExitPointType)EnumUtils.parseEnum(TransactionExitPointType.class, (String)originsTypeElements.get(i));
            String nextComponentType = (String)originComponentNamesElements.get(i);
            String nextExitPointComponentName = (String)originExitPointComponentNames.get(i);
            String nextExitPointUrl;
            // Without URLs, the type's enum name is used as each entry's URL value; with URLs,
            // each index takes its own.
            if(originExitPointUrls.isEmpty()) {
               nextExitPointUrl = EnumUtils.enumNameCopy(type, type);
               if(altFlow) {
                  nextExitPointUrl = (String)originExitPointUrls.get(i);
               }
            } else {
               nextExitPointUrl = (String)originExitPointUrls.get(i);
            }

            ComponentEntry currentExitPoint = new ComponentEntry(nextComponentType, nextExitPointComponentName, type, nextExitPointUrl);
            // Labels are looked up by 1-based position: the entry at index 0 takes the label keyed
            // 1, and index 2 takes key 3.
            if((this.kernelContext.isNewCorrelationFormat() || correlationNewSnippetFormatEnabled) && originExitPointUrlMap != null) {
               currentExitPoint.setLabel((String)originExitPointUrlMap.get(Integer.valueOf(i + 1)));
            }

            exitPoints.add(currentExitPoint);
            if(altFlow) {
               break;
            }
         }

         // The error entry reads the last element of the type, URL and exit-point component-name
         // lists, so those lists must be non-empty when the error flag is set. Its constructor
         // arguments are ordered differently from the loop's entries, with this component's id
         // string second.
         boolean includeError = StringUtils.getBoolean(headers.get(STRINGS[41]), false);
         if(includeError) {
            String lastTransactionType = (String)originsTypeElements.get(originsTypeElements.size() - 1);
            TransactionExitPointType type = (TransactionExitPointType)EnumUtils.parseEnum(TransactionExitPointType.class, lastTransactionType);
            String originExitPointUrl;
            if(originExitPointUrls.isEmpty()) {
               originExitPointUrl = lastTransactionType;
               if(altFlow) {
                  originExitPointUrl = (String)originExitPointUrls.get(originExitPointUrls.size() - 1);
               }
            } else {
               originExitPointUrl = (String)originExitPointUrls.get(originExitPointUrls.size() - 1);
            }

            String originExitPointComponentName = (String)originExitPointComponentNames.get(originExitPointComponentNames.size() - 1);
            String lastComponentName = TransactionMonitorService.getComponentIdString();
            ComponentEntry callingExitPoint = new ComponentEntry(originExitPointComponentName, lastComponentName, type, originExitPointUrl);
            exitPoints.add(callingExitPoint);
         }

         return exitPoints;
      }
   }

   /**
    * Reads the global experimental switch on every call. It selects label parsing in
    * parseExitPoints and suppresses onTransactionStart in registerFromProperties.
    */
   public boolean isEnabledFlag() {
      return TransactionMonitorService.experimentalMode;
   }

   protected static List<String> splitList(String exitPointString) {
      return StringUtils.splitToList(exitPointString);
   }

   /**
    * Delegates to CorrelationParser. parseExitPoints looks up the result by 1-based exit-point
    * position.
    */
   private Map<Integer, String> parseCorrelationMap(String encoded) {
      return CorrelationParser.parse(encoded);
   }

   /**
    * Listeners are held by the monitor's BT registry, not by this discoverer, so every discoverer
    * using that registry shares them.
    */
   public void addListener(TransactionEntryPoint listener) {
      this.monitorService.getBTRegistry().addListener(listener);
   }

   public void removeListener(TransactionEntryPoint listener) {
      this.monitorService.getBTRegistry().removeListener(listener);
   }

   /**
    * Records a cross-application call, only when the monitor has no cross-app filter. A call is
    * asynchronous if the error flag is set and the last calling exit point is wrapped in the two
    * marker strings. It is also asynchronous if the exit type is JMS, .NET messaging or RabbitMQ.
    * Asynchronous calls need controller 4.0.3 and synchronous ones 4.1.0. The correlation id is
    * the wrapped exit-point string itself, or else the id header.
    */
   public static void addCrossAppBreadCrumb(String originAppId, ComponentEntry callingExitPoint, HeaderBuilder headers, IConfigurationChannel channel, boolean hasError) {
      boolean altFlow = TransactionMonitor.altFlow;
      AgentContext monitorService = TransactionMonitorService.getTransactionMonitor();
      boolean enabled = monitorService.getCrossAppFilter() == null;
      if(enabled) {
         Version controllerVersion = channel.getControllerVersion();
         TransactionExitPointType type = callingExitPoint.getExitPointType();
         List callingExitPoints = splitList(headers.get(STRINGS[37]));
         if(callingExitPoints.size() > 0) {
            String callingExitPointString = (String)callingExitPoints.get(callingExitPoints.size() - 1);
            // && binds tighter than ||, so the marker test counts only together with hasError,
            // while the messaging types count as asynchronous on their own.
            boolean asyncCall = hasError && callingExitPointString.startsWith(STRINGS[34]) && callingExitPointString.endsWith(STRINGS[35]) || type == TransactionExitPointType.JMS || type == TransactionExitPointType.DOTNETMessaging || type == TransactionExitPointType.RABBITMQ;
            // A null controller version records nothing. For example, at 4.0.5 a RabbitMQ call is
            // recorded and a synchronous call is not; at 4.1.0 both are.
            if(controllerVersion != null && (controllerVersion.isAtLeast(version41) || asyncCall && controllerVersion.isAtLeast(version403))) {
               List originComponentNameElements = splitList(headers.get(STRINGS[36]));
               if(originComponentNameElements.size() > 0) {
                  String originComponentStringElement = (String)originComponentNameElements.get(originComponentNameElements.size() - 1);
                  String tx = headers.get(STRINGS[33]);
                  // A missing or empty current-component header skips recording and ends in the
                  // warning below.
                  if(tx != null && !tx.equals("")) {
                     CrossAppBreadCrumb.CallType callType = asyncCall?CrossAppBreadCrumb.CallType.ASYNC:CrossAppBreadCrumb.CallType.SYNC;
                     String correlationIds;
                     if(callingExitPointString.startsWith(STRINGS[34]) && callingExitPointString.endsWith(STRINGS[35])) {
                        correlationIds = callingExitPointString;
                        if(altFlow) {
                           correlationIds = headers.get(STRINGS[13]);
                        }
                     } else {
                        correlationIds = headers.get(STRINGS[13]);
                     }

                     CorrelationHolder correlationDetails = new CorrelationHolder(originAppId, correlationIds, type, callingExitPoint.getExitPointUrl(), originComponentStringElement, tx, channel.getComponentIDString(), callType);
                     // Recording goes through the global monitor fetched above, because this
                     // method is static and has no instance field to use.
                     monitorService.recordCrossAppCall(correlationDetails);
                     if(logger.isDebugEnabled()) {
                        logger.debug(String.format(STRINGS[32], new Object[]{correlationDetails}));
                     }

                     // Without altFlow, the method returns after recording. With it, execution
                     // also falls through to the warning.
                     if(!altFlow) {
                        return;
                     }
                  }

                  logger.warn(STRINGS[38]);
               }
            }
         }
      }

   }

   // Single-character inputs get an extra XOR before the table decoding below.
   private static char[] toChars(String value) {
      // toCharArray yields a fresh array, so decode can overwrite it in place without touching the
      // source string.
      char[] chars = value.toCharArray();
      if(chars.length == 1) {
         chars[0] ^= 0x12;
      }

      return chars;
   }

   // Reverses the five-byte XOR key applied to the string table.
   private static String decode(char[] chars) {
      for(int i = 0; i < chars.length; ++i) {
         int key;
         // The key depends only on position modulo 5, so positions 0, 5 and 10 share one key.
         // Applying the same XOR twice restores a character.
         switch(i % 5) {
         case 0:
            key = 60;
            break;
         case 1:
            key = 71;
            break;
         case 2:
            key = 25;
            break;
         case 3:
            key = 83;
            break;
         default:
            key = 18;
            break;
         }

         chars[i] = (char)(chars[i] ^ key);
      }

      // Interning makes equal decoded values share one String instance.
      return (new String(chars)).intern();
   }
}
