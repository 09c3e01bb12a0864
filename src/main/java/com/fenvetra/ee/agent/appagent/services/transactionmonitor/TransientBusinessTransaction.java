/*
 * A mutable record of a transient business transaction: its name, id, load, type and discovery
 * timestamp. toTransientBTInfo copies it into a DTO. The load is kept in an AtomicInteger, so
 * incrementLoad and setLoad each update it atomically. equals and hashCode use all five fields and
 * read the load by its current value, so changing the load changes both. Do not mutate an instance
 * while it is held as a hash key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTInfo;

import java.util.concurrent.atomic.AtomicInteger;

public class TransientBusinessTransaction
{
  private String name;
  private long btId;
  private AtomicInteger load;
  private String type;
  private long discoverTimestamp;
  /**
   * Holds five parts, filled by the static initializer and joined with field values in toString.
   */
  private static final String[] messageParts;

  /**
   * Leaves name and type null, btId and the timestamp 0, and the load 0.
   */
  public TransientBusinessTransaction()
  {
    this.load = new AtomicInteger();
  }

  public TransientBusinessTransaction(String name, int load, String type, long timestamp)
  {
    // Delegates with btId 0.
    this(name, 0L, load, type, timestamp);
  }

  public TransientBusinessTransaction(String name, long btId, int load, String type, long discoverTimestamp) {
    this.name = name;
    this.load = new AtomicInteger(load);
    this.type = type;
    this.discoverTimestamp = discoverTimestamp;
    this.btId = btId;
  }

  public long getBtId() {
    return this.btId;
  }

  public void setBtId(long btId) {
    this.btId = btId;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getLoad() {
    return this.load.get();
  }

  public void setLoad(int load)
  {
    this.load.set(load);
  }

  public String getType()
  {
    return this.type;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public long getDiscoverTimestamp()
  {
    return this.discoverTimestamp;
  }

  public void setDiscoverTimestamp(long discoverTimestamp)
  {
    this.discoverTimestamp = discoverTimestamp;
  }

  public void incrementLoad()
  {
    this.load.incrementAndGet();
  }

  public TransientBTInfo toTransientBTInfo()
  {
    TransientBTInfo result = new TransientBTInfo();
    result.setName(this.name);
    result.setDiscoverTimestamp(this.discoverTimestamp);
    result.setType(this.type);
    // Copies the load's value at this moment, so later increments do not reach the DTO.
    result.setLoad(this.load.get());
    result.setBtID(this.btId);
    return result;
  }

  public boolean equals(Object o)
  {
    if (this == o) return true;
    if ((o == null) || (getClass() != o.getClass())) return false;

    TransientBusinessTransaction other = (TransientBusinessTransaction)o;

    if (this.btId != other.btId) return false;
    if (this.discoverTimestamp != other.discoverTimestamp) return false;
    // AtomicInteger does not override equals, so the loads are compared by their current int
    // values rather than by identity.
    if (this.load != null ? other.load == null || this.load.get() != other.load.get() : other.load != null) return false;
    if (this.name != null ? !this.name.equals(other.name) : other.name != null) return false;
    if (this.type != null ? !this.type.equals(other.type) : other.type != null) {
      return false;
    }

    return true;
  }

  public int hashCode()
  {
    // ControlState.flag is toggled only when AFastMethodInterceptor.controlFlag is set, and that
    // toggle has no effect on the returned hash.
    boolean m = ControlState.flag;
    int result = this.name != null ? this.name.hashCode() : 0;
    // Folds the long into an int by XORing its high and low halves. For example, btId 0x100000002
    // gives 2 ^ 1 = 3.
    result = 31 * result + (int)(this.btId ^ this.btId >>> 32);
    result = 31 * result + (this.type != null ? this.type.hashCode() : 0);
    result = 31 * result + (int)(this.discoverTimestamp ^ this.discoverTimestamp >>> 32);
    result = 31 * result + (this.load != null ? this.load.get() : 0);
    if (AFastMethodInterceptor.controlFlag) ControlState.flag = !m;

    return result;
  }

  public String toString()
  {
    // Concatenating this.load uses AtomicInteger's toString, which prints its current value.
    return messageParts[3] + this.name + '\'' + messageParts[2] + this.btId + messageParts[1] + this.type + '\'' + messageParts[4] + this.discoverTimestamp + messageParts[0] + this.load + '}';
  }

  // Decodes the obfuscated message parts with a repeating five-character XOR key.
  static
  {
    // Each part is decoded in place with a key that repeats every five characters. The results are
    // stored in messageParts in the order s0 to s4.
    char[] chars0 = "".toCharArray(); int length0 = chars0.length; for (int i = 0; length0 > i; i++) { chars0[i] = (char)(chars0[i] ^ (i % 5 == 0 ? '_' : i % 5 == 1 ? '\n' : i % 5 == 2 ? '#' : i % 5 == 3 ? '\006' : 'f')); } String s0 = new String(chars0).intern();

    char[] chars1 = "".toCharArray(); int length1 = chars1.length; for (int i = 0; length1 > i; i++) { chars1[i] = (char)(chars1[i] ^ (i % 5 == 0 ? '_' : i % 5 == 1 ? '\n' : i % 5 == 2 ? '#' : i % 5 == 3 ? '\006' : 'f')); } String s1 = new String(chars1).intern();

    char[] chars2 = "".toCharArray(); int length2 = chars2.length; for (int i = 0; length2 > i; i++) { chars2[i] = (char)(chars2[i] ^ (i % 5 == 0 ? '_' : i % 5 == 1 ? '\n' : i % 5 == 2 ? '#' : i % 5 == 3 ? '\006' : 'f')); } String s2 = new String(chars2).intern();

    char[] chars3 = "".toCharArray(); int length3 = chars3.length; for (int i = 0; length3 > i; i++) { chars3[i] = (char)(chars3[i] ^ (i % 5 == 0 ? '_' : i % 5 == 1 ? '\n' : i % 5 == 2 ? '#' : i % 5 == 3 ? '\006' : 'f')); } String s3 = new String(chars3).intern();

    char[] chars4 = "".toCharArray(); int length4 = chars4.length; for (int i = 0; length4 > i; i++) { chars4[i] = (char)(chars4[i] ^ (i % 5 == 0 ? '_' : i % 5 == 1 ? '\n' : i % 5 == 2 ? '#' : i % 5 == 3 ? '\006' : 'f')); } messageParts = new String[] { s0, s1, s2, s3, new String(chars4).intern() };
  }
}
