package app.sync.qos;

import app.dispatch.BackgroundTask;

/**
 * Threaded tick counter to steer QoS monitor calculations .
 * Implements {@link BackgroundTask} so it can be run by the task scheduler.
 * <p/>
 * Provides a tick counter that allows to realize sampling intervals to transfer rate monitor
 * components.
 * <p/>
 * The ticker gathers a sequence of ticks and calls a SyncQoS monitor method within defined
 * tick intervals.
 */
public class RateTicker implements BackgroundTask {

  /**
   * Sampling interval in units of ticks.
   */
  public final int intervalTicks;
  /**
   * Tick counter that increments with each tick.
   */
  public int tickCount = 0;
  /**
   * Running true or false to terminate this thread.
   */
  public volatile boolean running = true;
  /**
   * Syncqos QoS client monitor
   */
  public final SyncQoS qos;
  /**
   * The check code passed to {@link SyncQoS#raiseViolation}: 1 for the upload monitor,
   * 2 for the download monitor.
   */
  public final byte SyncQoSType;
  /**
   * Time distance in milliseconds between two ticks.
   */
  static final int TICK_MSECS = 250;

  /**
   * Creates a new thread that produces ticks and thus steers the SyncQoS calculations.
   *
   * @param qos              the SyncQoS definition and with this the entry point to the
   *                         SyncQoS Monitor.
   * @param sampleTimeMsecs  the sampling interval in seconds. The rateticker upcalls
   *                         the SyncQoSMonitor in this interval.
   * @param SyncQoSType      the check code passed to {@link SyncQoS#raiseViolation}.
   */
  public RateTicker(SyncQoS qos, int sampleTimeMsecs, byte SyncQoSType){
    this.qos = qos;
    // The interval is converted to ticks assuming seconds, e.g. 5 * 1000 / 250 = 20 ticks, so a
    // check runs about every 5 seconds. A value of 0 makes intervalTicks 0 and the modulo below
    // throws.
    intervalTicks = sampleTimeMsecs * 1000 / TICK_MSECS;
    this.SyncQoSType = SyncQoSType;
  }

  /**
   * Run method for the newly generated min. rate monitor thread
   * <p/>
   * Ticks every {@link #TICK_MSECS} milliseconds and calls the SyncQoSMonitor every
   * [intervalTicks] ticks. After the SyncQoSMonitor was called it increases the ticker.
   */
  @Override
  public void run(){
    while (running){
      // Tick 0 is skipped so no check runs at start; checks fire at ticks 20, 40 and so on.
      if (tickCount != 0 && 0 == tickCount % intervalTicks){
        // With type 1 or 2 this routes back to the monitor's checkRate rather than recording a
        // violation directly.
        qos.raiseViolation(SyncQoSType, null);
      }
      tickCount++;
      try{
        Thread.sleep(TICK_MSECS);
      } catch (InterruptedException ie){
        // Interruption ends the loop, the same as stop() clearing running.
        running = false;
      }
    }
  }

}
