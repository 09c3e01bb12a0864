/*
 * Writes agent log text to files in one directory, one file per session, named from a prefix, a
 * timestamp fixed at construction and a file index, and rolls to a new index when size limits are
 * reached. Until openLogFiles runs, writes go to standard output; if it runs with no directory,
 * text instead collects in a capped StringBuilder and is replayed into the first file once a
 * directory is opened. openLogFiles checks the directory, schedules or cancels a FlushTask, prunes
 * older sessions and opens the stream with a header. rotate swaps the shared stream, notifies the
 * RolloverListener and deletes older rolled files of the session.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.logging.NamedLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.string.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.output.TeeOutputStream;

public class RotatingLogWriter implements ReportTask
{
    private static final String TEE_PROPERTY_KEY = decryptString(decryptChars(""));
    public static final String TIMESTAMP_FORMAT = decryptString(decryptChars(""));
    private static final String LINE_SEPARATOR = System.getProperty(decryptString(decryptChars("")));
    /**
     * Cap on buffered characters, 3 × 1024 × 1024; the check runs before each append, so one
     * string can push the buffer past it.
     */
    private static final int MAX_BUFFER_LENGTH = 3145728;
    /**
     * Wraps System.out, so output before openLogFiles reaches standard output; rotate replaces it
     * with getAndSet in one step.
     */
    private final AtomicReference<PrintStream> currentStream = new AtomicReference<PrintStream>(new PrintStream(System.out));
    private final AtomicReference<AgentLogger> logger = new AtomicReference<AgentLogger>(new NamedLogger(""));
    /**
     * Set once per instance, so every file rolled in one run shares this part of its name.
     */
    private final String sessionTimestamp;
    private long maxFileSize;
    /**
     * Size limit used only while fileIndex is 0; later files use maxFileSize.
     */
    private long initialMaxSize;
    /**
     * Read by rotate as a count of rolled files and by pruneOldFiles as a count of session groups.
     */
    int maxBackups;
    private File logDirectory;
    private int fileIndex = 0;
    private File currentFile;
    private final String fileNamePrefix;
    private RolloverListener rolloverListener = null;
    private ScheduledTask flushTask = null;
    private boolean flag;
    /**
     * Non-null means buffering mode; the write methods check it before touching currentStream.
     */
    StringBuilder pendingBuffer = null;

    public RotatingLogWriter(String directory, String prefix)
    {
        if (directory != null)
        {
            this.logDirectory = new File(directory);
        }
        this.fileNamePrefix = prefix;
        // A new SimpleDateFormat per call, so no formatter instance is shared between threads.
        this.sessionTimestamp = new SimpleDateFormat(TIMESTAMP_FORMAT).format(new Date());
    }

    /**
     * Replaces any directory from the constructor and turns an IOException into an unchecked
     * exception.
     */
    public void open(String directoryPath)
    {
        this.logDirectory = new File(directoryPath);
        try
        {
            openLogFiles();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    public void setRolloverListener(RolloverListener listener)
    {
        this.rolloverListener = listener;
    }

    public void openLogFiles() throws IOException
    {
        // Without a directory, output is buffered until one is opened
        if (logDirectory == null)
        {
            // Both references are cleared; writes then land in pendingBuffer, and printDirect and
            // printWithTimestamp drop their text.
            currentStream.set(null);
            logger.set(null);
            pendingBuffer = new StringBuilder();
            return;
        }
        if (!logDirectory.exists())
        {
            if (!logDirectory.mkdirs())
            {
                throw new IOException(messages[14] + logDirectory);
            }
        }
        if (!(logDirectory.canWrite() && logDirectory.canRead()))
        {
            throw new IOException(messages[15] + logDirectory);
        }
        // Runs on every open, so size-limit changes made through setMaxFileSize take effect for
        // the flush task only here.
        updateFlushTask();
        currentStream.set(createLogStream());
        // Buffered text is written once as a single println, then buffering mode ends.
        if (pendingBuffer != null)
        {
            currentStream.get().println(pendingBuffer.toString());
            pendingBuffer = null;
        }
    }

    /**
     * Schedules only when no task exists and cancels only when one does, so repeated calls do not
     * stack tasks; e.g. setMaxFileSize(0) then openLogFiles disables a running task.
     */
    private void updateFlushTask()
    {
        if (maxFileSize > 0L && flushTask == null)
        {
            flushTask = AgentConfiguration.getInstance().schedule(new FlushTask(this), 15L, 15L, AgentTimeUnit.SECONDS);
        }
        else if (maxFileSize <= 0L && flushTask != null)
        {
            flushTask.setEnabled(false);
            flushTask = null;
        }
    }

    /**
     * Returns true only when a new file was started; false when no file or stream exists or the
     * file is under its limit.
     */
    public boolean rotate() throws FileNotFoundException
    {
        if ((!currentFile.exists()) || (currentStream.get() == null))
        {
            return false;
        }
        long limit = fileIndex == 0 ? initialMaxSize : maxFileSize;
        // Flushing first makes sure bytes still buffered count toward the file length.
        currentStream.get().flush();
        // Example: fileIndex 0, initialMaxSize 1000, file length 1200, so the writer moves on to
        // index 1.
        if (currentFile.length() < limit)
        {
            return false;
        }
        File newFile = new File(buildFileName(fileIndex + 1));
        // The new file is truncated on open and its stream auto-flushes; the old stream is closed
        // only after the swap.
        PrintStream oldStream = currentStream.getAndSet(new PrintStream(new FileOutputStream(newFile, false), true));
        fileIndex += 1;
        oldStream.close();
        if (rolloverListener != null)
        {
            // The listener receives the file just closed, not the new one.
            rolloverListener.onRollover(currentFile, false);
        }
        currentFile = newFile;
        // Remove rolled files beyond the backup limit
        for (int i = 1; i < fileIndex - (maxBackups - 2); i++)
        {
            File old = new File(buildFileName(i));
            if (old.exists())
            {
                old.delete();
            }
        }
        return true;
    }

    /**
     * Full path: directory, separator, prefix, session timestamp, index, then a fixed suffix.
     */
    private String buildFileName(int index)
    {
        return logDirectory + File.separator + fileNamePrefix + "" + sessionTimestamp + "" + index + messages[17];
    }

    /**
     * Sorts matching files, groups neighbours whose names split into four parts that agree except
     * the third part, and deletes whole groups from the front of the order.
     */
    private void pruneOldFiles()
    {
        File[] files = logDirectory.listFiles(new LogFileFilter(this));
        if (files == null || files.length == 0)
        {
            return;
        }
        // Arrays.asList gives a fixed-size list over the array, which still allows in-place
        // sorting.
        List<File> sorted = Arrays.asList(files);
        Collections.sort(sorted, new LogFileComparator(this));
        // Group files that belong to the same session
        List<List<File>> groups = new LinkedList<List<File>>();
        List<File> currentGroup = new LinkedList<File>();
        // The first group starts empty and takes the first file; since files is non-empty here, no
        // group stays empty.
        groups.add(currentGroup);
        for (File f : sorted)
        {
            if (currentGroup.isEmpty())
            {
                currentGroup.add(f);
            }
            else
            {
                String[] last = currentGroup.get(currentGroup.size() - 1).getName().split(messages[13]);
                String[] cur = f.getName().split(messages[13]);
                // A name that does not split into exactly four parts always opens a new group.
                if (last.length != 4 || cur.length != 4 || !last[0].equals(cur[0]) || !last[1].equals(cur[1]) || !last[3].equals(cur[3]))
                {
                    currentGroup = new LinkedList<File>();
                    currentGroup.add(f);
                    groups.add(currentGroup);
                }
                else
                {
                    currentGroup.add(f);
                }
            }
        }
        // The loop runs while toDelete is at least 0, so it removes groups.size() - maxBackups + 1
        // groups; e.g. 5 groups with maxBackups 3 deletes the first 3; a negative value deletes
        // nothing.
        int toDelete = groups.size() - maxBackups;
        int gi = 0;
        while (toDelete >= 0)
        {
            for (File f : groups.get(gi++))
            {
                f.delete();
            }
            toDelete--;
        }
    }

    /**
     * Pruning runs before the new file exists, so the new session is never counted among the
     * groups.
     */
    private PrintStream createLogStream() throws IOException
    {
        pruneOldFiles();
        PrintStream stream = null;
        // Uses the current fileIndex, which is 0 on the first open.
        currentFile = new File(buildFileName(fileIndex));
        if (logDirectory.canWrite())
        {
            // When the system property matches the configured value, each byte also goes to
            // TeeSink's stream; both variants auto-flush.
            if (StringUtils.equalsNullSafe(System.getProperty(TEE_PROPERTY_KEY), messages[8]))
            {
                stream = new PrintStream(new TeeOutputStream(new FileOutputStream(currentFile, false), TeeSink.getStream()), true);
            }
            else
            {
                stream = new PrintStream(new FileOutputStream(currentFile, false), true);
            }
            // The logger is rebuilt on the same stream so the header and agent info share the
            // file.
            logger.set(new NamedLogger("", stream));
            stream.println(messages[7]);
            stream.println(messages[9] + new Date());
            stream.println(messages[7]);
            com.fenvetra.ee.agent.appagent.kernel.KernelInfoLogger.logAgentInfo(logger.get());
        }
        else
        {
            // On an unwritable directory the message goes to standard output before the exception,
            // so the failure is visible even without a log file.
            String errorMessage = messages[12] + currentFile.getAbsolutePath() + messages[10] + messages[6] + messages[11] + logDirectory
                    + messages[5];
            System.out.println(errorMessage);
            System.out.println(messages[4]);
            throw new IOException(errorMessage);
        }
        return stream;
    }

    private String currentTimestamp()
    {
        // Uses Date.toString, not TIMESTAMP_FORMAT, followed by a fixed separator.
        return "" + new Date() + messages[2];
    }

    /**
     * Prints without a line end; while buffering, text past the cap is replaced by a fixed marker,
     * appended on every call, so the buffer keeps growing by the marker length.
     */
    public void write(String outputString)
    {
        if (pendingBuffer == null)
        {
            currentStream.get().print(outputString);
        }
        else if (pendingBuffer.length() < MAX_BUFFER_LENGTH)
        {
            pendingBuffer.append(outputString);
        }
        else
        {
            pendingBuffer.append(messages[30]);
        }
    }

    /**
     * Same three cases as write, but each line ends with the system line separator.
     */
    public void writeLine(String line, boolean append)
    {
        if (pendingBuffer == null)
        {
            currentStream.get().println(line);
        }
        else if (pendingBuffer.length() < MAX_BUFFER_LENGTH)
        {
            pendingBuffer.append(line).append(LINE_SEPARATOR);
        }
        else
        {
            pendingBuffer.append(messages[30]);
        }
    }

    /**
     * Bypasses the buffer: while buffering the text is dropped, not stored.
     */
    public void printDirect(String text)
    {
        if (pendingBuffer == null)
        {
            currentStream.get().println(text);
        }
    }

    public void printWithTimestamp(String messageText)
    {
        if (pendingBuffer == null)
        {
            currentStream.get().println(currentTimestamp() + messageText);
        }
    }

    /**
     * The level methods add a timestamp and a level tag, then go through writeLine so they respect
     * buffering.
     */
    public void info(String msg)
    {
        writeLine(currentTimestamp() + msg, true);
    }

    public void error(String msg)
    {
        writeLine(currentTimestamp() + messages[16] + msg, true);
    }

    public void debug(String msg)
    {
        writeLine(currentTimestamp() + messages[24] + msg, true);
    }

    public void warn(String msg)
    {
        // Starts with a newline so the warning begins on its own line.
        writeLine("\n" + currentTimestamp() + messages[28] + msg, true);
    }

    /**
     * Builds one line from file, class, method and line number between fixed separators.
     */
    public void writeLocated(String className, String methodName, String file, int line)
    {
        writeLine(messages[29] + file + messages[19] + className + "" + methodName + messages[18] + line, true);
    }

    /**
     * Like writeLocated but with a start and end line.
     */
    public void writeLocatedRange(String className, String methodName, String file, int start, int end)
    {
        writeLine(messages[21] + file + messages[19] + className + "" + methodName + messages[18] + start + messages[20] + end, true);
    }

    public void logMessage(String message)
    {
        printDirect(messages[26] + message);
    }

    public void printBoolean(boolean b)
    {
        printDirect(b ? messages[22] : messages[23]);
    }

    public void log(String evt)
    {
        printDirect(messages[3] + evt);
    }

    /**
     * Calls binding.toString(), so binding must not be null.
     */
    public void writeWithDetails(String summary, InterceptorBinding binding)
    {
        writeLine(messages[31] + summary + messages[32] + binding.toString() + "", true);
    }

    /**
     * Goes through write, so no line end is added.
     */
    public void logTimestamped(String tag)
    {
        write(currentTimestamp() + messages[33] + tag);
    }

    public void newLine()
    {
        write(messages[25]);
    }

    public void writeBlankLine()
    {
        write(messages[0]);
    }

    /**
     * rotate reads this on each call; the flush task reacts only at the next openLogFiles.
     */
    public void setMaxFileSize(long size)
    {
        this.maxFileSize = size;
    }

    public void setMaxBackups(int count)
    {
        this.maxBackups = count;
    }

    /**
     * Prints straight to the current stream, bypassing the buffer check.
     */
    public void logThrowable(Throwable error)
    {
        if (error != null)
        {
            error.printStackTrace(currentStream.get());
        }
    }

    /**
     * Limit for the first file only, index 0.
     */
    public void setInitialMaxSize(long size)
    {
        this.initialMaxSize = size;
    }

    public void logNotice(String msg)
    {
        printDirect(messages[1] + msg);
    }

    public void logSevere(String msg)
    {
        printDirect(messages[27] + msg);
    }

    // Accessors used by the helper classes in this package
    static boolean setFlag(RotatingLogWriter writer, boolean value)
    {
        // Returns the value it stores, so a call can be used inside an expression.
        writer.flag = value;
        return value;
    }

    static boolean isFlag(RotatingLogWriter writer)
    {
        return writer.flag;
    }

    static String getFileNamePrefix(RotatingLogWriter writer)
    {
        return writer.fileNamePrefix;
    }

    static File getCurrentFile(RotatingLogWriter writer)
    {
        return writer.currentFile;
    }

    // Decodes the XOR-masked string constants
    private static char[] decryptChars(String encrypted)
    {
        // Only a one-character input is changed, by XOR with a fixed value; longer input is
        // returned as is.
        char[] chars = encrypted.toCharArray();
        if (chars.length == 1)
        {
            chars[0] = (char) (chars[0] ^ 0x33);
        }
        return chars;
    }

    /**
     * XORs each character with a key that repeats every five positions, then interns the result so
     * equal constants share one String instance.
     */
    private static String decryptString(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
            case 0:
                key = 92;
                break;
            case 1:
                key = 64;
                break;
            case 2:
                key = 33;
                break;
            case 3:
                key = 51;
                break;
            default:
                key = 51;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    /**
     * Declared last among the statics but read only by methods, so it is filled before any
     * instance exists; the indexes above pick entries from it.
     */
    private static final String[] messages = new String[] {
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")),
            decryptString(decryptChars("")) };
}
