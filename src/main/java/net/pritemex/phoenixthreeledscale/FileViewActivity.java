/*
 * Shows one data file's text, as Utils.GetFileData renders it in the "Display" format, under a
 * title taken from the "FileName" extra that DataFilesActivity puts in its intent.
 */
package net.pritemex.phoenixthreeledscale;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class FileViewActivity extends AppCompatActivity {

    TextView FileDataM;
    String FileNameM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FileDataM = findViewById(R.id.FileData);

        Bundle extra = getIntent().getExtras();
        FileNameM = extra.getString("FileName");
        setTitle(FileNameM);

        FileDataM.setText("");

        // Turning off wrapping keeps each line whole, so the file's column layout stays intact.
        FileDataM.setHorizontallyScrolling(true);

        LoadFile();
    }

    /*
     * Load File from Data Files
     */
    private void LoadFile(){
        try {
            SpannableStringBuilder data = Utils.GetFileData(this, "Display", FileNameM);
            FileDataM.setText(data);
        }catch (Exception ex)  {
            // A load failure shows its message in place of the text instead of closing the screen.
            FileDataM.setText("Could not load file. Error: " + ex.getMessage());
        }
    }
}
