/*
 * Decides which already loaded classes need retransformation and hands them to the abstract hooks
 * that subclasses implement. bindKernel supplies the kernel and its instrumentation context, and
 * setInstrumentation supplies the JVM Instrumentation; both must be set before the retransform
 * methods run. Those methods scan getAllLoadedClasses, test each class against interceptor
 * bindings and pass the chosen classes to retransformLoaded. retransformMatching weighs bindings
 * to apply against bindings to remove, and a class whose two sets pair off exactly is recorded in
 * the class filter instead of being retransformed. Log and event texts come from a static table
 * that decode builds when the class loads.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.AgentInfo;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BciEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CallbackInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply the actual retransformation, transformer registration and the isExcluded test
 * that matchesRule uses for its final answer.
 */
public abstract class AbstractBciEngine
    implements BciEngine
{
    /**
     * Caps how many excluded classes filterUnsupported reports at info level, counted through
     * interceptCount.
     */
    protected static final int LOG_LIMIT = 10;
    /**
     * Built once during class initialization by running each literal through toChars and then
     * decode; code throughout the class reads entries by index, so reordering the entries changes
     * which text each log call writes.
     */
    private static final String[] messages = new String[] {
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")), 
        decode(toChars("")),
        decode(toChars("")), 
        decode(toChars("")),
        decode(toChars("")), 
        decode(toChars("")),
        decode(toChars("")), 
        decode(toChars("")),
        decode(toChars("")), 
        decode(toChars("")),
        decode(toChars("")), 
        decode(toChars("")),
        decode(toChars("")), 
        decode(toChars("")),
        decode(toChars("")), 
        decode(toChars(""))};

    /**
     * Created during field initialization with this, so the delegate receives the engine before
     * the constructor body has run and before bindKernel has supplied a kernel.
     */
    protected RetransformQueueEngine delegate = new RetransformQueueEngine(this);

    private static final Logger logger = Logger.getLogger(decode(toChars("")));

 
    /**
     * Null after the no-argument constructor until bindKernel or setClassFilter sets it;
     * reconcileRules calls recordMatches on it, so it must be set before retransformMatching
     * reaches a class whose bindings pair off.
     */
    private InstrumentationContext classFilter;
    private AgentKernelSpi kernelService;
    private boolean enabled;
    private Instrumentation instrumentation;
    /**
     * Counts excluded classes seen by filterUnsupported; it rises only while the count is below
     * LOG_LIMIT, so it stops at that value.
     */
    protected volatile int interceptCount;

    public AbstractBciEngine()
    {
        // Leaves the class filter null; bindKernel later replaces it with the kernel's context.
        this(null);
    }

    public AbstractBciEngine(InstrumentationContext classFilter)
    {
        this.classFilter = classFilter;
    }

    /**
     * Must run before any retransform method, sendEvent or filterUnsupported, because all of them
     * call through kernelService.
     */
    public void bindKernel(AgentKernelSpi kernelService)
    {
        this.kernelService = kernelService;
        // Overrides any filter given to the constructor with the kernel's own instrumentation
        // context.
        setClassFilter(this.kernelService.getInstrumentationContext());
    }

    public void setClassFilter(InstrumentationContext filter)
    {
        this.classFilter = filter;
    }

    public AgentKernelSpi getKernelService()
    {
        return kernelService;
    }

    public void setInstrumentation(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    public Instrumentation getInstrumentation()
    {
        return instrumentation;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public abstract void addTransformer2(ClassFileTransformer transformer);

    public abstract void applyRules(PendingClass[] pendingClasses) 
        throws BciEngineException2;

    public abstract void retransformClasses2(RetransformRequest request, Class[] classes)
        throws BciEngineException2;

    public abstract void retransformLoaded(RetransformRequest request, Class<?>... classes) 
        throws BciEngineException2;

    /**
     * Names are matched against Class.getName, so they must be dotted binary names; duplicates
     * collapse in the set, and a name loaded by several class loaders retransforms each of those
     * classes with a separate retransformLoaded call. Nothing happens when the engine is disabled
     * or the kernel has no InstrumentationContext service.
     */
    public void retransformByName(RetransformRequest rr, String... classNames)
        throws BciEngineException2
    {
        if (!enabled) {
            return;
        }

        Set classSet = new HashSet();
        // Iteration order does not matter because the names only go into a set.
        int i = classNames.length - 1;
        while (i >= 0) {
            classSet.add(classNames[i]);
            i--;
        }

        InstrumentationContext filter = (InstrumentationContext)this.kernelService.getService(InstrumentationContext.class);
        if (null == filter) {
            logger.warn(messages[0]);
            return;
        }

        // Needs setInstrumentation to have been called, or this dereference fails.
        Class<?>[] appClasses = this.instrumentation.getAllLoadedClasses();
        for (Class klass : appClasses) {
            if (classSet.contains(klass.getName())) {
                retransformLoaded(rr, klass);
            }
        }
    }

    /**
     * Collects every loaded class whose bindings to apply and bindings to remove do not cancel
     * out, then retransforms all of them in one retransformLoaded call.
     */
    public void retransformMatching(RetransformRequest rr, Set<InterceptorBinding> matchers, Set<InterceptorBinding> exclusions, boolean endOfPhase)
        throws BciEngineException2
    {
        if (!enabled) {
            return;
        }

        // With no bindings on either side no class can change, so the scan is skipped.
        if ((matchers.isEmpty()) && (exclusions.isEmpty()))
        {
            return;
        }

        InstrumentationContext filter = (InstrumentationContext)this.kernelService.getService(InstrumentationContext.class);
        if (null == filter) {
            logger.warn(messages[0]);
            return;
        }

        // While the agent configuration is disabled, only the end-of-phase call is allowed to
        // proceed.
        if ((AgentKernel.getConfig().isDisabled()) && (!endOfPhase))
        {
            return;
        }
        try
        {
            Set retransformList = new HashSet();

            for (Class klass : instrumentation.getAllLoadedClasses()) {
                if (ExcludedClassFilter.isExcludedClass(klass)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(messages[3] + klass.getName() + messages[2]);
                    }

                }
                else
                {
                    List<InterceptorBinding> positiveMatches = null;
                    List<InterceptorBinding> negativeMatches = null;

                    // Converts to the slash form the filter and ClassContext expect, for example
                    // java.util.Map becomes java/util/Map.
                    String className = klass.getName().replace('.', '/');
                    ClassLoader loader = klass.getClassLoader();
                    // Classes inside the filter's scope are skipped entirely, with no matching or
                    // logging.
                    if (filter.getFilter().matchesScope(className, loader))
                    {
                        continue;
                    }

                    // The match lists are created only on first use, so a class that matches
                    // nothing keeps both lists null and is dropped by the check below.
                    for (InterceptorBinding nd : matchers) {
                        if (matchesRule(klass, loader, nd)) {
                            if (positiveMatches == null) {
                                positiveMatches = new ArrayList();
                            }
                            positiveMatches.add(nd);
                        }
                    }
                    for (InterceptorBinding nd : exclusions) {
                        // Name-scoped exclusions match only by the slash-form class name in their
                        // excluded-name set; the rule itself is not evaluated for them.
                        if (nd.isNameScoped()) {
                            if (nd.getExcludedNames().contains(className)) {
                                if (negativeMatches == null) {
                                    negativeMatches = new ArrayList();
                                }
                                negativeMatches.add(nd);

                            }

                        }
                        else if (matchesRule(klass, loader, nd)) {
                            if (negativeMatches == null) {
                                negativeMatches = new ArrayList();
                            }
                            negativeMatches.add(nd);
                        }
                    }

                    if ((positiveMatches != null) || (negativeMatches != null)) {
                        // A true result means every binding to apply pairs with an equivalent
                        // removal, so the class is left as it is.
                        if (reconcileRules(klass, positiveMatches, negativeMatches))
                        {
                            if (logger.isTraceEnabled()) {
                                logger.trace(String.format(messages[5], new Object[] { klass.getName() }));
                            }
                        }
                        else
                        {
                            retransformList.add(klass);

                            logMismatches(klass, positiveMatches, negativeMatches);
                        }
                    }

                }

            }

            // All collected classes go to retransformLoaded together in a single call.
            if (retransformList.size() > 0) {
                logger.info(messages[6] + retransformList.size() + messages[4]);
                retransformLoaded(rr, (Class[])retransformList.toArray(new Class[retransformList.size()]));
            }
            // BciEngineException2 from the subclass reaches the caller unchanged; any other
            // Throwable is logged together with the matcher set and swallowed.
            return; } catch (BciEngineException2 e) {
            throw e;
        } catch (Throwable e) {
            logger.warn(messages[1] + matchers, e);
        }
    }

    /**
     * Bindings whose scope is a CallbackInterceptor never match. Otherwise the rule's matcher is
     * tested on a loader-and-name context and its scope on that context plus the class and its
     * class info. When both pass, the result is isExcluded(klass), and a false result is logged at
     * info. Any Throwable is logged and yields false.
     */
    private boolean matchesRule(Class<?> klass, ClassLoader loader, InterceptorBinding nd)
    {
        try
        {
            TransformRule rule = nd.getRule();

            if (rule.getScope() instanceof CallbackInterceptor) {
                return false;
            }

            ClassContext context = new ClassContext(loader, klass.getName().replace('.', '/'));
            InstrumentationContext filter = (InstrumentationContext)this.kernelService.getService(InstrumentationContext.class);

            ClassContext2 cc2 = new ClassContext2(klass, filter.getClassInfo(klass.getName()));

            if (!rule.getMatcher().matches(context) || !rule.getScope().matches(context, cc2))
            {
                return false;
            }

            if (isExcluded(klass)) {
                return true;
            }

            logger.info(klass + messages[10]);
            return false;
        } catch (Throwable e) {
            logger.warn(messages[11] + klass + messages[12] + nd, e);
        }return false;
    }

    /**
     * Publishes an INFO agent event stamped with the current time, carrying the account and node
     * name as flags, through the kernel's event sink; bindKernel must have run first.
     */
    protected final void sendEvent(String subType, String message)
    {
        Map flags = new HashMap();
        flags.put(messages[15], AgentInfo.getAccountName());
        flags.put(messages[14], AgentInfo.getNodeName());
        AgentEventData agentEvent = new AgentEventData(TimeUtil.getTimestamp(), NotificationSeverity.INFO, EventType.AGENT_EVENT, flags, message);

        agentEvent.setSubType(subType);
        this.kernelService.getEvents().getSink().publish(agentEvent);
    }

    protected abstract boolean isExcluded(Class<?> targetClass);

    /**
     * Returns, in their original order, the classes the instrumentation context does not exclude.
     * Excluded classes are logged at info until interceptCount reaches LOG_LIMIT, so the first ten
     * across all calls are reported there, and after that at debug only when debug is enabled.
     */
    protected Class<?>[] filterUnsupported(Class<?>... stream)
    {
        InstrumentationContext filter = (InstrumentationContext)getKernelService()
                .getService(InstrumentationContext.class);

        List supportedClasses = new ArrayList(stream.length);

        for (Class klass : stream) {
            if (!(filter.isExcluded(klass))) {
                supportedClasses.add(klass);
            }
            else if (this.interceptCount++ < LOG_LIMIT) {
                logger.info(messages[17] + klass.getName());
            }
            else if (logger.isDebugEnabled()) {
                logger.debug(messages[17] + klass.getName());
            }
            else if (this.interceptCount == LOG_LIMIT) {
                logger.info(messages[16]);
            }
        }

        return ((Class[])supportedClasses.toArray(new Class[supportedClasses.size()]));
    }

    // Pairs every positive match with an equivalent negative match; when all of them pair up,
    // the class is already in the wanted state and the pairs are recorded instead of retransforming.
    private boolean reconcileRules(Class<?> klass, List<InterceptorBinding> positiveMatches, List<InterceptorBinding> negativeMatches)
    {
        // Stays false unless both lists exist and have equal length, so a class with only
        // additions or only removals is always retransformed.
        boolean valid = false;

        if ((positiveMatches != null) && (negativeMatches != null) && (positiveMatches.size() == negativeMatches.size()))
        {
            // Works on copies so the caller's lists stay whole for logMismatches when pairing
            // fails.
            positiveMatches = new ArrayList(positiveMatches);
            negativeMatches = new ArrayList(negativeMatches);
            List pairs = new ArrayList(positiveMatches.size());
            Iterator pit = positiveMatches.iterator();
            while (pit.hasNext()) {
                InterceptorBinding pnd = (InterceptorBinding)pit.next();
                Iterator nit = negativeMatches.iterator();
                // Scans the removals for the first one equivalent to the current addition; each
                // removal can be used at most once. For additions [A, B] and removals [B2, A2],
                // with A equivalent to A2 and B to B2, A takes A2, B takes B2 and both copies end
                // up empty.
                do {
                    if (!(nit.hasNext())) break;
                    InterceptorBinding nnd = (InterceptorBinding)nit.next();
                    if (pnd.isEquivalent(nnd)) {
                        pit.remove();
                        nit.remove();
                        // Each pair is stored with the removal first and the addition second.
                        pairs.add(new InterceptorBinding[] { nnd, pnd });
                        break;
                    }
                }
                while (0 == 0);
            }
            // An empty addition list means the removals emptied too, since both started at the
            // same length.
            if (positiveMatches.size() == 0) {
                if (logger.isTraceEnabled()) {
                    logger.trace(String.format(messages[13], new Object[] { klass.getName() }));
                }

                this.classFilter.recordMatches(klass, pairs);
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Only bindings that are not name-scoped are logged; additions and removals use different
     * middle texts from the table.
     */
    private void logMismatches(Class<?> klass, List<InterceptorBinding> positiveMatches, List<InterceptorBinding> negativeMatches)
    {
        if (positiveMatches != null)
            for (InterceptorBinding nd : positiveMatches) {
                if (!(nd.isNameScoped()))
                    logger.info(messages[7] + klass.getName() + messages[9] + nd +
                            "");
            }
        if (negativeMatches != null)
            for (InterceptorBinding nd : negativeMatches)
                if (!(nd.isNameScoped()))
                    logger.info(messages[7] + klass.getName() + messages[8] + nd +
                            "");
    }

    /**
     * Returns the string's characters; a one-character string first has its character XORed with
     * 'T', and any other length is returned unchanged before decode runs.
     */
    private static char[] toChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 'T');
        }

        return chars;
    }

    /**
     * XORs each character in place with one of five keys chosen by position modulo 5; position 7,
     * for example, gives 7 % 5 = 2 and key '#'. The array argument is modified.
     */
    private static String decode(char[] s) {
        int limit = s.length;

        for (int counter = 0; counter < limit; counter++) {
            int type = counter % 5;
            switch (type) {
            case 0:
                s[counter] = (char)(s[counter] ^ '\002');
                break;
            case 1:
                s[counter] = (char)(s[counter] ^ 25);
                break;
            case 2:
                s[counter] = (char)(s[counter] ^ '#');
                break;
            case 3:
                s[counter] = (char)(s[counter] ^ '^');
                break;
            default:
                s[counter] = (char)(s[counter] ^ 'T');
            }

        }

        // Interning makes equal results share one String instance.
        return new String(s).intern();
    }
}
