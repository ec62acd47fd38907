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
        wrapper.listener.onFailure(task.getException());
      }
    }
  }
}
