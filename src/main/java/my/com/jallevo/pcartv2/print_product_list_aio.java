/*
 * Loads company, printer and active-user settings from the local pcart_db database when it is
 * constructed, then opens the USB printer driver named by device_type and records the result in
 * ret. print() builds the whole product list in memory: a centred header, a Code/Name/Price table
 * read from t_product (optionally filtered), a timestamp footer and an optional cut. The finished
 * buffer goes to the driver in one write. The paper size setting sets the column widths, which are
 * applied through the static padding and wrapping helpers. Calls must go constructor, then print()
 * any number of times, then close().
 */
package my.com.jallevo.pcartv2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorvinix.UsbPrinter;
import com.szsicod.print.escpos.PrinterAPI;
import com.szsicod.print.io.InterfaceAPI;
import com.szsicod.print.io.USBAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Builds a product list as one ESC/POS byte buffer and sends it to a USB printer. The device_type
 * setting picks the printer driver, and only "DORVINIX" and "SZICOD" produce output.
 */
public class print_product_list_aio {

    /**
     * Rebuilt on every print() as year-month-day hour:minute:second with a trailing space; the six
     * int fields below only hold the parts it is built from.
     */
    String this_time_stamp;
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;

    /**
     * These defaults survive only when t_setting has no row; any printer size other than "58MM"
     * gets the 80mm layout.
     */
    String setting_printer_name = "";
    String setting_paper_cutting = "";
    String setting_printer_size = "80MM";

    /**
     * Printed under the timestamp in the footer when non-empty.
     */
    String active_user_full_name = "";
    String active_user_name = "";

    String device_type = "";
    /**
     * Set true only after the selected driver opens; print() writes nothing while it is false, and
     * close() resets it.
     */
    boolean ret = false;
    /**
     * Created and closed only on the "SZICOD" path; it is the transport that mPrinter connects
     * through.
     */
    InterfaceAPI io = null;

    /////////////////////////////////////////
    Context this_context;
    SQLiteDatabase posDB;

    SQLiteDatabase tranDB;

    /**
     * The name is printed enlarged at the top, and the address is printed one centred line per
     * embedded newline.
     */
    String setting_company_name;
    String setting_company_address;
    String setting_gst;

    /**
     * Only one of these two drivers is created, depending on device_type; the other stays null.
     */
    UsbPrinter myprinter;
    PrinterAPI mPrinter;

    public print_product_list_aio(Context context)  {
        this_context =context;

        // openOrCreateDatabase creates an empty private database file if none exists yet.
        posDB = this_context.openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        // Only the first row of t_setting is read, and the same applies to t_user_active below.
        Cursor c = posDB.rawQuery("select * from t_setting ", null);
        if (c != null ) {
            if (c.moveToFirst()) {
                setting_company_name=c.getString(c.getColumnIndex("set_company_name"));
                setting_company_address=c.getString(c.getColumnIndex("set_company_address"));

                setting_printer_name= c.getString(c.getColumnIndex("set_printer_name"));
                setting_paper_cutting= c.getString(c.getColumnIndex("set_paper_cutting"));

                setting_printer_size= c.getString(c.getColumnIndex("set_printer_size"));
                setting_gst= c.getString(c.getColumnIndex("set_gst"));

                device_type = c.getString(c.getColumnIndex("set_device_type"));

            }
            c.close();
        }
        Cursor c_active = posDB.rawQuery("select * from t_user_active     ", null);
        if (c_active != null ) {
            if (c_active.moveToFirst()) {
                active_user_full_name=c_active.getString(c_active.getColumnIndex("aur_full_name"));
                active_user_name=c_active.getString(c_active.getColumnIndex("aur_name"));


            }
            c_active.close();
        }


        // The comparisons are exact and case-sensitive; with any other value neither driver is
        // created and ret stays false.
        if(device_type.equals("DORVINIX")){
            //DORVINIX
            myprinter = new UsbPrinter();
            ret = myprinter.Open();
        }
        if(device_type.equals("SZICOD")){
            //SZICOD
            Log.d("PrinterDebug", "here1");
            io = new USBAPI(this_context);

            mPrinter = new PrinterAPI();
            // connect() returns 0 on success, and any other code leaves ret false.
            if(0 == mPrinter.connect(io))//after initialize,always open the device first
            {
                ret = true;
            }else
            {
                ret = false;
            }
        }
        // Logged whatever the open result was; ret is the real indicator.
        Log.d("Printer","Printer Init/Open Success");
    }






    // ============================= PRINTER ========================================

    ByteArrayOutputStream mmOutputStream ;
    int counter;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;

    byte[]  readBuffer;
    int     readBufferPosition;
    boolean stopWorker;


    /**
     * An empty search_word lists every product; otherwise it matches name, code or barcode. Every
     * exception inside is caught and printed, so nothing reaches the caller despite the throws
     * clause.
     */
    void print( String search_word )  throws IOException {
        try {

            Log.d("Printer","Device Printing Started");

            String msg="";

            if (ret) {

                // A fresh buffer per call keeps output from earlier prints from being sent again.
                mmOutputStream = new ByteArrayOutputStream();



                String separator_line="";
                int margin_3_left=0;

                int margin_3_center=0;
                int margin_3_right=0;
                String TAG="";

                // Column widths add up to the separator length: 9+17+6 = 32 dashes on 58mm and
                // 10+28+10 = 48 dashes on 80mm, so the table fills one printed line.
                if(setting_printer_size.equals("58MM")) {
                    margin_3_left=9;
                    margin_3_center=17;
                    margin_3_right=6;
                    separator_line="--------------------------------";
                    TAG="Printer";
                }else{
                    //80MM
                    margin_3_left=10;
                    margin_3_center=28;
                    margin_3_right=10;
                    separator_line="------------------------------------------------";
                    TAG="Printer";
                }


                //company
                mmOutputStream.write(27); mmOutputStream.write("a".getBytes("GB18030")); mmOutputStream.write(1);
                // ESC a 1 centres the text, ESC ! switches print mode to 57 for the company name,
                // and ESC ! 0 restores the normal mode before the line feed.
                mmOutputStream.write(27); mmOutputStream.write("!".getBytes("GB18030")); mmOutputStream.write(57); mmOutputStream.write(setting_company_name.getBytes("GB18030")); mmOutputStream.write(27); mmOutputStream.write("!".getBytes("GB18030")); mmOutputStream.write(0); mmOutputStream.write("\n".getBytes("GB18030"));

                mmOutputStream.write(27); mmOutputStream.write("a".getBytes("GB18030")); mmOutputStream.write(0);

                mmOutputStream.write(27); mmOutputStream.write("a".getBytes("GB18030")); mmOutputStream.write(1);
                // Each address line is written separately while the centred alignment set just
                // above stays in force.
                String[] address_array = setting_company_address.split("\\n");
                for(int i = 0; i < address_array.length; i++){
                    mmOutputStream.write(address_array[i].getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                };
                // ESC a 0 returns to left alignment and adds a blank line before the title.
                mmOutputStream.write(27); mmOutputStream.write("a".getBytes("GB18030")); mmOutputStream.write(0); mmOutputStream.write("\n".getBytes("GB18030"));

                //receipt type
                mmOutputStream.write(27); mmOutputStream.write("a".getBytes("GB18030")); mmOutputStream.write(1);
                // The title uses the same enlarged mode as the company name, followed by an extra
                // blank line.
                mmOutputStream.write(27); mmOutputStream.write("!".getBytes("GB18030")); mmOutputStream.write(57); mmOutputStream.write("Product List".getBytes("GB18030")); mmOutputStream.write(27); mmOutputStream.write("!".getBytes("GB18030")); mmOutputStream.write(0); mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                //heading



                mmOutputStream.write(27); mmOutputStream.write("a".getBytes("GB18030")); mmOutputStream.write(0);


                // The header uses the same widths as the rows so the columns line up; padLeft
                // right-aligns "Price" over the numbers.
                mmOutputStream.write(padRight("Code", margin_3_left).getBytes("GB18030"));
                mmOutputStream.write(padRight("Name", margin_3_center).getBytes("GB18030"));
                mmOutputStream.write(padLeft("Price", margin_3_right).getBytes("GB18030"));

                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write(separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));


                Cursor c_report ;
                if(search_word.equals("")){
                     c_report = posDB.rawQuery("select *  " +
                            " from t_product  " +
                            "  order by pdt_code  ; ",null);
                }else{
                     // The word is wrapped in wildcards and passed as a bind argument, so % or _
                     // typed by the user still act as LIKE wildcards.
                     String like_word = "%" + search_word + "%";
                     c_report = posDB.rawQuery("select *  " +
                            " from t_product  " +
                            " where ( " +
                            " pdt_name like ? or pdt_code like ?  " +
                            " or pdt_barcode like ?  " +
                            "  ) " +
                            "   order by pdt_code  ; ", new String[]{like_word, like_word, like_word});
                }




                try {
                // With no matching rows the loop is skipped, but the header, separators and footer
                // are still printed.
                if (c_report != null && c_report.getCount() > 0 ) {
                    c_report.moveToFirst();
                    if(c_report!=null )  {
                        do {
                            // Long names are split at spaces to fit the Name column. On 58mm
                            // (width 17), "Fresh Whole Chicken Large" becomes "Fresh Whole" and
                            // "Chicken Large".
                            String product_name_full = wrapString(c_report.getString(c_report.getColumnIndex("pdt_name")),"\n", margin_3_center );
                            String[] product_array = product_name_full.split("\\n");

                            // Code and price are written only on the first wrapped line; later
                            // lines carry just the name text, starting at the left edge.
                            for(int i = 0; i < product_array.length; i++){
                                if(i==0) {
                                    mmOutputStream.write(padRight(c_report.getString(c_report.getColumnIndex("pdt_code")), margin_3_left).getBytes("GB18030")); // value
                                }

                                // Padding counts GB18030 bytes rather than characters, so
                                // double-byte characters take two columns of padding width.
                                mmOutputStream.write(padRight_Chinese(product_array[i], margin_3_center).getBytes("GB18030"));

                                if(i==0){
                                    // The price is formatted to two decimals and right-aligned;
                                    // 3.5 on 58mm becomes "  3.50" in six columns.
                                    mmOutputStream.write( padLeft(String.format("%.2f",c_report.getFloat(c_report.getColumnIndex("pdt_price"))), margin_3_right).getBytes("GB18030")); //price
                                }
                                mmOutputStream.write("\n".getBytes("GB18030"));
                            }
                        } while (c_report.moveToNext());
                    }

                }
                } finally {
                    // The cursor is closed even if writing a row throws.
                    c_report.close();
                }
                mmOutputStream.write(separator_line.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                Calendar c = Calendar.getInstance();
                yr=c.get(Calendar.YEAR);
                // Calendar.MONTH counts from zero, which is why one is added when the stamp is
                // built.
                mon=c.get(Calendar.MONTH);
                dy=c.get(Calendar.DATE);
                hr=c.get(Calendar.HOUR_OF_DAY);
                min=c.get(Calendar.MINUTE);
                sec=c.get(Calendar.SECOND);
                //print default footer
                this_time_stamp=String.valueOf(yr) + "-" +  String.format("%02d",(mon + 1)) + "-" + String.format("%02d",dy)+" ";
                this_time_stamp+=String.format("%02d",(hr + 0)) + ":"+String.format("%02d",(min+0)) + ":"  +String.format("%02d",sec)+" ";

                mmOutputStream.write("\n".getBytes("GB18030"));
                mmOutputStream.write("Printed on: ".getBytes("GB18030"));
                mmOutputStream.write(this_time_stamp.getBytes("GB18030"));
                mmOutputStream.write("\n".getBytes("GB18030"));

                // The footer name line is skipped for an empty full name.
                if(!active_user_full_name.equals("")) {
                    mmOutputStream.write(active_user_full_name.getBytes("GB18030"));
                    mmOutputStream.write("\n".getBytes("GB18030"));
                }



                // Four line feeds push the footer text out before the optional cut; they encode
                // the same in UTF-8 as in GB18030.
                msg += "\n";
                msg += "\n";
                msg += "\n";
                msg += "\n";


                mmOutputStream.write(msg.getBytes("UTF-8"));
                // The cut bytes are sent only when the setting is exactly "YES".
                if(setting_paper_cutting.equals("YES")){
                    // paper cut command
                    mmOutputStream.write(0x0);
                    mmOutputStream.write(0x1D);
                    mmOutputStream.write(0x56);
                    mmOutputStream.write(0x1);
                    mmOutputStream.write(0x0);
                }

                mmOutputStream.flush();

                // The whole buffer goes to the driver in a single call.
                if(device_type.equals("DORVINIX")) {
                    byte[] SData = mmOutputStream.toByteArray();
                    // A failed DORVINIX write leaves ret false, so later print() calls skip output
                    // until a new instance is made.
                    ret = myprinter.WriteBuf(SData, SData.length);
                }
                if(device_type.equals("SZICOD")) {

                    byte[] SData = mmOutputStream.toByteArray();

                    // The return value of writeIO is not read, so ret keeps its value after this
                    // write.
                    mPrinter.writeIO(SData, 0, SData.length, 100);
                }


                Log.d(TAG,"Device Printing Finished");

            }
            else{
                // Reached when the constructor failed to open the driver or close() has already
                // run.
                Log.d("Printer","Device isConnected = False");
            }

        } catch (NullPointerException  e){
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Closes both databases, then the driver, and nulls the driver references. A second close()
     * therefore throws a NullPointerException, which is caught and printed.
     */
    void close( )  throws IOException {

        try {

            // Cleared first so later print() calls skip output even if the rest of close() throws.
            ret = false;
            posDB.close();
            tranDB.close();
            if(device_type.equals("DORVINIX")) {
                ret = false;
                myprinter.Close();
                myprinter = null;
            }
                if(device_type.equals("SZICOD")) {
                // The printer is disconnected before its USB transport device is closed.
                mPrinter.disconnect();
                mPrinter = null;
                io.closeDevice();
            }

            Log.d("Printer","Device Closed");


           } catch (NullPointerException  e){
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

// ============================= PRINTER ========================================

    public static String padRight(String s, int n) {

        // Left-justifies s in n columns with spaces and never truncates. "Code" in 9 columns gives
        // "Code" plus 5 spaces, while a longer code pushes the rest of the row right.
        return String.format("%1$-" + n + "s", s);

    }

    public static String padLeft(String s, int n) {

        // Right-justifies s in n columns without truncating; "Price" in 6 columns gives one
        // leading space.
        return String.format("%1$" + n + "s", s);

    }

    /**
     * Pads s to n display columns, measuring s by its GB18030 byte count. Two double-byte
     * characters count as 4, so width 17 adds 13 spaces, and text already at or over n gets none.
     */
    public static String padRight_Chinese(String s, int n) {
        int text_length=0;
        try {
             byte[] utf8Bytes = s.getBytes("GB18030");
             text_length =utf8Bytes.length;
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String padding_text ="";
        // If the encoding is rejected, text_length stays 0 and a full n spaces are added.
        int pad_n=n-text_length;
        if(pad_n>0){
            // A new char array is filled with '\0', and each one is replaced by a space.
            padding_text= new String(new char[pad_n]).replace("\0", " ");
        }
        return (s+ padding_text);

    }

    /**
     * Greedily joins space-separated tokens, starting a new line with deliminator when the current
     * line plus the next token would exceed length. split with -1 keeps empty tokens from repeated
     * spaces.
     */
    public static String wrapString(String s, String deliminator,int length){
        String result="";
        int lastdelimPos = 0;
        for (String token : s.split(" ", -1)) {
            // The joining space is not counted, so a line can reach length+1 characters. With
            // length 17, 12 characters plus a 5-letter token gives 18.
            if (result.length() - lastdelimPos + token.length() > length){
                result += deliminator + token;
                // Marks where the current line starts inside result, so the next check measures
                // only that line.
                lastdelimPos = result.length() - token.length();
            } else {
                result += (result.isEmpty() ? "" : " ") + token;
            }
        }
        return result;

    }

    /**
     * Formats d with at most two decimals and parses the text back, so 3.14159 becomes 3.14 and
     * 2.5 stays 2.5.
     */
    double roundTwoDecimals(double d) {

        DecimalFormat twoDForm = new DecimalFormat("#.##");

        return Double.valueOf(twoDForm.format(d));

    }


}
