/*
 * Keeps a private copy of a string list and answers, by linear scan, whether an input equals,
 * starts with or ends with any entry. runSelfTest builds random lists and inputs, then compares
 * these answers with ReferenceMatcher and AlternateMatcher and prints any mismatch. The random
 * helpers and the message table exist for that self-test.
 */
package com.fenvetra.ee.agent.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Random;

/**
 * Matches strings against a fixed list by equality, prefix or suffix.
 */
public class StringMatchList implements StringSetView, MatchSource {

    private final String[] items;
    private final int size;

    public StringMatchList(Collection<String> entries) {
        size = entries.size();
        items = entries.toArray(new String[0]);
    }
    
    /**
     * Copies the array, so later changes to the caller's array do not affect matching.
     */
    public StringMatchList(String[] entries) {
      size = entries.length;
      items = new String[size];
      System.arraycopy(entries, 0, items,0, size);
  }
    /**
     * item is the receiver of equals, so it must be non-null; an empty list always gives false.
     */
    public boolean contains(String item) {
        for (int i = 0; i < size ; i++) {
        	String other = items[i];
        	if (item.equals(other)) return true;
        }
        return false;
    }

    /**
     * Each stored string is tried as a prefix of item, so stored "ab" matches "abc", and a stored
     * empty string would match every input.
     */
    public boolean startsWithAny(String item) {
        for (int i = 0; i < size ; i++) {
        	String other = items[i];
        	if (item.startsWith(other)) return true;
        }
        return false;
    }

    /**
     * Stored "bc" matches "abc".
     */
    public boolean endsWithAny(String item) {
        for (int i = 0; i < size; i++) {
            if (item.endsWith(items[i])) {
                return true;
            }
        }
        return false;
    }

    public static void runSelfTest(String[] selfTestArgs) {
        // The first half gets random strings of 1 to 20 chars. The second half gets prefixes of
        // those, so prefix checks have real hits.
        String[] array = new String[1000];
        final int firstPart = array.length / 2;
        for (int i = 0 ; i < firstPart ; i++) {
        	String item = randomString(random.nextInt(20)+1, chars);
        	array[i] = item;
        }
        for (int i = firstPart ; i < array.length ; i++) {
        	String item = array[random.nextInt(firstPart)];

        	if (item.length() == 1) {
        		array[i] = item;
        	} else {
        		// For "hello", nextInt(4)+1 is 1 to 4, giving "h" up to "hell", a proper prefix.
        		// One-char strings are copied whole because nextInt(0) would throw.
        		array[i] = item.substring(0, random.nextInt(item.length()-1)+1);
        	}
        }

        //Randomize
        Collections.shuffle(Arrays.asList(array));

        // Build test inputs
        String[] tests = new String[5000];
        // Each test input is, with equal odds, an exact entry, an entry plus 10 random chars, 10
        // random chars plus an entry, or 100 random chars.
        for (int i = 0 ; i < tests.length ; i++) {
            switch (random.nextInt(4)) {
                case 0:
                    tests[i] = array[random.nextInt(array.length)];
                    break;
                case 1:
                    tests[i] = array[random.nextInt(array.length)] + randomString(10, suffixChars);
                    break;
                case 2:
                    tests[i] = randomString(10, suffixChars) + array[random.nextInt(array.length)];
                    break;
                case 3:
                    tests[i] = randomString(100, suffixChars);
                    break;
            }
        }

        final StringMatchList sut = new StringMatchList(array);
        final ReferenceMatcher reference = new ReferenceMatcher(array);
        final AlternateMatcher ataltref = new AlternateMatcher(array);

        // Any mismatch clears this; on failure the whole list is printed so the case can be
        // reproduced.
        boolean success = true;

        for (String t : tests) {
            boolean sut_v = sut.contains(t);
            boolean ref_v = reference.contains(t);
            if (sut_v != ref_v) {
                System.out.println(reference.getClass().getSimpleName() + messages[3] + t + messages[2] + sut_v + messages[1] + ref_v + "");
                success = false;
            }
        }
        for (String t : tests) {
            boolean sut_v = sut.startsWithAny(t);
            boolean ref_v = reference.startsWithAny(t);
            if (sut_v != ref_v) {
                System.out.println(reference.getClass().getSimpleName() + messages[0] + t + messages[2] + sut_v + messages[1] + ref_v + "");
                success = false;
            }
        }
        // The alternate matcher is checked for contains and endsWithAny, while the reference
        // covers contains and startsWithAny.
        for (String t : tests) {
            boolean sut_v = sut.contains(t);
            boolean ref_v = ataltref.contains(t);
            if (sut_v != ref_v) {
                System.out.println(ataltref.getClass().getSimpleName() + messages[3] + t + messages[2] + sut_v + messages[1] + ref_v + "");
                success = false;
            }
        }
        for (String t : tests) {
            boolean sut_v = sut.endsWithAny(t);
            boolean ref_v = ataltref.endsWithAny(t);
            if (sut_v != ref_v) {
                System.out.println(ataltref.getClass().getSimpleName() + messages[5] + t + messages[2] + sut_v + messages[1] + ref_v + "");
                success = false;
            }
        }
        if (!success) {
            System.out.println(messages[6]);
            for (String s : array) {
                System.out.println(s);
            }
            System.out.println("");
        } else {
            System.out.println(messages[4]);
        }
    }

    /**
     * randomString draws from these arrays, which need at least one char because Random.nextInt
     * requires a positive bound.
     */
    private static final char[] chars = decodeString(decodeChars("")).toCharArray();
    private static final char[] suffixChars = decodeString(decodeChars("")).toCharArray();
    private static final Random random = new Random();

    private static String randomString(int maxLen, char[] chars) {
        // Every result has exactly maxLen chars; there is no random length.
        int len = maxLen;

        StringBuilder b = new StringBuilder();
        for (int i = 0; i < len; i++) {
            b.append(chars[random.nextInt(chars.length)]);
        }
        return b.toString();
    }

    private static char[] decodeChars(String s) {
        // Only a one-char input is changed, by XOR with 0x47; longer or empty input comes back
        // unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x47);
        }
        return chars;
    }

    /**
     * Decodes an encoded string
     * @param chars the encoded string
     * @return the decoded string
     */
    @SuppressWarnings ("InternedStringEquality")
    private static String decodeString(char[] chars) {
        // Works on the given array in place, XORing each char with one of five masks chosen by i %
        // 5, then interns the result.
        for (int i = 0, charsLength = chars.length; i < charsLength; i++) {
            char aChar = chars[i];
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 0x2a;
                    break;
                case 1:
                    mask = 0x2d;
                    break;
                case 2:
                    mask = 0x5e;
                    break;
                case 3:
                    mask = 0x19;
                    break;
                default:
                    mask = 0x47;
                    break;
            }
            chars[i] = (char) (aChar ^ mask);
        }
        return (new String(chars)).intern();
    }


    // string table
    private static final String[] messages;
	static {
        // runSelfTest reads indices 0 to 6, so all seven entries are needed.
        messages = new String[]{
                	decodeString(decodeChars("")),
                	decodeString(decodeChars("")),
                	decodeString(decodeChars("")),
                	decodeString(decodeChars("")),
                	decodeString(decodeChars("")),
                	decodeString(decodeChars("")),
                	decodeString(decodeChars(""))
        };        
    }
}
