/*
 * Collects hotspot methods into two MBeanManager sets and a per-class method cache, and counts
 * each new entry in hotspotCount. start schedules this object so that run fires every
 * HotspotSettings.flushIntervalMs. Each run flushes when the count is nonzero and either the
 * interval has passed or the count has reached HotspotSettings.flushThreshold, then hands queued
 * class names to the instrumentation context's applyClasses. A flush resets the counter, rebuilds
 * and commits interceptor rules while the agent is active, writes the sets, cached methods and
 * pending ids to the snapshot writer, and schedules a delayed PendingMBeanRegistration. The lock
 * object guards scheduling, the instance monitor guards the synchronized methods, and
 * pendingClasses uses its own monitor.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.boot.hotspot.HotspotDirectory;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registers hotspot methods, keeps track of the methods recorded per class and
 * periodically flushes the collected hotspots.
 */
public class SnapshotMethodRegistrar implements JavaSpecificHook {

	/**
	 * The logger name comes from running the literal through toCharArrayDecoded and then
	 * decodeChars. MESSAGES entries are built the same way and are addressed by index, so
	 * reordering the array changes what each log call prints.
	 */
	private static final Logger LOG = Logger.getLogger(decodeChars(toCharArrayDecoded("")));
	private final InstrumentationContext bciEngine;
	private final PojoInterceptorRegistrar hotspotRegistry;
	private final SnapshotXmlWriter snapshotWriter;
	private final SnapshotManager2 snapshotContext;

	/**
	 * Filled by addPendingId and setSnapshotIds. A flush writes the ids to the snapshot writer,
	 * then copies them into a PendingMBeanRegistration and clears them.
	 */
	private final Set<Long> pendingIds = CollectionUtil.toSet();
	/**
	 * Receives the methods from registerHotspotMethod, and is checked by recordClassMethods.
	 */
	private final MBeanManager excludeFilter;
	/**
	 * Receives the generic class methods from registerGenericMethods. It is fed to the interceptor
	 * registrar and the writer right after excludeFilter.
	 */
	private final MBeanManager includeFilter;

	/**
	 * Tracks existing class/methods as they are committed to the Agent.
	 */
	private final CacheMap<String, Set<String>> classMethods = new CacheMap<String, Set<String>>();

	/**
	 * Assigned by start under lock; start schedules nothing while this is non-null.
	 */
	private ScheduledTask scheduledTask = null;
	private final Object lock = new Object();
	/**
	 * Together with hotspotCount, decides in shouldFlush when the next flush is due. Both are
	 * reset by every flush and by reset.
	 */
	private long lastResetTime = TimeUtil.currentMillis();
	private int hotspotCount = 0;
	/**
	 * Only stored and returned by the accessors; no logic in this class reads it.
	 */
	private boolean enabled = false;
	/**
	 * Written by setStopping as the inverse of its argument, and directly by setRunning.
	 */
	private volatile boolean running = false;
	private final Scheduler scheduler;
	private final Set<String> pendingClasses = new HashSet<String>();
	/**
	 * Keeps rules from being added twice, using InterceptorBinding's equals and hashCode through
	 * the HashSet.
	 */
	private final Set<InterceptorBinding> registeredInterceptors = new HashSet<InterceptorBinding>();

	private static final String[] MESSAGES = new String[] {
			decodeChars(toCharArrayDecoded("")),
			decodeChars(toCharArrayDecoded("")),
			decodeChars(toCharArrayDecoded("")),
			decodeChars(toCharArrayDecoded("")),
			decodeChars(toCharArrayDecoded("")),
			decodeChars(toCharArrayDecoded("")),
			decodeChars(toCharArrayDecoded("")),
			decodeChars(toCharArrayDecoded("")),
			decodeChars(toCharArrayDecoded("")),
			decodeChars(toCharArrayDecoded("")),
			decodeChars(toCharArrayDecoded("")),
			decodeChars(toCharArrayDecoded("")),
			decodeChars(toCharArrayDecoded("")),
			decodeChars(toCharArrayDecoded("")),
			decodeChars(toCharArrayDecoded("")),
			decodeChars(toCharArrayDecoded("")),
			decodeChars(toCharArrayDecoded("")),
			decodeChars(toCharArrayDecoded("")),
			decodeChars(toCharArrayDecoded("")),
			decodeChars(toCharArrayDecoded("")),
			decodeChars(toCharArrayDecoded("")),
			decodeChars(toCharArrayDecoded("")),
			decodeChars(toCharArrayDecoded("")),
			decodeChars(toCharArrayDecoded("")) };

	/**
	 * Each construction binds two new fast interceptors globally. When singlePass is set, it also
	 * inverts the shared fastPathEnabled flag rather than assigning a fixed value.
	 */
	public SnapshotMethodRegistrar(InstrumentationContext bciEngine, SnapshotManager2 snapshotContext,
			Scheduler scheduler) {

		this.bciEngine = bciEngine;
		// The registrar is reset, filled from both sets and committed on every flush while the
		// agent is active.
		this.hotspotRegistry = new PojoInterceptorRegistrar(LOG, bciEngine, false);
		this.snapshotWriter = new SnapshotXmlWriter(snapshotContext);
		this.snapshotContext = snapshotContext;
		this.scheduler = scheduler;

		this.includeFilter = new MBeanManager(true, snapshotContext, null);
		this.excludeFilter = new MBeanManager(false, snapshotContext, null);

		// register the FastInterceptors
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new FirstFastInterceptor());
		FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SecondFastInterceptor());

		if (HotspotSettings.singlePass) {
			AFastMethodInterceptor.fastPathEnabled = !AFastMethodInterceptor.fastPathEnabled;
		}
	}

	/**
	 * Registers a hotspot method unless the method is already recorded for the
	 * class.
	 * 
	 * @return true if the method was newly added
	 */
	public boolean registerHotspotMethod(String className, String methodName, boolean mbean, String id) {

		// Skips methods already cached in classMethods. Otherwise the method always goes to
		// HotspotDirectory, but true is returned and the count raised only when it is new to
		// excludeFilter. Calling twice with the same pair reaches HotspotDirectory twice and
		// returns true, then false.
		boolean result = false;

		if (!isExcluded(className, methodName)) {
			HotspotDirectory.registerHotspotMethod(className, methodName, mbean, id);

			if (!excludeFilter.contains(className, methodName) && excludeFilter.add(className, methodName)) {
				LOG.info(MESSAGES[9] + className + MESSAGES[5] + methodName + MESSAGES[10] + (mbean ? MESSAGES[8] : MESSAGES[6]) + MESSAGES[22]);
				result = true;
				hotspotCount++;
			}
		}
		return result;
	}

	/**
	 * Registers several hotspot methods of a class; ids and signatures are only
	 * used when their lists have the same size as the method list.
	 */
	public void registerHotspotMethods(String className, List<String> methods, boolean mbean, List<String> values,
			List<String> signatures) {

		boolean loopKiller = HotspotSettings.singlePass;
		// Ids and signatures are used only when their list sizes match. With 3 methods and 2 ids,
		// for example, every id is null.
		Iterator<String> v = (values != null && values.size() == methods.size()) ? values.iterator() : null;
		Iterator<String> s = (signatures != null && signatures.size() == methods.size()) ? signatures.iterator() : null;

		for (String name : methods) {

			String id = (v != null) ? v.next() : null;
			String signature = (s != null) ? s.next() : null;
			// The result only controls the debug log; signatures are defined whether or not the
			// method was new.
			boolean registered = registerHotspotMethod(className, name, mbean, id);

			if (signature != null) {
				defineMethodSignatures(className, name, signature);
			}

			if (registered && LOG.isDebugEnabled()) {
				LOG.debug(MESSAGES[1] + className + "" + name + (mbean ? MESSAGES[2] : MESSAGES[3]));
			}

			// With singlePass set, only the first method of the list is processed.
			if (loopKiller) {
				break;
			}
		}
	}

	/**
	 * Parses the signature list and defines each signature pair for the method.
	 */
	private void defineMethodSignatures(String className, String name, String signatures) {
		boolean loopKiller = HotspotSettings.singlePass;
		try {
			String list = signatures;
			if (signatures.startsWith("") && signatures.endsWith("")) {
				// Drops the first and last characters of the list before splitting it.
				list = signatures.substring(1, signatures.length() - 1);
			}

			String[] data = list.split("");
			for (String item : data) {
				String parts[] = item.split("");
				// Items that do not split into exactly two parts are ignored. A part that is not a
				// number throws, the catch below logs it, and the remaining items are skipped.
				if (parts.length == 2) {
					HotspotDirectory.defineMethodSignature(className, name, Long.parseLong(parts[0]),
							Long.parseLong(parts[1]));
				}
				if (loopKiller) {
					break;
				}
			}
		} catch (Throwable t) {
			LOG.error(MESSAGES[4], t);
		}
	}

	/**
	 * Registers generic class hotspot methods.
	 */
	public void registerGenericMethods(String className, List<String> methods, boolean mbean, List<String> values) {
		boolean loopKiller = HotspotSettings.singlePass;

		for (String name : methods) {
			// Unlike registerHotspotMethod, HotspotDirectory is called only while the method is
			// not yet in includeFilter.
			if (!isExcluded(className, name) && !includeFilter.contains(className, name)) {
				HotspotDirectory.registerGenericClassHotspotMethod(className, name, mbean);

				if (!includeFilter.contains(className, name) && includeFilter.add(className, name)) {
					LOG.info(MESSAGES[9] + className + MESSAGES[5] + name + MESSAGES[10] + (mbean ? MESSAGES[8] : MESSAGES[6]) + MESSAGES[7]);
					hotspotCount++;
				}
			}
			if (loopKiller) {
				break;
			}
		}
	}

	/**
	 * Caches the methods for the given class.
	 */
	public void recordClassMethods(String className, String methodNames) {

		boolean loopKiller = HotspotSettings.singlePass;
		// Uses the set that putIfAbsent returns, or its own new set when the call returns null, so
		// two threads adding the same class end up sharing one set.
		Set<String> methods = classMethods.get(className);
		if (methods == null) {
			Set<String> toAdd = CollectionUtil.toSet();
			methods = classMethods.putIfAbsent(className, toAdd);
			if (methods == null) {
				methods = toAdd;
			}
		}

		String[] names = StringUtils.split(methodNames);
		for (String name : names) {
			methods.add(name);

			// A matching name counts as a change and can trigger an immediate flush, without
			// waiting for the scheduled run.
			if (excludeFilter.matches(className, name)) {
				LOG.warn(MESSAGES[23] + className + "" + name);
				hotspotCount++;
				if (shouldFlush()) {
					flush(true);
				}
			}

			if (loopKiller) {
				break;
			}
		}
	}

	/**
	 * Once cleared, isExcluded is false for every method, so the register methods reach
	 * HotspotDirectory and the sets again.
	 */
	public void clearClassMethods() {
		classMethods.clear();
	}

	public boolean isAgentActive() {
		return bciEngine.isActive();
	}

	/**
	 * Called by the scheduler. Despite the true argument, the flush still happens only when
	 * shouldFlush agrees; true only makes the flush write to the snapshot writer. Pending classes
	 * are sent on every run.
	 */
	@Override
	public void run() {
		flush(true);
		sendPendingClasses();
	}

	/**
	 * Start the background refresh task.
	 */
	public void start() {

		// Uses a separate lock rather than the instance monitor, so start and stop never wait for
		// a flush in progress.
		synchronized (this.lock) {
			if (scheduledTask == null) {
				this.lastResetTime = TimeUtil.currentMillis();
				// The first run and each later run are flushIntervalMs apart.
				scheduledTask = this.scheduler.schedule(this, HotspotSettings.flushIntervalMs, HotspotSettings.flushIntervalMs,
						AgentTimeUnit.MILLISECONDS);
				if (LOG.isDebugEnabled()) {
					LOG.debug(MESSAGES[0]);
				}
			}
		}
	}

	/**
	 * Cancel the background refresh task.
	 */
	public void stop() {
		synchronized (this.lock) {
			if (scheduledTask != null) {
				scheduledTask.cancel(false);
				if (LOG.isDebugEnabled()) {
					LOG.debug(MESSAGES[11]);
				}
			}
		}
	}

	/**
	 * Flushes update to hotspot config if required, according to time or count.
	 * 
	 * @param isForced
	 */
	synchronized void flush(boolean isForced) {
		// Passes isInternal as false, so shouldFlush alone decides whether anything happens.
		flushInternal(isForced, false);
	}

	synchronized void flushInternal(boolean isForced, boolean isInternal) {
		// isInternal skips the time and count test, so setShutdownRequested flushes even when the
		// count is zero.
		if (isInternal || shouldFlush()) {
			hotspotCount = 0;
			lastResetTime = TimeUtil.currentMillis();

			if (LOG.isDebugEnabled()) {
				LOG.info(MESSAGES[21] + hotspotCount + "");
				excludeFilter.log(MESSAGES[20]);
				includeFilter.log(MESSAGES[19]);
			}

			try {
				// The interceptor rules are rebuilt from scratch: reset, both sets added in order,
				// then commit. This happens only when the kernel or the instrumentation context
				// reports active.
				if (AgentKernel.getInstance().isActive() || isAgentActive()) {

					hotspotRegistry.reset();
					excludeFilter.accept(hotspotRegistry);
					includeFilter.accept(hotspotRegistry);
					hotspotRegistry.commit();
				}

				// Runs whether or not the agent is active.
				sendHotspotMethods(isForced);

				if (pendingIds.size() > 0 && isAgentActive()) {
					// The ids are copied and cleared before scheduling, so ids added during the
					// 120-second delay go into the next batch. The writer has already received
					// them in sendHotspotMethods.
					Set<Long> toUpdate = new HashSet<Long>(this.pendingIds);
					this.pendingIds.clear();

					AgentConfiguration.getScheduler().schedule(new PendingMBeanRegistration(this, toUpdate), 120L,
							AgentTimeUnit.SECONDS);
				}
			} catch (BciEngineException2 e) {
				e.log(LOG, this.getClass().getSimpleName() + MESSAGES[18]);
			}
		}
	}

	/**
	 * Writes the hotspot methods and pending ids to the snapshot writer.
	 */
	void sendHotspotMethods(boolean isForced) {
		boolean breakOut = HotspotSettings.singlePass;
		// An unforced call writes nothing.
		if (isForced) {
			if (snapshotWriter.isReady()) {
				excludeFilter.accept(snapshotWriter);
				includeFilter.accept(snapshotWriter);

				for (String className : classMethods.keySet()) {
					Set<String> methodSet = classMethods.get(className);

					// Classes whose cached set is empty are left out.
					if (methodSet.size() > 0) {
						snapshotWriter.writeClassMethods(className,
								methodSet.toArray(new String[methodSet.size()]));
					}

					if (breakOut) {
						break;
					}
				}

				// The ids are written but not cleared; flushInternal clears them afterwards.
				snapshotWriter.writeIds(pendingIds);
				if (!breakOut) {
					return;
				}
			}

			LOG.error(MESSAGES[12]);
		}
	}

	/**
	 * True when classMethods already holds this method for the class.
	 */
	private boolean isExcluded(String className, String methodName) {
		return containsEntry(classMethods, className, methodName);
	}

	private boolean containsEntry(Map<String, Set<String>> methods, String className, String methodName) {
		Set<String> current = methods.get(className);
		return current != null && current.contains(methodName);
	}

	String describeState() {
		// Reports the whole seconds left until the time-based flush, which turns negative once
		// overdue, and the changes left before the threshold. For example, with a reset at 1000,
		// an interval of 60000 and a current time of 31500: (61000 - 31500) / 1000 = 29.
		return (lastResetTime + HotspotSettings.flushIntervalMs - TimeUtil.currentMillis()) / 1000L + MESSAGES[13]
				+ (HotspotSettings.flushThreshold - hotspotCount) + MESSAGES[14];
	}

	/**
	 * @return true if it is time to flush
	 */
	boolean shouldFlush() {
		// A zero count never flushes, however much time has passed. With a threshold of 10, a
		// count of 10 flushes at once, before the interval ends.
		if (hotspotCount > 0) {
			// Flush according to time or count
			return (TimeUtil.currentMillis() > lastResetTime + HotspotSettings.flushIntervalMs || hotspotCount >= HotspotSettings.flushThreshold);
		} else {
			return false;
		}
	}

	/**
	 * Not counted, so an id added here is written only once some other change makes the count
	 * nonzero.
	 */
	public void addPendingId(Long id) {
		pendingIds.add(id);
	}

	public synchronized void setSnapshotIds(Set<Long> ids) {
		// Each id adds one toward the flush threshold; an empty set changes nothing.
		if (!ids.isEmpty()) {
			pendingIds.addAll(ids);
			hotspotCount += ids.size();
		}
	}

	public void setShutdownRequested(boolean requested) {
		// Passing false does nothing.
		if (requested) {
			flushInternal(true, true);
		}
	}

	public void setStopping(boolean stopping) {
		running = !stopping;
	}

	/**
	 * Uses a plain HashSet, unlike recordClassMethods, and counts a method only the first time it
	 * is added.
	 */
	public synchronized void registerMethod(String className, String methodName) {
		Set<String> methods = classMethods.get(className);
		if (methods == null) {
			methods = new HashSet<String>();
			classMethods.put(className, methods);
		}
		if (methods.add(methodName)) {
			hotspotCount++;
		}
	}

	/**
	 * Clears the cache, ids and counter. The two MBeanManager sets and pendingClasses are kept.
	 */
	public synchronized void reset() {
		classMethods.clear();
		pendingIds.clear();
		hotspotCount = 0;
		lastResetTime = TimeUtil.currentMillis();
	}

	// -----------------------------------------------------
	// Accessors
	// -----------------------------------------------------

	public void setEnabled(boolean flag) {
		this.enabled = flag;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean flag) {
		running = flag;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * Binds the second fast interceptor to the given class method once.
	 */
	public void registerInterceptor(String className, String name) {

		// The binding is identified by class, method name and SecondFastInterceptor, so a second
		// call with the same pair adds no rule.
		MethodMatcher methodChecker = new MethodMatcher(className, new String[] { name });
		InterceptorBinding view = new InterceptorBinding(methodChecker, SecondFastInterceptor.class);
		if (!registeredInterceptors.contains(view)) {
			registeredInterceptors.add(view);

			this.bciEngine.getRuleSync().addRule(view);

			if (LOG.isDebugEnabled()) {
				LOG.debug(MESSAGES[16] + className + MESSAGES[15] + name + "");
			}
		}
	}

	/**
	 * Queues a class name to be applied on the next run.
	 */
	public void addPendingClass(String name) {

		// Names offered while the agent is inactive are dropped, not queued.
		if (isAgentActive()) {
			synchronized (pendingClasses) {
				pendingClasses.add(name);
			}
		}
	}

	/**
	 * Queues several class names to be applied on the next run.
	 * 
	 * @param classNames
	 */
	public void addPendingClasses(Collection<String> classNames) {
		if (isAgentActive()) {
			synchronized (pendingClasses) {
				pendingClasses.addAll(classNames);
			}
		}
	}

	private void sendPendingClasses() {
		List<String> updates;
		// Copies and clears the queue under its monitor, then calls applyClasses outside it, so
		// addPendingClass is not blocked while classes are applied. If applyClasses throws, the
		// batch is logged and not queued again.
		synchronized (this.pendingClasses) {
			updates = new ArrayList<String>(pendingClasses.size());
			updates.addAll(this.pendingClasses);
			pendingClasses.clear();
		}

		if (updates.size() > 0) {
			String[] entries = updates.toArray(new String[updates.size()]);

			try {
				this.bciEngine.applyClasses(entries);
			} catch (BciEngineException2 e) {
				e.log(LOG, this.getClass().getSimpleName() + MESSAGES[17]);
			}
		}
	}

	private static char[] toCharArrayDecoded(String arg) {
		// Only a one-character input is changed, by XOR with 51. That character is then XORed
		// again with the index-0 value in decodeChars. Longer inputs pass through unchanged.
		char[] chars = arg.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 51);
		}
		return chars;
	}

	static Logger getLogger() {
		return LOG;
	}

	/**
	 * Accessor for snapshotContext
	 * 
	 * @return snapshotContext
	 */
	static SnapshotManager2 getSnapshotContext(SnapshotMethodRegistrar registrar) {
		return registrar.snapshotContext;
	}

	// XOR-decodes the given characters with a fixed five-value key
	private static String decodeChars(char[] dst) {
		// Overwrites the given array in place; the callers pass fresh arrays from toCharArray.
		for (int _c = 0, m = 0, l = dst.length; _c < l; _c++, m = 0) {
			switch (_c % 5) {
			case 0:
				m = 23;
				break;
			case 1:
				m = 76;
				break;
			case 2:
				m = 92;
				break;
			case 3:
				m = 122;
				break;
			default:
				m = 51;
				break;
			}
			dst[_c] = (char) (dst[_c] ^ m);
		}
		return new String(dst).intern();
	}
}
