/*
 * Holds elements in a lock-free queue capped at a fixed capacity, keeping the size in a separate
 * counter instead of calling size(), which on ConcurrentLinkedQueue walks the whole list. enqueue
 * checks the counter, offers and increments; dequeue polls and decrements only for a real element,
 * so the counter follows the queue contents. Elements that are not accepted are handed to the
 * trace provider with a fixed tag when trace logging is enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.Counter;

import java.util.concurrent.ConcurrentLinkedQueue;

public class BoundedTraceQueue<E> implements TraceQueue<E>
{
  private final ConcurrentLinkedQueue<E> queue = new ConcurrentLinkedQueue<E>();

  private final Counter counter;

  private final int capacity;

  private AgentLogger logger;
  private TraceProvider tracer;

  private static final String traceTag;

  static
  {
    char[] chars = "".toCharArray();
    int i = chars.length;
    char[] buffer = chars;
    int j = 0;
    // Each character is XORed with one of five keys picked by its index mod 5, so index 7 uses the
    // third key.
    while (i > j) {
      char c = buffer[j];
      char key;
      switch (j % 5)
      {
        case 0:
          key = '\001';
          break;
        case 1:
          key = '\\';
          break;
        case 2:
          key = 'e';
          break;
        case 3:
          key = '\177';
          break;
        default:
          key = 'H';
      }

      buffer[j] = (char)(c ^ key);
      j++; i = buffer.length;
    }
    String decoded = new String(buffer).intern(); traceTag = decoded; int decodedLength = j; 
  }

  public BoundedTraceQueue(int aCapacity, AgentLogger aLogger, TraceProvider myTraceProvider)
  {
    capacity = aCapacity;
    counter = new CounterState(0);
    logger = aLogger;
    tracer = myTraceProvider;
  }

  public void enqueue(E aRequest)
  {
    // A full queue or a failed offer falls through to the trace step; a successful offer returns
    // early unless EntryStats.active is set, in which case the accepted element is traced as well.
    if (counter.get() < capacity) if (queue.offer(aRequest)) {
        counter.increment();
        if (!EntryStats.active) return;
      }
    if (logger.isTraceEnabled())
      tracer.trace(aRequest, traceTag);
  }

  public E dequeue()
  {
    E element = queue.poll();
    // poll returns null on an empty queue, so the counter is only lowered when an element actually
    // came out.
    if (element != null) {
      counter.decrement();
    }
    return element;
  }
}
