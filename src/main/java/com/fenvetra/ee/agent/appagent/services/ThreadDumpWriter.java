/*
 * Writes a text log for one thread type to a file in the given directory, named from the type name
 * plus a fixed suffix. The constructor opens the file and writes a heading block, writeThread
 * appends a timestamp and the thread's captured stack, and writeStateChange records a state
 * transition. Every method flushes, so output reaches the file without a close. The constructor
 * and writeStateChange also read the shared ThreadStateTracker.branchFlag, and the constructor may
 * flip it.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.util.StackTraceCapture;

import java.io.File;
import java.io.PrintWriter;
import java.util.Date;

public class ThreadDumpWriter implements ThreadDumpOutput
{
    /**
     * Stays null when the file cannot be opened.
     */
    private PrintWriter writer;

    private static final String[] strings;

    public ThreadDumpWriter(String threadTypeName, String fileLocation)
    {
        // The flag is captured before any file work, and its negation may be stored back at the
        // end of the constructor.
        final boolean flag = ThreadStateTracker.branchFlag;
        final File file = new File(fileLocation + File.separator + threadTypeName + ThreadDumpWriter.strings[2]);
        try
        {
            // PrintWriter(File) creates the file or truncates an existing one, and throws
            // FileNotFoundException when it cannot be opened.
            this.writer = new PrintWriter(file);
        }
        catch (Exception e)
        {
            // The exception's stack trace goes to standard error and is not rethrown.
            e.printStackTrace();
        }
        // The heading is two separator lines, a line naming the thread type, and two more
        // separators.
        this.writer.println(ThreadDumpWriter.strings[1]);
        this.writer.println(ThreadDumpWriter.strings[1]);
        this.writer.println(ThreadDumpWriter.strings[3] + threadTypeName);
        this.writer.println(ThreadDumpWriter.strings[1]);
        this.writer.println(ThreadDumpWriter.strings[1]);
        // Flushing here puts the heading in the file before any thread entry is written.
        this.writer.flush();
        // Only when AFastMethodInterceptor.branchFlag is set is ThreadStateTracker.branchFlag
        // replaced with the negation of the value read on entry.
        if (AFastMethodInterceptor.branchFlag)
        {
            ThreadStateTracker.branchFlag = !flag;
        }
    }

    public void writeThread(final Thread thread) {
        this.writer.println(ThreadDumpWriter.strings[1]);
        // The timestamp uses Date.toString's default format in the JVM's time zone.
        this.writer.println(ThreadDumpWriter.strings[0] + new Date(System.currentTimeMillis()));
        // Prints whatever StackTraceCapture.capture returns for this thread.
        this.writer.println(StackTraceCapture.capture(thread));
        this.writer.flush();
    }

    public void writeStateChange(final Thread.State state, final Thread.State state2)
    {
        this.writer.println(ThreadDumpWriter.strings[1]);
        // With both states present, one combined line is written. If ThreadStateTracker.branchFlag
        // is false, the method flushes and returns. Otherwise it falls through and also prints
        // each state on its own line, so RUNNABLE to BLOCKED gives one line when the flag is false
        // and three lines when it is true. With only one state present, only that state's line is
        // written.
        if (state != null && state2 != null)
        {
            this.writer.println(ThreadDumpWriter.strings[6] + state.toString() + ThreadDumpWriter.strings[5] + state2.toString());
            if (!ThreadStateTracker.branchFlag) {
                this.writer.flush();
                return;
            }
        }
        if (state != null)
        {
            this.writer.println(ThreadDumpWriter.strings[4] + state.toString());
        }
        if (state2 != null)
        {
            this.writer.println(ThreadDumpWriter.strings[6] + state2.toString());
        }

        this.writer.flush();
    }

    static {
    	// Seven identical blocks each turn one literal into values[0] to values[6], using the same
    	// five keys.
    	String [] values = new String[7];
    	{final char[] chars = "".toCharArray();
    	final int length = chars.length;
    	int i = 0;
    	char[] array = chars;
    	final int limit = length;
    	while (i < limit) {
    		final char c = array[i];
    		int key = 0;
    		// The default label is listed first but is still taken only when i % 5 is 4, because
    		// switch matches cases by value, not by position.
    		switch (i % 5) {
    		default: {
    			key = 102;
    			break;
    		}
    		case 0:
    			key = 21;
    			break;
    		case 1:
    			key = 77;
    			break;
    		case 2:
    			key = 96;
    			break;
    		case 3:
    			key = 52;
    			break;
    		}
    		array[i] = (char)(c ^ key);
    		++i;
    	}
    	// Interning makes equal results share one instance.
    	values[0] = new String(array).intern();}
    	{final char[] chars = "".toCharArray();
    	final int length = chars.length;
    	int i = 0;
    	char[] array = chars;
    	final int limit = length;
    	while (i < limit) {
    		final char c = array[i];
    		int key = 0;
    		switch (i % 5) {
    		default: {
    			key = 102;
    			break;
    		}
    		case 0:
    			key = 21;
    			break;
    		case 1:
    			key = 77;
    			break;
    		case 2:
    			key = 96;
    			break;
    		case 3:
    			key = 52;
    			break;
    		}
    		array[i] = (char)(c ^ key);
    		++i;
    	}
    	values[1] = new String(array).intern();}
    	{final char[] chars = "".toCharArray();
    	final int length = chars.length;
    	int i = 0;
    	char[] array = chars;
    	final int limit = length;
    	while (i < limit) {
    		final char c = array[i];
    		int key = 0;
    		switch (i % 5) {
    		default: {
    			key = 102;
    			break;
    		}
    		case 0:
    			key = 21;
    			break;
    		case 1:
    			key = 77;
    			break;
    		case 2:
    			key = 96;
    			break;
    		case 3:
    			key = 52;
    			break;
    		}
    		array[i] = (char)(c ^ key);
    		++i;
    	}
    	values[2] = new String(array).intern();}
    	{final char[] chars = "".toCharArray();
    	final int length = chars.length;
    	int i = 0;
    	char[] array = chars;
    	final int limit = length;
    	while (i < limit) {
    		final char c = array[i];
    		int key = 0;
    		switch (i % 5) {
    		default: {
    			key = 102;
    			break;
    		}
    		case 0:
    			key = 21;
    			break;
    		case 1:
    			key = 77;
    			break;
    		case 2:
    			key = 96;
    			break;
    		case 3:
    			key = 52;
    			break;
    		}
    		array[i] = (char)(c ^ key);
    		++i;
    	}
    	values[3] = new String(array).intern();}
    	{final char[] chars = "".toCharArray();
    	final int length = chars.length;
    	int i = 0;
    	char[] array = chars;
    	final int limit = length;
    	while (i < limit) {
    		final char c = array[i];
    		int key = 0;
    		switch (i % 5) {
    		default: {
    			key = 102;
    			break;
    		}
    		case 0:
    			key = 21;
    			break;
    		case 1:
    			key = 77;
    			break;
    		case 2:
    			key = 96;
    			break;
    		case 3:
    			key = 52;
    			break;
    		}
    		array[i] = (char)(c ^ key);
    		++i;
    	}
    	values[4] = new String(array).intern();}
    	{final char[] chars = "".toCharArray();
    	final int length = chars.length;
    	int i = 0;
    	char[] array = chars;
    	final int limit = length;
    	while (i < limit) {
    		final char c = array[i];
    		int key = 0;
    		switch (i % 5) {
    		default: {
    			key = 102;
    			break;
    		}
    		case 0:
    			key = 21;
    			break;
    		case 1:
    			key = 77;
    			break;
    		case 2:
    			key = 96;
    			break;
    		case 3:
    			key = 52;
    			break;
    		}
    		array[i] = (char)(c ^ key);
    		++i;
    	}
    	values[5] = new String(array).intern();}
    	{final char[] chars = "".toCharArray();
    	final int length = chars.length;
    	int i = 0;
    	char[] array = chars;
    	final int limit = length;
    	while (i < limit) {
    		final char c = array[i];
    		int key = 0;
    		switch (i % 5) {
    		default: {
    			key = 102;
    			break;
    		}
    		case 0:
    			key = 21;
    			break;
    		case 1:
    			key = 77;
    			break;
    		case 2:
    			key = 96;
    			break;
    		case 3:
    			key = 52;
    			break;
    		}
    		array[i] = (char)(c ^ key);
    		++i;
    	}
    	values[6] = new String(array).intern();}
    	// The array is published only after all seven entries are filled.
    	strings = values;
    }
}
