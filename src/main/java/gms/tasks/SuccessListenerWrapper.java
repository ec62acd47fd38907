package gms.tasks;

import java.util.concurrent.Executor;

final class SuccessListenerWrapper implements CompletionListener {
  private final Executor executor;
  final Object lock = new Object();
  OnSuccessListener listener;

  public SuccessListenerWrapper(Executor executor, OnSuccessListener listener) {
    this.executor = executor;
    this.listener = listener;
  }

  @Override
  public final void onComplete(Task task) {
    if (task.isSuccessful()) {
      synchronized (lock) {
        if (listener == null) {
          return;
        }
      }
      executor.execute(new SuccessNotifier(this, task));
    }
  }
}
