/*
 * Robolectric tests of the data files screen, each starting from the same three files that
 * saveFiles writes through Utils: a batch file, a quantity file with ID 0002, and a file whose
 * name carries no date or ID. open() builds the screen directly, while the first test reaches it
 * through the scale screen's Files button. The helpers read rows by rebuilding them from the
 * adapter and select files by clicking row checkboxes. The tests cover listing order and row text,
 * search, selection, opening a file, sharing, CSV and PDF export to external storage, deletion and
 * the no-selection message.
 */
package net.pritemex.phoenixthreeledscale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataFilesActivityTest {

    /**
     * Names follow the form yy-MM-dd HH-mm-ss - scale ID, so this one reads as date 24-03-15, time
     * 10-20-30 and ID 0001.
     */
    static final String BATCH = "24-03-15 10-20-30 - 0001.batch";
    static final String QTY = "24-03-16 08-00-00 - 0002.qty";
    /**
     * Too short to hold a date or a scale ID.
     */
    static final String SHORT = "note.qty";

    DataFilesActivity files;
    ListView list;

    /** Saves three data files the way the app does, oldest last. */
    @Before
    public void saveFiles() {
        Context context = RuntimeEnvironment.getApplication();
        // The two-record body from ScaleControlActivityTest; its first record is 12.34 kg and in
        // range.
        byte[] batch = ScaleControlActivityTest.batchBody();
        Utils.SaveBatchDataToFile(context, BATCH, batch, batch.length, false);
        // The bytes {0, 7} hold a quantity of 7, which the share and CSV tests look for.
        Utils.SaveQtyTotalToFile(context, QTY, new byte[]{0, 7}, 2);
        Utils.SaveQtyTotalToFile(context, SHORT, new byte[]{0, 1}, 2);
        String[] names = {SHORT, QTY, BATCH};
        for (int i = 0; i < names.length; i++) {
            // SHORT gets the base time, QTY one minute later and BATCH two minutes later, so
            // newest first is BATCH, QTY, SHORT.
            new File(Utils.GetDataFilesFolder(context), names[i]).setLastModified(1_700_000_000_000L + i * 60_000L);
        }
    }

    void open() {
        // Storage permission is granted before the screen is built and set up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        files = Robolectric.buildActivity(DataFilesActivity.class).setup().get();
        list = files.findViewById(R.id.datafileslist);
    }

    List<String> listed() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add((String) list.getAdapter().getItem(i));
        }
        return names;
    }

    View row(int position) {
        // Builds a fresh row from the adapter with no recycled view, so its text and checkbox
        // reflect the adapter's current state.
        return list.getAdapter().getView(position, null, list);
    }

    String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    void select(int position) {
        // Clicking the checkbox is what records the selection in the adapter, as the checkbox test
        // shows through GetSelectedPosition.
        row(position).findViewById(R.id.cbFileSelect).performClick();
    }

    void menu(int id) {
        shadowOf(files).clickMenuItem(id);
        // Every menu action is followed by ScaleHarness.idle() before anything is asserted.
        ScaleHarness.idle();
    }

    /**
     * Goes through scan, connect and the Files button, then builds the activity that was started
     * next, so the intent tested is the one the scale screen sends.
     */
    @Test
    public void filesButtonListsFilesNewestFirstWithScaleIdAndDate() {
        ScaleHarness scale = new ScaleHarness();
        scale.scan();
        ScaleControlActivity screen = scale.connect();
        ScaleHarness.click(screen, "Files");
        files = Robolectric.buildActivity(DataFilesActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        list = files.findViewById(R.id.datafileslist);

        assertEquals("Data Files (3)", files.getTitle().toString());
        assertEquals(List.of(BATCH, QTY, SHORT), listed());
        assertEquals("0001", rowText(0, R.id.ScaleSPN));
        // The row date comes from the name: 24-03-15 10-20-30 reads as 15 Mar 2024 10:20 AM, with
        // the seconds dropped.
        assertEquals("15 Mar 2024 10:20 AM", rowText(0, R.id.TransferDate));
        // A name too short for a date and an ID shows neither.
        assertEquals("", rowText(2, R.id.ScaleSPN));
        assertEquals("", rowText(2, R.id.TransferDate));
    }

    @Test
    public void searchFiltersByEveryCommaSeparatedKeyAndHideShowsAll() {
        open();
        menu(R.id.files_action_search);
        assertEquals(View.VISIBLE, files.findViewById(R.id.SearchArea).getVisibility());
        EditText search = files.findViewById(R.id.SearchText);

        // Keys are trimmed and matched without regard to case, and every key must match: only the
        // batch file fits both 0001 and BATCH.
        search.setText(" 0001 , BATCH");
        ScaleHarness.click(files, "Search");
        assertEquals(List.of(BATCH), listed());
        assertEquals("Data Files (1)", files.getTitle().toString());

        search.setText("qty");
        // The keyboard's search action filters just as the button does; qty matches both .qty
        // names.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(List.of(QTY, SHORT), listed());

        // No file matches both 0001 and qty, so the list comes out empty.
        search.setText("0001,qty");
        ScaleHarness.click(files, "Search");
        assertEquals(List.of(), listed());

        // Hide closes the search area and restores the full list.
        ScaleHarness.click(files, "Hide");
        assertEquals(View.GONE, files.findViewById(R.id.SearchArea).getVisibility());
        assertEquals(3, listed().size());
    }

    @Test
    public void rowCheckboxAndSelectAllAndUnselectAll() {
        open();
        DataFileItemListAdapter adapter = (DataFileItemListAdapter) list.getAdapter();
        CheckBox box = row(1).findViewById(R.id.cbFileSelect);
        // A focusable checkbox would take item clicks away from the ListView rows.
        assertFalse(box.isFocusable());
        box.performClick();
        assertEquals(List.of(1), adapter.GetSelectedPosition());
        menu(R.id.files_action_select_all);
        // Select all marks every position, and a rebuilt row shows its box checked.
        assertEquals(List.of(0, 1, 2), adapter.GetSelectedPosition());
        assertTrue(((CheckBox) row(0).findViewById(R.id.cbFileSelect)).isChecked());
        menu(R.id.files_action_unselect_all);
        assertEquals(List.of(), adapter.GetSelectedPosition());
    }

    @Test
    public void tappingARowOpensTheFileInDisplayFormat() {
        open();
        // Row 0 is the batch file; the intent the tap starts is built into a FileViewActivity.
        list.performItemClick(row(0), 0, 0);
        Intent intent = shadowOf(files).getNextStartedActivity();
        FileViewActivity view = Robolectric.buildActivity(FileViewActivity.class, intent).setup().get();
        assertEquals(BATCH, view.getTitle().toString());
        String text = ((TextView) view.findViewById(R.id.FileData)).getText().toString();
        assertTrue(text.contains("Phoenix Batch Data"));
        // From the first record: weight bytes 0, 0x04, 0xD2 make 1234 hundredths, 12.34 kg, and
        // status 1 shows as Ok Range.
        assertTrue(text.contains("1)     12.34 kg   . Ok Range"));
    }

    @Test
    public void shareSendsTheDisplayTextOfTheSelectedFiles() {
        open();
        // Row 1 is the quantity file, saved with ID 0002 and a quantity of 7.
        select(1);
        menu(R.id.files_action_share_selected);
        Intent sent = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Phoenix Scale: 0002\r\n"));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Number of Weighments :   7"));
    }

    /** The chooser's file, which must lie in external storage's ThreeLEDDataPDF folder. */
    File exported(String type) {
        // Exports go through a chooser that wraps the send intent; the file is found from the path
        // of the EXTRA_STREAM uri.
        Intent chooser = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, sent.getType());
        File file = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "ThreeLEDDataPDF"), file.getParentFile());
        return file;
    }

    @Test
    public void csvExportWritesAndOffersTheCsvText() throws Exception {
        open();
        // Selects both the batch file and the quantity file, so both formats appear in one CSV.
        select(0);
        select(1);
        menu(R.id.files_action_csv_selected);
        File csv = exported("text/csv");
        // The name carries the export time in the form yyyy-MM-dd_HH-mm-ss.
        assertTrue(csv.getName().matches("Phoenix_Three_LED-\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.csv"));
        String text = new String(Files.readAllBytes(csv.toPath()));
        // The batch record line holds the index, the weight, the status and the record's BCD date,
        // 15/03/2024 10:20:30.
        assertTrue(text.contains("    1,     12.34 kg,  . Ok Range      ,15/03/2024 10:20:30\r\n"));
        // The quantity line holds the date taken from the file name, the quantity 7 and the scale
        // ID 0002.
        assertTrue(text.contains("2024/03/16 08:00:00,   7,0002\r\n"));
    }

    @Test
    public void csvExportThatCannotWriteSaysSoAndSharesNothing() throws Exception {
        open();
        select(0);
        // A plain file stands where the export folder should be.
        new File(Environment.getExternalStorageDirectory(), "ThreeLEDDataPDF").createNewFile();
        menu(R.id.files_action_csv_selected);
        // The export fails before the chooser, so no activity is started and a dialog reports the
        // failure.
        assertEquals(null, shadowOf(files).getNextStartedActivity());
        assertNotNull(ScaleHarness.lastDialogMessage());
    }

    @Test
    public void pdfExportWritesTheDisplayTextInTheMonospacedFont() throws Exception {
        open();
        select(0);
        menu(R.id.files_action_pdf_selected);
        File pdf = exported("application/pdf");
        assertTrue(pdf.getName().endsWith(".pdf"));
        PdfReader reader = new PdfReader(pdf.getPath());
        String text = PdfTextExtractor.getTextFromPage(reader, 1);
        // Reads page one; the display text opens with a dashed rule and still contains the weight
        // text.
        assertTrue(text.startsWith("-----"));
        assertTrue(text.contains("Data Received From Phoenix Weighing Scale"));
        assertTrue(text.contains("12.34 kg"));
        // ISO-8859-1 maps each byte to one char, so the embedded font name can be searched for in
        // the raw file; the '+' before the name is the PDF subset-font tag.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").contains("+DejaVuSansMono"));
    }

    @Test
    public void deleteAsksThenRemovesTheSelectedFiles() {
        open();
        // Selects the batch file and the short-named file, so only QTY should remain.
        select(0);
        select(2);
        menu(R.id.files_action_delete_select);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to delete selected files?", shadowOf(dialog).getMessage());
        // Confirming runs the delete; idle lets its posted work finish before the list and the
        // folder are checked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ScaleHarness.idle();
        assertEquals(List.of(QTY), listed());
        assertEquals("Data Files (1)", files.getTitle().toString());
        assertEquals(1, Utils.GetDataFilesFolder(files).listFiles().length);
    }

    @Test
    public void actionsWithNothingSelectedAskForASelection() {
        open();
        int[] actions = {R.id.files_action_share_selected, R.id.files_action_csv_selected,
                R.id.files_action_pdf_selected, R.id.files_action_delete_select};
        for (int action : actions) {
            // Reset for each action, so lastDialogMessage comes from this click.
            ShadowAlertDialog.reset();
            menu(action);
            assertEquals("Please select at least one file.", ScaleHarness.lastDialogMessage());
            assertEquals(null, shadowOf(files).getNextStartedActivity());
        }
        // None of the four actions removed a file.
        assertEquals(3, Utils.GetDataFilesFolder(files).listFiles().length);
    }
}
