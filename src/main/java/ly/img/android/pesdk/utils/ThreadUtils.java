/*
 * Offers two kinds of deduplicated scheduling. A MainThreadRunnable is posted to the main looper
 * at most once while an earlier post is still waiting. The Worker runs ReplaceThreadRunnable tasks
 * one at a time on a background thread, keyed by id, so a newer task replaces a waiting one with
 * the same id. The worker thread starts on demand and ends once no task is left.
 */
package ly.img.android.pesdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ThreadUtils {
  private static final Worker WORKER = new Worker();

  /** Posts the runnable on the main looper, unless it is still waiting there. */
  public static void postToMainThread(@NonNull MainThreadRunnable runnable) {
    // compareAndSet lets only one caller post; later calls are dropped until the poster runs and
    // clears the flag.
    if (runnable.waiting.compareAndSet(false, true)) {
      new Handler(Looper.getMainLooper()).post(runnable.poster);
    }
  }

  @NonNull
  public static Worker getWorker() {
    return WORKER;
  }

  public abstract static class MainThreadRunnable implements Runnable {
    private final AtomicBoolean waiting = new AtomicBoolean(false);
    private final Runnable poster = () -> {
      // Cleared before run, so a post made during run schedules another run.
      waiting.set(false);
      run();
    };
  }

  /** A task of the worker; a waiting task with the same id is replaced by a new one. */
  public abstract static class ReplaceThreadRunnable implements Runnable {
    private final String id;

    public ReplaceThreadRunnable(@NonNull String id) {
      this.id = id;
    }
  }

  public static class Worker {
    private final LinkedHashMap<String, ReplaceThreadRunnable> tasks = new LinkedHashMap<>();
    private boolean running = false;

    public synchronized void addTask(@NonNull ReplaceThreadRunnable task) {
      // Putting an existing id replaces the waiting task but keeps its place in insertion order; a
      // task already taken by nextTask is not in the map.
      tasks.put(task.id, task);
      // nextTask clears running under the same monitor when the map is empty, so a task added
      // after that starts a new thread.
      if (!running) {
        running = true;
        new Thread(() -> {
          for (Runnable next = nextTask(); next != null; next = nextTask()) {
            next.run();
          }
        }, "ThreadUtils worker").start();
      }
    }

    private synchronized ReplaceThreadRunnable nextTask() {
      Iterator<ReplaceThreadRunnable> iterator = tasks.values().iterator();
      if (!iterator.hasNext()) {
        running = false;
        return null;
      }
      ReplaceThreadRunnable task = iterator.next();
      // Removed before it runs, so adding the same id during the run queues it again.
      iterator.remove();
      return task;
    }
  }
}
