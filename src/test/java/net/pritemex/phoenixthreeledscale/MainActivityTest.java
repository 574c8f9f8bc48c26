/*
 * Robolectric tests of the start screen, run through ScaleHarness and the shadow Bluetooth
 * adapter. They cover a scan listing, connecting with notifications enabled, the two Bluetooth
 * error paths, and a simulated session that ends in a saved batch file.
 */
package net.pritemex.phoenixthreeledscale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void scanListsTheFoundScaleByName() {
        MainActivity main = new ScaleHarness().scan();
        ListView list = main.findViewById(R.id.DeviceList);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Phoenix Scale 0001", list.getAdapter().getItem(0));
    }

    @Test
    public void pickingTheScaleConnectsEnablesNotificationsAndOpensTheScaleScreen() {
        ScaleHarness scale = new ScaleHarness();
        scale.scan();
        ScaleControlActivity screen = scale.connect();
        // The harness's descriptor holds ENABLE_NOTIFICATION_VALUE only if onServicesDiscovered
        // wrote it.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, scale.config.getValue());
        assertEquals("Phoenix Scale 0001", screen.getTitle().toString());
    }

    @Test
    public void scanWithoutBluetoothShowsAnError() {
        // With Bluetooth unsupported the default adapter is null, which gives the first StartScan
        // error.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ScaleHarness.grantPermissions();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ScaleHarness.click(main, "Scan for scales");
        assertEquals("This device does not support Bluetooth.", ScaleHarness.lastDialogMessage());
    }

    @Test
    public void bluetoothOffShowsAnError() {
        // Permissions are granted but the adapter is left disabled, so StartScan stops at the
        // turned-off check.
        ScaleHarness.grantPermissions();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ScaleHarness.click(main, "Scan for scales");
        assertTrue(((TextView) main.findViewById(R.id.StatusText)).getText().toString().contains("turned off"));
    }

    @Test
    public void simulatedDeviceFeedsWeightsAndSavesABatch() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ScaleHarness.click(main, "Use simulated device");
        Intent next = shadowOf(main).getNextStartedActivity();
        ScaleControlActivity screen = Robolectric.buildActivity(ScaleControlActivity.class, next).setup().get();
        // Two seconds of main-looper time run the ticks at 1 s and 2 s, each of which sends a
        // weight formatted with two decimals.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TextView weight = screen.findViewById(R.id.WtDisplay);
        assertTrue(weight.getText().toString().matches("\\d+\\.\\d\\d"));
        assertEquals("kg", ((TextView) screen.findViewById(R.id.MuDisplay)).getText().toString());

        ScaleHarness.click(screen, "Save Batch");
        // The next tick sees the batch flag, sends one batch in 20-byte pieces and resets the
        // flag, which the last assert checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Batch data was received and saved.", ScaleHarness.lastDialogMessage());
        File[] files = Utils.GetDataFilesFolder(screen).listFiles();
        assertEquals(1, files.length);
        // A simulated batch carries Simulator where a scale ID would otherwise be.
        assertTrue(files[0].getName().endsWith(" - Simulator.batch"));
        assertEquals(0, Utils.GetBatchDataFlag());
    }
}
