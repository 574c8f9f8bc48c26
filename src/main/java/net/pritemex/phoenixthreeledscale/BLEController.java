/*
 * Runs one scale link through a single controller: StartScan collects advertisers by address for
 * SCAN_PERIOD and hands a copy of them to the callback. Connect opens GATT, and the GATT callbacks
 * go from connected to service discovery to notification setup before posting the caller's
 * runnable. Notification bytes go straight to CallbackM.NotificationReceived, and SendData writes
 * to the characteristic picked during discovery. In simulated mode Connect skips the radio, and
 * SimulatorTickM reposts itself every second, sending weight frames or, when the batch flag is 1,
 * one split batch message through the same callback. Disconnect stops both the simulator and the
 * GATT link.
 */
package net.pritemex.phoenixthreeledscale;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/**
 * The phone side of the link to the scale: scans, connects over GATT, hands notification bytes to
 * the callback and writes commands. With Utils.IsUsingSimulatedDevice() set, no radio is used and
 * a timer on the main looper plays the scale instead.
 */
public class BLEController {

    /**
     * In milliseconds: StopScanM is posted this long after startScan, so each scan lasts 5 s.
     */
    private static final long SCAN_PERIOD = 5000;
    /**
     * In milliseconds between simulator ticks; each tick sends either one weight frame or one
     * batch.
     */
    private static final long SIMULATOR_PERIOD = 1000;
    /**
     * Bytes per simulated notification; a longer batch message goes out in 20-byte pieces plus a
     * shorter last one.
     */
    private static final int NOTIFICATION_SIZE = 20;
    private static final String SIMULATED_DEVICE_NAME = "Phoenix Simulator";
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it asks the peripheral to start sending notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The application context, so the controller does not hold on to an activity that may be
     * destroyed while GATT is open.
     */
    private final Context ContextM;
    /**
     * Not final: SetCallBack repoints it when another screen takes over the link, and every later
     * event goes to the new receiver.
     */
    private BLEControllerCallback CallbackM;
    // GATT callbacks arrive on a binder thread; everything but notifications is posted here.
    private final Handler MainHandlerM = new Handler(Looper.getMainLooper());

    /**
     * Keyed by address, so a device that advertises many times during one scan appears only once,
     * with its latest BluetoothDevice.
     */
    private final HashMap<String, BluetoothDevice> FoundDevicesM = new HashMap<String, BluetoothDevice>();
    /**
     * Non-null once any scan has started; StartScan uses it to stop an earlier scan before it
     * begins a new one.
     */
    private BluetoothLeScanner ScannerM;
    /**
     * Set by Connect and cleared by Disconnect; SendData writes through it.
     */
    private BluetoothGatt GattM;
    /**
     * Holds the first characteristic with write or write-without-response found by
     * onServicesDiscovered; it is null until then, or when the device has none.
     */
    private BluetoothGattCharacteristic WriteCharacteristicM;
    private String ConnectedDeviceNameM;
    /**
     * Kept from Connect so that onServicesDiscovered, which runs later on the GATT callback
     * thread, can post it.
     */
    private Runnable OnConnectedM;

    private final Random RandomM = new Random();
    /**
     * Starts at 10 kg, inside the 5–15 kg green band, and random-walks from there.
     */
    private double SimulatedWeightM = 10.0;
    /**
     * Cleared by Disconnect along with removeCallbacks; a tick that still runs returns without
     * posting the next one.
     */
    private boolean SimulatorRunningM = false;

    public BLEController(Context context, BLEControllerCallback callback) {
        ContextM = context.getApplicationContext();
        CallbackM = callback;
    }

    public void SetCallBack(BLEControllerCallback callback) {
        CallbackM = callback;
    }

    public String getConnectedDeviceName() {
        return ConnectedDeviceNameM;
    }

    //
    // Scanning
    //

    private final ScanCallback ScanCallbackM = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // put replaces any earlier entry for the same address.
            FoundDevicesM.put(device.getAddress(), device);
        }

        @Override
        public void onScanFailed(int errorCode) {
            CallbackM.ErrorsOccured("Scan failed with error " + errorCode + ".");
        }
    };

    private final Runnable StopScanM = new Runnable() {
        @Override
        public void run() {
            // Stops the scan, then reports a copy of the map, so the next StartScan's clear()
            // cannot empty the map the receiver holds.
            ScannerM.stopScan(ScanCallbackM);
            CallbackM.OnBleScanComplete(new HashMap<String, BluetoothDevice>(FoundDevicesM));
        }
    };

    /**
     * Scans for SCAN_PERIOD ms, then reports every device seen through OnBleScanComplete.
     */
    public void StartScan() {
        // getDefaultAdapter returns null on hardware without Bluetooth.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            CallbackM.ErrorsOccured("This device does not support Bluetooth.");
            return;
        }
        // A disabled adapter is treated like a missing scanner, so both cases give the same
        // turned-off message.
        BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            CallbackM.ErrorsOccured("Bluetooth is turned off. Please turn it on and scan again.");
            return;
        }
        // A scan that is still running is stopped and its pending StopScanM is cancelled, so the
        // old timer cannot cut the new scan short.
        if (ScannerM != null) {
            MainHandlerM.removeCallbacks(StopScanM);
            ScannerM.stopScan(ScanCallbackM);
        }
        // Results of any previous scan are dropped, so OnBleScanComplete lists only the devices
        // seen this time.
        FoundDevicesM.clear();
        ScannerM = scanner;
        CallbackM.ShowProgressMessage("Scanning for scales...");
        ScannerM.startScan(ScanCallbackM);
        MainHandlerM.postDelayed(StopScanM, SCAN_PERIOD);
    }

    //
    // Connection
    //

    /**
     * Connects to the device, or starts the simulator when Utils.IsUsingSimulatedDevice(). The
     * runnable runs on the main thread once commands can be sent and notifications arrive.
     */
    public void Connect(BluetoothDevice device, Runnable onConnected) {
        OnConnectedM = onConnected;
        // The simulated branch never touches device, which is why MainActivity can pass null here.
        if (Utils.IsUsingSimulatedDevice()) {
            ConnectedDeviceNameM = SIMULATED_DEVICE_NAME;
            SimulatorRunningM = true;
            // The first simulated frame arrives one SIMULATOR_PERIOD after connecting; onConnected
            // is posted with no delay, so it runs first.
            MainHandlerM.postDelayed(SimulatorTickM, SIMULATOR_PERIOD);
            MainHandlerM.post(onConnected);
            return;
        }
        // Devices that advertise no name are shown by address, the same fallback MainActivity uses
        // for its list.
        ConnectedDeviceNameM = device.getName() != null ? device.getName() : device.getAddress();
        CallbackM.ShowProgressMessage("Connecting to " + ConnectedDeviceNameM + "...");
        // autoConnect false makes a direct connection attempt; the outcome arrives in
        // GattCallbackM.onConnectionStateChange.
        GattM = device.connectGatt(ContextM, false, GattCallbackM);
    }

    private final BluetoothGattCallback GattCallbackM = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A new connection only starts service discovery; the caller hears of the connection
            // after discovery, in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Posted so that DeviceIsDisconnected runs on the main thread, where the receiver
                // may touch views.
                MainHandlerM.post(new Runnable() {
                    @Override
                    public void run() {
                        CallbackM.DeviceIsDisconnected();
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Walks every characteristic of every service, keeping the first notifier and the
            // first writer in discovery order; one characteristic can fill both roles.
            BluetoothGattCharacteristic notifying = null;
            WriteCharacteristicM = null;
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                    int properties = ch.getProperties();
                    if (notifying == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        notifying = ch;
                    }
                    if (WriteCharacteristicM == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        WriteCharacteristicM = ch;
                    }
                }
            }
            // A failed discovery, or a device lacking either role, ends here with an error, and
            // OnConnectedM is not run.
            if (status != BluetoothGatt.GATT_SUCCESS || notifying == null || WriteCharacteristicM == null) {
                MainHandlerM.post(new Runnable() {
                    @Override
                    public void run() {
                        CallbackM.ErrorsOccured("The device did not offer the scale's service.");
                    }
                });
                return;
            }
            // setCharacteristicNotification only routes incoming notifications to this callback
            // locally; the descriptor write below is what switches them on at the device.
            gatt.setCharacteristicNotification(notifying, true);
            BluetoothGattDescriptor config = notifying.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            // If the descriptor is absent no write is made, and the runnable is still posted.
            if (config != null) {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(config);
            }
            MainHandlerM.post(OnConnectedM);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            CallbackM.NotificationReceived(characteristic.getValue());
        }
    };

    /**
     * Writes the text's bytes to the scale's write characteristic.
     */
    public void SendData(String data) {
        if (Utils.IsUsingSimulatedDevice()) {
            // The simulator answers "7" through the batch flag, which the caller sets after this.
            return;
        }
        // Needs onServicesDiscovered to have found a writable characteristic. The text is sent as
        // platform-charset bytes, so a command "1" becomes the single byte 0x31.
        WriteCharacteristicM.setValue(data.getBytes());
        GattM.writeCharacteristic(WriteCharacteristicM);
    }

    public void Disconnect() {
        // Clearing the flag and removing the queued tick together stop the simulator; both steps
        // do nothing if it never ran.
        SimulatorRunningM = false;
        MainHandlerM.removeCallbacks(SimulatorTickM);
        if (GattM != null) {
            // disconnect then close releases the GATT client; GattM is set to null so that a
            // second Disconnect skips this block.
            GattM.disconnect();
            GattM.close();
            GattM = null;
        }
    }

    //
    // Simulated device
    //

    private final Runnable SimulatorTickM = new Runnable() {
        @Override
        public void run() {
            if (!SimulatorRunningM) {
                return;
            }
            // A flag of 1 sends one batch on this tick in place of a weight frame; setting it back
            // to 0 keeps the following ticks on weights.
            if (Utils.GetBatchDataFlag() == 1) {
                SendSimulatedBatch();
                Utils.SetBatchDataFlag(0);
            } else {
                // Adds nextInt(201)/100 − 1, a step from −1.00 to +1.00 kg in 0.01 steps, and
                // clamps at 0; for example, 10.0 with a draw of 150 gives 10.5.
                SimulatedWeightM = Math.max(0, SimulatedWeightM + RandomM.nextInt(201) / 100.0 - 1.0);
                // Weight text, 4-character unit, one spare byte, the LED byte, then '#'.
                byte[] frame = String.format(Locale.US, "!%.2f kg   #", SimulatedWeightM).getBytes();
                // Overwrites the space just before '#': for 10.5 kg RangeStatus is 1, so the byte
                // is 1 << 1 = 2, which lights green.
                frame[frame.length - 2] = (byte) (1 << RangeStatus(SimulatedWeightM));
                CallbackM.NotificationReceived(frame);
            }
            // The tick reschedules itself each time, so ticks keep coming every second until
            // Disconnect.
            MainHandlerM.postDelayed(this, SIMULATOR_PERIOD);
        }
    };

    /** 0 below 5 kg, 1 up to 15 kg, 2 above; the LED byte lights blue, green or red for them. */
    private static int RangeStatus(double weight) {
        // At the bounds, 5.0 gives 1, 15.0 gives 1 and 15.01 gives 2.
        return weight < 5 ? 0 : (weight <= 15 ? 1 : 2);
    }

    /**
     * Packs a two-digit decimal into BCD, for example 59 → 5*16 + 9 = 0x59; the callers here pass
     * only 0–99 (dates, times and year % 100).
     */
    private static byte Bcd(int value) {
        return (byte) ((value / 10) * 16 + value % 10);
    }

    /**
     * Sends one 'A' batch of records dated now, split into NOTIFICATION_SIZE-byte notifications.
     */
    private void SendSimulatedBatch() {
        // Each record holds day, month, year, hour, minute and second in BCD, then byte 6 = 2, the
        // weight in hundredths as 3 big-endian bytes, byte 10 left at 0, and the range status in
        // byte 11.
        final int RECORD_LENGTH = 12;
        int records = 3 + RandomM.nextInt(3);
        // The seven trailing bytes are four of checksum and three of unit text; for example, 4
        // records give 4*12 + 7 = 55 bytes.
        int length = records * RECORD_LENGTH + 7;
        byte[] body = new byte[length];
        Calendar now = Calendar.getInstance();
        for (int i = 0; i < records; i++) {
            int at = i * RECORD_LENGTH;
            body[at] = Bcd(now.get(Calendar.DAY_OF_MONTH));
            body[at + 1] = Bcd(now.get(Calendar.MONTH) + 1);
            body[at + 2] = Bcd(now.get(Calendar.YEAR) % 100);
            body[at + 3] = Bcd(now.get(Calendar.HOUR_OF_DAY));
            body[at + 4] = Bcd(now.get(Calendar.MINUTE));
            body[at + 5] = Bcd(now.get(Calendar.SECOND));
            body[at + 6] = 2;
            // 0–2499 hundredths, that is 0.00–24.99 kg, so all three range statuses can occur.
            int weight = RandomM.nextInt(2500);
            body[at + 7] = (byte) (weight >> 16);
            body[at + 8] = (byte) (weight >> 8);
            body[at + 9] = (byte) weight;
            body[at + 11] = (byte) RangeStatus(weight / 100.0);
        }
        // The checksum covers only the record bytes (the first length − 7) and is stored directly
        // after them, ahead of "kg ".
        byte[] checksum = Utils.GetChecksum(body, length - 7, 4);
        System.arraycopy(checksum, 0, body, length - 7, 4);
        System.arraycopy("kg ".getBytes(), 0, body, length - 3, 3);

        // The three-byte header is 'A' followed by the body length, high byte then low; for a
        // 55-byte body the header is 'A', 0, 55 and the message is 58 bytes.
        byte[] message = new byte[length + 3];
        message[0] = 'A';
        message[1] = (byte) (length >> 8);
        message[2] = (byte) length;
        System.arraycopy(body, 0, message, 3, length);
        // A 58-byte message goes out as 20, 20 and 18 bytes; the receiver has to rejoin the pieces
        // using the length in the header.
        for (int from = 0; from < message.length; from += NOTIFICATION_SIZE) {
            byte[] part = new byte[Math.min(NOTIFICATION_SIZE, message.length - from)];
            System.arraycopy(message, from, part, 0, part.length);
            CallbackM.NotificationReceived(part);
        }
    }
}
