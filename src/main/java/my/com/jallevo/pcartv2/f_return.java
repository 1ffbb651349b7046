/*
 * Runs the sales-return cart screen of the point-of-sale app. It keeps the return cart, its
 * customer and its staff choice in SQLite tables and rebuilds the screen from them. onCreateView
 * opens the shared database handle and reads the settings row that every later branch checks. It
 * then runs display_customer_info, compute_cart_discount and display_cart in that order. onResume,
 * refresh_cart and the delete handler repeat the same three steps. The discount pass writes each
 * line's totals back to t_cart_return, and display_cart only sums the stored values, shows them
 * and sends an XML summary to the customer display when an address is configured.
 */
package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * The fragment also acts as pos_tab_content's cart-refresh callback. It owns one database handle,
 * which runs from onCreateView until onDestroy.
 */
public class f_return extends Fragment implements pos_tab_content.call_refresh_cart {
    /**
     * Opened lazily in onCreateView and closed in onDestroy. Dialog callbacks and background
     * refreshes all use this same handle, so nothing may close it earlier.
     */
    SQLiteDatabase posDB;
    /**
     * Set from Calendar at the start of each discount pass and used only to build this_time_stamp.
     */
    private int yr,mon, dy, hr, min, sec;

    TextView textView_total_amount;
    TextView textView_total_gst;
    TextView textView_gst_amount;
    TextView textView_customer_code;
    TextView textView_customer_name;
    TextView textView_customer_discount;
    TextView textView_total_item;
    TextView textView_info;

    String set_company_name;
    String set_pdisplay_address;
    String device_type;
    /**
     * These settings start as empty strings and are overwritten from the first t_setting row if
     * one exists. set_company_name, set_gst, set_gst_computation, device_type and
     * set_pdisplay_address get no default here.
     */
    String set_orientation="";  String set_operation_mode="";  String set_special_password=""; String set_open_drawer=""; String set_select_staff="";
    String set_gst;  String set_gst_computation;
    /**
     * Read only by display_cart, and only when GST is computed on the header rather than per item.
     */
    float set_gst_percentage=0;
    /**
     * In-memory copy of the t_cart_staff_return row. onResume reloads it; select_staff and
     * clear_info write both the fields and the table. The code is passed on to the product picker.
     */
    String staff_id_selected="";  String staff_code_selected="";  String staff_name_selected="";
    /**
     * Zero-padded "year-MM-dd HH:mm:ss" with a trailing space. It is compared as text with
     * promotion dates and stored as modified_date on recomputed lines.
     */
    String this_time_stamp="";


    /**
     * Customer discount percentage from ctcr_discount_percentage. A value of 0 or less makes
     * compute_cart_discount skip the whole recompute pass.
     */
    Double customer_discount=0.0;

    public static TabLayout tabLayout;
   public static ViewPager viewPager;


    /**
     * Returned as MyAdapter's page count. It is static, so every instance of this fragment shares
     * it.
     */
    public static int int_items = 0 ;

    /**
     * One map per active category, with keys "code" and "name". MyAdapter reads it by page
     * position for the tab content and the tab title.
     */
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<>();
    HashMap<String, String> map = new HashMap<>();




    //Shopping Cart
    ListView cartList;
    /**
     * display_cart rebuilds all three strings on each call. pdisplay_item collects one element per
     * line, pdisplay_summary holds the totals, and pdisplay_text wraps both for
     * send_pdisplay_data.
     */
    String pdisplay_summary;
    String pdisplay_item;
    String pdisplay_text;
    send_pdisplay_data mysend_pdisplay_data;
    /**
     * Held in a field because the delete dialog's positive handler runs after onItemClick has
     * returned and still needs the tapped line's id.
     */
    String this_crt_id_selected;

    //print vfd
    print_vfd MyPrintVFD;

    /**
     * Installed as the list's touch listener so that onItemClick can ask whether the tap that
     * reached it was really a swipe, and in which direction.
     */
    SwipeDetector MySwipeDetector;

    /**
     * Returns a fresh fragment with no arguments bundle; all of its state comes from the database
     * once onCreateView runs.
     */
    public static Fragment newInstance(Context context) {
        f_return f = new f_return();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_return, null);
        // Reuses an open handle when the view is re-created, so only one handle is live and
        // onDestroy closes that one.
        if (posDB == null || !posDB.isOpen()) { posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null); }

        cartList = (ListView) view.findViewById(R.id.cartList);
        textView_total_amount=(TextView) view.findViewById(R.id.txt_total_amount);
        textView_total_gst=(TextView) view.findViewById(R.id.txt_total_gst);
        textView_gst_amount=(TextView) view.findViewById(R.id.textView_gst_amount);
        textView_customer_code=(TextView) view.findViewById(R.id.textView_cus_code);
        textView_customer_name=(TextView) view.findViewById(R.id.textView_cus_name);
        textView_customer_discount=(TextView) view.findViewById(R.id.textView_cus_discount);
        textView_total_item=(TextView) view.findViewById(R.id.txt_total_item);
        textView_info = (TextView) view.findViewById(R.id.textView_info);
        textView_total_item.setText("");



        //get setting
        Cursor cursor =posDB.rawQuery("select * from t_setting "  , null);
        // Only the first settings row is read. With an empty table the fields keep their initial
        // values.
        if(cursor != null  && cursor.moveToFirst())
        {
            set_company_name=cursor.getString(cursor.getColumnIndex("set_company_name"));
            set_operation_mode=cursor.getString(cursor.getColumnIndex("set_operation_mode"));
            set_special_password=cursor.getString(cursor.getColumnIndex("set_special_password"));
            set_open_drawer=cursor.getString(cursor.getColumnIndex("set_open_drawer"));
            set_gst=cursor.getString(cursor.getColumnIndex("set_gst"));
            set_gst_computation=cursor.getString(cursor.getColumnIndex("set_gst_computation"));
            set_gst_percentage=cursor.getFloat(cursor.getColumnIndex("set_gst_percentage")) + 0;

            device_type=cursor.getString(cursor.getColumnIndex("set_device_type"));
            set_pdisplay_address=cursor.getString(cursor.getColumnIndex("set_pdisplay_address"));
            set_orientation=cursor.getString(cursor.getColumnIndex("set_orientation"));
            set_select_staff=cursor.getString(cursor.getColumnIndex("set_select_staff"));
        }
        cursor.close();

        Cursor c =posDB.rawQuery("SELECT * FROM t_category    " +
                        "where cat_status = 'ACTIVE'  "
                , null);
        // Appends one map per active category to mytablist; when no category is active, the list
        // is left as it is.
        if(c!=null && c.getCount()>0)
        {

            int cat_code_col_index = c.getColumnIndex("cat_code");
            int cat_name_col_index = c.getColumnIndex("cat_name");
            c.moveToFirst();
            if(c!=null)
            {
                do
                {

                    map = new HashMap<>();
                    map.put("code",c.getString(c.getColumnIndex("cat_code")));
                    map.put("name",c.getString(c.getColumnIndex("cat_name")));
                    mytablist.add(map);
                }
                while (c.moveToNext()) ;
            }
        }
        c.close();


        // The same detector instance must serve as both the touch listener and the source of swipe
        // results for the click handler below.
        MySwipeDetector = new SwipeDetector();
        cartList.setOnTouchListener(MySwipeDetector);

        // The cart id comes from the hidden list_pdt_id view in the row, which display_cart fills
        // through the SimpleAdapter mapping. A plain tap opens form_cart_return for that line. A
        // right-to-left swipe asks before deleting, and any other swipe does nothing.
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView txt = (TextView) view.findViewById(R.id.list_pdt_id);
                String crt_id_selected = txt.getText().toString();

                this_crt_id_selected =crt_id_selected;
                if (MySwipeDetector.swipeDetected()) {
                    if ( MySwipeDetector.getAction() == SwipeDetector.Action.RL) {

                        AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(getContext())
                                .setTitle("Delete")
                                .setMessage("Do you want to Delete this item?")

                                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // Removes the line and its add-on rows, which are keyed by
                                        // the same id in crdr_crt_id. This keeps the add-on table
                                        // from holding rows for a line that is gone.
                                        posDB.execSQL("delete from  t_cart_return where crtr_id = ?  ;", new Object[]{ this_crt_id_selected });
                                        posDB.execSQL("delete from  t_cart_return_addon where crdr_crt_id = ?  ;", new Object[]{ this_crt_id_selected });

                                        //check any remaining cart, if no cart will remove staff
                                        Cursor c_cart_check = posDB.rawQuery("Select * from t_cart_return  "  , null);
                                        // When the last line has been removed, clear_info drops
                                        // the staff choice and resets the customer to the CASH
                                        // default, so the next return starts from a blank header.
                                        if(c_cart_check!=null && c_cart_check.getCount()>0){ }
                                        else { clear_info(); }
                                        c_cart_check.close();

                                        dialog.dismiss();
                                        // Runs in the usual refresh order: the customer row must
                                        // exist and be read first, the discount pass then writes
                                        // line totals, and display_cart shows what was written.
                                        display_customer_info();
                                        compute_cart_discount();
                                        display_cart();

                                    }})
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
                        delete_confirmation_DialogBox.show();
                        // Button colours are set after show() because the dialog's buttons are not
                        // available until then.
                        delete_confirmation_DialogBox.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
                        delete_confirmation_DialogBox.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));

                    }
                } else {
                    Intent act_open_entry = new Intent(view.getContext(), form_cart_return.class);
                    act_open_entry.putExtra("crtr_id", crt_id_selected.toString());
                    startActivity(act_open_entry);
                }
            }
        };
        cartList.setOnItemClickListener(itemClickListener);


        //btn_add_customer
        ImageButton btn_add_customer = (ImageButton) view.findViewById(R.id.btn_add_customer);
        btn_add_customer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        // Opens the customer picker in RETURN mode. When this screen comes back to the front,
        // onResume rereads t_cart_return_customer.
        Intent act_add_customer = new Intent(v.getContext(), select_customer.class);
        act_add_customer.putExtra("document_mode", "RETURN");
        startActivity(act_add_customer);
            }
        });

        //btn_select_staff
        final ImageButton btn_select_staff = (ImageButton) view.findViewById(R.id.btn_select_staff);
        btn_select_staff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                select_staff();
            }
        });

        // The staff button appears only when the setting is exactly "YES"; any other value hides
        // it and takes it out of the layout.
        if (set_select_staff.equals("YES")){
            btn_select_staff.setVisibility(View.VISIBLE);
        }
        else {
            btn_select_staff.setVisibility(View.GONE);
        }


        //btn_open_drawer
        final ImageButton btn_open_drawer = (ImageButton) view.findViewById(R.id.btn_open_drawer);
        btn_open_drawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // With no special password configured, the drawer opens at once; otherwise
                // access_special_module must get a matching password first.
                if (set_special_password.equals("")){ open_drawer(); }
                else { access_special_module(v); }
            }
        });

        if (set_open_drawer.equals("YES")){
            btn_open_drawer.setVisibility(View.VISIBLE);
        }
        else {
            btn_open_drawer.setVisibility(View.GONE);
        }


        //btn_add_product
        ImageButton btn_add_product = (ImageButton) view.findViewById(R.id.btn_add_product);
        btn_add_product.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent act_add_product = new Intent(v.getContext(), select_product.class);
                // Holds an empty string when no staff is selected.
                act_add_product.putExtra("staff_code", staff_code_selected);
                act_add_product.putExtra("document_mode", "RETURN");
                startActivity(act_add_product);
            }
        });

        //btn_confirm
        ImageButton btn_confirm = (ImageButton) view.findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on display_cart formatting the total with "%.2f", so an empty or fully
                // zero cart shows zero in that same format.
                if (textView_total_amount.getText().toString().equals(String.format("%.2f", 0.0)))
                {
                    Toast toast= Toast.makeText(getActivity(),"Nothing to Confirm", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0,10);
                    toast.show();
                }
                else {
                    // No extras are passed to the confirmation screen; this fragment only checks
                    // that the displayed total is non-zero before starting it.
                    Intent act_checkout = new Intent(v.getContext(), form_confirm_return.class);
                    startActivity(act_checkout);
                }
            }
        });



       // Configuration.ORIENTATION_LANDSCAPE has the value 2, so this flag is true only in
       // landscape.
       boolean orientation_landscape =String.valueOf(getScreenOrientation()).equals("2");


        // The VFD sender must exist before display_vfd queues its background task. onDestroyView
        // releases its USB receiver.
        MyPrintVFD =new print_vfd(getContext());
        display_vfd();

        // First fill of the screen, in the same three-step order that refresh_cart and onResume
        // use.
        display_customer_info();
        compute_cart_discount();
        display_cart();



        return view;
    }


    /**
     * Sends a greeting to the VFD on a background thread. It writes two control bytes, the text
     * "Welcome to ", a line break, then the company name cut to 20 characters. All text is encoded
     * as GB18030, so a 25-character name shows only its first 20. IOExceptions are only printed.
     */
    public void display_vfd(){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run(){
                try {

                    // All bytes are collected in memory first so that send_data gets the whole
                    // message in one call.
                    ByteArrayOutputStream vfd_data = new ByteArrayOutputStream();
                    vfd_data.write(0x0C);
                    vfd_data.write(0x0B);
                    //text
                    vfd_data.write("Welcome to ".getBytes("GB18030"));
                    //new line
                    vfd_data.write(0x0A);
                    vfd_data.write(0x0D);
                    //text
                    if (set_company_name.length() > 20 ){ vfd_data.write(set_company_name.substring(0,20).getBytes("GB18030")); }
                    else { vfd_data.write(set_company_name.getBytes("GB18030")); }

                    // Once the stream is turned into an array, the send happens outside the
                    // stream's writes.
                    byte[] SData = vfd_data.toByteArray();
                    MyPrintVFD.send_data(SData);

                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        });
    }//end of display_vfd


    /**
     * Called through pos_tab_content's callback interface. It repeats the standard refresh so that
     * changes made elsewhere show up here.
     */
    @Override
    public void refresh_cart() {

        display_customer_info();
        compute_cart_discount();
        display_cart();
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Closes the handle opened in onCreateView. Every query path, dialogs included, must have
        // finished by now.
        if (posDB != null) { posDB.close(); }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the print_vfd created in onCreateView; each view creation makes a new sender,
        // so each view destruction releases that view's receiver.
        MyPrintVFD.unregister_usb_receiver();
    }


    /**
     * Maps the current configuration to portrait, landscape or ORIENTATION_UNDEFINED; any value
     * other than the first two gives the last.
     */
    public int getScreenOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return Configuration.ORIENTATION_PORTRAIT;
        }
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        return Configuration.ORIENTATION_UNDEFINED;
    }


    @Override
    public void onResume(){
        super.onResume();

        //Check if staff selected in return page
        Cursor cursor_set_staff =posDB.rawQuery("select * from t_cart_staff_return "  , null);
        // Only the first staff row is read. With no row, the fields and the label are cleared so
        // nothing stale remains from before.
        if( cursor_set_staff != null  && cursor_set_staff.moveToFirst() ) {
            staff_id_selected = cursor_set_staff.getString(cursor_set_staff.getColumnIndex("csfr_staff_id"));
            staff_code_selected = cursor_set_staff.getString(cursor_set_staff.getColumnIndex("csfr_code"));
            staff_name_selected = cursor_set_staff.getString(cursor_set_staff.getColumnIndex("csfr_name"));
            textView_info.setText(staff_code_selected +  ": " + staff_name_selected);
        }
        else {
            staff_id_selected =""; staff_code_selected =""; staff_name_selected ="";
            textView_info.setText( "");
        }
        cursor_set_staff.close();

        // Activities started from this screen (customer, product and line editors) may have
        // changed the tables, so every resume recomputes and redraws.
        display_customer_info();
        compute_cart_discount();

        display_cart();
    }


    /**
     * Resets the header to its defaults both in memory and in the database. The labels are set
     * directly so the screen matches the tables before the next display_customer_info.
     */
    public void clear_info() {
        staff_id_selected=""; staff_code_selected =""; staff_name_selected ="";
        textView_info.setText("");
        posDB.execSQL("delete from t_cart_staff_return; ");

        textView_customer_code.setText("CASH");
        textView_customer_name.setText("Sales Return");
        textView_customer_discount.setText("");
        // This update has no WHERE clause, so it rewrites every row of t_cart_return_customer to
        // the CASH default with a 0 discount.
        posDB.execSQL("update   t_cart_return_customer  set  ctcr_code = 'CASH',  ctcr_name = 'Sales Return',  ctcr_gst_no = '',  ctcr_group = '',  ctcr_discount_percentage = '0',  ctcr_address_billing = '',  ctcr_address_delivery = ''    ;");
    }

    /**
     * Makes sure a customer row exists, inserting CASH / "Sales Return" when the table is empty,
     * then shows the first row. The name "Sales Return" is also what display_cart checks to use a
     * plain greeting. For example, a discount of 5.0 shows "5.0%", and 0 shows nothing.
     */
    public void display_customer_info() {

        //Add default customer "CASH"
        String Query = "select * from t_cart_return_customer  ";
        Cursor cursor_cart_customer = posDB.rawQuery(Query, null);
        // The default insert means the query below finds a row on the normal path. The else branch
        // of that query is reached only if no row can be read.
        if (cursor_cart_customer.getCount()<=0){
            cursor_cart_customer.close();
            posDB.execSQL("INSERT INTO t_cart_return_customer (ctcr_code,ctcr_name,ctcr_gst_no,ctcr_group,ctcr_discount_percentage,ctcr_address_billing,ctcr_address_delivery)  VALUES  ('CASH','Sales Return','','','0','','' );" );

            textView_customer_code.setText("CASH");
            textView_customer_name.setText("Sales Return");
            textView_customer_discount.setText("");
        } else { cursor_cart_customer.close(); }


        //Check if any customer selected
        Cursor cursor =posDB.rawQuery("select * from t_cart_return_customer "  , null);
        // customer_discount is set here too, but compute_cart_discount reads it again itself.
        if( cursor != null  && cursor.moveToFirst() ) {
            customer_discount = cursor.getDouble(cursor.getColumnIndex("ctcr_discount_percentage"));
            textView_customer_code.setText( cursor.getString(cursor.getColumnIndex("ctcr_code")));
            textView_customer_name.setText( cursor.getString(cursor.getColumnIndex("ctcr_name")));
            if (customer_discount>0){ textView_customer_discount.setText(customer_discount+ "%" );  }
            else { textView_customer_discount.setText("");    }
        }
        else {
            textView_customer_code.setText("");
            textView_customer_name.setText("");
            textView_customer_discount.setText("");
            customer_discount = 0.0;
        }
        cursor.close();
    }

    /**
     * Recomputes lines that have no discount of their own when the customer has a discount. Worked
     * example: price 10 and quantity 3 plus add-on 2 gives 32. At 10% the discount is 3.20 and the
     * net is 28.80. With per-item exclusive GST at 6%, tax is 1.73 and the total is 30.53. Lines
     * that already carry a percentage are skipped.
     */
    public void compute_cart_discount() {

        //Get customer discount
        //Check if any customer selected
        Cursor cursor =posDB.rawQuery("select * from t_cart_return_customer "  , null);
        // Reads the discount here as well, so the pass does not depend on display_customer_info
        // having run first.
        if( cursor != null  && cursor.moveToFirst() ) { //Customer Selected
            customer_discount = cursor.getDouble(cursor.getColumnIndex("ctcr_discount_percentage"));
        }
        else { //No customer selected
            customer_discount = 0.0;
        }
        cursor.close();

        // With no positive customer discount, no row is touched and each line keeps whatever
        // totals are already stored.
        if (customer_discount >0) {
            Log.d("PDiscount", "Discount Computation Start" );

            //Get Date Time
            final Calendar cal = Calendar.getInstance();
            // Time is read once per pass, so every updated line gets the same modified_date and
            // every promotion check uses the same moment.
            yr = cal.get(Calendar.YEAR);
            mon=cal.get(Calendar.MONTH);
            dy=cal.get(Calendar.DATE);
            hr = cal.get(Calendar.HOUR_OF_DAY);
            min = cal.get(Calendar.MINUTE);
            sec = cal.get(Calendar.SECOND);


            this_time_stamp=yr+"-";
            // Calendar.MONTH is zero-based, hence the +1. Every part is zero-padded to two digits.
            this_time_stamp=this_time_stamp+String.format("%02d", (mon+1)) +"-";
            this_time_stamp=this_time_stamp+String.format("%02d", dy) +" ";
            this_time_stamp=this_time_stamp+String.format("%02d", (hr+0)) +":";
            this_time_stamp=this_time_stamp+String.format("%02d", (min+0)) +":";
            // Promotion dates are compared as text with <= and >=. That ordering matches time only
            // because the year comes first and every field is zero-padded.
            this_time_stamp=this_time_stamp+String.format("%02d", (sec)) +" ";


            // Loops over every line of the return cart; an empty cart skips the loop.
            Cursor c =posDB.rawQuery("SELECT * FROM t_cart_return "
                    , null);
            if(c!=null && c.getCount()>0)
            {

                c.moveToFirst();
                if (c != null) {
                    do {
                        Log.d("PDiscount", "Discount Computation for "+ c.getString(c.getColumnIndex("crtr_product_barcode")) );

                        // Numbers are stored as text and parsed with Double.valueOf. A null column
                        // throws NullPointerException, and non-numeric text throws
                        // NumberFormatException, which ends the pass.
                        double input_price=Double.valueOf(c.getString(c.getColumnIndex("crtr_price")));
                        double input_quantity=Double.valueOf(c.getString(c.getColumnIndex("crtr_quantity")));
                        double input_discount_percentage=customer_discount;
                        double total_before_gst_amount=input_price * input_quantity;

                        //Check if got product discount
                        double product_discount_percentage=Double.valueOf(c.getString(c.getColumnIndex("crtr_discount_percentage")));
                        // A line whose own percentage is above 0 keeps its stored totals. Because
                        // this pass writes its chosen percentage into crtr_discount_percentage, a
                        // line it has updated is skipped on later passes.
                        if (product_discount_percentage > 0){
                            //Discount of this product already exist, not to replace with Customer Default Discount.
                        }
                        else { //no product discount be recorded for this product
                            //Check if got any active promotion
                            if (!String.valueOf(c.getString(c.getColumnIndex("crtr_product_barcode"))).equals("")) {
                                // LIKE with wildcards on both sides matches any promotion whose
                                // barcode list contains this barcode as a substring and whose date
                                // range covers the current time.
                                Cursor cursor_promo =posDB.rawQuery("select * from t_promo " +
                                                "       where pro_barcode_list like ? " +
                                                "  and pro_start_date <= ?  and pro_end_date >= ? " +
                                                " "
                                        , new String[]{ "%" + c.getString(c.getColumnIndex("crtr_product_barcode")) + "%", this_time_stamp, this_time_stamp });
                                // Only the first matching promotion row is read, and the higher of
                                // the two percentages wins. For example, promo 5% against customer
                                // 10% gives 10%, while promo 15% gives 15%.
                                if( cursor_promo != null  && cursor_promo.moveToFirst() ) {
                                    //Promotion found
                                    input_discount_percentage = Double.valueOf(cursor_promo.getString(cursor_promo.getColumnIndex("pro_discount_percentage")));
                                    //compare to customer discount, use higher one.
                                    if (customer_discount > input_discount_percentage){
                                        input_discount_percentage = customer_discount;
                                    }

                                }
                                cursor_promo.close();
                            }

                            // A fixed amount that is added on top of the percentage discount.
                            double input_discount_value=Double.valueOf(c.getString(c.getColumnIndex("crtr_discount_value")));

                            //addon total
                            double total_addon_amount=Double.valueOf(c.getString(c.getColumnIndex("crtr_total_addon")));


                            // Add-ons are added before the discount, so the percentage applies to
                            // them as well.
                            total_before_gst_amount=total_before_gst_amount + total_addon_amount;
                            //get all discount
                            double total_discount_amount=roundTwoDecimals(total_before_gst_amount * input_discount_percentage / 100 + input_discount_value);
                            // Example: base 32 at 10% with a fixed value of 1 gives round(3.20 +
                            // 1) = 4.20, leaving 27.80.
                            total_before_gst_amount= total_before_gst_amount  - total_discount_amount;

                            //--------
                            //get gst and total
                            double total_gst_amount=0;
                            double total_after_gst_amount=0;
                            double gst_percentage =Double.valueOf(c.getString(c.getColumnIndex("crtr_gst_percentage")));
                            String gst_mode =String.valueOf(c.getString(c.getColumnIndex("crtr_gst_mode")));
                            String gst_code =String.valueOf(c.getString(c.getColumnIndex("crtr_gst_code")));

                            // Tax is taken per line only when GST is on and computed per ITEM.
                            // HEADER mode and GST-off both store 0 tax, and in HEADER mode
                            // display_cart adds the tax over the summed before-tax amounts.
                            if (set_gst.equals("YES")) {
                                if (set_gst_computation.equals("ITEM")) {
                                    if (gst_mode.equals("INCLUSIVE")) {

                                        // Inclusive prices already hold the tax, so the tax share
                                        // is net × p / (100 + p). For example, 28.80 at 6% gives
                                        // 1.63 tax and 27.17 before tax.
                                        total_gst_amount = roundTwoDecimals( (total_before_gst_amount * gst_percentage) / (gst_percentage + 100) );
                                        total_after_gst_amount = roundTwoDecimals(total_before_gst_amount);
                                        total_before_gst_amount = total_after_gst_amount - total_gst_amount;

                                    } else {
                                        // Exclusive tax is added on top. For example, 28.80 × 6% =
                                        // 1.728, which rounds to 1.73, for a total of 30.53.
                                        total_gst_amount = roundTwoDecimals(total_before_gst_amount * gst_percentage / 100);
                                        total_after_gst_amount = roundTwoDecimals(total_before_gst_amount + total_gst_amount);
                                    }
                                } else {
                                    // In HEADER mode the line's total is just its rounded net, and
                                    // display_cart works out the tax on the header.
                                    total_gst_amount = 0;
                                    total_after_gst_amount = roundTwoDecimals(total_before_gst_amount);
                                }

                            }
                            else {
                                total_gst_amount = 0;
                                total_after_gst_amount = roundTwoDecimals(total_before_gst_amount);
                            }

                            // Writes every derived value back as text from String.valueOf(double).
                            // display_cart reads these columns rather than recomputing anything.
                            posDB.execSQL("update t_cart_return set       crtr_total_before_gst = ?,      crtr_discount_percentage = ?,      crtr_discount_value = ?,      crtr_discount_total = ?,      crtr_gst_amount = ?,      crtr_total_amount = ?,      modified_date = ?      where crtr_id = ?  ;",
                                    new Object[]{ String.valueOf(total_before_gst_amount), String.valueOf(input_discount_percentage), String.valueOf(input_discount_value), String.valueOf(total_discount_amount), String.valueOf(total_gst_amount), String.valueOf(total_after_gst_amount), this_time_stamp, c.getString(c.getColumnIndex("crtr_id")) });
                        }
                    }
                    while (c.moveToNext());
                }
            }
            c.close();
        }//end if
    }


    /**
     * Rebuilds the list and the totals from the stored line values. In HEADER GST mode the tax is
     * recomputed from the summed before-tax amount. For example, 100.00 at 6% becomes tax 6.00 and
     * total 106.00, replacing the per-line sums. When a display address is set, the XML payload is
     * sent.
     */
    public void display_cart(){


        textView_total_item.setText("");
        // Sums are kept in float and rounded to two decimals only when shown.
        float sum_amount=0;
        float sum_before_gst_amount=0;
        float sum_gst=0;

        final ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<>();

        Cursor c =posDB.rawQuery("SELECT * FROM t_cart_return "
                , null);
        pdisplay_item = "";
        int crt_count =0;
        int item_count=0;
        if(c!=null && c.getCount()>0)
        {

            // Column indexes are looked up once, because every row of the same cursor has the same
            // layout.
            final int crt_id_col_index = c.getColumnIndex("crtr_id");
            final int crt_product_name_col_index = c.getColumnIndex("crtr_product_name");
            final int crt_product_code_col_index = c.getColumnIndex("crtr_product_code");
            final int crt_product_barcode_col_index = c.getColumnIndex("crtr_product_barcode");
            final int crt_quantity_col_index = c.getColumnIndex("crtr_quantity");
            final int crt_uom_col_index = c.getColumnIndex("crtr_uom");
            final int crt_amount_col_index = c.getColumnIndex("crtr_total_amount");
            final int crt_serial_no = c.getColumnIndex("crtr_serial_no");
            final int crt_size_no = c.getColumnIndex("crtr_size");
            final int crt_color_no = c.getColumnIndex("crtr_color");
            final int crt_pattern_no = c.getColumnIndex("crtr_pattern");
            final int crt_discount_amount = c.getColumnIndex("crtr_discount_total");
            final int crt_salesperson = c.getColumnIndex("crtr_salesperson");

            c.moveToFirst();
            if (c != null) {
                do {
                    crt_count++;
                    // getInt reads the quantity as an integer, so the fractional part of a
                    // quantity does not count toward the item total.
                    item_count = item_count + c.getInt(crt_quantity_col_index);

                    String crt_id = c.getString(crt_id_col_index);
                    String crt_name = c.getString(crt_product_name_col_index);
                    String crt_code = c.getString(crt_product_code_col_index);
                    String crt_barcode = c.getString(crt_product_barcode_col_index);
                    String crt_quantity = c.getString(crt_quantity_col_index);
                    String crt_uom = c.getString(crt_uom_col_index);
                    String crt_amount = c.getString(crt_amount_col_index);

                    String crt_more_text = "";

                    String crt_more_serial = c.getString(crt_serial_no);
                    if (!crt_more_serial.equals("")) {
                        crt_more_text = crt_more_text + "Serial No.: " + c.getString(crt_serial_no) + "\n";
                    }

                    String crt_more_size = c.getString(crt_size_no);
                    if (!crt_more_size.equals("")) {
                        crt_more_text = crt_more_text + "Size: " + c.getString(crt_size_no) + "\n";
                    }

                    String crt_more_color = c.getString(crt_color_no);
                    if (!crt_more_color.equals("")) {
                        crt_more_text = crt_more_text + "Color: " + c.getString(crt_color_no) + "\n";
                    }

                    String crt_more_pattern = c.getString(crt_pattern_no);
                    if (!crt_more_pattern.equals("")) {
                        crt_more_text = crt_more_text + "Pattern: " + c.getString(crt_pattern_no) + "\n";
                    }

                    // Only the exact text "0" hides the discount line; a stored value such as
                    // "0.0" is still shown.
                    String crt_more_discount = c.getString(crt_discount_amount);
                    if (!crt_more_discount.equals("0")) {
                        crt_more_text = crt_more_text + "Discount Amount: " + c.getString(crt_discount_amount) + "\n";
                    }
                    String crt_more_salesperson = c.getString(crt_salesperson);
                    if (!crt_more_salesperson.equals("")) {
                        crt_more_text = crt_more_text + "Sales Person: " + c.getString(crt_salesperson) + "\n";
                    }

                    // These keys must match the from-array of the SimpleAdapter below, which binds
                    // "id" to list_pdt_id for the click handler.
                    map = new HashMap<>();
                    map.put("id", crt_id);
                    map.put("code", crt_code);
                    map.put("name", crt_name);
                    map.put("barcode", crt_barcode);
                    String crt_quantity_text = crt_quantity + " " + crt_uom;
                    map.put("quantity", crt_quantity_text);
                    // The amount is parsed as a float and formatted to two decimals for both the
                    // row and the display XML.
                    map.put("amount", String.format("%.2f", Float.valueOf(crt_amount)));
                    map.put("text", crt_more_text);
                    map.put("count", String.valueOf(crt_count));
                    mylist.add(map);

                    //---
                    sum_gst = sum_gst+Float.valueOf(c.getString(c.getColumnIndex("crtr_gst_amount")));
                    sum_before_gst_amount = sum_before_gst_amount + Float.valueOf(c.getString(c.getColumnIndex("crtr_total_before_gst")));
                    sum_amount = sum_amount + Float.valueOf(c.getString(c.getColumnIndex("crtr_total_amount")));

                    String crt_discount = c.getString(crt_discount_amount);
                    // Each cart line is added as one <item> element. It is later joined after the
                    // <summary> inside <data>.
                    pdisplay_item=pdisplay_item + "<item> <code>"+TextUtils.htmlEncode(String.valueOf(crt_code)) +"</code> <name>"+TextUtils.htmlEncode(String.valueOf(crt_name)) +"</name> <quantity>"+crt_quantity +" "+ TextUtils.htmlEncode(String.valueOf(crt_uom)) +"</quantity> <discount>"+ crt_discount +"</discount> <price>"+String.format("%.2f", Float.valueOf(crt_amount)) +"</price></item>";
                }
                while (c.moveToNext());
            }
        }
        else { //cart is empty
             if (set_operation_mode.equals("POS")){ }
        }
        c.close();



        // A new adapter is built on each refresh. Keys and view ids are matched by position in the
        // two arrays.
        SimpleAdapter productListAdapter = new SimpleAdapter(getActivity()
                , mylist, R.layout.row_cart
                , new String[]{ "id", "code", "name", "amount", "quantity", "barcode", "text", "count"}
                , new int[]{ R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_amount, R.id.list_pdt_quantity, R.id.list_pdt_barcode , R.id.list_text, R.id.list_pdt_count  });
        cartList.setAdapter(productListAdapter);

        // The totals text always uses "%.2f", which the confirm button checks against to detect an
        // empty cart.
        if (set_gst.equals("YES")) {
            if (set_gst_computation.equals("HEADER")){
                // set_gst_percentage comes from the settings row, not from any line's own rate.
                sum_gst=sum_before_gst_amount*(set_gst_percentage/100);
                sum_amount=sum_before_gst_amount + sum_gst;
                textView_total_gst.setText(String.valueOf(String.format("%.2f",  roundTwoDecimals(sum_gst))));
                textView_total_amount.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(sum_amount)) ));
            }
            else {
                textView_total_gst.setText(String.valueOf(String.format("%.2f",  roundTwoDecimals(sum_gst))));
                textView_total_amount.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(sum_amount)) ));
            }
        }
        else {
            textView_total_gst.setText(String.valueOf(String.format("%.2f",  roundTwoDecimals(sum_gst))));
            textView_total_amount.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(sum_amount)) ));
            // With GST off, the tax label and value are hidden. No branch in this method makes
            // them visible again.
            textView_gst_amount.setVisibility(View.GONE);
            textView_total_gst.setVisibility(View.GONE);
        }


        // Shows a count only when the summed quantity is above zero.
        if (item_count>0){ textView_total_item.setText("Total " +String.valueOf(item_count) + " item(s)"); }
        else { textView_total_item.setText(""); }



        //Start Pdisplay
        if (!set_pdisplay_address.equals("")){
            // The default customer name gets a plain greeting. Any other name is HTML-escaped into
            // the greeting, so characters such as & stay valid inside the XML.
            String info_display;
            if( (textView_customer_name.getText().toString().equals("Sales Return")) ){ info_display = "Welcome"; }
            else{ info_display = "Welcome " + TextUtils.htmlEncode(textView_customer_name.getText().toString()); }
            // Payment and change are always 0.00 on this screen; the three money fields use the
            // same rounded sums as the on-screen totals.
            pdisplay_summary = "<summary> <info>"+info_display+"</info> <before_tax_total>"+ String.format("%.2f", roundTwoDecimals(sum_before_gst_amount)) +"</before_tax_total> <tax>"+ String.format("%.2f", roundTwoDecimals(sum_gst))+"</tax> <total>"+String.format("%.2f", roundTwoDecimals(sum_amount)) +"</total> <payment>0.00</payment> <change>0.00</change></summary>";
            pdisplay_text="<data>" +pdisplay_summary + pdisplay_item + "</data>";

            // A new sender is created for each refresh and given the full data element, summary
            // first and then the items.
            mysend_pdisplay_data = new send_pdisplay_data(getContext(), pdisplay_text);
            mysend_pdisplay_data.execute();
        }



    }//end of display_cart

    /**
     * Asks for the special password before opening the drawer. Pressing an AlertDialog button
     * closes the dialog, so a wrong or empty entry simply closes it without opening the drawer or
     * showing any message.
     */
    public void access_special_module(View view){
        View promptPassword = LayoutInflater.from(getContext() ).inflate(R.layout.prompt_special_password, null);
        AlertDialog myAdminDialogBox = new AlertDialog.Builder(getContext())
                .setTitle("Open Drawer")
                .setMessage("Enter Special Password to Proceed")

                .setView(promptPassword)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        Dialog dlg = (Dialog) arg0;
                        // The input field is found through the dialog passed to the handler, from
                        // the inflated prompt layout.
                        final EditText etxtName = (EditText)dlg.findViewById(R.id.special_password);

                        if (etxtName.getText().toString().length() > 0 )
                        {
                            String input_pwd =etxtName.getText().toString() ;
                            // Exact, case-sensitive match against the stored setting.
                            if (input_pwd.equals(set_special_password)){
                                dlg.dismiss();
                                open_drawer();
                            }
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        myAdminDialogBox.show();
    }

    /**
     * Returns the selected staff code, or an empty string when none is chosen.
     */
    public String get_selected_staff() {

        return  staff_code_selected;
    }


    /**
     * Shows a full-screen grid of active staff, headed by a "Clear Selection" entry. Tapping an
     * entry stores or clears the choice in the fields, the label and t_cart_staff_return, then
     * closes the dialog.
     */
    public void select_staff() {
        View promptView = LayoutInflater.from(getContext() ).inflate(R.layout.pop_select_staff, null, false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

        alertDialogBuilder.setView(promptView);


        TextView textView_title = (TextView) promptView.findViewById(R.id.textView_title);
        textView_title.setText("Select Staff");




        final GridView itemList = (GridView) promptView.findViewById(R.id.gridView_item);

        // PORTRAIT gives 3 columns and LANDSCAPE gives 6. Any other setting leaves the grid's
        // layout default.
        if (set_orientation.equals("PORTRAIT")){
            itemList.setNumColumns(3);
        }

        if (set_orientation.equals("LANDSCAPE")){
            itemList.setNumColumns(6);
        }


        final ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<>();
        // The click handler treats id "0" as the clear entry rather than as a staff member.
        map.put("id", "0");
        map.put("name", "Clear Selection");
        map.put("code", "");
        mylist.add(map);

        // Only ACTIVE staff are listed, in the order the query returns them.
        Cursor c =posDB.rawQuery("select * from t_staff " +
                "       where stf_status = 'ACTIVE' "
                , null);
        if (c != null && c.getCount() > 0) {

            int stf_id_col_index = c.getColumnIndex("stf_id");
            int stf_name_col_index = c.getColumnIndex("stf_name");
            int stf_code_col_index = c.getColumnIndex("stf_code");
            c.moveToFirst();
            if (c != null) {
                do {
                    String stf_id = c.getString(stf_id_col_index);
                    String stf_name = c.getString(stf_name_col_index);
                    String stf_code = c.getString(stf_code_col_index);

                    map = new HashMap<>();
                    map.put("id", stf_id);
                    map.put("name", stf_name);
                    map.put("code", stf_code);
                    mylist.add(map);

                }
                while (c.moveToNext());
            }
        }
        c.close();


        SimpleAdapter staffListAdapter = new SimpleAdapter(getContext()
                , mylist, R.layout.row_staff_selection_grid
                , new String[]{"id", "name", "code"}
                , new int[]{R.id.list_staff_id, R.id.list_staff_name, R.id.list_staff_code});
        itemList.setAdapter(staffListAdapter);



        // setup a dialog window
       alertDialogBuilder.setCancelable(false);

        final AlertDialog alertD = alertDialogBuilder.create();
        // Clearing these flags and asking for ALWAYS_VISIBLE makes the dialog window focusable and
        // shows the soft keyboard with it.
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);


        // Window attributes are copied and changed before show() so the dialog opens at full width
        // and height.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        // The three hidden text views in each grid cell carry the id, name and code given to the
        // SimpleAdapter.
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView txt = (TextView) view.findViewById(R.id.list_staff_id);
                TextView txt2 = (TextView) view.findViewById(R.id.list_staff_name);
                TextView txt3 = (TextView) view.findViewById(R.id.list_staff_code);

                // Clearing deletes every row of the staff table, so onResume later finds none and
                // keeps the fields empty.
                if (txt.getText().toString().equals("0")) {
                    //clear selection
                    staff_id_selected="";  staff_code_selected =""; staff_name_selected ="";
                    textView_info.setText("");
                    posDB.execSQL("delete from t_cart_staff_return; ");
                }
                else {

                    staff_id_selected = txt.getText().toString();
                    staff_name_selected = txt2.getText().toString();
                    staff_code_selected = txt3.getText().toString();
                    textView_info.setText(staff_code_selected + ": " + staff_name_selected);

        //Update into Database
        Cursor cursor_set_staff =posDB.rawQuery("select * from t_cart_staff_return "  , null);
        // Keeps a single current staff member: existing rows are all overwritten by an update with
        // no WHERE clause, and an empty table gets one insert.
        if( cursor_set_staff != null  && cursor_set_staff.moveToFirst() ) {
            posDB.execSQL("update   t_cart_staff_return  set  csfr_staff_id = ?,  csfr_code = ?,  csfr_name = ?   ;", new Object[]{ staff_id_selected, staff_code_selected, staff_name_selected } );
        }//end if
        else { posDB.execSQL("INSERT INTO t_cart_staff_return (csfr_staff_id,csfr_code,csfr_name)  VALUES  (?,?,? );", new Object[]{ staff_id_selected, staff_code_selected, staff_name_selected } ); }//end else
        cursor_set_staff.close();
                }
                // Both branches close the dialog, so a single tap both chooses and dismisses.
                alertD.dismiss();

            }
        };

        itemList.setOnItemClickListener(itemClickListener);
        alertD.show();

        // Since the dialog is not cancelable, the back key does nothing, and only this button or a
        // grid tap closes it.
        ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new SelectStaffCustomListener(alertD, promptView));
    }
    /**
     * Click listener for the close button of the staff dialog; it cancels the dialog only when the
     * clicked view is button_close.
     */
    class SelectStaffCustomListener implements View.OnClickListener {

        private final Dialog dialog;
        private final View promptView;

        public SelectStaffCustomListener(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;

        }
        @Override
        public void onClick(View v) {
            // The id check means a listener attached to any other view leaves the dialog open.
            if (v.getId() == R.id.button_close) {
                dialog.cancel();
            }
        }
    }


    /**
     * Opens the cash drawer on a background thread, using the driver that matches device_type. Any
     * other device type does nothing. NullPointerException and IOException are only printed, so a
     * failed open gives the user no feedback.
     */
    public void open_drawer(){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run(){
                // STANDARD devices must open the connection, print and close it in that order.
                if (device_type.equals("STANDARD")){
                    print_open_drawer print_open_drawer = new print_open_drawer(getContext());
                    try {
                        print_open_drawer.openBT();
                        print_open_drawer.print();
                        print_open_drawer.closeBT();
                        Log.d("OpenDrawer", "Drawer Opened");
                    }catch(NullPointerException e){
                        e.printStackTrace();
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                }

                // This device type uses the all-in-one driver, which prints and closes without a
                // separate open step.
                if (device_type.equals("DORVINIX")){
                    print_open_drawer_aio print_open_drawer_aio = new print_open_drawer_aio(getContext());
                    try {
                        print_open_drawer_aio.print();
                        print_open_drawer_aio.close();
                        Log.d("OpenDrawer", "Drawer Opened");
                    }catch(NullPointerException e){
                        e.printStackTrace();
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                }


            }
        });
    }

    /**
     * Rounds to two decimals by formatting with the pattern "0.00" and parsing the text back. For
     * example, 1.728 becomes "1.73" and then 1.73. DecimalFormat rounds half-even by default.
     */
    double roundTwoDecimals(double d)
    {
        // US symbols force "." as the decimal separator so that Double.valueOf can parse the text
        // whatever the device locale.
        DecimalFormat twoDForm = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        return Double.valueOf(twoDForm.format(d));
    }


    /**
     * Pager adapter that makes one pos_tab_content page per category in mytablist. The page count
     * comes from int_items, which must not exceed the list size, or get(position) throws
     * IndexOutOfBoundsException.
     */
    public class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {

            // A new page fragment is built from the category code at this position.
            HashMap<String, String> tmpData = mytablist.get(position);
            return new pos_tab_content(getContext(), tmpData.get("code"));
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            // Static and shared by every instance, rather than derived from mytablist.
            return int_items;
        }

        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            return mytablist.get(position).get("name");
        }
    }



}
