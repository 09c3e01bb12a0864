/*
 * Engine for VMs with retransform support. It resolves each requested identity to a loaded class
 * and hands the non-interface ones to the VM in one reflective call on the Instrumentation object.
 * It never calls the transformer itself. The constructor looks up that method once by name, with a
 * single Class[] parameter. If the lookup fails, the constructor throws NoSuchMethodException,
 * which create catches before falling back.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

class RetransformEngine extends BciRegistrar{

    /**
     * Resolved once in the constructor and reused on every retransform call.
     */
    private final Method instrumentationMethod;

    /**
     * Name of the method looked up on the runtime class of the Instrumentation object; set by the
     * static block.
     */
    private static final String methodName;

    static {
        // Each character is XORed with a key picked by position mod 5 through the switch below.
        final char[] charArr = "".toCharArray();
        final int length2 = charArr.length;
        char[] charArray1 = charArr;
        for (int counter2 = 0; counter2 < length2; counter2++) {
            final char c = charArr[counter2];
            short value2;
            switch (counter2 % 5) {
                case 0: {
                    value2 = '\u0078';
                    break;
                }
                case 1: {
                    value2 = '[';
                    break;
                }
                case 2: {
                    value2 = '\u001b';
                    break;
                }
                case 3: {
                    value2 = '}';
                    break;
                }
                default:
                    value2 = '5';
            }
            charArray1[counter2] = (char) (c ^ value2);
        }
        // Name of the method invoked reflectively on the Instrumentation object
        methodName = new String(charArray1).intern();
    }

    RetransformEngine(Instrumentation inst, ClassFileTransformer transformer) throws NoSuchMethodException {
        super(inst, transformer);
        // getMethod finds only public methods, including inherited ones; setAccessible(true) lets
        // invoke work even when the implementing class itself is not public.
        instrumentationMethod = instrumentation.getClass().getMethod(methodName, new Class<?>[]{Class[].class});
        instrumentationMethod.setAccessible(true);
    }

    @Override
    public Collection<ClassIdentity> retransform(Collection<ClassIdentity> classesToTransform) {
        int metaFactory = AbstractBciInterceptor.singleShot;
        Collection<ClassIdentity> unresolvedClasses = new ArrayList<ClassIdentity>();
        // Collects the classes so that they all go to the VM in a single call.
        List<Class<?>> realClasses = new ArrayList<Class<?>>();
        Map<ClassIdentity, Class<?>> loadedClasses = null;

        for(final ClassIdentity ci : classesToTransform){
            // A BciEngineException anywhere in this block skips only the current class.
            try{
                ci.getLoader();
                // Built lazily, so an empty input never scans the loaded classes.
                if(loadedClasses == null){
                    loadedClasses = mapLoadedClasses();
                }
                final Class<?> clss = findLoadedClass(ci, loadedClasses);
                if(clss == null){
                    unresolvedClasses.add(ci);
                    if(metaFactory == 0){
                        continue;
                    }
                }
                // Only retransform concrete classes
                if(!clss.isInterface()){
                    realClasses.add(clss);
                }
            }catch(BciEngineException ex){
                // the class is skipped
            }
            if(metaFactory != 0){
                break;
            }
        }

        // When the memory check fails, nothing is retransformed and the whole input is returned as
        // unresolved; a null provider skips the check.
        if(realClasses.size() > 0 && (bootMemoryProvider != null && !bootMemoryProvider.isPermGenAvailableForRetransform())){
            unresolvedClasses = classesToTransform;
        }else if(realClasses.size() > 0){
            Class<?>[] classesToRetransform = realClasses.toArray(new Class<?>[realClasses.size()]);
            try{
                // The cast to Object passes the array as the one argument rather than spreading it
                // over invoke's varargs.
                instrumentationMethod.invoke(instrumentation, (Object)classesToRetransform);
            }catch(Exception e){
                // Failures are only printed; the returned collection still lists just the classes
                // that were not found.
                e.printStackTrace(System.err);
            }
        }
        return unresolvedClasses;
    }

    @Override
    public boolean usesRedefinition(){
        // False, because the VM re-runs transformation on existing classes instead of receiving
        // new bytes.
        return false;
    }
}
