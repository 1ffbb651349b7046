/*
 * Connects to a Bixolon label printer over Bluetooth and prints product labels looked up in the
 * local pcart_db database. The constructor shows a connecting dialog, reads the printer name from
 * t_setting, searches the paired devices for that name and connects if one matches; mHandler
 * receives the printer's state messages and hides the dialog when the connection succeeds or
 * fails. print starts a PrintAsyncTask only when the printer is connected. The task copies its
 * parameters into the shared selected_* fields while holding a lock on this object, then calls
 * print_to_printer, which reads those fields, loads the product row and draws a QR code or barcode
 * plus optional name and price text before printing.
 */
package my.com.jallevo.pcartv2;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.bixolon.labelprinter.BixolonLabelPrinter;

import java.util.Set;

public class BixolonBtPrinter {

    /**
     * Used for dialogs, toasts, opening the database and starting the Bluetooth enable request.
     */
    Context this_context;
    BixolonLabelPrinter mPrinter;
    /**
     * Stays empty until findBT matches a paired device; the constructor connects only when it is
     * non-empty.
     */
    String device_mac_address = "";
    BluetoothAdapter mBluetoothAdapter;
    ProgressDialog MainProgressDialog;
    SQLiteDatabase posDB;

    /**
     * Default printer name, replaced by set_label_printer_name from the first t_setting row when
     * that row exists.
     */
    String setting_printer_name = "SLP-TX420";
    /**
     * These shared print parameters are written by PrintAsyncTask under the instance lock and read
     * by print_to_printer. The type selects QRCODE or BARCODE, and the name and price print only
     * when their fields equal "YES" exactly.
     */
    String selected_product_id = "";
    String selected_print_type = "";
    String selected_print_code = "";
    String selected_print_name = "";
    String selected_print_price = "";

    /**
     * Number of copies passed to mPrinter.print; it must not be null when printing, because it is
     * unboxed to an int.
     */
    Integer selected_print_qty = 1;

    /**
     * Receives callbacks from the BixolonLabelPrinter, which is given this handler in the
     * constructor. For what 1, arg1 tells connecting (1), connected (2) and failed or disconnected
     * (0) apart.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d("MyBT", "Handler Message Received");
            Log.d("MyBT","Message" + String.valueOf(msg.what));
            switch (msg.what) {
                case 1: { // state change
                    switch (msg.arg1) {
                        case 1: // connecting
                            Log.i("MyBT","Device is connecting !");
                            break;
                        case 2: // connected
                            Log.i("MyBT","Device is connected !");
                            // The connecting dialog opened in the constructor is hidden here or
                            // when the connection fails.
                            MainProgressDialog.hide();
                            Toast toast = Toast.makeText(this_context, "Printer(" + setting_printer_name + ") Connected", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 10);
                            toast.show();
                            break;
                        case 0: // failed or disconnected
                            Log.i("MyBT","connect is failed or disconnected!");
                            MainProgressDialog.hide();
                            break;
                    }
                    break;
                }
                case 7: // MESSAGE_BLUETOOTH_DEVICE_SET
                    Log.d("MyBT","Switch(MESSAGE_BLUETOOTH_DEVICE_SET): " + String.valueOf(7));
                    if(msg.obj == null) {
                        Log.i("MyBT","Bluetooth Device not found !");
                    } else {
                        Log.i("MyBT","Info:" + msg.obj);
                        device_mac_address = String.valueOf(msg.obj);
                        Set<BluetoothDevice> MyBTDevices = (Set<BluetoothDevice>)msg.obj;
                    }
                    break;
            }
        }
    };

    /**
     * Order matters here. The settings must be read before findBT so that the configured name is
     * matched, and mPrinter must exist before connect_printer. With no match the dialog is hidden
     * right away; otherwise it stays up until the handler gets a connected or failed state
     * message.
     */
    public BixolonBtPrinter(Context context) {
        MainProgressDialog = new ProgressDialog(context);
        MainProgressDialog.setMessage("Connecting Printer");
        MainProgressDialog.show();

        Log.d("MyBT","In Class Now");
        this_context = context;
        //load setting
        posDB = this_context.openOrCreateDatabase("pcart_db", this_context.MODE_PRIVATE, null);
        // Only the first row is read, so an empty table leaves the default printer name in place.
        Cursor c_setting = posDB.rawQuery("select * from t_setting ", null);
        if (c_setting != null) {
            if (c_setting.moveToFirst()) {
                setting_printer_name = c_setting.getString(c_setting.getColumnIndex(
                        "set_label_printer_name"));

            }
        }
        c_setting.close();

        // Passing mHandler routes the printer's state messages to the handler above.
        mPrinter = new BixolonLabelPrinter(this_context, mHandler, null);

        Log.d("MyBT","Finding BT");
        Log.d("MyBT","Finding BT Done");

        findBT();
        if(!device_mac_address.equals("")) {
            connect_printer();
        } else {
            MainProgressDialog.hide();
        }

    }

    /**
     * Stores the address of the first bonded device whose name equals setting_printer_name. If
     * Bluetooth is off, it fires the system enable request with FLAG_ACTIVITY_NEW_TASK so that a
     * non-activity context can start it, then still queries the bonded devices. Exceptions are
     * printed and leave device_mac_address unchanged.
     */
    public void findBT() {
        Log.d("MyBT","Find BT");
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                Log.d("MyBT","No Adapter");
            }
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                this_context.startActivity(enableBluetooth.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                Log.d("MyBT","Bluetooth Not Enabled");
            }

        //----Find Bluetooth device

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                // Pick the paired device whose name matches the configured printer name.
                for (BluetoothDevice device : pairedDevices) {
                    Log.d("MyBT","Finding Device..."+device.getName());
                    // The name comparison is case-sensitive, and break keeps the first match when
                    // several devices share the name.
                    if(setting_printer_name.equals(device.getName())){
                        Log.d("MyBT","Device Selected:" + device.getAddress());
                        device_mac_address = device.getAddress();
                        break;
                    }
                }
            }
            Log.d("MyBT","Device Found");
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The second connect argument is 0. The constructor relies on mHandler's state messages, not
     * on this method, to learn the result and hide the dialog.
     */
    public void connect_printer() {
        Log.d("MyBT","connect_printer(): start");
        int sendData = 0;
        Log.d("MyBT","connect_printer(): connectin..");
        mPrinter.connect(device_mac_address, sendData);
        Log.d("MyBT","connect_printer(): connectin..ed");
        Log.d("MyBT","connect_printer(): end");
    }

    public void disconnect_printer() {
        mPrinter.disconnect();
    }



    /**
     * Queues a print only when the printer reports it is connected; otherwise it shows a centred
     * not-ready toast naming the printer. The arguments go onto a new task instead of the shared
     * fields, so another call cannot overwrite them before that task's locked section runs.
     */
    public void print(String product_id,String label_type, String display_code, String display_name, String display_price, Integer print_qty) {
        if (mPrinter.isConnected()){
            PrintAsyncTask MyPrintAsyncTask = new PrintAsyncTask(this_context);
            MyPrintAsyncTask.task_product_id = product_id;
            MyPrintAsyncTask.task_print_type = label_type;
            MyPrintAsyncTask.task_print_code = display_code;
            MyPrintAsyncTask.task_print_name = display_name;
            MyPrintAsyncTask.task_print_price = display_price;
            MyPrintAsyncTask.task_print_qty = print_qty;
            MyPrintAsyncTask.execute();
        }
        else {
            Toast toast = Toast.makeText(this_context, "Printer(" + setting_printer_name + ") not ready", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();
        }
    }

    /**
     * Shows a "Printing..." dialog on the UI thread, draws and prints the label on a background
     * thread, then dismisses the dialog. Each instance carries its own copy of the parameters.
     */
    private class PrintAsyncTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        String task_product_id = "";
        String task_print_type = "";
        String task_print_code = "";
        String task_print_name = "";
        String task_print_price = "";
        Integer task_print_qty = 1;


        public PrintAsyncTask(Context context){
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Printing...");
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... args) {
            // Locking the outer instance stops another task from replacing the selected_* values
            // while print_to_printer is reading them.
            synchronized (BixolonBtPrinter.this) {
                selected_product_id = task_product_id;
                selected_print_type = task_print_type;
                selected_print_code = task_print_code;
                selected_print_name = task_print_name;
                selected_print_price = task_print_price;
                selected_print_qty = task_print_qty;
                print_to_printer();
            }
            return null;
        }
        @Override
        protected void onPostExecute(final Void result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

    }

    /**
     * Reads the selected_* fields, so any caller outside PrintAsyncTask must set them first. It
     * does nothing unless the printer is connected. If no product row matches, code, barcode, name
     * and price all stay as empty strings.
     */
    public void print_to_printer() {
        String product_code = "";
        String product_barcode = "";
        String product_name = "";
        String product_price = "";
        if (mPrinter.isConnected()){

            //load product detail
            Cursor c_product = posDB.rawQuery("select * from t_product where pdt_id = ? ",
                    new String[]{String.valueOf(selected_product_id)});
            if (c_product != null) {
                if (c_product.moveToFirst()) {
                   product_code = c_product.getString(
                            c_product.getColumnIndex("pdt_code"));
                   product_barcode = c_product.getString(
                            c_product.getColumnIndex("pdt_barcode"));
                   product_name = c_product.getString(
                            c_product.getColumnIndex("pdt_name"));
                    product_price = c_product.getString(
                            c_product.getColumnIndex("pdt_price"));
                }
            }
            c_product.close();

            //Draw QrCODE
            if (selected_print_type.equals("QRCODE")) {

                int base_x = 355;
                int width = 2;
                int height = 77;
                int moduleSize = 6;
                int mode = 0;

                mPrinter.drawQrCode(product_barcode, base_x, 15, width, height, moduleSize, mode);

            }
            //Draw Barcode
            if (selected_print_type.equals("BARCODE")) {
                int barcode_length = product_barcode.length();
                // Centres the barcode in a 250-unit band that starts at x 280, scaling its width
                // as length/15 of the band. For a 10-character barcode: 250 − 10/15 × 250 = 83.33,
                // halved to 41.67, plus 280 gives 321.67, truncated to 321. Barcodes longer than
                // 15 characters start to the left of 280.
                double barcode_start_point_0 =  ((280.00 + ((1.00 * 250.00 - (Double.valueOf(barcode_length) / 15.00) * 250)) / 2 ));

                Integer barcode_start_point_int_0 = (int)barcode_start_point_0;
                mPrinter.draw1dBarcode(product_barcode, barcode_start_point_int_0, 35, 1, 2, 4, 50, 0, 0, 0);


                // The text is cut only after the barcode is drawn, so the full value is encoded
                // but at most 22 characters print beneath it.
                if(product_barcode.length() > 22) {
                    product_barcode = product_barcode.substring(0, 22);
                }
                Log.d("BarcodePrinting", String.valueOf((Double.valueOf(product_barcode.length()) / 22.00) * 250.00));
                // Uses the same centring with 22 characters filling 250 units from x 285. For
                // example, 22 characters start at 285, and 11 characters give 285 + (250 − 125) /
                // 2 = 347.5, truncated to 347.
                double start_point_0 = ((285.00 + ((1.00 * 250.00 - (Double.valueOf(product_barcode.length()) / 22.00) * 250)) / 2 ));
                Integer start_point_int = (int)start_point_0;
                // Text rows stack at y 120, 150 and 180 for the barcode digits, the name and the
                // price.
                mPrinter.drawText("" + product_barcode, start_point_int, 120, 49, 1, 1, 0, 0, false, true, 67);

            }

            if(selected_print_name.equals("YES")) {

                // Cutting the name to 22 characters keeps the centred start from falling left of
                // 285.
                if(product_name.length() > 22) {
                    product_name = product_name.substring(0, 22);
                }
                double start_point_0 = ((285.00 + ((1.00 * 250.00 - (Double.valueOf(product_name.length()) / 22.00) * 250)) / 2 ));
                Log.d("BarcodePrinting", String.valueOf((Double.valueOf(product_name.length()) / 22.00) * 250.00) );
                Integer start_point_int = (int)start_point_0;
                mPrinter.drawText("" + product_name, start_point_int, 150, 49, 1, 1, 0, 0, false, true, 67);
            }

            if(selected_print_price.equals("YES")) {
                if(!product_price.equals("")) {
                    // Non-empty prices are reformatted to two decimals, so "12.5" becomes "12.50";
                    // a non-numeric value makes Double.valueOf throw NumberFormatException.
                    product_price = String.valueOf(String.format("%.2f", Double.valueOf(product_price)));
                }
                product_price = String.valueOf("MYR" + " " + product_price);
                // The MYR prefix is added even to an empty price, which leaves "MYR " alone. The
                // price is not truncated: "MYR 12.50" has 9 characters, giving 285 + (250 −
                // 102.27) / 2 = 358.86, truncated to 358. Prices longer than 22 characters start
                // left of 285.
                double start_point_0 = ((285.00 + ((1.00 * 250.00 - (Double.valueOf(product_price.length()) / 22.00) * 250)) / 2 ));

                Integer start_point_int = (int)start_point_0;
                mPrinter.drawText("" + product_price, start_point_int, 180, 49, 1, 1, 1, 0, false, true, 67);
            }
            // Prints one label with selected_print_qty copies.
            int no_label = 1;
            int no_copy = this.selected_print_qty;
            mPrinter.print(no_label, no_copy);

        }
    }


}
