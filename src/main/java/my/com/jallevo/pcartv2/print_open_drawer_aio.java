/*
 * Reads the same t_setting row plus set_device_type, which picks one of two USB backends at
 * construction: a UsbPrinter opened directly, or a PrinterAPI connected through a USBAPI
 * interface. ret records whether that open succeeded, and print() does nothing unless ret is true.
 * print() then either calls the UsbPrinter's unlock method or builds the drawer-kick bytes in
 * memory and hands them to writeIO. close() releases the database and whichever backend
 * device_type named, and clears ret so that later print() calls do nothing.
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
import java.io.InputStream;

/**
 * Opens the cash drawer through a USB printer. The backend is chosen by set_device_type:
 * "DORVINIX" or "STANDARD".
 */
public class print_open_drawer_aio {

    Context this_context;
    private int yr, mon, dy, hr, min, sec;
    SQLiteDatabase tranDB, posDB;

    String this_time_stamp;

    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;

    ByteArrayOutputStream mmOutputStream;
    InputStream mmInputStream;
    Thread workerThread;

    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    boolean stopWorker;

    String setting_company_name, setting_company_address;
    String setting_open_drawer, setting_gst, setting_document_title;

    String setting_printer_name = "";
    String setting_paper_cutting = "";
    String setting_printer_size = "80MM";
    /**
     * A device_type that matches neither branch leaves ret false, so print() becomes a no-op.
     */
    String device_type = "";

    /**
     * This is true only after the chosen backend opened successfully; print() checks it before
     * touching myprinter or mPrinter.
     */
    boolean ret = false;

    UsbPrinter myprinter;
    InterfaceAPI io = null;
    PrinterAPI mPrinter;

    public print_open_drawer_aio(Context context) {
        this_context = context;

        //open db
        posDB = this_context.openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);

        String sql = "select * from t_setting ";

        Cursor c = posDB.rawQuery(sql, null);

        if (c != null) {
            if (c.moveToFirst()) {
                setting_company_name = c.getString(c.getColumnIndex("set_company_name"));
                setting_company_address = c.getString(c.getColumnIndex("set_company_address"));
                setting_printer_name = c.getString(c.getColumnIndex("set_printer_name"));
                setting_paper_cutting = c.getString(c.getColumnIndex("set_paper_cutting"));
                setting_printer_size = c.getString(c.getColumnIndex("set_printer_size"));
                setting_open_drawer = c.getString(c.getColumnIndex("set_open_drawer"));
                setting_gst = c.getString(c.getColumnIndex("set_gst"));
                setting_document_title = c.getString(c.getColumnIndex("set_document_title"));
                device_type = c.getString(c.getColumnIndex("set_device_type"));

                if (setting_document_title.equals("")) {
                    setting_document_title = "Receipt";
                }


            }
            c.close();
        }

        // The two checks are separate ifs, but the values differ, so at most one backend is
        // created.
        if (device_type.equals("DORVINIX")) {
            myprinter = new UsbPrinter();

            // The boolean result of Open() becomes ret directly.
            ret = myprinter.Open();

        }

        if (device_type.equals("STANDARD")) {
            Log.d("PrinterDebug", "here1");

            io = new USBAPI(this_context);
            mPrinter = new PrinterAPI();

            // Only a return value of 0 counts as connected; any other code leaves ret false.
            if (mPrinter.connect(io) == 0) {
                ret = true;
            }else{
                ret = false;
            }
        }

    }


    public void print() {

        try {

            if (ret) {

                if (device_type.equals("DORVINIX")) {

                    // ret takes the unlock result, so a failed unlock makes every later print() on
                    // this instance skip the backend.
                    ret = myprinter.UnLockOfCashBox();

                }

                if (device_type.equals("STANDARD")) {

                    // ESC p 0 25 250: cash drawer kick pulse
                    mmOutputStream = new ByteArrayOutputStream();

                    mmOutputStream.write(0x00);
                    mmOutputStream.write(0x1B);
                    mmOutputStream.write(0x70);
                    mmOutputStream.write(0x00);
                    mmOutputStream.write(0x19);
                    mmOutputStream.write(0xfa);
                    mmOutputStream.write(0x00);

                    byte SData[] = mmOutputStream.toByteArray();

                    // The whole array is passed from offset 0.
                    mPrinter.writeIO(SData, 0, SData.length, 100);

                }

            }

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    void close() throws IOException {
        try {
            // ret is cleared first, so print() stays a no-op even after the backend references are
            // nulled below.
            ret = false;

            // Unlike the Bluetooth variant, the database has stayed open since the constructor and
            // is closed only here.
            if (posDB != null) {
                posDB.close();
            }

            if (device_type.equals("DORVINIX")) {

                ret = false;

                myprinter.Close();

                myprinter = null;

            }

            if (device_type.equals("STANDARD")) {

                // The printer is disconnected before its USB interface is closed.
                mPrinter.disconnect();

                mPrinter = null;

                io.closeDevice();

            }

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static String padRight(String s, int n) {
        return String.format("%1$-" + n + "s", s);
    }

    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

}
