/*
 * Tails a file, returning only lines added after construction, in bounded chunks. Each readChunk
 * reopens the file, seeks to the stored offset, collects lines that pass the optional regex filter
 * until the buffer passes chunkSize, and saves the new file pointer. buildChunk then marks
 * oversized chunks, jumps to end of file after MAX_OVERFLOWS of them, and wraps the bytes in a
 * ReadResult as raw text or, above parseThreshold bytes, as a LogEvent from EventParser.
 */
package com.fenvetra.ee.util;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileTailReader {
  public static final int MAX_OVERFLOWS = 5;
  private long offset;
  private int parseThreshold;
  private RandomAccessFile reader;
  private String path;
  public static final byte LINE_SEPARATOR_BYTES[] = "".getBytes();
  private int chunkSize;
  private Pattern filter;
  private static final String[] STRINGS = {
    decode(""), decode(""), decode("")
  };

  // strings are stored XOR-encoded
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 1;
          break;
        case 1:
          key = 77;
          break;
        case 2:
          key = 107;
          break;
        case 3:
          key = 44;
          break;
        default:
          key = 104;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public FileTailReader(String path, String regexp, int parseThreshold, int chunkSize)
          throws IOException {
    boolean flag = ControllerEventNotifier.enabled;
    this.path = path;
    this.reader = new RandomAccessFile(new File(path), "");
    // Starting at the current length means content already present is never returned, only what is
    // appended later.
    this.offset = this.reader.length();
    this.reader.seek(this.offset);
    // A null or empty pattern disables filtering.
    if ((regexp == null) || (regexp.equals(""))) {
      this.filter = null;
    } else {
      this.filter = Pattern.compile(regexp);
    }
    this.parseThreshold = parseThreshold;
    this.chunkSize = chunkSize;
    if (flag) {
      AFastMethodInterceptor.toggleFlag = !AFastMethodInterceptor.toggleFlag;
    }
  }

  public void setChunkSize(int size) {
    this.chunkSize = size;
  }

  public ReadResult read()
    throws IOException
  {
    return readChunk();
  }

  public ReadResult readChunk()
    throws IOException
  {
    this.reader = new RandomAccessFile(new File(this.path), "");
    seekToStoredOffset();

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // When the length still equals the offset nothing new was written, so the offset stays and an
    // empty result is built.
    if (this.reader.length() != this.offset) {
      String line = "";
      while (line != null) {
        // readLine returns null at end of file, which ends the loop; appendMatchingLine ignores
        // that null.
        line = this.reader.readLine();
        appendMatchingLine(line, bos);
        // The size check follows the append, so a chunk can overshoot by one line: with chunkSize
        // 1000 and 300-byte lines it stops after four lines, about 1200 bytes.
        if (bos.size() > this.chunkSize) {
          break;
        }
      }
      this.offset = this.reader.getFilePointer();
    }
    return buildChunk(bos);
  }

  private void seekToStoredOffset() throws IOException {
    // If the file is now shorter than the stored offset, as after truncation, reading restarts
    // from the beginning.
    if (this.offset > this.reader.length()) {
      this.offset = 0;
    }
    this.reader.seek(this.offset);
  }

  /**
   * Counts oversized chunks across calls; it is reset only when it reaches MAX_OVERFLOWS, not by a
   * normal read.
   */
  private int chunkCount = 0;

  private ReadResult buildChunk(ByteArrayOutputStream bos)
    throws IOException
  {
    boolean condensed = false;
    if (bos.size() > this.chunkSize) {
      condensed = true;
      // The note gives whole kilobytes by integer division, so 4096 gives 4 and 1000 gives 0.
      bos.write((STRINGS[2] + this.chunkSize / 1024 + STRINGS[1]).getBytes());
      this.chunkCount += 1;
      if (this.chunkCount == MAX_OVERFLOWS) {
        this.chunkCount = 0;
        bos.write(STRINGS[0].getBytes());
        // Jumping to the current length drops the unread remainder so later reads start from new
        // data.
        this.offset = this.reader.length();
      }
    }

    String writtenText = new String(bos.toByteArray());
    // The size compared here includes any overflow note just appended.
    if (bos.size() > this.parseThreshold) {
      LogEvent eventsArray = EventParser.logger(writtenText);
      return new ReadResult(eventsArray, condensed);
    }
    return new ReadResult(writtenText, condensed);
  }

  private void appendMatchingLine(String line, ByteArrayOutputStream bos)
    throws IOException
  {
    if (line != null) {
      if (this.filter != null) {
        Matcher matcher = this.filter.matcher(line);
        // find matches anywhere in the line, not only the whole line.
        if (matcher.find()) {
          bos.write(line.getBytes());
          bos.write(LINE_SEPARATOR_BYTES);
        }
        if (!ControllerEventNotifier.enabled)
          return;
      }
      bos.write(line.getBytes());
      bos.write(LINE_SEPARATOR_BYTES);
    }
  }
}
