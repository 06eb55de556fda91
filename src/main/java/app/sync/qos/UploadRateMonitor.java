package app.sync.qos;

import app.dispatch.TaskScheduler;

/**
 * Client for observation of minimum upload rate.
 *
 */
public class UploadRateMonitor extends RateMonitor  {

  /**
   * Reference byte count against which the upload progress in percent is computed.
   */
  public final int intervalPercent;

  /**
   * Upload progress in percent above which the required rate is lowered.
   */
  public final byte tolerancePercent;

  /**
   * Inits a new minimum upload rate monitor in a subtask.
   * <p/>
   * This rate monitor is not started automatically.
   *
   * @param connection             The scheduler that runs the ticker.
   * @param qos                    The synchronization QoS main controller.
   * @param sampleTimeMsecs        the reference byte count against which the upload progress
   *                               in percent is computed.
   * @param minimumAllowedRateKbps the minimum required upload rate in kB/second.
   * @param timeBaseSecs           the sampling interval in seconds.
   * @param tolerancePercent       the upload progress in percent above which the required rate
   *                               is lowered.
   */
  public UploadRateMonitor(TaskScheduler connection, SyncQoS qos,
                           int sampleTimeMsecs, float minimumAllowedRateKbps, int timeBaseSecs,
                           byte tolerancePercent) {
    // type 1: the ticker triggers the upload rate check
    super(connection, qos, minimumAllowedRateKbps, timeBaseSecs, (byte) 1);
    // This is a byte count despite its name; it is the divisor for the progress percent and must
    // not be 0.
    this.intervalPercent = sampleTimeMsecs;
    this.tolerancePercent = tolerancePercent;
  }

  @Override
  public void onRateSampled(float currentRate) {
    // once the upload progress in percent exceeds the tolerance percent, the required rate is
    // lowered by the exceeding share.
    float totalTransferOverallKb = ((float)bytesTransferred * 100f) / (float)intervalPercent;
    float tolerance = 0f;
    float toleranceRate = threshold;
    // Above the tolerance the required rate drops linearly, e.g. threshold 10, tolerance 60,
    // progress 80 gives 10 * (1 - 0.2) = 8 kB/s.
    if (totalTransferOverallKb - (float)tolerancePercent > 0){
      tolerance = threshold *
              (1f - ((totalTransferOverallKb - (float)tolerancePercent)/100f));
      toleranceRate = tolerance;
    }

    // As for download, the first two samples never raise a violation.
    if (sampleCount > 1 && currentRate < toleranceRate){
      Object[] info = {new Float(currentRate), new Float(toleranceRate)};
      // 7: upload rate violation
      qos.raiseViolation((byte) 7, info);
    }

  }

}
