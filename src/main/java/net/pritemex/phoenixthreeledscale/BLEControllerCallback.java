/*
 * Callbacks for reporting scan results as a string-keyed device map, disconnects, received
 * notification bytes, error text and progress messages.
 */
package net.pritemex.phoenixthreeledscale;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;

public interface BLEControllerCallback {

	void OnBleScanComplete	(HashMap<String,BluetoothDevice> foundDevices);

	void DeviceIsDisconnected();

	void NotificationReceived(byte[] newData);

	void ErrorsOccured(String errorString);

	void ShowProgressMessage(String messageString);
}
