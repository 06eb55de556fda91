/*
 * Reports download rate violation code 8 to SyncQoS with the sampled rate and threshold when the
 * average rate is below the threshold. Because checkRate increments sampleCount only after this
 * call, the first two samples are never reported.
 */
package app.sync.qos;

import app.dispatch.TaskScheduler;

public class DownloadRateMonitor extends RateMonitor  {

  public DownloadRateMonitor(TaskScheduler connection, SyncQoS qos, float threshold, int intervalMsecs){
    // type 2: the ticker triggers the download rate check
    super(connection, qos, threshold, intervalMsecs, (byte) 2);
  }

  @Override
  public void onRateSampled(float currentReadRate)  {
    if (sampleCount > 1 && currentReadRate < threshold){
      Object[] info = {new Float(currentReadRate), new Float(threshold)};
      // 8: download rate violation
      qos.raiseViolation((byte) 8, info);
    }
  }
}
