package net.pritemex.phoenixthreeledscale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScaleControlActivityTest {

    ScaleHarness scale;
    ScaleControlActivity screen;

    @Before
    public void connect() {
        scale = new ScaleHarness();
        scale.scan();
        screen = scale.connect();
    }

    /** Two records (day 15 Mar 24, 10:20:30): 12.34 ok, 0.50 below; XOR checksum; units. */
    static byte[] batchBody() {
        byte[] body = new byte[2 * 12 + 7];
        byte[][] records = {
                {0x15, 0x03, 0x24, 0x10, 0x20, 0x30, 2, 0, 0x04, (byte) 0xD2, 0, 1},
                {0x15, 0x03, 0x24, 0x10, 0x21, 0x00, 2, 0, 0, 50, 0, 0}};
        System.arraycopy(records[0], 0, body, 0, 12);
        System.arraycopy(records[1], 0, body, 12, 12);
        xorChecksum(body, 24);
        System.arraycopy("kg ".getBytes(), 0, body, 28, 3);
        return body;
    }

    /** The scale's checksum: the first count bytes XORed in 4-byte chunks, stored right after them. */
    static void xorChecksum(byte[] body, int count) {
        for (int i = 0; i < count; i++) {
            body[count + i % 4] ^= body[i];
        }
    }

    static byte[] message(char type, byte[] body) {
        byte[] message = new byte[body.length + 3];
        message[0] = (byte) type;
        message[1] = (byte) (body.length >> 8);
        message[2] = (byte) body.length;
        System.arraycopy(body, 0, message, 3, body.length);
        return message;
    }

    File[] dataFiles() {
        return Utils.GetDataFilesFolder(screen).listFiles();
    }

    @Test
    public void weightFrameSetsWeightUnitLedsAndRangeLight() {
        scale.send("!12.34 kg  \u0002#".getBytes());
        assertEquals("12.34", ((TextView) screen.findViewById(R.id.WtDisplay)).getText().toString());
        assertEquals("kg", ((TextView) screen.findViewById(R.id.MuDisplay)).getText().toString());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.TareLED).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ZeroLED).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.BATTLED).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ACLED).getVisibility());
        assertEquals(R.drawable.led_green, shadowOf(screen.findViewById(R.id.led_green).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.led_background, shadowOf(screen.findViewById(R.id.led_blue).getBackground()).getCreatedFromResId());

        // Battery bit: BATT lit, AC dark; a frame without unit and LED byte is just a weight.
        scale.send("!1.5 lb   \u0008#".getBytes());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.BATTLED).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.ACLED).getVisibility());
        scale.send("!7.25#".getBytes());
        assertEquals("7.25", ((TextView) screen.findViewById(R.id.WtDisplay)).getText().toString());
        assertEquals("", ((TextView) screen.findViewById(R.id.MuDisplay)).getText().toString());
    }

    @Test
    public void eachCommandButtonWritesItsByte() {
        String[][] commands = {{"Tare", "1"}, {"Zero", "3"}, {"M+", "2"}, {"Batch Mem", "4"},
                {"Total Mem", "6"}, {"Print", "5"}, {"Save Batch", "7"}};
        for (String[] command : commands) {
            ScaleHarness.click(screen, command[0]);
            assertArrayEquals(command[0], command[1].getBytes(), shadowOf(scale.gatt).getLatestWrittenBytes());
        }
    }

    @Test
    public void batchSplitOverNotificationsIsSavedAndLogged() throws Exception {
        byte[] message = message('A', batchBody());
        scale.send(Arrays.copyOfRange(message, 0, 20));
        scale.send(Arrays.copyOfRange(message, 20, message.length - 1));
        assertEquals(0, dataFiles().length);
        // The last byte may come alone.
        scale.send(Arrays.copyOfRange(message, message.length - 1, message.length));
        assertEquals("Batch data was received and saved.", ScaleHarness.lastDialogMessage());

        File[] files = dataFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("\\d\\d-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d - 0001\\.batch"));
        byte[] saved = Files.readAllBytes(files[0].toPath());
        assertArrayEquals(new byte[]{0, 0, 0, 1}, Arrays.copyOf(saved, 4));
        assertArrayEquals(batchBody(), Arrays.copyOfRange(saved, 4, saved.length));

        String log = new String(Files.readAllBytes(new File(screen.getFilesDir(), "BatchLog.txt").toPath()));
        assertTrue(log.contains("Received length as 31"));
        assertTrue(log.contains("Checksum Matched"));
    }

    @Test
    public void batchWithWrongChecksumIsRefusedAndNothingSaved() {
        byte[] body = batchBody();
        body[25] ^= 1;
        scale.send(message('A', body));
        assertEquals("Failed while trying to receive batch data.", ScaleHarness.lastDialogMessage());
        assertEquals(0, dataFiles().length);

        // The next batch is received afresh.
        scale.send(message('A', batchBody()));
        assertEquals(1, dataFiles().length);
    }

    @Test
    public void batchTotalAndQuantityTotalAreSaved() {
        byte[] total = {0, 2, 0, 0, 0, 0x12, (byte) 0x84, 2, 0, 0, 0, 0, 'k', 'g', ' '};
        xorChecksum(total, 8);
        scale.send(message('B', total));
        assertEquals("Batch data was received and saved.", ScaleHarness.lastDialogMessage());
        scale.send(new byte[]{'C', 0, 7});
        assertEquals("Quantity total was received and saved.", ScaleHarness.lastDialogMessage());

        // The two names may carry different seconds, so compare their endings only.
        String[] endings = Arrays.stream(dataFiles()).map(f -> f.getName().substring(17)).sorted().toArray(String[]::new);
        assertArrayEquals(new String[]{" - 0001.qty", " - 0001.total"}, endings);
    }

    @Test
    public void exitDisconnectsAndStartsAFreshMainActivity() {
        ScaleHarness.click(screen, "Exit");
        assertFalse(shadowOf(scale.gatt).isConnected());
        assertTrue(shadowOf(scale.gatt).isClosed());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }
}
