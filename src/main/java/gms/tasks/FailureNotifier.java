package gms.tasks;

final class FailureNotifier implements Runnable {
  private Task task;
  private FailureListenerWrapper wrapper;

  FailureNotifier(FailureListenerWrapper wrapper, Task task) {
    this.wrapper = wrapper;
    this.task = task;
  }

  @Override
  public final void run() {
    synchronized (wrapper.lock) {
      if (wrapper.listener != null) {
        // The listener interface declares no method; the listener is expected to be a BlockingListener
        ((BlockingListener) wrapper.listener).onFailure(task.getException());
      }
    }
  }
}
