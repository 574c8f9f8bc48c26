/*
 * Turns raw byte messages from a weighing scale into files in the app's Data folder, and turns
 * those files back into readable text. The save methods start each new or overwritten file with a
 * four-byte big-endian type code (0 simple, 1 batch, 2 batch total, 3 quantity total) and write
 * the payload after it. GetFileData reads that code back and passes the rest of the stream,
 * through GetFileBytes or LoadSimpleFile, to the matching formatter. The formatters decode
 * big-endian counts, three-byte weights, BCD dates and BCD totals, and lay the result out as a
 * display report or as comma-separated text, chosen by the sFormat string. The received time and
 * the scale number come from the file name, and two static flags hold process-wide settings for
 * other classes.
 */
package net.pritemex.phoenixthreeledscale;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Every member is static, and the public constructor sets no state, so creating an instance gives
 * no extra behaviour.
 */
public class Utils
{
    /**
     * Process-wide value written by SetBatchDataFlag and read by GetBatchDataFlag. Nothing else in
     * this class reads it, so its meaning is set by the callers.
     */
    static int BatchDataFlagM = 0;
    /**
     * Process-wide switch that starts as false; this class only stores it and returns it.
     */
    static boolean SimulatedDeviceFlagM = false;

    public Utils()
    {
    }

    /**
     * Tag passed to Log.d by the batch formatter; it is a single space.
     */
    private static final String TAG = " ";

    public static void SetBatchDataFlag(int iFlag)
    {
        BatchDataFlagM = iFlag;
    }

    public static int GetBatchDataFlag()
    {
        return (BatchDataFlagM);
    }

    public static void UsingSimulatedDevice(boolean bUsingSimulatedDevice)
    {
        SimulatedDeviceFlagM = bUsingSimulatedDevice;
    }

    public static boolean IsUsingSimulatedDevice()
    {
        return (SimulatedDeviceFlagM);
    }

    // =======================================================================================================
    public static boolean ValidateCheckSum(byte[] btBuffer, int iStartIndex, int iByteCount, StringBuilder sbResult)
    {
        // Get the checksum for the data in the buffer
        byte[] btCalculatedCheckSum = GetChecksum(btBuffer, iStartIndex, iByteCount);

        // GetChecksum receives iStartIndex as its byte count and iByteCount as its chunk size. The
        // calculated value is therefore the XOR of the first iStartIndex bytes in iByteCount-wide
        // chunks, and it is iByteCount bytes long. The four fixed appends need iByteCount to be at
        // least 4; otherwise this line throws ArrayIndexOutOfBoundsException.
        sbResult.append("Calulated check sum was ").append(btCalculatedCheckSum[0]).
                append(", ").append(btCalculatedCheckSum[1]).
                append(", ").append(btCalculatedCheckSum[2]).
                append(", ").append(btCalculatedCheckSum[3]).
                append("\r\n");

        // Get the received check sum
        byte[] btReceivedCheckSum = new byte[iByteCount];
        // The received checksum is the iByteCount bytes that follow the checked data, starting at
        // iStartIndex, so the buffer must hold iStartIndex + iByteCount bytes. Example: a 12-byte
        // message with iStartIndex 8 and iByteCount 4 XORs bytes 0-3 with bytes 4-7 and compares
        // the result with bytes 8-11.
        System.arraycopy(btBuffer, iStartIndex, btReceivedCheckSum, 0, iByteCount);

        sbResult.append("Received check sum was ").append(btReceivedCheckSum[0]).
                append(", ").append(btReceivedCheckSum[1]).
                append(", ").append(btReceivedCheckSum[2]).
                append(", ").append(btReceivedCheckSum[3]).
                append("\r\n");

        // Compare the received to the calculated
        if (Arrays.equals(btCalculatedCheckSum, btReceivedCheckSum))
        {
            // Arrays.equals needs equal length and equal bytes in every position. Both arrays are
            // iByteCount long, so only the contents decide. sbResult gets the diagnostic lines on
            // either outcome.
            sbResult.append("Checksum Matched\r\n");
            return (true);
        }
        else
        {
            sbResult.append("Checksum DID NOT match\r\n");
            return (false);
        }
    }

    // =======================================================================================================
    // Calculate a 4 byte check sum (XOR) of the data in the byte array
    // =======================================================================================================
    public static byte[] GetChecksum(byte[] btBuffer, int iByteCount, int iChunkSize)
    {
        // Allocate an empty check sum byte array
        byte[] btCheckSum = new byte[iChunkSize];

        // Initialize the checksum to zero
        InitializeCheckSum(btCheckSum);

        byte[] btChunk;
        // The loop test is strict, so when iByteCount is an exact multiple of iChunkSize the last
        // full chunk is left over. That chunk goes through the partial path below, which gives the
        // same XOR. Example: 8 bytes in chunks of 4 run the loop once for bytes 0-3, and the
        // partial path handles bytes 4-7.
        int iBufferIndex = 0;

        // Collect the checksum from the full chunks of data...
        while (iBufferIndex < iByteCount - iChunkSize)
        {
            btChunk = new byte[iChunkSize];
            System.arraycopy(btBuffer, iBufferIndex, btChunk, 0, iChunkSize);
            iBufferIndex += iChunkSize;
            // The index has already moved on, so subtracting iChunkSize gives the start of the
            // chunk just passed. Checksum byte i is XORed with buffer byte start + i, read
            // directly from btBuffer.
            AddToCheckSum(btCheckSum, btBuffer, iBufferIndex - iChunkSize);
        }

        // ...and the last partial chunk...
        if (iBufferIndex < iByteCount)
        {
            // The partial chunk is zero-padded to iChunkSize because XOR with zero leaves a
            // checksum byte unchanged. Example: 10 bytes in chunks of 4 leave bytes 8 and 9, which
            // affect checksum positions 0 and 1 only.
            btChunk = new byte[iChunkSize];
            InitializeCheckSum(btChunk);

            // Between 1 and iChunkSize bytes remain here, so the copy loop below never runs past
            // btChunk.
            int iPartialChunkCount = iByteCount - iBufferIndex;
            int iPartialCheckSumIndex = 0;

            while (iPartialCheckSumIndex < iPartialChunkCount)
            {
                btChunk[iPartialCheckSumIndex] = btBuffer[iBufferIndex];
                iPartialCheckSumIndex++;
                iBufferIndex++;
            }

            AddToCheckSum(btCheckSum, btChunk, 0);
        }
        // With iByteCount of zero or less, neither path runs and the cleared array is returned as
        // it was created.
        return (btCheckSum);
    }

    // =======================================================================================================
    // Set the checksum bytes to 0
    // =======================================================================================================
    private static void InitializeCheckSum(byte[] btCheckSum)
    {
        // Clears the given array in place. It is used for the new checksum and for the padded
        // partial chunk.
        for (int iIndex = 0; iIndex < btCheckSum.length; iIndex += 1)
        {
            btCheckSum[iIndex] = 0x00;
        }
    }

    // =======================================================================================================
    // Add the bytes in the chunk to the checksum
    // =======================================================================================================
    private static void AddToCheckSum(byte[] btCheckSum, byte[] btChunk, int iStartIndex)
    {
        // Runs over the checksum's length, so btChunk must hold at least btCheckSum.length bytes
        // from iStartIndex on. XOR does not depend on order, so chunks can be added in any
        // sequence.
        for (int iIndex = 0; iIndex < btCheckSum.length; iIndex++)
        {
            btCheckSum[iIndex] ^= btChunk[iStartIndex + iIndex];
        }
    }

    // =======================================================================================================
    // Get a string containing the bytes formatted into a string for writing into a log file
    // =======================================================================================================
    private static String GetByteString(byte[] btBytes)
    {
        StringBuilder sbBytesToDisplay = new StringBuilder();
        int iX;

        for (iX = 0; iX < btBytes.length; iX += 1)
        {
            // %02X writes each byte as two upper-case hex digits with no separator. Formatter
            // treats a negative byte as unsigned, so -1 gives FF rather than a minus sign.
            sbBytesToDisplay.append(String.format("%02X",btBytes[iX]));
        }

        return sbBytesToDisplay.toString();
    }

    // =======================================================================================================
    public static boolean SaveSimpleDataToFile(Context context, String sFileName, byte[] btData, int iCount, boolean bAppend)
    {
        // Type code 0 tells GetFileData to read the payload back through LoadSimpleFile, so it
        // must match SIMPLE_TYPE there. This is the only save path that passes the caller's append
        // choice through.
        final int SIMPLE_TYPE = 0;

        return (SaveDataToFile(SIMPLE_TYPE, context, sFileName, btData, iCount, bAppend));
    }

    // =======================================================================================================
    public static boolean SaveBatchDataToFile(Context context, String sFileName, byte[] btData, int iCount, boolean bTotal)
    {
        // Codes 1 and 2 must match BATCH_TYPE and BATCH_TOTAL_TYPE in GetFileData.
        final int BATCH_TYPE = 1;
        final int BATCH_TOTAL_TYPE = 2;

        int iType = BATCH_TYPE;

        // Set the batch file type, either the batch weighments or the batch total
        if (bTotal == true)
        {
            iType = BATCH_TOTAL_TYPE;
        }
        // Batch files are never appended: each call overwrites the file and writes a fresh header.
        return (SaveDataToFile(iType, context, sFileName, btData, iCount, false));
    }

    // =======================================================================================================
    public static boolean SaveQtyTotalToFile(Context context, String sFileName, byte[] btData, int iCount)
    {
        // Must match QUANTITY_TOTAL_TYPE in GetFileData; as with batch data, the file is
        // overwritten on every call.
        final int QTY_TOTAL_TYPE = 3;

        return (SaveDataToFile(QTY_TOTAL_TYPE, context, sFileName, btData, iCount, false));
    }

    // =======================================================================================================
    public static boolean SaveDataToFile(int iDataType, Context context, String sFileName, byte[] btData, int iCount, boolean bAppend)
    {
        try
        {
            // Any failure, such as the file not being created, an unopenable stream or an iCount
            // larger than btData, ends in the catch and returns false. The caller learns success
            // or failure and nothing more.
            File fileDirectory = GetDataFilesFolder(context);
            File fileDataFile = new File(fileDirectory, sFileName);

            // A new set of data (not appending) gets the file header
            boolean bIncludeHeader = (bAppend == false);

            // If the file does not exist then create it
            if (fileDataFile.exists() == false)
            {
                // A newly created file always gets the header, even in append mode, so every file
                // starts with its type code. Appending to an existing file writes no header, and
                // the new bytes follow the old payload directly.
                fileDataFile.createNewFile();
                bIncludeHeader = true;
            }

            // Open the file, either appending or overwriting
            FileOutputStream fileOutputStream = new FileOutputStream(fileDataFile, bAppend);

            // If this is the first time writing to the file then write the file header
            if (bIncludeHeader == true)
            {
                // ByteBuffer is big-endian by default, so the code becomes four bytes with the
                // value in the last one; 2 becomes 00 00 00 02. GetFileData reads it back with the
                // same byte order.
                byte[] dataTypeArray = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(iDataType).array();
                fileOutputStream.write(dataTypeArray, 0, dataTypeArray.length);
            }

            //write data into file
            fileOutputStream.write(btData, 0, iCount);

            fileOutputStream.close();

            return (true);
        } catch (Exception e)
        {
            return (false);
        }
    }

    // =======================================================================================================
    public static Date GetDateFromBCDBytes(int iStartIndex, byte[] btMessageData)
    {
        // Reads six BCD bytes from iStartIndex in the order day, month, two-digit year, hour,
        // minute, second. The index parameter is a local copy, so a caller must move its own index
        // past the six bytes afterwards.
        int iDay;
        int iMonth;
        int iYear;
        int iHours;
        int iMinutes;
        int iSeconds;

        Date dateWeighment;

        String sDateFormat;

        // Note: The device sends the date/time in BCD, EG: hex 15 is interpreted as 15

        // Read the date & time
        iDay = Utils.GetBCDValueFromByte(btMessageData[iStartIndex++]);
        iMonth = Utils.GetBCDValueFromByte(btMessageData[iStartIndex++]);
        iYear = Utils.GetBCDValueFromByte(btMessageData[iStartIndex++]);

        iHours = Utils.GetBCDValueFromByte(btMessageData[iStartIndex++]);
        iMinutes = Utils.GetBCDValueFromByte(btMessageData[iStartIndex++]);
        iSeconds = Utils.GetBCDValueFromByte(btMessageData[iStartIndex++]);

        // Combine the date & time
        dateWeighment = new Date();

        // Format the date & time into a string
        sDateFormat = String.format("%2d", iMonth) + "/" +
                String.format("%2d", iDay) + "/20" +
                String.format("%2d", iYear) + " " +
                String.format("%2d", iHours) + ":" +
                String.format("%2d", iMinutes) + ":" +
                String.format("%2d", iSeconds);

        // Get a date object from this string
        SimpleDateFormat dateFormatNew = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        // The string is built month first to match the MM/dd/yyyy HH:mm:ss pattern, with "20"
        // placed before the two-digit year. %2d pads single digits with a space, not a zero. If
        // parsing fails, the current time is used, so a bad record shows the read time instead of
        // throwing.
        try
        {
            dateWeighment = dateFormatNew.parse(sDateFormat);
        } catch (Exception ex)
        {
            dateWeighment = new Date();
        }
        return (dateWeighment);
    }

    // =======================================================================================================
    public static SpannableStringBuilder GetDisplayBatchDataFromRawBytes(Date date, String sScaleSPN, byte[] btData, String sFormat)
    {
        // Builds the whole report in one SpannableStringBuilder so the status dots can be coloured
        // and enlarged with span ranges. Any exception appends an error text to whatever was
        // already built, and that partial report is returned.
        SpannableStringBuilder weighmentData = new SpannableStringBuilder();

        try
        {
            // Multi-byte fields are big-endian: each earlier byte is worth 256 times the byte
            // after it.
            final int EIGHT_BIT_PROCESSOR = 256;    // Multiplier for each byte of a multi-byte value
            final int UNIT_LENGTH = 3;
            // Offset 10 is the first status byte of the first 12-byte record, so the first
            // record's status decides which column header is used.
            final int WEIGHMENT_TYPE = 10;
            // Six is both the length of the BCD date and the length of the rest of a record after
            // it. The loop adds it twice, for 12 bytes per record.
            final int RAW_DATA_ITEM_LENGTH = 6;
            final int WEIGHMENT_TYPE_ALL_THREE = 3;

            // There can be many weights sent. Each consists of a date & weight.
            final byte DEFAULT_DECIMAL_POSITION = 1;
            // Each record overwrites this with its own decimal byte. With no records, the totals
            // are printed with this one-decimal default, and lStatus stays 0, so the range summary
            // appears with zero counts.
            byte btDecimalPosition = DEFAULT_DECIMAL_POSITION;

            int iByteIndex = 0;

            long lWeight;
            // Declared outside the loop so the last record's status is still available after the
            // loop ends.
            long lStatus = 0;
            double dWeight;

            Date dateWeighment;
            int iWeighmentIndex = 0;

            double dTotal = 0d;

            // Ranges
            double dBelowRangeTotal;
            double dOkRangeTotal;
            double dAboveRangeTotal;

            String sUnits;
            String sDelimiter = " ";

            int iBelowRangeCount = 0;
            int iAboveRangeCount = 0;
            int iOkRangeCount = 0;
            int iStartIndex = 0;

            dBelowRangeTotal = 0d;
            dOkRangeTotal = 0d;
            dAboveRangeTotal = 0d;

            // The last 7 bytes are a trailer whose final 3 hold the units, so with n records the
            // array is 12n + 7 long. Example: 31 bytes give a raw length of 24, with records at
            // offsets 0 and 12, and the loop stops at 24.
            int iRawDataLength = btData.length - 7;    // Ignore the last 7 bytes

            // Get the units
            byte[] btUnits = new byte[UNIT_LENGTH];
            // The units are the last three bytes, decoded with the platform charset and trimmed,
            // so a padded "kg " becomes "kg". An array shorter than 3 bytes throws here and goes
            // to the catch.
            System.arraycopy(btData, btData.length - UNIT_LENGTH, btUnits, 0, UNIT_LENGTH);
            sUnits = new String(btUnits).trim();

            // =====================================================
            // Format the header information
            // =====================================================
            if (sFormat == "Display")
            {
                // The display layout opens with a banner, the received time on a 12-hour clock and
                // the scale number. The CSV layout has no banner.
                weighmentData.append("\r\n---------------------------\r\n");
                weighmentData.append("Phoenix Batch Data\r\n");
                weighmentData.append("Received on: ").append(new SimpleDateFormat("dd/MMM/yyyy h:mm:ss a").format(date)).append("\r\n");
                weighmentData.append("Phoenix Scale: ").append(sScaleSPN).append("\r\n");
                weighmentData.append("---------------------------\r\n");
            }

            // Example: bytes 00 03 at offsets 10 and 11 give 3, which selects the header without a
            // Status column. Any other value selects the header with it.
            long lWeighmentType = (btData[WEIGHMENT_TYPE] & 255) * EIGHT_BIT_PROCESSOR + (btData[WEIGHMENT_TYPE + 1] & 255);

            if (lWeighmentType != WEIGHMENT_TYPE_ALL_THREE)
            {
                if (sFormat == "CSV")
                {
                    iStartIndex = weighmentData.length();
                    weighmentData.append("\r\n\t ").append(" Sr No,Weight,Status,Date & Time\r\n\r\n");
                    weighmentData.setSpan(new ForegroundColorSpan(Color.BLACK), iStartIndex, weighmentData.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (sFormat == "Display")
                {
                    iStartIndex = weighmentData.length();
                    weighmentData.append("\r\n\t  Sr No \t  Weight \t       Status \t\t\t            Date & Time\r\n\r\n");
                    weighmentData.setSpan(new ForegroundColorSpan(Color.BLACK), iStartIndex, weighmentData.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            else
            {
                if (sFormat == "CSV")
                {
                    iStartIndex = weighmentData.length();
                    weighmentData.append("\r\n\t ").append(" Sr No,Weight,Date & Time\r\n\r\n");
                    weighmentData.setSpan(new ForegroundColorSpan(Color.BLACK), iStartIndex, weighmentData.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (sFormat == "Display")
                {
                    iStartIndex = weighmentData.length();
                    weighmentData.append("\r\n\t  Sr No \t  Weight \t          Date & Time\r\n\r\n");
                    weighmentData.setSpan(new ForegroundColorSpan(Color.BLACK), iStartIndex, weighmentData.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            if (sFormat == "CSV")
            {
                // The comma replaces the space separator after the weight, after the status text
                // and around each summary figure.
                sDelimiter = ",";
            }

            // =====================================================
            // Raw data is in groups of 12 bytes ...
            //		Date  0 - 0 : Day
            //		(BCD) 1 - 1 : Month of weight
            //			2 - 2 : Year
            //			3 - 3 : Hour
            //			4 - 4 : Minute
            //			5 - 5 : Second
            //
            //		Decimal position 6 - 6
            //
            //		Weight  7 - 7 : High Byte
            //				  8 - 8 : Mid byte
            //				  9 - 9 : Low Byte
            //
            // 		Status	10 - 10 : High Byte
            //				11 - 11 : Low Byte
            // =====================================================

            // =====================================================
            // Process each weigh, one at a time
            // =====================================================
            while (iByteIndex < iRawDataLength)
            {
                // Number the weight rows
                iWeighmentIndex++;
                // The running row number starts at 1 and is right-aligned in five places. It is
                // followed by ")" in the display layout and by a comma in CSV.
                weighmentData.append(String.format("% 5d", iWeighmentIndex));
                if (sFormat == "Display")
                {
                    weighmentData.append(")");
                }
                if (sFormat == "CSV")
                {
                    weighmentData.append(",");
                }

                // The date helper moves only its own copy of the index, so the next line moves
                // past the six date bytes by hand. iByteIndex then points at the decimal position
                // byte.
                dateWeighment = GetDateFromBCDBytes(iByteIndex, btData);
                iByteIndex += RAW_DATA_ITEM_LENGTH;
                // The decimal position is a signed byte. A value of 0 or less leaves the weight
                // undivided, and a negative value makes the %10.Nf pattern below invalid, which
                // throws into the catch.
                btDecimalPosition = btData[iByteIndex];
                Log.d(TAG, "GetDisplayBatchDataFromRawBytes: " + btDecimalPosition);

                // Get the weight value
                lWeight = (btData[iByteIndex + 1] & 255) * EIGHT_BIT_PROCESSOR * EIGHT_BIT_PROCESSOR +
                        (btData[iByteIndex + 2] & 255) * EIGHT_BIT_PROCESSOR +
                        (btData[iByteIndex + 3] & 255);

                // Convert to a double
                dWeight = lWeight;
                // =====================================================
                // Apply the scale's decimal position to the weight
                // =====================================================
                if (btDecimalPosition > 0)
                {
                    // Example: weight bytes 01 02 03 give 65536 + 512 + 3 = 66051. A decimal
                    // position of 2 divides this by 100 to give 660.51, which %10.2f prints as "
                    // 660.51".
                    dWeight /= Math.pow(10, btDecimalPosition);
                }

                // ==========================================
                // Show the weight for this weighment
                // ==========================================
                weighmentData.append(String.format("%10." + String.valueOf(btDecimalPosition) + "f", dWeight));
                // Weight, a space, the units and then the separator form the weight cell of each
                // row.
                weighmentData.append(" ");
                weighmentData.append(sUnits);
                weighmentData.append(sDelimiter);

                // =====================================================
                // Process the range status
                // =====================================================
                lStatus = (btData[iByteIndex + 4] & 255) * EIGHT_BIT_PROCESSOR + (btData[iByteIndex + 5] & 255);
                // The status is the two bytes after the weight, read big-endian. Only 0, 1 and 2
                // are counted and styled; any other value leaves a blank status cell.
                weighmentData.append("  ");
                // =====================================================
                // Below Range = 0
                // OK Range = 1
                // Above Range = 2
                // =====================================================
                if (lStatus == 2)
                {
                    // iStartIndex is taken just before the dot, so both spans cover only that one
                    // character: it is coloured red and drawn at three times the normal size.
                    iAboveRangeCount += 1;
                    iStartIndex = weighmentData.length();
                    weighmentData.append(".");
                    weighmentData.setSpan(new ForegroundColorSpan(Color.RED), iStartIndex, weighmentData.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    weighmentData.setSpan(new RelativeSizeSpan(3), iStartIndex, weighmentData.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    weighmentData.append(" ");
                    weighmentData.append("Above Range   ");
                    weighmentData.append(sDelimiter);
                }
                else if (lStatus == 0)
                {
                    // Same dot styling as above, in blue, for status 0.
                    iBelowRangeCount += 1;
                    iStartIndex = weighmentData.length();
                    weighmentData.append(".");
                    weighmentData.setSpan(new ForegroundColorSpan(Color.BLUE), iStartIndex, weighmentData.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    weighmentData.setSpan(new RelativeSizeSpan(3), iStartIndex, weighmentData.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    weighmentData.append(" ");
                    weighmentData.append("Below Range   ");
                    weighmentData.append(sDelimiter);
                }
                else if (lStatus == 1)
                {
                    // Same dot styling, in green, for status 1.
                    iOkRangeCount += 1;
                    iStartIndex = weighmentData.length();
                    weighmentData.append(".");
                    weighmentData.setSpan(new ForegroundColorSpan(Color.GREEN), iStartIndex, weighmentData.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    weighmentData.setSpan(new RelativeSizeSpan(3), iStartIndex, weighmentData.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    weighmentData.append(" ");
                    weighmentData.append("Ok Range      ");
                    weighmentData.append(sDelimiter);
                }
                else
                {
                    // An unknown status is not counted in any range, but its weight still goes
                    // into the overall total below.
                    weighmentData.append(" ");
                }

                // Adding date & time weight was taken.
                SimpleDateFormat simpleFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
                // Rows use a 12-hour clock with AM/PM, except in CSV, which uses a 24-hour clock.
                if (sFormat == "CSV")
                {
                    simpleFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                }
                if (sFormat == "Display")
                {
                    weighmentData.append(" ");
                }
                weighmentData.append((simpleFormat.format(dateWeighment)));
                weighmentData.append("\r\n");

                // ========================================================
                //  Increase the array index ready for the next weighment
                // ========================================================
                iByteIndex += RAW_DATA_ITEM_LENGTH;

                // ========================================================
                //  Add to the range totals and the overall total
                // ========================================================
                if (lStatus == 0)
                {
                    // Each range total adds only weights with that status, so the three totals can
                    // sum to less than dTotal.
                    dBelowRangeTotal += dWeight;
                }
                if (lStatus == 1)
                {
                    dOkRangeTotal += dWeight;
                }
                if (lStatus == 2)
                {
                    dAboveRangeTotal += dWeight;
                }

                // The overall total includes every record, whatever its status.
                dTotal += dWeight;
            }

            // =========================================================
            // Add total line and return the displayable string
            // =========================================================
            if (lStatus == 3)
            {
                // lStatus now holds the last record's status. When that is 3, only the overall
                // total is written, and the method returns before the range summary.
                weighmentData.append("---------------------------\r\n");
                weighmentData.append(String.format("Total: ", iWeighmentIndex));
                weighmentData.append(sDelimiter);
                // Totals take their precision from the last record's decimal position, not from
                // each record's own.
                weighmentData.append(String.format("%10." + String.valueOf(btDecimalPosition) + "f", dTotal));
                weighmentData.append(" ");
                weighmentData.append(sUnits);
                weighmentData.append("\r\n");
                weighmentData.append("---------------------------\r\n\r\n");
                return (weighmentData);
            }

            weighmentData.append("---------------------------\r\n");

            // Each summary line repeats the coloured dot, then the count in brackets and the
            // summed weight for that range. These lines end with a bare newline, not CRLF.
            iStartIndex = weighmentData.length();
            weighmentData.append(".");
            weighmentData.setSpan(new ForegroundColorSpan(Color.BLUE), iStartIndex, weighmentData.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            weighmentData.setSpan(new RelativeSizeSpan(3), iStartIndex, weighmentData.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            weighmentData.append(sDelimiter);
            weighmentData.append(String.format("Below Range: (" + iBelowRangeCount + ")", iWeighmentIndex));
            weighmentData.append(sDelimiter);
            weighmentData.append(String.format("%10." + String.valueOf(btDecimalPosition) + "f", dBelowRangeTotal));
            weighmentData.append(" ");
            weighmentData.append(sUnits);
            weighmentData.append("\n");

            iStartIndex = weighmentData.length();
            weighmentData.append(".");
            weighmentData.setSpan(new ForegroundColorSpan(Color.GREEN), iStartIndex, weighmentData.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            weighmentData.setSpan(new RelativeSizeSpan(3), iStartIndex, weighmentData.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            weighmentData.append(sDelimiter);
            weighmentData.append(String.format("Ok Range: (" + iOkRangeCount + ")   ", iWeighmentIndex));
            weighmentData.append(sDelimiter);
            weighmentData.append(String.format("%10." + String.valueOf(btDecimalPosition) + "f", dOkRangeTotal));
            weighmentData.append(" ");
            weighmentData.append(sUnits);
            weighmentData.append("\n");

            iStartIndex = weighmentData.length();
            weighmentData.append(".");
            weighmentData.setSpan(new ForegroundColorSpan(Color.RED), iStartIndex, weighmentData.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            weighmentData.setSpan(new RelativeSizeSpan(3), iStartIndex, weighmentData.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            weighmentData.append(sDelimiter);
            weighmentData.append(String.format("Above Range: (" + iAboveRangeCount + ")", iWeighmentIndex));
            weighmentData.append(sDelimiter);
            weighmentData.append(String.format("%10." + String.valueOf(btDecimalPosition) + "f", dAboveRangeTotal));
            weighmentData.append(" ");
            weighmentData.append(sUnits);
            weighmentData.append("\n");

            weighmentData.append("---------------------------\r\n");

            if (sFormat == "CSV")
            {
                // In CSV a lone dot fills the first column so the Total label lines up with the
                // range labels, which each start with their dot and a comma.
                weighmentData.append(String.format(". , Total: ", iWeighmentIndex));
            }
            else
            {
                weighmentData.append(String.format("Total: ", iWeighmentIndex));
            }

            weighmentData.append(sDelimiter);
            weighmentData.append(String.format("%10." + String.valueOf(btDecimalPosition) + "f", dTotal));
            weighmentData.append(" ");
            weighmentData.append(sUnits);
            weighmentData.append("\r\n");
            weighmentData.append("---------------------------\r\n\r\n");
            return weighmentData;
        }
        catch (Exception ex)
        {
            // Parsing errors, such as a record cut short at the end of the array, land here after
            // part of the report has been built.
            weighmentData.append("Invalid data. Error was " + ex.getMessage());
        }
        return (weighmentData);
    }

    // =======================================================================================================
    public static int GetBCDValueFromByte(byte btValue)
    {
        int iLowNibble;
        int iHighNibble;

        // Format the data using base 10 numbers
        iLowNibble = btValue & 255;

        // Masking with 255 first turns a negative byte into 0-255. Example: 0x47 is 71, which
        // gives high nibble 4 and low nibble 7, so 47. Nibbles are not checked: 0x1A gives 1 * 10
        // + 10 = 20.
        iHighNibble = iLowNibble / 16;
        iLowNibble = iLowNibble - (iHighNibble * 16);

        return (iHighNibble * 10 + iLowNibble);
    }

    // =======================================================================================================
    public static String GetDisplayBatchTotalDataFromRawBytes(Date date, String sScaleSPN, byte[] btData, String sFormat)
    {
        // Uses the layout described below: count in bytes 0-1, five BCD total bytes in 2-6,
        // decimal position in byte 7 and units in the last 3 bytes. A short array throws into the
        // catch, and the error text follows whatever was built.
        StringBuilder weighmentData = new StringBuilder();

        try
        {
            final int EIGHT_BIT_PROCESSOR = 256;    // Multiplier for each byte of a multi-byte value
            final int WEIGHMENT_COUNT = 0;
            final int TOTAL = 2;
            final int DECIMAL = 7;
            final int UNIT_LENGTH = 3;

            long lTotal;
            double dTotal;

            double divisor;
            double dFinalTotal;
            byte btDecimalPosition;
            int iRawDataLength;

            String sUnits;
            String sDelimiter = " ";

            iRawDataLength = btData.length;

            // Get the units
            byte[] btUnits = new byte[UNIT_LENGTH];
            System.arraycopy(btData, btData.length - UNIT_LENGTH, btUnits, 0, UNIT_LENGTH);
            sUnits = new String(btUnits).trim();

            // =====================================================
            // Format the header information
            // =====================================================
            if (sFormat == "Display")
            {
                weighmentData.append("\r\n---------------------------\r\n");
                weighmentData.append("Date :").append(new SimpleDateFormat("dd/MMM/yyyy h:mm:ss a").format(date)).append("\r\n");
                weighmentData.append("Phoenix Scale: ").append(sScaleSPN).append("\r\n");
                weighmentData.append("---------------------------\r\n");
                weighmentData.append("Number of Weighments :");
            }
            if (sFormat == "CSV")
            {
                sDelimiter = ",";
                // A CSV line is the received time in year-first form, then the count, the total,
                // the units and the scale number, all on one comma-separated line.
                weighmentData.append(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date)).append(",");
            }
            // Number of weighments
            weighmentData.append(String.format("% 4d", (btData[WEIGHMENT_COUNT] & 255) * EIGHT_BIT_PROCESSOR + (btData[WEIGHMENT_COUNT + 1] & 255)));

            // The count just written is big-endian, so bytes 01 2C give 256 + 44 = 300, padded by
            // % 4d to at least four places.
            if (sFormat == "Display")
            {
                weighmentData.append("\r\n");
                weighmentData.append("Total Weight :");
            }
            if (sFormat == "CSV")
            {
                weighmentData.append(sDelimiter);
            }

            // =====================================================
            // The RAW total consists of these bytes.
            // 	Byte 0 - 1 Count (above)
            // 	Byte 2 - 6 Total (BCD)
            // 	Byte 7 - 7 Decimal position (from right)
            //	Last 3 bytes for units
            // =====================================================

            lTotal = GetBCDValueFromByte(btData[TOTAL + 0]);
            // Each BCD byte holds two decimal digits, so multiplying by 100 per byte packs five
            // bytes into up to ten digits. Example: 00 00 01 23 45 give 12345.
            lTotal = (lTotal * 100) + GetBCDValueFromByte(btData[TOTAL + 1]);
            lTotal = (lTotal * 100) + GetBCDValueFromByte(btData[TOTAL + 2]);
            lTotal = (lTotal * 100) + GetBCDValueFromByte(btData[TOTAL + 3]);
            lTotal = (lTotal * 100) + GetBCDValueFromByte(btData[TOTAL + 4]);

            // Signed byte, used both as the power of ten and as the printed precision.
            btDecimalPosition = btData[DECIMAL];

            // Adjust the total dividing by 10 to the power of decimal position.
            divisor = Math.pow(10, btDecimalPosition);
            dTotal = lTotal;
            // Example: 12345 with decimal position 2 becomes 123.45. Position 0 divides by 1 and
            // prints no decimals.
            dFinalTotal = dTotal / divisor;

            // A negative decimal position gives an invalid pattern here and goes to the catch.
            weighmentData.append(String.format("%10." + String.valueOf(btDecimalPosition) + "f", dFinalTotal));
            weighmentData.append(sDelimiter);
            weighmentData.append(sUnits);
            if (sFormat == "CSV")
            {
                weighmentData.append(sDelimiter);
                weighmentData.append(sScaleSPN);
            }
            weighmentData.append("\r\n");
            if (sFormat == "Display")
            {
                weighmentData.append("---------------------------\r\n\r\n");
            }
            return (weighmentData.toString());
        }
        catch (Exception ex)
        {
            weighmentData.append("Invalid data. Error was " + ex.getMessage());
        }
        return (weighmentData.toString());
    }

    // =======================================================================================================
    public static String GetDisplayQtyTotalDataFromRawBytes(Date date, String sScaleSPN, byte[] btData, String sFormat)
    {
        // Only the weighment count in bytes 0-1 is decoded; the rest of the payload is not read.
        StringBuilder weighmentData = new StringBuilder();

        try
        {
            final int EIGHT_BIT_PROCESSOR = 256;    // Multiplier for each byte of a multi-byte value
            final int WEIGHMENT_COUNT = 0;

            // =====================================================
            // Format the header information
            // =====================================================

            if (sFormat == "Display")
            {
                weighmentData.append("\r\n---------------------------\r\n");
                weighmentData.append("Date :").append(new SimpleDateFormat("dd/MMM/yyyy h:mm:ss a").format(date)).append("\r\n");
                weighmentData.append("Phoenix Scale: ").append(sScaleSPN).append("\r\n");
                weighmentData.append("---------------------------\r\n");
                weighmentData.append("Number of Weighments :");
            }
            if (sFormat == "CSV")
            {
                // The CSV line is the received time, the count and the scale number, with the
                // commas appended directly.
                weighmentData.append(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date)).append(",");
            }
            // Number of weighments
            weighmentData.append(String.format("% 4d", (btData[WEIGHMENT_COUNT] & 255) * EIGHT_BIT_PROCESSOR + (btData[WEIGHMENT_COUNT + 1] & 255)));

            if (sFormat == "CSV")
            {
                weighmentData.append(",");
                weighmentData.append(sScaleSPN);
            }
            weighmentData.append("\r\n");
            if (sFormat == "Display")
            {
                weighmentData.append("---------------------------\r\n\r\n");
            }
            return (weighmentData.toString());
        }
        catch (Exception ex)
        {
            weighmentData.append("Invalid data. Error was " + ex.getMessage());
        }
        return (weighmentData.toString());
    }

    // =======================================================================================================
    public static File GetDataFilesFolder(Context context)
    {
        // Every save and load goes through this folder, so file names passed elsewhere are
        // relative to it. The mkdir result is not checked, so a failure shows up later as a file
        // error in the caller.
        File fileDataFilesFolder = context.getFilesDir();
        fileDataFilesFolder = new File(fileDataFilesFolder, "Data");

        if (!fileDataFilesFolder.exists())
        {
            fileDataFilesFolder.mkdir();
        }
        return (fileDataFilesFolder);
    }

    // =======================================================================================================
    public static File GetAttachmentFilesFolder(Context context)
    {
        // A separate folder under the same private files directory, created on first use in the
        // same way.
        File dirFilesDirectory = context.getFilesDir();
        dirFilesDirectory = new File(dirFilesDirectory, "attachments");

        if (!dirFilesDirectory.exists())
        {
            dirFilesDirectory.mkdir();
        }
        return (dirFilesDirectory);
    }

    // =======================================================================================================
    public static String GetDateStringFromFileName(String sFileName)
    {
        // Expects a name that starts with two-digit year, month, day, hour, minute and second,
        // each pair followed by one separator character, read at positions 0, 3, 6, 9, 12 and 15.
        // The result reads month/day/20year hour:minute:second. Names shorter than 17 characters
        // give an empty string.
        if (sFileName.length() >= 17)
        {
            // The bare 20 is joined as text because the expression to its left is already a
            // String.
            return (sFileName.substring(3, 5) + "/" +
                    sFileName.substring(6, 8) + "/" +
                    20 + sFileName.substring(0, 2) + " " +
                    sFileName.substring(9, 11) + ":" +
                    sFileName.substring(12, 14) + ":" +
                    sFileName.substring(15, 17));
        }
        return ("");
    }

    // =======================================================================================================
    public static Date GetDateFromFileName(String sFileName)
    {
        String sFormattedDate;

        // Everything from the first dot on is dropped. A name with no dot makes indexOf return -1
        // and substring throw StringIndexOutOfBoundsException, which reaches the caller.
        int iFileNameExtensionIndex = sFileName.indexOf(".");
        sFileName = sFileName.substring(0, iFileNameExtensionIndex);

        if (sFileName.length() >= 17)
        {
            // Same field positions and month-first pattern as GetDateStringFromFileName. A parse
            // failure or a name shorter than 17 characters gives the current time.
            Date dateFromFileName = new Date();
            sFormattedDate =
                    sFileName.substring(3, 5) + "/" +
                            sFileName.substring(6, 8) + "/" +
                            "20" + sFileName.substring(0, 2) + " " +
                            sFileName.substring(9, 11) + ":" +
                            sFileName.substring(12, 14) + ":" +
                            sFileName.substring(15, 17);
            // Get a date object from this string
            SimpleDateFormat dateFormatNew = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            try
            {
                dateFromFileName = dateFormatNew.parse(sFormattedDate);
            } catch (Exception ex)
            {
                dateFromFileName = new Date();
            }
            return (dateFromFileName);
        }
        return ((new Date()));
    }

    // =======================================================================================================
    public static String GetSpnFromFileName(String sFileName)
    {
        // The extension is stripped the same way, with the same exception for a name without a
        // dot.
        int iFileNameExtensionIndex = sFileName.indexOf(".");
        sFileName = sFileName.substring(0, iFileNameExtensionIndex);

        // Names of 21 or more characters keep the text after the last space as the scale number.
        // With no space, lastIndexOf gives -1, so the whole stripped name is returned.
        if (sFileName.length() >= 21)
        {
            return (sFileName.substring(sFileName.lastIndexOf(" ") + 1));
        }
        return ("");
    }
    public static byte[] GetFileBytes(FileInputStream input)
    {
        // Reads 20 KiB blocks and grows the result on each pass by copying the old bytes into a
        // larger array.
        final int MAXIMUM_FILE_READ_BYTE_COUNT = 20*1024;
        byte[] btFileData = null;
        int iBytesRead = 0;
        try
        {
            byte[] btReadBuffer = new byte[MAXIMUM_FILE_READ_BYTE_COUNT];
            // An empty stream gives -1, and the negative array size that follows is caught and
            // passed on to the caller, which shows it as a load error.
            iBytesRead = input.read(btReadBuffer);
            do
            {
                // Example: a 45000-byte stream read as 20480, 20480 and 4040 bytes builds arrays
                // of 20480, 40960 and 45000. The short third read ends the loop.
                byte data[] = new byte[iBytesRead + (btFileData == null? 0 : btFileData.length)];
                if (btFileData != null)
                {
                    System.arraycopy(btFileData, 0, data, 0, btFileData.length);
                }
                System.arraycopy(btReadBuffer, 0, data, (btFileData == null? 0 : btFileData.length), iBytesRead);
                btFileData = data;
                // If we read a full chunk then keep going
                if (iBytesRead < MAXIMUM_FILE_READ_BYTE_COUNT)
                {
                    // A read shorter than a full block is taken as the end. A stream of exactly
                    // 20480 bytes instead ends when the next read returns -1 and the while test
                    // fails.
                    break;
                }
                iBytesRead = input.read(btReadBuffer);
            }while (iBytesRead > 0);
            return (btFileData);
        }
        catch(Exception ex)
        {
            // Thrown on, so that no error text is parsed as data.
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    // =======================================================================================================
    public static SpannableStringBuilder GetFileData(Context context, String sResourceType, String fileName)
    {
        // These codes must match the headers written by SaveSimpleDataToFile, SaveBatchDataToFile
        // and SaveQtyTotalToFile.
        final int SIMPLE_TYPE = 0;
        final int BATCH_TYPE = 1;
        final int BATCH_TOTAL_TYPE = 2;
        final int QUANTITY_TOTAL_TYPE = 3;

        File directory = GetDataFilesFolder(context);
        File fileDataFile = new File(directory, fileName);
        // try-with-resources closes the stream once the chosen loader returns, so each loader must
        // finish reading before it returns.
        try (FileInputStream inInputStream = new FileInputStream(fileDataFile.getPath()))
        {
            // The first four bytes are the big-endian type code from SaveDataToFile. After this
            // read, the stream sits at the first payload byte, ready for the loader.
            byte[] btFileTypeContent = new byte[Integer.SIZE / Byte.SIZE];
            inInputStream.read(btFileTypeContent);
            int iType = ByteBuffer.wrap(btFileTypeContent).getInt();
            // File-name parsing can throw for a name without a dot; the catch turns this into the
            // load error text.
            Date ReceivedDate = GetDateFromFileName(fileName);
            String sScaleSPN = GetSpnFromFileName(fileName);

            if (iType == SIMPLE_TYPE)
            {
                // Simple files are shown as plain text, without the received time or scale number.
                return (SpannableStringBuilder.valueOf(LoadSimpleFile(inInputStream)));
            }
            else
            if (iType == BATCH_TYPE)
            {
                // sResourceType is passed on as sFormat and selects the display or CSV layout.
                return (LoadBatchDataFile(ReceivedDate, sScaleSPN, inInputStream,sResourceType));
            }
            else
            if (iType == BATCH_TOTAL_TYPE)
            {
                return (SpannableStringBuilder.valueOf(LoadBatchTotalDataFile(ReceivedDate, sScaleSPN, inInputStream, sResourceType)));
            }
            else
            if (iType == QUANTITY_TOTAL_TYPE)
            {
                return (SpannableStringBuilder.valueOf(LoadQtyTotalDataFile(ReceivedDate, sScaleSPN, inInputStream, sResourceType)));
            }
        }
        catch (Exception ex)
        {
            return (SpannableStringBuilder.valueOf("Could not load file. Error: " + ex.getMessage()));
        }
        // Reached only when the header code is none of 0 to 3.
        return (SpannableStringBuilder.valueOf("Unknown file type"));
    }

    // =======================================================================================================
    public static String LoadSimpleFile(FileInputStream in)
    {
        final int MAXIMUM_FILE_READ_BYTE_COUNT = 20*1024;
        int iBytesRead = 0;
        StringBuilder sb = new StringBuilder();

        try
        {
            byte[] btReadBuffer = new byte[MAXIMUM_FILE_READ_BYTE_COUNT];

            // On an empty stream the first read returns -1, so the array allocation throws
            // NegativeArraySizeException, and the error text is returned in place of content.
            iBytesRead = in.read(btReadBuffer);
            do
            {
                byte btRealData[] = new byte[iBytesRead];
                System.arraycopy(btReadBuffer, 0, btRealData, 0, btRealData.length);
                // Each block is decoded separately with the platform charset, and a short block
                // ends the loop, as in GetFileBytes.
                sb = sb.append(new String(btRealData));

                // If we read a full chunk then keep going
                if (iBytesRead < MAXIMUM_FILE_READ_BYTE_COUNT)
                {
                    break;
                }
                iBytesRead = in.read(btReadBuffer);
            }while (iBytesRead > 0);
            return (sb.toString());
        }
        catch(Exception ex)
        {
            return ("Could not load file. Error: " +ex.getMessage());
        }
    }

    // =======================================================================================================
    public static SpannableStringBuilder LoadBatchDataFile(Date date, String sScaleSPN, FileInputStream in, String sFormat)
    {
        try
        {
            // Get the raw data from the file
            byte[] btFileData = GetFileBytes(in);

            // Format the data for display
            return (GetDisplayBatchDataFromRawBytes(date, sScaleSPN, btFileData, sFormat));
        }
        catch (Exception ex)
        {
            // GetFileBytes rethrows read failures as RuntimeException, which is turned into the
            // error text here. Parsing errors are handled inside the formatter itself.
            return (SpannableStringBuilder.valueOf("Could not load file. Error: " +ex.getMessage()));
        }
    }
    public static String LoadBatchTotalDataFile(Date date, String sScaleSPN, FileInputStream in, String sFormat)
    {
        try
        {
            // Get the raw data from the file
            byte[] btFileData = GetFileBytes(in);

            // Format the data for display
            return (GetDisplayBatchTotalDataFromRawBytes(date, sScaleSPN, btFileData,sFormat));
        }
        catch (Exception ex)
        {
            // Same error handling as LoadBatchDataFile, but returns a plain String.
            return ("Could not load file. Error: " +ex.getMessage());
        }
    }
    public static String LoadQtyTotalDataFile(Date date, String sScaleSPN, FileInputStream in, String sFormat)
    {
        try
        {
            // Get the raw data from the file
            byte[] btFileData = GetFileBytes(in);

            // Format the data for display
            return (Utils.GetDisplayQtyTotalDataFromRawBytes(date, sScaleSPN, btFileData,sFormat));
        }
        catch (Exception ex)
        {
            // Same error handling, for quantity totals.
            return ("Could not load file. Error: " +ex.getMessage());
        }
    }

    // =======================================================================================================
    // Append a line to the troubleshooting log, beside (not in) the data files folder
    // =======================================================================================================
    public static void WriteLog(Context context, String sText)
    {
        // The file is opened in append mode on every call, so lines build up across runs. It sits
        // directly in getFilesDir, not in the Data folder that GetFileData reads.
        try (FileOutputStream fileOutputStream = new FileOutputStream(new File(context.getFilesDir(), "BatchLog.txt"), true))
        {
            // Each line starts with a 24-hour year-first timestamp and ends with CRLF; getBytes
            // uses the platform charset.
            String sLine = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + " " + sText + "\r\n";
            fileOutputStream.write(sLine.getBytes());
        } catch (Exception e)
        {
            // Logging must never stop a batch from being received.
        }
    }
}
