/*
 * Holds counters for one collection type: a count, a byte total, the current and peak size, an
 * optional name and a timestamp. setCurrentSize keeps the peak as a high-water mark, while
 * setPeakSize overwrites it directly. The name can only be set through the three-argument
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import java.util.Date;

public class CollectionStats
{
  private CollectionType type;
  private long timestamp;
  private int count;
  private long bytes;
  private long currentSize;
  private long peakSize;
  private String name;
  
  /**
   * The two-argument form leaves name null, and count, bytes and both sizes at zero.
   */
  public CollectionStats(long timestamp, CollectionType type)
  {
    this.timestamp = timestamp;
    this.type = type;
  }
  
  public CollectionStats(long timestamp, CollectionType type, String name)
  {
    this.timestamp = timestamp;
    this.type = type;
    this.name = name;
  }
  
  public CollectionType getType() {
    return type;
  }
  
  public void setType(CollectionType type) {
    this.type = type;
  }
  
  public int getCount() {
    return count;
  }
  
  public void setCount(int count) {
    this.count = count;
  }
  
  public void increment() {
    count += 1;
  }
  
  public void resetCount() {
    count = 0;
  }
  
  public long getTimestamp() {
    return timestamp;
  }
  
  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }
  
  public long getCurrentSize() {
    return currentSize;
  }
  
  public long getBytes() {
    return bytes;
  }
  
  public void setBytes(long bytes) {
    this.bytes = bytes;
  }
  
  public void setCurrentSize(long currentSize) {
    this.currentSize = currentSize;
    
    // The peak only rises: 10 then 4 leaves the peak at 10, while a later 12 raises it to 12.
    if (currentSize > peakSize) {
      peakSize = currentSize;
    }
  }
  
  public long getPeakSize() {
    return peakSize;
  }
  
  /**
   * Bypasses the high-water check, so it can set the peak below currentSize.
   */
  public void setPeakSize(long peakSize) {
    this.peakSize = peakSize;
  }
  
  public String getName() {
    return name;
  }
  
  private static final String prefix = decodeString("".toCharArray());
  
  @Override
  public String toString() {
    // Uses the time at the moment of the call, not the stored timestamp, and includes none of the
    // counters.
    return prefix + new Date(System.currentTimeMillis()) + "";
  }
  
  // XOR-decodes an embedded string with a repeating five-character key
  private static String decodeString(char[] b) {
    int bLen = b.length;
    
    for (int i = 0; i < bLen; i++) {
      switch (i % 5) {
      case 0: 
        b[i] = ((char)(b[i] ^ 's'));
        break;
      case 1: 
        b[i] = ((char)(b[i] ^ 'K'));
        break;
      case 2: 
        b[i] = ((char)(b[i] ^ 'H'));
        break;
      case 3: 
        b[i] = ((char)(b[i] ^ 'y'));
        break;
      default: 
        b[i] = ((char)(b[i] ^ ')'));
      }
    }
    return new String(b).intern();
  }
}
