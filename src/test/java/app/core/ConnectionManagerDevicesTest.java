package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import app.dispatch.ControllerEvent;
import app.dispatch.EventProcessor;
import app.dispatch.ExternalEventData;

import com.lannenex.ReadNfcTagService;
import com.zenlaro.client.android.app.ClientStart;
import com.zenlaro.client.android.app.ZenlaroClientMain43;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * The device jobs as scripts reach them: BLE, Bluetooth discovery, NFC and GPS connections of the
 * running client's ConnectionManager.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerDevicesTest {

    private ClientStart start;
    private ZenlaroClientMain43 activity;
    private ConnectionManager connections;
    /** The external events (249) that reach the session. */
    private final List<ExternalEventData> events = new ArrayList<>();

    @Before
    public void startClient() throws Exception {
        // Permissions are granted on the application before the client starts, so they are already
        // in place when it checks them.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        start = ClientStart.toMainMenu();
        activity = start.activity;
        // The running client's data store is the ConnectionManager under test.
        connections = (ConnectionManager) activity.config.dataStore;
        EventProcessor runner = activity.startup.runner;
        // The runner is rebuilt from all of the original's fields, but dispatchEvent is overridden
        // so that no event is processed. Only external events are kept, in events, and every
        // dispatch reports 1.
        activity.startup.runner = new EventProcessor(runner.listener, runner.eventSink, runner.errorHandler, runner.config,
                runner.queued, runner.timeoutMillis, runner.recordStore, runner.closeHandler) {
            @Override
            public int dispatchEvent(int sequenceNumber, int eventId, ControllerEvent data) {
                if (eventId == 249) {
                    events.add((ExternalEventData) data.getData());
                }
                return 1;
            }
        };
        // Turned on for every test, since each test reaches one of these devices.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stop() {
        start.stop();
    }

    private void command(String json) throws Exception {
        Hashtable header = new Hashtable();
        header.put("JSON", json);
        connections.openConnection((short) 9, (short) 0, "exec://BLE", (short) 0, null, header, null, 0, null, 0, 0);
        idle();
    }

    private static void idle() throws InterruptedException {
        // the scanner filters on its own thread
        Thread.sleep(100);
        // Then runs the main-looper tasks due within the next 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Returns the first recorded reply whose request id equals the event number the command
     * carried, parsed as JSON.
     */
    private JSONObject reply(int requestId) throws Exception {
        for (ExternalEventData event : events) {
            if (event.requestId == requestId) {
                return new JSONObject(event.jsonData);
            }
        }
        throw new AssertionError("no reply to " + requestId + " in " + events.size() + " events");
    }

    @Test
    public void bleScanFindsDeviceAndConnectAnswersConnected() throws Exception {
        command("{\"operation\":\"SCANSTART\",\"event\":7}");
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Thermometer");
        // Robolectric keeps the single LE scan callback that SCANSTART registered; calling it
        // fakes an advertisement at -60 dBm with an empty scan record.
        BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        scan.onLeScan(device, -60, new byte[0]);
        idle();
        // Discovered devices are keyed by their position as text, so the first is "0", and a
        // device that was only scanned is reported as disconnected.
        JSONObject found = reply(7).getJSONObject("discoveredDevices").getJSONObject("0");
        assertEquals("Thermometer", found.getString("name"));
        assertEquals("disconnected", found.getString("state"));

        command("{\"operation\":\"SCANSTOP\",\"event\":7}");
        command("{\"operation\":\"DEVICECONNECT\",\"deviceAddress\":\"00:11:22:33:44:55\",\"event\":8}");
        // The device reports connected once its services are discovered.
        shadowOf(shadowOf(device).getBluetoothGatts().get(0)).addDiscoverableService(
                new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        // The connection change comes after the service is added, so the service is there to be
        // discovered.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        JSONObject connected = null;
        // Several replies can carry request id 8, so only those with connectedToDevice are read,
        // and the last of them is kept.
        for (ExternalEventData event : events) {
            if (event.requestId == 8 && event.jsonData.contains("connectedToDevice")) {
                connected = new JSONObject(event.jsonData).getJSONObject("connectedToDevice");
            }
        }
        assertEquals("connected", connected.getString("state"));
        assertEquals("00:11:22:33:44:55", connected.getString("deviceAddress"));
    }

    @Test
    public void bluetoothDiscoveryReturnsFoundDeviceNames() throws Exception {
        AtomicReference<Hashtable> found = new AtomicReference<>();
        // discoverDevices returns only after discovery ends, so it runs on its own thread while
        // the test sends the broadcasts.
        Thread discovery = new Thread(() -> {
            try {
                found.set(connections.discoverDevices((short) 2, null, null));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        discovery.start();
        // The broadcasts are sent only after discovery has started.
        ClientStart.await(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering());
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC");
        shadowOf(device).setName("Printer");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ClientStart.await(() -> found.get() != null);
        // Found devices are keyed by their address without colons, and each value is the device
        // name.
        assertEquals("Printer", found.get().get("001122AABBCC"));
    }

    @Test
    public void nfcConnectionReadsTagForItsEventSource() throws Exception {
        Hashtable header = new Hashtable();
        // The event source id 5 in this JSON comes back as the what of the message the NFC service
        // sends.
        header.put("JSON", "{\"evtSrcId\":\"5\"}");
        connections.openConnection((short) 9, (short) 0, "exec://NFC", (short) 1, null, header, null, 0, null, 0, 0);
        Intent started;
        // Skips other services the client started until the start intent of the NFC service turns
        // up.
        do {
            started = shadowOf(activity.getApplication()).getNextStartedService();
        } while (!ReadNfcTagService.class.getName().equals(started.getComponent().getClassName()));
        ReadNfcTagService service = Robolectric.buildService(ReadNfcTagService.class, started).create()
                .startCommand(0, 1).get();
        List<Message> sent = new ArrayList<>();
        service.remoteMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sent.add(Message.obtain(msg));
            }
        });
        service.onTagDiscovered(ShadowNfcAdapter.createMockTag());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, sent.get(0).what);
        // The tag summary is the text under key "0" of the JSON stored in the message bundle.
        String summary = new JSONObject(sent.get(0).getData().getString("JSON")).getString("0");
        assertTrue(summary, summary.startsWith("Tag ID (hex): "));
    }

    @Test
    public void gpsConnectionReadsTheTrackedFix() throws Exception {
        // Starts GPS tracking on connection 2, which is the connection read below and stopped at
        // the end.
        connections.openConnection((short) 5, (short) 0, "gps://start;1;0;60000", (short) 2, null, new Hashtable(), null, 0, null, 0, 0);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.1);
        location.setLongitude(11.5);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Feeds one fix to the GPS provider; idling the looper delivers it to the tracker.
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        String line = connections.readTextLine((short) 2, null);
        // The line read back starts with g: followed by the latitude and longitude as they were
        // set.
        assertTrue(line, line.startsWith("g: 48.1, 11.5, "));
        connections.openConnection((short) 5, (short) 0, "gps://stop", (short) 2, null, new Hashtable(), null, 0, null, 0, 0);
        assertEquals(false, ((app.location.GpsTracker) activity.config.locationProvider).tracking);
    }
}
