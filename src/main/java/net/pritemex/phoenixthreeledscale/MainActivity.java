/*
 * Lists the scales found by a scan and connects to the chosen one. OnScanClick checks the
 * Bluetooth permissions, requesting them and resuming from onRequestPermissionsResult when any are
 * missing, and BLEController reports the scan through OnBleScanComplete. Tapping a row, or the
 * simulator button, calls Connect with OpenScaleControl, which starts the scale screen once the
 * link is ready. The controller is created in onCreate with this activity as its callback and is
 * kept in a static field for the next screen.
 */
package net.pritemex.phoenixthreeledscale;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Start screen: scans for scales and lists them by name; picking one connects and opens
 * ScaleControlActivity. The simulated device opens the same screen without a radio.
 */
public class MainActivity extends AppCompatActivity implements BLEControllerCallback {

    /**
     * Request code that onRequestPermissionsResult matches to recognise this request.
     */
    private static final int PERMISSION_BLUETOOTH_SCAN = 2;

    // Shared with ScaleControlActivity, which points its callbacks at itself.
    static BLEController BLEControllerM;

    TextView StatusTextM;
    ListView DeviceListM;
    /**
     * Kept in the same order as the names in the list adapter, so a tapped position indexes the
     * matching device.
     */
    final List<BluetoothDevice> DevicesM = new ArrayList<BluetoothDevice>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        StatusTextM = findViewById(R.id.StatusText);
        DeviceListM = findViewById(R.id.DeviceList);
        DeviceListM.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clears simulated mode so that Connect uses the radio, even if the simulator was
                // used earlier.
                Utils.UsingSimulatedDevice(false);
                BLEControllerM.Connect(DevicesM.get(position), OpenScaleControl);
            }
        });

        // Each onCreate replaces the shared controller, so the scale screen gets the one made by
        // the latest MainActivity.
        BLEControllerM = new BLEController(this, this);
    }

    /**
     * BLEController posts this to the main thread once the link can carry commands, or right away
     * in simulated mode.
     */
    private final Runnable OpenScaleControl = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(MainActivity.this, ScaleControlActivity.class));
        }
    };

    private String[] MissingPermissions() {
        // API 31 and later need the scan and connect permissions; earlier releases need fine
        // location for BLE scans.
        String[] needed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> missing = new ArrayList<String>();
        for (String permission : needed) {
            // Below API 23 permissions are granted at install, so nothing is reported missing and
            // requestPermissions is never reached there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    public void OnScanClick(View view) {
        String[] missing = MissingPermissions();
        if (missing.length > 0) {
            // The scan starts from onRequestPermissionsResult once they are granted.
            requestPermissions(missing, PERMISSION_BLUETOOTH_SCAN);
            return;
        }
        BLEControllerM.StartScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_BLUETOOTH_SCAN) {
            // Rechecks every permission instead of reading grantResults, so the scan starts only
            // when all the needed ones are held.
            if (MissingPermissions().length == 0) {
                BLEControllerM.StartScan();
            } else {
                ErrorsOccured("Scanning for scales needs the Bluetooth permissions.");
            }
        }
    }

    public void OnSimulatedDeviceClick(View view) {
        // Set before Connect, which reads the flag to choose the simulator and so never touches
        // the null device.
        Utils.UsingSimulatedDevice(true);
        BLEControllerM.Connect(null, OpenScaleControl);
    }

    //
    // BLEControllerCallback interface implementation.
    //
    @Override
    public void OnBleScanComplete(HashMap<String, BluetoothDevice> foundDevices) {
        DevicesM.clear();
        // HashMap order is unspecified, so the rows are unsorted; names are built from DevicesM in
        // the same order, which keeps positions aligned.
        DevicesM.addAll(foundDevices.values());
        List<String> names = new ArrayList<String>();
        for (BluetoothDevice device : DevicesM) {
            names.add(device.getName() != null ? device.getName() : device.getAddress());
        }
        DeviceListM.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        StatusTextM.setText(names.isEmpty() ? "No scales found." : "Tap a scale to connect.");
    }

    @Override
    public void DeviceIsDisconnected() {
        StatusTextM.setText("Disconnected.");
    }

    @Override
    public void NotificationReceived(byte[] newData) {
        // Notifications go to ScaleControlActivity once it is open.
    }

    @Override
    public void ErrorsOccured(String errorString) {
        StatusTextM.setText(errorString);
        // The error also goes to the status line, so it stays visible after the dialog is
        // dismissed.
        new AlertDialog.Builder(this).setMessage(errorString).setPositiveButton("OK", null).show();
    }

    @Override
    public void ShowProgressMessage(String messageString) {
        StatusTextM.setText(messageString);
    }
}
