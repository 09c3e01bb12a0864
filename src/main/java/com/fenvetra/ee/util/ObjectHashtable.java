/*
 * Maps int keys to object values using separate chaining. A key's bucket is the key with its sign
 * bit cleared, modulo the array length, and new entries are prepended to that bucket's chain. put
 * grows the array to twice its length plus one via rehash once count reaches threshold, which is
 * capacity times loadFactor, and remove unlinks entries in place. Only clear is synchronized.
 */
package com.fenvetra.ee.util;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;

class ObjectHashtable
{
  /**
   * Chain heads; the length is at least 1, so the modulo in every lookup never divides by zero.
   */
  private transient HashEntry[] buckets;
  private transient int count;
  private int threshold;
  private float loadFactor;
  private static final String[] STRINGS = {
    decode(""), decode("")
  };

  // strings are stored XOR-encoded
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 26;
          break;
        case 1:
          key = 24;
          break;
        case 2:
          key = 127;
          break;
        case 3:
          key = 110;
          break;
        default:
          key = 52;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public ObjectHashtable()
  {
    this(20, 0.75F);
  }

  public ObjectHashtable(int initialCapacity) {
    this(initialCapacity, 0.75F);
  }

  public ObjectHashtable(int initialCapacity, float loadFactor) {
    if (initialCapacity < 0) {
      throw new IllegalArgumentException(STRINGS[1] + initialCapacity);
    }
    if (loadFactor <= 0.0F) {
      throw new IllegalArgumentException(STRINGS[0] + loadFactor);
    }
    // A zero capacity becomes 1, giving threshold 0 at load factor 0.75, so the first put rehashes
    // to 3 buckets with threshold 2.
    if (initialCapacity == 0)
      initialCapacity = 1;
    this.loadFactor = loadFactor;
    this.buckets = new HashEntry[initialCapacity];
    // The product is truncated: the default 20 buckets at 0.75 give threshold 15.
    this.threshold = (int)(initialCapacity * loadFactor);
  }

  public int size() {
    return this.count;
  }

  public boolean isEmpty() {
    return this.count == 0;
  }

  public boolean containsValue(Object value) {
    boolean flag = XmlUtils.parserReuse;

    // A null argument is rejected before any scan, even on an empty table.
    if (value == null) {
      throw new NullPointerException();
    }

    HashEntry[] tab = this.buckets;
    // Every bucket is visited and each stored value's equals is called, so the cost grows with
    // capacity plus size.
    for (int i = tab.length; i-- > 0; ) {
      for (HashEntry e = tab[i]; e != null; e = e.next) {
        if (e.value.equals(value)) {
          return true;
        }
        if (flag) {
          break;
        }
      }
      if (flag) {
        return false;
      }
    }

    return false;
  }

  public boolean contains(Object value)
  {
    return containsValue(value);
  }

  public boolean containsKey(int key)
  {
    boolean flag = XmlUtils.parserReuse;

    HashEntry[] tab = this.buckets;
    int k = key;
    // Clearing the sign bit keeps negative keys in range: -5 becomes 2147483643, which modulo 20
    // is bucket 3.
    int index = (k & 0x7FFFFFFF) % tab.length;
    for (HashEntry e = tab[index]; e != null; e = e.next) {
      if (e.key == k) {
        return true;
      }
      if (flag) {
        break;
      }
    }

    return false;
  }

  public Object get(int key)
  {
    boolean flag = XmlUtils.parserReuse;

    HashEntry[] tab = this.buckets;
    int k = key;
    int index = (k & 0x7FFFFFFF) % tab.length;
    for (HashEntry e = tab[index]; e != null; e = e.next) {
      if (e.key == k) {
        return e.value;
      }
      if (flag) {
        break;
      }
    }
    // null is returned both for an absent key and for a key mapped to null.
    return null;
  }

  protected void rehash()
  {
    boolean flag = XmlUtils.parserReuse;

    int oldCapacity = this.buckets.length;
    HashEntry[] oldMap = this.buckets;
    // Doubling plus one keeps capacities odd, for example 20, 41, 83.
    int newCapacity = oldCapacity * 2 + 1;
    HashEntry[] newMap = new HashEntry[newCapacity];

    this.threshold = (int)(newCapacity * this.loadFactor);
    this.buckets = newMap;

    for (int i = oldCapacity; i-- > 0; )
    {
      for (HashEntry old = oldMap[i]; old != null; ) {
        HashEntry e = old;
        old = old.next;
        // Each entry moves to its bucket for the new length and is pushed onto that chain's head,
        // so chain order ends up reversed.
        int index = (e.key & 0x7FFFFFFF) % newCapacity;
        e.next = newMap[index];
        newMap[index] = e;
        if (flag) {
          break;
        }
      }
      if (flag) {
        break;
      }
    }
    if (AFastMethodInterceptor.toggleFlag)
      XmlUtils.parserReuse = (!flag);
  }

  public Object put(int key, Object value)
  {
    boolean flag = XmlUtils.parserReuse;

    HashEntry[] tab = this.buckets;
    int k = key;
    int index = (k & 0x7FFFFFFF) % tab.length;
    for (HashEntry e = tab[index]; e != null; e = e.next) {
      // An existing key keeps its place and only the value changes, so count and capacity stay the
      // same.
      if (e.key == k) {
        Object old = e.value;
        e.value = value;
        return old;
      }
      if (flag) {
        break;
      }
    }

    // Growth is checked before the new entry is counted: with threshold 15 the sixteenth new key
    // triggers a rehash to 41 buckets.
    if (this.count >= this.threshold)
    {
      rehash();

      tab = this.buckets;
      // The index must be recomputed because the array length changed.
      index = (k & 0x7FFFFFFF) % tab.length;
    }

    tab[index] = new HashEntry(k, key, value, tab[index]);
    this.count += 1;
    return null;
  }

  public Object remove(int key)
  {
    boolean flag = XmlUtils.parserReuse;

    HashEntry[] tab = this.buckets;
    int k = key;
    int index = (k & 0x7FFFFFFF) % tab.length;
    HashEntry e = tab[index];
    HashEntry prev = null;
    while (e != null) {
      if (e.key == k) {
        if (prev != null) {
          prev.next = e.next;
          if (flag)
            tab[index] = e.next;
        }
        else {
          tab[index] = e.next;
        }

        this.count -= 1;
        Object oldValue = e.value;
        e.value = null;
        return oldValue;
      }
      prev = e;
      e = e.next;
      if (flag) {
        break;
      }
    }

    return null;
  }

  public synchronized void clear() {
    boolean flag = XmlUtils.parserReuse;
    HashEntry[] tab = this.buckets;
    int index = tab.length;
    // Buckets are nulled from the last index down to 0; the array keeps its length.
    do {
      if (-1 >= --index)
        break; tab[index] = null;
    }
    while (!flag);
    this.count = 0;
  }
}
