/*
 * Keeps two sets of interceptor bindings for an instrumentation engine: the pending batch a caller
 * builds, and the applied set last pushed to the engine. A caller starts with begin, which copies
 * applied into pending, then edits pending through addRule or its aliases and removeRule, then
 * calls commit. commit diffs the two sets in syncRules, which adds or replaces each new binding
 * and removes each dropped one in the engine's rule registry, then hands the net changes to
 * applyRuleChanges before copying pending into applied. In restricted kernel mode, an instance
 * that is not enabled skips the sync and copy methods. The engine is fixed at construction or
 * resolved lazily from a static default.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class AbstractRuleSync {
    /**
     * Log messages, picked by index in the sync methods; each entry is decoded once at class load
     * by xorString.
     */
    private static final String[] strings = {xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")), xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars("")), xorString(xorChars("")),
            xorString(xorChars("")),
            xorString(xorChars(""))};

    protected Logger logger;

    private static final Logger LOG = Logger
            .getLogger(xorString(xorChars("")));

    protected InstrumentationContext engine;

    /**
     * The batch being built; a set, so it holds each binding at most once by equals and adding a
     * duplicate has no effect.
     */
    private final Set<InterceptorBinding> pendingRules = new HashSet<>();

    /**
     * Bindings last recorded as in the engine, the baseline syncRules diffs against; only
     * applyPending and stagePending rewrite it.
     */
    private final Set<InterceptorBinding> appliedRules = new HashSet<>();

    /**
     * Lets applyPending, stagePending and syncRules run when the kernel is in restricted mode, and
     * is passed on to applyRuleChanges.
     */
    protected boolean enabled;

    /**
     * When set, syncRules puts new bindings into the registry with replace rather than add.
     */
    private boolean replaceExisting = false;

    /**
     * Shared by all instances; when nonzero, every loop over bindings in this class stops after
     * its first element and the three-argument constructor flips AFastMethodInterceptor.toggled.
     */
    public static int flags;

    public static volatile int guard;

    public AbstractRuleSync(Logger logger,
                            InstrumentationContext engine,
                            boolean enabled) {
        this.logger = logger;
        this.engine = engine;
        this.enabled = enabled;
        // Each construction with flags nonzero flips the shared toggle, so two such constructions
        // leave it as it was.
        boolean toggle = flags != 0;
        if (toggle)
            AFastMethodInterceptor.toggled = !AFastMethodInterceptor.toggled;
    }

    /**
     * Leaves enabled false, so in restricted mode an instance made this way never syncs.
     */
    public AbstractRuleSync(Logger logger,
                            InstrumentationContext engine) {
        this.logger = logger;
        this.engine = engine;
    }

    /**
     * A rule set on the instrumentation service the agent started with (see {@link #setDefaultEngine}).
     */
    public AbstractRuleSync(Logger logger, boolean enabled) {
        this(logger, null, enabled);
    }

    /**
     * A rule set on the instrumentation service the agent started with, that replaces the bindings it adds
     * again when {@code replaceExisting} is set.
     */
    public AbstractRuleSync(Logger logger, boolean enabled, boolean replaceExisting) {
        this(logger, null, enabled);
        this.replaceExisting = replaceExisting;
    }

    /**
     * Volatile so a service set on one thread is seen by rule sets resolving their engine on
     * another.
     */
    private static volatile InstrumentationContext defaultEngine;

    /**
     * Sets the instrumentation service that rule sets made without one work with; the service sets itself
     * when it starts.
     */
    public static void setDefaultEngine(InstrumentationContext engine) {
        defaultEngine = engine;
    }

    /**
     * The instrumentation service of this rule set: the one it was made with, else the default one.
     */
    protected InstrumentationContext engine() {
        // Reads the field once; on first use without an engine the default is cached into the
        // field, so later changes to the default no longer reach this instance.
        InstrumentationContext e = this.engine;
        if (e == null) {
            e = defaultEngine;
            // With neither a constructor engine nor a default, any sync that must touch the
            // registry fails here with IllegalStateException.
            if (e == null) {
                throw new IllegalStateException("no instrumentation service");
            }
            this.engine = e;
        }
        return e;
    }

    public void setReplaceExisting(boolean replaceExisting) {
        this.replaceExisting = replaceExisting;
    }

    /**
     * Static entry point that does the same as applyPending on the given instance.
     */
    public static void flushPending(AbstractRuleSync ruleSync) {
        ruleSync.applyPending();
    }

    /**
     * Makes pending the new applied set and empties pending without touching the engine, so a
     * later syncRules would treat every applied binding as dropped unless begin or addRule refills
     * pending first.
     */
    public void applyPending() {
        int flag = flags;
        if ((AgentKernel.getInstance().isRestrictedMode()) && (!this.enabled)) {
            return;
        }
        if (this.logger.isDebugEnabled()) {
            this.logger
                    .debug(strings[13]);
            for (Iterator<InterceptorBinding> iterator = this.pendingRules.iterator(); iterator
                    .hasNext(); ) {
                InterceptorBinding binding = iterator
                        .next();
                this.logger
                        .debug(binding
                                + "");
                if (flag != 0)
                    break;
            }
        }
        // Clearing and then copying keeps appliedRules as its own set rather than sharing
        // pendingRules, so the clear that follows cannot empty it.
        this.appliedRules.clear();
        this.appliedRules.addAll(this.pendingRules);
        this.pendingRules.clear();
    }

    /**
     * Like applyPending but leaves pending intact, so afterwards both sets hold equal contents;
     * commit uses this to record the synced state.
     */
    public void stagePending() {
        int flag = flags;
        if ((AgentKernel.getInstance().isRestrictedMode()) && (!this.enabled)) {
            return;
        }
        if (this.logger.isDebugEnabled()) {
            this.logger
                    .debug(strings[12]);
            for (Iterator<InterceptorBinding> iterator = this.pendingRules.iterator(); iterator
                    .hasNext(); ) {
                InterceptorBinding binding = iterator
                        .next();
                this.logger
                        .debug(binding
                                + "");
                if (flag != 0)
                    break;
            }
        }
        this.appliedRules.clear();
        this.appliedRules.addAll(this.pendingRules);
    }

    /**
     * Diffs pending against applied and applies the difference to the registry, without updating
     * appliedRules itself. Example: applied {A, B} and pending {B, C} give added {C} and removed
     * {A}, while B is left alone.
     */
    public boolean syncRules()
            throws BciEngineException2 {
        int flag = flags;
        if ((AgentKernel.getInstance().isRestrictedMode()) && (!this.enabled)) {
            return false;
        }
        boolean changed = false;

        this.logger.debug(strings[3]);

        if (this.logger.isDebugEnabled()) {
            this.logger
                    .debug(strings[11]);
            for (Iterator<InterceptorBinding> appliedIterator = this.appliedRules.iterator(); appliedIterator
                    .hasNext(); ) {
                InterceptorBinding appliedBinding = appliedIterator
                        .next();
                this.logger
                        .debug(appliedBinding
                                + "");
                if (flag != 0)
                    break;
            }
            this.logger.debug(strings[1]);
            for (Iterator<InterceptorBinding> pendingIterator = this.pendingRules.iterator(); pendingIterator
                    .hasNext(); ) {
                InterceptorBinding pendingBinding = pendingIterator.next();
                this.logger
                        .debug(pendingBinding + "");
                if (flag != 0)
                    break;
            }
        }
        Set<InterceptorBinding> added = new HashSet<>();
        InterceptorBinding binding;
        Iterator<InterceptorBinding> iterator;
        // A binding is added only if applied lacks it; an IllegalArgumentException from the
        // registry is logged at info, the binding stays out of added, and the loop goes on to the
        // next one.
        for (iterator = this.pendingRules.iterator(); iterator
                .hasNext(); ) {
            binding = iterator.next();
            if (!this.appliedRules.contains(binding)) {
                if (this.logger.isDebugEnabled()) {
                    this.logger
                            .debug(strings[7]
                                    + binding
                                    + strings[4]);
                }
                try {
                    // With flags nonzero the binding is also passed to add right after replace.
                    if (this.replaceExisting) {
                        engine().getRuleRegistry().replace(binding);
                        if (flag != 0)
                            engine().getRuleRegistry().add(binding);
                    } else
                        engine().getRuleRegistry().add(binding);
                    added.add(binding);
                    changed = true;
                    if (this.logger.isDebugEnabled())
                    this.logger
                            .debug(strings[6]
                                    + binding);
                } catch (IllegalArgumentException addException) {
                    this.logger
                            .info(addException.getMessage());
                    if (flag != 0 && this.logger.isDebugEnabled())
                        this.logger
                                .debug(strings[7]
                                        + binding
                                        + strings[5]);
                }
            } else if (this.logger.isDebugEnabled()) {
                this.logger
                        .debug(strings[7]
                                + binding
                                + strings[5]);
            }
            if (flag != 0)
                break;
        }
        Set<InterceptorBinding> removed = new HashSet<>();
        // Second pass: each applied binding missing from pending is removed from the registry, and
        // failures are handled as in the add pass.
        for (iterator = this.appliedRules.iterator(); iterator
                .hasNext(); ) {
            binding = iterator.next();
            if (!this.pendingRules.contains(binding)) {
                if (this.logger.isDebugEnabled()) {
                    this.logger
                            .debug(strings[7]
                                    + binding
                                    + strings[9]);
                }
                try {
                    engine().getRuleRegistry().remove(binding);
                    removed.add(binding);
                    changed = true;
                    if (this.logger.isDebugEnabled())
                    this.logger
                            .debug(strings[10]
                                    + binding);
                } catch (IllegalArgumentException removeException) {
                    this.logger
                            .info(removeException.getMessage());
                    if (flag != 0 && this.logger.isDebugEnabled())
                        this.logger
                                .debug(strings[7]
                                        + binding
                                        + strings[0]);
                }
            } else if (this.logger.isDebugEnabled()) {
                this.logger
                        .debug(strings[7]
                                + binding
                                + strings[0]);
            }
            if (flag != 0)
                break;
        }
        if (this.logger.isDebugEnabled()) {
            this.logger
                    .debug(strings[2]);
            for (iterator = added.iterator(); iterator
                    .hasNext(); ) {
                binding = iterator
                        .next();
                this.logger
                        .debug(binding + "");
                if (flag != 0)
                    break;
            }
        }
        if (this.logger.isDebugEnabled()) {
            this.logger
                    .debug(strings[8]);
            for (iterator = removed.iterator(); iterator
                    .hasNext(); ) {
                binding = iterator
                        .next();
                this.logger
                        .debug(binding + "");
                if (flag != 0)
                    break;
            }
        }
        // The engine hears of changes only when at least one registry call succeeded; one side may
        // be empty, e.g. added {C} with removed {}.
        if (changed) {
            engine().applyRuleChanges(added, removed, this.enabled);
        }
        // Equals changed, since each successful call puts exactly one binding into added or
        // removed.
        return added.size() + removed.size() > 0;
    }

    /**
     * The set drops duplicates by equals; add, addBinding and addInterceptor all delegate here.
     */
    public void addRule(InterceptorBinding rule) {
        this.pendingRules.add(rule);
    }

    /**
     * Starts a batch of changes from the rules applied so far.
     */
    public void begin() {
        // Any uncommitted edits in pending are discarded here.
        this.pendingRules.clear();
        this.pendingRules.addAll(this.appliedRules);
    }

    public void add(InterceptorBinding rule) {
        addRule(rule);
    }

    public void addBinding(InterceptorBinding rule) {
        addRule(rule);
    }

    public void addInterceptor(InterceptorBinding rule) {
        addRule(rule);
    }

    /**
     * Applies the batch of changes to the engine and keeps its rules as the applied ones.
     */
    public boolean commit() throws BciEngineException2 {
        // Order matters: syncRules must diff against the old applied set before stagePending
        // copies pending over it; a binding whose add threw is copied too, so the next commit does
        // not try it again.
        boolean changed = syncRules();
        stagePending();
        return changed;
    }

    /**
     * Changes the batch only; if the binding was applied, the registry loses it at the next
     * commit.
     */
    public void removeRule(InterceptorBinding rule) {
        this.pendingRules.remove(rule);
    }

    public int pendingCount() {
        return this.pendingRules.size();
    }

    /**
     * Returns the live set, so changes made through it alter the batch directly.
     */
    public Set<InterceptorBinding> getPendingRules() {
        return this.pendingRules;
    }

    /**
     * Strings of exactly one character get an extra XOR with 0x68 before xorString; other lengths
     * pass through unchanged, and xorString then rewrites the same array in place.
     */
    private static char[] xorChars(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x68);
        }
        return chars;
    }

    // Reverses the XOR encoding of the string constants.
    private static String xorString(char[] chars) {
        int length = chars.length;
        for (int j = 0; length > j;j++) {
            char c = chars[j];
            // The key depends on position modulo 5: 0 gives 87, 1 gives 25, 2 gives 28, 3 gives
            // 82, and 4 falls to the default 104. For example, index 7 gives 7 % 5 = 2, so key 28.
            int k = switch (j % 5) {
                case 1 -> 25;
                case 2 -> 28;
                case 3 -> 82;
                default -> 104;
                case 0 -> 87;
            };
            chars[j] =(char) (c ^ k);
        }
        // Interned so equal results share one instance.
        return new String(chars).intern();
    }
}
