package gms.tasks;

public class TaskRuntimeException extends RuntimeException {
  public TaskRuntimeException(Throwable throwable) {
    super(throwable);
  }
}
