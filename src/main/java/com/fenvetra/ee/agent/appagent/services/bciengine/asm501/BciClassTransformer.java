/*
 * Serves as the agent's JVM class file transformer: it screens each class load, then works out
 * which interceptors apply and rewrites the class bytes with ASM, followed by an optional advice
 * pass. The five-argument transform filters by class name and loader, notifies load listeners and
 * hands surviving classes to the BciEngineService; its finally block always clears a per-thread
 * marker and records bootstrap class definitions. instrument gathers interceptor bindings, records
 * class attributes and calls transformBytes. transformBytes chooses between runtime
 * retransformation, a rewrite under the agent loader's lock, or a plain rewrite, and
 * transformWithCollection runs the ASM pass, advice, optional verification and statistics.
 * Settings are static and read from properties at class initialization; bootstrapStats counters
 * are shared across calls, and a null return means the class is left unchanged.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm501;

import com.fenvetra.asm501.org.objectweb.asm.ClassReader;
import com.fenvetra.asm501.org.objectweb.asm.ClassVisitor;
import com.fenvetra.asm501.org.objectweb.asm.ClassWriter;
import com.fenvetra.asm501.org.objectweb.asm.tree.analysis.AnalyzerException;
import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.IAgentClassLoader;
import com.fenvetra.ee.agent.appagent.boot.hotspot.HotspotDirectory;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.AgentEventSender;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.ClassLoadListener;
import com.fenvetra.ee.agent.appagent.services.InstrumentationConfigLoader;
import com.fenvetra.ee.agent.appagent.services.bciengine.AgentCounters;
import com.fenvetra.ee.agent.appagent.services.bciengine.AgentRuntimeSettings;
import com.fenvetra.ee.agent.appagent.services.bciengine.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.AgentFailureSwitch;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassLoadTracker;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.ModifiedMethods;
import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.AttributeRecord;
import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.AttributeStore;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BootstrapStatistics;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionClassScanner;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugTransformationEvent;
import com.fenvetra.ee.agent.util.AgentLogger;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.spi.EventContext;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 *
 * transform is called before the actual class is loaded. bytecode
 * instrumentation is done in instrument
 *
 */
public final class BciClassTransformer implements ClassFileTransformer, AgentCounters
{

	private static final String dumpDirKey;

	private static final String verifyKey;

	private static final String reTransformKey;

	private static final String adviceKey;

	private static final String selfClassKey;

	/**
	 * When non-null, each class that instrument transforms has its original and new bytes written
	 * into two subdirectories of this path; it is null when its property is unset, which turns
	 * dumping off.
	 */
	private static final String dumpDirectory;

	/**
	 * Enables the ClassValidator check in transformWithCollection, which can reject instrumented
	 * bytes.
	 */
	private static final boolean verifyEnabled;

	/**
	 * Together with AgentEntryPoint.reTransformSupported, sends eligible bootstrap classes to
	 * tryRuntimeRetransform instead of being rewritten here.
	 */
	private static final boolean reTransformEnabled;

	/**
	 * Gates runAdvice; when false, the advice pass always yields null.
	 */
	private static final boolean adviceEnabled;

	/**
	 * Class-file major version at or above which stack map frames are computed; compared with the
	 * value read by majorVersion.
	 */
	static final int FRAMES_MIN_VERSION = 50;

	/**
	 * Class-file major version at or above which the writer computes frames and maxs and the
	 * reader expands frames; below it only maxs are computed and frames are skipped.
	 */
	static final int COMPUTE_MIN_VERSION = 50;

	private static final String preDirName;

	private static final String postDirName;

	private static final com.fenvetra.ee.util.spi.TimeSource clock;

	/**
	 * Source of interceptor bindings, exclusion rules, the disabled flag and the logger used
	 * throughout.
	 */
	private final AgentContext context;

	/* Listeners notified when a class is being loaded */
	private List<ClassLoadListener> listeners = null;

	/**
	 * Shared value placed into TransformMarker.ACTIVE while a thread is inside transform, so other
	 * code can tell it is running within the transformer; the finally block removes it.
	 */
	private static Object marker;

	/**
	 * Set once at class initialization from JavaAgent.isInstrumentationAvailable; transformBytes
	 * requires it before taking the locking or retransform path.
	 */
	private static boolean instrumentable;

	/**
	 * Name read from a property in the constructor; a first-time load of a class with this name is
	 * not instrumented.
	 */
	private String selfClassName;

	static List<String> seenClasses;

	static Object lock;

	BciEngineService service;

	static final int LIMIT_SMALL = 200;

	static final int LIMIT_LARGE = 600;

	/**
	 * Null until setRuntimeSettings is called; while it stays null, tryRuntimeRetransform does
	 * nothing.
	 */
	private AgentRuntimeSettings runtimeSettings;

	/**
	 * Used to guard tracing against potential recursion problems.
	 */
	private final ThreadLocal<Boolean> tracingGuard;

	/**
	 * Built with true in the constructor; instrument reports each class name to it twice before
	 * any bindings are looked up.
	 */
	private final com.fenvetra.ee.agent.appagent.services.bciengine.AgentFailureSwitch failureSwitch;

	/**
	 * Volatile because transform may run on many threads; it may be null after construction, so
	 * transform and instrument each ask the service again while it is still missing.
	 */
	private volatile BootstrapStatistics bootstrapStats;

	/**
	 * Constructs a BciClassTransformer
	 * 
	 * @param context
	 *            - The AgentContext
	 * @param service
	 *            - The BciEngineService
	 */
	public BciClassTransformer(AgentContext context,
			BciEngineService service)
	{
		this.context = context;
		this.service = service;
		this.failureSwitch = new AgentFailureSwitch(true);
		this.selfClassName = PropertyUtil.readProperty(selfClassKey);
		this.tracingGuard = new ThreadLocal<>();
		// The info provider may not exist yet, so a null here is tolerated and retried lazily.
		this.bootstrapStats = service.getInfoProvider();
	}

	/**
	 * Sets the AgentRuntimeSettings
	 * 
	 * @param runtimeSettings
	 *            - The AgentRuntimeSettings.
	 */
	public void setRuntimeSettings(AgentRuntimeSettings runtimeSettings)
	{
		this.runtimeSettings = runtimeSettings;
	}

	/**
	 * Four-argument entry point without a ProtectionDomain; it skips all loader and name screening
	 * in the other transform and goes straight to instrument.
	 */
	public byte[] transform(ClassLoader loader, String className,
			Class<?> classBeingRedefined, byte[] classfileBuffer)
			throws InstrumentationException
	{
		return instrument(loader, className, classBeingRedefined, classfileBuffer);
	}

	/**
	 * Adapts a TransactionClassScanner into a ClassLoadListener, so the scanner receives every
	 * class name that passes the screening in transform.
	 */
	public void setMonitor(final TransactionClassScanner monitor)
	{
		addListener(new ClassLoadListener()
		{
			public void onClassLoad(String className)
			{
				monitor.onClassLoaded(className);
			}
		});
	}

	/**
	 * Adds a listener for classes that are loaded
	 * 
	 * @param listener
	 *            - The listener that will be notified when classes are loaded.
	 */
	public void addListener(ClassLoadListener listener)
	{
		// The list is created on the first registration, so notifyListeners must tolerate it being
		// null.
		if (listeners == null)
			listeners = new ArrayList<ClassLoadListener>();
		listeners.add(listener);
	}

	/**
	 * Notifies the listeners for the classes that are loaded
	 * 
	 * @param className
	 *            - class name.
	 */
	public void notifyListeners(String className)
	{
		// Listeners run in registration order on the loading thread, after the class has passed
		// every filter and before the engine sees the bytes.
		if (listeners != null)
		{
			for (ClassLoadListener l : listeners)
			{
				l.onClassLoad(className);
			}
		}
	}


	/**
	 * Emitted whenever a class is skipped or fails, but only if debug transformation listeners are
	 * registered, so that building the event costs nothing otherwise.
	 */
	private static void logDebugTransformation(String clazz)
	{
		AgentDebugEventSender.getInstance().onEvent(new AgentDebugTransformationEvent(strings[22], clazz, null, null));
	}

	/**
	 * transform is called before the actual class is loaded. bytecode instrumentation is done in instrument
	 */
	public byte[] transform(ClassLoader loader, String className,
			Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
			byte[] classfileBuffer)
	{
		// Counts every first-time load, even for classes that are later skipped, and lets
		// redefinitions through uncounted; returning null from any branch leaves the class bytes
		// unchanged.
		if (bootstrapStats == null)
			bootstrapStats = service.getInfoProvider();

		if (bootstrapStats != null && classBeingRedefined == null)
			bootstrapStats.incrementNumClassesLoaded(1);

		// This return happens before the try block, so when the agent is disabled neither the
		// marker cleanup nor bootstrap caching runs.
		if (context.isDisabled())
			return null;

		try
		{
			/* Mark this thread as being inside the transformer. */
			com.fenvetra.ee.agent.appagent.services.bciengine.TransformMarker.ACTIVE.set(marker);
			if (className == null)
			{
				return null;
			}

			// An excluded class only triggers a stack-trace log; execution continues, and the
			// class may still be instrumented if later checks allow it.
			if (service.isExcludedClass(className))
			{
				logStackTrace(className, loader);
			}

			// The self class is skipped only on its first load; a redefinition of it goes on to
			// the remaining checks.
			if (className.equals(selfClassName)
					&& classBeingRedefined == null)
			{
				context.getLogger().info(strings[8] + className
						+ strings[7]);
				return null;
			}
			else if (loader == AgentEntryPoint.getClassLoader()
					&& !InstrumentationConfigLoader.isReloadScheduled())
			{
				if (AgentDebugEventSender.hasTransformationListeners)
					logDebugTransformation(className);

				return null;
			}
			else
			{
				// Skipped loaders are recognized by the exact runtime class name of the loader, so
				// a subclass of that loader is not skipped.
				if (isSkippedLoader(loader))
				{
					if (AgentDebugEventSender.hasTransformationListeners)
						logDebugTransformation(className);

					return null;
				}
				else
				{

					// The tracker is told about the load before the exclusion check, so it also
					// sees classes that are then ignored.
					ClassLoadTracker.onClassLoading(className);
					if (isIgnored(className, loader))
					{
						if (AgentDebugEventSender.hasTransformationListeners)
							logDebugTransformation(className);

						return null;
					}
				}
			}

			/* notify listener that a class is being loaded */
			notifyListeners(className);

			// hand the class over to the engine for instrumentation
			return service.transform(this, loader, className,
					classBeingRedefined, classfileBuffer);
		}
		catch (Throwable t)
		{
			// Any Throwable, including errors from the engine, is logged and swallowed so a
			// failing class still loads unmodified; control then falls through to return null.
			if (AgentDebugEventSender.hasTransformationListeners)
			{
				logDebugTransformation(className);
			}
			context.getLogger().warn(
					strings[5] + loader + strings[6]
							+ className);
			context.getLogger().logThrowable(t);
		}
		finally
		{
			// The marker is cleared first so bootstrap caching runs outside the transformer
			// marking; the finally block covers every early return, including a null class name.
			com.fenvetra.ee.agent.appagent.services.bciengine.TransformMarker.ACTIVE.remove();
			cacheBootstrapClass(className, loader, classBeingRedefined, classfileBuffer);

		}

		return null;
	}

	/**
	 * Acts only on first-time bootstrap loads: a non-null name and bytes, a null loader, and no
	 * class being redefined. It stores the bytes in the descriptor cache, informs the context
	 * service and counts the load, logging rather than throwing on any failure.
	 */
	private void cacheBootstrapClass(
    	String className, 
    	ClassLoader loader, 
    	Class<?> classBeingRedefined, 
    	byte[] classfileBuffer)
    {
        try
        {
            if (className != null && loader == null && classBeingRedefined == null && classfileBuffer != null)
            {
                /*
                 * Record bootstrap class definitions as they are seen.
                 */
                ClassDescriptorCache cdc = (ClassDescriptorCache) service.getClassDescriptorCache();
                if (cdc != null)
                {
                    cdc.defineNamedClass(className, classfileBuffer, loader);
                }

                service.getContextService().onBootstrapClassLoaded(className);
                if (bootstrapStats != null)
                    bootstrapStats.incrementNumberOfBootstrapClassLoads(1);
            }
        }
        catch (Throwable t)
        {
            context.getLogger().warn(strings[5] + loader + strings[48] + strings[47]  + className);
            context.getLogger().logThrowable(t);
        }
    }

	/**
	 * 
	 * This method invokes the byte code instrumentation on a class.
	 * 
	 * @throws InstrumentationException
	 */
	public byte[] instrument(ClassLoader loader, String className,
			Class<?> classBeingRedefined, byte[] classfileBuffer)
			throws InstrumentationException
	{
		// Runs whether instrument is reached through transform or called directly, and uses lazy
		// stats lookup like transform.
		failureSwitch.onFailure(className);

		if (bootstrapStats == null)
			bootstrapStats = service.getInfoProvider();

		// check on the tracing.
		boolean tracing = bootstrapStats != null && bootstrapStats.isTracingEnabledFor(className);
		// Tracing is switched on in the service only for the duration of this call; the finally
		// block below switches it off again on every exit path.
		if (tracing)
			service.enableTracing();

		try {
			if (tracing)
			{
				context.getLogger().info(
					String.format(strings[16], className,
							(classBeingRedefined == null) ? strings[17] : strings[18]));
			}

			failureSwitch.onFailure(className);

			// The first binding lookup uses only the loader and name; the byte-level context is
			// built only when it is needed.
			ClassContext classContext = new ClassContext(loader, className);

			// collect the interceptors that apply to this class.
			InterceptorBinding[] bindings = context.getInterceptorBindings(classContext);

			// second call with more information, including the byte code.
			ClassContext2 classContext2 = null;
			// A redefinition always gets a detailed context carrying the live Class; a first-time
			// load gets one only when the service asks for class details.
			if (classBeingRedefined != null)
			{
				classContext2 = new ClassContext2(classBeingRedefined,
						service.needsClassDetails(className), classfileBuffer);

			}
			else
			{
				if (service.needsClassDetails(className))
					classContext2 = new ClassContext2(className,
							classfileBuffer, loader);
			}

			// Refinement can narrow or replace the first bindings using the class bytes; when no
			// detailed context exists, the name-based bindings are used as they are.
			if (classContext2 != null)
			{
				bindings = context.refineInterceptorBindings(classContext, classContext2,
						bindings);
				if (tracing) {
					context.getLogger()
							.info(strings[13]);
					for (InterceptorBinding b : bindings)
					{
						context.getLogger().info(
							String.format(strings[15], b));
					}
				}
			}

			// Attributes are recorded from the original bytes before any rewriting, and only on
			// first-time loads; recordAttributes itself skips redefinitions.
			recordAttributes(classContext, classContext2, classfileBuffer);

			ClassInterceptorBinding[] cbindings = context
					.getClassInterceptorBindings(classContext);

			if (tracing) {
				context.getLogger().info(strings[14]);
				for (ClassInterceptorBinding b : cbindings)
				{
					context.getLogger().info(
						String.format(strings[15], b));
				}
			}

			// A class is rewritten only if it has method or class interceptors or is listed as a
			// hotspot class; the hotspot directory is keyed by dotted names, so "pkg/sub/Foo" is
			// looked up as "pkg.sub.Foo".
			if (bindings.length > 0 || cbindings.length > 0 || HotspotDirectory.isHotspotClass(className.replace('/', '.')))
			{
				byte[] ret;
				ret = transformBytes(classfileBuffer, classContext,
						classContext2, bindings, cbindings, tracing);

				if (tracing) {
					context.getLogger().info(
							String.format(strings[20], (ret != null) ? strings[21] : strings[19],
									className));
				}

				// Only successful rewrites are dumped, and the original buffer is passed alongside
				// so both versions can be written.
				if (dumpDirectory != null && ret != null)
					dumpTransformed(ret, classContext, classContext2,
							classfileBuffer);
				// A rewrite of a class that has a redefined Class is counted both as transformed
				// and as retransformed.
				if (ret != null && bootstrapStats != null)
				{
					bootstrapStats.incrementNumClassesTransformed(1);
					if (classContext2 != null && classContext2.getRedefinedClass() != null)
						bootstrapStats.incrementNumClassesRetransformed(1);
				}
				return ret;
			}
		}
		finally
		{
			if (tracing)
				service.disableTracing();
		}


		// we do not have any interceptors that we need to
		// instrument this class.
		return null;
	}

	/**
	 * Ensures the dump directory exists and is a directory, creating it if needed; on any failure
	 * it logs a warning and writes nothing.
	 */
	private void dumpTransformed(byte[] ret, ClassContext classContext,
			ClassContext2 classContext2, byte[] o)
	{
		AgentLogger log = context.getLogger();

		File file = new File(dumpDirectory);

		if (!file.exists())
		{
			if (!file.mkdirs())
			{
				log.warn(
						strings[43] + dumpDirectory + "");
				return;
			}

		}

		if (!file.isDirectory())
		{
			log.warn(strings[41]
					+ dumpDirectory
								+ strings[42]);
			return;
		}

		writeDumpDirs(file, ret, classContext, classContext2, o);
	}

	/**
	 * Creates the pre and post subdirectories; o is written under the pre directory and ret under
	 * the post directory. If either directory cannot be created, neither file is written.
	 */
	private void writeDumpDirs(File file, byte[] ret,
			ClassContext classContext, ClassContext2 classContext2, byte[] o)
	{
		AgentLogger log = context.getLogger();
		File preDir = new File(file, preDirName);
		File postDir = new File(file, postDirName);

		if (!preDir.exists())
		{
			if (!preDir.mkdirs())
			{
				log.warn(strings[0]
					+ preDir.getAbsolutePath());
				return;
			}
		}

		if (!postDir.exists())
		{
			if (!postDir.mkdirs())
			{
				log.warn(strings[0]
					+ postDir.getAbsolutePath());
				return;
			}
		}

		/* Dump the old class bytes in the proper directory */
		writeClassFile(preDir, o, classContext, classContext2, log);

		writeClassFile(postDir, ret, classContext, classContext2, log);
	}

	/**
	 * Maps the class name onto a package path: for "pkg.sub.Foo", dots become slashes to give
	 * "pkg/sub/Foo", the last slash is at index 7, so the directory is "pkg/sub" and the file stem
	 * is "Foo". A name without a slash leaves the directory part empty and writes straight into
	 * dir.
	 */
	private void writeClassFile(File dir,
				byte[] o,
				ClassContext classContext,
				ClassContext2 classContext2,
				AgentLogger log)
	{
		String className = classContext.getClassName().replace('.', '/');
		int idx = className.lastIndexOf('/');
		String dirStr = "";
		String fileName = className;

		if (idx != -1)
		{
			dirStr = className.substring(0, idx);
			fileName = className.substring(idx + 1);
		}

		File ndir = new File(dir.getAbsolutePath() + File.separator + dirStr);

		if (!ndir.exists())
		{
			if (!ndir.mkdirs())
			{
				log.warn(strings[54]
									+ ndir.getAbsolutePath()
									+ "");
				return;
			}

		}

		File file = new File(ndir.getAbsolutePath()
									 + File.separator + fileName
									 + strings[53]);

		// An earlier dump of the same class is renamed by appending the current clock time, so
		// repeated transformations keep older copies.
		if (file.exists())
		{
			// move the existing file aside
			File newName = new File(file.getAbsolutePath() + ""
					+ clock.currentTime());
			if (!file.renameTo(newName))
			{
				log.warn(
						strings[51]
										+ file.getAbsolutePath() + "");
			}

			// if the rename failed, remove the old file
			if (file.exists())
			{
				file.delete();
			}
		}

		// Success is reported at warn level, so dumped files show up in logs set to warnings.
		try
		{
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(o);
			fos.close();
			log.warn(strings[52]
								+ file.getAbsolutePath() + "");
		}
		catch (IOException e)
		{
			log.warn(
					strings[50]
								+ file.getAbsolutePath() + strings[49]
					+ e.getMessage());
		}
	}

	/**
	 * Matches the loader's runtime class name exactly against a fixed entry of the strings table;
	 * a null bootstrap loader is never skipped here.
	 */
	private boolean isSkippedLoader(ClassLoader loader)
	{
		return loader != null
				&& loader.getClass().getName()
						.equals(strings[1]);
	}

	/**
	 * Returns null whenever the class is handed to retransformation, abandoned, or hits a
	 * RuntimeException. An InstrumentationException from collectAttributes reaches the caller
	 * instead.
	 */
	private byte[] transformBytes(byte[] classfileBuffer,
			ClassContext classContext, ClassContext2 classContext2,
			InterceptorBinding[] bindings, ClassInterceptorBinding[] cbindings, boolean tracing)
			throws InstrumentationException
	{
		byte[] ret = null;

		// The loader of this transformer class is checked below for IAgentClassLoader, since that
		// loader provides the lock.
		ClassLoader cl = this.getClass().getClassLoader();

		Collection<AttributeRecord> ca = collectAttributes(classContext,
				classContext2, classfileBuffer);

		try
		{
			// The locking path applies only to bootstrap classes on their first load, and only
			// when instrumentation is available and BCI locking is not disabled; every other class
			// is rewritten directly in the else branch.
			if (instrumentable && !AgentKernel.getInstance().isBciLockingDisabled()
					&& cl instanceof IAgentClassLoader
					&& classContext.getClassLoader() == null
					/* skip classes that are already being redefined */
					&& !(classContext2 != null && classContext2.getRedefinedClass() != null)
				)
			{
				IAgentClassLoader loader = (IAgentClassLoader) cl;
				// When runtime retransformation is both supported and enabled, this call produces
				// no bytes; ret is still null, so the class loads unchanged now and is
				// retransformed later.
				if (AgentEntryPoint.reTransformSupported
						&& reTransformEnabled)
				{
					tryRuntimeRetransform(classContext, classfileBuffer);
					if (tracing) {
						context.getLogger().info(String.format(strings[40], classContext.getClassName()));
					}
					// the class is handed over to runtime retransformation.
					return ret;
				}

				// The lock is tried, not waited for; if another thread holds it, the class is
				// abandoned instead of blocking the class load.
				if (loader.tryToLock())
				{
					try
					{
						ret = transformWithCollection(classfileBuffer,
								classContext, classContext2, bindings, cbindings,
								ca, tracing);
					
					}
					finally
					{
						loader.releaseLock();
					}

				}
				else
				{
					context.getLogger()
							.warn(
									strings[37]
											+ classContext.getClassName()
											+ strings[38]);
					// Abandoning passes the original bytes to the instrumentation rules so they
					// can keep track of this class.
					abandonClass(classContext, classfileBuffer);
				}
			}
			else
			{
				ret = transformWithCollection(classfileBuffer,
						classContext, classContext2, bindings, cbindings, ca, tracing);
			}
		}
		catch (RuntimeException re)
		{
			service.getLogger().error(re.toString());
			service.getLogger().logThrowable(re);
			service.getLogger().error(String.format(strings[39], classContext.getClassName()));
		}

		return ret;
	}

	/**
	 * instrument class
	 */
	private byte[] transformWithCollection(byte[] classfileBuffer,
			ClassContext classContext, ClassContext2 classContext2,
			InterceptorBinding[] bindings, ClassInterceptorBinding[] cbindings,
			Collection<AttributeRecord> ca, boolean tracing)
	{
		// Either returns rewritten bytes, possibly advice-transformed, or null when neither the
		// visitor nor advice changed anything or verification rejected the result.
		byte[] ret;
		boolean modified;

		// With major version 52 both flags below are true: the reader expands frames and the
		// writer computes frames and maxs. With version 49 frames are skipped and only maxs are
		// computed.
		int majorVersion = majorVersion(classfileBuffer);
		if (tracing) {
			context.getLogger().info(String.format(strings[33], classContext.getClassName(), majorVersion));
		}
		boolean computeMaxsOver = majorVersion >= COMPUTE_MIN_VERSION;
		boolean computeFramesOver = majorVersion >= FRAMES_MIN_VERSION;

		// expand frames for newer class files, otherwise skip them
		int cvflags = computeMaxsOver ? ClassReader.EXPAND_FRAMES
				: ClassReader.SKIP_FRAMES;
		int flags = computeMaxsOver ? (ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS)
				: ClassWriter.COMPUTE_MAXS;

		// The writer is built from the reader and also receives the loader, class name and
		// original bytes.
		ClassReader cr = new ClassReader(classfileBuffer);
		ClassWriter cw = new BciClassWriter(cr, flags,
				classContext.getClassLoader(), classContext.getClassName(), classfileBuffer,
				computeMaxsOver);
		// Without exemption, the visitor writes straight into the class writer; exempt classes get
		// an extra visitor between the two.
		ClassVisitor cv = (cw);

		// wrap the writer for classes that need exempt handling
		if (ExemptClassVisitor.isExempt(classContext.getClassName()))
		{
			cv = (new ExemptClassVisitor(classContext.getClassName(),
					cw, context.getLogger()));
		}

		InstrumentingVisitor iv = new InstrumentingVisitor(cv,
				this.context, classContext, classContext2,
				bindings, cbindings,computeMaxsOver, computeFramesOver, ca, tracing);

		
		// Parsing the original bytes drives the whole chain: reader, then InstrumentingVisitor,
		// then the optional exempt visitor, then the writer.
		cr.accept(iv,
				cvflags);

		modified = iv.isModified();
		if (tracing)
			context.getLogger().info(String.format(strings[32], classContext.getClassName(), modified ? strings[21] : strings[19]));

		byte[] advice;
		// Advice runs on the instrumented bytes when the visitor changed something and on the
		// original bytes otherwise; a null advice result keeps whatever came before.
		if (modified)
		{
			ret = cw.toByteArray();
			advice = runAdvice(ret, classContext, classContext2, bindings, flags);

			if (tracing) {
				context.getLogger().info(
					String.format(strings[34], classContext.getClassName(),
							!Arrays.equals(ret, advice) ? strings[21] : strings[19]));
			}

			if (advice != null)
				ret = advice;

		}
		else
		{
			advice = runAdvice(classfileBuffer, classContext,
					classContext2, bindings, flags);
			if (tracing) {
				context.getLogger().info(String.format(strings[34], classContext.getClassName(),
						(advice != null ? strings[21] : strings[19])));
			}

			// If advice changed an otherwise untouched class, that output is verified like any
			// other rewrite; if advice also returned null, the class is left alone and no stats
			// are recorded.
			if (advice != null)
			{
				ret = advice;
				modified = true;
			}
			else
				return null;
		}

		// check if we can really verify
		if (modified && verifyEnabled && !service.isPassiveMode())
		{
			// A full check covers the instrumented bytes; if it throws, the original bytes are
			// checked in a reduced mode to see whether the same failure was already there.
			try
			{
				verify(ret, classContext.getClassLoader(), iv
						.getModifiedMethods(), true);
			}
			catch (Throwable t)
			{
				context.getLogger().info(
						strings[35] + t.toString()
								+ strings[31]
								+ classContext.getClassName());

				// Stays false when the original bytes pass, because the catch block below is then
				// never entered; that case counts as a failure caused by the instrumentation.
				boolean errorsAreTheSame = false;
				try
				{
					// if the original class fails the same way,
					// the failure is not caused by the instrumentation.
					verify(classfileBuffer, classContext.getClassLoader(),
							iv.getModifiedMethods(), false);
				}
				catch (Throwable t2)
				{
					errorsAreTheSame = sameFailure(t, t2);
				}

				// Instrumented bytes are kept when the original class fails in the same way;
				// otherwise the failure is reported as an agent event, both versions are dumped,
				// and the class loads unmodified.
				if (!errorsAreTheSame)
				{
					context
							.getLogger()
							.info(
									strings[36]);

					context.getLogger().logThrowable(t);

					reportFailure(classContext, t);
					dumpFailedClass(classContext, classContext2,
							classfileBuffer, ret);
					ret = null;
					if (bootstrapStats != null)
						bootstrapStats.incrementNumValidationFailures(1);
				}
			}
		}

		// done with instrumentation
		if (ret != null && bootstrapStats != null)
		{
			// Counts the methods the visitor changed, even when only advice modified the output.
			bootstrapStats.incrementNumMethodsTransformed(iv.getModifiedMethods().count());
			if (bootstrapStats.isDetailCollection())
				bootstrapStats.defineModifiedClassAndMethods(classContext.getClassName(), iv.getModifiedMethods());
		}

		return ret;
	}

	/**
	 * Validation is done by ClassValidator against the given loader; full selects the thorough
	 * check used for instrumented bytes.
	 */
	private final void verify(byte[] b, ClassLoader cl, ModifiedMethods l, boolean full)
			throws AnalyzerException
	{
		(new ClassValidator(b, cl, this.context.getLogger())).check(l, full);
	}

	/**
	 * Compares two failures by their class and message parts.
	 */
	private final boolean sameFailure(Throwable expected, Throwable actual)
	{
		// Failures of different exception classes never match.
		if (expected.getClass() != actual.getClass())
			return false;

		String string = strings[46];

		// Both toString texts are split on the same fixed separator and then compared piece by
		// piece; they match only if they have the same number of pieces and each pair is equal.
		String[] split = expected.toString().split(
				strings[46]);
		String[] split2 = actual.toString().split(
				strings[46]);

		if (split.length != split2.length)
			return false;

		boolean rc = true;
		for (int i = 0; i < split.length; i++)
			rc = rc && split[i].equals(split2[i]);

		return rc;
	}
	
	/**
	 * A class is ignored if the context excludes this name and loader pair or if the service
	 * excludes the loader itself.
	 */
	private boolean isIgnored(String className, ClassLoader loader)
	{
		return context
				.isExcluded(className, loader)
				|| service.isExcludedLoader(loader);
	}

	private void abandonClass(ClassContext classContext, byte[] b)
	{
		service
			.getInstrumentationRules().abandonClass(classContext, b);
	}

	/**
	 * Builds an error-severity agent event stamped with the current time whose text combines the
	 * class name and the throwable, and sends it through an AgentEventSender with the configured
	 * event context.
	 */
	private void reportFailure(ClassContext classContext, Throwable throwable)
	{
		AgentEventData eventData = null;
		eventData =  new AgentEventData(
				TimeUtil.currentTimeMillis(), NotificationSeverity.ERROR, EventType.AGENT_EVENT, null,
				strings[44]+classContext.getClassName()+strings[45]+ throwable.toString());

        EventContext eventContext = AgentConfiguration.getEventContext();
        
        AgentEventSender aes =  
        	new AgentEventSender(eventData, service.getAgentContext(), eventContext);
        aes.send();
        
	}

	/**
	 * Reads the class-file major version from bytes 6 and 7, high byte first: bytes 0 and 52 give
	 * (0 << 8) | 52 = 52.
	 */
	private static int majorVersion(byte[] o)
	{
		return o[6] << 8 | o[7];
	}

	/**
	 * Dumps byte code and exception.
	 */
	private void dumpFailedClass(ClassContext classContext,
			ClassContext2 classContext2, byte[] o, byte[] ret)
	{
		// Failed classes go to a fixed subdirectory of the agent output directory, written through
		// the same pre/post layout as regular dumps.
		AgentLogger log = context.getLogger();
		String failDir = JavaAgent.getInstance()
				.getOutputDirectory();

		File file = new File(failDir);

		// A missing output directory is only logged here; the directory check that follows then
		// stops the dump.
		if (!file.exists())
		{
			log.error(
					strings[23] + failDir
							+ strings[28]);
		}

		if (!file.isDirectory())
		{
			log.error(strings[23]
					+ failDir
							+ strings[24]);
			return;
		}

		File failingClasses = new File(file, strings[26]);

		if (!failingClasses.exists())
		{
			// Only one directory level is created here, so the output directory must already
			// exist.
			if (!failingClasses.mkdir())
			{
				log.error(
						strings[27]
										+ failingClasses.getAbsolutePath()
										+ strings[25]);
				return;
			}
		}
		writeDumpDirs(failingClasses, ret, classContext, classContext2, o);
	}

	/**
	 * Asks the runtime settings to retransform the class by its dotted name with these bytes; on
	 * refusal the class is abandoned so later BCI attempts can skip it, and the abandon count is
	 * raised.
	 */
	private void tryRuntimeRetransform(ClassContext classContext, byte[] r)
	{
		boolean standardRetransform = false;

		if (runtimeSettings != null)
		{
			standardRetransform = runtimeSettings.retransform(classContext
					.getClassName().replace('/', '.'), r, classContext
					.getClassLoader());
			if (standardRetransform)
			{
				context
						.getLogger()
						.info(
								strings[10]
										+ classContext.getClassName()
										+ strings[11]);
			}
			else
			{
				context.getLogger().warn(
						strings[12] + classContext.getClassName()
										+ strings[9]);

				/*
				 * this class can be skipped in future BCI attempts.
				 */
				abandonClass(classContext, r);

				if (bootstrapStats != null)
					bootstrapStats.incrementAbandonedBCICount(1);
			}
		}
	}

	/**
	 * Works together with collectAttributes: attributes are recorded here from the original bytes
	 * on a first-time load, and collected there on a later retransformation of the same class.
	 */
	private void recordAttributes(ClassContext classContext,
			ClassContext2 classContext2, byte[] classfileBuffer)
			throws InstrumentationException
	{
		if (classContext2 != null && classContext2.getRedefinedClass() != null)
		{
			// class is being redefined; nothing to record.
		}
		else
		{
			if (shouldRecordAttributes(classContext, classContext2,
					classfileBuffer))
			{
				AttributeStore.getInstance()
						.recordAttributes(classContext.getClassName(),
								classContext.getClassLoader(),
								classfileBuffer);
			}
		}
	}

	/**
	 * Requires class-file major version 50 or higher and a name accepted by endsWithTerminator.
	 */
	static boolean shouldRecordAttributes(ClassContext classContext,
			ClassContext2 classContext2, byte[] classfileBuffer)
	{
		return majorVersion(classfileBuffer) >= 50
				&& endsWithTerminator(classContext.getClassName())
				;
	}

	/**
	 * Splits the name with String.split and tests only the last piece with contains; the result
	 * depends on the two fixed texts used here.
	 */
	public final static boolean endsWithTerminator(String filename)
	{
		String[] split = filename.split("");

		if (split[split.length - 1].contains(""))
		{
			return true;
		}
		else
			return false;
	}

	/**
	 * Returns null unless the class is being redefined and qualifies under shouldRecordAttributes;
	 * the visitor receives that null on every first-time load.
	 */
	private Collection<AttributeRecord> collectAttributes(
			ClassContext classContext, ClassContext2 classContext2,
			byte[] classfileBuffer)
			throws InstrumentationException
	{
		Collection<AttributeRecord> ca = null;
		if ((classContext2 != null && classContext2.getRedefinedClass() != null)
				&& shouldRecordAttributes(classContext, classContext2,
						classfileBuffer))
		{
			// this is a retransformation. collect attributes.
			AttributeStore af = AttributeStore.getInstance();
			ca = af.collectAttributes(classContext
					.getClassName(), classContext.getClassLoader(),
					classfileBuffer, null, context.getLogger());
		}
		return ca;
	}


	/**
	 * The advice pass gets the same writer flags as the main pass; any Exception it throws is
	 * logged and treated as no change.
	 */
	private byte[] runAdvice(byte[] r, ClassContext classContext,
			ClassContext2 classContext2, InterceptorBinding[] bindings, int flags)
	{
		byte[] bc;

		if (adviceEnabled)
		{
			try
			{
				bc = (new AdviceTransformer(r, classContext,
						classContext2, bindings, context, flags, service)).transform();
			}
			catch (Exception e)
			{
				context.getLogger().info(strings[30] + e.toString()
						+ strings[29]
						+ classContext.getClassName());
				context.getLogger().logThrowable(e);
				bc = null;
			}
		}
		else
			bc = null;

		return bc;
	}

	/**
	 * Logs the current thread's stack for an excluded class, one frame per appended entry, with a
	 * fallback text when the loader is the null bootstrap loader.
	 */
	private void logStackTrace(String className, ClassLoader loader)
	{
		Boolean active = tracingGuard.get();
		// The per-thread guard stops a nested call on the same thread, for example one triggered
		// by loading classes while logging, from producing a second stack dump.
		if ((active == null) || (active == false)) // guard against re-entrant calls on this call stack
		{
			tracingGuard.set(Boolean.TRUE);
			try
			{
				StackTraceElement[] stack = Thread.currentThread().getStackTrace();
				StringBuilder msg = new StringBuilder();
				msg.append(String.format(strings[3], className, (loader != null) ? loader : strings[4]));
				for (StackTraceElement item: stack)
				{
					msg.append(strings[2]).append(item.toString());
				}
				context.getLogger().info(msg.toString());
			}
			finally
			{
				// Reset in finally so a failure while logging does not leave the guard set and
				// silence later dumps on this thread.
				tracingGuard.set(Boolean.FALSE);
			}
		}
	}

	/**
	 * A single-character input has that character XORed with a fixed character; longer inputs are
	 * returned unchanged as a fresh char array.
	 */
	private static char[] z(String s)
	{
		char[] chars = s.toCharArray();
		if (chars.length == 1)
			chars[0] ^= '[';
		return chars;
	}

	/**
	 * XORs each character in place with one of five fixed keys picked by its index modulo 5, then
	 * interns the result so equal texts share one String instance.
	 */
	private static String z(char[] chars)
	{
		char[] array = chars;
		for (int i = 0; i < array.length; ++i) {
			int key;
			switch (i % 5) {
				case 0:
					key = 14;
					break;
				case 1:
					key = 94;
					break;
				case 2:
					key = 72;
					break;
				case 3:
					key = 103;
					break;
				default:
					key = 91;
					break;
			}
			array[i] = (char) (array[i] ^ key);
		}
		return new String(array).intern();
	}

	static
	{
		// Builds the 55-entry message table used as strings throughout the class, plus the
		// property keys and directory names, before any property is read.
		String[] s = new String[55];
		adviceKey = z(z(""));
		dumpDirKey = z(z(""));
		reTransformKey = z(z(""));
		preDirName = z(z(""));
		postDirName = z(z(""));
		selfClassKey = z(z(""));
		verifyKey = z(z(""));
		s[0] = z(z(""));
		s[1] = z(z(""));
		s[2] = z(z(""));
		s[3] = z(z(""));
		s[4] = z(z(""));
		s[5] = z(z(""));
		s[6] = z(z(""));
		s[7] = z(z(""));
		s[8] = z(z(""));
		s[9] = z(z(""));
		s[10] = z(z(""));
		s[11] = z(z(""));
		s[12] = z(z(""));
		s[13] = z(z(""));
		s[14] = z(z(""));
		s[15] = z(z(""));
		s[16] = z(z(""));
		s[17] = z(z(""));
		s[18] = z(z(""));
		s[19] = z(z(""));
		s[20] = z(z(""));
		s[21] = z(z(""));
		s[22] = z(z(""));
		s[23] = z(z(""));
		s[24] = z(z(""));
		s[25] = z(z(""));
		s[26] = z(z(""));
		s[27] = z(z(""));
		s[28] = z(z(""));
		s[29] = z(z(""));
		s[30] = z(z(""));
		s[31] = z(z(""));
		s[32] = z(z(""));
		s[33] = z(z(""));
		s[34] = z(z(""));
		s[35] = z(z(""));
		s[36] = z(z(""));
		s[37] = z(z(""));
		s[38] = z(z(""));
		s[39] = z(z(""));
		s[40] = z(z(""));
		s[41] = z(z(""));
		s[42] = z(z(""));
		s[43] = z(z(""));
		s[44] = z(z(""));
		s[45] = z(z(""));
		s[46] = z(z(""));
		s[47] = z(z(""));
		s[48] = z(z(""));
		s[49] = z(z(""));
		s[50] = z(z(""));
		s[51] = z(z(""));
		s[52] = z(z(""));
		s[53] = z(z(""));
		s[54] = z(z(""));
		strings = s;
		// The dump directory has no default; an unset property leaves dumping off.
		dumpDirectory = PropertyUtil.getProperty(dumpDirKey, (String) null);
		// Boolean.valueOf yields true only for the text "true", ignoring case, so any other
		// property value or default turns the feature off.
		verifyEnabled = Boolean.valueOf(PropertyUtil.getProperty(verifyKey, z(z(""))));
		reTransformEnabled = Boolean.valueOf(PropertyUtil.getProperty(reTransformKey, z(z(""))));
		adviceEnabled = Boolean.valueOf(PropertyUtil.getProperty(adviceKey, z(z(""))));
		clock = new com.fenvetra.ee.util.javaspecific.SystemTimeSource(0L);
		// One marker object for the whole class, shared by every transformer instance and every
		// thread.
		marker = new Object();
		seenClasses = new ArrayList<String>();
		lock = new Object();

		/* Is Instrumentation available? If so, we can do retransformation */
		instrumentable = JavaAgent.isInstrumentationAvailable();

	}

	/**
	 * Message fragments and names, built once in the static initializer and indexed by position in
	 * the methods above.
	 */
	private static final String[] strings;

}
