package gms.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

final class CompletionQueue {
  private boolean dispatching;

  private Queue<CompletionListener> queue;

  private final Object lock = new Object();

  public final void dispatch(Task handle) {
    synchronized (lock) {
      if (queue == null || dispatching) {
        return;
      }
      dispatching = true;
    }
    while (true) {
      CompletionListener listener;
      synchronized (lock) {
        listener = queue.poll();
        if (listener == null) {
          dispatching = false;
          return;
        }
      }
      listener.onComplete(handle);
    }
  }

  public final void addListener(CompletionListener listener) {
    synchronized (lock) {
      if (queue == null) {
        queue = new ArrayDeque<>();
      }
      queue.add(listener);
    }
  }
}
