package gms.tasks;

interface CompletionListener {
  void onComplete(Task task);
}
