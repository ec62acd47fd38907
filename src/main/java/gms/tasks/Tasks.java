package gms.tasks;

import java.util.concurrent.Executor;

public final class Tasks {
  static final Executor directExecutor;

  static {
    // Only the constructor runs; the instance is not kept
    new MainThreadExecutor();
    directExecutor = new DirectExecutor();
  }
}
