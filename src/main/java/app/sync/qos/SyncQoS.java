package app.sync.qos;

import app.core.AppContext;
import app.core.HttpDataConnection;
import app.core.NetworkMonitor;
import app.core.Translator;
import app.dispatch.TaskScheduler;
import app.error.AppException;
import app.io.TransportHolder;
import app.manager.AppSettings;
import app.manager.ServiceManager;
import app.network.NetworkInfo2;
import app.messages.MessageFormatter;

/**
 * Monitors the synchronization quality on the client: minimum upload and download rates,
 * network availability and signal level.
 * <p/>
 * The last detected violation is kept and can be read with {@link SyncQoS#getViolation()} and
 * {@link SyncQoS#getViolationMessage()}.
 */
public class SyncQoS {

  /**
   * If upload is performed, perform rate monitoring for upload rate
   */
  public UploadRateMonitor uploadMonitor;
  /**
   * If download is performed, perform rate monitoring for download rate
   */
  public DownloadRateMonitor downloadMonitor;
  /**
   * Define if upload is currently performed
   */
  public boolean uploadActive = false;
  /**
   * Define if download is currently performed
   */
  public boolean downloadActive = false;

  /**
   * Connection that is disconnected on a rate violation.
   */
  public final TransportHolder networkClient;
  /**
   * The network state
   */
  public final NetworkInfo2 networkState;
  /**
   * Looks up the violation message texts.
   */
  public final Translator translator;
  /**
   * The transfer configuration
   */
  public final AppSettings transferConfig;

  /**
   * Scheduler that runs the rate monitor tickers.
   */
  public TaskScheduler syncSettings;

  /**
   * Exception to be set in case of violation
   */
  public AppException violation = null;

  /**
   * Violation message to be displayed in case of violation
   */
  public String violationMessage = null;

  /**
   * Constructor for SyncQoS monitoring. It allows access to details concerning the
   * QoS violation details (see {@link #violation} and {@link #violationMessage}.
   *
   * @param services the application service manager
   */
  public SyncQoS(ServiceManager services){
    // The spi factory is assumed to be an AppContext; any other type fails with a
    // ClassCastException here.
    AppContext context = (AppContext) services.spiFactory;
    networkClient = context.helper;
    networkState = context.networkMonitor;
    translator = services.platform;
    transferConfig = services.syncHelper;
    this.syncSettings = services.config.platformOptions;
  }

  /**
   * Resets this instance.
   */
  public final void reset(){
    uploadActive = false;
    downloadActive = false;
    // Stopping a monitor only flags its ticker to end; the ticker thread may still finish its
    // current sleep.
    if (uploadMonitor != null){
      uploadMonitor.stop();
      uploadMonitor = null;
    }
    if (downloadMonitor != null){
      downloadMonitor.stop();
      downloadMonitor = null;
    }
  }

  /**
   * Updates the download count when it is active.
   * <p/>
   * If not active no byte count is set at all.
   *
   * @param chunkLength the number of bytes received
   */
  public void onBytesTransferred(int chunkLength)  {
    if (downloadActive){
      // Bytes are counted only while download monitoring is active, so downloadMonitor is non-null
      // whenever this runs.
      downloadMonitor.addBytes(chunkLength);
    }
  }

  /**
   * Clears violation and stops one or more of the active monitors
   */
  public void clearViolation(){
    // Clearing also stops both monitors, so it must not be called mid-transfer if monitoring
    // should continue.
    reset();
    violation = null;
    violationMessage = null;
  }

  /**
   * Records a violation if no network connection is available.
   */
  public void checkNetworkConnection(){
    // Runs synchronously through raiseViolation; violation stays unchanged when connected.
    raiseViolation((byte) 3, null);
  }

  /**
   * Records a violation if the signal level is below the configured minimum.
   */
  public void checkSignalLevel(){
    raiseViolation((byte) 4, null);
  }

  /**
   * Return the last violation report.
   *
   * @return the related error message or null in case of no violation
   */
  public String getViolationMessage(){
    return violationMessage;
  }

  /**
   * Returns the last occurred QoS violation: code 74 for a missing network connection,
   * code 142 for a rate or signal level violation.
   *
   * @return related exception in case of a QoS violation, else null
   */
  public AppException getViolation(){
    return violation;
  }

  /**
   * This method is called by any of the defined QoS monitors. It checks the current values
   * against the defined ones and records an {@link AppException} and message in case any rule
   * is violated.
   * <p/>
   * Codes: 1 check upload rate, 2 check download rate, 3 check network, 4 check signal level,
   * 7 upload rate violation, 8 download rate violation.
   *
   * @param SyncQoSType        the type of QoS to be monitored
   * @param violationDetails a struct containing violated transfer rate (float) and threshold
   */
  public synchronized void raiseViolation(byte SyncQoSType, Object[] violationDetails)  {
    // Synchronized because ticker threads and the caller thread all enter here and write violation
    // fields.
    switch(SyncQoSType){
      case 1:
        // Codes 1 and 2 assume the matching monitor exists; a tick arriving after reset set it
        // null would throw.
        uploadMonitor.checkRate();
        break;
      case 2:
        downloadMonitor.checkRate();
        break;
      case 3:
        // Without a network monitor, network and signal checks are skipped and no violation is
        // recorded.
        if (networkState != null){
          if (!networkState.isConnected()){
            String detailMsg = MessageFormatter.format(
                    "Synchronization aborted by SyncQoS: No network connection available",
                    ((HttpDataConnection) networkClient).lastError);
            // Code 74 marks a missing connection, distinct from 142 used for rate and signal
            // violations.
            violation = new AppException((short) 74, detailMsg, null, (byte) 1);
            violationMessage = translator.getText("sync-no-network");
          }
        }
        break;
      case 4:
        if (networkState != null){
          byte currentSignalLevel = ((NetworkMonitor) networkState).getSignalLevel();
          // The minimum signal level is read from the transfer settings; a level of -1 or outside
          // 0 to 4 is treated as unknown.
          byte minLevel = transferConfig.mainMenuStyleVariable;
          // only a known signal level from 0 to 4 is checked
          if (currentSignalLevel != -1
                  && currentSignalLevel >= 0
                  && currentSignalLevel <= 4
                  && currentSignalLevel < minLevel){
            String detailMsg = MessageFormatter.format("SyncQoS signal level violation ",
                    "The current signal level of " +
                    currentSignalLevel + " is below the SyncQoS min. required signal level of " +
                    minLevel);
            violation = new AppException((short) 142, detailMsg, null, (byte) 1);
            violationMessage = translator.getText("sync-qos-min-signallevel-violation");
          }
        }
        break;
      case 7:
      case 8:
        // Codes 7 and 8 require a two-element array of Float rate and threshold; null details
        // throw here.
        Float violationRate = (Float) violationDetails[0];
        Float violationLimit = (Float) violationDetails[1];
        if (SyncQoSType == 7){
          String detailMsg = MessageFormatter.format("SyncQoS upload rate violation",
              "The current average upload rate of " + violationRate + " kB/s is lower than " +
              "the defined SyncQoS min. upload rate of " + violationLimit + " kB/s.");
          violation = new AppException((short) 142, detailMsg, null, (byte) 1);
          violationMessage = translator.getText("sync-qos-min-uploadrate-violation");
          // Stopping the monitor prevents repeated violations for the same transfer.
          uploadMonitor.stop();
        } else if (SyncQoSType == 8){
          String detailMsg = MessageFormatter.format("SyncQoS download rate violation",
              "The current average download rate of " + violationRate + " kB/s is lower than " +
              "the defined SyncQoS min. download rate of " + violationLimit + " kB/s.");
          violation = new AppException((short) 142, detailMsg, null, (byte) 1);
          violationMessage = translator.getText("sync-qos-min-downloadrate-violation");
          downloadMonitor.stop();
        }
        ((HttpDataConnection)networkClient
                ).disconnect();
        break;
    }
  }

  /**
   * Starts this instance.
   *
   * @param interval          the reference byte count against which the upload progress in
   *                          percent is computed.
   * @param minUploadRate     the minimum upload rate (kB/sec.) specification.
   * @param minDownloadRate   the minimum download rate (kB/sec.) specification.
   * @param tolranceThreshold the upload tolerance threshold in percent.
   */
  public void start(int interval, float minUploadRate, float minDownloadRate, byte tolranceThreshold){
    // Any previous violation and monitors are cleared so each start begins fresh.
    clearViolation();
    // A minimum of zero or less disables the check for that direction.
    if (minUploadRate > 0f){
      uploadActive = true;
      // The sampling interval is fixed at 5 seconds for both monitors.
      uploadMonitor = new UploadRateMonitor(syncSettings, this, interval,
              minUploadRate, 5, tolranceThreshold);
    }
    if (minDownloadRate > 0f){
      downloadActive = true;
      downloadMonitor = new DownloadRateMonitor(syncSettings, this, minDownloadRate,
              5);
    }
  }

  /**
   * Stops the checks
   */
  public void stop(){
    reset();
  }


}
