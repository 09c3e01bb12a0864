/*
 * Acts as the JVM class-file transformer for the agent's bytecode-instrumentation engine. Each
 * class load or redefinition enters transform, which counts it, filters out classes the agent must
 * leave alone, and hands the rest to the engine. instrumentClass gathers interceptor bindings, and
 * transformWithLock rewrites the bytes with ASM, guarding bootstrap classes with the agent class
 * loader's lock. The result is then validated and dropped when validation shows a new failure, and
 * a null return at any point leaves the class unchanged. Optional dump directories receive
 * original and transformed copies, and settings read once at class initialization switch
 * validation, retransformation and a fallback transformer.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm331;

import com.fenvetra.asm331.org.objectweb.asm.ClassReader;
import com.fenvetra.asm331.org.objectweb.asm.ClassVisitor;
import com.fenvetra.asm331.org.objectweb.asm.ClassWriter;
import com.fenvetra.asm331.org.objectweb.asm.tree.analysis.AnalyzerException;
import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.IAgentClassLoader;
import com.fenvetra.ee.agent.appagent.kernel.AgentEventSender;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.TransformListener;
import com.fenvetra.ee.agent.appagent.services.InstrumentationConfigLoader;
import com.fenvetra.ee.agent.appagent.services.bciengine.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.AgentCounters;
import com.fenvetra.ee.agent.appagent.services.bciengine.AgentRuntimeSettings;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorRegistry2;
import com.fenvetra.ee.agent.appagent.services.bciengine.ThreadMarkers;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformStats;
import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.AttributeRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BootstrapStatistics;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionClassScanner;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassContext2;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugTransformationEvent;
import com.fenvetra.ee.agent.util.AgentLogger;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.agent.appagent.boot.hotspot.HotspotDirectory;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.javaspecific.SystemTimeSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Both transform overloads feed one pipeline. The static settings below are fixed when the class
 * initializes, so changing the underlying properties later has no effect on a loaded transformer.
 */
public final class BciClassTransformer implements ClassFileTransformer, AgentCounters {
   private static final String keyPropertyC;
   private static final String dumpDirKeyProperty;
   private static final String originalDirName;
   private static final String transformedDirName;
   private static final String keyPropertyD;
   private static final String settingsKey;
   private static final String validationKeyProperty;
   private static final String[] encodedStrings;
   private static final String dumpDirectory;
   /**
    * Read once in the static initializer through PropertyUtil. validationEnabled gates the
    * post-transform check, reTransformEnabled lets bootstrap classes go through tryReTransform,
    * and legacyTransformEnabled turns on transformWithFallback.
    */
   private static final boolean validationEnabled;
   private static final boolean reTransformEnabled;
   private static final boolean legacyTransformEnabled;
   /**
    * Class file major version 50 (Java 6) is where stack map frames start. transformClassBytes and
    * isCandidateForAttributes compare against the literal 50 rather than these constants.
    */
   static final int minVersionForAttributes = 50;
   static final int minVersionForStackMaps = 50;
   private static final com.fenvetra.ee.util.spi.TimeSource timeSource;
   private final AgentContext agentContext;
   /**
    * Created lazily by addListener. It stays null, and notifyListeners does nothing, until the
    * first listener is added.
    */
   private List<com.fenvetra.ee.agent.appagent.kernel.spi.TransformListener> listeners = null;
   /**
    * Placed in ThreadMarkers.marker for the duration of a transform call and removed in its
    * finally block, so the marker is visible on the thread only while a transformation runs.
    */
   private static Object threadMarker;
   /**
    * Captured once from JavaAgent.isReady() at class initialization and not refreshed. If this
    * class initialized before the agent was ready, transformWithLock never takes its locked
    * bootstrap path.
    */
   private static boolean javaAgentReady;
   /**
    * Class name read from a property in the constructor. transform skips that class on its initial
    * load (clazz null) but still handles its redefinition.
    */
   private String ignoredClassName;
   static List<String> loadedClassNames;
   static Object transformLock;
   BciEngineService bciEngine;
   static final int minClassSizeForAttributes = 200;
   static final int maxClassSize = 600;
   private AgentRuntimeSettings transformHook;
   private TransactionClassScanner monitor;
   /**
    * Per-thread reentrancy guard for logStackTrace: a nested call on the same thread while a trace
    * is being built sees TRUE and logs nothing.
    */
   private final ThreadLocal<Boolean> loggingActive;
   private final com.fenvetra.ee.agent.appagent.services.bciengine.AgentFailureSwitch tracer;
   /**
    * Volatile because whichever thread first finds it null may fill it in lazily from
    * bciEngine.getInfoProvider(). Every use checks for null, since the engine may not have a
    * provider yet.
    */
   private volatile BootstrapStatistics statsCollector;

   /**
    * statsCollector may still be null here if the engine has no info provider yet; transform and
    * instrumentClass retry the lookup on each call until one is available.
    */
   public BciClassTransformer(AgentContext agentContext, BciEngineService bciEngine) {
      this.agentContext = agentContext;
      this.bciEngine = bciEngine;
      this.tracer = new com.fenvetra.ee.agent.appagent.services.bciengine.AgentFailureSwitch(false);
      this.ignoredClassName = PropertyUtil.readProperty(settingsKey);
      this.loggingActive = new ThreadLocal();
      this.statsCollector = bciEngine.getInfoProvider();
   }

   /**
    * Only forwards to setTransformHook. The hook is what tryReTransform uses when a bootstrap
    * class is retransformed instead of rewritten in place.
    */
   public void setRuntimeSettings(AgentRuntimeSettings runtimeSettings) {
      setTransformHook(runtimeSettings);
   }

   public void setMonitor(TransactionClassScanner monitor) {
      this.monitor = monitor;
   }

   /**
    * Overload without a ProtectionDomain. The five-argument transform never reads the domain, so
    * passing null changes nothing.
    */
   public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, byte[] classBytes) {
      return this.transform(loader, className, classBeingRedefined, null, classBytes);
   }

   public void setTransformHook(AgentRuntimeSettings transformHook) {
      this.transformHook = transformHook;
   }

   public void addListener(TransformListener listener) {
      if (this.listeners == null) {
         this.listeners = new ArrayList();
      }

      this.listeners.add(listener);
   }

   /**
    * Calls onTransform with the internal class name on registered listeners, in registration
    * order. transform calls this only after its skip checks have passed, just before delegating to
    * the engine.
    */
   public void notifyListeners(String className) {
      boolean controlFlag = ControlFlags.flag;
      if (this.listeners != null) {
         Iterator iterator = this.listeners.iterator();

         do {
            if (!iterator.hasNext()) {
               return;
            }

            TransformListener listener = (TransformListener)iterator.next();
            listener.onTransform(className);
         } while(!controlFlag);
      }

   }

   /**
    * Tells the debug event sender that the class passed through without instrumentation. Callers
    * check hasTransformationListeners first, so no event object is built when nobody listens.
    */
   private static void logTransformEvent(String className) {
      AgentDebugEventSender.getInstance().onEvent(new AgentDebugTransformationEvent(encodedStrings[1], className, null, null));
   }

   /**
    * Main JVM entry point; a null return tells the JVM to keep the bytes it already has. The
    * disabled check sits before the try, so a disabled agent skips the thread marker and the
    * bootstrap bookkeeping in finally. Every later exit, including errors, runs finally.
    */
   public byte[] transform(ClassLoader loader, String className, Class<?> clazz, ProtectionDomain domain, byte[] classBytes) {
      byte[] output = null;
      // Retried on every call because the engine may only provide statistics after this
      // transformer was built.
      if (this.statsCollector == null) {
         this.statsCollector = this.bciEngine.getInfoProvider();
      }

      if (this.statsCollector != null) {
         this.statsCollector.incrementNumClassesLoaded(1);
      }

      // The monitor sees every named class, including ones filtered out below or arriving while
      // the agent is disabled.
      if (this.monitor != null && className != null) {
         this.monitor.onClassLoaded(className);
      }

      if (this.agentContext.isDisabled()) {
         return null;
      }

      try {
         ThreadMarkers.marker.set(threadMarker);
         if (className == null) {
            return null;
         }

         if (this.bciEngine.shouldLogStackTrace(className)) {
            this.logStackTrace(className, loader);
         }

         // Only the initial load of the configured class is skipped; a redefinition (clazz
         // non-null) goes on to the normal checks.
         if (className.equals(this.ignoredClassName) && clazz == null) {
            this.agentContext.getLogger().info(encodedStrings[28] + className + encodedStrings[27]);
            return null;
         }

         // Classes defined by the agent's own loader are left alone, except while an
         // instrumentation config reload is scheduled.
         if (loader == AgentEntryPoint.getClassLoader() && !InstrumentationConfigLoader.isReloadScheduled()) {
            if (AgentDebugEventSender.hasTransformationListeners) {
               logTransformEvent(className);
            }

            return null;
         }

         if (this.isExcludedLoader(loader)) {
            if (AgentDebugEventSender.hasTransformationListeners) {
               logTransformEvent(className);
            }

            return null;
         }

         // Interceptor registrations from an earlier pass over this class name are cleared before
         // the skip check, so even a class that is now skipped loses them.
         InterceptorRegistry2.unregister(className);
         if (this.shouldSkipClass(className, loader)) {
            if (AgentDebugEventSender.hasTransformationListeners) {
               logTransformEvent(className);
            }

            return null;
         }

         this.notifyListeners(className);
         // The engine produces the result; a null from it also means no change.
         return this.bciEngine.transform(this, loader, className, clazz, classBytes);
      } catch (Throwable e) {
         if (AgentDebugEventSender.hasTransformationListeners) {
            logTransformEvent(className);
         }

         this.agentContext.getLogger().warn(encodedStrings[13] + loader + encodedStrings[26] + className);
         this.agentContext.getLogger().logThrowable(e);
         return output;
      } finally {
         // Runs on every exit from the try, including returns. recordBootstrapClass catches its
         // own errors, so it cannot replace the return value.
         ThreadMarkers.marker.remove();
         this.recordBootstrapClass(className, loader, clazz, classBytes);
      }
   }

   /**
    * Acts only on a bootstrap class's first definition (null loader, null clazz) that came with
    * bytes. It stores the bytes in the engine's class definition cache, registers the name with
    * the context service and counts the load. Errors are logged rather than rethrown because this
    * runs in transform's finally block, where a thrown exception would override transform's
    * result.
    */
   private void recordBootstrapClass(String className, ClassLoader loader, Class<?> clazz, byte[] classBytes) {
      if (className != null && loader == null && clazz == null && classBytes != null) {
         try {
            ClassDefinitionCache classDefinitions = (ClassDefinitionCache)this.bciEngine.getClassDefinitionCache();
            if (classDefinitions != null) {
               classDefinitions.defineNamedClass(className, classBytes, loader);
            }

            this.bciEngine.getContextService().registerBootstrapClass(className);
            if (this.statsCollector != null) {
               this.statsCollector.incrementNumberOfBootstrapClassLoads(1);
            }
         } catch (Throwable e) {
            this.agentContext.getLogger().warn(encodedStrings[13] + loader + encodedStrings[15] + encodedStrings[14] + className);
            this.agentContext.getLogger().logThrowable(e);
         }
      }

   }

   /**
    * Decides whether and how a class is rewritten. It collects method-level bindings from
    * agentContext and narrows them with a ClassContext2 when the class is being redefined or is
    * retransformable by name. It then records attributes and adds class-level bindings, rewriting
    * only if some binding applies or HotspotDirectory lists the class. Returns the new bytes, or
    * null for no change.
    */
   public byte[] instrumentClass(ClassLoader loader, String className, Class<?> clazz, byte[] classBytes) throws BciEngineException {
      boolean controlFlag = ControlFlags.flag;
      boolean tracing = false;
      this.tracer.onFailure(className);
      if (this.statsCollector == null) {
         this.statsCollector = this.bciEngine.getInfoProvider();
      }

      // Per-class tracing switches engine tracing on for this call only. The finally block below
      // switches it off again, even when transformation throws.
      if (this.statsCollector != null && this.statsCollector.isTracingEnabledFor(className)) {
         tracing = true;
         this.bciEngine.enableTracing();
      }

      byte[] result;
      try {
         if (tracing) {
            this.agentContext.getLogger().info(String.format(encodedStrings[41], className, clazz == null ? encodedStrings[39] : encodedStrings[40]));
         }

         this.tracer.onFailure(className);
         ClassContext ctx = new ClassContext(loader, className);
         com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding[] bindings = this.agentContext.getInterceptorBindings(ctx);
         ClassContext2 context2 = null;
         // With a live Class (a redefinition) the context wraps it. With no Class yet, a context
         // is still made when the engine marks the name retransformable; otherwise context2 stays
         // null and bindings are not refined.
         if (clazz != null) {
            context2 = new ClassContext2(clazz, this.bciEngine.isRetransformable(className), classBytes);
         } else if (this.bciEngine.isRetransformable(className)) {
            context2 = new ClassContext2(className, classBytes, loader);
         }

         if (context2 != null) {
            bindings = this.agentContext.refineInterceptorBindings(ctx, context2, bindings);
            if (tracing) {
               this.agentContext.getLogger().info(encodedStrings[45]);
               com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding[] bindingsCopy = bindings;
               int count = bindingsCopy.length;

               for(int index = 0; index < count; ++index) {
                  com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding binding = bindingsCopy[index];
                  this.agentContext.getLogger().info(String.format(encodedStrings[37], binding));
                  if (controlFlag) {
                     break;
                  }
               }
            }
         }

         // Must run before transformWithLock. It records attribute data for first-pass classes,
         // while collectAttributes inside transformWithLock only acts on retransforms.
         this.recordAttributes(ctx, context2, classBytes);
         ClassInterceptorBinding[] classBindings = this.agentContext.getClassInterceptorBindings(ctx);
         if (tracing) {
            this.agentContext.getLogger().info(encodedStrings[38]);
            ClassInterceptorBinding[] cib = classBindings;
            int count = cib.length;

            for(int index = 0; index < count; ++index) {
               ClassInterceptorBinding binding = cib[index];
               this.agentContext.getLogger().info(String.format(encodedStrings[37], binding));
               if (controlFlag) {
                  break;
               }
            }
         }

         // HotspotDirectory is keyed by dotted names while the JVM passes internal names, so
         // com/example/Foo is looked up as com.example.Foo. A listed class is rewritten even with
         // no bindings.
         if (bindings.length > 0 || classBindings.length > 0 || HotspotDirectory.isHotspotClass(className.replace('/', '.'))) {
            byte[] transformed = this.transformWithLock(classBytes, ctx, context2, bindings, classBindings, tracing);
            if (tracing) {
               this.agentContext.getLogger().info(String.format(encodedStrings[44], transformed != null ? encodedStrings[42] : encodedStrings[43], className));
            }

            // Dumps are written only when the dump directory property was set and rewriting
            // produced bytes.
            if (dumpDirectory != null && transformed != null) {
               this.writeDumpFiles(transformed, ctx, context2, classBytes);
            }

            // A class counts as retransformed, in addition to transformed, when its context
            // carries the Class being retransformed.
            if (transformed != null && this.statsCollector != null) {
               this.statsCollector.incrementNumClassesTransformed(1);
               if (context2 != null && context2.getRetransformClass() != null) {
                  this.statsCollector.incrementNumClassesRetransformed(1);
               }
            }

            return transformed;
         }

         result = null;
      } finally {
         if (tracing) {
            this.bciEngine.disableTracing();
         }
      }

      if (AFastMethodInterceptor.fastPathEnabled) {
         ControlFlags.flag = !controlFlag;
      }

      return result;
   }

   /**
    * Creates the configured dump directory on demand and writes the original and transformed bytes
    * below it. Problems are logged as warnings instead of being thrown.
    */
   private void writeDumpFiles(byte[] transformed, ClassContext ctx, ClassContext2 ctx2, byte[] original) {
      AgentLogger logger = this.agentContext.getLogger();
      File dumpDir = new File(dumpDirectory);
      if (dumpDir.exists() || dumpDir.mkdirs()) {
         if (dumpDir.isDirectory()) {
            this.writeDumpFilesIn(dumpDir, transformed, ctx, ctx2, original);
            if (!ControlFlags.flag) {
               return;
            }
         }

         logger.warn(encodedStrings[16] + dumpDirectory + encodedStrings[18]);
      } else {
         logger.warn(encodedStrings[17] + dumpDirectory + "");
      }

   }

   /**
    * Puts the two copies under separate subdirectories with the same package-relative path, so a
    * class's before and after versions can be compared file by file. If either subdirectory cannot
    * be created, neither copy is written.
    */
   private void writeDumpFilesIn(File dumpDir, byte[] transformed, ClassContext ctx, ClassContext2 ctx2, byte[] original) {
      AgentLogger logger = this.agentContext.getLogger();
      File originalDir = new File(dumpDir, originalDirName);
      File transformedDir = new File(dumpDir, transformedDirName);
      if (!originalDir.exists() && !originalDir.mkdirs()) {
         logger.warn(encodedStrings[2] + originalDir.getAbsolutePath());
      } else {
         if (!transformedDir.exists() && !transformedDir.mkdirs()) {
            logger.warn(encodedStrings[2] + transformedDir.getAbsolutePath());
         } else {
            this.writeClassFile(originalDir, original, ctx, ctx2, logger);
            this.writeClassFile(transformedDir, transformed, ctx, ctx2, logger);
         }

      }
   }

   /**
    * Builds parent/package/leaf plus a suffix from the class name. For example, a.b.C becomes
    * a/b/C, and the last slash at index 3 gives package a/b and leaf C; a name with no slash goes
    * directly under parent. An existing file is first renamed with the current time appended, and
    * deleted if it is still there, before the new copy is written at the plain name.
    */
   private void writeClassFile(File parent, byte[] data, ClassContext ctx, ClassContext2 ctx2, AgentLogger logger) {
      boolean controlFlag = ControlFlags.flag;
      String className = ctx.getName().replace('.', '/');
      // 47 is the character code of '/', the separator after the conversion above.
      int slashIndex = className.lastIndexOf(47);
      String packageName;
      String leafName;
      if (slashIndex != -1) {
         packageName = className.substring(0, slashIndex);
         leafName = className.substring(slashIndex + 1);
         if (controlFlag) {
            packageName = "";
            leafName = className;
         }
      } else {
         packageName = "";
         leafName = className;
      }

      File packageDir = new File(parent.getAbsolutePath() + File.separator + packageName);
      if (!packageDir.exists() && !packageDir.mkdirs()) {
         logger.warn(encodedStrings[33] + packageDir.getAbsolutePath() + "");
      } else {
         File file = new File(packageDir.getAbsolutePath() + File.separator + leafName + encodedStrings[32]);
         if (file.exists()) {
            if (!file.renameTo(new File(file.getAbsolutePath() + "" + timeSource.currentTime()))) {
               logger.warn(encodedStrings[34] + file.getAbsolutePath() + "");
            }

            if (file.exists()) {
               file.delete();
            }
         }

         try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
            logger.warn(encodedStrings[29] + file.getAbsolutePath() + "");
         } catch (IOException e) {
            logger.warn(encodedStrings[30] + file.getAbsolutePath() + encodedStrings[31] + e.getMessage());
         }

      }
   }

   /**
    * Matches the loader's runtime class by exact name against a fixed entry of the string table. A
    * null (bootstrap) loader is never excluded here.
    */
   private boolean isExcludedLoader(ClassLoader loader) {
      return loader != null && loader.getClass().getName().equals(encodedStrings[0]);
   }

   /**
    * Chooses between rewriting directly and a guarded path for bootstrap classes. The guarded path
    * needs the agent ready, the kernel past bootstrapping, this class loaded by an
    * IAgentClassLoader, a target from the bootstrap loader and no retransform in progress.
    * RuntimeExceptions are logged and give a null result, leaving the class unchanged, while
    * BciEngineException still propagates.
    */
   private byte[] transformWithLock(byte[] classFile, ClassContext ctx, ClassContext2 ctx2, com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding[] interceptors, ClassInterceptorBinding[] cib, boolean debug) throws BciEngineException {
      boolean controlFlag = ControlFlags.flag;
      byte[] transformed = null;
      ClassLoader loader = this.getClass().getClassLoader();
      // Computed before any locking. It is non-null only for retransforms of classes that qualify
      // for attributes.
      Collection attrs = this.collectAttributes(ctx, ctx2, classFile);

      try {
         if (javaAgentReady && !AgentKernel.getInstance().isBootstrapping() && loader instanceof IAgentClassLoader && ctx.getLoader() == null && (ctx2 == null || ctx2.getRetransformClass() == null)) {
            // When retransformation is supported and enabled, the class is first offered to the
            // runtime settings hook through tryReTransform.
            if (AgentEntryPoint.reTransformSupported && reTransformEnabled) {
               this.tryReTransform(ctx, classFile);
               if (!controlFlag) {
                  return transformed;
               }
            }

            IAgentClassLoader agentLoader = (IAgentClassLoader)loader;
            // The agent loader's lock is only tried, never waited for. If it is not obtained, the
            // bytes are stored as abandoned and null is returned; a lock that was taken is
            // released in finally even if rewriting throws.
            if (agentLoader.tryToLock()) {
               try {
                  transformed = this.transformClassBytes(classFile, ctx, ctx2, interceptors, cib, attrs, debug);
               } finally {
                  agentLoader.releaseLock();
               }
            } else {
               this.agentContext.getLogger().warn(encodedStrings[5] + ctx.getName() + encodedStrings[4]);
               this.saveAbandonedBytes(ctx, classFile);
            }
         } else {
            transformed = this.transformClassBytes(classFile, ctx, ctx2, interceptors, cib, attrs, debug);
         }
      } catch (RuntimeException e) {
         this.bciEngine.getLogger().error(e.toString());
         this.bciEngine.getLogger().logThrowable(e);
         this.bciEngine.getLogger().error(String.format(encodedStrings[3], ctx.getName()));
      }

      return transformed;
   }

   /**
    * Rewrites the bytes with ASM, then runs the optional fallback transformer and, when enabled,
    * validates the outcome. Returns the new bytes, or null when neither pass changed anything or
    * validation rejected the result.
    */
   private byte[] transformClassBytes(byte[] classFile, ClassContext ctx, ClassContext2 ctx2, com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding[] interceptors, ClassInterceptorBinding[] cib, Collection<com.fenvetra.ee.agent.appagent.services.bciengine.attributes.ClassAttribute> attrs, boolean debug) {
      int majorVersion = readMajorVersion(classFile);
      if (debug) {
         this.agentContext.getLogger().info(String.format(encodedStrings[50], ctx.getName(), majorVersion));
      }

      // From version 50 on, frames are expanded on read (ClassReader.EXPAND_FRAMES, 8) and
      // recomputed on write (COMPUTE_MAXS | COMPUTE_FRAMES, 3). Older classes skip frames on read
      // (SKIP_FRAMES, 4) and only recompute maximums (COMPUTE_MAXS, 1). A Java 8 class, version
      // 52, takes the first branch.
      boolean expandFrames = majorVersion >= 50;
      boolean computeStackMaps = majorVersion >= 50;
      int classReaderFlags = expandFrames ? 8 : 4;
      int writerFlags = expandFrames ? 3 : 1;
      ClassReader classReader = new ClassReader(classFile);
      ClassWriter classWriter = new AttributeClassWriter(classReader, writerFlags, ctx.getLoader(), ctx.getName(), classFile, expandFrames);
      // The visitor chain is MethodInstrumentingVisitor, then an optional NameFilterVisitor, then
      // the writer; the filter is inserted only for names it applies to.
      ClassVisitor cv = classWriter;
      if (NameFilterVisitor.appliesTo(ctx.getName())) {
         cv = new NameFilterVisitor(ctx.getName(), classWriter, this.agentContext.getLogger());
      }

      MethodInstrumentingVisitor mi = new MethodInstrumentingVisitor(cv, this.agentContext, ctx, ctx2, interceptors, cib, expandFrames, computeStackMaps, attrs, debug);
      classReader.accept(mi, classReaderFlags);
      boolean transformed = mi.isChanged();
      if (debug) {
         this.agentContext.getLogger().info(String.format(encodedStrings[46], ctx.getName(), transformed ? encodedStrings[42] : encodedStrings[43]));
      }

      byte[] newData;
      // When ASM changed the class, the fallback runs over the new bytes and replaces them only if
      // it returns something. When ASM changed nothing, the fallback works on the original bytes,
      // and any result it gives counts as a change.
      if (transformed) {
         newData = classWriter.toByteArray();
         byte[] fbClassFile = this.transformWithFallback(newData, ctx, ctx2, interceptors, writerFlags);
         if (debug) {
            this.agentContext.getLogger().info(String.format(encodedStrings[47], ctx.getName(), newData != null ? encodedStrings[42] : encodedStrings[43]));
         }

         if (fbClassFile != null) {
            newData = fbClassFile;
         }
      } else {
         newData = this.transformWithFallback(classFile, ctx, ctx2, interceptors, writerFlags);
         if (debug) {
            this.agentContext.getLogger().info(String.format(encodedStrings[47], ctx.getName(), newData != null ? encodedStrings[42] : encodedStrings[43]));
         }

         if (newData != null) {
            transformed = true;
         }
      }

      if (transformed) {
         // Validation is skipped when turned off by the setting or by the engine. If the rewritten
         // class fails, the original is checked too: an equivalent failure there means the defect
         // already existed, and the rewrite is kept. If the original passes or fails differently,
         // the rewrite is reported, dumped, counted and replaced by null.
         if (validationEnabled && !this.bciEngine.isValidationDisabled()) {
            boolean originalNotOk = false;

            try {
               this.validateClass(newData, ctx.getLoader(), mi.getStats(), true);
            } catch (Throwable transformedFailure) {
               this.agentContext.getLogger().info(encodedStrings[51] + transformedFailure.toString() + encodedStrings[49] + ctx.getName());

               try {
                  this.validateClass(classFile, ctx.getLoader(), mi.getStats(), false);
               } catch (Throwable originalFailure) {
                  if (this.sameFailure(transformedFailure, originalFailure)) {
                     originalNotOk = true;
                  }
               }

               if (!originalNotOk) {
                  this.agentContext.getLogger().info(encodedStrings[48]);
                  this.agentContext.getLogger().logThrowable(transformedFailure);
                  this.reportError(ctx, transformedFailure);
                  this.dumpFailedClass(ctx, ctx2, classFile, newData);
                  newData = null;
                  if (this.statsCollector != null) {
                     this.statsCollector.incrementNumValidationFailures(1);
                  }
               }
            }
         }

         // Method counts are added only for results that survived validation.
         if (newData != null && this.statsCollector != null) {
            this.statsCollector.incrementNumMethodsTransformed(mi.getStats().getMethodCount());
            if (this.statsCollector.isDetailCollection()) {
               this.statsCollector.defineModifiedClassAndMethods(ctx.getName(), mi.getStats());
            }
         }

         return newData;
      } else {
         return null;
      }
   }

   /**
    * Throws AnalyzerException or another Throwable when the bytes do not verify. The flag tells
    * the validator whether it is checking instrumented or original bytes.
    */
   private final void validateClass(byte[] newData, ClassLoader loader, TransformStats stats, boolean logInstrumentation) throws AnalyzerException {
      new ClassValidator(newData, loader, this.agentContext.getLogger()).validate(stats, logInstrumentation);
   }

   /**
    * Treats two failures as the same when they share an exception class and their toString texts,
    * split on a fixed delimiter from the string table, give equal pieces pairwise. Different
    * classes, or different piece counts, give false.
    */
   private final boolean sameFailure(Throwable t, Throwable s) {
      boolean controlFlag = ControlFlags.flag;
      boolean areEqual = false;
      if (t.getClass() == s.getClass()) {
         String delimiter = encodedStrings[12];
         String[] split1 = t.toString().split(encodedStrings[12]);
         String[] split2 = s.toString().split(delimiter);
         if (split1.length == split2.length) {
            areEqual = true;
            int i = 0;

            while(i < split1.length) {
               if (!split1[i].equals(split2[i])) {
                  areEqual = false;
                  if (!controlFlag) {
                     break;
                  }
               }

               ++i;
               if (controlFlag) {
                  break;
               }
            }
         }
      }

      return areEqual;
   }

   /**
    * A class is skipped if the agent context excludes its name for this loader, or if the engine
    * ignores the loader entirely.
    */
   private boolean shouldSkipClass(String className, ClassLoader loader) {
      return this.agentContext.isExcluded(className, loader) || this.bciEngine.isIgnoredLoader(loader);
   }

   /**
    * Hands the untouched bytes to the engine's abandoned-class store when a class could not be
    * instrumented in this call.
    */
   private void saveAbandonedBytes(ClassContext ctx, byte[] classBytes) {
      this.bciEngine.getAbandonedClassStore().save(ctx, classBytes);
   }

   /**
    * Sends an ERROR-severity agent event naming the class and the validation failure to the
    * engine's event sink, using the configured event context. This is in addition to the local
    * log.
    */
   private void reportError(ClassContext ctx, Throwable t1) {
      AgentEventData ev = new AgentEventData(TimeUtil.now(), NotificationSeverity.ERROR, EventType.AGENT_EVENT, null, encodedStrings[36] + ctx.getName() + encodedStrings[35] + t1.toString());
      com.fenvetra.ee.util.spi.EventContext context = AgentConfiguration.getEventContext();
      AgentEventSender as = new AgentEventSender(ev, this.bciEngine.getEventSink(), context);
      as.send();
   }

   // Class file major version is stored in bytes 6 and 7.
   private static int readMajorVersion(byte[] classFile) {
      // Bytes 4 and 5 hold the minor version. For header bytes 00 00 00 34 at offsets 4 to 7, the
      // result is 0 << 8 | 0x34 = 52.
      return classFile[6] << 8 | classFile[7];
   }

   /**
    * Writes the original and the rejected transformed bytes into a subdirectory of the agent's
    * dump directory from JavaAgent, not the property used by writeDumpFiles. The dump directory
    * itself is not created here: if it is missing, errors are logged and nothing is written. The
    * subdirectory is created with mkdir when needed.
    */
   private void dumpFailedClass(ClassContext ctx, ClassContext2 ctx2, byte[] original, byte[] transformed) {
      AgentLogger logger = this.agentContext.getLogger();
      String dumpLocation = JavaAgent.getInstance().getDumpDirectory();
      File dumpDir = new File(dumpLocation);
      if (!dumpDir.exists()) {
         logger.error(encodedStrings[7] + dumpLocation + encodedStrings[6]);
      }

      if (dumpDir.isDirectory()) {
         File agentFailuresDir = new File(dumpDir, encodedStrings[11]);
         if (agentFailuresDir.exists() || agentFailuresDir.mkdir()) {
            this.writeDumpFilesIn(agentFailuresDir, transformed, ctx, ctx2, original);
            if (!ControlFlags.flag) {
               return;
            }
         } else {
            logger.error(encodedStrings[8] + agentFailuresDir.getAbsolutePath() + encodedStrings[10]);
            return;
         }
      }

      logger.error(encodedStrings[7] + dumpLocation + encodedStrings[9]);
   }

   /**
    * Does nothing without a hook. It asks the hook to retransform the class by dotted name with
    * its bytes and loader; on refusal the bytes are saved as abandoned and the abandoned BCI
    * counter goes up.
    */
   private void tryReTransform(ClassContext ctx, byte[] classFile) {
      boolean controlFlag = ControlFlags.flag;
      if (this.transformHook != null) {
         if (this.transformHook.retransform(ctx.getName().replace('/', '.'), classFile, ctx.getLoader())) {
            this.agentContext.getLogger().info(encodedStrings[21] + ctx.getName() + encodedStrings[20]);
            if (!controlFlag) {
               return;
            }
         }

         this.agentContext.getLogger().warn(encodedStrings[22] + ctx.getName() + encodedStrings[19]);
         this.saveAbandonedBytes(ctx, classFile);
         if (this.statsCollector != null) {
            this.statsCollector.incrementAbandonedBCICount(1);
         }
      }

   }

   /**
    * Only first-pass classes (no retransform class in the context) that qualify by version and
    * name are recorded, keyed by name and loader.
    */
   private void recordAttributes(ClassContext ctx, ClassContext2 ctx2, byte[] classBytes) throws BciEngineException {
      if ((ctx2 == null || ctx2.getRetransformClass() == null) && isCandidateForAttributes(ctx, ctx2, classBytes)) {
         AttributeRegistry.getInstance().record(ctx.getName(), ctx.getLoader(), classBytes);
      }

   }

   /**
    * ctx2 is not consulted; the decision rests on class file version 50 or later and on
    * isInnerClassName of the name.
    */
   static boolean isCandidateForAttributes(ClassContext ctx, ClassContext2 ctx2, byte[] classBytes) {
      return readMajorVersion(classBytes) >= 50 && isInnerClassName(ctx.getName());
   }

   public static final boolean isInnerClassName(String className) {
      String[] sides = className.split("");
      String rhs = sides[sides.length - 1];
      return rhs.contains("");
   }

   /**
    * Counterpart of recordAttributes. Only for retransforms of qualifying classes does it ask the
    * registry for attributes under the same name and loader; otherwise it returns null, which is
    * passed to the visitor as is.
    */
   private Collection<com.fenvetra.ee.agent.appagent.services.bciengine.attributes.ClassAttribute> collectAttributes(ClassContext ctx, ClassContext2 ctx2, byte[] classBytes) throws BciEngineException {
      Collection attrs = null;
      if (ctx2 != null && ctx2.getRetransformClass() != null && isCandidateForAttributes(ctx, ctx2, classBytes)) {
         AttributeRegistry ar = AttributeRegistry.getInstance();
         attrs = ar.collect(ctx.getName(), ctx.getLoader(), classBytes, null, this.agentContext.getLogger());
      }

      return attrs;
   }

   /**
    * Runs only when the legacy setting is on. Any Exception is logged and gives null, so callers
    * treat a failing fallback like one that made no change.
    */
   private byte[] transformWithFallback(byte[] classFile, ClassContext ctx, ClassContext2 ctx2, com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding[] interceptors, int writerFlags) {
      if (legacyTransformEnabled) {
         try {
            FallbackTransformer tf = new FallbackTransformer(classFile, ctx, ctx2, interceptors, this.agentContext, writerFlags, this.bciEngine);
            return tf.transform();
         } catch (Exception e) {
            this.agentContext.getLogger().info(encodedStrings[53] + e.toString() + encodedStrings[52] + ctx.getName());
            this.agentContext.getLogger().logThrowable(e);
         }
      }

      return null;
   }

   /**
    * Logs the current thread's stack under a header naming the class and its loader, or a
    * placeholder for the bootstrap loader. The guard is reset in finally, so a failure while
    * logging does not silence later traces on this thread.
    */
   private void logStackTrace(String className, ClassLoader loader) {
      boolean controlFlag = ControlFlags.flag;
      Boolean active = this.loggingActive.get();
      if (active == null || !active) {
         this.loggingActive.set(Boolean.TRUE);

         try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            StringBuilder msg = new StringBuilder(String.format(encodedStrings[24], className, loader != null ? loader : encodedStrings[23]));
            StackTraceElement[] elements = stackTrace;
            int count = elements.length;

            for(int index = 0; index < count; ++index) {
               StackTraceElement element = elements[index];
               msg.append(encodedStrings[25]).append(element.toString());
               if (controlFlag) {
                  break;
               }
            }

            this.agentContext.getLogger().info(msg.toString());
         } finally {
            this.loggingActive.set(Boolean.FALSE);
         }
      }

   }

   /**
    * Only one-character strings get this extra XOR with 63 before xorDecodeString; longer ones
    * pass through unchanged. For a single character, the two steps together XOR it with 63 ^ 88 =
    * 103.
    */
   private static char[] decodeXorChars(String tmp) {
      char[] chars = tmp.toCharArray();
      if (chars.length == 1) {
         chars[0] = (char)(chars[0] ^ 63);
      }

      return chars;
   }

   /**
    * XORs each char in place with a key chosen by its position modulo 5 from 88, 119, 79, 92 and
    * 63, so index 7 uses key 79. The array passed in is overwritten, and the result is interned so
    * equal texts share one instance.
    */
   private static String xorDecodeString(char[] chars) {
      int length = chars.length;

      for(int i = 0; i < length; ++i) {
         int key;
         switch(i % 5) {
         case 0:
            key = 88;
            break;
         case 1:
            key = 119;
            break;
         case 2:
            key = 79;
            break;
         case 3:
            key = 92;
            break;
         default:
            key = 63;
         }

         char c = chars[i];
         chars[i] = (char)(c ^ key);
      }

      return (new String(chars)).intern();
   }

   static {
      // Fills the 54-entry string table and the property-name fields first, because the settings
      // reads below use those names. encodedStrings is assigned only after every entry is set.
      String[] encoded = new String[54];
      keyPropertyC = xorDecodeString(decodeXorChars(""));
      dumpDirKeyProperty = xorDecodeString(decodeXorChars(""));
      originalDirName = xorDecodeString(decodeXorChars(""));
      transformedDirName = xorDecodeString(decodeXorChars(""));
      keyPropertyD = xorDecodeString(decodeXorChars(""));
      settingsKey = xorDecodeString(decodeXorChars(""));
      validationKeyProperty = xorDecodeString(decodeXorChars(""));
      encoded[0] = xorDecodeString(decodeXorChars(""));
      encoded[1] = xorDecodeString(decodeXorChars(""));
      encoded[2] = xorDecodeString(decodeXorChars(""));
      encoded[3] = xorDecodeString(decodeXorChars(""));
      encoded[4] = xorDecodeString(decodeXorChars(""));
      encoded[5] = xorDecodeString(decodeXorChars(""));
      encoded[6] = xorDecodeString(decodeXorChars(""));
      encoded[7] = xorDecodeString(decodeXorChars(""));
      encoded[8] = xorDecodeString(decodeXorChars(""));
      encoded[9] = xorDecodeString(decodeXorChars(""));
      encoded[10] = xorDecodeString(decodeXorChars(""));
      encoded[11] = xorDecodeString(decodeXorChars(""));
      encoded[12] = xorDecodeString(decodeXorChars(""));
      encoded[13] = xorDecodeString(decodeXorChars(""));
      encoded[14] = xorDecodeString(decodeXorChars(""));
      encoded[15] = xorDecodeString(decodeXorChars(""));
      encoded[16] = xorDecodeString(decodeXorChars(""));
      encoded[17] = xorDecodeString(decodeXorChars(""));
      encoded[18] = xorDecodeString(decodeXorChars(""));
      encoded[19] = xorDecodeString(decodeXorChars(""));
      encoded[20] = xorDecodeString(decodeXorChars(""));
      encoded[21] = xorDecodeString(decodeXorChars(""));
      encoded[22] = xorDecodeString(decodeXorChars(""));
      encoded[23] = xorDecodeString(decodeXorChars(""));
      encoded[24] = xorDecodeString(decodeXorChars(""));
      encoded[25] = xorDecodeString(decodeXorChars(""));
      encoded[26] = xorDecodeString(decodeXorChars(""));
      encoded[27] = xorDecodeString(decodeXorChars(""));
      encoded[28] = xorDecodeString(decodeXorChars(""));
      encoded[29] = xorDecodeString(decodeXorChars(""));
      encoded[30] = xorDecodeString(decodeXorChars(""));
      encoded[31] = xorDecodeString(decodeXorChars(""));
      encoded[32] = xorDecodeString(decodeXorChars(""));
      encoded[33] = xorDecodeString(decodeXorChars(""));
      encoded[34] = xorDecodeString(decodeXorChars(""));
      encoded[35] = xorDecodeString(decodeXorChars(""));
      encoded[36] = xorDecodeString(decodeXorChars(""));
      encoded[37] = xorDecodeString(decodeXorChars(""));
      encoded[38] = xorDecodeString(decodeXorChars(""));
      encoded[39] = xorDecodeString(decodeXorChars(""));
      encoded[40] = xorDecodeString(decodeXorChars(""));
      encoded[41] = xorDecodeString(decodeXorChars(""));
      encoded[42] = xorDecodeString(decodeXorChars(""));
      encoded[43] = xorDecodeString(decodeXorChars(""));
      encoded[44] = xorDecodeString(decodeXorChars(""));
      encoded[45] = xorDecodeString(decodeXorChars(""));
      encoded[46] = xorDecodeString(decodeXorChars(""));
      encoded[47] = xorDecodeString(decodeXorChars(""));
      encoded[48] = xorDecodeString(decodeXorChars(""));
      encoded[49] = xorDecodeString(decodeXorChars(""));
      encoded[50] = xorDecodeString(decodeXorChars(""));
      encoded[51] = xorDecodeString(decodeXorChars(""));
      encoded[52] = xorDecodeString(decodeXorChars(""));
      encoded[53] = xorDecodeString(decodeXorChars(""));
      encodedStrings = encoded;
      // dumpDirectory stays null when the property is absent, which disables dumps in
      // instrumentClass. The three flags use Boolean.valueOf, which is true only for the text true
      // in any case, with defaults taken from the string table.
      dumpDirectory = PropertyUtil.getProperty(dumpDirKeyProperty, (String)null);
      validationEnabled = Boolean.valueOf(PropertyUtil.getProperty(validationKeyProperty, xorDecodeString(decodeXorChars(""))));
      reTransformEnabled = Boolean.valueOf(PropertyUtil.getProperty(keyPropertyC, xorDecodeString(decodeXorChars(""))));
      legacyTransformEnabled = Boolean.valueOf(PropertyUtil.getProperty(keyPropertyD, xorDecodeString(decodeXorChars(""))));
      // Supplies the time suffix used to rename an existing dump file in writeClassFile.
      timeSource = new SystemTimeSource(0L);
      threadMarker = new Object();
      loadedClassNames = new ArrayList();
      transformLock = new Object();
      // A one-time snapshot; later readiness of the agent is not seen by transformWithLock.
      javaAgentReady = JavaAgent.isReady();
   }
}
