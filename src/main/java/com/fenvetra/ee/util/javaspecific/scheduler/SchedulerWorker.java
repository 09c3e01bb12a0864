/*
 * A single pool thread's work loop. run executes the initial task, then keeps taking tasks from
 * the owner's getTask until it returns null or the wait is interrupted, and it always reports back
 * through workerDone. Each task runs while the worker holds its own lock, so isBusy reflects a
 * running task and interruptIfIdle interrupts only a worker that is between tasks. The worker
 * thread field is not set here; it must be assigned before either interrupt method is called.
 */
package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.spi.Counter;
import java.util.concurrent.locks.ReentrantLock;

class SchedulerWorker implements Runnable {
   private final ReentrantLock lock;
   private Runnable task;
   final SchedulerThreadPool owner;
   /**
    * Counts only tasks that finished without a RuntimeException.
    */
   final Counter ticker;
   Thread worker;
   private static final String[] decodedStrings = new String[]{decode(""), decode(""), decode(""), decode(""), decode("")};

   SchedulerWorker(SchedulerThreadPool owner, Runnable initialTask) {
      this.owner = owner;
      this.lock = new ReentrantLock();
      this.task = initialTask;
      this.ticker = new CounterState(0);
   }

   boolean isBusy() {
      return this.lock.isLocked();
   }

   void interruptIfIdle() {
      ReentrantLock lock = this.lock;
      // If the lock is held, a task is running and is left undisturbed.
      if (lock.tryLock()) {
         try {
            this.worker.interrupt();
         } finally {
            lock.unlock();
         }
      }

   }

   void interruptWorker() {
      this.worker.interrupt();
   }

   private void runTask(Runnable firstTask) {
      ReentrantLock lock = this.lock;
      if(SchedulerThreadPool.getLogger(this.owner) != null && SchedulerThreadPool.getLogger(this.owner).isTraceEnabled()) {
         SchedulerThreadPool.getLogger(this.owner).trace(String.format(decodedStrings[1], new Object[]{firstTask, this}));
      }

      lock.lock();
      if(SchedulerThreadPool.getLogger(this.owner) != null && SchedulerThreadPool.getLogger(this.owner).isTraceEnabled()) {
         SchedulerThreadPool.getLogger(this.owner).trace(String.format(decodedStrings[2], new Object[]{this}));
      }

      try {
         // When the owner's runState equals 2, the task is dropped unrun, and the finally block
         // still releases the lock.
         if(this.owner.runState == 2) {
            return;
         }

         // Clears an interrupt left over from idle time, for example from interruptIfIdle, so it
         // does not reach the task.
         Thread.interrupted();
         boolean completedNormally = false;
         this.owner.beforeExecute(this.worker, firstTask);

         try {
            if(SchedulerThreadPool.getLogger(this.owner) != null && SchedulerThreadPool.getLogger(this.owner).isTraceEnabled()) {
               SchedulerThreadPool.getLogger(this.owner).trace(String.format(decodedStrings[0], new Object[]{firstTask, this}));
            }

            firstTask.run();
            if(SchedulerThreadPool.getLogger(this.owner) != null && SchedulerThreadPool.getLogger(this.owner).isTraceEnabled()) {
               SchedulerThreadPool.getLogger(this.owner).trace(String.format(decodedStrings[4], new Object[]{firstTask, this}));
            }

            // The flag is set before afterExecute so that a RuntimeException thrown by
            // afterExecute itself does not make the catch block call it a second time.
            completedNormally = true;
            this.owner.afterExecute(firstTask, null);
            this.ticker.increment();
         } catch (RuntimeException e) {
            if(!completedNormally) {
               this.owner.afterExecute(firstTask, e);
            }

            // The rethrow leaves run's loop, because run catches only InterruptedException, and
            // workerDone still runs. Errors and other non-RuntimeException throwables skip
            // afterExecute entirely.
            throw e;
         }
      } finally {
         lock.unlock();
         if(SchedulerThreadPool.getLogger(this.owner) != null && SchedulerThreadPool.getLogger(this.owner).isTraceEnabled()) {
            SchedulerThreadPool.getLogger(this.owner).trace(String.format(decodedStrings[3], new Object[]{this}));
         }

      }

   }

   public void run() {
      try {
         Runnable task = this.task;
         // Clearing the field keeps the worker from holding a reference to the initial task once
         // it has started.
         this.task = null;

         while(true) {
            // The initial task is used first; after that, getTask supplies tasks, and its null
            // return ends the loop.
            if(task != null || (task = this.owner.getTask()) != null) {
               this.runTask(task);
               task = null;
               continue;
            }
            break;
         }
      } catch (InterruptedException e) {
         // interrupted while waiting for the next task
      } finally {
         this.owner.workerDone(this);
      }

   }

   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0:
               key = 90;
               break;
            case 1:
               key = 27;
               break;
            case 2:
               key = 26;
               break;
            case 3:
               key = 104;
               break;
            default:
               key = 1;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }

}
