/*
 * Engine that create picks on Java 15: it runs the transformer itself on each class's current
 * bytes and then redefines the classes with the results. retransform builds the loaded-class map
 * once, on the first class, and keeps a ClassDefinition only for non-interface classes whose bytes
 * actually change. It applies all of them in one redefineClasses call, unless the shared boot
 * memory provider reports too little room.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

class RedefineEngine2 extends BciRegistrar{

    /**
     * Logger and prefix for reporting classes that the transformer rejects as malformed.
     */
    static private final Logger log = Logger.getLogger(decode(toChars("")));
    static private final String logPrefix = decode(toChars(""));

    RedefineEngine2(Instrumentation inst, ClassFileTransformer transformer) {
        super(inst, transformer);
    }

    @Override
    public Collection<ClassIdentity> retransform(Collection<ClassIdentity> classesToTransform) {
        int metaFactory = AbstractBciInterceptor.singleShot;
        Collection<ClassIdentity> unresolvedClasses = new ArrayList<ClassIdentity>();
        List<ClassDefinition> defs = new ArrayList<ClassDefinition>();
        Map<ClassIdentity, Class<?>> loadedClasses = null;

        for(final ClassIdentity ci : classesToTransform){
            // A BciEngineException anywhere in this block skips only the current class; the result
            // of getLoader is discarded.
            try{
                ci.getLoader();
                // Built lazily, so an empty input never scans the loaded classes, and built at
                // most once per call.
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
                    try{
                        // Runs the transformer with a null loader, the internal slash form of the
                        // name (for example a.b.C becomes a/b/C), the loaded class as the class
                        // being redefined, and the identity's current bytes.
                        byte[] data = transformer.transform(null, ci.getName().replace('.', '/'), clss, clss.getProtectionDomain(), ci.getBytes());
                        // Skips null results, the same array and equal contents, so unchanged
                        // classes are never redefined.
                        if(data != null && data != ci.getBytes() && !Arrays.equals(data, ci.getBytes())){
                            defs.add(new ClassDefinition(clss, data));
                        }
                    }catch(IllegalClassFormatException e){
                        // Logs the malformed class and carries on with the rest.
                        log.error(logPrefix + ci.getName(), e);
                    }
                }
            }catch(BciEngineException ex){
                // the class is skipped
            }
            if(metaFactory != 0){
                break;
            }
        }

        // When the memory check fails, nothing is redefined and the whole input is returned as
        // unresolved.
        if(defs.size() > 0 && (bootMemoryProvider != null && !bootMemoryProvider.isPermGenAvailableForRetransform())){
            unresolvedClasses = classesToTransform;
        }else if(defs.size() > 0){
            ClassDefinition[] defsArray = defs.toArray(new ClassDefinition[defs.size()]);
            try{
                // All changes go in one call; an exception is only printed, so the returned
                // collection still lists just the classes that were not found.
                instrumentation.redefineClasses(defsArray);
            }catch(Exception e){
                e.printStackTrace(System.err);
            }
        }
        return unresolvedClasses;
    }

    @Override
    public boolean usesRedefinition(){
        return true;
    }

    // Decodes the obfuscated string constants.
    private static char[] toChars(String str) {
        final char[] result = str.toCharArray();
        if (result.length == 1) {
            result[0] ^= '\u0069';
        }
        return result;
    }

    private static String decode(char[] chars) {
        final char[] s = chars;
        final int n = s.length;
        int n2;
        char[] array = s;
        for (int n3 = 0; (n2 = n) > n3; ++n3) {
            // XORs in place with a five-character key cycled by position, so it overwrites the
            // array it is given.
            array[n3] = (char)(s[n3] ^ "Uj+$i"
                    .charAt(n3 % 5));
        }
        return new String(array).intern();
    }

}
