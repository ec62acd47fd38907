package gms.tasks;

final class NoOpRunnable implements Runnable {
  public final void run() {
  }
}
