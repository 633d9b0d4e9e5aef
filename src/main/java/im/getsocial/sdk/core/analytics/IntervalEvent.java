/*
 * Measures the time between a start and a stop with a small state machine guarded by the
 * instance's monitor. In plain mode, stop ends the interval at once and notifies the listener. In
 * continuous mode, stop records the stop time and schedules an 8-second timeout on a scheduler
 * shared by all instances. A start before the timeout cancels it and resumes the same interval,
 * while the timeout itself ends the interval and notifies the listener. Listener callbacks run
 * while the monitor is held, and getInterval works only in the Stopped state.
 */
package im.getsocial.sdk.core.analytics;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class IntervalEvent {
  private static final long TIMEOUT_SECONDS = 8;

  /**
   * Static and single-threaded, so the timeouts of every instance run one at a time on one thread.
   */
  private static final ScheduledExecutorService scheduledExecutorService =
      Executors.newSingleThreadScheduledExecutor();
  protected IntervalEventState state;
  protected long startTimeMillis;
  protected long stopTimeMillis;
  protected OnIntervalEventListener onIntervalEventListener;
  private ScheduledFuture intervalCompletedFuture;
  private boolean captureContinuousIntervals;

  public IntervalEvent(final boolean captureContinuousIntervals) {
    this.captureContinuousIntervals = captureContinuousIntervals;
    reset();
  }

  public synchronized void setOnIntervalEventListener(OnIntervalEventListener l) {
    this.onIntervalEventListener = l;
  }

  private synchronized void reset() {
    this.startTimeMillis = 0;
    this.stopTimeMillis = 0;
    cancelTimeoutFuture();
    state = IntervalEventState.NeverStarted;
  }

  public synchronized void start() {
    switch (state) {
      case NeverStarted:
      case Stopped:
        // Clears the previous times and any pending timeout before a new interval begins.
        reset();
        state = IntervalEventState.Started;
        startTimeMillis = System.currentTimeMillis();
        if (onIntervalEventListener != null) {
          onIntervalEventListener.onIntervalEventStarted();
        }
        break;
      case WaitingForRestartTimeout:
        // activity has been resumed before the timeout.
        cancelTimeoutFuture();

        // Switch state back to active, same as it was prior to stop().
        state = IntervalEventState.Started;
        // startTimeMillis is kept, so the gap is counted. Example: start at 0 s, stop at 10 s,
        // start at 13 s, stop at 30 s gives 30000 ms once the timeout fires.
        // onIntervalEventStarted is not called again on resume.
        this.stopTimeMillis = 0;
        break;
      case Started: {
        throw new IllegalStateException(
            "IntervalEvent Illegal state: onResume called twice without calling onPause. See http://docs.getsocial.im/#initialization");
      }
    }
  }

  /**
   * Throws in any state except Started.
   */
  public synchronized void stop() {
    switch (state) {
      case NeverStarted:
        throw new IllegalStateException(
            "IntervalEvent Illegal state: onResume must be called before onPause. See http://docs.getsocial.im/#initialization");
      case Stopped:
        throw new IllegalStateException(
            "IntervalEvent Illegal state: onPause called without calling onResume. See http://docs.getsocial.im/#initialization");
      case WaitingForRestartTimeout:
        throw new IllegalStateException(
            "IntervalEvent Illegal state: onPause called without calling onResume. See http://docs.getsocial.im/#initialization");
      case Started:
        if (captureContinuousIntervals) {
          state = IntervalEventState.WaitingForRestartTimeout;
        } else {
          state = IntervalEventState.Stopped;
        }
        break;
    }
    // Recorded at stop time rather than when the timeout fires, so the 8-second wait is not
    // counted in the interval.
    stopTimeMillis = System.currentTimeMillis();
    if (captureContinuousIntervals) {
      setTimeout();
    } else if (onIntervalEventListener != null) {
      onIntervalEventListener.onIntervalEventStopped();
    }
  }

  /**
   * Only called from stop, which already holds the monitor.
   */
  private void setTimeout() {
    // The interval only ends if no restart arrives before the timeout.
    intervalCompletedFuture = scheduledExecutorService.schedule(new Runnable() {
      @Override
      public void run() {
        synchronized (IntervalEvent.this) {
          // Runs on the scheduler thread. A start that took the lock first has resumed the interval.
          if (state != IntervalEventState.WaitingForRestartTimeout) {
            return;
          }
          // Clearing the reference stops a later reset from cancelling a finished task.
          cancelTimeoutFuture();

          state = IntervalEventState.Stopped;

          if (onIntervalEventListener != null) {
            onIntervalEventListener.onIntervalEventStopped();
          }
        }
      }
    }, TIMEOUT_SECONDS, TimeUnit.SECONDS);
  }

  /**
   * Interrupts the task if it is running; clearing the reference makes later calls do nothing.
   */
  private void cancelTimeoutFuture() {
    if (intervalCompletedFuture != null) {
      intervalCompletedFuture.cancel(true);
      intervalCompletedFuture = null;
    }
  }

  /**
   * Example: started at 5000 ms and stopped at 9500 ms returns 4500.
   */
  public synchronized long getInterval() {
    switch (state) {
      case NeverStarted:
      case WaitingForRestartTimeout:
      case Started:
        throw new IllegalStateException("IntervalEvent Illegal state: interval invalid until stop() has been called.");
    }
    return stopTimeMillis - startTimeMillis;
  }

  enum IntervalEventState {
    NeverStarted,
    Stopped,
    WaitingForRestartTimeout,
    Started,
  }

  /**
   * onIntervalEventStopped runs either on the thread calling stop or on the scheduler thread.
   */
  protected interface OnIntervalEventListener {
    void onIntervalEventStarted();

    void onIntervalEventStopped();
  }
}
