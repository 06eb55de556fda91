package app.sync.qos;

import app.dispatch.TaskScheduler;

import java.util.Vector;

/**
 * Checks current download/upload rates to detect transfer rate violations
 * according to the defined SyncQoS rules and upcalls {@link SyncQoS#raiseViolation}.
 */
public abstract class RateMonitor {
  /**
   * Scheduler that runs the ticker.
   */
  public final TaskScheduler connection;
  /**
   * Sampling interval in seconds passed to the ticker
   */
  public final int intervalMs;
  /**
   * Total number of bytes transferred
   */
  public volatile long bytesTransferred = 0;
  /**
   * Threshold to be respected
   */
  public float threshold;
  /**
   * Marks, if the first transfer has started.
   * <p/>
   * the first transfer starts with the delivery of the first byte
   */
  public boolean started;

  /**
   * The successful sample count.
   */
  public int sampleCount;

  /**
   * The sync qo S.
   */
  public SyncQoS qos;

  /**
   * Elapsed milliseconds counter.
   */
  public long elapsedMs;
  /**
   * Last sampled time.
   */
  public long lastSampleTime;

  /**
   * The currently running ticker for the QoS completion.
   */
  public volatile RateTicker ticker;
  /**
   * The type of the monitor to be started
   */
  public final byte type;


  /**
   * Initializes a new RateMonitor.
   *
   * @param connection             The scheduler that runs the ticker.
   * @param qos                    The synchronization QoS main controller.
   * @param minimumAllowedRateKbps the minimum required rate in kB/second.
   * @param sampleTimeMsecs        the sampling interval in seconds, in which the ticker
   *                               triggers the rate check.
   * @param type                   the check code the ticker passes to the QoS controller.
   */
  public RateMonitor(TaskScheduler connection, SyncQoS qos,
                     float minimumAllowedRateKbps, int sampleTimeMsecs, byte type) {
    this.connection = connection;
    this.qos = qos;
    this.bytesTransferred = 0;
    // allocated but never kept
    new Vector<>();
    threshold = minimumAllowedRateKbps;
    this.started = false;
    this.sampleCount = 0;
    this.elapsedMs = 0;
    this.lastSampleTime = 0;
    this.intervalMs = sampleTimeMsecs;
    this.type = type;
  }

  /**
   * Update bytes
   *
   * @param newBytes the newly transferred bytes
   */
  public void addBytes(int newBytes){
    // The ticker starts only on the first positive chunk, so an idle connection never triggers
    // rate checks and zero-byte chunks are ignored.
    if (!started && (0 == bytesTransferred) && 0 < newBytes){
      if (!started){
        /* started a current transfer */
        started = true;
        lastSampleTime = System.currentTimeMillis();
        // The ticker receives the monitor type so each tick calls back into checkRate for this
        // direction.
        ticker = new RateTicker(qos, intervalMs, type);
        connection
                .schedule(ticker);
      }
      lastSampleTime = System.currentTimeMillis();
    }
    bytesTransferred += newBytes;
  }


  /**
   * Stops this instance.
   */
  public void stop(){
    started = false;
    if (ticker != null){
      // The ticker ends after its current sleep; nulling it lets a later start create a new one.
      ticker.running = false;
      ticker = null;
    }
  }

  /**
   * Computes the average rate since the transfer started and passes it to
   * {@link #onRateSampled}.
   */
  public void checkRate(){
    // A zero threshold disables checking even while started.
    if (started && 0f != threshold){
      long now = System.currentTimeMillis();
      long diff = now - lastSampleTime;
      lastSampleTime = now;
      // Elapsed time accumulates across samples, so the rate is the average since the first byte,
      // not per interval.
      elapsedMs = elapsedMs + diff;
      // Bytes per millisecond to kB per second, e.g. 51200 bytes over 5000 ms gives 10.24 * 1000 /
      // 1024 = 10 kB/s.
      float currentReadRate = (((float)bytesTransferred / (float)elapsedMs) * 1000f) / 1024f;
      onRateSampled(currentReadRate);
      // Counted after the callback, so subclasses see 0 on the first sample.
      sampleCount++;
    }
  }

  /**
   * Abstract implementation for a derived successful sample action.
   * <p/>
   * The method is called within a calculated interval as specified in the constructor.
   *
   * @param currentRate the current rate in kb/seconds.
   */
  public abstract void onRateSampled(float currentRate);
}
