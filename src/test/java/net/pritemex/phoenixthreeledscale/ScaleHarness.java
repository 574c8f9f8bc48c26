/*
 * Builds a fake scale from Robolectric's Bluetooth shadows and walks the app through its screens.
 * The constructor sets up an enabled adapter, grants the scan and connect permissions, and names
 * the remote device. When a connection is made, the device gets one primary service with a
 * notifying characteristic and a writable one. Tests must call scan, then connect, then send: scan
 * sets main, connect needs main and sets gatt, and send needs gatt. The static helpers drain the
 * main looper, read the latest dialog message and click buttons by their text.
 */
package net.pritemex.phoenixthreeledscale;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.UUID;

/** Stands in for the scale through Robolectric's Bluetooth shadows, and drives the app's screens. */
final class ScaleHarness {
    /**
     * The same address is used to get the remote device and to report the connection in connect,
     * so the two refer to one device.
     */
    static final String ADDRESS = "00:11:22:33:44:55";

    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final BluetoothDevice device;
    /**
     * Both characteristics get fresh random UUIDs for each harness.
     */
    final BluetoothGattCharacteristic notifying = new BluetoothGattCharacteristic(UUID.randomUUID(),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    final BluetoothGattCharacteristic writable = new BluetoothGattCharacteristic(UUID.randomUUID(),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    /**
     * 2902 is the standard Client Characteristic Configuration descriptor, which a client writes
     * to turn notifications on.
     */
    final BluetoothGattDescriptor config = new BluetoothGattDescriptor(
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE);
    MainActivity main;
    BluetoothGatt gatt;

    ScaleHarness() {
        // The adapter is enabled first, so the app sees Bluetooth as on from its first check.
        shadowOf(adapter).setEnabled(true);
        grantPermissions();
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Phoenix Scale 0001");
        notifying.addDescriptor(config);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(notifying);
        service.addCharacteristic(writable);
        // The interceptor runs when the app opens a connection to this device. It adds the service
        // so discovery finds it and allows notifications on the notifying characteristic.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).allowCharacteristicNotification(notifying);
        });
    }

    /** Starts MainActivity, scans, and lets the shadow scanner report the scale. */
    MainActivity scan() {
        main = Robolectric.setupActivity(MainActivity.class);
        click(main, "Scan for scales");
        // Takes the first scan callback the app registered. If the click did not start a scan,
        // next() throws NoSuchElementException.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // Reports the device with no scan record and an RSSI of -60.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos()));
        // Moves the main looper clock six seconds ahead, so tasks posted to run within that time,
        // such as a delayed scan stop, run now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        return main;
    }

    /** Picks the listed scale, lets it connect, and opens the screen that MainActivity starts. */
    ScaleControlActivity connect() {
        ListView list = main.findViewById(R.id.DeviceList);
        // Clicks position 0 with a null view and id 0, the way a user would pick the first listed
        // scale.
        list.performItemClick(null, 0, 0);
        // The first connection the app opened to the device. The intercepted service is attached
        // to it.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(ADDRESS);
        idle();
        // Builds the control screen from the intent MainActivity started, so that screen receives
        // the same extras. setup() takes it through create, start and resume.
        return Robolectric.buildActivity(ScaleControlActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The scale sends one notification. */
    void send(byte[] bytes) {
        // The value is also stored on the characteristic, so code that reads getValue() sees the
        // same bytes as the callback argument.
        notifying.setValue(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifying, bytes);
        idle();
    }

    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when no dialog has been shown yet.
     */
    static CharSequence lastDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage();
    }

    /** Clicks the button with this text, the way a user would reach its onClick handler. */
    static void click(Activity activity, String text) {
        Button button = find(activity.getWindow().getDecorView(), text);
        if (button == null) {
            throw new AssertionError("no button " + text);
        }
        button.performClick();
        idle();
    }

    /**
     * Searches depth-first in child order and returns the first match. contentEquals compares
     * characters whatever CharSequence type the text is.
     */
    private static Button find(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
