package gms.tasks;

public class TaskCompletionSource {
  private final TaskImpl task = new TaskImpl();

  public Task getTask() {
    return task;
  }

  public void setException(Exception e) {
    task.setException(e);
  }

  public void setResult(Object result) {
    task.setResult(result);
  }
}
