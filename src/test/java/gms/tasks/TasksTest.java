/*
 * Checks that a TaskCompletionSource completes its Task exactly once, with either a result or an
 * exception. Each listener runs on the executor it was registered with. The direct executor runs
 * listeners at once, inside the completing call or inside the add call when the task is already
 * complete. MainThreadExecutor defers them until the main looper is idled. BlockingListener
 * instances, built by reflection, report whether they were told through a zero-timeout wait.
 */
package gms.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.util.concurrent.TimeUnit;

/** TaskCompletionSource and its Task: completed once, listeners told by their executor. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    /** A listener that counts down once told; its constructor is private. Plain listeners are lambdas. */
    private static BlockingListener listener() throws Exception {
        // The constructor is private, so reflection opens it.
        Constructor<BlockingListener> constructor = BlockingListener.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static boolean told(BlockingListener listener) throws Exception {
        // With a zero timeout this only checks whether the listener was already told, without
        // waiting.
        return listener.awaitTimeout(0, TimeUnit.MILLISECONDS);
    }

    @Test
    public void resultCompletesTheTaskOnceAndTellsSuccessListeners() throws Exception {
        TaskCompletionSource source = new TaskCompletionSource();
        Task task = source.getTask();
        BlockingListener early = listener();
        BlockingListener onMain = listener();
        BlockingListener failure = listener();
        Object[] plain = new Object[1];
        // All listeners are added before completion; each add returns the task, so the calls
        // chain.
        task.addOnSuccessListener(Tasks.directExecutor, early)
                .addOnSuccessListener(Tasks.directExecutor, result -> plain[0] = result)
                .addOnSuccessListener(new MainThreadExecutor(), onMain)
                .addOnFailureListener(Tasks.directExecutor, failure);
        assertFalse(task.isComplete());
        try {
            task.getResult();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Task is not yet complete", e.getMessage());
        }

        source.setResult("r");
        assertTrue(told(early));
        assertEquals("r", plain[0]);
        // The main-thread listener has been posted but does not run until the looper is idled on
        // the next line.
        assertFalse(told(onMain));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(told(onMain));
        // A success never reaches failure listeners.
        assertFalse(told(failure));
        assertTrue(task.isSuccessful());
        assertEquals("r", task.getResult());
        try {
            // A second completion is refused, and the first result stays.
            source.setResult("again");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Task is already complete", e.getMessage());
        }
    }

    @Test
    public void exceptionFailsTheTaskAndTellsLaterFailureListeners() throws Exception {
        TaskCompletionSource source = new TaskCompletionSource();
        try {
            // A null exception is rejected without completing the task, so the source can still be
            // failed below.
            source.setException(null);
            fail();
        } catch (NullPointerException e) {
            assertEquals("Exception must not be null", e.getMessage());
        }
        Exception boom = new Exception("boom");
        // The task fails before any listener exists; those added afterwards with the direct
        // executor run during their add call.
        source.setException(boom);
        BlockingListener failure = listener();
        BlockingListener success = listener();
        Exception[] plain = new Exception[1];
        Task task = source.getTask().addOnFailureListener(Tasks.directExecutor, failure)
                .addOnFailureListener(Tasks.directExecutor, e -> plain[0] = e)
                .addOnSuccessListener(Tasks.directExecutor, success);
        assertTrue(told(failure));
        assertSame(boom, plain[0]);
        assertFalse(told(success));
        assertFalse(task.isSuccessful());
        assertSame(boom, task.getException());
        try {
            task.getResult();
            fail();
        } catch (TaskRuntimeException e) {
            assertSame(boom, e.getCause());
        }
    }
}
