/*
 * Static string helpers used across the agent. Parsing, wildcard matching and StringBuilder edits
 * are delegated to StringOps, and splitting goes through a new Tokenizer per call, whose tokens
 * are trimmed and collected into lists, sets, arrays or int arrays. Join methods differ in glue,
 * trimming and null handling, so pick the overload deliberately. The nth-occurrence searches feed
 * prefixSegments and suffixSegments. Output fragments for ordinals, indentation, argument
 * descriptions and warnings come from the private encodedStrings table and LOOKUP_PREFIX, both
 * produced by decode during class initialization.
 */
package com.fenvetra.ee.util.string;

import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.reflect.ClassInfoUtil;
import com.fenvetra.ee.util.spi.TokenIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * String helper methods, many of them delegating to {@linkplain StringOps}.
 */
public class StringUtils {

	/**
	 * Same -1 sentinel that indexOfNth and lastIndexOfNth return when the character is not found.
	 */
	public static final int NOT_FOUND = -1;
	public static final String EMPTY = "";
	public static final String BLANK = "";
	public static final String EMPTY_SUFFIX = "";
	public static final String TAB = "\t";
	public static final String[] EMPTY_ARRAY = new String[0];
	public static int guardFlag;
	
    /**
     * Wildcard semantics are entirely those of StringOps.matches.
     */
    public static boolean matches(String string, String wildcardPattern) {
        return StringOps.matches(string, wildcardPattern);
    }

	/**
	 * Two nulls compare equal, null against non-null is false, otherwise String.equals decides.
	 */
	public static boolean equalsNullSafe(String firstPart, String secondPart) {
		return firstPart == null ? secondPart == null : firstPart.equals(secondPart);
	}

	/* NullSafe startsWith */
	public static boolean startsWithNullSafe(String text, String prefix) {
		// Only text is null-checked; a null prefix still reaches String.startsWith, which throws
		// NullPointerException.
		if (text == null) {
			return false;
		}
		return text.startsWith(prefix);
		
	}

    /**
     * Each call builds a fresh Tokenizer, so iteration state is never shared between callers.
     */
    public static TokenIterator tokenize(String string, String delim) {
        return new Tokenizer(string, delim);
    }
    /**
     * Finds a "guid=" marker at the start of the string or right after a '*', and returns the text
     * from there up to the next '*'. Example: "guid=ab*c=123456" has length 16, so the loop runs i
     * from 0 to 9; the marker sets start to 5, the '*' at 7 sets end, and the result is "ab".
     */
    public static String extractGuid(String deepLink) {
        int start = -1, end = -1;
        // The loop stops six characters before the end, so inputs shorter than seven characters
        // return null, and a '*' among the last six characters is not seen, so the value then runs
        // to the end of the string.
        for (int i = 0; i < deepLink.toCharArray().length - 6; i++) {
            if (deepLink.toCharArray()[i] == 'g' && deepLink.toCharArray()[i + 1] == 'u' && deepLink.toCharArray()[i + 2] == 'i' && deepLink.toCharArray()[i + 3] == 'd'
                    && deepLink.toCharArray()[i + 4] == '=' && (i == 0 || deepLink.toCharArray()[i - 1] == '*')) {
                start = i + 5;
            }
            if (start >= 0 && deepLink.toCharArray()[i] == '*') {
                end = i;
                break;
            }
        }
        // A marker with no closing '*' found takes the rest of the string.
        if (start >= 0 && end < 0) {
            end = deepLink.toCharArray().length;
        }
        if (start < 0) {
            return null;
        }
        final String tierNameGuid = deepLink.substring(start, end);
        // An empty value, as in "guid=*", is treated the same as having no marker.
        if (tierNameGuid.length() == 0) {
            // tierGuid is disabled
            return null;
        }
        return tierNameGuid;
    }
    
    public static String getParentName(String fullyQualifiedClassName) {
        // "a.b.C" gives "a.b"; a name without a dot comes back unchanged.
        int ind = fullyQualifiedClassName.lastIndexOf('.');
        return ind != -1 ? fullyQualifiedClassName.substring(0, ind) : fullyQualifiedClassName;
    }

    public static int indexOfNth(String string, char lookingFor, int start, int nth) {
        return indexOfNth(string.toCharArray(), lookingFor, start, nth);
    }

    /*
     * Starting from index given in "start" searches for a certain character in a char[] and returns the index of its
     * "nth" occurrence, counting from 1, or -1 if there is none.
     */

    public static int indexOfNth(char[] array, char lookingFor, int start, int nth) {
        // Beginning at start iterate over the chars
        int i = start;
        // Because count is at least 1 when compared, an nth of zero or less never matches and the
        // result is -1. Example: "a/b/c" with '/', start 0 and nth 2 counts the '/' at 1, then
        // returns 3.
        int count = 0;
        while (i < array.length) {
            char c = array[i];
            // we find the character we are looking for
            if (c == lookingFor) {
                // we increment a counter for the character occurences we found
                count++;
                // when we hit the nth occurence
                // we return this index.
                if (count == nth) {
                    return i;
                }
            }
            i++;
        }
        return -1;
    }

    public static int lastIndexOfNth(String string, char lookingFor, int start, int nth) {
        return lastIndexOfNth(string.toCharArray(), lookingFor, start, nth);
    }

    /*
     * Starting from index given in "start" searches backwards for a certain character in a char[] and returns the
     * index of its "nth" occurrence, counting from 1, or -1 if there is none.
     */

    public static int lastIndexOfNth(char[] array, char lookingFor, int start, int nth) {
        // start must be below array.length or array[i] throws ArrayIndexOutOfBoundsException; a
        // negative start skips the loop and returns -1. Example: "a/b/c" with '/', start 4 and nth
        // 1 returns 3.
        int count = 0;
        int i = start;
        while (i >= 0) {
            char c = array[i];
            // we find the character we are looking for
            // working from the back
            if (c == lookingFor) {
                // if we found a character we are after
                // we note that
                count++;
                // and check to see if we are at the last
                // one. if we are we return.
                if (count == nth) {
                    return i;
                }
            }
            i--;
        }
        return -1;
    }

    /*
     * Formats a comma seperated number.
     */

    public static String formatWithCommas(long i) {
        // All values below 1000, including every negative value, are returned without commas.
        if (i < 1000) {
            return Long.toString(i);
        }
        // we reverse both the stringbuilders
        StringBuilder number = StringOps.reverse(new StringBuilder(Long.toString(i)));
        StringBuilder commaed = new StringBuilder(number.length() + 3);
        char[] chars = number.toString().toCharArray();
        for (int n = 0; n < chars.length; n++) {
            char c = chars[n];
            // Working on the reversed digits puts a comma before every third digit counted from
            // the least significant one. Example: 1234567 reverses to "7654321", becomes
            // "765,432,1", and reverses back to "1,234,567".
            if ((n != 0) && (n % 3 == 0)) {
                commaed.append(',');
            }
            commaed.append(c);
        }
        return StringOps.reverse(commaed).toString();
    }

    public static String indent(int number) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < number; i++) {
            // Appends table entry 8 once per level; zero or a negative number leaves the builder
            // empty.
            b.append(encodedStrings[8]);
        }
        return b.toString();
    }

    /**
     * Returns true if the string is null or empty
     * 
     * @param s
     * @return
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
    public static boolean isNotEmpty(String s) {
    	return s != null && s.length() > 0;
    }
    
    public static boolean isBlank(String s) {
    	// Whitespace-only strings also count as blank, because trim removes characters up to and
    	// including the space.
    	return s == null || s.length() == 0 || s.trim().length() == 0;
    }

    /**
     * Returns <code>defaultValue</code> if <code>value</code> is empty, otherwise returns <code>value</code>
     * 
     * @param value
     * @param defaultValue
     * @return
     */
    public static String defaultIfEmpty(String value, String defaultValue) {
        // Both null and a zero-length value fall back to defaultValue.
        return (isEmpty(value) ? defaultValue : value);
    }

    /**
     * Is the <code>string</code> <code>true</code>
     * 
     * @param string
     * @param default_
     * @return
     */
    public static boolean getBoolean(String string, boolean default_) {
        return StringOps.getBoolean(string, default_);
    }

    public static int getInt(String string) {
        // The -1 fallback cannot be told apart from a parsed "-1".
        return getInt(string, -1);
    }

    public static int getInt(String string, int default_) {
        return StringOps.getInt(string, default_);
    }

    public static long getLong(String string) {
        return getLong(string, -1L);
    }

    public static long getLong(String string, long default_) {
        return StringOps.getLong(string, default_);
    }


    /**
     * Null safe version of {@linkplain String#contains(CharSequence)}
     * 
     * @see String#contains(CharSequence)
     * @param input
     * @param text
     * @return
     */
    public static boolean containsSafe(String input, CharSequence text) {
        // An empty or null input returns false even when text is empty; a null text with a
        // non-empty input reaches String.contains, which throws NullPointerException.
        if (isEmpty(input)) {
            return false;
        }
        return input.contains(text);
    }

    
    /**
     * Given an int, find the suffix for example
     * 
     * 1st, 2nd, 3rd, etc.
     * 
     * @param value
     * @return
     */
    public static String ordinalSuffix(int value) {
    	// Values whose last two digits are 11, 12 or 13 take table entry 10 before the last-digit
    	// switch runs. Example: 112 % 100 is 12, "12" ends with "12", so entry 10 is used; 21
    	// matches none of the three and falls to the switch with last digit 1.
    	int[] specials = new int[] { 11, 12, 13 };
    	
    	for (int special: specials) {
    		String test = Integer.toString(special);
    		if (Integer.toString(value % 100).endsWith(test)) {
    			return value +  encodedStrings[10];
    		}
    	}
    	
    	// Last digits 1, 2 and 3 select table entries 12, 11 and 9; every other digit, and any
    	// negative remainder, takes entry 10 like the teens.
    	switch(value % 10) {
    	case 1: return value + encodedStrings[12];
    	case 2: return value + encodedStrings[11];
    	case 3: return value + encodedStrings[9];
    	default: return value + encodedStrings[10];
    	}
    }
    
    /**
     * Generic tokenizer.
     * 
     * @param str
     * @return
     */
    public static String[] split(String str) {
        // Uses the shared EMPTY constant as the delimiter string; how it is interpreted is up to
        // Tokenizer.
        return split(str, EMPTY);
    }
    public static List<String> splitToList(String str) {
    	return splitToList(str, EMPTY);
    }
    public static String[] split(String str, String delims) {
    	List<String> strings = splitToList(str, delims);
        // The array is sized from the list, so empty input yields a zero-length array.
        return CollectionUtil.toArray(strings, new String[strings.size()]);
    }
    public static List<String> splitToList(String str, String delims) {
    	
        // Null or empty input returns the list from CollectionUtil.emptyList instead of a new
        // ArrayList, so callers should not rely on being able to add to it.
        if (isEmpty(str)) {
            return CollectionUtil.emptyList();
        }
        List<String> tokens = new ArrayList<String>();
        TokenIterator iter = new Tokenizer(str, delims);
        while (iter.hasMore()) {
        	// Every token is trimmed, so whitespace around delimiters is dropped, while tokens
        	// that trim to nothing are still kept.
        	tokens.add(iter.next().trim());
        }
        return tokens;
    }

	public static Set<String> splitToSet(String str) {
		return splitToSet(str, StringOperations.CaseConvert.none);
	}
	/**
	 * Duplicates collapse in the HashSet after trimming and case conversion; the public overload
	 * always passes none, so no case change is made.
	 */
	private static Set<String> splitToSet(String str, StringOperations.CaseConvert convert) {
		
		if (StringUtils.isEmpty(str)) {
			return CollectionUtil.emptySet();
		}
		Set<String> set = new HashSet<String>();
		TokenIterator iter = new Tokenizer(str, EMPTY);
		while (iter.hasMore()) {
			String s = iter.next().trim();
			// Only UPPER and LOWER change the token; every other constant leaves it as trimmed.
			switch (convert) {
            case UPPER:
                s = s.toUpperCase();
                break;
            case LOWER:
                s = s.toLowerCase();
                break;
            default:
                break;

            }
			set.add(s);
		}
		return set;
	}
    public static int[] splitToInts(String str) {
        return splitToInts(str, EMPTY);
    }
    public static int[] splitToInts(String s, String delim) {
    	if (isEmpty(s)) {
    		return new int[0];
    	}
    	
    	
    	TokenIterator iter = new Tokenizer(s, delim);
    	
    	// The array is sized from iter.count() before any token is consumed, so count must cover
    	// all the tokens still ahead; a token that is not a whole number makes Integer.parseInt
    	// throw NumberFormatException.
    	int[] ints = new int[iter.count()];
    	int i = 0;
    	while(iter.hasMore()) {
    		String token = iter.next().trim();
    		ints[i++] = Integer.parseInt(token);
    	}
    	return ints;
    }
    
    public static List<Integer> splitToIntList(String s, String delim) {
    	if (isEmpty(s)) {
    		return new ArrayList<Integer>(0);
    	}
    	TokenIterator iter = new Tokenizer(s, delim);
    	// Same parsing as splitToInts, with count used only as the initial capacity.
    	final List<Integer> ints = new ArrayList<Integer>(iter.count());
    	while(iter.hasMore()) {
    		String token = iter.next().trim();
    		ints.add(Integer.parseInt(token));
    	}
    	return ints;
    }
    public static String join(long[] array) {
    	if (array == null) {
    		return null;
    	}
    	
    	StringBuilder b = new StringBuilder();
    	// EMPTY_SUFFIX goes between elements and not after the last; a null array returns null and
    	// an empty array returns an empty string.
    	for (int i = 0; i < array.length; i++) {
    		long j = array[i];
    		b.append(j);
    		if (i != array.length -1) {
    			b.append(EMPTY_SUFFIX);
    		}
    	}
    	return b.toString();
    }

	public static String join(int[] array) {
		
		if (array == null) {
			return null;
		}
		
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			int j = array[i];
			b.append(j);
			if (i != array.length -1) {
				b.append(EMPTY_SUFFIX);
			}
		}
		return b.toString();
	}
 
    public static String join(String[] strings) {
        // Uses EMPTY_SUFFIX as the glue.
        return join(strings, EMPTY_SUFFIX);
    }


    /**
     * Joins strings with the <code>glue</code> placed between the concatenated
     * 
     * @param strings
     * @param glue
     * @return
     */
    public static String join(String[] strings, String glue) {
    	
        if (strings == null) {
            return null;
        }

        StringBuilder b = new StringBuilder();
        // Null elements are appended as "null" by StringBuilder. Example: {"a","b","c"} with glue
        // "," gives "a,b,c".
        for (int i = 0; i < strings.length; i++) {
            b.append(strings[i]);
            if (i != strings.length -1) {
                b.append(glue);
            }
        }
        return b.toString();
    }

	public static String join(final Collection<String> collection) {
        return join(collection, EMPTY_SUFFIX);
    }
    public static String join(final Collection<String> collection, String glue) {
    	
    	if (collection == null) {
    		return null;
    	}
    	
    	
    	StringBuilder b = new StringBuilder();  
    	// The flag suppresses glue before the first element; unlike the array overload each
    	// element is trimmed, so a null element throws NullPointerException.
    	boolean f = true;
    	for (String s: collection) {
    		if(!f) {
    			b.append(glue);
    		}
    		b.append(s.trim());
    		f = false;
    	}
    	
    	return b.toString();
	}
    
	public static String join(final Enumeration<String> e) {
		
		if (e == null) {
			return null;
		}
		
		StringBuilder b = new StringBuilder();
		// Unlike the other joins, the suffix follows every element including the last; the
		// enumeration is consumed by this call.
		while(e.hasMoreElements()) {
			b.append(e.nextElement());
			b.append(EMPTY_SUFFIX);
		}
		return b.toString();
	}
    public static ArrayList<String> splitToArrayList(String str, String pattern) {
    	// There is no empty-input check here, so null or empty input handling is left to
    	// Tokenizer.
    	final TokenIterator it = new Tokenizer(str, pattern);
    	final ArrayList<String> a = new ArrayList<String>(it.count());
        while (it.hasMore()) {
            a.add(it.next().trim());
        }
        return a;
    }
    
    
    /**
     * Chomp the last character of the <code>string</code>
     * @param string
     * @return
     */
    public static String removeLastChar(String string) {
    	
    	// The last character is removed only when the string ends with EMPTY_SUFFIX.
    	if (string.endsWith(EMPTY_SUFFIX)) {
    		return string.substring(0, string.length() - 1);
    	}
    	return string;
    }

    /**
     * Given a class name, produce a collapsed name
     * 
     * @param name
     * @return collapsed string 
     */
	public static String collapse(final String name) {

		final TokenIterator it = new Tokenizer(name, EMPTY);
		int ltokens = it.count();
		// A single token returns the input unchanged; otherwise at most the first three tokens are
		// kept, each followed by EMPTY and the string closed with a further EMPTY, and tokens
		// beyond the third are dropped.
		if (ltokens == 1) {
			return name;
		}
		
		final StringBuilder r = new StringBuilder();
		if (ltokens == 2) {
			r.append(it.next()).append(EMPTY).append(EMPTY);
			return r.toString();
		}
		else if (ltokens == 3) {
			r.append(it.next()).append(EMPTY).append(it.next()).append(EMPTY).append(EMPTY);
			return r.toString();
		}
		else {
			r.append(it.next()).append(EMPTY).append(it.next()).append(EMPTY).append(it.next()).append(EMPTY).append(EMPTY);
			return r.toString();
		}
	}

    /**
     * Prefixed of the first <code>nCharactersToMatch</code> characters
     * 
     * @return
     */
    public static String prefixOf(StringBuilder string, int nCharactersToMatch) {
        return StringOps.prefixOf(string, nCharactersToMatch);
    }

    public static int indexOf(StringBuilder string, String search) {
        return StringOps.indexOf(string, search);
    }

    public static int findEnd(StringBuilder string) {
        return StringOps.findEnd(string);
    }

    public static void trimTo(StringBuilder string, int toIndex) {
        StringOps.trimTo(string, toIndex);
    }

    public static void trimEnd(StringBuilder string) {
        StringOps.trimEnd(string);
    }

    public static String prefixOrAll(StringBuilder text, int cutOffAfter) {
        // Text of exactly cutOffAfter characters is returned whole; only longer text is cut.
        return (text.length() > cutOffAfter ? prefixOf(text, cutOffAfter) : text.toString());
    }

    /**
     * 
     * @param array
     * @return
     */
    public static String joinStringsOrEmpty(String[] array) {
        // Null gives null, no elements give BLANK, one element is returned as is without calling
        // StringOps, and only two or more go through StringOps.joinStrings.
        if (array == null) {
            return null;
        }
        if (array.length == 0) {
            return BLANK;
        }
        if (array.length == 1) {
            return array[0];
        }
        return StringOps.joinStrings(array);
    }
    public static String join(List<String> strings) {
        // Unlike join(Collection), this path neither trims nor uses EMPTY_SUFFIX; a null list
        // throws NullPointerException at size() before joinStringsOrEmpty can return null.
        return joinStringsOrEmpty(CollectionUtil.toArray(strings, new String[strings.size()]));
    }
    
    public static String join2(final Collection<String> strings) {
        return joinStringsOrEmpty(CollectionUtil.toArray(strings, new String[strings.size()]));
    }

  


    /**
     * 
     * @param src
     * @return
     */
    public static String expandPropertiesDefault(String src) {
        // Expands against the properties returned by PropertyUtil.getDefault.
        return expandProperties(src, PropertyUtil.getDefault());
    }

    /**
     * Copies src while replacing each "${key}" with the property value, or table entry 3 when the
     * key is missing. Example: "a${x}b" with x=1 copies 'a', sees "${" at 1 and sets scanningFrom
     * to 3, skips '{' and 'x', takes key "x" at the '}' at 4, appends "1", then copies 'b', giving
     * "a1b".
     */
    public static String expandProperties(String src, Properties inProps) {
        if (isEmpty(src)) {
            return src;
        }
        int scanningFrom = 0;
        int scanningTo = 0;
        StringBuilder buff = new StringBuilder();
        char[] cs = src.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            // A key always starts at index 2 or later, which is why 0 can mean "not inside a
            // placeholder"; a second "${" before the closing '}' restarts the key there.
            if ((cs[i] == '$') && (i + 1 < cs.length) && (cs[i + 1] == '{')) {
                scanningFrom = i + 2;
                continue;
            }
            if (scanningFrom > 0) {
                if (cs[i] == '}') {
                    scanningTo = i;
                }
            }
            if ((scanningFrom > 0) && (scanningTo > 0)) {
                String propertyKey = src.substring(scanningFrom, scanningTo);
                // "${}" yields an empty key and adds nothing; an unterminated "${x" drops
                // everything after it, and a '}' outside a placeholder is copied as plain text.
                if (!isEmpty(propertyKey)) {
                    // A null inProps throws NullPointerException here, but only when a placeholder
                    // is closed.
                    buff.append(inProps.getProperty(propertyKey, encodedStrings[3]));
                }
                scanningFrom = 0;
                scanningTo = 0;
                continue;
            }
            // Not in property, so append
            if ((scanningFrom == 0) && (scanningTo == 0)) {
                buff.append(cs[i]);
            }
        }
        return buff.toString();
    }

    public static void compact(StringBuilder string) {
        StringOps.compact(string);
    }

    // Default for prefixSegment is "/".

    public static String prefixSegments(String string, int nSegments) {
        return prefixSegments(string, nSegments, '/');

    }

    public static String prefixSegments(String string, int nSegments, char sepChar) {
        char[] chars = string.toCharArray();
        int start = 0;
        int len = chars.length;
        // A leading separator is skipped so it does not count as a segment boundary; an empty
        // string throws ArrayIndexOutOfBoundsException here. Example: "/a/b/c" with 2 searches
        // from index 1, finds the second '/' at 4 and returns "/a/b".
        if (chars[0] == sepChar) {
            start++;
        }
        int index = indexOfNth(chars, sepChar, start, nSegments);
        // With fewer than nSegments separators the whole string is returned.
        if (index != -1) {
            len = index;
        }
        return string.substring(0, len);
    }
    public static String suffixSegments(String string, int nSegments) {
        return suffixSegments(string, nSegments, '/');
    }

    public static String suffixSegments(String string, int nSegments, char sepChar) {
        char[] chars = string.toCharArray();
        int start = chars.length - 1;
        int end = 0;
        // A trailing separator is excluded from both the search and the result. Example: "/a/b/c/"
        // with 2 moves start to 5, finds the '/' at 4 and then at 2, and returns "/b/c", which
        // keeps its leading separator.
        if (chars[start] == sepChar) {
            start--;
        }
        int index = lastIndexOfNth(chars, sepChar, start, nSegments);
        // When too few separators are found the result runs from index 0.
        if (index != -1) {
            end = index;
        }
        return string.substring(end, start + 1);
    }

    /**
     * This initializer comes before the static block, so it runs first during class
     * initialization; calling the static decode method from it is allowed.
     */
    static final String LOOKUP_PREFIX = decode("");

    /**
     * Picks the node name part of a prefixed, two-part string and cuts it off at its last '_'.
     * 
     * @param nodeName
     * @param logger
     * @return the node name, or null if it could not be parsed
     */
    public static String parseNodeName(String nodeName, AgentLogger logger) {
        // A null nodeName throws NullPointerException here, outside the try block.
        if (!nodeName.startsWith(LOOKUP_PREFIX)) {
            return null;
        }
        try {
            // The name must split into exactly two parts; the second part is then cut before its
            // last '_'.
            String[] a = CustomReceiverExitInterceptor.split(nodeName);
            if (a.length != 2) {
                return null;
            }
            // A second part with no '_' gives lastIndexOf -1, so substring throws, and the catch
            // below logs a warning and returns null.
            a[1] = a[1].substring(0, a[1].lastIndexOf('_'));
            return a[1];
        }
        catch (Exception ex) {
            logger.warn(encodedStrings[1] + nodeName + encodedStrings[0] + ex);
            return null;
        }
    }

    /**
     * Returns true if the String is valid
     * 
     * @param string
     * @return
     */
    public static boolean isValid(String string) {
        return StringOps.isValid(string);
    }


    /**
     * Describes the provided <code>types</code>, in order, with a separator between them
     * 
     * @param types
     * @return
     */
    public static String describeParameterTypes(Class<?>[] types) {

        final StringBuilder sigDescription = new StringBuilder();
        sigDescription.append("");
        // Null types skip the loop, leaving only the fixed text; table entry 2 separates the types
        // but does not follow the last one.
        for (int i = 0; (types != null) && (i < types.length); i++) {
            sigDescription.append(ClassInfoUtil.describe(types[i]));
            if (i != types.length - 1) {
                sigDescription.append(encodedStrings[2]);
            }
        }
        sigDescription.append("");

        return sigDescription.toString();
    }

    public static String describeArguments(Object[] args) {
        StringBuilder b = new StringBuilder();
        b.append("");
        // Each argument is written from table entries 5, 7, 6 and 4, with the type description or
        // entry 3 for null and its String.valueOf value; entry 2 goes between arguments, and a
        // null args array throws NullPointerException.
        for (int i = 0; i < args.length; i++) {
            b.append(encodedStrings[5]);
            b.append(encodedStrings[7]);

            b.append(args[i] != null ? ClassInfoUtil.describe(args[i].getClass()) : encodedStrings[3]);

            b.append(encodedStrings[6]);
            b.append(String.valueOf(args[i]) + encodedStrings[4]);

            if (i != args.length - 1) {
                b.append(encodedStrings[2]);
            }
        }
        b.append("");
        return b.toString();
    }

    public static String replaceSeparators(final String str, char subChar) {
    	
        if (StringUtils.isEmpty(str)) {
            return str;
        }
        // Both ':' and '|' become subChar; null and empty input are returned as they are.
        return str.replace(':', subChar).replace('|', subChar);
    }

	public static String truncate(final String str, int len) {
		
		// Strings no longer than len are returned unchanged; a negative len makes substring throw
		// StringIndexOutOfBoundsException.
		if (str.length() > len) {
			return str.substring(0, len);
		}
		return str;
	}
    public static String joinObjects(Object[] objects) {
        StringBuilder b = new StringBuilder();
        if (objects != null) {
            // Every element, including the last, is followed by table entry 14, and null elements
            // print as "null"; a null array produces table entry 13 alone.
            for (Object o : objects) {
                b.append(EMPTY);
                b.append(String.valueOf(o));
                b.append(encodedStrings[14]);
            }
        } else {
            b.append(encodedStrings[13]);
        }
        return b.toString();
    }
    
	public static String getPackageName(String version) {
		return StringOps.getPackageName(version);
	}

    public static String join(List list, String delim) {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i< list.size();i++) {
            // Each element's toString is called, so a null element throws NullPointerException.
            sb.append(list.get(i).toString());
            if (i < list.size() - 1) {
                sb.append(delim);
            }
        }
        return sb.toString();
    }


	public static double[] toDoubles(float[] v) {
		double[] d = new double[v.length];
		for (int i = 0; i < d.length; i++) {
			// float to double widening is exact, so no precision is lost.
			d[i] = v[i];
		}
		return d;
	}    
 
    /**
     * Fifteen entries filled once during class initialization: 0 and 1 for the parseNodeName
     * warning, 2 as the list separator, 3 for missing properties and null arguments, 4 to 7 for
     * describeArguments, 8 for indent, 9 to 12 for ordinal suffixes, and 13 and 14 for
     * joinObjects.
     */
    private static final String[] encodedStrings;

    static {
        // Filled in a local array first so the final field is assigned exactly once.
        String[] strings = new String[15];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
        strings[8] = decode("");
        strings[9] = decode("");
        strings[10] = decode("");
        strings[11] = decode("");
        strings[12] = decode("");
        strings[13] = decode("");
        strings[14] = decode("");
        encodedStrings = strings;
    }

    // XORs each char with a key cycling over five values
    private static String decode(String encoded) {
        // Each character's key depends only on its position, so for example index 7 uses 7 % 5 = 2
        // and key 123; XOR undoes itself, so decoding a result again returns the input, and
        // interning makes equal results share one instance.
        char[] buff = encoded.toCharArray();
        for (int i = 0; i < buff.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 74;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 27;
                    break;
                default:
                    key = 2;
                    break;
            }
            buff[i] = (char) (buff[i] ^ key);
        }
        return new String(buff).intern();
    }
    public static int parseInt(String value) {
        // parseInt and toInt are aliases of getInt, with the same -1 default.
        return getInt(value);
    }

    public static int parseInt(String value, int defaultValue) {
        return getInt(value, defaultValue);
    }

    public static int toInt(String value) {
        return getInt(value);
    }

    public static int toInt(String value, int defaultValue) {
        return getInt(value, defaultValue);
    }

    public static boolean parseBoolean(String value, boolean defaultValue) {
        return getBoolean(value, defaultValue);
    }

    public static boolean toBoolean(String value, boolean defaultValue) {
        return getBoolean(value, defaultValue);
    }

    public static boolean isTrue(String value) {
        // Anything StringOps.getBoolean cannot read as true gives false.
        return getBoolean(value, false);
    }

    public static List<String> valueOrDefault(String str, String delims) {
        // Despite the name no default is applied; empty input simply gives the empty list from
        // splitToList.
        return splitToList(str, delims);
    }

    public static String orDefault(String value, String defaultValue) {
        // Alias of defaultIfEmpty, so null and empty both fall back.
        return defaultIfEmpty(value, defaultValue);
    }
}
