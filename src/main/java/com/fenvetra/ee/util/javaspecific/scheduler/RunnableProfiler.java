/*
 * Counts how often each task class runs, if a boolean system property named by the class's decoder
 * is set when the class loads. When it is set, the static block creates the counter map and
 * schedules a CommandFileProcessor on a daemon Timer every 15 seconds, starting after 15 seconds.
 * recordRun finds the task's class name by reflection through a chain of four fields. When the
 * property is not set, counters stays null and recordRun does nothing. getCounters exposes the
 * live map, not a copy.
 */
package com.fenvetra.ee.util.javaspecific.scheduler;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RunnableProfiler {
	public static final boolean PROFILING_ENABLED;
    private static ConcurrentHashMap<String, AtomicInteger> counters;

    private static final String[] decodedStrings;

	private static char[] stringToChars(String s) {
		char chars[] = s.toCharArray();
		// A one-character string gets an extra XOR with 0x48 before decodeChars applies its own
		// keys.
		if (chars.length == 1) {
			chars[0] ^= 0x48;
		}
		return chars;
	}

	private static String decodeChars(char[] chars) {
		char[] c = chars;
		int i;
		for (i = 0; i < c.length; i++) {
			int ik;
			switch (i % 5) {
			case 0:
				ik = 0x59;
				break;
			case 1:
				ik = 0x27;
				break;
			case 2:
				ik = 0x30;
				break;
			case 3:
				ik = 0x5d;
				break;
			default:
				ik = 0x48;
				break;
			}
			// The array is changed in place, so the caller's char array ends up holding the
			// decoded text.
			chars[i] ^= ik;
		}
		i = chars.length;
		return new String(c).intern();
	}

	static {
		decodedStrings = new String[4];
		decodedStrings[0] = decodeChars(stringToChars(""));
		decodedStrings[1] = decodeChars(stringToChars(""));
		decodedStrings[2] = decodeChars(stringToChars(""));
		decodedStrings[3] = decodeChars(stringToChars(""));

        PROFILING_ENABLED = Boolean.getBoolean(decodeChars(stringToChars("")));
        counters = null;

        if (PROFILING_ENABLED) {
            counters = new ConcurrentHashMap<String, AtomicInteger>();
            Timer timer = new Timer(true);
            timer.schedule(new CommandFileProcessor(), 15*1000L, 15*1000L);
        }
    }

    static void recordRun(Runnable runnable) {
        if (PROFILING_ENABLED && counters != null) {
            String taskClassName = taskClassName(runnable);
            AtomicInteger counter = counters.get(taskClassName);
            // putIfAbsent followed by a second get ensures that threads racing on a new name all
            // increment the same counter.
            if (counter == null) {
                counter = new AtomicInteger();
                counters.putIfAbsent(taskClassName, counter);
                counter = counters.get(taskClassName);
            }
            counter.incrementAndGet();
        }
    }

    // Follows a chain of private fields to the wrapped task and returns its class name.
    private static String taskClassName(Runnable runnable) {
        try {
            Object task = runnable;
            // The field order 0, 2, 3, 1 matters: each name is looked up on the object returned by
            // the previous step.
            task = readField(task, decodedStrings[0]);
            task = readField(task, decodedStrings[2]);
            task = readField(task, decodedStrings[3]);
            task = readField(task, decodedStrings[1]);
            return task.getClass().getName();

        } catch (Throwable e) {
            // A missing field, a null link or a denied access anywhere in the chain yields the
            // Throwable's message in place of a class name.
            return e.getMessage();
        }
    }

    private static Object readField(Object target, String fieldName) throws NoSuchFieldException, IllegalAccessException{
        // Superclasses are always searched, so inherited private fields are found too.
        Field f = findField(target.getClass(), fieldName, true);
        return f.get(target);
    }

    private static Field findField(Class clazz, String fieldName, boolean searchSuper) throws NoSuchFieldException {
        Field f = null;
        try {
            f = clazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            // not declared on this class
        } catch (SecurityException e) {
            // A SecurityException is printed and lookup continues as if the field were absent.
            e.printStackTrace();
        }
        if (f != null) {
            // setAccessible lets private fields be read by readField.
            f.setAccessible(true);
            return f;
        }

        if (searchSuper) {
            // The walk starts again at the class itself and climbs until a class declares the
            // field or the top of the hierarchy is passed.
            while (clazz != null) {
                try{
                    f = clazz.getDeclaredField(fieldName);
                    if (f != null) {
                        break;
                    }
                }catch(NoSuchFieldException e){
                    // try the superclass next
                }
                clazz = clazz.getSuperclass();
            }

            if (f == null) {
                throw new NoSuchFieldException();
            }
            f.setAccessible(true);
            return f;
        }

        // Reached only without a superclass search; this repeats the lookup so the exception
        // reaches the caller.
        f = clazz.getDeclaredField(fieldName);
        f.setAccessible(true);
        return f;
    }

    static ConcurrentHashMap getCounters() {
        return counters;
    }


}
