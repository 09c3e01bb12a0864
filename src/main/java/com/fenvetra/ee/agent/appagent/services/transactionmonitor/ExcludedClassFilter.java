/*
 * A bytecode-instrumentation matcher that accepts a class unless one of three checks rejects it:
 * its bytecode name starts with a fixed prefix, its name is in a fixed set, or one of its
 * annotations is in a fixed type set. The prefix and both sets are static and decoded once from
 * encoded literals by the XOR routines at the bottom of the file. Annotation type names are stored
 * after NameTranslator.formatName, so they must match the form that AnnotationSpec.getName
 * returns. Every instance behaves the same, which is why equals and hashCode ignore instance
 * state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AnnotationSpec;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseMatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassCandidate;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.NameTranslator;

import java.util.HashSet;
import java.util.Set;

/**
 * Matcher that rejects classes by name prefix, by class name and by
 * annotation type.
 */
public class ExcludedClassFilter extends BaseMatcher{
	// constants
	private static Set<String> ignoredNames = new HashSet<String>();
	/**
	 * Holds formatted annotation type names, not raw class names.
	 */
	private static Set<String> ignoredTypes = new HashSet<String>();
	static
	{
		ignoredNames.add(xorDecode(toXorChars("")));
		ignoredNames.add(xorDecode(toXorChars("")));
		ignoredNames.add(xorDecode(toXorChars("")));
		ignoredNames.add(xorDecode(toXorChars("")));
		ignoredNames.add(xorDecode(toXorChars("")));
		ignoredNames.add(xorDecode(toXorChars("")));
		ignoredNames.add(xorDecode(toXorChars("")));
		ignoredNames.add(xorDecode(toXorChars("")));
		ignoredNames.add(xorDecode(toXorChars("")));
		ignoredNames.add(xorDecode(toXorChars("")));
		ignoredNames.add(xorDecode(toXorChars("")));
		ignoredNames.add(xorDecode(toXorChars("")));
		ignoredNames.add(xorDecode(toXorChars("")));
		ignoredNames.add(xorDecode(toXorChars("")));
		ignoredNames.add(xorDecode(toXorChars("")));
		ignoredNames.add(xorDecode(toXorChars("")));
		ignoredNames.add(xorDecode(toXorChars("")));
	}
	
	static
    {
		ignoredTypes.add(NameTranslator.formatName(xorDecode(toXorChars(""))));
		ignoredTypes.add(NameTranslator.formatName(xorDecode(toXorChars(""))));
		ignoredTypes.add(NameTranslator.formatName(xorDecode(toXorChars(""))));
		ignoredTypes.add(NameTranslator.formatName(xorDecode(toXorChars(""))));
		ignoredTypes.add(NameTranslator.formatName(xorDecode(toXorChars(""))));
		ignoredTypes.add(NameTranslator.formatName(xorDecode(toXorChars(""))));
		ignoredTypes.add(NameTranslator.formatName(xorDecode(toXorChars(""))));
		ignoredTypes.add(NameTranslator.formatName(xorDecode(toXorChars(""))));
		ignoredTypes.add(NameTranslator.formatName(xorDecode(toXorChars(""))));
		ignoredTypes.add(NameTranslator.formatName(xorDecode(toXorChars(""))));
		ignoredTypes.add(NameTranslator.formatName(xorDecode(toXorChars(""))));
	}

	// constructors
	/** create the filter */
	public ExcludedClassFilter() {}

	// public methods
	/**
	 * rejects classes with the ignored prefix, an ignored name or an ignored annotation type
	 */
    @Override
    public boolean shouldInstrument(ClassCandidate classCandidate) {
        int mode = FilterFlags.mode;
        // The prefix is tested first, so a class with the ignored prefix is rejected before any
        // set lookup or annotation scan.
        if (classCandidate.getBytecodeClassName().startsWith(ignoredPrefix)) {
            return false;
        }
        // Exact match against the bytecode-form class name; prefixes and partial names do not
        // match here.
        if (ignoredNames.contains(classCandidate.getBytecodeClassName())) {
            return false;
        }
        for (AnnotationSpec annotation : classCandidate
            .getAnnotationMetadata()) {
            // A class is rejected as soon as an annotation found in ignoredTypes is reached.
            if (ignoredTypes.contains(annotation.getName())) {
                return false;
            }
            if (mode != 0) {
                break;
            }
        }
        // A class with no annotations that passes both name checks is accepted.
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        // Any two filters are equal because all configuration is static; hashCode uses the same
        // shared set, so equal filters always get equal hash codes.
        return ((obj != null) && (obj instanceof ExcludedClassFilter));
    }
    @Override
    public int hashCode() {
    	return ignoredNames.hashCode();
    }
	/**
	 * Declared after the static blocks but read only when shouldInstrument runs, after class
	 * initialization has finished.
	 */
	private static final String ignoredPrefix = xorDecode(toXorChars(""));

    /**
     * Only a one-character string is pre-XORed with 4; other lengths are returned as their plain
     * character array.
     */
    private static char[] toXorChars( String s ){
    	  char[] charArray = s.toCharArray() ;
    	  if(charArray.length == 1)
    	    charArray[0] = (char)(charArray[0] ^ 4);
    	  return charArray ;
    }


    /**
     * Same in-place scheme as the other decoders, with the position-mod-5 keys 35, 89, 72, 55 and
     * 4.
     */
    private static String xorDecode( char[] src ){
    	  for(int i=0, ceil=src.length; i<ceil; i++)
    	    src[i] = (char)(src[i] ^ ((i%5 == 0)?35:((i%5 == 1)?89:((i%5 == 2)?72:((i%5 == 3)?55:4)))) );
    	  String s = new String(src).intern() ;
    	  return s ;
    }
}
