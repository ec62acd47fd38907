package gms.tasks;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executor;

final class TaskImpl extends Task {
  private boolean complete;
  private Exception exception;
  private Object result;

  private final CompletionQueue queue;
  private final Object lock;

  TaskImpl() {
    this.lock = new Object();
    this.queue = new CompletionQueue();
  }

  public final void setException(Exception e) {
    Preconditions.checkNotNull(e, "Exception must not be null");
    synchronized (lock) {
      Preconditions.checkState(!complete, "Task is already complete");
      complete = true;
      exception = e;
    }
    queue.dispatch(this);
  }

  @Override
  public final Object getResult() {
    synchronized (lock) {
      Preconditions.checkState(complete, "Task is not yet complete");
      if (exception != null) {
        throw new TaskRuntimeException(exception);
      }
      return result;
    }
  }

  public final void setResult(Object result) {
    synchronized (lock) {
      Preconditions.checkState(!complete, "Task is already complete");
      complete = true;
      this.result = result;
    }
    queue.dispatch(this);
  }

  private final void dispatchIfComplete() {
    synchronized (lock) {
      if (!complete) {
        return;
      }
    }
    queue.dispatch(this);
  }

  @Override
  public final Task addOnFailureListener(Executor executor, OnFailureListener listener) {
    queue.addListener(new FailureListenerWrapper(executor, listener));
    dispatchIfComplete();
    return this;
  }

  @Override
  public final Task addOnSuccessListener(Executor executor, OnSuccessListener listener) {
    queue.addListener(new SuccessListenerWrapper(executor, listener));
    dispatchIfComplete();
    return this;
  }

  @Override
  public final Exception getException() {
    synchronized (lock) {
      return exception;
    }
  }

  @Override
  public final boolean isComplete() {
    synchronized (lock) {
      return complete;
    }
  }

  @Override
  public final boolean isSuccessful() {
    synchronized (lock) {
      return complete && exception == null;
    }
  }
}
