package gms.tasks;

import java.util.concurrent.Executor;

final class FailureListenerWrapper implements CompletionListener {

    private final Executor executor;
    final Object lock = new Object();
    OnFailureListener listener;

    public FailureListenerWrapper(Executor executor, OnFailureListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void onComplete(Task task) {
        if (!task.isSuccessful()) {
            synchronized (lock) {
                if (listener == null) {
                    return;
                }
            }
            executor.execute(new FailureNotifier(this, task));
        }
    }
}
