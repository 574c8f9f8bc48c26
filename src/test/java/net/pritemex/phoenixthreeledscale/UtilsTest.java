/*
 * Saves scale payloads through Utils under file names that hold a date, a time and a scale id
 * before the file type. Each file is then read back as Display text and as CSV text, and the tests
 * check both. The tests cover batch records with their range labels and totals, batch totals,
 * quantity totals, names lacking an id or a date, an unknown type and a file that was never saved.
 */
package net.pritemex.phoenixthreeledscale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The Display and CSV texts that the file viewer, Share, CSV and PDF are made of. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns the Display text at index 0 and the CSV text at index 1.
     */
    String[] texts(String name) {
        return new String[]{Utils.GetFileData(context, "Display", name).toString(),
                Utils.GetFileData(context, "CSV", name).toString()};
    }

    @Test
    public void batchListsEachRecordWithItsRangeAndTheRangeTotals() {
        // Records: 12.34 ok, 0.50 below, then 25.6 above with one decimal; the totals take the last record's.
        byte[] body = new byte[3 * 12 + 7];
        System.arraycopy(ScaleControlActivityTest.batchBody(), 0, body, 0, 24);
        // The first six bytes are BCD day, month, year, hour, minute and second: 0x15 0x03 0x24
        // 0x14 0x21 0x00 gives 15/03/2024 14:21:00.
        System.arraycopy(new byte[]{0x15, 0x03, 0x24, 0x14, 0x21, 0x00, 1, 0, 1, 0, 0, 2}, 0, body, 24, 12);
        System.arraycopy("kg ".getBytes(), 0, body, 40, 3);
        // The name gives yy-MM-dd and HH-mm-ss, and after " - " the scale id 0001.
        String name = "24-03-15 10-20-30 - 0001.batch";
        Utils.SaveBatchDataToFile(context, name, body, body.length, false);
        String[] text = texts(name);

        assertTrue(text[0].contains("Received on: 15/Mar/2024 10:20:30 AM\r\nPhoenix Scale: 0001\r\n"));
        assertTrue(text[0].contains("    1)     12.34 kg   . Ok Range        15/03/2024 10:20:30 AM\r\n"
                + "    2)      0.50 kg   . Below Range     15/03/2024 10:21:00 AM\r\n"
                + "    3)      25.6 kg   . Above Range     15/03/2024 02:21:00 PM\r\n"));
        // The range lines end in a bare \n, while the other lines end in \r\n. Each total uses one
        // decimal place, so 12.34 shows as 12.3.
        assertTrue(text[0].contains(". Below Range: (1)        0.5 kg\n. Ok Range: (1)          12.3 kg\n"
                + ". Above Range: (1)       25.6 kg\n"));
        // 12.34 + 0.50 + 25.6 = 38.44, shown with one decimal place as 38.4.
        assertTrue(text[0].contains("Total:        38.4 kg\r\n"));

        assertTrue(text[1].contains(" Sr No,Weight,Status,Date & Time\r\n"));
        // CSV shows 24-hour time (14:21:00) where Display shows 02:21:00 PM.
        assertTrue(text[1].contains("    3,      25.6 kg,  . Above Range   ,15/03/2024 14:21:00\r\n"));
        assertTrue(text[1].contains(".,Ok Range: (1)   ,      12.3 kg\n"));
        assertTrue(text[1].contains(". , Total: ,      38.4 kg\r\n"));
    }

    @Test
    public void batchTotalShowsCountAndBcdTotalAtItsDecimalPosition() {
        // The count is bytes 0 and 1, which give 2. The BCD bytes 0x12 0x84 give 1284, and with
        // two decimals that is 12.84. The unit "kg " fills bytes 12 to 14.
        byte[] total = {0, 2, 0, 0, 0, 0x12, (byte) 0x84, 2, 0, 0, 0, 0, 'k', 'g', ' '};
        String name = "24-03-15 10-20-31 - 0001.total";
        Utils.SaveBatchDataToFile(context, name, total, total.length, true);
        String[] text = texts(name);
        assertTrue(text[0].contains("Date :15/Mar/2024 10:20:31 AM\r\nPhoenix Scale: 0001\r\n"));
        assertTrue(text[0].contains("Number of Weighments :   2\r\nTotal Weight :     12.84 kg\r\n"));
        // The CSV row is date and time, count, total, unit and scale id.
        assertEquals("2024/03/15 10:20:31,   2,     12.84,kg,0001\r\n", text[1]);
    }

    @Test
    public void quantityTotalShowsTheCount() {
        String name = "24-03-16 08-00-00 - 0002.qty";
        // The two bytes are read high byte first: 1 * 256 + 2 = 258.
        Utils.SaveQtyTotalToFile(context, name, new byte[]{1, 2}, 2);
        String[] text = texts(name);
        // Display drops the leading zero of the hour, while CSV keeps 08.
        assertTrue(text[0].contains("Date :16/Mar/2024 8:00:00 AM\r\nPhoenix Scale: 0002\r\n"));
        assertTrue(text[0].contains("Number of Weighments : 258\r\n"));
        assertEquals("2024/03/16 08:00:00, 258,0002\r\n", text[1]);
    }

    @Test
    public void namesTooShortForAnIdOrADateLeaveThemOut() {
        Utils.SaveQtyTotalToFile(context, "24-03-16 08-00-00.qty", new byte[]{0, 3}, 2);
        // With no " - id" in the name, the id field is left empty after the trailing comma.
        assertEquals("2024/03/16 08:00:00,   3,\r\n", texts("24-03-16 08-00-00.qty")[1]);
        // Without a date in the name the file is dated now.
        SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
        // The date is taken before and after the save, so the check also holds if midnight passes
        // in between.
        String before = day.format(new Date());
        Utils.SaveQtyTotalToFile(context, "note.qty", new byte[]{0, 3}, 2);
        String[] note = texts("note.qty");
        String after = day.format(new Date());
        assertTrue(note[1].startsWith(before) || note[1].startsWith(after));
        assertTrue(note[0].contains("Phoenix Scale: \r\n"));
    }

    @Test
    public void unknownTypeAndMissingFileAreReported() {
        // Saving with type 9 and a .xyz name gives a file whose Display text is the unknown-type
        // message.
        Utils.SaveDataToFile(9, context, "24-03-16 08-00-00 - 0002.xyz", new byte[]{0, 3}, 2, false);
        assertEquals("Unknown file type", texts("24-03-16 08-00-00 - 0002.xyz")[0]);
        // A name that was never saved reads back as an error text, not an exception.
        assertTrue(texts("gone.batch")[0].startsWith("Could not load file. Error: "));
    }
}
