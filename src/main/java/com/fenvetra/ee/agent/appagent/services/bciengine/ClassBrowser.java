/*
 * Lets a caller browse the classes the JVM has loaded. It can list package prefixes, find classes,
 * interfaces and annotations by package and name, search classes against a target by a
 * POJOMatchType, and describe a class's declared methods with whether an interceptor binding
 * covers each. A snapshot of loaded classes is taken from the instrumentation context at
 * construction and replaced by refresh; only searchClasses refreshes by itself. Static ignore
 * matches and a default match, applied through isExcluded, decide which classes are skipped, while
 * registration state and bindings come from InstrumentationRegistry2Access.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassCandidate;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;
import com.fenvetra.ee.controller.api.dto.transientoperations.ClassBrowseInfo;
import com.fenvetra.ee.controller.api.dto.transientoperations.ClassBrowseOperationResult;
import com.fenvetra.ee.controller.api.dto.transientoperations.ClassMethodBrowserConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.MethodBrowseInfo;
import com.fenvetra.ee.controller.api.dto.transientoperations.MethodBrowseOperationResult;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClassBrowser
{
    /**
     * Texts built once at class load and read below by index, so reordering entries changes which
     * text each log message, match rule and superclass stop test gets.
     */
    private static final String[] STRINGS = {
            decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars("")),
            decodeChars(toXorChars("")), decodeChars(toXorChars(""))
    };

    private static final Logger LOG = Logger.getLogger(decodeChars(toXorChars("")));

    /**
     * Depth used by listPackages when a caller passes 0; it is handed to
     * StringUtils.prefixSegments as the segment count.
     */
    private static final int DEFAULT_DEPTH = 3;

    /**
     * Name matches that exclude a class in every isExcluded check, whatever the prefix-filter flag
     * says.
     */
    private static Set<StringMatch> ignoredPrefixes = new HashSet<StringMatch>();
    
    /**
     * Keyed rules, each pairing a target name from STRINGS with the POJOMatchType that relates
     * classes to it; filled once in the static block below.
     */
    private static Map<String, ClassMatchRule> matchRules = new HashMap<String, ClassMatchRule>();
    
    /**
     * Extra exclusion that isExcluded applies only when its caller asks for prefix filtering, as
     * listPackages does when filterPrefix is true.
     */
    private static StringMatch defaultMatch;
    
    /**
     * This block reads STRINGS by index, so it must stay after the STRINGS declaration, which
     * static initialization runs first in textual order.
     */
    static
    {
        // Ignored Type
        ignoredPrefixes.add(new StringMatch(StringMatchType.STARTSWITH, ""));
        ignoredPrefixes.add(new StringMatch(StringMatchType.STARTSWITH, STRINGS[7]));

        matchRules.put(decodeChars(toXorChars("")), new ClassMatchRule(STRINGS[12], POJOMatchType.IMPLEMENTS_INTERFACE));
        matchRules.put(decodeChars(toXorChars("")), new ClassMatchRule(STRINGS[9], POJOMatchType.IMPLEMENTS_INTERFACE));
        matchRules.put(decodeChars(toXorChars("")), new ClassMatchRule(STRINGS[11], POJOMatchType.IMPLEMENTS_INTERFACE));
        matchRules.put(decodeChars(toXorChars("")), new ClassMatchRule(STRINGS[16], POJOMatchType.IMPLEMENTS_INTERFACE));
        matchRules.put(decodeChars(toXorChars("")), new ClassMatchRule(STRINGS[14], POJOMatchType.IMPLEMENTS_INTERFACE));
        matchRules.put(decodeChars(toXorChars("")), new ClassMatchRule(STRINGS[5], POJOMatchType.INHERITS_FROM_CLASS));
        matchRules.put(decodeChars(toXorChars("")), new ClassMatchRule(STRINGS[8], POJOMatchType.IMPLEMENTS_INTERFACE));
        matchRules.put(decodeChars(toXorChars("")), new ClassMatchRule(STRINGS[19], POJOMatchType.HAS_CLASS_ANNOTATION));
        matchRules.put(decodeChars(toXorChars("")), new ClassMatchRule(STRINGS[4], POJOMatchType.HAS_CLASS_ANNOTATION));
        matchRules.put(decodeChars(toXorChars("")), new ClassMatchRule(STRINGS[18], POJOMatchType.HAS_CLASS_ANNOTATION));
        matchRules.put(decodeChars(toXorChars("")), new ClassMatchRule(STRINGS[10], POJOMatchType.HAS_CLASS_ANNOTATION));
        matchRules.put(decodeChars(toXorChars("")), new ClassMatchRule(STRINGS[6], POJOMatchType.IMPLEMENTS_INTERFACE));
        matchRules.put(decodeChars(toXorChars("")), new ClassMatchRule(STRINGS[13], POJOMatchType.IMPLEMENTS_INTERFACE));
        matchRules.put(decodeChars(toXorChars("")), new ClassMatchRule(STRINGS[15], POJOMatchType.IMPLEMENTS_INTERFACE));
        
        defaultMatch = new StringMatch(StringMatchType.STARTSWITH, STRINGS[17]);
    }
    
    /**
     * Snapshot of all loaded classes, replaced only by the constructor and refresh, so classes
     * loaded later stay invisible to the browse methods until refresh runs.
     */
    private Class[] classes;    
    
    private InstrumentationContext context;

    /**
     * Takes the first snapshot at once, so the context must already supply its Instrumentation.
     */
    public ClassBrowser(InstrumentationContext context)
    {
        this.context = context;
        classes = context.getInstrumentation().getAllLoadedClasses();
    }
    
    public void refresh() {
        classes = context.getInstrumentation().getAllLoadedClasses();
    }
    
    /**
     * Collects distinct package prefixes of non-excluded class names; depth 0 falls back to
     * DEFAULT_DEPTH, and the HashSet keeps one entry per prefix however many classes share it, in
     * no set order.
     */
    public Set<String> listPackages(int depth, boolean filterPrefix, StringMatch namePrefix)
    {
        // Reads the shared static guard before the scan; the value written at the end is this
        // reading plus one, not the current value plus one.
        int guardValue = guard;
        if (depth == 0)
        {
            depth = DEFAULT_DEPTH;
        }

        Set<String> prefixes = new HashSet<String>();
        for (Class clazz : classes)
        {
            // filterPrefix true also excludes names matching defaultMatch; ignoredPrefixes apply
            // either way.
            boolean toFilter = isExcluded(clazz, filterPrefix);
            
            if (toFilter) continue;
            
            // A null namePrefix turns off name filtering; otherwise it is tested against the full
            // class name, not just the package.
            if (namePrefix != null && !namePrefix.matchString(clazz.getName())) continue;
            
            String pkgPrefix = StringUtils.prefixSegments(clazz.getName(), depth, '.');

            prefixes.add(pkgPrefix);
        }
        if (AFastMethodInterceptor.guardFlag)
        {
            guard = guardValue + 1;
        }
        return prefixes;
    }

    /**
     * Maps each matching non-excluded class name to whether InstrumentationRegistry2Access reports
     * it registered. Classes of one name from different loaders share one key, and the last one
     * scanned sets the value.
     */
    public Map<String, Boolean> browseClassesByName(String packageName, StringMatch namePrefix)
    {
        Map<String, Boolean> classesAndRegistrationState = new HashMap<String, Boolean>();

        // An empty packageName returns an empty map instead of listing every class.
        if (StringUtils.isEmpty(packageName))
        {
            return classesAndRegistrationState;
        }

        for (Class clazz : classes)
        {
            if (isExcluded(clazz, false)) continue;
            
            // Plain startsWith on the full name, so packageName com.a also takes com.ab.X.
            if (clazz.getName().startsWith(packageName))
            {
                if (namePrefix == null || namePrefix.matchString(clazz.getName()))
                {
                    classesAndRegistrationState.put(clazz.getName(), InstrumentationRegistry2Access.isRegisteredName(clazz.getName()));
                }
            }
        }
        return classesAndRegistrationState;
    }
    
    /**
     * Unlike browseClassesByName this does not call isExcluded, so ignored names still show up;
     * the local set shadows the field, hence this.classes below.
     */
    public Set<String> browseInterfaces(String packageName, StringMatch namePrefix)
    {
        Set<String> classes = new HashSet<String>();

        if (StringUtils.isEmpty(packageName))
        {
            return classes;
        }

        for (Class clazz : this.classes)
        {
            if (clazz.isInterface() && clazz.getName().startsWith(packageName))
            {
                if (namePrefix == null || namePrefix.matchString(clazz.getName()))
                {
                    classes.add(clazz.getName());
                }
            }
        }
        return classes;
    }

    /**
     * Same scan as browseInterfaces but keeps annotation types; isExcluded is not applied here
     * either.
     */
    public Set<String> browseAnnotations(String packageName, StringMatch namePrefix)
    {
        Set<String> classes = new HashSet<String>();

        if (StringUtils.isEmpty(packageName))
        {
            return classes;
        }

        for (Class clazz : this.classes)
        {
            if (clazz.isAnnotation() && clazz.getName().startsWith(packageName))
            {
                if (namePrefix == null || namePrefix.matchString(clazz.getName()))
                {
                    classes.add(clazz.getName());
                }
            }
        }
        return classes;
    }

    /**
     * Tests each non-excluded class that passes the package filter against the target by the
     * configured match type, and reports its name, registration state and node id. Only one of the
     * four match-type tests below can fire per class, since matchType is a single value; any other
     * type yields no results.
     */
    public ClassBrowseOperationResult searchClasses(ClassMethodBrowserConfig browserConfig)
    {
        // Refresh first so classes loaded since the last snapshot are searched too.
        refresh(); // refresh before searching
        
        ClassBrowseOperationResult classBrowseOperationResult = new ClassBrowseOperationResult();
        try
        {
            List<ClassBrowseInfo> result = new ArrayList<ClassBrowseInfo>();

            POJOMatchType matchType = browserConfig.getMatchType();
            String name = browserConfig.getTargetClassName();
            // Exact-name lookup in the fresh snapshot; null when the target is not loaded, which
            // makes the interface, inheritance and annotation searches find nothing.
            Class iface = findClass(name);
            StringMatch match = browserConfig.getPackageFilter();
            // When set, only classes already registered with the instrumentation registry are
            // kept.
            boolean all = browserConfig.isAllInstrumentedClasses();
            for (Class clazz : classes)
            {
                boolean toFilter = isExcluded(clazz, false);
                
                if (toFilter) continue;
                
                if (null == match || match.matchString(clazz.getName()))
                {
                    boolean registered = InstrumentationRegistry2Access.isRegisteredName(clazz.getName());
                    if (all && !registered)
                    {
                        continue;
                    }

                    if (POJOMatchType.IMPLEMENTS_INTERFACE == matchType)
                    {
                        if (null != iface && ReflectionHelper.isAssignableType(iface, clazz))
                        {
                            result.add(new ClassBrowseInfo(clazz.getName(), registered, TransactionMonitorService.getNodeId()));
                        }
                    }

                    if (POJOMatchType.MATCHES_CLASS == matchType)
                    {
                        String cName = clazz.getName();
                        // Substring test: target Order matches both com.x.Order and
                        // com.x.OrderLine.
                        if (cName.contains(name))
                        {
                            result.add(new ClassBrowseInfo(clazz.getName(), registered, TransactionMonitorService.getNodeId()));
                        }
                    }

                    if (POJOMatchType.INHERITS_FROM_CLASS == matchType)
                    {
                        if (null != iface && ReflectionHelper.isSubtypeOfClass(clazz, iface))
                        {
                            result.add(new ClassBrowseInfo(clazz.getName(), registered, TransactionMonitorService.getNodeId()));
                        }
                    }

                    // Class Annotation, not *method* annotation
                    if (POJOMatchType.HAS_CLASS_ANNOTATION == matchType)
                    {
                        // Requires the annotation type itself to be in the snapshot (iface
                        // non-null), then checks the class's annotations by name through
                        // ReflectionHelper.hasAnnotationNamed.
                        if (null != iface && ReflectionHelper.hasAnnotationNamed(clazz, name))
                        {
                            result.add(new ClassBrowseInfo(clazz.getName(), registered, TransactionMonitorService.getNodeId()));
                        }
                    }
                }
            }

            // classesInfo stays unset, not an empty array, when nothing matched.
            if (!result.isEmpty())
            {
                ClassBrowseInfo[] tmp = new ClassBrowseInfo[result.size()];
                tmp = result.toArray(tmp);
                classBrowseOperationResult.setClassesInfo(tmp);
            }
        }
        catch (Exception e)
        {
            // Any exception, for example a null target name under MATCHES_CLASS, is logged and the
            // result goes back without classesInfo, since that is set only after the loop.
            LOG.error(STRINGS[3] + browserConfig + STRINGS[2] + e);
        }

        return classBrowseOperationResult;
    }

    /**
     * Returns the first class in snapshot order with exactly this name, so when several loaders
     * hold the name the choice follows getAllLoadedClasses order.
     */
    private Class findClass(String targetName)
    {
        for (Class clazz : classes)
        {
            if (clazz.getName().equals(targetName))
            {
                return clazz;
            }
        }
        return null;
    }

    /**
     * Every class with this exact name is described, and a later match overwrites the methodsInfo
     * set by an earlier one; it stays unset when no class matches or the class declares no
     * methods.
     */
    public MethodBrowseOperationResult browseMethods(String targetClassName)
    {
        MethodBrowseOperationResult result = new MethodBrowseOperationResult();
        for (Class c : classes)
        {
            if (c.getName().equals(targetClassName))
            {
                List<MethodBrowseInfo> methodsInfo = describeMethods(c);
                if (null != methodsInfo && !methodsInfo.isEmpty())
                {
                    MethodBrowseInfo[] tmp = new MethodBrowseInfo[methodsInfo.size()];
                    tmp = methodsInfo.toArray(tmp);
                    result.setMethodsInfo(tmp);
                }
            }
        }
        return result;
    }

    /**
     * Keys are describeClass strings, so same-named classes with different superclass chains get
     * separate entries while identical descriptions collapse into one; a value list may be empty.
     */
    public Map<String, List<MethodBrowseInfo>> browseMethodsByClass(String className)
    {
        Map<String, List<MethodBrowseInfo>> classToMethodsMapping = new HashMap<String, List<MethodBrowseInfo>>();

        for (Class c : classes)
        {
            if (c.getName().equals(className))
            {
                List<MethodBrowseInfo> methodsInfo = describeMethods(c);
                String clazzInfo = describeClass(c);
                classToMethodsMapping.put(clazzInfo, methodsInfo);
            }
        }
        return classToMethodsMapping;
    }

    /**
     * Looks up bindings once per class, then describes only methods the class itself declares, not
     * inherited ones.
     */
    private List<MethodBrowseInfo> describeMethods(Class c)
    {
        Set<InterceptorBinding> interceptorBindings = InstrumentationRegistry2Access.getInterceptors(c.getName());

        List<MethodBrowseInfo> methodsInfo = new ArrayList<MethodBrowseInfo>();
        for (Method m : c.getDeclaredMethods())
        {
            methodsInfo.add(describeMethod(m, interceptorBindings));
        }
        return methodsInfo;
    }

    /**
     * Copies name, parameter types, modifier flags and the simple return type name, then marks the
     * method instrumented if any binding's method matcher accepts it.
     */
    private MethodBrowseInfo describeMethod(Method m, Set<InterceptorBinding> interceptorBindings)
    {
        int modifier = m.getModifiers();
        MethodBrowseInfo mInfo = new MethodBrowseInfo();
        mInfo.setName(m.getName());
        // A no-arg method gets length 0 and null params, because getTypeNames returns null rather
        // than an empty array.
        mInfo.setParamLength(m.getParameterTypes() != null ? m.getParameterTypes().length : 0);
        mInfo.setParams(getTypeNames(m.getParameterTypes()));
        mInfo.setAbstractMethod(Modifier.isAbstract(modifier));
        mInfo.setFinalMethod(Modifier.isFinal(modifier));
        mInfo.setNativeMethod(Modifier.isNative(modifier));
        mInfo.setStaticMethod(Modifier.isStatic(modifier));
        mInfo.setSynchronizedMethod(Modifier.isSynchronized(modifier));
        mInfo.setPrivateMethod(Modifier.isPrivate(modifier));
        mInfo.setProtectedMethod(Modifier.isProtected(modifier));
        mInfo.setPublicMethod(Modifier.isPublic(modifier));
        mInfo.setReturnType(ReflectionHelper.getSimpleName(m.getReturnType()));

        if (interceptorBindings != null && !interceptorBindings.isEmpty())
        {
            for (InterceptorBinding interceptorBinding : interceptorBindings)
            {
                ClassCandidate classCandidate = new ClassCandidate(m);
                // No break: when several bindings match, instrumented stays true and the
                // description of the last matching binding in set iteration order remains.
                if (interceptorBinding.getTransformRule().getMethodMatcher().matches(classCandidate))
                {
                    mInfo.setInstrumented(true);
                    mInfo.setInterceptorDescription(InterceptorClassRegistryBoot.getInterceptorDescription(interceptorBinding.getInterceptorClass()));
                }
            }
        }
        return mInfo;
    }

    private String[] getTypeNames(Class[] paramTypes)
    {
        if (null == paramTypes || paramTypes.length == 0) return null;

        String[] params = new String[paramTypes.length];
        for (int i = 0; i < paramTypes.length; i++)
        {
            params[i] = paramTypes[i].getName();
        }
        return params;
    }

    /**
     * Builds the name, a tab, the superclass chain, then ReflectionHelper.getSupertypeNames in
     * Arrays.toString brackets. For example, class C extending B, where B's superclass is null or
     * named STRINGS[1], gives C, tab, STRINGS[0], tab, B, then the bracketed names.
     */
    private String describeClass(Class c)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(c.getName());
        sb.append("\t");
        appendSuperclasses(c.getSuperclass(), sb);
        sb.append(Arrays.toString(ReflectionHelper.getSupertypeNames(c)));
        return sb.toString();
    }

    /**
     * Recurses up the superclass chain, appending STRINGS[0], a tab and each name, and stops at
     * null or at a class named STRINGS[1], which is itself never appended.
     */
    private void appendSuperclasses(Class c, StringBuilder sb)
    {
        // interfaces and the root class have no superclass
        if (c == null || c.getName().equals(STRINGS[1]))
            return;
        sb.append(STRINGS[0]).append("\t").append(c.getName());
        c.getSuperclass();
        appendSuperclasses(c.getSuperclass(), sb);
    }
    
    /**
     * Any ignoredPrefixes match excludes the class; otherwise, with usePrefixFilter the
     * defaultMatch result decides, and without it the class is kept. It reads only static state,
     * so it works without a browser instance.
     */
    public static boolean isExcluded(Class clazz, boolean usePrefixFilter) {
        String name = clazz.getName();
        for (StringMatch sm : ignoredPrefixes) {
            if (sm.matchString(name)) {
                    return true;
            }
        }
        
        if (usePrefixFilter) {
            return defaultMatch.matchString(name);
        } else {
            return false;
        }
    }
        
    /**
     * Returns val's characters, XORing the single char of a one-character input with 66 and
     * leaving every other length unchanged before decodeChars runs.
     */
    private static char[] toXorChars(String val)
    {
        char[] result = val.toCharArray();
        if (result.length == 1) result[0] ^= 66;
        return result;
    }

    /**
     * XORs each char in place with one of five fixed keys chosen by index mod 5, so index 5 reuses
     * the key of index 0, then interns the result so equal texts share one instance.
     */
    private static String decodeChars(char[] chars)
    {
        for (int i = 0, j = chars.length; i < j; i++)
        {
            switch(i % 5)
            {
                case 0: chars[i] = (char) (chars[i] ^ 104); break;
                case 1: chars[i] = (char) (chars[i] ^ 8); break;
                case 2: chars[i] = (char) (chars[i] ^ 23); break;
                case 3: chars[i] = (char) (chars[i] ^ 39); break;
                default: chars[i] = (char) (chars[i] ^ 66); break;
            }
        }
        return (new String(chars)).intern();
    }
    
    /**
     * Shared counter that listPackages advances only while AFastMethodInterceptor.guardFlag is
     * set.
     */
    public static int guard = 0;
}
