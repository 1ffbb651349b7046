/*
 * Runs the checkout screen of a point-of-sale cart. On creation it loads settings, the active user
 * and the cart customer from pcart_db, sums the t_cart lines into before-tax, tax, total and
 * 0.05-rounded amounts, and builds one payment tab for Cash plus one per t_payment_mode row.
 * Payment tabs call back refresh_payment, which shows the summed t_cart_payment amount. The Pay
 * button then runs process_checkout, which recomputes the totals, checks change, cash and card
 * references, allocates a document number, writes header, item, add-on, stock and payment rows to
 * pcart_transaction_db, and clears the cart. The amounts are also pushed to the displays behind
 * print_vfd, DSKernel, the REFRESH_SUNMI_T2_SCREEN broadcast and send_pdisplay_data, while
 * printing and drawer work run through AsyncTask.execute using fields set just before on the UI
 * thread.
 */
package my.com.jallevo.pcartv2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import sunmi.ds.DSKernel;
import sunmi.ds.callback.IConnectionCallback;
import sunmi.ds.callback.IReceiveCallback;
import sunmi.ds.callback.ISendCallback;
import sunmi.ds.data.DSData;
import sunmi.ds.data.DSFile;
import sunmi.ds.data.DSFiles;
import sunmi.ds.data.DataPacket;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Implements payment_tab_content.call_refresh_payment so each payment tab can ask this activity to
 * re-sum t_cart_payment. Most state lives in fields because the click listeners, background
 * Runnables and process_checkout all read the same settings and totals.
 */
public class form_checkout extends AppCompatActivity implements payment_tab_content.call_refresh_payment{

    /**
     * Summary views are filled once in onCreate. The Pay button also reads
     * textView_total_amount_rounded back as the amount due.
     */
    TextView textView_total_amount;
    TextView textView_total_gst;
    TextView textView_total_amount_rounded;
    TextView textView_gst_amount;
    /**
     * fpayment holds the summed t_cart_payment amount written by refresh_payment and is parsed
     * again by the Pay button and by process_checkout, so its text must stay a plain number.
     * fchange and labal_change show either the change or, for a partial payment, the remaining
     * balance.
     */
    TextView fpayment;
    TextView fchange;
    TextView labal_change;

    /**
     * These static tab fields are shared with MyAdapter.getCount. int_items is set from
     * mytablist.size() in onCreate before the adapter is attached, and each new instance of this
     * activity overwrites all three.
     */
    public static int int_items = 0 ;
    public static TabLayout tabLayout;
    public static ViewPager viewPager;

    /**
     * process_checkout fills these from Calendar to build the timestamps. mon is zero-based as
     * Calendar returns it.
     */
    private int yr, dy, mon, hr,min,sec;

    Long last_id_memory;
    String last_doc_no_memory;
    /**
     * this_time_stamp has the form yyyy-MM-dd HH:mm:ss plus a trailing space and is used for every
     * created_date and modified_date written. this_time_stamp_date holds only the date part, for
     * t_stock_transaction.tra_date.
     */
    String this_time_stamp="";
    String this_time_stamp_date="";
    /**
     * These settings are copied from t_setting in onCreate. Most are compared with the literal
     * "YES", so any other value turns the feature off.
     */
    String set_printing_status="";
    String set_print_quantity="";
    String set_allow_partial_payment="";
    /**
     * process_checkout sets this to "YES" only for an underpaid sale with partial payment enabled,
     * and leaves it empty otherwise. The payment rows, labels and background display task of the
     * same checkout read it afterwards.
     */
    String partial_payment_flag="";
    /**
     * These are copied from the t_cart_customer row in onCreate and written unchanged into the
     * invoice header. A customer code of "CASH" blocks partial payment.
     */
    String customer_code="";
    String customer_name="";
    String customer_address_billing="";
    String customer_address_delivery="";
    String customer_gst_no="";
    Double customer_discount=0.0;
    String set_company_name;
    String set_document_title="";
    /**
     * These start empty. When the cart's document type title is found in t_document_type,
     * process_checkout replaces them with that type's title and code before the header is
     * inserted.
     */
    String set_document_code="";
    String set_sales_doc_prefix="";
    String set_return_doc_prefix="";
    String set_gst;
    String set_gst_computation;

    /**
     * device_type selects the printing path. "STANDARD" uses print_invoice and the drawer helpers,
     * while "DORVINIX" and "SZICOD" use print_invoice_aio.
     */
    String device_type;
    String set_pdisplay_address;
    String set_location_tracking="";

    /**
     * When non-empty, the device code goes between dashes in the document number. For example,
     * prefix INV with device D1 and number 10025 gives INV-D1-10025.
     */
    String set_default_device_code="";

    /**
     * When non-empty, the branch code goes in front of the prefix. Branch KL with the example
     * above gives KLINV-D1-10025.
     */
    String set_default_branch_code="";

    /**
     * GST rate as a percentage, used only when set_gst_computation is "HEADER". It is divided by
     * 100, so 6 means a 6% rate.
     */
    float set_gst_percentage = 0;

    Button button_payment;

    /**
     * Formatted amounts kept in fields for the background display Runnables. amount_due is set in
     * onCreate; paid and change are set in process_checkout just before the task is queued.
     */
    String vfd_total_amount_due="";
    String vfd_total_amount_paid="";
    String vfd_total_amount_change="";

    /**
     * Full name of the logged-in user from t_user_active. It is stored as tra_user on each stock
     * movement.
     */
    String current_full_name="";

    protected LocationManager locationManager;
    /**
     * These start at zero and are overwritten by the MyLocation callback. process_checkout stores
     * whatever values they hold at that moment in ivh_latitude and ivh_longitude.
     */
    double current_latitude;
    double current_longitude;
    MyLocation myLocation;


    final Context context = this;
    /**
     * Request code passed to requestPermissions for the coarse location prompt.
     */
    int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 1231;

    /**
     * posDB holds settings, cart, payments and products. tranDB receives the posted invoice, item,
     * add-on, payment and stock transaction rows.
     */
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    /**
     * Payment tabs in display order, each a map with "code" and "name". onCreate adds the built-in
     * Cash tab first, and MyAdapter reads the list by position.
     */
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> map = new HashMap<String, String>();

    /**
     * compute_cart_display builds the <item> elements in pdisplay_item. It runs only in onCreate,
     * so the paid message shows the cart lines read when the screen opened.
     */
    String pdisplay_item;
    String pdisplay_summary;
    String pdisplay_text;
    send_pdisplay_data mysend_pdisplay_data;

    /**
     * Feature switches: the T1 vice screen through DSKernel, the drawer through the IWoyouService
     * printer service, and the T2 screen broadcast. The static QR code value is sent as order_no.
     */
    String set_sunmi_vice_screen = "";
    String set_sunmi_feature ="";
    String set_open_drawer ="";
    String set_sunmi_t2_vice_screen ="";
    String set_sunmi_t2_vice_screen_static_qr_code="";

    //SUNMI V2
    IWoyouService sunmi_service;
    /**
     * Set in process_checkout when any t_cart_payment row has code CASH. The background print and
     * drawer task queued right after reads it.
     */
    boolean cash_mode_involved=false;
    /**
     * True while a bindService request has been accepted. disconnectSummiAIDLService uses it so
     * that only an accepted binding is unbound.
     */
    private boolean sunmi_bound = false;
    /**
     * Receives the printer service binder asynchronously after bindService. Until
     * onServiceConnected runs, sunmi_service is null and open_sunmi_drawer does nothing.
     */
    private ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared when the connection drops, so later drawer calls are skipped.
            sunmi_service = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface wraps the binder in the IWoyouService proxy that open_sunmi_drawer
            // calls.
            sunmi_service = IWoyouService.Stub.asInterface(service);
        }
    };

    //SUNMI T1 VICE SCREEN
    DSKernel mDSKernel;
    /**
     * The connection callbacks only log. Nothing here waits for the T1 connection before data is
     * sent.
     */
    IConnectionCallback mConnCallback = new IConnectionCallback() {
        @Override
        public void onDisConnect() {
        }
        @Override
        public void onConnected(IConnectionCallback.ConnState connState) {
            Log.d("PCloudDebug", "onConnected at MainActivity");
        }
    };
    /**
     * Anything received from the T1 screen is only logged.
     */
    IReceiveCallback mReceiveCallback = new IReceiveCallback() {
        @Override
        public void onReceiveFile(DSFile arg0) {
            Log.d("PCloudDebug", "OnReceiveFile/MainActivity");
        }
        @Override
        public void onReceiveFiles(DSFiles dsFiles) {
            Log.d("PCloudDebug", "onReceiveFiles2/MainActivity");
        }
        @Override
        public void onReceiveData(DSData dsData) {
            Log.d("PCloudDebug", "onReceiveData/MainActivity");
        }
        @Override
        public void onReceiveCMD(DSData arg0) {
            Log.d("PCloudDebug", "onReceiveCMD/MainActivity");
        }
    };

    /**
     * MyPrintInvoice is created only for the "STANDARD" device type. MyPrintInvoice_AIO is created
     * per sale for the other printing types. MyPrintVFD is created in onCreate for every device
     * type.
     */
    print_invoice MyPrintInvoice;
    print_invoice_aio MyPrintInvoice_AIO;
    print_vfd MyPrintVFD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_checkout);

        posDB=  this.openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB=  this.openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        // ACT - Get Login Session Value
        Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ", null);
        // Only the first active user row is used. With no rows, current_full_name stays empty.
        if (cursor_active != null && cursor_active.moveToFirst()) {
            current_full_name=String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("aur_full_name")));
        }
        cursor_active.close();

        // Only the first t_setting row is read. When the table is empty, only the print defaults
        // are set and the other settings keep their initial field values.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            String set_orientation = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
            set_company_name = cursor_setting.getString(cursor_setting.getColumnIndex("set_company_name"));
            set_document_title = cursor_setting.getString(cursor_setting.getColumnIndex("set_document_title"));
            set_sales_doc_prefix = cursor_setting.getString(cursor_setting.getColumnIndex("set_sales_doc_prefix"));
            set_return_doc_prefix = cursor_setting.getString(cursor_setting.getColumnIndex("set_return_doc_prefix"));
            set_default_device_code = cursor_setting.getString(cursor_setting.getColumnIndex("set_default_device_code"));
            set_default_branch_code = cursor_setting.getString(cursor_setting.getColumnIndex("set_default_branch_code"));

            // Any orientation value other than PORTRAIT or LANDSCAPE leaves the requested
            // orientation unchanged.
            if (set_orientation.equals("PORTRAIT")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if (set_orientation.equals("LANDSCAPE")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            set_printing_status = cursor_setting.getString(cursor_setting.getColumnIndex("set_auto_print_invoice"));
            set_print_quantity = cursor_setting.getString(cursor_setting.getColumnIndex("set_print_quantity"));
            // The print task later passes this quantity through Integer.valueOf, so a null column
            // defaults to one copy.
            if (set_print_quantity == null){
                set_print_quantity = "1";
            }
            set_gst = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
            set_gst_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst_computation"));
            set_gst_percentage = cursor_setting.getFloat(cursor_setting.getColumnIndex("set_gst_percentage"))+0;
            device_type = cursor_setting.getString(cursor_setting.getColumnIndex("set_device_type"));
            set_pdisplay_address = cursor_setting.getString(cursor_setting.getColumnIndex("set_pdisplay_address"));
            set_location_tracking = cursor_setting.getString(cursor_setting.getColumnIndex("set_location_tracking"));
            set_sunmi_vice_screen = cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_vice_screen"));
            set_sunmi_feature = cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_feature"));
            set_sunmi_t2_vice_screen = cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_t2_vice_screen"));
            set_sunmi_t2_vice_screen_static_qr_code = cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_t2_vice_screen_static_qr_code"));
            set_open_drawer = cursor_setting.getString(cursor_setting.getColumnIndex("set_open_drawer"));
            set_allow_partial_payment = cursor_setting.getString(cursor_setting.getColumnIndex("set_allow_partial_payment"));
        } else {
            set_printing_status = "";
            set_print_quantity = "1";
        }
        cursor_setting.close();

        //T1 QUI
        if(set_sunmi_vice_screen.equals("YES")){
            // The kernel is created only when the vice screen setting is "YES".
            // display_sunmi_vice_screen_total checks the same setting before using mDSKernel.
            mDSKernel = DSKernel.newInstance();
            mDSKernel.init(this, mConnCallback);
            mDSKernel.addReceiveCallback(mReceiveCallback);
        }

        // This block only checks the location permission and prompts for it. The MyLocation
        // request itself comes later in onCreate, for STANDARD devices with both permissions
        // granted. Below API 23 permissions are granted at install, so nothing is asked.
        if(set_location_tracking.equals("YES")){
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                Log.d("PCartLocation", "SDK >=23");
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Log.d("PCartLocation", "Permission YES for Network");
                } else {
                    Log.d("PCartLocation", "No Permission for Both");
                    // When a rationale is due, only a toast is shown and no request is made.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        Toast.makeText(this, "No Permission for GPS", Toast.LENGTH_LONG).show();

                    } else {
                        Log.d("PCartLocation", "Ask for Permission");
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
                    }
                }
            } else {
                Log.d("PCartLocation", "Permission YES for GPS/Network");
            }
        }
        // Coordinates start at zero, so an invoice posted without a fix records 0,0.
        current_latitude=0;
        current_longitude=0;

        /*************** Amount *********/
        textView_total_amount = (TextView) findViewById(R.id.txt_total_amount);
        textView_total_gst = (TextView) findViewById(R.id.txt_total_gst);
        textView_total_amount_rounded = (TextView) findViewById(R.id.txt_total_amount_rounded);
        textView_gst_amount=(TextView) findViewById(R.id.textView_gst_amount);

        fpayment = (TextView) findViewById(R.id.payment_amount);
        fchange = (TextView) findViewById(R.id.change_amount);
        labal_change = (TextView) findViewById(R.id.labal_change);
        /*************** Amount *********/

        //Reset Existing Payment before Go
        posDB.execSQL("delete from t_cart_payment_info; ");

        // Only the first t_cart_customer row is used. customer_discount is stored in the header as
        // read; it is not applied to the totals computed here.
        Cursor cursor_cart_customer = posDB.rawQuery("select * from t_cart_customer ", null);
        if (cursor_cart_customer != null && cursor_cart_customer.moveToFirst()) {
            customer_code = cursor_cart_customer.getString(cursor_cart_customer.getColumnIndex("ctc_code"));
            customer_name = cursor_cart_customer.getString(cursor_cart_customer.getColumnIndex("ctc_name"));
            customer_address_billing = cursor_cart_customer.getString(cursor_cart_customer.getColumnIndex("ctc_address_billing"));
            customer_address_delivery = cursor_cart_customer.getString(cursor_cart_customer.getColumnIndex("ctc_address_delivery"));
            customer_gst_no = cursor_cart_customer.getString(cursor_cart_customer.getColumnIndex("ctc_gst_no"));
            customer_discount = cursor_cart_customer.getDouble(cursor_cart_customer.getColumnIndex("ctc_discount_percentage"));
        }
        cursor_cart_customer.close();

        // Clearing these window flags lets the window take focus and work with the input method.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // Float locals for the on-screen totals. process_checkout repeats the same computation in
        // double from a fresh query, so the posted amounts match the cart at payment time.
        Float before_gst_amount = 0.0f;
        Float final_amount = 0.0f;
        Float final_amount_rounded = 0.0f;
        Float final_gst_amount = 0.0f;

        // Sums all t_cart lines into one row. The sums are read as text and parsed with
        // Float.valueOf.
        Cursor cursor = posDB.rawQuery("Select sum(crt_discount_total) as discount_amount," +
                "   sum(crt_total_before_gst) as before_gst_amount ," +
                "  sum(crt_gst_amount) as gst_amount," +
                "   sum(crt_total_amount) as total_amount  from t_cart ; ", null);
        if (cursor != null && cursor.moveToFirst()) {
            // There are three cases. With GST on and HEADER, tax is computed from the summed
            // before-GST amount and the rate. With GST on otherwise, the per-line gst and total
            // sums are used. With GST off, the line total sum is used and the tax views are
            // hidden.
            if(set_gst.equals("YES")) {
                if(set_gst_computation.equals("HEADER")) {
                    before_gst_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));
                    final_gst_amount = before_gst_amount * (set_gst_percentage / 100);
                    // Example: a before-GST sum of 100.00 at rate 6 gives tax 6.00 and total
                    // 106.00. The following step rounds to the nearest 0.05. 12.32 times 20 is
                    // 246.4, which rounds to 246 and gives 12.30; 12.33 gives 246.6, then 247,
                    // then 12.35.
                    final_amount = before_gst_amount + final_gst_amount;
                    //(5% Rounding)
                    final_amount_rounded = (float) Math.round(final_amount * 20) / 20;

                }else{
                    before_gst_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));
                    final_gst_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("gst_amount")));
                    final_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("total_amount")));
                    //(5% Rounding)
                    final_amount_rounded = (float) Math.round(final_amount * 20) / 20;
                }
            }else{
                // Without GST the tax is zero, and the total comes straight from the line total
                // sum.
                before_gst_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));
                final_gst_amount = 0.0f;
                final_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("total_amount")));
                //(5% Rounding)
                final_amount_rounded = (float) Math.round(final_amount * 20) / 20;
                //Show Hide Elements
                textView_gst_amount.setVisibility(View.GONE);
                textView_total_gst.setVisibility(View.GONE);
            }
            // Each amount goes through roundTwoDecimals and then %.2f in the default locale.
            textView_total_gst.setText(String.format("%.2f",(roundTwoDecimals(final_gst_amount))));
            textView_total_amount.setText(String.format("%.2f", (roundTwoDecimals(final_amount))));
            textView_total_amount_rounded.setText(String.format("%.2f", (roundTwoDecimals(final_amount_rounded))));

            // Kept in a field because the background display Runnable below formats it. The same
            // text goes to the T1 vice screen immediately.
            vfd_total_amount_due = String.format("%.2f", (roundTwoDecimals(final_amount_rounded)));
            display_sunmi_vice_screen_total("Total Amount:","RM " + vfd_total_amount_due);
        }
        cursor.close();

        // Cash is the first tab even when t_payment_mode has no rows.
        map = new HashMap<String, String>();
        map.put("code", "CASH");
        map.put("name", "Cash");
        mytablist.add(map);

        // Each t_payment_mode row adds a tab after Cash, in query order.
        Cursor c = posDB.rawQuery("SELECT * FROM t_payment_mode  ", null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            if (c != null) {
                do {
                    map = new HashMap<String, String>();
                    map.put("code", c.getString(c.getColumnIndex("pym_code")));
                    map.put("name", c.getString(c.getColumnIndex("pym_name")));
                    mytablist.add(map);
                }while(c.moveToNext());
            }
        }
        c.close();

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // MyAdapter.getCount reads this, so it must be set before the adapter is attached.
        int_items = mytablist.size();

        /**
         *  Set an Apater for the View Pager
         */
        viewPager.setAdapter(new MyAdapter(getSupportFragmentManager()));

        // Keeps every tab's fragment alive instead of destroying it when it is swiped out of view.
        viewPager.setOffscreenPageLimit(int_items);

        // Posted to the view's queue, so the tabs are linked to the pager after layout rather than
        // during onCreate.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });


        // Back sends a welcome text to the print_vfd display on a background thread and closes the
        // screen without waiting for the send.
        Button button_back = (Button) findViewById(R.id.btn_back);
        button_back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The message is two control bytes, then "Welcome to ", a line feed
                            // and a carriage return, then the company name cut to its first 20
                            // characters. All text is encoded as GB18030.
                            ByteArrayOutputStream vfd_data = new ByteArrayOutputStream();
                            vfd_data.write(0x0C);
                            vfd_data.write(0x0B);
                            vfd_data.write("Welcome to ".getBytes("GB18030"));
                            vfd_data.write(0x0A);
                            vfd_data.write(0x0D);
                            //Set Length to maximum 20 characters
                            if(set_company_name.length()>20) {
                                vfd_data.write((set_company_name.substring(0, 20)).getBytes("GB18030"));
                            }else{
                                vfd_data.write(set_company_name.getBytes("GB18030"));
                            }
                            byte[] SData= vfd_data.toByteArray();
                            MyPrintVFD.send_data(SData);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                form_checkout.this.finish();
            }
        });

        // The Pay handler checks only the partial-payment case. All other checks happen in
        // process_checkout.
        button_payment = (Button) findViewById(R.id.btn_payment);
        button_payment.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                float payment = 0.00f;
                // An empty field counts as zero. A comma decimal separator is turned into a dot
                // before parsing.
                if (fpayment.getText().toString().equals("")) {
                    payment = 0.0f;
                }else{
                    payment = Float.valueOf(fpayment.getText().toString().replace(',', '.'));
                }

                // The rounded total is read back from its text view, so it must stay formatted as
                // a plain number. "%.2f" writes a comma on some locales, which is read as '.'.
                float to_pay = Float.valueOf(textView_total_amount_rounded.getText().toString().replace(',', '.'));

                final String this_customer_code = customer_code;

                // If the setting is on and payment is below the rounded total, a CASH customer is
                // refused and any other customer gets a Yes/Cancel dialog. Payment at or above the
                // total, or the setting off, goes straight to process_checkout.
                if(set_allow_partial_payment.equals("YES")){
                    if(payment < to_pay) {
                        if(this_customer_code.equals("CASH")){
                            Toast toast = Toast.makeText(getApplicationContext(), "You must specify Customer if you wish to Pay Partially.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 10);
                            toast.show();
                        }else{

                            //Display confirmation
                            AlertDialog partialpay_confirmation_DialogBox = new AlertDialog.Builder(form_checkout.this)
                                    .setTitle("Partial Payment")
                                    .setMessage("Are you sure to pay partially?")
                                    .setPositiveButton("Yes",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // Yes runs the full checkout, which checks the
                                                    // payment again and can still reject it.
                                                    process_checkout();
                                                    dialog.dismiss();
                                                }
                                            })
                                    .setNegativeButton("Cancel",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).create();
                            partialpay_confirmation_DialogBox.show();
                            // Both buttons are recoloured after show(), once the dialog has built
                            // them.
                            Button nbutton = partialpay_confirmation_DialogBox.getButton(DialogInterface.BUTTON_POSITIVE);
                            nbutton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
                            Button pbutton = partialpay_confirmation_DialogBox.getButton(DialogInterface.BUTTON_NEGATIVE);
                            pbutton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));



                        }
                    }else{
                        process_checkout();
                    }
                }else{
                    process_checkout();
                }
            }
        });

        // The Bluetooth link for the STANDARD printer is opened off the UI thread. An IOException
        // is only logged.
        if(device_type.equals("STANDARD")) {
            MyPrintInvoice = new print_invoice(getApplicationContext());

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        MyPrintInvoice.openBT();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // Created for every device type. The back button, checkout and onDestroy all use it.
        MyPrintVFD = new print_vfd(form_checkout.this);
        /*Try VFD*/
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    // Shows the amount due: two control bytes, "Total Amount:", a line feed and
                    // carriage return, eight spaces, then the amount right-aligned in 11
                    // characters. For example, "12.35" gets six leading spaces and ends at column
                    // 19.
                    ByteArrayOutputStream vfd_data = new ByteArrayOutputStream();
                    vfd_data.write(0x0C);
                    vfd_data.write(0x0B);
                    vfd_data.write("Total Amount:".getBytes("GB18030"));
                    vfd_data.write(0x0A);
                    vfd_data.write(0x0D);
                    String pad_number = padLeft(vfd_total_amount_due,11);
                    vfd_data.write(padRight("",8).getBytes("GB18030"));
                    vfd_data.write(pad_number.getBytes("GB18030"));
                    byte[] SData= vfd_data.toByteArray();
                    MyPrintVFD.send_data(SData);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });
        /*End Try VFD*/

        refresh_payment();
        
        // Location is requested only for STANDARD devices with tracking on, API 23 or later, and
        // both fine and coarse permission granted. Otherwise the user is prompted, as in the
        // earlier block.
        if(device_type.equals("STANDARD")) {
            if(set_location_tracking.equals("YES")) {
                if (android.os.Build.VERSION.SDK_INT >= 23) {

                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
                            @Override
                            public void gotLocation(Location location) {
                                //Got the location!
                                Log.d("PCartLocation", "MyLocation Location Obtained");
                                try {
                                    // A null location throws NullPointerException, which is caught
                                    // and leaves both coordinates at zero.
                                    current_latitude = location.getLatitude();
                                    current_longitude = location.getLongitude();
                                    Log.d("PCartLocation", "MyLocation Location: " + String.valueOf(current_latitude) + ", " + String.valueOf(current_longitude));
                                } catch (NullPointerException npe) {
                                    current_latitude = 0;
                                    current_longitude = 0;
                                }
                            }
                        };
                        myLocation = new MyLocation();
                        myLocation.getLocation(this, locationResult);
                        Log.d("PCartLocation", "MyLocation Class Init");

                    } else {


                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            Toast.makeText(this, "No Permission for GPS", Toast.LENGTH_LONG).show();

                        } else {

                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);

                        }
                    }
                }
            }
        }
        // The coordinates are reset after the request is made. Only a fix that gotLocation
        // delivers after this point reaches the invoice header.
        current_latitude=0;
        current_longitude=0;

            //Send POS Display Data
            compute_cart_display();
            mysend_pdisplay_data = new send_pdisplay_data(getApplicationContext(), "");
            mysend_pdisplay_data.execute();

            // The display message is sent only when an address is set. The customer name is
            // HTML-encoded so characters such as & or < keep the markup intact. A customer named
            // exactly "Cash" gets a plain "Welcome".
            if(!set_pdisplay_address.equals("")) {
                String info_display="";
                if(customer_name.equals("Cash")) {
                    info_display="Welcome";
                }else{
                    info_display="Welcome " + TextUtils.htmlEncode(customer_name);
                }
                // Layout: <data><summary> holding info, before_tax_total, tax, total, payment and
                // change, then one <item> element per cart line from compute_cart_display.
                // compute_cart_display must run first so that pdisplay_item is filled.
                pdisplay_summary = "<summary> <info>" + info_display + "</info> <before_tax_total>" + String.format("%.2f",(roundTwoDecimals(before_gst_amount)))  + "</before_tax_total> <tax>" + String.format("%.2f",(roundTwoDecimals(final_gst_amount))) +"</tax> <total>" + String.format("%.2f",(roundTwoDecimals(final_amount_rounded))) + "</total> <payment>0.00</payment> <change>0.00</change></summary>";
                pdisplay_text = "<data>" + pdisplay_summary + pdisplay_item +  "</data>";
                mysend_pdisplay_data = new send_pdisplay_data(getApplicationContext(), pdisplay_text);
                mysend_pdisplay_data.execute();
            }

        // Binds the printer service used for the drawer. The binder arrives later through
        // connService.
        initAIDLService();


        // Tells the T2 screen to show the amounts due. Each amount is rounded and formatted with
        // %.2f, and the service charge is sent empty.
        if(set_sunmi_t2_vice_screen.equals("YES")) {
            //Send POS Display Data
            Intent i = new Intent("REFRESH_SUNMI_T2_SCREEN");
            i.putExtra("action", "DISPLAY_CHECKOUT_INFO");
            i.putExtra("before_tax_amount",String.format("%.2f", (roundTwoDecimals(before_gst_amount))));
            i.putExtra("service_charge_amount","");
            i.putExtra("tax_amount", String.format("%.2f", (roundTwoDecimals(final_gst_amount))));
            i.putExtra("total_amount", String.format("%.2f", (roundTwoDecimals(final_amount_rounded))));
            i.putExtra("order_no", set_sunmi_t2_vice_screen_static_qr_code);
            getApplication().sendBroadcast(i);
        }

    }

    /**
     * Runs on the UI thread after Pay. It rebuilds the totals from t_cart and checks the amounts
     * and payment rows. Only when these pass does it number the sale, post it to tranDB, adjust
     * stock, clear the cart, and start printing and display updates. When they fail, it shows one
     * or more toasts and writes nothing to either database.
     */
    public void process_checkout(){
        Boolean payment_valid=false;

        Calendar c = Calendar.getInstance();
        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        dy = c.get(Calendar.DAY_OF_MONTH);
        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);

        this_time_stamp = "";
        // %02d zero-pads each part, so month 3 becomes "03". The time part ends with a space.
        this_time_stamp = String.valueOf(yr) +
                "-" + String.format("%02d",(mon+1)) +
                "-" + String.format("%02d",dy) + " ";

        this_time_stamp += String.format("%02d",(hr + 0)) +
                ":" + String.format("%02d",(min + 0)) +
                ":" + String.format("%02d",sec) + " ";


        //Prepar Date Stamp
        this_time_stamp_date = String.valueOf(yr) +
                "-" + String.format("%02d",(mon+1)) +
                "-" + String.format("%02d",dy);

        // Same value as this_time_stamp_date, kept as a local for ivh_date.
        String this_date_stamp = String.valueOf(yr) +
                "-" + String.format("%02d",(mon+1)) +
                "-" + String.format("%02d",dy);

        //Payment Validation cum Update Amount
        String Query = "Select sum(crt_discount_total) as discount_amount," +
                "   sum(crt_total_before_gst) as before_gst_amount ," +
                "  sum(crt_gst_amount) as gst_amount," +
                "   sum(crt_total_amount) as total_amount  from t_cart ; ";

        // Same query and branches as in onCreate, but stored in double. Values are parsed as float
        // first, so they carry float precision.
        Cursor cursor = posDB.rawQuery(Query, null);
        if (cursor != null && cursor.moveToFirst()) {

            double before_gst_amount=0.0f;
            double final_amount = 0.0f;
            double final_amount_rounded = 0.0f;
            double final_gst_amount = 0.0f;

            if(set_gst.equals("YES")) {
                if(set_gst_computation.equals("HEADER")) {
                    before_gst_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));
                    final_gst_amount = before_gst_amount * (set_gst_percentage/100);
                    final_amount = before_gst_amount+final_gst_amount;
                    //(5% Rounding)
                    final_amount_rounded = (float) Math.round(final_amount * 20) / 20;
                    Log.d("Checkout", "Final Amount:" + String.valueOf(final_amount));

                }else{
                    before_gst_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));
                    final_gst_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("gst_amount")));
                    final_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("total_amount")));
                    //(5% Rounding)
                    final_amount_rounded = (float) Math.round(final_amount * 20) / 20;
                }
            }else{
                before_gst_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("before_gst_amount")));
                final_gst_amount = 0.0f;
                final_amount = Float.valueOf(cursor.getString(cursor.getColumnIndex("total_amount")));
                //(5% Rounding)
                final_amount_rounded = (float) Math.round(final_amount * 20) / 20;
            }
            // Rounding amount stored in the header. A total of 12.33 rounded to 12.35 gives 0.02;
            // 12.32 rounded to 12.30 gives -0.02.
            double rounding = roundTwoDecimals(final_amount_rounded - final_amount);

            // payment is read from fpayment, which refresh_payment fills with the summed
            // t_cart_payment amounts.
            double payment = 0.0f;
            if (fpayment.getText().toString().equals("")) {
                payment = 0.0;
            }else{
                payment = Double.valueOf(fpayment.getText().toString().replace(',', '.'));
            }
            // Change is payment minus the rounded total. For example, 20.00 against 12.35 gives
            // 7.65. A negative value is the unpaid balance.
            double change_amount = roundTwoDecimals(payment - final_amount_rounded);
            Log.d("Checkout", "Change Amount:" + String.valueOf(change_amount));
            // With partial payment allowed, the amount test is skipped. Otherwise payment must be
            // positive and cover the rounded total. Later checks can still set payment_valid back
            // to false.
            if(set_allow_partial_payment.equals("YES")) {
                payment_valid = true;
            }else {

                if (change_amount >= 0 && payment > 0) {
                    payment_valid = true;
                }
            }
            Boolean cash_mode_found=false;
            double cash_mode_amount=0.0f;
            Boolean reference_input_check_fail = false;
            // Scans every payment row. The CASH row's amount is kept (the last one if there are
            // several). Every other code needs a t_cart_payment_info row with both reference and
            // approval filled in, or the reference check fails.
            Cursor c_payment_mode_check = posDB.rawQuery("SELECT * FROM t_cart_payment  ", null);
            if (c_payment_mode_check != null && c_payment_mode_check.getCount() > 0) {
                c_payment_mode_check.moveToFirst();
                if (c_payment_mode_check != null) {
                    do {
                        if(c_payment_mode_check.getString(c_payment_mode_check.getColumnIndex("ctp_code")).equals("CASH")){
                            cash_mode_found=true;
                            cash_mode_amount = c_payment_mode_check.getDouble(c_payment_mode_check.getColumnIndex("ctp_amount"));
                        }else {
                            Cursor cursor_payment_info = posDB.rawQuery("select *    from t_cart_payment_info    where ctpi_code = ? ", new String[]{String.valueOf(c_payment_mode_check.getString(c_payment_mode_check.getColumnIndex("ctp_code")))});
                            if (cursor_payment_info != null && cursor_payment_info.moveToFirst()) {
                                if (cursor_payment_info.getString(cursor_payment_info.getColumnIndex("ctpi_reference_no")).equals("")) {
                                    reference_input_check_fail = true;
                                }
                                if (cursor_payment_info.getString(cursor_payment_info.getColumnIndex("ctpi_approval_no")).equals("")) {
                                    reference_input_check_fail = true;
                                }
                            }else{
                                reference_input_check_fail = true;
                            }
                            cursor_payment_info.close();
                        }
                    }while(c_payment_mode_check.moveToNext());
                }
            }
            c_payment_mode_check.close();

            partial_payment_flag="";

            // Positive change needs a cash row and must be below that cash amount. For a total of
            // 12.35, card 10.00 plus cash 5.00 gives change 2.65, which passes. Card 15.00 plus
            // cash 2.00 gives 4.65, which fails. With no cash row, cash_mode_amount is zero, so
            // both toasts appear.
            if(change_amount > 0){
                if(cash_mode_found==false){
                    payment_valid=false;
                    Toast toast = Toast.makeText(getApplicationContext(), "Change only allowed when you are using Cash mode", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                }
                if(change_amount >= cash_mode_amount){
                    payment_valid=false;
                    Toast toast = Toast.makeText(getApplicationContext(), "Your Change amount(" +  String.format("%.2f",roundTwoDecimals(change_amount)) + ") is exceeding the Cash Payment amount.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                }

                partial_payment_flag = "";
            }else{
                // The flag is set only when change is negative and partial payment is
                // enabled. So an exact payment is not recorded as ivh_partial_paid = YES. That
                // flag then decides the cash payment's ivp_change, the "Remaining Unpaid" label
                // and the vice-screen wording.
                if(set_allow_partial_payment.equals("YES") && change_amount < 0) {
                    partial_payment_flag = "YES";
                }
            }

            // Missing card references make the payment invalid on their own, even when the amounts
            // balance.
            if(reference_input_check_fail == true){
                payment_valid=false;
                Toast toast = Toast.makeText(getApplicationContext(), "Reference No. & Approval Code not input.", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }

            if(payment_valid == true) {
                //Get before this  Device last_id (last running_code)
                Long lastId = 10000l;
                String query_last_id = "SELECT set_next_no from t_setting ; ";
                Cursor cursor_last_id = posDB.rawQuery(query_last_id, null);
                if (cursor_last_id != null && cursor_last_id.moveToFirst()) {
                    String slastId = cursor_last_id.getString(0);
                    if (slastId.equals("")) {
                        lastId = 10000l;
                        Long nextId = lastId + 1;
                        posDB.execSQL("update   t_setting  set  set_next_no = '" + nextId + "'   ;");
                    } else {
                        lastId = Long.valueOf(slastId);
                        if (lastId.equals(0L)) {
                            lastId = 10000l;
                            Long nextId = lastId + 1;
                            posDB.execSQL("update   t_setting  set  set_next_no = '" + nextId + "'   ;");
                        } else {
                            Long nextId = lastId + 1;
                            posDB.execSQL("update   t_setting  set  set_next_no = '" + nextId + "'   ;");
                        }
                    }
                }
                cursor_last_id.close();
                //default branch check - If there, show
                String this_doc_no = set_sales_doc_prefix;
                if(!set_default_branch_code.equals("")){
                    this_doc_no = set_default_branch_code+this_doc_no;
                }
                //default device check - If there, show
                if(!set_default_device_code.equals("")) {
                    this_doc_no = this_doc_no + "-" + set_default_device_code + "-";
                }
                this_doc_no = this_doc_no + String.valueOf(lastId);

                Long selected_document_type_nextId_by_type = 10000l;

                // Only the first t_cart_document_type row is used. If its title is found in
                // t_document_type, the number is rebuilt from that type's prefix and its own
                // doc_next_no counter. lastId stays the header id in both cases.
                Cursor cursor_document_type = posDB.rawQuery("select *    from t_cart_document_type    ", null);
                if (cursor_document_type != null && cursor_document_type.moveToFirst()) {

                    Cursor cursor_document_type_info = posDB.rawQuery("select *   from t_document_type   where doc_title = ? ", new String[]{String.valueOf(cursor_document_type.getString(cursor_document_type.getColumnIndex("cdt_title")))});
                    if (cursor_document_type_info != null && cursor_document_type_info.moveToFirst()) {

                        String selected_document_type_code = cursor_document_type_info.getString(cursor_document_type_info.getColumnIndex("doc_code"));
                        String selected_document_type_title = cursor_document_type_info.getString(cursor_document_type_info.getColumnIndex("doc_title"));
                        String selected_document_type_prefix = cursor_document_type_info.getString(cursor_document_type_info.getColumnIndex("doc_prefix"));
                        selected_document_type_nextId_by_type = cursor_document_type_info.getLong(cursor_document_type_info.getColumnIndex("doc_next_no"));

                        set_document_title = selected_document_type_title;
                        set_document_code = selected_document_type_code;

                        this_doc_no = selected_document_type_prefix;

                        //this_doc_no used for Print
                        //default branch check - If there, show
                        if(!set_default_branch_code.equals("")){
                            this_doc_no = set_default_branch_code+this_doc_no;
                        }
                        //default device check - If there, show
                        if(!set_default_device_code.equals("")) {
                            this_doc_no = this_doc_no + "-" + set_default_device_code + "-";
                        }

                        this_doc_no = this_doc_no + String.valueOf(selected_document_type_nextId_by_type);


                        selected_document_type_nextId_by_type = selected_document_type_nextId_by_type + 1;
                        // The per-type counter is written back before the header is inserted. For
                        // example, doc_next_no 501 numbers this sale 501 and stores 502.
                        posDB.execSQL("update   t_document_type  set  doc_next_no = '" + selected_document_type_nextId_by_type + "'  where doc_title = ?   ;", new Object[]{String.valueOf(selected_document_type_title)});


                    }
                    cursor_document_type_info.close();
                }
                // The header insert that follows uses ivh_id lastId, an empty sync, mode POS and
                // status POSTED. ivh_payment_amount and ivh_amount_paid both receive payment, and
                // the discount total comes from the summary cursor, which is still open.
                cursor_document_type.close();

                //Insert Invoice Header
                tranDB.execSQL("insert into t_invoice_header (" +
                        "   ivh_id ," +
                        "   ivh_doc_no ," +
                        "   ivh_doc_title ," +
                        "   ivh_doc_type ," +
                        "   ivh_date ," +
                        "   ivh_customer_code ," +
                        "   ivh_customer_name ," +
                        "   ivh_customer_address_billing ," +
                        "   ivh_customer_address_delivery ," +
                        "   ivh_customer_gst_no ," +
                        "   ivh_customer_discount ," +
                        "   ivh_discount_total," +
                        "   ivh_total_before_gst," +
                        "   ivh_gst_amount," +
                        "   ivh_total_amount ," +
                        "   ivh_rounding_amount," +
                        "   ivh_total_amount_rounded," +
                        "   ivh_payment_amount," +
                        "   ivh_change_amount," +
                        "   ivh_latitude," +
                        "   ivh_longitude," +
                        "   ivh_sync," +
                        "   ivh_operation_mode," +
                        "   ivh_partial_paid," +
                        "   ivh_amount_paid," +
                        "   ivh_status," +
                        "   created_date," +
                        "   modified_date " +
                        "   ) " +
                        "values (   " +
                        "?, " +
                        "  ?, " +
                        "  ?, " +
                        "  ?, " +
                        "  ?, " +
                        "  ?, " +
                        "  ?, " +
                        "  ?, " +
                        "  ?, " +
                        "  ?, " +
                        "  ?, " +
                        "  ?, " +
                        " ?, " +
                        " ?, " +
                        " ?, " +
                        " ?, " +
                        "  ?, " +
                        "  ?, " +
                        "  ?, " +
                        "  ?, " +
                        "  ?, " +
                        "  '', " +
                        "  'POS', " +
                        "  ?, " +
                        "  ?, " +
                        "  'POSTED', " +
                        "  ?, " +
                        " ? " +
                        " );", new Object[]{
                        String.valueOf(lastId),
                        this_doc_no,
                        String.valueOf(set_document_title),
                        String.valueOf(set_document_code),
                        this_date_stamp,
                        String.valueOf(customer_code),
                        String.valueOf(customer_name),
                        String.valueOf(customer_address_billing),
                        String.valueOf(customer_address_delivery),
                        String.valueOf(customer_gst_no),
                        String.valueOf(customer_discount),
                        String.valueOf(cursor.getString(cursor.getColumnIndex("discount_amount"))),
                        String.valueOf(before_gst_amount),
                        String.valueOf(final_gst_amount),
                        String.valueOf(final_amount),
                        String.valueOf(rounding),
                        String.valueOf(final_amount_rounded),
                        String.valueOf(payment),
                        String.valueOf(change_amount),
                        String.valueOf(current_latitude),
                        String.valueOf(current_longitude),
                        partial_payment_flag,
                        String.valueOf(payment),
                        this_time_stamp,
                        this_time_stamp});

                //Insert Item

                Cursor cursor_cart = posDB.rawQuery("SELECT * FROM t_cart ", null);
                // Each cart line becomes a t_invoice_item row keyed by lastId and this_doc_no. Its
                // stock movement, add-ons and reservation release follow.
                if (cursor_cart != null && cursor_cart.getCount() > 0) {
                    cursor_cart.moveToFirst();
                    if (cursor_cart != null) {
                        do {

                            // Values are bound as text in column-list order. The last two
                            // placeholders take this_time_stamp for the created and modified
                            // dates.
                            tranDB.execSQL("insert into t_invoice_item (" +
                                    "   ivi_header_id ," +
                                    "   ivi_doc_no ," +
                                    "   ivi_product_id ," +
                                    "   ivi_product_code," +
                                    "   ivi_product_barcode," +
                                    "   ivi_product_name," +
                                    "   ivi_serial_no," +
                                    "   ivi_remark," +
                                    "   ivi_color," +
                                    "   ivi_size," +
                                    "   ivi_pattern," +
                                    "   ivi_price ," +
                                    "   ivi_cost," +
                                    "   ivi_quantity," +
                                    "   ivi_uom," +
                                    "   ivi_discount_percentage," +
                                    "   ivi_discount_value," +
                                    "   ivi_discount_total," +
                                    "   ivi_total_before_gst," +
                                    "   ivi_gst_mode," +
                                    "   ivi_gst_code," +
                                    "   ivi_gst_percentage," +
                                    "   ivi_gst_amount," +
                                    "   ivi_total_amount," +
                                    "   ivi_salesperson," +
                                    "   ivi_sync," +
                                    "   ivi_status," +
                                    "   created_date," +
                                    "   modified_date " +
                                    "   ) " +
                                    "values (   " +
                                    "?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  ?, " +
                                    "  '', " +
                                    "  'POSTED', " +
                                    "  ?, " +
                                    " ? " +
                                    " );", new Object[]{
                                    String.valueOf(lastId),
                                    this_doc_no,
                                    String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_product_id"))),
                                    String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_product_code"))),
                                    String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_product_barcode"))),
                                    String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_product_name"))),
                                    String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_serial_no"))),
                                    String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_remark"))),
                                    String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_color"))),
                                    String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_size"))),
                                    String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_pattern"))),
                                    String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_price"))),
                                    String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_cost"))),
                                    String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_quantity"))),
                                    String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_uom"))),
                                    String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_percentage"))),
                                    String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_value"))),
                                    String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_total"))),
                                    String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_total_before_gst"))),
                                    String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_mode"))),
                                    String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_code"))),
                                    String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_percentage"))),
                                    String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_amount"))),
                                    String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_total_amount"))),
                                    String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_salesperson"))),
                                    this_time_stamp,
                                    this_time_stamp});

                            //Stock balance update
                            double user_minus = 0.0f;
                            double user_plus = 0.0f;
                            Long lastItemId = 0l;

                            // Takes the highest rowid in t_invoice_item, which in the usual case
                            // is the row just inserted. Add-on rows and ivi_total_addon refer to
                            // it.
                            String query_last_item_id = " select rowid from t_invoice_item order by rowid desc limit 1; ";
                            Cursor cursor_last_item_id = tranDB.rawQuery(query_last_item_id, null);
                            if (cursor_last_item_id != null && cursor_last_item_id.moveToFirst()) {
                                lastItemId = cursor_last_item_id.getLong(0);
                            }
                            cursor_last_item_id.close();
                            // Stock changes only for products whose pdt_inventory_tracking is YES.
                            // user_plus stays zero here, so a row is written only for a positive
                            // quantity. For example, balance 10 and quantity 3 store balance 7 and
                            // a movement from 10 to 7, described as "Sales: " plus the document
                            // number.
                            Cursor cursor_pdt_balance = posDB.rawQuery("select * from t_product        where pdt_id = ? ", new String[]{String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_product_id")))});
                            if (cursor_pdt_balance != null && cursor_pdt_balance.moveToFirst()) {
                                if (cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_inventory_tracking")).equals("YES")) {
                                    user_minus = cursor_cart.getDouble(cursor_cart.getColumnIndex("crt_quantity"));
                                    double balance_before = cursor_pdt_balance.getDouble(cursor_pdt_balance.getColumnIndex("pdt_balance"));
                                    double balance_after = cursor_pdt_balance.getDouble(cursor_pdt_balance.getColumnIndex("pdt_balance")) - user_minus;
                                    if (user_plus > 0 || user_minus > 0) {
                                        posDB.execSQL("update t_product set pdt_balance = '" + String.valueOf(balance_after) + "',       modified_date = '" + this_time_stamp + "'  where pdt_id = ?  ;", new Object[]{String.valueOf(cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_id")))});
                                        tranDB.execSQL("insert into t_stock_transaction (" +
                                                "   tra_date ," +
                                                "   tra_user ," +
                                                "   tra_description ," +
                                                "   tra_product_id ," +
                                                "   tra_product_code ," +
                                                "   tra_balance_before ," +
                                                "   tra_quantity_plus ," +
                                                "   tra_quantity_minus ," +
                                                "   tra_balance_after ," +
                                                "   tra_status ," +
                                                "   created_date ," +
                                                "   modified_date " +
                                                "   ) " +
                                                "values (   " +
                                                "?, " +
                                                "  ?, " +
                                                "  ?, " +
                                                "  ?, " +
                                                "  ?, " +
                                                "  ?, " +
                                                "  ?, " +
                                                "  ?, " +
                                                "  ?, " +
                                                " 'POSTED', " +
                                                "? ," +
                                                " ?   " +
                                                " );", new Object[]{
                                                this_time_stamp_date,
                                                String.valueOf(current_full_name),
                                                String.valueOf("Sales: " + this_doc_no),
                                                String.valueOf(cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_id"))),
                                                String.valueOf(cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_code"))),
                                                String.valueOf(balance_before),
                                                String.valueOf(user_plus),
                                                String.valueOf(user_minus),
                                                String.valueOf(balance_after),
                                                this_time_stamp,
                                                this_time_stamp});

                                    }
                                }
                            }
                            cursor_pdt_balance.close();

                            //Get Addon Total
                            float this_addon_sum = 0.0f;

                            // Each add-on of this cart line is copied with the header id, document
                            // number and item rowid. Its crd_total_amount is added to
                            // this_addon_sum, so add-ons of 1.50 and 2.00 give 3.50.
                            Cursor cursor_addon = posDB.rawQuery("select * from t_cart_addon    where crd_crt_id = ? ", new String[]{String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_id")))});
                            if (cursor_addon != null && cursor_addon.getCount() > 0) {
                                cursor_addon.moveToFirst();
                                if (cursor_addon != null) {
                                    do {

                                        tranDB.execSQL("insert into t_invoice_item_addon (" +
                                                "   ivd_header_id ," +
                                                "   ivd_doc_no ," +
                                                "   ivd_ivi_id ," +
                                                "   ivd_addon_id ," +
                                                "   ivd_addon_code ," +
                                                "   ivd_addon_name," +
                                                "   ivd_price," +
                                                "   ivd_cost," +
                                                "   ivd_quantity ," +
                                                "   ivd_uom," +
                                                "   ivd_total_amount," +
                                                "   ivd_sync," +
                                                "   created_date," +
                                                "   modified_date " +
                                                "   ) " +
                                                "values (   " +
                                                "?, " +
                                                "  ?, " +
                                                "  ?, " +
                                                "  ?, " +
                                                "  ?, " +
                                                "  ?, " +
                                                "  ?, " +
                                                "  ?, " +
                                                "  ?, " +
                                                "  ?, " +
                                                "  ?, " +
                                                "  '', " +
                                                " ?, " +
                                                " ? " +
                                                " );", new Object[]{
                                                String.valueOf(lastId),
                                                this_doc_no,
                                                String.valueOf(lastItemId),
                                                String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_addon_id"))),
                                                String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_addon_code"))),
                                                String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_addon_name"))),
                                                String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_price"))),
                                                String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_cost"))),
                                                String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_quantity"))),
                                                String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_uom"))),
                                                String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("crd_total_amount"))),
                                                this_time_stamp,
                                                this_time_stamp});
                                        this_addon_sum = this_addon_sum + cursor_addon.getFloat(cursor_addon.getColumnIndex("crd_total_amount"));
                                    } while (cursor_addon.moveToNext());
                                }
                            }
                            // After the cursor closes, the sum is written to the item's
                            // ivi_total_addon.
                            cursor_addon.close();
                            //ivi_total_addon
                            tranDB.execSQL("update   t_invoice_item  set  ivi_total_addon = '" + String.valueOf(this_addon_sum) + "'   where ivi_id ='" + lastItemId + "'  ;");
                            //Release if Cart have a reservation
                            posDB.execSQL("delete from    t_reserve  where rsv_id  = ?   ;", new Object[]{String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_reserve_id")))});
                            // Both reservation tables are cleared for this line's crt_reserve_id,
                            // releasing the reserved cart once it is sold.
                            posDB.execSQL("delete from    t_reserve_cart  where rcrt_reserve_id  = ?   ;", new Object[]{String.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_reserve_id")))});

                        }while(cursor_cart.moveToNext());
                    }
                }
                cursor_cart.close();
                //Insert Payment Mode
                cash_mode_involved = false;

                // Each cart payment becomes a t_invoice_payment row. The name comes from
                // t_payment_mode, except that code CASH is always named "Cash". Reference and
                // approval come from t_cart_payment_info when a row exists, otherwise they stay
                // empty.
                Cursor c_payment_mode = posDB.rawQuery("SELECT * FROM t_cart_payment  ", null);
                if (c_payment_mode != null && c_payment_mode.getCount() > 0) {
                    c_payment_mode.moveToFirst();
                    if (c_payment_mode != null) {
                        do {

                            String this_payment_mode_name = "";
                            String this_payment_mode_reference_no = "";
                            String this_payment_mode_approval_no = "";

                            Cursor cursor_payment_info = posDB.rawQuery("select *    from t_payment_mode    where pym_code = ? ", new String[]{String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_code")))});
                            if (cursor_payment_info != null && cursor_payment_info.moveToFirst()) {

                                this_payment_mode_name = cursor_payment_info.getString(cursor_payment_info.getColumnIndex("pym_name"));
                            }

                            Cursor cursor_payment_info2 = posDB.rawQuery("select *    from t_cart_payment_info    where ctpi_code = ? ", new String[]{String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_code")))});
                            if (cursor_payment_info2 != null && cursor_payment_info2.moveToFirst()) {

                                this_payment_mode_reference_no = cursor_payment_info2.getString(cursor_payment_info2.getColumnIndex("ctpi_reference_no"));
                                this_payment_mode_approval_no = cursor_payment_info2.getString(cursor_payment_info2.getColumnIndex("ctpi_approval_no"));
                            }
                            cursor_payment_info.close();
                            cursor_payment_info2.close();

                            // Only cash rows record change: '0.00' for a partial payment,
                            // otherwise the change formatted with Locale.US, for example 2.65.
                            // Other modes record '0'.
                            if(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_code")).equals("CASH")){
                                cash_mode_involved = true;
                                if(partial_payment_flag.equals("YES")){
                                    tranDB.execSQL("insert into t_invoice_payment (" +
                                            "   ivp_doc_no ," +
                                            "   ivp_ivh_id ," +
                                            "   ivp_sync ," +
                                            "   ivp_payment_code ," +
                                            "   ivp_payment_name ," +
                                            "   ivp_reference_no ," +
                                            "   ivp_approval_no ," +
                                            "   ivp_amount ," +
                                            "   ivp_change " +
                                            "   ) " +
                                            "values (   " +
                                            "  ?, " +
                                            "  ?, " +
                                            "  '', " +
                                            "  ?, " +
                                            "  ?, " +
                                            "  ?, " +
                                            "  ?, " +
                                            "  ?, " +
                                            "  '0.00'   " +
                                            " );", new Object[]{
                                            this_doc_no,
                                            String.valueOf(lastId),
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_code"))),
                                            String.valueOf("Cash"),
                                            String.valueOf(this_payment_mode_reference_no),
                                            String.valueOf(this_payment_mode_approval_no),
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_amount")))});

                                }else {
                                    tranDB.execSQL("insert into t_invoice_payment (" +
                                            "   ivp_doc_no ," +
                                            "   ivp_ivh_id ," +
                                            "   ivp_sync ," +
                                            "   ivp_payment_code ," +
                                            "   ivp_payment_name ," +
                                            "   ivp_reference_no ," +
                                            "   ivp_approval_no ," +
                                            "   ivp_amount ," +
                                            "   ivp_change " +
                                            "   ) " +
                                            "values (   " +
                                            "  ?, " +
                                            "  ?, " +
                                            "  '', " +
                                            "  ?, " +
                                            "  ?, " +
                                            "  ?, " +
                                            "  ?, " +
                                            "  ?, " +
                                            "  ?   " +
                                            " );", new Object[]{
                                            this_doc_no,
                                            String.valueOf(lastId),
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_code"))),
                                            String.valueOf("Cash"),
                                            String.valueOf(this_payment_mode_reference_no),
                                            String.valueOf(this_payment_mode_approval_no),
                                            String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_amount"))),
                                            String.format(Locale.US, "%.2f",roundTwoDecimals(change_amount))});
                                }
                            }else{
                                tranDB.execSQL("insert into t_invoice_payment (" +
                                        "   ivp_doc_no ," +
                                        "   ivp_ivh_id ," +
                                        "   ivp_sync ," +
                                        "   ivp_payment_code ," +
                                        "   ivp_payment_name ," +
                                        "   ivp_reference_no ," +
                                        "   ivp_approval_no ," +
                                        "   ivp_amount ," +
                                        "   ivp_change " +
                                        "   ) " +
                                        "values (   " +
                                        "  ?, " +
                                        "  ?, " +
                                        "  '', " +
                                        "  ?, " +
                                        "  ?, " +
                                        "  ?, " +
                                        "  ?, " +
                                        "  ?, " +
                                        "  '0'   " +
                                        " );", new Object[]{
                                        this_doc_no,
                                        String.valueOf(lastId),
                                        String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_code"))),
                                        String.valueOf(this_payment_mode_name),
                                        String.valueOf(this_payment_mode_reference_no),
                                        String.valueOf(this_payment_mode_approval_no),
                                        String.valueOf(c_payment_mode.getString(c_payment_mode.getColumnIndex("ctp_amount")))});
                            }
                        } while (c_payment_mode.moveToNext());
                    }
                }
                c_payment_mode.close();

                // Shows the absolute change. An underpaid total of 12.35 with 10.00 paid shows
                // 2.35, and the label below is changed to "Remaining Unpaid".
                fpayment.setText(String.valueOf(String.format("%.2f",roundTwoDecimals(payment))));
                fchange.setText(String.valueOf(String.format("%.2f",roundTwoDecimals(Math.abs(change_amount)))));

                if (partial_payment_flag.equals("YES")) {
                    labal_change.setText("Remaining Unpaid");
                }

           /*Try VFD*/
            vfd_total_amount_paid = String.valueOf(String.format("%.2f",roundTwoDecimals(payment)));
            vfd_total_amount_change = String.valueOf(String.format("%.2f",roundTwoDecimals(Math.abs(change_amount))));
            /*End Try VFD*/

                //Disable Numeric Pad
                payment_tab_content fragment = (payment_tab_content) getSupportFragmentManager().findFragmentById(R.id.viewpager);
                // The fragment found by the pager's id is cast to payment_tab_content and told to
                // stop taking input. The pager and Pay button are then hidden, so the finished
                // sale cannot be paid again from this screen.
                fragment.disable_payment();

                viewPager.setVisibility(View.GONE);

                button_payment.setVisibility(View.GONE);

                if (Build.VERSION.RELEASE.startsWith("5")) {
                    //To check that it is Lollipop
                    String hid = (hashCode()) + "";
                }


                // Cart, add-ons, payment info and staff are cleared, and the customer is reset to
                // CASH / Cash Sales for the next sale.
                posDB.execSQL("delete from t_cart_payment_info; ");
                posDB.execSQL("delete from t_cart; ");
                posDB.execSQL("delete from t_cart_addon; ");
                posDB.execSQL("update   t_cart_customer  set  ctc_code = 'CASH',  ctc_name = 'Cash Sales',  ctc_gst_no = '',  ctc_group = '',  ctc_discount_percentage = '0',  ctc_address_billing = '',  ctc_address_delivery = ''    ;");
                posDB.execSQL("delete from t_cart_staff; ");

                Toast.makeText(getApplicationContext(), "Payment Success with doc# " + this_doc_no, Toast.LENGTH_LONG).show();

                // lastId is reassigned above, so an anonymous Runnable cannot capture it. The id
                // is copied to the last_id_memory field first for both branches, and the document
                // number, by which print_invoice_aio finds the invoice, to last_doc_no_memory.
                if(set_printing_status.equals("YES")){
                    //Insert Print Action
                    last_id_memory = lastId;
                    last_doc_no_memory = this_doc_no;
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {

                            // STANDARD printing depends on cash and the feature setting. With cash
                            // and set_sunmi_feature on, the drawer opens through the printer
                            // service and print gets "NO". With cash but the feature off, print
                            // gets "YES". Without cash, print gets "NO".
                            if(device_type.equals("STANDARD")) {
                                if(cash_mode_involved){
                                    if(set_sunmi_feature.equals("YES")) {
                                        /*SUNMI V1*/
                                        if(set_open_drawer.equals("YES")) {
                                            open_sunmi_drawer();
                                        }
                                        /*END SUNMI V1*/
                                        form_checkout.this.MyPrintInvoice.print(String.valueOf(last_id_memory),Integer.valueOf(set_print_quantity),"NO");

                                    }else {
                                        form_checkout.this.MyPrintInvoice.print(String.valueOf(last_id_memory), Integer.valueOf(set_print_quantity), "YES");
                                    }
                                }else{

                                    form_checkout.this.MyPrintInvoice.print(String.valueOf(last_id_memory),Integer.valueOf(set_print_quantity),"NO");
                                }
                            }
                            // DORVINIX and SZICOD create a fresh print_invoice_aio for each sale
                            // and close it after printing. The third argument is "YES" only when
                            // cash was involved.
                            if(device_type.equals("DORVINIX") || device_type.equals("SZICOD")) {
                                try {
                                    if(cash_mode_involved){
                                        MyPrintInvoice_AIO = new print_invoice_aio(getApplicationContext());
                                        MyPrintInvoice_AIO.print(last_doc_no_memory,Integer.valueOf(set_print_quantity),"YES");
                                        MyPrintInvoice_AIO.close();
                                    }else{
                                        MyPrintInvoice_AIO = new print_invoice_aio(getApplicationContext());
                                        MyPrintInvoice_AIO.print(last_doc_no_memory,Integer.valueOf(set_print_quantity),"NO");
                                        MyPrintInvoice_AIO.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }else{
                    // Without auto-print, only the drawer is handled. It opens on STANDARD devices
                    // with cash and set_open_drawer YES, either through the printer service or
                    // through print_open_drawer's Bluetooth open, print and close sequence. Errors
                    // are only logged.
                    last_id_memory = lastId;
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {

                            Log.d("OpenDrawer", "Drawer Open Call Started1");
                            if(device_type.equals("STANDARD")) {
                                if(cash_mode_involved){
                                    if(set_sunmi_feature.equals("YES")) {
                                        /*SUNMI V1*/
                                        if(set_open_drawer.equals("YES")) {
                                            open_sunmi_drawer();
                                        }
                                        /*END SUNMI V1*/
                                    }else{
                                        if(set_open_drawer.equals("YES")) {
                                            Log.d("OpenDrawer", "Drawer Open Call Started");
                                            print_open_drawer MyPrintOpenDrawer = new print_open_drawer(getApplicationContext());
                                            try {
                                                MyPrintOpenDrawer.openBT();
                                                MyPrintOpenDrawer.print();
                                                MyPrintOpenDrawer.closeBT();

                                                Log.d("OpenDrawer", "Drawer Opened");
                                            } catch (NullPointerException npe) {
                                                npe.printStackTrace();
                                            } catch (IOException ioe) {
                                                ioe.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    });
                }

                // The T1 screen shows the absolute change, labelled "Remaining" for a partial
                // payment.
                if(partial_payment_flag.equals("YES")) {
                    display_sunmi_vice_screen_total("Remaining: ", "RM " + vfd_total_amount_change);
                }else{
                    display_sunmi_vice_screen_total("Change: ", "RM " + vfd_total_amount_change);
                }

                /*Send Amount to VFD*/
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // Writes Payment and Change on two lines. Each label is padded to 8
                            // characters and each amount is right-aligned in 11. The change text
                            // is the absolute value.
                            ByteArrayOutputStream vfd_data = new ByteArrayOutputStream();
                            vfd_data.write(0x0C);
                            vfd_data.write(0x0B);
                            vfd_data.write(padRight("Payment:",8).getBytes("GB18030"));
                            vfd_data.write(padLeft(vfd_total_amount_paid, 11).getBytes("GB18030"));
                            if(partial_payment_flag.equals("YES")){
                                vfd_data.write(0x0A);
                                vfd_data.write(0x0D);
                                vfd_data.write(padRight("Change:",8).getBytes("GB18030"));
                                vfd_data.write(padLeft(vfd_total_amount_change,11).getBytes("GB18030"));
                            }else{
                                vfd_data.write(0x0A);
                                vfd_data.write(0x0D);
                                vfd_data.write(padRight("Change:",8).getBytes("GB18030"));
                                vfd_data.write(padLeft(vfd_total_amount_change,11).getBytes("GB18030"));
                            }
                            byte[] SData= vfd_data.toByteArray();
                            MyPrintVFD.send_data(SData);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });

                //Send POS Display Data
                if(!set_pdisplay_address.equals("")) {
                    String info_display="Thank You";
                    pdisplay_summary = "<summary> <info>" + String.valueOf(info_display) + "</info> <before_tax_total>" + String.valueOf(String.format("%.2f",roundTwoDecimals(before_gst_amount))) + "</before_tax_total> <tax>" + String.valueOf(String.format("%.2f",roundTwoDecimals(final_gst_amount))) + "</tax> <total>" +  String.format("%.2f",(roundTwoDecimals(final_amount_rounded))) + "</total> <payment>" + String.format("%.2f",roundTwoDecimals(payment)) + "</payment> <change>" + String.format("%.2f",roundTwoDecimals(change_amount)) + "</change></summary>";
                    pdisplay_text = "<data>" + pdisplay_summary + pdisplay_item +  "</data>";
                    mysend_pdisplay_data = new send_pdisplay_data(getApplicationContext(), pdisplay_text);
                    mysend_pdisplay_data.execute();
                }

                // DISPLAY_PAID_INFO tells the T2 screen to show the total, payment, change and a
                // thank-you message.
                if(set_sunmi_t2_vice_screen.equals("YES")) {
                    //Send POS Display Data
                    Intent i = new Intent("REFRESH_SUNMI_T2_SCREEN");
                    i.putExtra("action", "DISPLAY_PAID_INFO");
                    i.putExtra("total_amount",String.format("%.2f",roundTwoDecimals(final_amount_rounded)));
                    i.putExtra("payment_amount", String.format("%.2f", (roundTwoDecimals(payment))));
                    i.putExtra("change_amount", String.format("%.2f",roundTwoDecimals(change_amount)));
                    i.putExtra("message","Thank You!");
                    getApplication().sendBroadcast(i);
                }
                //DISPLAY_PAID_INFO

            }else{
                // Shown in addition to any specific toast raised above.
                Toast toast = Toast.makeText(getApplicationContext(), "Invalid Payment Amount", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }
        }
        cursor.close();
    }

    /**
     * Rebuilds pdisplay_item from scratch, one <item> per t_cart line. Code, name and unit are
     * HTML-encoded; quantity and unit are joined by a space; the discount text is passed as is;
     * the line total is formatted with %.2f. An empty cart leaves pdisplay_item empty.
     */
    public void compute_cart_display(){
        Cursor c = posDB.rawQuery("SELECT * FROM t_cart ", null);
        pdisplay_item="";
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            if (c != null) {
                do {
                    String crt_name =c.getString(c.getColumnIndex("crt_product_name"));
                    String crt_code =c.getString(c.getColumnIndex("crt_product_code"));
                    String crt_quantity =c.getString(c.getColumnIndex("crt_quantity"));
                    String crt_discount =c.getString(c.getColumnIndex("crt_discount_total"));
                    String crt_uom =c.getString(c.getColumnIndex("crt_uom"));
                    String crt_amount =c.getString(c.getColumnIndex("crt_total_amount"));
                    pdisplay_item = pdisplay_item + "<item> <code>" + TextUtils.htmlEncode(String.valueOf(crt_code)) + "</code> <name>" + TextUtils.htmlEncode(String.valueOf(crt_name)) + "</name> <quantity>" + crt_quantity + " " + TextUtils.htmlEncode(String.valueOf(crt_uom)) + "</quantity> <discount>" + crt_discount + "</discount> <price>" +  String.format("%.2f",(Float.valueOf(crt_amount))) + "</price></item>";
                }while(c.moveToNext());
            }
        }
        c.close();
    }

    /**
     * Pages come from mytablist by position, so tab order matches the list built in onCreate.
     */
    public class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            HashMap<String, String> dataMap = mytablist.get(position);
            // Creates a new fragment with the application context and the mode code.
            // FragmentPagerAdapter calls this only when it holds no fragment for that position.
            return new payment_tab_content(getApplicationContext(),dataMap.get("code"));
        }

        @Override
        public int getCount() {
            // Uses the static count set in onCreate.
            return int_items;

        }

        /**
         * This method returns the title of the tab according to the position.
         */

        @Override
        public CharSequence getPageTitle(int position) {
            HashMap<String, String> dataMap = mytablist.get(position);
            // The tab title is the mode name, which is "Cash" for the first tab.
            return (CharSequence) dataMap.get("name");
        }
    }

    /**
     * A configuration change closes this screen and, if t_cart still has lines, opens a new
     * checkout that reloads settings and totals. The orientation switch takes no action.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int orientation = newConfig.orientation;

        switch(orientation) {


            case Configuration.ORIENTATION_LANDSCAPE:
                break;


            case Configuration.ORIENTATION_PORTRAIT:
                break;


        }
        //restart activity
        finish();
        // Counts cart lines. After a completed sale the cart is empty, so no new checkout starts.
        Cursor c = posDB.rawQuery("SELECT count(crt_id) as total  FROM t_cart ", null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            if (c != null) {
                if(c.getInt(c.getColumnIndex("total")) >0) {
                    Intent act_checkout = new Intent(getApplicationContext(), form_checkout.class);
                    startActivity(act_checkout);
                }
            }
        }
        c.close();
    }

    /**
     * Called by the payment tabs through call_refresh_payment and once from onCreate. It sums
     * every t_cart_payment amount, rounds to two decimals and shows the result in fpayment, which
     * process_checkout later parses as the payment.
     */
    @Override
    public void refresh_payment(){
        Cursor cursor_payment = posDB.rawQuery("select sum(ctp_amount) as total   from t_cart_payment ", null);
        if (cursor_payment != null && cursor_payment.moveToFirst()) {
            fpayment.setText(String.valueOf(String.format("%.2f",roundTwoDecimals(cursor_payment.getFloat(cursor_payment.getColumnIndex("total"))))));
        }
        cursor_payment.close();
    }

    /**
     * Sends a title and content line to the T1 vice screen. They go into a JSON object, which is
     * wrapped in Data with the TEXT model, serialized with Gson and sent as a DATA packet to the
     * DSKernel display package. Send results are only logged. The setting check also guards
     * mDSKernel, which exists only when this setting is "YES".
     */
    public void display_sunmi_vice_screen_total(String line1, String line2){
        if(set_sunmi_vice_screen.equals("YES")) {
            ISendCallback myISendCallback = new ISendCallback() {
                @Override
                public void onSendSuccess(long l) {
                    Log.d("PCloudDebug", "onSendSuccess at sendDSDInfo_test/MainActivity");
                }

                @Override
                public void onSendFail(int i, String s) {
                    Log.d("PCloudDebug", "onSendFail at sendDSDInfo_test/MainActivity:" + s);
                }

                @Override
                public void onSendProcess(long l, long l1) {
                    Log.d("PCloudDebug", "onSendProcess at sendDSDInfo_test/MainActivity");

                }
            };
            JSONObject json = new JSONObject();
            try {
                json.put("title", line1);
                json.put("content", line2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String jsonStr = json.toString();
            Gson gson = new Gson();
            Data data = new Data();
            //Ex: DATA MODEL - TEXT / QRCODE / MOV
            data.dataModel = DataModel.TEXT;
            data.data = jsonStr;
            String dataJson = gson.toJson(data);
            DataPacket myDataPacket = new DataPacket.Builder(DSData.DataType.DATA)
                    .recPackName(DSKernel.getDSDPackageName())
                    .data(dataJson)
                    .addCallback(myISendCallback)
                    .isReport(true).build();
            mDSKernel.sendData(myDataPacket);
        }
    }

    //SUNMI T1 VICE SCREEN - class Data
    public class Data {
        /**
         * Gson serializes these two fields into the packet body sent by
         * display_sunmi_vice_screen_total.
         */
        public DataModel dataModel;
        public String data;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Stops and shuts down the text-to-speech engine when t1 is set.
     */
    @Override
    public void onPause(){
        if(t1 !=null){
            t1.stop();
            t1.shutdown();
        }
        super.onPause();
    }

    /**
     * Closes the Bluetooth link of the STANDARD printer before finishing. onDestroy closes it
     * again and ignores any exception.
     */
    @Override
    public void onBackPressed() {

        if(device_type.equals("STANDARD")) {
            try {
                MyPrintInvoice.closeBT();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.finish();
    }

    /**
     * Releases what onCreate set up: the print_vfd USB receiver, the STANDARD Bluetooth link, the
     * location listener and the printer service binding.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyPrintVFD.unregister_usb_receiver();
        if(device_type.equals("STANDARD")) {
            try {
                MyPrintInvoice.closeBT();
            } catch (Exception e) {
            }

            //Location Listerner
            if(set_location_tracking.equals("YES")) {
                if (myLocation != null) {
                    myLocation.end_location_listerner();
                    myLocation = null;
                    Log.d("PCartLocation", "Location Listerner Ended from OnDestroy");
                }
            }
        }
        disconnectSummiAIDLService();
    }

    /**
     * Keeps at most two decimals using DecimalFormat's default HALF_EVEN rounding and drops
     * trailing zeros. Examples: 7.456 gives "7.46", which parses to 7.46, and 5.0 gives "5", which
     * parses to 5.0. The formatted text is parsed back with Double.valueOf, so the format uses US
     * symbols and always writes '.' as the decimal separator.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Selects the first adapter item equal to value and stops. With no match the selection is left
     * unchanged. The spinner's adapter must be an ArrayAdapter or the cast fails.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if(adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }

    /**
     * String padding
     * @param s string args
     * @param n length args
     * @return string
     */
    public static String padRight(String s, int n) {
        // Left-justifies s in a field of n characters. padRight("Change:",8) adds one space and
        // padRight("",8) gives eight spaces. Longer strings are not cut.
        return String.format("%1$-" + n + "s", s);
    }

    /**
     * Right-justifies s in n characters. padLeft("12.35",11) gives six spaces followed by 12.35.
     * Longer strings are returned whole.
     */
    public static String padLeft(String s, int n) {
        return String.format("%1$" + n + "s", s);
    }

    /**
     * Text-to-speech engine, released in onPause when set.
     */
    TextToSpeech t1;

    /**
     * Delegates to connectSummiAIDLService.
     */
    private void  initAIDLService(){
        //service is residing in another package.
        Log.d("AIDL","initAIDLService()");
        connectSummiAIDLService();
    }
    /**
     * Asks the bound printer service to open the drawer. While the binding is not complete or has
     * been lost, it does nothing. The result callback only logs. It is called from background
     * Runnables after a cash sale.
     */
    public void open_sunmi_drawer(){
        if(
            sunmi_service != null){
            Log.d("AIDL","Run openDrawer 1");
            try {
                sunmi_service.openDrawer(new ICallback(){

                    @Override
                    public void onRunResult(boolean isSuccess, int code, String msg) throws RemoteException {
                        Log.d("AIDL","Run openDrawer");
                    }

                    @Override
                    public IBinder asBinder() {
                        return null;
                    }
                });
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts and binds the printer service by explicit package and action. bindService reports
     * whether the request was accepted, which is kept in sunmi_bound; the binder itself arrives
     * later in connService.
     */
    public void connectSummiAIDLService(){
        Intent intent = new Intent();
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        getApplication().getApplicationContext().startService(intent);
        sunmi_bound = getApplication().getApplicationContext().bindService(intent, connService, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds whenever the bind request was accepted, and clears the reference so later drawer
     * calls are skipped.
     */
    public void disconnectSummiAIDLService(){
        if(sunmi_bound) {
            // Unbinds through the application context that was used to bind, and resets the flag
            // so a second call does nothing.
            getApplication().getApplicationContext().unbindService(connService);
            sunmi_bound = false;
            sunmi_service = null;
        }
    }

    /**
     * True once onServiceConnected has stored the binder, until a disconnect or unbind clears it.
     */
    public boolean isConnect() {
        return sunmi_service != null;
    }
}
