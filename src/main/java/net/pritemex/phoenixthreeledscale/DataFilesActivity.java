package net.pritemex.phoenixthreeledscale;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DataFilesActivity extends AppCompatActivity {

    /**
     * Search panel; its visibility is what PopulateFileList checks to decide whether to filter by
     * the search text.
     */
    LinearLayout SearchAreaM;
    EditText SearchTextBoxM;
    /**
     * Its adapter is replaced on each PopulateFileList call; the click, selection and delete
     * helpers all cast it to DataFileItemListAdapter.
     */
    ListView TheDataFilesListM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_files);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Allow sharing file:// URIs on newer Android versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try{
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        SearchAreaM = findViewById(R.id.SearchArea);
        // Starts hidden, so the first PopulateFileList lists every file unfiltered.
        SearchAreaM.setVisibility(View.GONE);

        TheDataFilesListM = findViewById(R.id.datafileslist);
        // Forwards a row tap to the adapter's HandleItemClick along with the row view.
        TheDataFilesListM.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((DataFileItemListAdapter)TheDataFilesListM.getAdapter()).HandleItemClick(position, view);
            }
        });

        // Installs the first adapter, which the click handlers and menu actions read from.
        PopulateFileList();

        // A tap on a row opens FileViewActivity with the row's file name under the "FileName"
        // extra, which FileViewActivity reads back.
        TheDataFilesListM.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String FileName = ((DataFileItemListAdapter) TheDataFilesListM.getAdapter()).GetFileNameAt(position);
                Intent fileviewintent = new Intent(getApplicationContext(), FileViewActivity.class);
                Bundle fileviewbundle = new Bundle();
                fileviewbundle.putString("FileName", FileName);
                fileviewintent.putExtras(fileviewbundle);
                startActivity(fileviewintent);
            }
        });

        // Assigned after the first PopulateFileList. That is fine because the panel is hidden at
        // that point, and the text box is read only while the panel is shown.
        SearchTextBoxM = findViewById(R.id.SearchText);
        SearchTextBoxM.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action rebuilds the list; other actions return false
                // so that their default handling still runs.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    PopulateFileList();
                    return true;
                }
                return false;
            }
        });
    }


    /**
     * Once visible, the panel's text filters every later PopulateFileList until HideSearch hides
     * it again.
     */
    private void ShowSearchPanel(){
        SearchAreaM.setVisibility(View.VISIBLE);
        SearchTextBoxM.requestFocus();
        // Deferred by 100 ms so the keyboard is requested after the panel is shown and focused.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(SearchTextBoxM, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);
    }
    public void HideSearch(View view) {
        // Hiding the panel before the rebuild makes PopulateFileList skip filtering and show every
        // file again.
        SearchAreaM.setVisibility(View.GONE);
        PopulateFileList();
    }

    /**
     * Rebuilds using whatever is in the box; the filter applies only because the panel is visible.
     */
    public void SearchFiles(View view) {
        PopulateFileList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on resume picks up files added or removed while the activity was in the
        // background. It also resets any selection, because a new adapter is created.
        PopulateFileList();
    }

    /*
     * Fill the list with data files, filtered by the search keys if searching
     */
    void PopulateFileList() {
        // Any failure inside is caught and ignored, which leaves the previous list and title on
        // screen.
        try {
            List<String> FilesList = new ArrayList<String>();
            // listFiles returns null for a missing or unreadable folder; the sort then throws and
            // the catch below takes over.
            File[] files = Utils.GetDataFilesFolder(this).listFiles();

            // Sort files in reverse DateModified order
            Arrays.sort(files,new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    // Comparing rhs against lhs reverses the order. A file modified at 2000 ms
                    // sorts before one modified at 1000 ms, so the newest comes first.
                    return Long.valueOf(rhs.lastModified()).compareTo(Long.valueOf(lhs.lastModified()));
                }
            });

            for (int i = 0; i < files.length; ++i) {
                boolean SearchResult = true;
                String FileName = files[i].getName();
                // Filtering applies only while the search panel is shown; otherwise SearchResult
                // stays true and every file is listed.
                if (SearchAreaM.getVisibility() == View.VISIBLE){
                    // Get searchkey
                    SearchTextBoxM = findViewById(R.id.SearchText);
                    String SearchKey = SearchTextBoxM.getText().toString();
                    // Commas separate the keys. For example, "abc, 12" gives "abc" and " 12", and
                    // each key is trimmed in the loop.
                    String [] SearchKeys = SearchKey.split(",");

                    // File name must contain every search key
                    for (int j = 0; j < SearchKeys.length; j++) {
                        SearchKey = SearchKeys[j].trim();
                        // The match ignores case. For "Abc-12.txt", the keys "abc, 12" both match
                        // and the file is kept, while "abc, 34" fails on the second key and breaks
                        // out. An empty key, as from an empty box, is contained in every name and
                        // so matches.
                        if (FileName.toLowerCase().contains(SearchKey.toLowerCase())) {
                            SearchResult = true;
                        }else{
                            SearchResult = false;
                            break;
                        }
                    }
                }

                if(SearchResult) {
                    FilesList.add(FileName);
                }
            }

            // Show number of files in title
            setTitle("Data Files (" + Integer.toString(FilesList.size()) + ")");

            // Populate Listview of files
            DataFileItemListAdapter dataFileItemListAdapter = new DataFileItemListAdapter(this, FilesList);
            // Multiple-choice mode lets several rows be checked at once for the delete and share
            // actions.
            TheDataFilesListM.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            // A new adapter on every call drops earlier selections, so a search or a delete clears
            // whatever was selected.
            TheDataFilesListM.setAdapter(dataFileItemListAdapter);

            // Hide the keyboard
            View view = this.getCurrentFocus();
            // getCurrentFocus is null when no view has focus, and then there is no keyboard window
            // to hide.
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }catch(Exception ex){
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.data_files_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        switch (item.getItemId()) {
            // Each handled item returns true; ids not listed here fall through to the superclass.
            case R.id.files_action_pdf_selected:
                try {
                    ShareFileAsPDFAttachment();
                } catch (DocumentException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            case R.id.files_action_csv_selected:
                ShareFileAsCSVAttachment();
                return true;
            case R.id.files_action_share_selected:
                ShareSelectedFiles();
                return true;
            case R.id.files_action_select_all:
                SetSelectionForAllFiles(true);
                return true;
            case R.id.files_action_unselect_all:
                SetSelectionForAllFiles(false);
                return true;
            case R.id.files_action_delete_select:
                DeleteSelected();
                return true;
            case R.id.files_action_search:
                ShowSearchPanel();
                return true;
            case android.R.id.home: //this is for back arrow click
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Used by all actions for empty selections and I/O errors; OK only closes the dialog.
     */
    private void ShowErrorMessage(String Message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks for confirmation first. Deletion runs from the Yes button, which reads the selection
     * again at that moment.
     */
    private void DeleteSelected(){
        //Check if there are selected entries
        if (GetSelectedFiles().size()==0){
            ShowErrorMessage("Please select at least one file.");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to delete selected files?");
        builder.setCancelable(true);
        builder.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        // The dialog closes first, then the files are deleted and the list is
                        // rebuilt.
                        DeleteSelectedFilesAFterConfirmation();
                    }
                });
        builder.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Deletes each selected name from the data folder, then rebuilds so the removed rows disappear
     * and the selection resets.
     */
    void DeleteSelectedFilesAFterConfirmation() {
        try {
            ArrayList<String> FileNames = GetSelectedFiles();
            for (int i = 0; i < FileNames.size(); i++) {
                String FileName = FileNames.get(i);
                DeleteSingleFile(FileName);
            }
            PopulateFileList();
        }catch(Exception ex){
        }
    }

    private void DeleteSingleFile(String ThisFileName){
        File filetodelete = new File(Utils.GetDataFilesFolder(this), ThisFileName);
        // A file that delete cannot remove simply appears again in the refreshed list.
        filetodelete.delete();
    }

    private void SetSelectionForAllFiles(boolean Selection){
        ((DataFileItemListAdapter)TheDataFilesListM.getAdapter()).SetSelectionForAllFiles(TheDataFilesListM, Selection);
    }

    private ArrayList<Integer> GetSelectedPostionsFromList(){
        return ((DataFileItemListAdapter)TheDataFilesListM.getAdapter()).GetSelectedPosition();
    }

    private ArrayList<String> GetSelectedFiles(){
        // Positions come from the adapter in the order it reports them, and names are collected in
        // that same order.
        ArrayList<Integer> selecttedItems = GetSelectedPostionsFromList();
        ArrayList<String> lstSelectedFiles = new ArrayList<String>();

        for (int i=0; i<selecttedItems.size(); i++){
            // Get the file names
            int fileno = selecttedItems.get(i);
            // Looks up the row's entry in the adapter and uses its string form as the file name
            // inside the data folder.
            String FileName = TheDataFilesListM.getAdapter().getItem(fileno).toString();
            lstSelectedFiles.add(FileName);
        }

        return lstSelectedFiles;
    }

    private void ShareSelectedFiles(){
        ArrayList<String> FileNames = GetSelectedFiles();

        // Check if at least one file is selected
        if (FileNames.size() == 0) {
            ShowErrorMessage("Please select at least one file.");
            return;
        }

        // Uses the "Display" format, the same one FileViewActivity shows. The files' texts are
        // appended in selection order with no separator added between them.
        String TextToShare = GetTextFromSelectedFiles(FileNames, "Display");
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, TextToShare);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    private String GetTextFromSelectedFiles(ArrayList<String> FileNames, String FormatType){
        StringBuilder sbTextToShare = new StringBuilder();
        // StringBuilder keeps only the characters of each SpannableStringBuilder, so any styling
        // spans are dropped.
        for (int j=0; j<FileNames.size(); j++){
            sbTextToShare.append(GetTextFromFile(FileNames.get(j), FormatType));
        }
        return sbTextToShare.toString();
    }

    private SpannableStringBuilder GetTextFromFile(String FileName, String FormatType){
        // FormatType selects the rendering in Utils.GetFileData; this class passes "Display" for
        // text and PDF sharing and "CSV" for the CSV export.
        SpannableStringBuilder data = Utils.GetFileData(this, FormatType, FileName);
        return data;
    }

    private void ClearAttachments(){
        File[] filesToDelete = Utils.GetAttachmentFilesFolder(this).listFiles();
        // listFiles must return an array here, so the attachments folder has to exist; files in it
        // are deleted one by one before each CSV or PDF export.
        for (int i=0; i< filesToDelete.length; i++){
            File fileItem = filesToDelete[i];
            fileItem.delete();
        }
    }


    /*
     * Writes the selected files as a CSV file and shares it as attachment.
     */
    private void ShareFileAsCSVAttachment() {
        // First clear the attachment files folder.
        ClearAttachments();

        // Get the selected Files
        ArrayList<String> FileNames = GetSelectedFiles();

        // Check if at least one file is selected
        if (FileNames.size() == 0) {
            ShowErrorMessage("Please select at least one file.");
            return;
        }

        // Get the text from file
        String TextOfFile = GetTextFromSelectedFiles(FileNames, "CSV");

        // Turn CSV String into CSV File
        String FileName = "";
        try {
            // The name depends only on the current time, not on the text passed in.
            FileName = CreateCSVFileName(TextOfFile);
        }catch(Exception e){
            ShowErrorMessage(e.getMessage());
            return;
        }

        // Write directly to the attachment
        String exportFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ThreeLEDDataPDF";
        // The CSV and PDF exports both write to this folder under the external storage root, not
        // to the attachments folder cleared above.
        File direct = new File(exportFolder);

        // If folder does not exist
        if (!direct.exists()) {
            // mkdirs also creates missing parent folders; if it fails, opening the file stream
            // below throws and the error is shown.
            direct.mkdirs();
        }
        File csvfile = new File(direct, FileName);
        csvfile.setReadable(true, false);
        try {
            // An existing file with the same name is truncated and rewritten by the stream opened
            // next.
            if (!csvfile.exists())
                csvfile.createNewFile();
            FileOutputStream fOut = new FileOutputStream(csvfile);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byte[] inp_buf = TextOfFile.getBytes();
            fOut.write(inp_buf, 0, inp_buf.length);
            fOut.close();
        } catch (Exception e) {
            ShowErrorMessage(e.getMessage());
            return;
        }

        // Share the file
        Uri csvFileUri = Uri.fromFile(csvfile);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Data from Phoenix Weighing Scale");
        sendIntent.setType("text/csv");
        sendIntent.putExtra(Intent.EXTRA_STREAM, csvFileUri);

        // createChooser makes the user pick the receiving app each time.
        startActivity(Intent.createChooser(sendIntent, getText(R.string.Phoenix_Share)));
    }

    /*
 * This creates the PDF and passes the PDF as attachment to Intent
 */
    private void ShareFileAsPDFAttachment() throws DocumentException, FileNotFoundException {

        try {

            //First check Write permission to storage
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSION_WRITE_EXTERNAL_STORAGE);
                }
            }

            // First clear the attachment files folder.
            ClearAttachments();

            // Get the selected Files
            ArrayList<String> FileNames = GetSelectedFiles();

            // Check if at least one file is selected
            if (FileNames.size() == 0) {
                ShowErrorMessage("Please select at least one file.");
                return;
            }


            // A three-line banner with CRLF line endings is placed before the file text, in the
            // PDF only.
            String line = "-------------------------------------------------------" + "\r\n";
            line += "Data Received From Phoenix Weighing Scale" + "\r\n";
            line += "-------------------------------------------------------" + "\r\n";
            String MessageBody = line;
            MessageBody += GetTextFromSelectedFiles(FileNames, "Display");


            // Turn String into PDF File
            String FileName = "";
            try {
                // Unlike the CSV name, the date part here is day-first (dd-MM-yyyy_HH-mm-ss).
                FileName = CreatePdfFileName(MessageBody);
            } catch (Exception e) {
                ShowErrorMessage(e.getMessage());
                return;
            }

            // Write directly to the attachment
            String exportFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ThreeLEDDataPDF";
            File direct = new File(exportFolder);

            // If folder does not exist
            if (!direct.exists()) {
                direct.mkdirs();
            }
            File pdfFile = new File(direct, FileName);
            pdfFile.setReadable(true, false);
            // Opened before the Document is created so that iText writes straight into the export
            // file.
            FileOutputStream out = new FileOutputStream(pdfFile);

            // Add PDF text
            Document document = new Document();
            // The writer is bound to the stream before open(); document.close() then finishes the
            // PDF and, by iText's default, also closes the stream.
            PdfWriter writer = PdfWriter.getInstance(document, out);

            document.open();

            try {
                // The device's monospaced system font keeps the Display text's columns aligned,
                // and IDENTITY_H with embedding allows any glyph the font has. If loading the font
                // fails, the catch writes the text in iText's default font with the error message
                // placed in front.
                BaseFont bf = BaseFont.createFont("/system/fonts/DroidSansMono.ttf", BaseFont.IDENTITY_H, true);
                Font monopacedfont = new Font(bf, 14f);
                document.add(new Paragraph(MessageBody, monopacedfont));
            } catch (Exception e) {
                String sError = "Font error :" + e.getMessage() + "\r\n";
                document.add(new Paragraph(sError + MessageBody));
            }

            document.close();

            // Share the file
            Uri pdfFileUri = Uri.fromFile(pdfFile);

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Data from Phoenix Weighing Scale");
            sendIntent.setType("application/pdf");
            sendIntent.putExtra(Intent.EXTRA_STREAM, pdfFileUri);

            startActivity(Intent.createChooser(sendIntent, getText(R.string.Phoenix_Share)));


        } catch (Exception ex) {
            // Every failure in the export, including the stream and iText errors the method
            // declares, ends here and is shown in a dialog.
            ex.printStackTrace();
            ShowErrorMessage(ex.getMessage());
        }
    }

    private String CreateCSVFileName(String CSVText){
        Date datetime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String sDateTime = formatter.format(datetime);

        BluetoothAdapter.getDefaultAdapter();

        // The regex turns each space in the fixed prefix into an underscore, and the timestamp
        // suffix looks like …-yyyy-MM-dd_14-05-09.csv. Names are unique only to the second, so two
        // exports within the same second write to the same file.
        String FileName = "Phoenix Three LED".replaceAll("[^a-zA-Z0-9-_]", "_") + "-" + sDateTime + ".csv";
        return FileName;
    }

    /**
     * Request code sent with the storage permission request.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 1;
    private String CreatePdfFileName(String pdfText) throws FileNotFoundException, DocumentException {

        Date datetime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss");
        String sDateTime = formatter.format(datetime);

        BluetoothAdapter.getDefaultAdapter();

        String FileName = "Phoenix Three LED".replaceAll("[^a-zA-Z0-9-_]", "_") + "-" + sDateTime + ".pdf";
        return FileName;
    }
}
