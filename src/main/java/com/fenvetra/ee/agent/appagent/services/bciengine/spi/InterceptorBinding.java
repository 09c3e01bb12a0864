/*
 * Ties a TransformRule to an interceptor class and an optional handler, along with a settings
 * registry, a listener and optional class-load recording. Construction requires a non-null rule
 * and interceptor class, and the class must have a public no-argument constructor. bind first
 * calls onExit, which hands the class to the listener's beginLoad and may throw
 * CircularLoadException, and then onEntry, which records the name and calls the listener's
 * markLoading. Many accessors are aliases over the same fields: description, the flags word, and
 * one data slot shared by every setter that takes an Object.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptionContext;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.util.collections.ObjectEquality;
import com.fenvetra.ee.util.collections.ObjectHasher;

import java.util.Collections;
import java.util.Set;

/**                                                                           
 * Describes an association between a matching criteria and interceptor class.
 */
public class InterceptorBinding implements InterceptorRegistration {

    /**
     * Final and non-null; equals, hashCode, toString, getClassName and isSameAs all dereference
     * it.
     */
    protected final TransformRule match;
    /**
     * Never null after construction, because the constructors and setProperties put a fresh
     * registry in place of null.
     */
    private ClassMethodRegistry settings;
    protected Class<? extends AMethodInterceptor> interceptorClass;
    protected InterceptorHandler handler;
    private String description;
    /**
     * Bit set of FLAGGED_BIT, BUILT_IN_BIT and ENTRY_POINT_BIT; the methods here only ever set
     * bits and never clear them.
     */
    private int flags;
    private static final int FLAGGED_BIT = 1;
    private static final int BUILT_IN_BIT = 2;
    private static final int ENTRY_POINT_BIT = 4;
    private String listenerKey;
    private String origin;
    /**
     * One slot shared by addExtension, setActivityMonitorConfig, setConfigLookup, setExitConfig,
     * setExitCallType and setLimit, so each call overwrites whatever the previous one stored.
     * getData, getPayload and getExitCallType all return it, and volatile makes a write from one
     * thread visible to readers on others.
     */
    private volatile Object data;
    private volatile InterceptionContext interceptionContext;
    /**
     * Non-null only when recordClasses was true; hasRecorder, getRecordedNames and onEntry test
     * it.
     */
    private final ClassLoadRecorder recorder;
    public StackTraceElement[] stackTrace;
    /**
     * Starts as the shared defaultListener in both constructors, and setListener refuses null.
     */
    private JdbcConfigHolder listener;
    private static final JdbcConfigHolder defaultListener;
    public static final JdbcConfigHolder noOpListener;
    
    /**
     * Exception messages: index 0 for a missing no-argument constructor, 1 for a null rule or
     * class, 2 for a null listener; built once in the static block.
     */
    private static final String[] strings;
	static {
	{
		String[] _str = new String[3];
		{char[] _tmp = "".toCharArray();
		int _limit = (_tmp.length);
		int _i = 0;
		for (char _c; _limit > _i; _i++) {
			_c = _tmp[_i];
			switch (_i % 5) {
			case 0:
				_c ^= 38;
				break;
			case 1:
				_c ^= '!';
				break;
			case 2:
				_c ^= 21;
				break;
			case 3:
				_c ^= 10;
				break;
			default:
				_c ^= 'A';
			}
			_tmp[_i] = _c;
		}
		_str[0] = new String(_tmp).intern();}
		{char[] _tmp = "".toCharArray();
		int _limit = (_tmp.length);
		int _i = 0;
		for (char _c; _limit > _i; _i++) {
			_c = _tmp[_i];
			switch (_i % 5) {
			case 0:
				_c ^= 38;
				break;
			case 1:
				_c ^= '!';
				break;
			case 2:
				_c ^= 21;
				break;
			case 3:
				_c ^= 10;
				break;
			default:
				_c ^= 'A';
			}
			_tmp[_i] = _c;
		}
		_str[1] = new String(_tmp).intern();}
		{char[] _tmp = "".toCharArray();
		int _limit = (_tmp.length);
		int _i = 0;
		for (char _c; _limit > _i; _i++) {
			_c = _tmp[_i];
			switch (_i % 5) {
			case 0:
				_c ^= 38;
				break;
			case 1:
				_c ^= '!';
				break;
			case 2:
				_c ^= 21;
				break;
			case 3:
				_c ^= 10;
				break;
			default:
				_c ^= 'A';
			}
			_tmp[_i] = _c;
		}
		_str[2] = new String(_tmp).intern();}
		strings = _str;
	}
        // Shared listener instances: every binding starts with defaultListener, and noOpListener
        // is public so callers can install it.
        defaultListener = new DefaultInvocationListener();
        noOpListener = new NoOpInvocationListener();
	}    	
	public InterceptorBinding(TransformRule match, Class<? extends AMethodInterceptor> interceptorClass) {
        // Chains down to the five-argument constructor with no handler, no recording and a fresh
        // registry.
        this(match, interceptorClass, null, false);
    }

    public InterceptorBinding(TransformRule match, Class<? extends AMethodInterceptor> interceptorClass, ClassMethodRegistry stm) {
        this(match, interceptorClass, null, false, stm);
    }

    public InterceptorBinding(TransformRule match, Class<? extends AMethodInterceptor> interceptorClass, boolean recordClasses) {
        this(match, interceptorClass, null, recordClasses);
    }

    public InterceptorBinding(TransformRule match, Class<? extends AMethodInterceptor> interceptorClass, InterceptorHandler handler, boolean recordClasses) {
        this(match, interceptorClass, handler, recordClasses, null);
    }    
    
    public InterceptorBinding(TransformRule match, Class<? extends AMethodInterceptor> interceptorClass, InterceptorHandler handler, boolean recordClasses, ClassMethodRegistry stm) {
        if (match == null || interceptorClass == null) {
            throw new IllegalArgumentException(strings[1]);
        }  

        // getConstructor treats a null parameter array as empty, so this looks up the public
        // no-argument constructor and refuses the class before any field is set.
        try {
            interceptorClass.getConstructor((Class<?> []) null);
        }
        catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(strings[0]);
        }

        this.match = match;
        this.interceptorClass = interceptorClass;
        this.handler = handler;

        if (recordClasses) {
            // Recording is on only when requested, which makes hasRecorder true for this binding.
            recorder = new ClassLoadRecorder(null);
        }
        else {
            recorder = null;
        }

        // A null registry is replaced with a fresh one so getSettings never returns null.
        if (stm == null) {
            this.settings = new ClassMethodRegistry();
        }
        else {
            this.settings = stm;
        }

        this.listener = defaultListener;
    }

    public InterceptorBinding(TransformRule match, Class<? extends AMethodInterceptor> interceptorClass, InterceptorHandler handler) {
        this(match, interceptorClass, handler, false);
    }

    /**
     * For subclasses: interceptorClass and handler stay null and the no-argument-constructor check
     * is skipped.
     */
    protected InterceptorBinding(TransformRule match) {
        if (match == null) {
            throw new IllegalArgumentException(strings[1]);
        }
        this.match = match;
        this.recorder = null;
        this.settings = new ClassMethodRegistry();
        this.listener = defaultListener;
    }

    public TransformRule getMatch() {
        return match;
    }

    public ClassMethodRegistry getSettings() {
        return settings;
    }

    public Class<? extends AMethodInterceptor> getInterceptorClass() {
        return interceptorClass;
    }

    public void setInterceptorClass(Class<? extends AMethodInterceptor> interceptorClass) {
        this.interceptorClass = interceptorClass;
    }

    public InterceptorHandler getHandler() {
        return handler;
    }

    public void setHandler(InterceptorHandler handler) {
        this.handler = handler;
    }

    @Override
    public int hashCode() {
        // Hashes only match and interceptorClass. equals also compares handler, so bindings that
        // differ only in handler share a hash, which the hashCode contract allows.
        Object[] arr = new Object[] { match, interceptorClass }; 
        return ObjectHasher.hash(arr);
    }

    /**
     * Returns true if the object supplied is matching on handler, match, and interceptorClass.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof InterceptorBinding)) {
            return false;
        }

        InterceptorBinding other = (InterceptorBinding)obj;

        // Handler is compared first with a null-tolerant equality, then the rules, then the
        // interceptor classes, where two nulls count as equal as the protected constructor can
        // leave them.
        if (!ObjectEquality.areEqual(this.handler,  other.handler)) {
            return false;
        }

        if (!other.match.equals(this.match)) {
            return false;
        }

        if (this.interceptorClass != null) {
            return other.interceptorClass != null && other.interceptorClass.equals(this.interceptorClass);
        } 
        
        return other.interceptorClass == null;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void markFlagged() {
        flags |= FLAGGED_BIT;
    }

    public boolean isFlagged() {
        return (flags & FLAGGED_BIT) == FLAGGED_BIT;
    }
    
    @Override
    public String toString() {
        return match.toString();
    }

    public void onEntry(String className, ClassLoader loader) {
        if (recorder != null) {
            // Records the name only when recording was requested at construction.
            recorder.recorded.put(className, Boolean.TRUE);
        }

        if (listener != null) {
            listener.markLoading(className, loader, this);
        }
    }

    public Set<String> getRecordedNames() {
        // Returns an empty set when recording is off.
        return recorder == null ? Collections.<String>emptySet() : recorder.recordedNames;
    }

    public boolean hasRecorder() {
        return recorder != null;
    }

    /**
     * Unlike equals, this compares interceptor classes by identity and compares only the rules'
     * filters, not whole rules; bb must be non-null.
     */
    public boolean isSameAs(InterceptorBinding bb) {
        boolean same = false;
        if (interceptorClass == bb.interceptorClass && 
           ((handler == null && bb.handler == null) || (handler != null && handler.equals(bb.handler))) &&
           (match.getFilter().equals(bb.match.getFilter()))) {
            same = true;
        }
        return same;
    }

    public void onExit(String internalClassName, ClassLoader loader) throws CircularLoadException {
        if (listener != null) {
            // The listener may throw CircularLoadException here, which propagates to bind before
            // anything is recorded.
            listener.beginLoad(internalClassName, loader, this);
        }
    }

    public void dispatch(String stage, ClassCandidate candidate, int flags) {
        // A null handler fails instanceof, so nothing is dispatched without a DispatchingHandler.
        if (handler instanceof DispatchingHandler) {
            ((DispatchingHandler)handler).handle(this, stage, candidate, flags);
        }
    }

    public JdbcConfigHolder getListener() {
        return listener;
    }

    public void setListener(JdbcConfigHolder listener) {
        if (listener == null) {
            throw new IllegalArgumentException(strings[2]);
        }
        this.listener = listener;
    }

    public static int counter;


    public TransformRule getRule() {
        return match;
    }

    public TransformRule getTransformRule() {
        return match;
    }

    public String getClassName() {
        return match.getClassName();
    }

    public Class<? extends AMethodInterceptor> getTargetClass() {
        return interceptorClass;
    }

    public InterceptorHandler getInterceptor() {
        return handler;
    }

    public ClassMethodRegistry getRegistry() {
        return settings;
    }

    public ClassMethodRegistry getProperties() {
        return settings;
    }

    public void setProperties(ClassMethodRegistry properties) {
        // A null argument is replaced with a fresh registry, keeping settings non-null.
        this.settings = properties == null ? new ClassMethodRegistry() : properties;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    /**
     * setName and setRole both overwrite description, so the last call wins; getDescription and
     * getTag read it.
     */
    public void setName(String name) {
        setDescription(name);
    }

    public void setRole(String role) {
        setDescription(role);
    }

    public String getTag() {
        return description;
    }

    /**
     * activate, enable, flip and prepare all just set FLAGGED_BIT, which isFlagged and isIgnored
     * report; repeated calls have no further effect.
     */
    public void activate() {
        markFlagged();
    }

    public void enable() {
        markFlagged();
    }

    public void flip() {
        markFlagged();
    }

    public void prepare() {
        markFlagged();
    }

    public boolean isIgnored() {
        return isFlagged();
    }

    public void markBuiltIn() {
        flags |= BUILT_IN_BIT;
    }

    public void markEntryPoint() {
        flags |= ENTRY_POINT_BIT;
    }

    /**
     * Reports whether class-load recording is on.
     */
    public boolean isNameScoped() {
        return hasRecorder();
    }

    public Set<String> getExcludedNames() {
        return getRecordedNames();
    }

    public boolean isEquivalent(InterceptorBinding other) {
        return isSameAs(other);
    }

    /**
     * Binds this rule to a class about to be loaded: the load guard may refuse it, else the class is recorded.
     */
    public void bind(ClassLoader loader, String className) throws CircularLoadException {
        // onExit runs first, so if the listener throws CircularLoadException, onEntry never
        // records the name or calls markLoading.
        onExit(className, loader);
        onEntry(className, loader);
    }

    public void setLoadGuard(LoadGuard loadGuard) {
        // The guard becomes the listener through setListener, so null is refused in the same way.
        setListener(loadGuard);
    }

    public void setListenerKey(String listenerKey) {
        this.listenerKey = listenerKey;
    }

    public Object getData() {
        return data;
    }

    public Object getPayload() {
        return data;
    }

    public void addExtension(Object extension) {
        this.data = extension;
    }

    public void setActivityMonitorConfig(Object monitorConfig) {
        this.data = monitorConfig;
    }

    /**
     * Attaches the configuration lookup the bound interceptor reads its
     * data-gatherer settings from; it is kept as the binding's data.
     */
    public void setConfigLookup(Object configLookup) {
        this.data = configLookup;
    }

    /**
     * Attaches the exit call configuration the bound interceptor works with; it is kept as the binding's data.
     */
    public void setExitConfig(Object exitConfig) {
        this.data = exitConfig;
    }

    public void setInterceptionContext(InterceptionContext interceptionContext) {
        this.interceptionContext = interceptionContext;
    }

    public void setExitCallType(Object exitCallType) {
        this.data = exitCallType;
    }

    /**
     * The exit call type this binding was made with; it is kept as the binding's data.
     */
    public Object getExitCallType() {
        return this.data;
    }

    public void setLimit(Object limit) {
        this.data = limit;
    }
}
