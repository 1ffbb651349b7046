/*
 * Runs a screen for collecting payment on a customer's open invoices: the user picks a customer,
 * toggles invoices in a multi-select list, and posts one collection for their summed outstanding
 * amount. onCreateView loads settings and payment modes from pcart_db, wires the buttons and the
 * list, and prepares the receipt printer, pole display and secondary screen. The selection lives
 * in selected_document_to_pay_list. compute_amount turns it into three amount labels, and
 * process_payment reads those labels back, writes a collection header plus one item per invoice
 * into pcart_transaction_db, marks each invoice paid, then resets the screen and may print.
 * Customer fields filled by display_customer_info feed the header insert, so it must have run for
 * the chosen customer before posting.
 */
package my.com.jallevo.pcartv2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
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
 * A Fragment whose two database handles are opened in onCreateView and closed in onDestroyView, so
 * every method that queries them assumes the view currently exists.
 */
public class f_money_collection extends Fragment {

    public static int int_items = 0;
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    /**
     * Payment-mode code mapped to display name, in insertion order: CASH first, then the
     * t_payment_mode rows. The spinner items are this map's entries, which is why process_payment
     * casts the selection to Map.Entry. A table row whose pym_code is CASH replaces the name but
     * keeps the first position.
     */
    LinkedHashMap mapData;
    Spinner spinner_money_payment_mode;
    print_vfd MyPrintVFD;
    ListView cartList;
    ListView documentList;
    TextView textView_money_amount,textView_money_amount_rounding,textView_money_amount_rounded;
    TextView textView_customer_code,textView_customer_name;
    SwipeDetector MySwipeDetector;
    TextView textView_description;
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    /**
     * Holds the collection number that the print runnable in process_payment passes to the receipt
     * printer.
     */
    Long last_id_memory;
    String device_type;
    String set_company_name;
    String set_operation_mode = "";
    String set_special_password = "";
    String set_open_drawer = "";
    String set_gst;
    String set_gst_computation;
    String set_collection_doc_prefix = "";
    Double customer_discount = 0.0;
    String set_pdisplay_address;
    send_pdisplay_data mysend_pdisplay_data;
    String set_select_staff = "";
    String set_sunmi_vice_screen = "";
    String set_sunmi_feature;
    /**
     * Filled from the set_auto_print_invoice column; "YES" enables printing after each posted
     * payment.
     */
    String set_printing_status = "";
    /**
     * Parsed with Integer.valueOf at print time; onCreateView sets it to "1" when the column is
     * null.
     */
    String set_print_quantity = "";
    float set_gst_percentage= 0f;
    String set_orientation = "";
    String this_time_stamp = "";
    String this_time_stamp_date_only = "";
    String this_time_stamp_date = "";
    String staff_id_selected = "";
    String staff_name_selected = "";
    String staff_code_selected = "";
    String this_crt_id_selected;
    String pdisplay_text;
    String pdisplay_summary;
    String pdisplay_item;
    private int yr,mon,dy,hr,min,sec;
    DSKernel mDSKernel;
    /**
     * Lookup key for display_customer_info and display_document; set from the picker's result and
     * emptied after each posted payment.
     */
    String selected_customer_code = "";
    /**
     * Written on the UI thread in process_payment and read later by the print runnable to choose
     * which print call to make.
     */
    boolean cash_mode_involved = false;
    /**
     * Copy of the matched t_customer row, written by display_customer_info and bound into the
     * collection header insert.
     */
    String customer_code="";
    String customer_name="";
    String customer_address_billing="";
    String customer_address_delivery="";
    String customer_gst_no="" ;
    /**
     * Invoice ids, taken from the text of each row's list_doc_id view, that the user has toggled
     * on. remove_array_item replaces this list object, so no other code should keep a reference to
     * it.
     */
    List<String> selected_document_to_pay_list = new  ArrayList<String>();
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> map = new HashMap<String, String>();
    /**
     * Request codes matched in onActivityResult; the customer picker is started with
     * PICK_CUSTOMER_REQUEST.
     */
    static final int PICK_CUSTOMER_REQUEST = 1;
    static final int PICK_DOCUMENT_REQUEST = 2;
    /**
     * Created, with openBT called on a background thread, only when device_type is STANDARD; every
     * use in this class sits behind the same check.
     */
    print_collection_receipt MyPrintCollectionReceipt;

    /**
     * The context argument is not used; the fragment is built with no arguments.
     */
    public static Fragment newInstance(Context context) {
        f_money_collection f = new f_money_collection();
        return f;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters from the container are not applied to
        // the root view.
        final View view = inflater.inflate(R.layout.f_money_collection, null);
        //get a reference to the SQLite database
        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);
        //set reference toside list container in main view
        cartList = view.findViewById(R.id.cartList);
        documentList = view.findViewById(R.id.documentList);
        documentList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The list field outlives the view, so it is emptied whenever the view is rebuilt;
        // highlights are drawn only from this list.
        selected_document_to_pay_list.clear ();

        textView_money_amount = view.findViewById(R.id.money_amount);
        textView_money_amount_rounding = view.findViewById(R.id.money_amount_rounding);
        textView_money_amount_rounded = view.findViewById(R.id.money_amount_rounded);
        textView_customer_code = view.findViewById(R.id.textView_cus_code);
        textView_customer_name = view.findViewById(R.id.textView_cus_name);
        textView_description = view.findViewById(R.id.money_description);

        spinner_money_payment_mode = view.findViewById(R.id.money_payment_mode);



        // Only the first t_setting row is read; when there is none, every set_ field keeps its
        // initializer.
        Cursor cursor = posDB.rawQuery("select * from t_setting ",null);
        if (cursor != null  && cursor.moveToFirst()) {
            set_company_name=cursor.getString(cursor.getColumnIndex("set_company_name"));
            set_operation_mode=cursor.getString(cursor.getColumnIndex("set_operation_mode"));
            set_special_password=cursor.getString(cursor.getColumnIndex("set_special_password"));
            set_open_drawer=cursor.getString(cursor.getColumnIndex("set_open_drawer"));
            set_gst=cursor.getString(cursor.getColumnIndex("set_gst"));
            set_gst_computation=cursor.getString(cursor.getColumnIndex("set_gst_computation"));
            set_gst_percentage=cursor.getFloat(cursor.getColumnIndex("set_gst_percentage")) + 0f;
            device_type=cursor.getString(cursor.getColumnIndex("set_device_type"));
            set_pdisplay_address=cursor.getString(cursor.getColumnIndex("set_pdisplay_address"));
            set_select_staff=cursor.getString(cursor.getColumnIndex("set_select_staff"));
            set_sunmi_vice_screen=cursor.getString(cursor.getColumnIndex("set_sunmi_vice_screen"));
            set_sunmi_feature=cursor.getString(cursor.getColumnIndex("set_sunmi_feature"));
            set_orientation=cursor.getString(cursor.getColumnIndex("set_orientation"));
            set_collection_doc_prefix=cursor.getString(cursor.getColumnIndex("set_collection_doc_prefix"));
            set_printing_status=cursor.getString(cursor.getColumnIndex("set_auto_print_invoice"));
            set_print_quantity=cursor.getString(cursor.getColumnIndex("set_print_quantity"));

            if(set_print_quantity==null){set_print_quantity="1";}

        }
        cursor.close();


        mapData  = new LinkedHashMap();
        mapData.put("CASH", "Cash");


        // Appends every configured payment mode after CASH, in query order.
        Cursor c2 = posDB.rawQuery("SELECT * FROM t_payment_mode   ", null);
        if (c2 !=null && c2.getCount() > 0) {
            c2.moveToFirst();
            if (c2 != null) {
                do {

                    mapData.put(c2.getString(c2.getColumnIndex ("pym_code")), c2.getString(c2.getColumnIndex ("pym_name")));

                } while (c2.moveToNext());
            }
        }
        c2.close();

        LinkedHashMapAdapter Payment_Mode_adapter=new LinkedHashMapAdapter<>(getActivity(),android.R.layout.simple_spinner_item,mapData);
        Payment_Mode_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_money_payment_mode.setAdapter(Payment_Mode_adapter);

        ImageButton btn_add_customer = view.findViewById(R.id.btn_add_customer);
        // implement setOnClickListener event on item view.
        btn_add_customer.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent act_add_customer = new Intent(v.getContext (), select_customer.class);
                act_add_customer.putExtra("document_mode", "DEPOSIT_COLLECTION");
                startActivityForResult(act_add_customer, PICK_CUSTOMER_REQUEST);
            }
        });



        Button button_payment = view.findViewById(R.id.btn_payment);
        // Posting always goes through a confirmation dialog; only Yes calls process_payment, and
        // Cancel just closes it.
        button_payment.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog pay_confirmation_DialogBox = new AlertDialog.Builder (getContext ())
                        .setTitle("Confirmation")
                        .setMessage("Confirm to Pay selected Invoice(s)? ")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                process_payment();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();

                pay_confirmation_DialogBox.show();
                // AlertDialog.getButton returns the buttons only once the dialog has been shown,
                // so the recoloring has to follow show().
                pay_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext (), R.color.colorAccent));
                pay_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getContext (), R.color.colorAccent));

            }
        });


        //implement setOnItemClickListener event on ListView
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

            // Toggles one invoice. The id comes from the row's list_doc_id text, the highlight and
            // check icon are flipped directly on the clicked view, and compute_amount re-sums the
            // totals from the database. MySelectionAdapter applies the same colors when rows are
            // redrawn, so both depend on the same list.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LinearLayout gl = (LinearLayout) view.findViewById(R.id.LinearLayout_row);
                ImageView iv = (ImageView) view.findViewById(R.id.icon_check);
                TextView txt = (TextView) view.findViewById(R.id.list_doc_id);
                String doc_id_selected = txt.getText().toString();

                if (selected_document_to_pay_list.contains(doc_id_selected)) {
                    //case if exists in array , remove it
                    remove_array_item(doc_id_selected);
                    gl.setBackgroundColor(Color.parseColor("#ffffff"));
                    iv.setVisibility(View.INVISIBLE);
                } else
                {
                    // case if not exists , add it
                    selected_document_to_pay_list.add(doc_id_selected);
                    gl.setBackgroundColor(Color.parseColor("#DADFE1"));
                    iv.setVisibility(View.VISIBLE);
                }

                compute_amount();
            }
        };

        documentList.setOnItemClickListener(itemClickListener);


        String this_orientation = String.valueOf(getScreenOrientation());
        if (this_orientation.equals("2")){
            //LandScape Mode
        }

        // The DSKernel is created only when set_sunmi_vice_screen is YES;
        // display_sunmi_vice_screen_cart_list checks mDSKernel for null before it sends anything.
        if(set_sunmi_vice_screen.equals("YES") ) {
            mDSKernel = DSKernel.newInstance();
            mDSKernel.init(getActivity(), mConnCallback);
            mDSKernel.addReceiveCallback(mReceiveCallback);
        }

        if(device_type.equals ("STANDARD")){
            //Normal Android Version
            MyPrintCollectionReceipt = new print_collection_receipt(getContext ());
            // openBT runs off the UI thread; an IOException is only printed, and later print calls
            // are still made.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        MyPrintCollectionReceipt.openBT();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            });

        }


        // MyPrintVFD is assigned before display_vfd starts its background task, which reads it.
        MyPrintVFD = new print_vfd(getContext());
        display_vfd ();
        // At creation selected_customer_code is empty, so this normally shows the placeholder
        // label.
        display_customer_info();

        return view;
    }


    /**
     * Posts one collection for the selected invoices. It re-runs compute_amount first so the
     * labels match current database values, then parses those labels back as the header amounts.
     * Nothing is written when the selection is empty or when the rounded total is not above zero.
     */
    public void  process_payment (){
        compute_amount();
        if (selected_document_to_pay_list.isEmpty()) {
            Toast toast = Toast.makeText(getActivity(), "Please select document(s) to Pay ", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();
        } else
        {
            // The labels hold String.valueOf of roundTwoDecimals results, such as "12.3" or
            // "-0.02", which Double.valueOf reads back.
            final double selected_amount = Double.valueOf(this.textView_money_amount.getText().toString());
            final double rounding_amount = Double.valueOf(this.textView_money_amount_rounding.getText().toString());
            final double pay_amount = Double.valueOf(this.textView_money_amount_rounded.getText().toString());


            if (pay_amount > 0) {
                //get memory of payment mode
                Map.Entry item = (Map.Entry) spinner_money_payment_mode.getSelectedItem();
                String payment_mode_code = (String) item.getKey();
                // Stays "Cash" when the code has no t_payment_mode row, which is the case for the
                // built-in CASH entry unless the table also defines it.
                String payment_mode_text = "Cash";

                Cursor cursor_payment_info = posDB.rawQuery("select *    from t_payment_mode    where pym_code = ? ", new String[]{String.valueOf(payment_mode_code)});
                if (cursor_payment_info != null && cursor_payment_info.moveToFirst()) {
                    payment_mode_text = cursor_payment_info.getString(cursor_payment_info.getColumnIndex("pym_name"));
                }
                cursor_payment_info.close();

                // This flag reflects only the current payment's mode and decides how its receipt
                // is printed.
                cash_mode_involved = false;
                if (payment_mode_code.equals ("CASH")) {
                    cash_mode_involved = true;
                }

                final Boolean val_opendrawer = false;
                // Calendar.MONTH is zero-based, hence mon + 1. this_time_stamp is year-month-day
                // hour:minute:second with a trailing space and is stored as created_date and
                // modified_date; this_date_stamp is the date part only.
                Calendar c = Calendar.getInstance ();
                yr = c.get(Calendar.YEAR);
                mon = c.get(Calendar.MONTH);
                dy = c.get(Calendar.DAY_OF_MONTH);
                hr = c.get(Calendar.HOUR_OF_DAY);
                min = c.get(Calendar.MINUTE);
                sec = c.get(Calendar.SECOND);
                this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0 ) + ":" + String.format("%02d", sec) + " ";
                this_time_stamp_date = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy);
                //save data with table format
                String this_date_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy);
                //get last insert id

                Long lastId = Long.valueOf(10000);
                // The stored set_next_collection_no is the number this collection takes, and it is
                // advanced by one straight away. Example: stored "10005" gives lastId 10005,
                // document number prefix + 10005, and stores 10006. Null, empty or 0 is treated as
                // 10000 and stores 10001. With no t_setting row, lastId stays 10000 and nothing is
                // stored.
                String query_last_id = "SELECT set_next_collection_no from t_setting ; ";
                Cursor cursor_last_id = posDB.rawQuery(query_last_id, null);

                if (cursor_last_id != null  && cursor_last_id .moveToFirst()) // data is found
                {
                    String slastId = cursor_last_id.getString(0);

                    if (slastId == null || slastId.equals ("")){
                        //if no data, set to 10000
                        lastId = Long.valueOf(10000);
                        Long nextId = lastId + 1;
                        posDB.execSQL("update   t_setting  set  set_next_collection_no = '" + nextId + "'   ;");
                    }else{
                        lastId = Long.valueOf(slastId);
                        if (lastId.equals (0L)){
                            lastId = Long.valueOf(10000);
                            Long nextId = lastId + 1;
                            posDB.execSQL("update   t_setting  set  set_next_collection_no = '" + nextId + "'   ;");
                        }else{
                            Long nextId = lastId + 1;
                            posDB.execSQL("update   t_setting  set  set_next_collection_no = '" + nextId + "'   ;");
                        }
                    }
                }
                cursor_last_id.close();

                // Writes the header with coh_id equal to the collection number, status POSTED, and
                // empty coh_sync and coh_closing_batch. The amounts are the three label values;
                // single quotes in the description become backquotes before binding.
                tranDB.execSQL("insert into t_collection_header (" +
                        "   coh_id , " +
                        "   coh_doc_no , " +
                        "   coh_date , " +
                        "   coh_customer_code , " +
                        "   coh_customer_name , " +
                        "   coh_customer_address_billing , " +
                        "   coh_customer_address_delivery , " +
                        "   coh_customer_gst_no , " +
                        "   coh_description , " +
                        "   coh_total_amount , " +
                        "   coh_rounding_amount , " +
                        "   coh_total_amount_rounded , " +
                        "   coh_payment_mode , " +
                        "   coh_payment_text , " +
                        "   coh_status , " +
                        "   coh_sync , " +
                        "   coh_closing_batch , " +

                        "   created_date, " +
                        "   modified_date " +
                        "   ) values (  " +
                        "?, " +
                        "?, " +

                        "?, " +

                        "?, " +
                        "?, " +

                        "?, " +
                        "?, " +
                        "?, " +

                        "?, " +

                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +

                        "'POSTED', " +
                        "'', " +
                        "'', " +
                        "?, " +
                        "? "+
                        "  );",
                        new Object[]{
                                String.valueOf(lastId),
                                set_collection_doc_prefix + lastId,
                                this_date_stamp,
                                customer_code,
                                customer_name,
                                customer_address_billing,
                                customer_address_delivery,
                                customer_gst_no,
                                textView_description.getText ().toString ().replace ("'","`"),
                                String.valueOf (selected_amount),
                                String.valueOf (rounding_amount),
                                String.valueOf (pay_amount),
                                payment_mode_code,
                                payment_mode_text,
                                this_time_stamp,
                                this_time_stamp
                        });

                // Unlike compute_amount, this lookup does not filter on ivh_partial_paid, so any
                // existing invoice id yields an item line.
                for (String this_doc_id : selected_document_to_pay_list) {

                    String Query = "Select * ,  ivh_total_amount -  ivh_amount_paid as outstanding  from t_invoice_header  where ivh_id = " + this_doc_id + "    ; ";

                    Cursor c_document = tranDB.rawQuery(Query, null);


                    if (c_document != null && c_document.getCount() > 0) {

                        if (c_document != null && c_document.moveToFirst()) {
                            // The item records the outstanding amount read before the update
                            // below, unrounded, while the header holds the rounded totals.
                            // Example: invoices owing 5.12 and 7.20 give items 5.12 and 7.2,
                            // header total 12.32, rounding -0.02 and paid 12.3. The update then
                            // adds that full outstanding to ivh_amount_paid, so each invoice ends
                            // fully paid. It also clears ivh_partial_paid, which drops the invoice
                            // from display_document and compute_amount because both require 'YES',
                            // and it blanks ivh_sync.
                            tranDB.execSQL("insert into t_collection_item (" +
                                    "   coi_header_id , " +
                                    "   coi_doc_no , " +
                                    "   coi_pay_doc_id , " +
                                    "   coi_pay_doc_no, " +
                                    "   coi_pay_doc_amount, " +
                                    "   coi_status, " +
                                    "   coi_sync, " +
                                    "   created_date, " +
                                    "   modified_date " +
                                    "   ) values (  " +
                                    "?, " +
                                    "?, " +
                                    "?, " +
                                    "?, " +
                                    "?, " +
                                    "'POSTED', " +
                                    "'', " +
                                    "?, " +
                                    "? "+
                                    "  );",
                                    new Object[]{
                                            String.valueOf(lastId),
                                            set_collection_doc_prefix + lastId,
                                            c_document.getString(c_document.getColumnIndex("ivh_id")),
                                            c_document.getString(c_document.getColumnIndex("ivh_doc_no")),
                                            c_document.getString(c_document.getColumnIndex("outstanding")),
                                            this_time_stamp,
                                            this_time_stamp
                                    });

                            //update Invoice
                            tranDB.execSQL("update  t_invoice_header   set    ivh_amount_paid = ifnull(ivh_amount_paid,0) + ?  ,   ivh_partial_paid = ''   ,   ivh_sync = ''      where ivh_id  = ?   ;",
                                    new Object[]{
                                            String.valueOf(c_document.getString(c_document.getColumnIndex("outstanding"))),
                                            c_document.getString(c_document.getColumnIndex("ivh_id"))
                                    });
                        }
                    }
                    c_document.close();
                } // next for each


                //finishing
                selected_customer_code = "";
                // Resets to no customer, so the document list then shows only invoices whose
                // customer code is empty, if any, and the three labels drop to zero.
                selected_document_to_pay_list.clear ();
                display_customer_info();
                display_document (selected_customer_code);
                compute_amount();

                Toast toast = Toast.makeText(getActivity (), "Payment Posted with Doc No. #" + lastId, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();


                // Runs only when auto print is on and only on STANDARD devices. A cash payment
                // opens the drawer through open_sunmi_drawer when set_sunmi_feature and
                // set_open_drawer are both YES; that call does nothing while sunmi_service is
                // null. The third print argument is "YES" only for cash without set_sunmi_feature;
                // every other case passes "NO".
                if (set_printing_status.equals("YES")) {
                    last_id_memory = lastId;
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            if(device_type.equals ("STANDARD")){
                                // Normal Android Version
                                if (cash_mode_involved == true){
                                    if (set_sunmi_feature.equals("YES")){
                                        if (set_open_drawer.equals("YES")){
                                            open_sunmi_drawer();
                                        }
                                        MyPrintCollectionReceipt.print(String.valueOf(last_id_memory), Integer.valueOf (set_print_quantity), "NO");
                                    }
                                    else{
                                        MyPrintCollectionReceipt.print(String.valueOf(last_id_memory), Integer.valueOf (set_print_quantity), "YES");
                                    }
                                }else
                                {
                                    MyPrintCollectionReceipt.print(String.valueOf(last_id_memory), Integer.valueOf (set_print_quantity), "NO");
                                }
                            }
                        }
                    });
                }


            }else
            {
                // Reached when the selection sums to zero or less after rounding, for example when
                // the selected ids no longer qualify in compute_amount.
                Toast toast = Toast.makeText(getActivity (), "Total Amount must greater than 0", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }
        } // cek selected group not empty

    }

    /**
     * Only RESULT_OK results are handled. A newly picked customer clears the selection, so no
     * invoice of the previous customer stays counted, then reloads the labels and that customer's
     * invoice list.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_CUSTOMER_REQUEST) {
            if(resultCode == Activity.RESULT_OK){
                selected_customer_code  = data.getStringExtra("CUSTOMER_CODE");
                selected_document_to_pay_list.clear ();
                display_customer_info();
                display_document (selected_customer_code );
            }
        }

        if (requestCode == PICK_DOCUMENT_REQUEST) {
            if(resultCode == Activity.RESULT_OK){
                // The DOCUMENT_ADDED extra is stored as the selected customer code. The invoice
                // list is not reloaded and the selection is kept; only the labels and the totals
                // are refreshed.
                selected_customer_code  = data.getStringExtra("DOCUMENT_ADDED");
                display_customer_info();
                compute_amount ();

            }
        }


    }

    /**
     * Re-sums from the database on each call instead of caching amounts, so the totals follow
     * invoice rows as they change. Ids with no row, or whose ivh_partial_paid is not 'YES', add
     * nothing.
     */
    public void  compute_amount (){

        double final_amount = 0.00;
        double final_amount_rounded = 0.00;
        double final_amount_rounding = 0.00;
        double total_amount_selected = 0.00;


        String this_doc_id;

        for ( Iterator<String> iterator = selected_document_to_pay_list.iterator(); iterator.hasNext(); ) {
            this_doc_id = iterator.next();

            String Query = "Select * , ivh_total_amount -  ivh_amount_paid as outstanding   from t_invoice_header  where ivh_id = " + this_doc_id + "   and ivh_partial_paid = 'YES'  ; ";

            Cursor c = tranDB.rawQuery(Query, null);

            if (c != null && c.getCount() > 0) {
                if (c != null && c.moveToFirst()) {
                    total_amount_selected += c.getDouble(c.getColumnIndex("outstanding"));
                }
            }
            c.close ();
        }

        final_amount = total_amount_selected ;
        // Example: 12.38 * 20 = 247.6, Math.round gives 248, and 248 / 20 = 12.40, so the rounding
        // is +0.02. For 12.32: 246.4 becomes 246, then 12.30, so the rounding is -0.02.
        final_amount_rounded = Double.valueOf(Math.round(final_amount*20))/20;   //round to nearest 0.05
        final_amount_rounding = final_amount_rounded - final_amount; //remaining cent
        // roundTwoDecimals drops trailing zeros, so 12.30 shows as "12.3" and zero as "0.0";
        // process_payment parses these strings back.
        this.textView_money_amount.setText(String.valueOf(roundTwoDecimals(final_amount)));
        this.textView_money_amount_rounding.setText(String.valueOf(roundTwoDecimals(final_amount_rounding)));
        this.textView_money_amount_rounded.setText(String.valueOf(roundTwoDecimals(final_amount_rounded)));
    }


    /**
     * Rebuilds the adapter on every call, listing the customer's invoices still marked
     * ivh_partial_paid 'YES', with the outstanding amount computed in SQL as total minus paid. The
     * selection list is left as it is; MySelectionAdapter re-highlights any id it contains.
     */
    public void display_document(String customer_code){
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();

        HashMap<String, String> map = new HashMap<String, String>();

        Cursor c = tranDB.rawQuery("SELECT * ,     ivh_total_amount -  ivh_amount_paid as outstanding    FROM t_invoice_header    where ivh_customer_code =   ?      and ivh_partial_paid = 'YES'  ", new String[]{String.valueOf(customer_code)});

        if (c != null  && c.getCount() > 0) {
            c.moveToFirst();
            if (c != null) {
                do {

                    String doc_id = c.getString(c.getColumnIndex("ivh_id"));
                    String doc_no = c.getString(c.getColumnIndex("ivh_doc_no"));
                    String doc_date = c.getString(c.getColumnIndex("ivh_date"));
                    // Amounts pass through float before becoming text, so a whole amount shows as
                    // "150.0" and float precision applies.
                    String doc_amount = String.valueOf(c.getFloat(c.getColumnIndex("ivh_total_amount")));
                    String doc_amount_outstanding = String.valueOf(c.getFloat(c.getColumnIndex("outstanding")));

                    map = new HashMap<String, String>();
                    map.put("doc_id", doc_id);
                    map.put("doc_no", doc_no);
                    map.put("doc_date", doc_date);
                    map.put("doc_amount", doc_amount);
                    map.put("doc_amount_outstanding", doc_amount_outstanding);
                    mylist.add(map);
                } while (c.moveToNext());
            }
        }
        c.close();

        // list_doc_id must stay bound to doc_id, because the click handler and MySelectionAdapter
        // read the selected id back from that view's text.
        SimpleAdapter productListAdapter = new MySelectionAdapter(
                getActivity(),
                mylist,
                R.layout.row_collection_document,
                new String[] {"doc_id","doc_no","doc_date", "doc_amount","doc_amount_outstanding"},
                new int[] {R.id.list_doc_id, R.id.list_doc_no, R.id.list_doc_date, R.id.list_doc_amount, R.id.list_doc_outstanding}
        );
        documentList.setAdapter(productListAdapter);

    }

    /**
     * Drops every occurrence of the id by building a new list and pointing the field at it; the
     * click handler adds an id only when it is absent, so at most one is found.
     */
    public void  remove_array_item (String remove_item){

        List<String> new_array_list = new ArrayList<String>();
        String this_doc_id;

        for ( Iterator<String> iterator = selected_document_to_pay_list.iterator(); iterator.hasNext(); ) {
            this_doc_id = iterator.next();

            if (this_doc_id.equals (remove_item)) {
                continue;
            }else{
                new_array_list.add(this_doc_id);
            }
        }
        selected_document_to_pay_list.clear ();
        selected_document_to_pay_list = new_array_list;
    }



    //send to pole display
    public void  display_vfd (){
        // Builds the pole display message on a background thread: the greeting, two control bytes,
        // then the company name cut to its first 20 characters, all encoded as GB18030, sent to
        // MyPrintVFD in one call. A 25-character name keeps only its first 20; an IOException is
        // only printed.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    ByteArrayOutputStream vfd_data = new ByteArrayOutputStream();
                    vfd_data.write(0x0C); //clear
                    vfd_data.write(0x0B); //home
                    vfd_data.write("Welcome to ".getBytes("GB18030"));
                    vfd_data.write(0x0A);
                    vfd_data.write(0x0D);
                    if (set_company_name.length()>20){ vfd_data.write(set_company_name.substring(0, 20).getBytes("GB18030"));  }else{ vfd_data.write(set_company_name.getBytes("GB18030"));  }
                    byte[] SData = vfd_data.toByteArray();
                    MyPrintVFD.send_data(SData);

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });
    }



    /**
     * Saves nothing beyond the default state, so the selected customer and invoice ids are not
     * restored when the fragment is recreated.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Rows are recycled through convertView, so the highlight and check icon are re-applied from
     * selected_document_to_pay_list on every bind; otherwise a reused row would show another
     * invoice's state. The colors match those set in the click handler.
     */
    public class MySelectionAdapter extends SimpleAdapter {

        public MySelectionAdapter(Context context,
                                  List<? extends Map<String, ?>> data, int resource, String[] from,
                                  int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = super.getView(position, convertView, parent);

            LinearLayout gl = (LinearLayout) view.findViewById(R.id.LinearLayout_row);
            ImageView iv = (ImageView)view.findViewById(R.id.icon_check);
            TextView txt = (TextView) view.findViewById(R.id.list_doc_id);
            String doc_id_selected = txt.getText().toString();

            if (selected_document_to_pay_list.contains(doc_id_selected)){
                gl.setBackgroundColor(Color.parseColor("#DADFE1"));
                iv.setVisibility(View.VISIBLE);

            }else{

                gl.setBackgroundColor(Color.parseColor("#ffffff"));
                iv.setVisibility(View.INVISIBLE);
            }

            return view;
        }

    }

    // 1-Portrait 2-LandScape 0-other

    public int getScreenOrientation()
    {
        // Reads the current configuration on each call; orientations other than portrait and
        // landscape map to 0.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            return 1;
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            return 2;
        else
            return 0;
    }


    /**
     * Reloads the staff from the first t_cart_staff row on every resume and blanks the fields when
     * there is none. display_customer_info ends by calling display_sunmi_vice_screen_cart_list, so
     * the secondary screen is refreshed twice per resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        //check existing staff info
        Cursor cursor_set_staff = posDB.rawQuery("select * from t_cart_staff ",null);
        if (cursor_set_staff != null  && cursor_set_staff.moveToFirst()) {
            staff_id_selected = cursor_set_staff.getString(cursor_set_staff.getColumnIndex("csf_staff_id"));
            staff_code_selected = cursor_set_staff.getString(cursor_set_staff.getColumnIndex("csf_code"));
            staff_name_selected = cursor_set_staff.getString(cursor_set_staff.getColumnIndex("csf_name"));
        }else{
            staff_id_selected = "";
            staff_code_selected = "";
            staff_name_selected = "";
        }
        cursor_set_staff.close();

        display_customer_info();
        display_sunmi_vice_screen_cart_list();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Any error from closeBT is swallowed, so teardown still reaches the service unbind.
        if(device_type.equals ("STANDARD")) {try {MyPrintCollectionReceipt.closeBT();  } catch (Exception e) {}  }
        disconnectSummiAIDLService();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes both databases and the pole display's USB receiver. onDestroyView comes before
        // onDestroy, and onCreateView reopens the databases when the view is rebuilt, so no query
        // may run between these two points.
        posDB.close();
        tranDB.close();
        MyPrintVFD.unregister_usb_receiver();
    }


    /**
     * Forgets the staff both in memory and by deleting every t_cart_staff row, so the next
     * onResume also finds none. It resets the customer labels but not selected_customer_code.
     */
    public void clear_info() {

        staff_id_selected = "";
        staff_code_selected = "";
        staff_name_selected = "";

        posDB.execSQL("delete from t_cart_staff; ");

        textView_customer_code.setText("<Select Customer>");
        textView_customer_name.setText("");

    }

    /**
     * Looks up selected_customer_code in t_customer. A match fills both labels and the customer
     * fields used by the header insert; no match shows the placeholder and zeroes
     * customer_discount. It ends by refreshing the secondary screen, whose title depends on the
     * name label set here.
     */
    public void display_customer_info() {

        Cursor cursor = posDB.rawQuery("select * from t_customer where cus_code = ?", new String[]{String.valueOf(selected_customer_code)});

        if (cursor != null  && cursor.moveToFirst()) {

            this.textView_customer_code.setText(cursor.getString(cursor.getColumnIndex ("cus_code")));
            this.textView_customer_name.setText(cursor.getString(cursor.getColumnIndex ("cus_name")));

            customer_code= cursor.getString(cursor.getColumnIndex("cus_code"));
            customer_name= cursor.getString(cursor.getColumnIndex("cus_name"));
            customer_address_billing= cursor.getString(cursor.getColumnIndex("cus_address_billing"));
            customer_address_delivery= cursor.getString(cursor.getColumnIndex("cus_address_delivery"));
            customer_gst_no= cursor.getString(cursor.getColumnIndex("cus_gst_no"));


        }else
        {
            this.textView_customer_code.setText("<Select Customer>");
            this.textView_customer_name.setText("");
            this.customer_discount = 0.00;
        }
        cursor.close();
        display_sunmi_vice_screen_cart_list();
    }

    /**
     * Acts only when set_sunmi_vice_screen is YES. Sends the whole t_cart table as JSON: head
     * names five columns, param1 to param5, and each row fills them with a running number, product
     * name, quantity plus unit, price and amount. KVPList adds the row count as Total Item and the
     * summed amounts, with two decimals, as Total Amount.
     */
    public void display_sunmi_vice_screen_cart_list() {
        if(set_sunmi_vice_screen.equals("YES") ) {

            Log.d("PCloudDebug", "sendDSDInfo_test at MainActivity");

            ISendCallback myISendCallback = new ISendCallback() {
                @Override
                public void onSendSuccess(long packetId) {
                    Log.d("PCloudDebug", "onSendSuccess at sendDSDInfo_test/MainActivity");
                }

                @Override
                public void onSendFail(int errorCode, String message) {
                    Log.d("PCloudDebug", "onSendFail at sendDSDInfo_test/MainActivity:" + message);
                }

                @Override
                public void onSendProcess(long sent, long total) {
                    Log.d("PCloudDebug", "onSendProcess at sendDSDInfo_test/MainActivity");
                }
            };

            JSONObject json_data = new JSONObject();
            JSONObject json_header = new JSONObject();
            try {
                json_header.put("param1", "No.");
                json_header.put("param2", "Product");
                json_header.put("param3", "Quantity");
                json_header.put("param4", "Price");
                json_header.put("param5", "Amount");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONArray jsonArray_rows = new JSONArray();

            double total_amount = 0.0;

            Cursor c = posDB.rawQuery("SELECT * FROM t_cart ", null);
            int crt_count = 0;
            int item_count = 0;
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                if (c != null) {
                    do {
                        crt_count ++;
                        item_count += c.getInt(c.getColumnIndex("crt_quantity"));

                        String crt_id = c.getString(c.getColumnIndex("crt_id"));
                        String crt_name = c.getString(c.getColumnIndex("crt_product_name"));
                        String crt_product_code = c.getString(c.getColumnIndex("crt_product_code"));
                        String crt_product_barcode = c.getString(c.getColumnIndex("crt_product_barcode"));
                        String crt_quantity = c.getString(c.getColumnIndex("crt_quantity"));
                        String crt_uom = c.getString(c.getColumnIndex("crt_uom"));
                        String crt_price = c.getString(c.getColumnIndex("crt_price"));
                        String crt_amount = c.getString(c.getColumnIndex("crt_total_amount"));

                        total_amount += c.getDouble(c.getColumnIndex("crt_total_amount"));

                        JSONObject json_this_row = new JSONObject();
                        try {
                            json_this_row.put("param1", crt_count);
                            json_this_row.put("param2", crt_name);
                            json_this_row.put("param3", crt_quantity+" "+crt_uom);
                            json_this_row.put("param4", crt_price);
                            json_this_row.put("param5", crt_amount);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        jsonArray_rows.put(json_this_row);

                    } while (c.moveToNext());
                }
            }
            c.close();

            try {
                // When the name label reads "Cash Sales", the title greets with the company name;
                // otherwise it uses the label text, which is empty when no customer matched.
                if ( this.textView_customer_name.getText().toString().equals("Cash Sales" ) ) {
                    json_data.put("title", "Welcome to " + set_company_name);
                } else
                {
                    json_data.put("title", "Welcome "+ this.textView_customer_name.getText().toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                json_data.put("head", json_header);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                json_data.put("list", jsonArray_rows);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONArray jsonArray_bottom_data_cols = new JSONArray();
            JSONObject json_bottom_data1 = new JSONObject();

            try {
                json_bottom_data1.put("name", "Total Item");
                json_bottom_data1.put("value", crt_count);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray_bottom_data_cols.put(json_bottom_data1);

            JSONObject json_bottom_data2 = new JSONObject();
            try {
                json_bottom_data2.put("name", "Total Amount");
                json_bottom_data2.put("value", String.format("%.2f", total_amount));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray_bottom_data_cols.put(json_bottom_data2);
            try {
                json_data.put("KVPList", jsonArray_bottom_data_cols);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String jsonStr = json_data.toString();
            Log.d("PCloudDebug", jsonStr);

            // The JSON string becomes the data field of a Data object with model TEXT and is
            // serialized again by Gson, so the receiver gets JSON inside a JSON string.
            Gson gson = new Gson();
            Data data = new Data();
            data.dataModel = DataModel.TEXT;
            data.data = jsonStr;
            String dataJson = gson.toJson(data);

            // The packet is addressed to the package from DSKernel.getDSDPackageName; its send
            // results are only logged by myISendCallback.
            DataPacket myDataPacket = new DataPacket.Builder(DSData.DataType.DATA)
                    .recPackName(DSKernel.getDSDPackageName())
                    .data(dataJson)
                    .addCallback(myISendCallback)
                    .isReport(true)
                    .build();

            // mDSKernel exists only when onCreateView created it.
            if (mDSKernel != null) mDSKernel.sendData(myDataPacket);

        }
    }
    /**
     * Formats with pattern #.##, which uses HALF_EVEN rounding, and US symbols so the decimal
     * separator is always a dot that Double.valueOf can parse. Example: 12.304 becomes 12.3, and
     * -0.0199999 becomes -0.02.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        return Double.valueOf(twoDForm.format(d));
    }

    //connect aidl service
    private void initAIDLService() {
        // Only logs, then delegates to connectSummiAIDLService.
        Log.d("AIDL", "initAIDLService()");
        connectSummiAIDLService();
    }


    public void open_sunmi_drawer() {
        // Skips silently while sunmi_service is null, which it is until onServiceConnected has run
        // after a bind. The drawer result is only logged, and a RemoteException is printed.
        if (sunmi_service != null) {
            Log.d("AIDL", "Run openDrawer 1");

            try {
                sunmi_service.openDrawer(new ICallback() {
                    @Override
                    public void onRunResult(boolean isSuccess, int code, String msg) throws RemoteException {
                        Log.d("AIDL", "Run openDrawer");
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

    //connect to sunmi aidl
    public void connectSummiAIDLService() {
        // Starts and then binds the woyou.aidlservice.jiuiv5 service through the application
        // context. sunmi_bound records whether bindService accepted the request, while
        // sunmi_service is set only later in onServiceConnected, so isConnect stays false until
        // then. disconnectSummiAIDLService unbinds through the same application context.
        Intent intent = new Intent();
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        getActivity().getApplicationContext().startService(intent);
        sunmi_bound = getActivity().getApplicationContext().bindService(intent, connService, Context.BIND_AUTO_CREATE);

    }


    //disconnect from sunmi service
    public void disconnectSummiAIDLService() {
        // Unbinds whenever the bind request was accepted, and clears the reference so
        // open_sunmi_drawer and isConnect see the service as gone.
        if (sunmi_bound) {
            getActivity().getApplicationContext().unbindService(connService);
            sunmi_bound = false;
        }
        sunmi_service = null;
    }


    //check sunmi service
    public boolean isConnect() {
        // True only between onServiceConnected and either onServiceDisconnected or
        // disconnectSummiAIDLService.
        return sunmi_service != null;
    }

    //set sunmi service to null while it disconnected
    private ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service connection drops; sunmi_bound stays true, so
            // disconnectSummiAIDLService still unbinds.
            sunmi_service = null;

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface turns the binder into the IWoyouService proxy that open_sunmi_drawer
            // calls.
            sunmi_service = IWoyouService.Stub.asInterface(service);
        }
    };

    //sunmi printer aidl service
    IWoyouService sunmi_service;
    /**
     * True once bindService has accepted the request; it guards unbindService so that call is made
     * only for an accepted bind.
     */
    boolean sunmi_bound = false;

    //sunmi vice screen feature callback
    IConnectionCallback mConnCallback = new IConnectionCallback() {
        // No-op connection callbacks passed to mDSKernel.init; connection state is not tracked.
        @Override
        public void onDisConnect() {	}

        @Override
        public void onConnected(ConnState state) { }
    };

    //sunmi vice screen feature callback
    IReceiveCallback mReceiveCallback = new IReceiveCallback() {
        // Each incoming file, data or command from the secondary screen is only logged; nothing
        // else acts on it.
        @Override
        public void onReceiveFile(DSFile dsFile) {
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
        public void onReceiveCMD(DSData dsData) {
            Log.d("PCloudDebug", "onReceiveCMD/MainActivity");
        }
    };

    /**
     * Payload that Gson serializes with the fields data and dataModel, so renaming either changes
     * the JSON the secondary screen receives.
     */
    public class Data {
        public String data;
        public DataModel dataModel;
    }

}
