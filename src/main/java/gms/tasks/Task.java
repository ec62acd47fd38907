package gms.tasks;

import java.util.concurrent.Executor;

public abstract class Task {
  public abstract Object getResult();

  public abstract Task addOnFailureListener(Executor executor, OnFailureListener listener);

  public abstract Task addOnSuccessListener(Executor executor, OnSuccessListener listener);

  public abstract Exception getException();

  public abstract boolean isComplete();

  public abstract boolean isSuccessful();
}
