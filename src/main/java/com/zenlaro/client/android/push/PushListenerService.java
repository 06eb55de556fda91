/*
 * Keeps a UDP push channel open: it binds a socket to a random local port, registers with the
 * configured push host by sending an encrypted packet from that socket, and passes each received
 * datagram to DatagramProcessor, whose records go through handleNotification. Each record is
 * checked against and saved in the notification table through the RecordStoreAccess methods, all
 * synchronized on lock. It is then either forwarded to the attached client Messenger or shown as a
 * system notification. onCreate and onStartCommand start or stop listening according to
 * PushAlarmHelper.isListenerActive, and ListenTask keeps receiving until running is cleared.
 */
package com.zenlaro.client.android.push;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Base64;
import android.util.Log;

import app.masterdata.IncrementalDigest;

import app.push.NotificationDao;
import app.push.PushAlarmHelper;

import app.storage.DatabaseManager;
import app.storage.SynevelDatabaseHelper;

import app.store.RecordStoreAccess;

import app.masterdata.ExtendedSynevel;

import app.codec.StoredNotification;

import app.math.MathCipher;

import app.manager.ServiceManager;

import app.list.KeyEntry;

import app.entry.NotificationHelper;

import app.screen.ScreenManager;

import cipher.ActionResolver;

import app.sync.DatagramProcessor;

import app.serial.SerialCodec;

import app.random.SeededKeyStream;

import app.util3.StringUtils2;

import buffer.XorBlockBuffer;

import cipher.CipherSpecA;

import logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.ArrayList;

public class PushListenerService extends Service implements RecordStoreAccess {

  /**
   * Loop condition of ListenTask; onDestroy, stopListening and an inactive onStartCommand clear
   * it, and the listener thread exits at its next check.
   */
  public boolean running = false;
  public boolean listening; // This indicates, that Listening Task has been started.

  public DatagramSocket socket;
  /**
   * Cipher key cached by buildRegistrationPacket and rebuilt only when the stored secret differs
   * from lastSecret.
   */
  public byte[] key = null;
  /**
   * Static, so it outlives a single service instance; holds ids of unlocked notifications already
   * seen, which shouldNotify uses to suppress repeats.
   */
  public static ArrayList<Integer> pendingIds = new ArrayList<>();
  /**
   * Guards database and encrypted-preference access, which happens from both the main thread and
   * the listener thread.
   */
  public Object lock = new Object();

  public ListenTask listenTask;
  /**
   * Non-null means a client is attached; handleNotification then forwards records to it instead of
   * posting system notifications.
   */
  public Messenger clientMessenger;
  public final IBinder binder = new LocalBinder();
  public NotificationManager notificationManager;
  /**
   * Secret the cached key came from; -1 until the first registration packet is built, and also
   * used to parse incoming datagrams.
   */
  public long lastSecret = -1;
  public DatabaseManager dbHelper;
  public SQLiteDatabase database;
  public final SecureRandom random = new SecureRandom();

  /**
   * Handed to ListenTask so the background loop can reach the service's running flag and
   * onPacketReceived.
   */
  public static class ServiceRef {
    public final PushListenerService service;

    public ServiceRef(PushListenerService _service) {
      service = _service;
    }
  }

  public class OutgoingPacket {
    public final String host;
    public final int port;
    public final byte[] data;

    public OutgoingPacket(String _host, int _port, byte[] _data) {
      host = _host;
      port = _port;
      data = _data;
    }
  }

  public class LocalBinder extends Binder {}



  /**
   * Here open only clears the encrypted push preferences.
   */
  @Override
  public void open() throws Exception {
    synchronized (lock) {
      PushAlarmHelper.clearEncryptedPrefs(getApplicationContext());
    }
  }

  /**
   * Stores a password in slot index; showNotification reads slots 0 to 2 back through
   * PushAlarmHelper.passwordKey.
   */
  @Override
  public void writeBytes(int index, byte[] _password) throws Exception {
    synchronized (lock) {
      PushAlarmHelper.storePassword(getApplicationContext(), index, _password);
    }
  }



  public class ListenTask extends AsyncTask<ServiceRef, Void, Void> {
    public final DatagramSocket socket;

    public ListenTask(DatagramSocket _socket) {
      socket = _socket;
    }

    public final void receive(ServiceRef ref) {
      // 65536 bytes holds the largest possible UDP datagram; the array is new on each call, so
      // bytes past the received length are zeros, and the whole array is passed on.
      byte[] buffer = new byte[65536];
      DatagramPacket inPacket = new DatagramPacket(buffer, buffer.length);
      try {
        // Blocks for at most the 15-second timeout set in startListening; a timeout lands in the
        // SocketTimeoutException branch, so doInBackground gets to check running again.
        socket.receive(inPacket);
        final int packet_size = inPacket.getLength();
        ref.service.onPacketReceived(inPacket.getData());
      } catch (SocketException e) {
        Log.e("PushListenerService", Log.getStackTraceString(e));
      } catch (SocketTimeoutException e) {
        Log.e("PushListenerService", Log.getStackTraceString(e));
      } catch (Exception e) {
        Logger.logException(e, new StringBuilder("ListeningTask Exception: "), "PushListenerService");
      }
    }

    @Override
    public Void doInBackground(ServiceRef... refs) {
      // counter starts at 0, so a registration goes out after the first receive and then after
      // every 18th; with no traffic and the 15-second timeout that is about every 270 seconds.
      int counter = 0;
      for(final ServiceRef ref : refs) {
        try {
          // stopListening clears running before closing the socket, so a blocked receive fails
          // with SocketException and the loop ends; after onDestroy the loop ends once the current
          // receive returns or times out.
          while (ref.service.running) {
            receive(ref);
            if (counter % 18 == 0) {
              sendRegistration();
            }
            counter++;
          }
        } catch (Exception e) {
          Log.e("PushListenerService", "Exception: " + e.getMessage(), e);
        }
      }
      return null;
    }

    @Override
    @TargetApi(11)
    public void onCancelled(Void result) {
      super.onCancelled(result);
    }

    @Override
    public void onPostExecute(Void result) {
      super.onPostExecute(result);
    }

    @Override
    public void onCancelled() {
      super.onCancelled();
    }
  }


  /**
   * Sends each packet on a pool thread; a failed packet is logged and the rest are still sent.
   */
  public class SendTask extends AsyncTask<OutgoingPacket, Void, Void> {
    public final DatagramSocket socket;

    public SendTask(DatagramSocket _socket) {
      socket = _socket;
    }

    @Override
    public Void doInBackground(OutgoingPacket... data) {
      for(OutgoingPacket op : data) {
        try {
          // Host name resolution happens here, off the main thread, because it may need network
          // access.
          DatagramPacket packet = new DatagramPacket(op.data, op.data.length, InetAddress.getByName(op.host), op.port);
          socket.send(packet);
        } catch (Exception e) {
          StringWriter sw = new StringWriter();
          e.printStackTrace(new PrintWriter(sw));
          Log.e("PushListenerService", sw.toString());
        }
      }
      return null;
    }
  }



  /**
   * Sends the registration packet to the push host.
   */
  public void sendRegistration() {
    // Nothing is sent unless both pushHostAddress and a positive userId are stored.
    final String hostname = PushAlarmHelper.getPushPreferences(this).getString("pushHostAddress", null);

    if(hostname != null) {
      long userId = PushAlarmHelper.getPushPreferences(this).getLong("userId", 0);
      if(userId > 0) {
        try {
          // The packet is built on the calling thread and only the send runs on the executor;
          // sending through the listening socket makes the packet's source port the one ListenTask
          // receives on.
          new SendTask(socket).executeOnExecutor(
                  AsyncTask.THREAD_POOL_EXECUTOR,
                  new OutgoingPacket(hostname, 31338, this.buildRegistrationPacket(userId)));
        } catch (Exception e) {
          StringWriter sw = new StringWriter();
          e.printStackTrace(new PrintWriter(sw));
          Log.e("PushListenerService", sw.toString());
        }
      }
    }
  }



  /**
   * The encrypted content is installId and deviceId as varints, the current time as a varlong and
   * an advertising id string; the header carries the user id in clear.
   */
  public byte[] buildRegistrationPacket(long _userId) throws Exception {
    // byte version             16
    // varlong userId
    // byte[] iv                random
    // byte[] cipher
    // byte 255

    final ByteArrayOutputStream headerBytes = new ByteArrayOutputStream();
    final DataOutputStream hdos = new DataOutputStream(headerBytes);
    byte[] emptyBytes = SerialCodec.EMPTY_BYTES;

    // Start with the header
    hdos.writeByte(16);

    SerialCodec.writeVarLong(_userId, hdos);

    final ByteArrayOutputStream contentBytes = new ByteArrayOutputStream();
    final DataOutputStream cdos = new DataOutputStream(contentBytes);

    SharedPreferences preferences = PushAlarmHelper.getPushPreferences(this);
    int installId = preferences.getInt("installId", 0);
    int deviceId = preferences.getInt("deviceId", 0);
    long clientTime = System.currentTimeMillis();

    SerialCodec.writeVarInt(installId, cdos);
    SerialCodec.writeVarInt(deviceId, cdos);
    SerialCodec.writeVarLong(clientTime, cdos);
    final String advertisingId = "";
    SerialCodec.writeString(advertisingId, cdos);

    // Random IV
    final byte[] iv = new byte[4];
    random.nextBytes(iv);
    // The IV goes into the header in clear, ahead of the ciphertext, because the starting cipher
    // block is derived from it.
    SerialCodec.writeByteArray(iv, hdos);

    final byte[] plaintext = contentBytes.toByteArray();
    final CipherSpecA algorithm = new CipherSpecA();

    final long secret = PushAlarmHelper.getPushPreferences(this).getLong("secret", 0);

    // Rebuilding only on a changed secret avoids deriving the key for every registration; updating
    // lastSecret here also changes how later datagrams are parsed.
    if (key == null || lastSecret != secret) {
      lastSecret = secret;
      key = SeededKeyStream.fromSeed(lastSecret, 16);
    }


    algorithm.init(key);
    final IncrementalDigest digest = new XorBlockBuffer(16);
    byte[] feedback = new byte[16];
    byte[] keystream = new byte[16];
    final byte[] ciphertext;
    if (plaintext == null) {
      ciphertext = null;
    } else {
      final int length = plaintext.length;
      ciphertext = new byte[length];
      // Derive the initial block from the IV
      digest.update(iv);
      // The IV digest is fed in once more, and the result of that second round is the 16-byte
      // starting block.
      digest.update(digest.digest());
      final byte[] initialBlock = digest.digest();
      // feedback needs exactly 16 bytes, the cipher's block size.
      if (initialBlock.length != 16) {
        throw new IllegalArgumentException();
      }
      final int inputLength = plaintext.length;
      if (inputLength != length) {
        throw new IllegalArgumentException();
      }
      System.arraycopy(initialBlock, 0, feedback, 0, 16);
      int blockOffset = 0;
      int pos = 0;
      // Output feedback: each encrypted block becomes the next cipher input
      while (blockOffset < inputLength) {
        // Only the feedback block goes through the cipher, so the ciphertext has the plaintext's
        // length with no padding: 20 bytes take two passes, bytes 0 to 15 XORed with E(start) and
        // bytes 16 to 19 with the first 4 bytes of E(E(start)); the same steps on the ciphertext
        // give back the plaintext.
        algorithm.processBlock(feedback, 0, keystream, 0);
        for (int j = 0; j < 16 && pos < inputLength; pos++, j++) {
          ciphertext[pos] = (byte) (keystream[j] ^ plaintext[pos]);
        }
        blockOffset += 16;
        // Swapping makes the block just produced the next input while the next output goes into
        // the other array, so processBlock never reads and writes one buffer.
        final byte[] swap = keystream;
        keystream = feedback;
        feedback = swap;
      }
    }

    SerialCodec.writeByteArray(ciphertext, hdos);

    hdos.writeByte(255);

    // Convert to array
    final byte[] registrationPacket = headerBytes.toByteArray();

    return registrationPacket;
  }

  /**
   * Counts stored notifications filtered by the two flags.
   */
  @Override public int getStatus(boolean validRecords, boolean quit) throws Exception {
    synchronized (lock) {
      return NotificationDao.countNotifications(database, validRecords, quit);
    }
  }

  /**
   * True whenever a row with this id is stored, whatever its flags.
   */
  @Override public boolean isRecordDeleted(int id) throws Exception {
    synchronized (lock) {
      return NotificationDao.getNotification(database, id) != null;
    }
  }

  /**
   * Sets the stored delete flag; shouldNotify sets it for a known record that arrives locked.
   */
  @Override public void setFlag(int id, boolean deleted) throws Exception {
    synchronized (lock) {
      NotificationDao.setDeleteFlag(database, id, deleted);
    }
  }

  /**
   * Empties the SynevelNotification table; the database itself stays open.
   */
  @Override public void close() throws Exception {
    synchronized (lock) {
      database.execSQL("DELETE FROM SynevelNotification");
    }
  }

  /**
   * Null for an unknown id, which shouldNotify treats as a first arrival.
   */
  @Override public StoredNotification getRecordInfo(int id) throws Exception {
    synchronized (lock) {
      return NotificationDao.getNotification(database, id);
    }
  }

  /**
   * Sets the stored valid flag that hasRecord reads back.
   */
  @Override public void setRecordFlag(int id, boolean valid) throws Exception {
    synchronized (lock) {
      NotificationDao.setValidFlag(database, id, valid);
    }
  }

  @Override
  public void deleteRecord(int id) throws Exception {
    synchronized (lock) {
      NotificationDao.deleteNotification(database, id);
    }
  }

  @Override
  public boolean hasRecord(int id) throws Exception {
    synchronized (lock) {
      return NotificationDao.isNotificationValid(database, id);
    }
  }

  /**
   * Inserts only when the id is not stored yet, so repeated arrivals leave one row.
   */
  @Override public void setRecordListener(ExtendedSynevel synevel) throws Exception {
    synchronized (lock) {
      NotificationDao.insertNotificationIfAbsent(database, synevel);
    }
  }



  /**
   * shouldNotify runs before pendingIds changes, so an unlocked record's first arrival is not yet
   * pending; then a locked record removes its id and an unlocked one adds it once. Any exception
   * ends handling of this record without a notification.
   */
  public void handleNotification(final ExtendedSynevel synevel) {
    if(synevel == null)
      return;
    final int id = synevel.muid;
    final boolean appIsRunning = (clientMessenger != null);
    try {
      boolean locked = synevel.locked;
      boolean showIt = shouldNotify(synevel, id, locked);
      if(locked) {
        PushListenerService.pendingIds.remove(Integer.valueOf(id));
      } else if (!PushListenerService.pendingIds.contains(id)) {
        PushListenerService.pendingIds.add(id);
      }

      if (showIt) {
        showNotification(synevel, id, appIsRunning, locked);
      }

    } catch (Exception ex) {
    }
  }

  /**
   * A known locked record marks its row invalid and deleted and returns true; a known unlocked one
   * returns false when pending or not pinned. Example: an unlocked record arriving twice is stored
   * and shown first, then suppressed because its id is now in pendingIds.
   */
  public final boolean shouldNotify(ExtendedSynevel synevel, int id, boolean locked) throws Exception {
    ExtendedSynevel know = getRecordInfo(id);
    if (know == null) {
      if (!locked) {     // Decode so we can get a real state
        synevel.load(new MathCipher(), false);
      }
      // Record it
      setRecordListener(synevel);
    }
    else if (locked) {
        setRecordFlag(id, false);
        setFlag(id, true);
    }
    else if (pendingIds.contains(id) || !know.pinned) {
        return false;
    }
    return true;
  }

  /**
   * With a client attached the record goes to the client; otherwise a locked record cancels the
   * system notification with its id and an unlocked one is posted.
   */
  public final void showNotification(ExtendedSynevel synevel, int id, boolean appIsRunning, boolean locked) throws Exception {
    if (appIsRunning) {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      try {
        if (!locked) {     // Decode so we can get a real state
          synevel.load(new MathCipher(), false);
        }
        synevel.writeExtended(new DataOutputStream(stream));
        Message msg = new Message();
        // The client receives the record serialized by writeExtended in the data bundle entry.
        msg.what = 1;
        Bundle bundle = new Bundle();
        bundle.putByteArray("data", stream.toByteArray());
        msg.setData(bundle);
        SharedPreferences pushPrefs = PushAlarmHelper.getPushPreferences(this);
        long userId = pushPrefs.getLong("userId", 0); // Keine User-ID, keine Nachrichten
        if(userId > 0) {
          clientMessenger.send(msg);
        }
      } catch (Exception ex) {
        Log.e("PushListenerService", ex.getMessage());
      } finally {
        try {
          stream.close();
        } catch (Exception ex) {
        }
      }
    } else if (locked) {     // Delete the notification, as the state may have changed
      notificationManager.cancel(id);
    } else {
      final SharedPreferences preferences = PushAlarmHelper.getPushPreferences(getApplicationContext());
      // Password slots 0 to 2 are read back; an empty or missing slot becomes an empty array, so
      // no entry of secretList is null.
      final byte[][] secretList = new byte[3][];
      for (int i = 0; i < 3; i++) {
        final String encoded = preferences.getString(PushAlarmHelper.passwordKey(i), null);
        if (StringUtils2.isEmpty(encoded)) {
          secretList[i] = new byte[0];
        } else {
          secretList[i] = Base64.decode(encoded, Base64.DEFAULT);
        }
      }
      final Context context = getApplicationContext();
      final Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      notificationIntent.putExtra("SYNEVEL_ID", synevel.muid);
      notificationIntent.putExtra("NOTIFICATION_START", true);

      // muid as request code gives each record its own PendingIntent, FLAG_CANCEL_CURRENT replaces
      // an older one for the same record with current extras, and FLAG_IMMUTABLE is required when
      // targeting Android 12 or later.
      final PendingIntent intent = PendingIntent.getActivity(context, synevel.muid, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);

      synevel.load(new MathCipher(), false);
      // The decoded record is resolved against the stored passwords, and KeyEntry supplies the
      // name, joined and index values that are posted.
      final ActionResolver synevelSecurity = ServiceManager.resolveCipher(synevel, null, secretList);
      final KeyEntry selectItem = new KeyEntry(synevel, synevelSecurity);


      NotificationHelper.post(notificationManager, context, intent, selectItem.name, selectItem.joined, selectItem.index, 1);
    }
  }

  @Override public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onCreate() {

    // Listening starts only when the listener is enabled; the database acquired at the end is
    // released in onDestroy.
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    running = false;
    listening = false;
    if(PushAlarmHelper.isListenerActive(this)) {
      startListening();
    } else {
      running = false;
    }

    dbHelper = DatabaseManager.getInstance(new SynevelDatabaseHelper(getApplicationContext()));
    database = dbHelper.acquire();
  }

  @Override
  public void onDestroy() {

    // Releasing in finally frees the database even if cancelling the task throws.
    try {
      // Stop the listening
      running = false;
      if(listenTask != null && !listenTask.isCancelled()) {
        listenTask.cancel(true);
      }
    } catch (Exception ex) {
    } finally {
      dbHelper.release();
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // A boot start replays every stored notification through handleNotification so records from
    // before the reboot are evaluated again; a read failure stops the replay.
    if(intent != null && intent.getBooleanExtra("BOOT_COMPLETED_FLAG", false)) {
      intent.putExtra("BOOT_COMPLETED_FLAG", false);
      // Verpasste Notifications aufsammeln
      ExtendedSynevel[] allNotifications;

      try {
        synchronized (lock) {
          allNotifications = NotificationDao.getAllNotifications(database);
        }
        for (final ExtendedSynevel extendedSynevel : allNotifications) {
          getApplicationContext();
          handleNotification(extendedSynevel);
        }
      } catch(Exception ex) {
      }
    }


    if(PushAlarmHelper.isListenerActive(this)) {
      if(!listening) {
        // Aktiviert, aber es wird noch nicht gelauscht
        startListening();
      }
      // Each start command while enabled sends a registration, on top of the periodic ones from
      // ListenTask.
      sendRegistration();
    } else {
      running = false;
      // nicht aktiv, aber wir machen noch UDP
      if(listening) {
        // und schalten jetzt mal alles aus
        stopListening();
      }
    }
    // A killed sticky service is recreated and may get a null intent, which the check above allows
    // for.
    return START_STICKY;
  }


  /**
   * Binds to a port from 30340 to 31339 (31339 minus 0 to 999), retrying with a new random port
   * until a bind succeeds. Any previous task is cancelled, and the new one runs on the thread pool
   * so its endless loop does not hold up the serial AsyncTask executor.
   */
  public final void startListening() {

    // Bind to a random port just below 31340, retrying until a port is free

    int listenPort = 0;

    while (true) {

      try {
        listenPort = 31339 - (random.nextInt(1000));
        socket = new DatagramSocket(listenPort);
        // The timeout keeps receive from blocking forever, so the loop can check running and send
        // periodic registrations.
        socket.setSoTimeout(15000);
        Log.i("PushListenerService", "UDP Listening on port: "+listenPort);
        break;

      } catch (Exception ex) {
        Log.e("PushListenerService", "Could not bind to port "+listenPort);
      }

    }

    listening = true;
    running = true;
    if(listenTask != null) {
      listenTask.cancel(true);
    }
    listenTask = new ListenTask(socket);
    listenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ServiceRef(PushListenerService.this));
  }



  /**
   * Flags are cleared before the socket closes so the listener loop exits instead of receiving
   * again; a null socket ends in the catch.
   */
  public void stopListening() {
    try {
      listening = false;
      running = false;
      if(listenTask != null && !listenTask.isCancelled()) {
        listenTask.cancel(true);
      }
      socket.close();
    } catch (Exception ex) {
      StringWriter sw = new StringWriter();
      Log.e("PushListenerService", sw.toString());
    }
  }

  // Nimmt die ankommenden Datagrammpakete entgegen und entschlüsselt sie,
  // ruft für jede Notification handleNotification auf
  public void onPacketReceived(byte[] data) {
    // An exception from parsing drops the whole datagram.
    try {
      // Pushpaket analysieren und Notifications  anzeigen
      for (final ExtendedSynevel extendedSynevel : DatagramProcessor.parseDatagram(data, lastSecret)) {
        handleNotification(extendedSynevel);
        int muid = extendedSynevel.muid;
      }
      if(clientMessenger == null) {
        // keine Liste, aber updaten uns den Badge
        ScreenManager.updateBadge(getApplicationContext(), this);
      }
    } catch(Exception ex) {
      ex.getMessage();
    }
  }

}
