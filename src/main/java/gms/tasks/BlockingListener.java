package gms.tasks;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class BlockingListener implements OnFailureListener, OnSuccessListener
{
  private final CountDownLatch latch;

  private BlockingListener() {
    this.latch = new CountDownLatch(1);
  }

  public final void await() throws InterruptedException {
    latch.await();
  }

  public final void onFailure(Exception e) {
    latch.countDown();
  }

  public final void onSuccess(Object object) {
    latch.countDown();
  }

  public final boolean awaitTimeout(long timeout, TimeUnit timeUnit) throws InterruptedException {
    return latch.await(timeout, timeUnit);
  }
}
