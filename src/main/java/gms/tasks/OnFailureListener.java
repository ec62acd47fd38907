package gms.tasks;

/**
 * Told of a task's failure (FailureNotifier calls it), like OnSuccessListener of its success.
 */
public interface OnFailureListener {
  void onFailure(Exception e);
}
