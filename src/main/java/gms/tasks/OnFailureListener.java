package gms.tasks;

/**
 * Marks a listener told of a task's failure; declares no method (FailureNotifier calls
 * BlockingListener.onFailure directly), like OnSuccessListener.
 */
public interface OnFailureListener {
}
