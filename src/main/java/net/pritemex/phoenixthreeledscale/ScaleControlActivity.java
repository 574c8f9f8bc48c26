/*
 * Shows live readings from a Bluetooth LE scale and sends it single-character commands. The shared
 * controller held by MainActivity hands each notification to NotificationReceived, which posts it
 * to mHandler so that ProcessNotification runs on the activity's thread. ProcessNotification does
 * one of three things with a packet. It parses a '!'...'#' reading into the weight, unit text and
 * indicator views. It collects an 'A' or 'B' batch across several packets and saves it once
 * complete. Or it saves a 'C' quantity total. The batch fields carry state between notifications,
 * so while a batch is open every packet is appended to it, and no other command is recognised
 * until SaveLastBatch resets that state.
 */
package net.pritemex.phoenixthreeledscale;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ScaleControlActivity extends AppCompatActivity implements BLEControllerCallback {

    /**
     * Message codes for mHandler. Only MSG_NOTIFICATION carries data, as a byte array in obj;
     * MSG_PROGRESS is accepted and ignored.
     */
    private static final int MSG_NOTIFICATION = 101;
    private static final int MSG_PROGRESS = 201;
    /**
     * Full name reported by the controller. It sets the title, and its last space-separated word
     * goes into every saved file name, so it must be set before any save.
     */
    String ConnectedDeviceNameM;

    private TextView WeightDisplayM;
    private TextView MuDisplayM;
    Button led_blue;
    Button led_green;
    Button led_red;

    /**
     * The handler is created along with the activity, on that thread's looper. Messages posted
     * from NotificationReceived are therefore processed one at a time, in arrival order, on that
     * thread, which is where the views and the batch fields are touched.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_NOTIFICATION:
                    byte[] message = (byte[]) msg.obj;
                    ProcessNotification(message);
                    break;

                case MSG_PROGRESS:
                    break;
            }
        }
    };

    View TareLEDM;
    View ZeroLEDM;
    View MRLEDM;
    View BattLEDM;
    View ACLEDM;

    TextView TareTextM;
    TextView ZeroTextM;
    TextView MRTextM;
    TextView BattTextM;
    TextView ACTextM;

    /**
     * Batch receive state shared across notifications. An 'A' or 'B' header sets it, continuation
     * packets advance it, and SaveLastBatch clears it. BatchLengthM is the byte count announced in
     * the header, and CurrentBatchLengthM is how many bytes BatchBufferM holds so far.
     * ReceiveingBatchDataTotalM records that the header was 'B'.
     */
    boolean ReceiveingBatchDataM = false;
    boolean ReceiveingBatchDataTotalM = false;
    int BatchLengthM = 0;
    int CurrentBatchLengthM = 0;
    List<Byte> BatchBufferM = new ArrayList<Byte>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scale_control);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WeightDisplayM = findViewById(R.id.WtDisplay);
        MuDisplayM = findViewById(R.id.MuDisplay);

        TareLEDM = findViewById(R.id.TareLED);
        ZeroLEDM = findViewById(R.id.ZeroLED);
        MRLEDM = findViewById(R.id.MRLED);
        BattLEDM = findViewById(R.id.BATTLED);
        ACLEDM = findViewById(R.id.ACLED);

        TareTextM = findViewById(R.id.TareText);
        ZeroTextM = findViewById(R.id.ZeroText);
        MRTextM = findViewById(R.id.MRText);
        BattTextM = findViewById(R.id.BATTText);
        ACTextM = findViewById(R.id.ACText);
        led_blue=findViewById(R.id.led_blue);
        led_green=findViewById(R.id.led_green);
        led_red=findViewById(R.id.led_red);

        // The controller is reached through a static field of MainActivity, which must already
        // hold it here. Registering this activity as the callback routes all further notifications
        // to it.
        BLEController scale = MainActivity.BLEControllerM;
        scale.SetCallBack(this);
        ConnectedDeviceNameM = scale.getConnectedDeviceName();
        setTitle(ConnectedDeviceNameM);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    //
    // BLEControllerCallback interface implementation.
    //
    @Override
    public void DeviceIsDisconnected() {
    }

    @Override
    public void OnBleScanComplete(HashMap<String, BluetoothDevice> devices) {
        // Nothing to do here.
    }

    @Override
    public void NotificationReceived(byte[] message) {
        // Only posts the raw bytes. All parsing happens later in ProcessNotification via mHandler.
        mHandler.sendMessage(Message.obtain(null, MSG_NOTIFICATION, message));
    }

    @Override
    public void ErrorsOccured(String errors) {
    }

    @Override
    public void ShowProgressMessage(String message) {
    }


    //
    // End of BLEControllerCallback interface implementation.
    //



    //
    //
    //    Private helper methods to parse the commands received
    //    from the scale and show them to the user.
    //

    boolean SaveLastBatch(boolean isTotal) {
        // Copies the collected bytes into an array, validates the checksum and writes the file. It
        // returns false only on a checksum mismatch. The finally block clears the batch state on
        // every exit, including that one or an exception, so the next notification is parsed as a
        // fresh command.
        try {
            int len = BatchBufferM.size();
            byte[] dataArray = new byte[len];

            // Copy bytes from BatchBufferM to dataArray.
            for (int i = 0; i < len; i++) {
                dataArray[i] = BatchBufferM.get(i);
            }

            StringBuilder sReason = new StringBuilder();
            // The check is given the header's announced length rather than the buffer size.
            // sReason is logged whether the check passes or fails.
            if (!Utils.ValidateCheckSum(dataArray, BatchLengthM - 7, 4, sReason)) {
                //
                // Received checksum is not same as the one calculated for the
                // data that we received. There is some mismatch in data.
                // Dump the log of this batch so that we can troubleshoot later.
                //
                Utils.WriteLog(ScaleControlActivity.this, sReason.toString());
                return false;
            }
            else {
                Utils.WriteLog(ScaleControlActivity.this, sReason.toString());
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH-mm-ss");
            Date currDate = new Date();
            String sDate = sdf.format(currDate);
            // Only the last word of the device name is kept; with no space, lastIndexOf returns -1
            // and the whole name is used. For example, "Scale AB12" gives "<yy-MM-dd HH-mm-ss> -
            // AB12.batch", or ".total" after a 'B' header.
            String sCurrentDeviceName = ConnectedDeviceNameM.substring(ConnectedDeviceNameM.lastIndexOf(" ") + 1);
            sDate += " - " + sCurrentDeviceName;
            String sExtension = ".batch";
            if (isTotal) {
                sExtension = ".total";
            }
            sDate += sExtension;
            Utils.SaveBatchDataToFile(ScaleControlActivity.this, sDate, dataArray, len, isTotal);
        }
        finally {
            ReceiveingBatchDataM = false;
            ReceiveingBatchDataTotalM = false;
            BatchLengthM = 0;
            CurrentBatchLengthM = 0;
            // The list is set to null, not emptied; a new list is made only when the next 'A' or
            // 'B' header arrives.
            BatchBufferM = null;
        }

        return true;
    }

    boolean SaveQtyTotal(byte[] dataArray) {
        // Builds the file name the same way as SaveLastBatch, with a .qty extension, and always
        // returns true.
        SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH-mm-ss");
        Date currDate = new Date();
        String sDate = sdf.format(currDate);
        String sCurrentDeviceName = ConnectedDeviceNameM.substring(ConnectedDeviceNameM.lastIndexOf(" ") + 1);

        sDate += " - " + sCurrentDeviceName;
        String sExtension = ".qty";
        sDate += sExtension;
        Utils.SaveQtyTotalToFile(ScaleControlActivity.this, sDate, dataArray, dataArray.length);
        return true;
    }

    void ProcessNotification(byte[] notification) {

        // Cleared when a reading has no indicator byte, so UpdateLEDStatus is skipped for that
        // reading.
        boolean acActiveEnabled = true;

        // Every branch below reads at least the first byte, and the '!' check reads the last, so
        // packets shorter than two bytes are dropped. While a batch is being collected, its last
        // byte may come alone, so then only empty packets are dropped.
        if (notification.length < (ReceiveingBatchDataM ? 1 : 2)) {
            return;
        }

        // Check if we are in the middle of receiving batch data.
        if (ReceiveingBatchDataM) {

            //
            // We are receiving batch data.
            // Append this packet to the existing buffer.
            //
            String sMessage = "in batch data receive mode. Receievd " + String.valueOf(notification.length) + " more bytes.";
            Utils.WriteLog(ScaleControlActivity.this, sMessage);
            // Appends bytes until the announced length is reached or the packet runs out, and
            // drops any extra bytes. For example, with 300 announced and 290 held, a 20-byte
            // packet adds 10 bytes and completes the batch.
            for (int i = 0; CurrentBatchLengthM < BatchLengthM; ) {
                BatchBufferM.add(notification[i]);
                CurrentBatchLengthM++;
                i++;
                if (i == notification.length) {
                    break;
                }
            }

            // If we have received the complete batch, save it.
            if (CurrentBatchLengthM == BatchLengthM) {
                String sMsg = "Batch receipt is complete in this packet.";
                Utils.WriteLog(ScaleControlActivity.this, sMsg);
                // Save this data to a file.
                if (SaveLastBatch(ReceiveingBatchDataTotalM)) {
                    ShowMessage("Batch data was received and saved.");
                } else {
                    ShowMessage("Failed while trying to receive batch data.");
                }
            }

            return;
        }

        // Check if this notification is the one we are/can understand.
        if (notification[0] == '!' && notification[notification.length - 1] == '#') {
            int iEndIndex;
            for (iEndIndex = 0; notification[iEndIndex] != '#'; iEndIndex++) {

            }
            // The payload length excludes both delimiters, and an empty payload is dropped.
            int iLen = iEndIndex - 1;
            if (iLen < 1) {
                return;
            }
            byte[] wtMu = new byte[iLen];
            System.arraycopy(notification, 1, wtMu, 0, iLen);
            String weightString = "";
            String muString = "";
            String sLEDStatus = "";
            // A final payload byte of at most 0x0F is taken as the indicator byte. Example payload
            // "12.50"+" kg "+X+0x01, 11 bytes: iLen goes to 10, wtMu[7]='g' marks unit text,
            // muString is bytes 5..8 " kg ", sLEDStatus is "1", and iLen drops to 5, leaving
            // weight "12.50".
            if (wtMu[iLen - 1] <= 0x0F) {
                // LED status byte is present.
                iLen--;
                if (iLen < 3) {
                    return;
                }
                // A byte above '9' three places before the indicator byte is taken as part of the
                // unit text. Otherwise everything before the indicator byte is weight, and
                // sLEDStatus stays empty, so the three LEDs are left as they are.
                if (wtMu[iLen - 3] > '9') {
                    // Mu string is present.
                    if (iLen < 5) {
                        return;
                    }
                    muString = new String(wtMu, iLen - 5, 4);
                    // String.valueOf on a byte gives its decimal text, so a status of 0x04 becomes
                    // "4", matching UpdateThreeLED's cases.
                    sLEDStatus = String.valueOf(wtMu[iLen]);
                    // The 5 covers the four unit bytes plus the single byte between them and the
                    // indicator byte, which is skipped.
                    iLen -= 5;
                }
            } else {
                // LED status byte is not present.
                acActiveEnabled = false;
            }

            weightString = new String(wtMu, 0, iLen);
            UpdateWeight(weightString);
            MuDisplayM.setText(muString.trim());

            UpdateThreeLED(sLEDStatus);
            if(acActiveEnabled) {
                // The last payload byte is the same indicator byte detected above.
                UpdateLEDStatus(wtMu[wtMu.length - 1]);
            }
        } else if (notification[0] == 'A' || notification[0] == 'B') {
            String sCmd = "Received A or B";
            Utils.WriteLog(ScaleControlActivity.this, sCmd);
            // This is a batch data command.
            if (notification.length < 3) {
                // We have not received the length.
                sCmd = "Did not receive Length. Rejecting.";
                Utils.WriteLog(ScaleControlActivity.this, sCmd);
            } else {
                // Header layout is the command byte, then a two-byte big-endian length, then the
                // first data bytes.
                ReceiveingBatchDataTotalM = (notification[0] == 'B');
                if (ReceiveingBatchDataTotalM) {
                    sCmd = "Received B";
                } else {
                    sCmd = "Received A";
                }
                Utils.WriteLog(ScaleControlActivity.this, sCmd);
                ReceiveingBatchDataM = true;
                BatchLengthM = 0;
                CurrentBatchLengthM = 0;
                BatchBufferM = new ArrayList<Byte>();

                // Copy the length from the notification.
                byte[] length = new byte[2];
                System.arraycopy(notification, 1, length, 0, 2);

                // Each byte is masked to 0..255 before combining. For example, 0x01 0x2C gives
                // 1*256 + 44 = 300.
                BatchLengthM = ((length[0] & 0x0FF) * 256) + (length[1] & 0x0FF);
                String sMessage = "Received length as " + String.valueOf(BatchLengthM);
                Utils.WriteLog(ScaleControlActivity.this, sMessage);
                sMessage = "Received " + String.valueOf(notification.length) + " bytes in current packet.";
                Utils.WriteLog(ScaleControlActivity.this, sMessage);
                CurrentBatchLengthM = 0;
                // Append rest of the packet to batch buffer.
                for (int i = 3; i < notification.length; i++) {
                    // Stops at the announced length. A zero length completes the batch at once
                    // with an empty buffer.
                    if (CurrentBatchLengthM >= BatchLengthM) {
                        break;
                    }
                    BatchBufferM.add(notification[i]);
                    CurrentBatchLengthM++;
                }

                // Check if we have received complete batch.
                if (CurrentBatchLengthM == BatchLengthM) {
                    String sMsg = "Batch receipt is complete in single packet.";
                    Utils.WriteLog(ScaleControlActivity.this, sMsg);
                    // Save this data to a file.
                    if (SaveLastBatch(ReceiveingBatchDataTotalM)) {
                        ShowMessage("Batch data was received and saved.");
                    } else {
                        ShowMessage("Failed while trying to receive batch data.");
                    }
                }
            }
        } else if (notification[0] == 'C') {
            String sMsg = "Received C";
            Utils.WriteLog(ScaleControlActivity.this, sMsg);
            //
            // QTY TOTAL command received.
            if (notification.length < 3) {
                return;
            }
            // 'C' carries a two-byte quantity total, which is saved as raw bytes; anything after
            // the third byte is ignored.
            byte[] qtyTotal = new byte[2];
            System.arraycopy(notification, 1, qtyTotal, 0, 2);
            // Save this data to a file.
            if (SaveQtyTotal(qtyTotal)) {
                ShowMessage("Quantity total was received and saved.");
            } else {
                ShowMessage("Failed while trying to receive quantity total.");
            }
        } else {
            // Packets starting with any other byte are ignored.
            return;
        }

    }


    /**
     * Lights exactly one of the three LED buttons for status "1", "2" or "4", and clears all three
     * for "0". Any other text, including the empty string from readings without unit text, leaves
     * them unchanged.
     */
    private void UpdateThreeLED(String sLEDStatus){
        if (sLEDStatus.equals("1")) {
            led_blue.setBackground(getDrawable(R.drawable.led_blue));
            led_green.setBackground(getDrawable(R.drawable.led_background));
            led_red.setBackground(getDrawable(R.drawable.led_background));
        }
        else if (sLEDStatus.equals("2")) {
            led_green.setBackground(getDrawable(R.drawable.led_green));
            led_blue.setBackground(getDrawable(R.drawable.led_background));
            led_red.setBackground(getDrawable(R.drawable.led_background));
        }
        else if (sLEDStatus.equals("4")) {
            led_red.setBackground(getDrawable(R.drawable.led_red));
            led_green.setBackground(getDrawable(R.drawable.led_background));
            led_blue.setBackground(getDrawable(R.drawable.led_background));
        }
        else if (sLEDStatus.equals("0")) {
            led_red.setBackground(getDrawable(R.drawable.led_background));
            led_green.setBackground(getDrawable(R.drawable.led_background));
            led_blue.setBackground(getDrawable(R.drawable.led_background));
        }
    }

    private void UpdateWeight(String sWeight) {
        WeightDisplayM.setText(sWeight);
    }

    /**
     * Modal dialog whose OK button only dismisses it. It is raised from ProcessNotification, so it
     * shows on the handler's thread.
     */
    private void ShowMessage(String sMessage) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ScaleControlActivity.this);
        builder.setMessage(sMessage);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Decodes the indicator byte as bit flags: 0x01 tare, 0x02 zero, 0x04 MR and 0x08 battery. AC
     * is shown whenever the battery bit is clear. For example, 0x09 shows tare and battery and
     * hides AC, while 0x00 shows only AC.
     */
    private void UpdateLEDStatus(Byte bLEDStatus) {

        // This method assumes that if the BATT LED is ON, then AC LED is OFF.
        boolean tareLedState = false;
        boolean zeroLedState = false;
        boolean mrLedState = false;
        boolean battLedState = false;
        boolean acLedState = true;

        if ((bLEDStatus & 0x01) != 0) {
            tareLedState = true;
        }

        if ((bLEDStatus & 0x02) != 0) {
            zeroLedState = true;
        }

        if ((bLEDStatus & 0x04) != 0) {
            mrLedState = true;
        }

        if ((bLEDStatus & 0x08) != 0) {
            battLedState = true;
        }

        if ((bLEDStatus & 0x08) != 0) {
            acLedState = false;
        }


        //
        //    TARE LED
        //
        TareLEDM.setVisibility(tareLedState ? View.VISIBLE : View.INVISIBLE);

        //
        //    ZEROLED
        //
        ZeroLEDM.setVisibility(zeroLedState ? View.VISIBLE : View.INVISIBLE);

        //
        //    MRLED
        //
        MRLEDM.setVisibility(mrLedState ? View.VISIBLE : View.INVISIBLE);

        //
        //    BATTLED
        //
        BattLEDM.setVisibility(battLedState ? View.VISIBLE : View.INVISIBLE);

        //
        //    ACLED
        //
        ACLEDM.setVisibility(acLedState ? View.VISIBLE : View.INVISIBLE);

        //
        // Show status in text also.
        //
        int TEXT_ACTIVE = getResources().getColor(R.color.ActiveLedText);
        // Each label's colour is set from the same state as its dot, so labels and dots stay in
        // step.
        int TEXT_INACTIVE = getResources().getColor(R.color.InactiveLedText);

        if (tareLedState) {
            TareTextM.setTextColor(TEXT_ACTIVE);
        } else {
            TareTextM.setTextColor(TEXT_INACTIVE);
        }

        if (zeroLedState) {
            ZeroTextM.setTextColor(TEXT_ACTIVE);
        } else {
            ZeroTextM.setTextColor(TEXT_INACTIVE);
        }

        if (mrLedState) {
            MRTextM.setTextColor(TEXT_ACTIVE);
        } else {
            MRTextM.setTextColor(TEXT_INACTIVE);
        }

        if (battLedState) {
            BattTextM.setTextColor(TEXT_ACTIVE);
        } else {
            BattTextM.setTextColor(TEXT_INACTIVE);
        }

        if (acLedState) {
            ACTextM.setTextColor(TEXT_ACTIVE);
        } else {
            ACTextM.setTextColor(TEXT_INACTIVE);
        }

    }

    //
    // Button click handler methods
    //

    public void OnTareClick(View view) {
        // Send scale the tare command.
        BLEController scale = MainActivity.BLEControllerM;
        // Each button sends a one-character ASCII digit: "1" tare, "3" zero, "2" M+, "4" batch
        // memory, "6" total memory, "5" print, "7" save batch.
        scale.SendData("1");
    }

    public void OnZeroClick(View view) {
        // Send scale the zero command.
        BLEController scale = MainActivity.BLEControllerM;
        scale.SendData("3");
    }

    public void OnMPlusClick(View view) {
        // Send scale the M+ command.
        BLEController scale = MainActivity.BLEControllerM;
        scale.SendData("2");


    }

    public void OnBatchMemClick(View view) {
        // Send scale the batch memory command.
        BLEController scale = MainActivity.BLEControllerM;
        scale.SendData("4");


    }

    public void OnTotalMemClick(View view) {
        // Send scale the total memory command.
        BLEController scale = MainActivity.BLEControllerM;
        scale.SendData("6");


    }

    public void OnPrintClick(View view) {
        // Send scale the print command.
        BLEController scale = MainActivity.BLEControllerM;
        scale.SendData("5");


    }

    public void OnSaveBatch(View view) {
        BLEController scale = MainActivity.BLEControllerM;
        // The command is always sent; the batch flag is set only when Utils reports a simulated
        // device.
        scale.SendData("7");

        if (Utils.IsUsingSimulatedDevice()) {
            Utils.SetBatchDataFlag(1);
        }
    }

    public void OnFilesView(View view) {
        Intent i = new Intent(ScaleControlActivity.this, DataFilesActivity.class);
        startActivity(i);
    }

    public void OnExit(View view) {
        BLEController scale = MainActivity.BLEControllerM;
        // Disconnects first, then starts MainActivity in a cleared task so this activity is not
        // left on the back stack.
        scale.Disconnect();
        Intent i = new Intent(ScaleControlActivity.this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

}
