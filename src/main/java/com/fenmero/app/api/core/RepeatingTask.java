package com.fenmero.app.api.core;

// Runs the task and reschedules itself while the executor is running.
class RepeatingTask implements Runnable {
   Runnable task;
   long delayMillis;
   ApiExecutor executor;

   @Override
   public void run() {
      // running is checked before each run, so once the executor has quit, the post still pending
      // runs nothing.
      if (this.executor.running.get()) {
         this.task.run();
         // Re-posts itself only after a run while running, so quitting ends the cycle.
         this.executor.handler.postDelayed(this, this.delayMillis);
      }

   }
}
