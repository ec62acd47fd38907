package gms.tasks;

final class SuccessNotifier implements Runnable {
  private Task task;
  private SuccessListenerWrapper wrapper;

  SuccessNotifier(SuccessListenerWrapper successListenerWrapper, Task task) {
    this.wrapper = successListenerWrapper;
    this.task = task;
  }

  @Override
  public final void run() {
    synchronized (wrapper.lock) {
      if (wrapper.listener != null) {
        wrapper.listener.onSuccess(task.getResult());
      }
    }
  }
}
