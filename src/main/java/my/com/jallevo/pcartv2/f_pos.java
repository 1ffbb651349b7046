/*
 * Runs the sales cart screen of a point-of-sale app as a support-library Fragment backed by the
 * local SQLite database pcart_db. onCreateView reads the first t_setting row, builds one product
 * tab per active category, wires the cart list and toolbar buttons, and picks whether Confirm or
 * Checkout is shown from the document-type tables. The cart itself lives in database tables, not
 * in fragment fields: t_cart rows plus single-row tables for the cart customer, staff and document
 * type are read and rewritten here and by the activities this screen starts. onResume and
 * refresh_cart re-read those tables and call display_cart, which totals the rows and pushes them
 * to the list, to a customer display when an address is configured, and to secondary screens.
 * compute_cart_discount and apply_discount_to_item reprice every cart row and write the results
 * back before a redraw.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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

/**
 * Implements pos_tab_content.call_refresh_cart so the product tab fragments can ask this screen to
 * redraw after they change t_cart.
 */
public class f_pos extends Fragment implements pos_tab_content.call_refresh_cart {

    ListView cartList;
    /**
     * Opened once in onCreateView; every query and update in this class goes through this handle,
     * so no method may run before onCreateView.
     */
    SQLiteDatabase posDB;
    /**
     * These six date parts are scratch storage, overwritten by compute_cart_discount and
     * apply_discount_to_item each time they build a timestamp.
     */
    private int dy;
    private int mon;
    private int yr;
    private int sec;
    private int min;
    private int hr;
    /**
     * Customer discount percentage copied from ctc_discount_percentage of the first
     * t_cart_customer row; 0.0 when that table is empty.
     */
    Double customer_discount=0.0;
    /**
     * Attached as the cart list's touch listener so the item click handler can ask whether the
     * touch that produced the click was a swipe.
     */
    SwipeDetector MySwipeDetector;
    /**
     * Holds the crt_id of the last tapped row so the delete dialog's callback, which runs later,
     * knows which row to remove.
     */
    String this_crt_id_selected;
    /**
     * This and the set_* fields below are copied from the first t_setting row in onCreateView; the
     * ones without an initializer stay null when that table has no row.
     */
    String set_company_name;
    String set_operation_mode="";
    String set_special_password="";
    String set_open_drawer="";
    String set_select_staff="";
    String set_gst,set_gst_computation;
    /**
     * Used only for header-level GST in display_cart; item-level GST uses each row's own
     * crt_gst_percentage.
     */
    float set_gst_percentage = 0;
    String device_type;
    /**
     * Created in onCreateView and released in onDestroyView; display_vfd sends the welcome text
     * through it.
     */
    print_vfd MyPrintVFD;
    String set_pdisplay_address;
    /**
     * pdisplay_item collects one <item> element per cart row, pdisplay_summary the totals element,
     * and pdisplay_text wraps both in <data> for send_pdisplay_data.
     */
    String pdisplay_item,pdisplay_summary,pdisplay_text;
    send_pdisplay_data mysend_pdisplay_data;
    String set_orientation = "";
    /**
     * Both stamps are built as zero-padded "year-month-day " text with a trailing space;
     * this_time_stamp adds "HH:mm:ss " on top.
     */
    String this_time_stamp = "";
    String this_time_stamp_date_only = "";
    TextView textView_info;
    /**
     * These three mirror the single t_cart_staff row; empty strings mean no staff is selected.
     */
    String staff_id_selected = "";
    String staff_name_selected = "";
    String staff_code_selected = "";
    LinearLayout linear_layout_document_type;
    TextView textView_document_type;
    /**
     * Mirror the t_cart_document_type row chosen in select_document_type or restored in
     * onCreateView.
     */
    String document_type_id_selected = "";
    String document_type_title_selected = "";
    /**
     * At most one of btn_checkout and btn_confirm is made visible; both are hidden while a
     * document type still has to be chosen.
     */
    ImageButton btn_checkout;
    ImageButton btn_confirm;
    String set_document_title = "";
    /**
     * Static, so these view references and the tab count are shared by every f_pos instance and
     * replaced by whichever one ran onCreateView last.
     */
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    public static int int_items = 0 ;
    /**
     * One map per active category with keys "code" and "name"; MyAdapter reads it by tab position.
     */
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();
    /**
     * Reused as the working entry while mytablist is filled; a new map is created per category so
     * earlier entries are not overwritten.
     */
    HashMap<String, String> map = new HashMap<String, String>();
    String set_sunmi_vice_screen = "";
    String set_sunmi_t2_vice_screen = "";
    String set_sunmi_feature;
    /**
     * Created and initialised only when set_sunmi_vice_screen is "YES"; otherwise it stays null
     * and vice-screen packets are not sent.
     */
    DSKernel mDSKernel;
    /**
     * Returns a new fragment with no arguments; the context parameter is not stored.
     */
    public static Fragment newInstance(Context context) {
        f_pos f = new f_pos();

        return f;
    }

    /**
     * Builds the view, loads settings and categories, wires every button, decides Confirm or
     * Checkout visibility, starts the vice-screen kernel when enabled, then draws the customer and
     * cart. The settings fields must be filled before the button visibility checks and
     * display_cart run, which is why the t_setting read comes first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_pos, null);
        // MODE_PRIVATE keeps pcart_db in the app's own storage; the table schema is assumed to
        // exist already, since no table is created here.
        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        cartList = (ListView) view.findViewById(R.id.cartList);
        linear_layout_document_type = (LinearLayout) view.findViewById(R.id.linear_layout_document_type);
        textView_document_type = (TextView)view.findViewById(R.id.textView_document_type);
        // Hidden at first; it is shown again further down only when t_document_type has rows.
        linear_layout_document_type.setVisibility(View.GONE);
        textView_total_amount = (TextView)view.findViewById(R.id.txt_total_amount);
        textView_total_gst = (TextView)view.findViewById(R.id.txt_total_gst);
        textView_gst_amount = (TextView)view.findViewById(R.id.textView_gst_amount);
        textView_customer_code = (TextView) view.findViewById(R.id.textView_cus_code);
        textView_customer_name = (TextView) view.findViewById(R.id.textView_cus_name);
        textView_customer_discount = (TextView) view.findViewById(R.id.textView_cus_discount);
        textView_total_item = (TextView) view.findViewById(R.id.txt_total_item);
        textView_info = (TextView) view.findViewById(R.id.textView_info);
        textView_total_item.setText("");
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        // Only the first t_setting row is used, so any extra rows are ignored.
        if(cursor!=null && cursor.moveToFirst()){
            set_company_name = cursor.getString(cursor.getColumnIndex("set_company_name"));
            set_operation_mode = cursor.getString(cursor.getColumnIndex("set_operation_mode"));
            set_special_password = cursor.getString(cursor.getColumnIndex("set_special_password"));
            set_open_drawer = cursor.getString(cursor.getColumnIndex("set_open_drawer"));
            set_gst = cursor.getString(cursor.getColumnIndex("set_gst"));
            set_gst_computation = cursor.getString(cursor.getColumnIndex("set_gst_computation"));
            set_gst_percentage = cursor.getFloat(cursor.getColumnIndex("set_gst_percentage")) + 0;
            device_type = cursor.getString(cursor.getColumnIndex("set_device_type"));
            set_pdisplay_address = cursor.getString(cursor.getColumnIndex("set_pdisplay_address"));
            set_select_staff = cursor.getString(cursor.getColumnIndex("set_select_staff"));
            set_sunmi_vice_screen = cursor.getString(cursor.getColumnIndex("set_sunmi_vice_screen"));
            set_sunmi_feature = cursor.getString(cursor.getColumnIndex("set_sunmi_feature"));
            set_sunmi_t2_vice_screen  = cursor.getString(cursor.getColumnIndex("set_sunmi_t2_vice_screen"));
            set_orientation = cursor.getString(cursor.getColumnIndex("set_orientation"));
            set_allow_negative_balance = cursor.getString(cursor.getColumnIndex("set_allow_negative_balance"));
            set_document_title = cursor.getString(cursor.getColumnIndex("set_document_title"));
            textView_document_type.setText(set_document_title);
        }
        cursor.close();

        //Products Category Tab
        final Cursor c = posDB.rawQuery("SELECT * FROM t_category   " +
                " where cat_status = 'ACTIVE'  ", null);
        int cat_id_index=0;
        int cat_name_index=0;
        // A category without the ACTIVE status gets no tab; with no active categories mytablist
        // stays empty and the pager shows no pages.
        if (c != null && c.getCount() > 0) {
            cat_id_index = c.getColumnIndex("cat_code");
            cat_name_index = c.getColumnIndex("cat_name");
            c.moveToFirst();
            if (c != null) {
                // Loop through all Results
                do {
                    map = new HashMap<String, String>();
                    map.put("code",c.getString(cat_id_index));
                    map.put("name", c.getString(cat_name_index));

                    mytablist.add(map);
                } while (c.moveToNext());
            }
        }
        c.close();
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // int_items must be set before the adapter is attached, since MyAdapter.getCount returns
        // it.
        int_items = mytablist.size();
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        // setupWithViewPager takes the tab labels from MyAdapter.getPageTitle, which gives the
        // category names.
        tabLayout.setupWithViewPager(viewPager);
        MySwipeDetector = new SwipeDetector();

        // The detector has to see the raw touch events first so swipeDetected is already known
        // when the click listener runs.
        cartList.setOnTouchListener(MySwipeDetector);

        // A tap reads crt_id from the hidden list_pdt_id text of the row; a right-to-left swipe
        // asks to delete the row, any other swipe does nothing, and a plain tap opens form_cart
        // for that row.
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, final long id) {
                TextView txt = view.findViewById(R.id.list_pdt_id);
                String crt_id_selected=txt.getText().toString();
                this_crt_id_selected = crt_id_selected;
                // Other swipe directions fall through with no action because only RL is handled
                // inside.
                if(MySwipeDetector.swipeDetected()){
                    if(MySwipeDetector.getAction()== SwipeDetector.Action.RL){
                        //Swipe right-to-left deletes the item
                        AlertDialog delete_confirmation_DialogBox  = new AlertDialog.Builder(getContext())
                                .setTitle("Delete")
                                .setMessage("Do you want to Delete this item?")
                                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The row and its add-ons are removed in two statements,
                                        // keyed by crt_id in t_cart and crd_crt_id in
                                        // t_cart_addon.
                                        posDB.execSQL("delete from  t_cart where crt_id ='" +  this_crt_id_selected+ "'  ;");
                                        posDB.execSQL("delete from  t_cart_addon where crd_crt_id ='" +  this_crt_id_selected+ "'  ;");
                                        // When the cart becomes empty, clear_info also resets the
                                        // staff and the customer back to cash sales, so the next
                                        // sale starts fresh.
                                        Cursor c_cart_check = posDB.rawQuery("Select * from t_cart  ",null);
                                        if (c_cart_check != null && c_cart_check.getCount() > 0) {

                                        }else {
                                            clear_info();
                                        }
                                        c_cart_check.close();
                                        dialog.dismiss();
                                        // Redraws the customer first and then the cart, so
                                        // display_cart reads the customer name that
                                        // display_customer_info just set.
                                        display_customer_info();
                                        display_cart();
                                    }
                                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }

                                }).create();
                        delete_confirmation_DialogBox.show();
                        // The dialog's buttons exist only after show(), so the colours are set
                        // afterwards.
                        delete_confirmation_DialogBox.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
                        delete_confirmation_DialogBox.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));


                    }

                } else {
                    // The row id is passed as the crt_id extra; form_cart edits that row and
                    // onResume redraws when it returns.
                    Intent act_open_entry = new Intent(view.getContext(), form_cart.class);
                    act_open_entry.putExtra("crt_id", crt_id_selected.toString());
                    startActivity(act_open_entry);
                }




            }
        };
        cartList.setOnItemClickListener(itemClickListener);

        // Opens the dialog that applies one discount percentage to the whole cart through
        // apply_discount_to_item.
        ImageButton btn_discount = (ImageButton) view.findViewById(R.id.btn_select_discount);
        btn_discount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop_discount_panel();
            }
        });

        // select_customer is opened with document_mode SALES; the chosen customer is read back
        // from t_cart_customer in onResume.
        ImageButton btn_add_service = (ImageButton) view.findViewById(R.id.btn_add_customer);
        btn_add_service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent act_add_customer = new Intent(v.getContext(), select_customer.class);
                act_add_customer.putExtra("document_mode", "SALES");
                startActivity(act_add_customer);
            }
        });

        ImageButton btn_select_staff = (ImageButton) view.findViewById(R.id.btn_select_staff);
        btn_select_staff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select_staff();
            }
        });

        // The staff button is shown only when the setting is exactly "YES".
        if(set_select_staff.equals("YES")) {
            btn_select_staff.setVisibility(View.VISIBLE);

        }else {
            btn_select_staff.setVisibility(View.GONE);
        }

        ImageButton btn_open_drawer = (ImageButton) view.findViewById(R.id.btn_open_drawer);
        btn_open_drawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty special password opens the drawer at once; otherwise
                // access_special_module asks for it first.
                if(set_special_password.equals("")){
                    open_drawer();
                } else {
                    access_special_module(v);
                }

            }
        });

        if(set_open_drawer.equals("YES")) {
            btn_open_drawer.setVisibility(View.VISIBLE);

        }else {
            btn_open_drawer.setVisibility(View.GONE);
        }

        // Passes the selected staff code, which is an empty string when no staff is set.
        ImageButton btn_reserve= (ImageButton) view.findViewById(R.id.btn_reserve);
        btn_reserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent act_reserve = new Intent(v.getContext(), select_reserve.class);
                act_reserve.putExtra("staff_code", staff_code_selected);
                startActivity(act_reserve);
            }
        });

        // Passes the customer code from the screen text, which display_customer_info keeps in step
        // with t_cart_customer.
        ImageButton btn_suggest_product= (ImageButton) view.findViewById(R.id.btn_suggest_product);
        btn_suggest_product.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent act_suggest_product = new Intent(v.getContext(), suggest_product.class);
                act_suggest_product.putExtra("customer_code", textView_customer_code.getText().toString());
                act_suggest_product.putExtra("staff_code", staff_code_selected);
                act_suggest_product.putExtra("document_mode", "SALES");
                startActivity(act_suggest_product);
            }
        });

        // Delegates to MainActivity, so this fragment must be hosted by that activity or the cast
        // fails.
        ImageButton btn_camera = (ImageButton) view.findViewById(R.id.btn_camera);
        btn_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).pop_camera();
            }
        });

        // Product picking happens in select_product; added rows appear after onResume redraws the
        // cart.
        ImageButton btn_add_product = (ImageButton) view.findViewById(R.id.btn_add_product);
        btn_add_product.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent act_product = new Intent(v.getContext(), select_product.class);
                act_product.putExtra("staff_code", staff_code_selected);
                act_product.putExtra("document_mode", "SALES");
                startActivity(act_product);
            }
        });
        // Confirm passes only when no document types are defined, or when one has been stored in
        // t_cart_document_type, and the total is not zero.
        btn_confirm = (ImageButton) view.findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts true so a setup without document types skips the selection check; it is
                // set false as soon as types exist and true again once a selection row is found.
                boolean check_document_type_pass = true;
                Cursor c_document_mode = posDB.rawQuery("select * from t_document_type        "
                        ,null);
                if (c_document_mode != null && c_document_mode.getCount() > 0) {
                    check_document_type_pass  = false;
                    //Document Mode Found. Let's check if selected yet
                    Cursor cursor_document_mode_selected = posDB.rawQuery("select * from t_cart_document_type "
                            ,null);
                    if (cursor_document_mode_selected != null && cursor_document_mode_selected.moveToFirst()) {
                        check_document_type_pass  = true;

                    }
                    cursor_document_mode_selected.close();

                }
                c_document_mode.close();
                if(check_document_type_pass) {

                    // Both sides go through String.format("%.2f") in the same default locale as
                    // display_cart, so an empty cart's "0.00" text matches exactly.
                    if(textView_total_amount.getText().toString().equals(String.format("%.2f", 0.0))){
                        Toast toast = Toast.makeText(getActivity(), "Nothing to Confirm", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER,0,10);
                        toast.show();
                    } else {
                        Intent act_checkout = new Intent(v.getContext(), form_confirm.class);
                        startActivity(act_checkout);
                    }
                } else {
                    Toast toast = Toast.makeText(getActivity(), "Document Type not Specified", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER,0,10);
                    toast.show();
                }
            }
        });
        // Same document-type and zero-total checks as Confirm, but it starts form_checkout
        // instead.
        btn_checkout = (ImageButton) view.findViewById(R.id.btn_checkout);
        btn_checkout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean check_document_type_pass = true;
                Cursor c_document_mode = posDB.rawQuery("select * from t_document_type        "
                        ,null);
                if (c_document_mode != null && c_document_mode.getCount() > 0) {
                    check_document_type_pass  = false;
                    //Document Mode Found. Let's check if selected yet
                    Cursor cursor_document_mode_selected = posDB.rawQuery("select * from t_cart_document_type "
                            ,null);
                    if (cursor_document_mode_selected != null && cursor_document_mode_selected.moveToFirst()) {
                        check_document_type_pass  = true;

                    }
                    cursor_document_mode_selected.close();

                }
                c_document_mode.close();
                if(check_document_type_pass) {
                    if(textView_total_amount.getText().toString().equals(String.format("%.2f", 0.0))){
                        Toast toast = Toast.makeText(getActivity(), "Nothing to Pay", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER,0,10);
                        toast.show();
                    } else {
                        // Earlier payment lines are cleared before each checkout so form_checkout
                        // begins with no payments recorded.
                        posDB.execSQL("delete from t_cart_payment   ;");
                        Intent act_checkout = new Intent(v.getContext(), form_checkout.class);
                        startActivity(act_checkout);
                    }
                } else {
                    Toast toast = Toast.makeText(getActivity(), "Document Type not Specified", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER,0,10);
                    toast.show();
                }
            }
        });

        // Opens the document type picker; the button itself is hidden when no document types
        // exist.
        ImageButton btn_select_document_type = (ImageButton) view.findViewById(R.id.btn_select_document_type);
        btn_select_document_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select_document_type();
            }
        });
        //To Hide the select Document Type at the beginning
        Cursor c_document_type_count = posDB.rawQuery("select * from t_document_type        "
                    ,null);
        // With document types defined, the selection row decides which action button shows;
        // without a stored selection both stay hidden until the user picks one.
        if (c_document_type_count != null && c_document_type_count.getCount() > 0) {
            btn_select_document_type.setVisibility(View.VISIBLE);
            linear_layout_document_type.setVisibility(View.VISIBLE);
            Cursor cursor_get_selected_document_type = posDB.rawQuery("select * from t_cart_document_type "
                    ,null);
            if (cursor_get_selected_document_type != null && cursor_get_selected_document_type.moveToFirst()) {
                //Load last selected doc type
                document_type_id_selected = cursor_get_selected_document_type.getString(cursor_get_selected_document_type.getColumnIndex("cdt_doc_id"));
                document_type_title_selected = cursor_get_selected_document_type.getString(cursor_get_selected_document_type.getColumnIndex("cdt_title"));
                textView_document_type.setText(document_type_title_selected);

                // The chosen type's doc_operation_mode overrides the global operation mode: "POS"
                // shows Checkout, any other value shows Confirm.
                Cursor cursor_get_doc_mode = posDB.rawQuery("select * from t_document_type where doc_id  = '"+ document_type_id_selected +"'  ",null);
                if (cursor_get_doc_mode != null && cursor_get_doc_mode.moveToFirst()) {
                    String this_doc_operation_mode = cursor_get_doc_mode.getString(cursor_get_doc_mode.getColumnIndex("doc_operation_mode"));
                    if(this_doc_operation_mode.equals("POS")){
                        btn_confirm.setVisibility(View.GONE);
                        btn_checkout.setVisibility(View.VISIBLE);
                    }else {
                        btn_confirm.setVisibility(View.VISIBLE);
                        btn_checkout.setVisibility(View.GONE);
                    }
                }
                cursor_get_doc_mode.close();
            } else {
                //Document Type Selection Needed.
                textView_document_type.setText("Please Select Document Type");
                btn_confirm.setVisibility(View.GONE);
                btn_checkout.setVisibility(View.GONE);
            }
            cursor_get_selected_document_type.close();

        } else {
            //No Document Type Selection Needed.
            //Remove existing cart selected document type
            posDB.execSQL("delete from    t_cart_document_type   ;");

            // No document types exist, so any leftover selection row has just been deleted and the
            // global set_operation_mode picks the button instead.
            btn_select_document_type.setVisibility(View.GONE);
            linear_layout_document_type.setVisibility(View.GONE);
            if(set_operation_mode.equals("POS")){
                btn_confirm.setVisibility(View.GONE);
                btn_checkout.setVisibility(View.VISIBLE);
            }else {
                btn_confirm.setVisibility(View.VISIBLE);
                btn_checkout.setVisibility(View.GONE);
            }
        }
        //Close Cursor
        c_document_type_count.close();

        // Orientation is read as 1 portrait, 2 landscape, 0 other, and compared as the text "2";
        // the landscape branch holds no statements.
        int config_orientation = getScreenOrientation();
        if(String.valueOf(config_orientation).equals("2")){
        }
        // The receive callback is added right after init so incoming data events reach
        // mReceiveCallback.
        if(set_sunmi_vice_screen.equals("YES")){
            //init DSKernel
            mDSKernel = DSKernel.newInstance();
            mDSKernel.init(getActivity(), mConnCallback);
            //Bind Receive callback to get event notification to receive data/file
            mDSKernel.addReceiveCallback(mReceiveCallback);
        }
        // print_vfd must exist before display_vfd queues its background send.
        MyPrintVFD = new print_vfd(getContext());
        display_vfd();
        // Customer info is drawn before the cart because display_cart reads the customer name text
        // for its welcome line.
        display_customer_info();
        display_cart();
        return view;
    }

    /**
     * Builds a welcome message in GB18030 bytes, with fixed control bytes before and between the
     * two texts, and sends it to the pole display on a background thread so the UI thread is not
     * blocked by the output.
     */
    public void display_vfd(){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ByteArrayOutputStream vfd_data = new ByteArrayOutputStream();
                    vfd_data.write(0x0c);
                    vfd_data.write(0x0b);
                    vfd_data.write("Welcome to ".getBytes("GB18030"));
                    vfd_data.write(0x0a); vfd_data.write(0x0d);
                    // The company name is cut to its first 20 characters; a name of 20 or fewer is
                    // sent whole, so "ABC Trading Company Sdn" (23 chars) becomes "ABC Trading
                    // Company ".
                    if( set_company_name.length() > 20) {
                        vfd_data.write(set_company_name.substring(0,20).getBytes("GB18030"));
                    } else {
                        vfd_data.write(set_company_name.getBytes("GB18030"));
                    }

                    byte[] SData = vfd_data.toByteArray();
                    MyPrintVFD.send_data(SData);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Called by the tab fragments through the call_refresh_cart interface after they change the
     * cart.
     */
    @Override
    public void refresh_cart() {
        display_customer_info();
        display_cart();
        display_sunmi_vice_screen_cart_list();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Maps the current configuration to 1 for portrait, 2 for landscape and 0 for anything else.
     */
    public int getScreenOrientation()
    {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return 1;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * Releases what print_vfd registered, since the view that created it is going away.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MyPrintVFD.unregister_usb_receiver();
    }

    /**
     * Runs on first display and every time the user returns from an activity started here, so the
     * staff line and cart are re-read from the database that those activities may have changed.
     */
    @Override
    public void onResume() {
        super.onResume();
        //Load everything here. Should be executed everytime
        //Load Set Staff
        int staff_id_index;
        int staff_name_index;
        int staff_code_index;
        Cursor cursor_set_staff = posDB.rawQuery("select * from t_cart_staff ", null);
        // A stored staff row fills the three staff fields and the info line "code: name"; with no
        // row they are cleared.
        if(cursor_set_staff!=null && cursor_set_staff.moveToFirst()){
            staff_id_index = cursor_set_staff.getColumnIndex("csf_staff_id");
            staff_code_index = cursor_set_staff.getColumnIndex("csf_code");
            staff_name_index = cursor_set_staff.getColumnIndex("csf_name");
            staff_id_selected = cursor_set_staff.getString(staff_id_index);
            staff_code_selected = cursor_set_staff.getString(staff_code_index);
            staff_name_selected = cursor_set_staff.getString(staff_name_index);
            textView_info.setText(staff_code_selected + ": " + staff_name_selected);

        } else {
            staff_id_selected = "";
            staff_code_selected = "";
            staff_name_selected = "";
            textView_info.setText("");
        }
        cursor_set_staff.close();

        display_customer_info();
        display_cart();
        display_sunmi_vice_screen_cart_list();
    }

    /**
     * Resets the cart to a walk-in sale: deletes the staff row and rewrites every t_cart_customer
     * row to the CASH customer with zero discount.
     */
    public void clear_info(){
        staff_id_selected = "";
        staff_code_selected = "";
        staff_name_selected = "";
        textView_info.setText("");
        posDB.execSQL("delete from t_cart_staff; ");

        textView_customer_code.setText("CASH");
        textView_customer_name.setText("Cash Sales");
        textView_customer_discount.setText("");
        // This is an update, not an insert; if no customer row exists yet, display_customer_info
        // inserts the CASH default on its next run.
        posDB.execSQL("update   t_cart_customer  set  " +
                " ctc_code = 'CASH'," +
                " ctc_name = 'Cash Sales', " +
                " ctc_gst_no = ''," +
                " ctc_group = ''," +
                " ctc_discount_percentage = '0', " +
                " ctc_address_billing = ''," +
                " ctc_address_delivery = ''    ;");
    }

    /**
     * Guarantees a t_cart_customer row exists, then shows its code, name and discount and
     * refreshes the vice screen.
     */
    public void display_customer_info(){
        String Query = "select * from t_cart_customer  "
                ;
        Cursor cursor_cart_customer = posDB.rawQuery(Query, null);
        int returnedCount = cursor_cart_customer.getCount();
        // An empty table gets the default CASH customer inserted so every later read finds one
        // row.
        if(returnedCount <=0){
            cursor_cart_customer.close();
            posDB.execSQL("INSERT INTO t_cart_customer (ctc_code,ctc_name,ctc_gst_no,ctc_group,ctc_discount_percentage,ctc_address_billing,ctc_address_delivery)  VALUES  ('CASH','Cash Sales','','','0','','' );");
            textView_customer_code.setText("CASH");
            textView_customer_name.setText("Cash Sales");
            textView_customer_discount.setText("");
        } else {
            cursor_cart_customer.close();
        }

        // Reads the first customer row again, now that one is known to exist.
        Cursor cursor = posDB.rawQuery("select * from t_cart_customer ", null);
        if(cursor!=null && cursor.moveToFirst()){
            customer_discount = cursor.getDouble(cursor.getColumnIndex("ctc_discount_percentage"));

            textView_customer_code.setText(cursor.getString(cursor.getColumnIndex("ctc_code")));
            textView_customer_name.setText(cursor.getString(cursor.getColumnIndex("ctc_name")));
            // A zero or negative discount hides the label; 5.0 is shown as "5.0%".
            if(customer_discount > 0) {
                textView_customer_discount.setText( customer_discount  + "%");
            } else {
                textView_customer_discount.setText("");
            }
        } else {
            textView_customer_code.setText("");
            textView_customer_name.setText("");
            textView_customer_discount.setText("");
            customer_discount = 0.0;
        }

        cursor.close();

        // Keeps the vice screen's title in step with the customer name just displayed.
        display_sunmi_vice_screen_cart_list();
    }

    /**
     * Reprices every t_cart row from t_product and t_promo: picks a unit price from group and
     * quantity-scale prices, picks a discount from the customer or a running promotion, recomputes
     * discount, GST and total, and writes them back with a modified_date stamp.
     */
    public void compute_cart_discount(){
        Cursor cursor = posDB.rawQuery("select * from t_cart_customer ", null);
        if(cursor!=null && cursor.moveToFirst()){
            customer_discount = cursor.getDouble(cursor.getColumnIndex("ctc_discount_percentage"));
        } else {
            customer_discount = 0.0;
        }
        cursor.close();
        Log.d("PDiscount","Discount Computation Start");
        // Today's date is needed both to match promotions and to stamp the updated rows.
        Calendar cal = Calendar.getInstance();
        this.yr = cal.get(Calendar.YEAR);
        this.mon = cal.get(Calendar.MONTH);
        this.dy = cal.get(Calendar.DATE);
        this.hr = cal.get(Calendar.HOUR_OF_DAY);
        this.min = cal.get(Calendar.MINUTE);
        this.sec = cal.get(Calendar.SECOND);
        // The month from Calendar is zero-based, so one is added before padding.
        this_time_stamp_date_only = this.yr + "-" + String.format("%02d",this.mon+1) + "-" +String.format("%02d", this.dy) + " " ;
        this_time_stamp  = this.yr + "-" + String.format("%02d",this.mon+1) + "-" +String.format("%02d", this.dy) + " " ;
        this_time_stamp = this_time_stamp + String.format("%02d",this.hr+0) + ":" + String.format("%02d",this.min+0) + ":" + String.format("%02d",this.sec) + " ";

        Cursor c = posDB.rawQuery("SELECT * FROM t_cart " , null);

        // An empty cart leaves every table untouched.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            if (c != null) {
                // Loop through all Results
                do {
                    Log.d("PDiscount","Discount Computation for " + c.getString(c.getColumnIndex("crt_product_barcode")));
                    //Get Product Price
                    double input_price =   Double.valueOf(c.getString(c.getColumnIndex("crt_price")));
                    // Starts from the price stored on the cart row; it is replaced only when a
                    // group or scale price applies or a promotion is found.
                    Double this_product_ori_price = 0.0;
                    Double this_unit_price = 0.0;
                    // A cart row whose product is missing from t_product keeps its own price, and
                    // the original price stays 0.0.
                    Cursor cursor_product = posDB.rawQuery("select * from t_product where pdt_id = '" + c.getString(c.getColumnIndex("crt_product_id")) + "' ",null);
                    if(cursor_product!=null  && cursor_product.moveToFirst()){
                        this_product_ori_price = Double.valueOf(cursor_product.getString(cursor_product.getColumnIndex("pdt_price")));
                        this_unit_price = Double.valueOf(cursor_product.getString(cursor_product.getColumnIndex("pdt_price")));
                        //What is Customer
                        String this_group = "";
                        boolean price_overwritten = false;
                        // The cart customer's ctc_group text is matched against "GROUP1" to
                        // "GROUP5"; only the column whose number equals the group and is not empty
                        // sets the unit price.
                        Cursor cursor_cart_customer = posDB.rawQuery("select * from t_cart_customer ", null);
                        if(cursor_cart_customer!=null && cursor_cart_customer.moveToFirst()){
                            this_group = cursor_cart_customer.getString(cursor_cart_customer.getColumnIndex("ctc_group"));
                        }
                        cursor_cart_customer.close();
                        //Check for Selling Price Grouping
                        if(!cursor_product.getString(cursor_product.getColumnIndex("pdt_price_group_1")).equals("")) {
                            if(this_group.equals("GROUP1")) {

                                this_unit_price   = Double.valueOf(cursor_product.getString(cursor_product.getColumnIndex("pdt_price_group_1")));
                                price_overwritten = true;
                            }
                        }
                        if(!cursor_product.getString(cursor_product.getColumnIndex("pdt_price_group_2")).equals("")) {
                            if(this_group.equals("GROUP2")) {
                                this_unit_price   = Double.valueOf(cursor_product.getString(cursor_product.getColumnIndex("pdt_price_group_2")));
                                price_overwritten = true;
                            }
                        }
                        if(!cursor_product.getString(cursor_product.getColumnIndex("pdt_price_group_3")).equals("")) {
                            if(this_group.equals("GROUP3")) {
                                this_unit_price   = Double.valueOf(cursor_product.getString(cursor_product.getColumnIndex("pdt_price_group_3")));
                                price_overwritten = true;
                            }
                        }
                        if(!cursor_product.getString(cursor_product.getColumnIndex("pdt_price_group_4")).equals("")) {
                            if(this_group.equals("GROUP4")) {
                                this_unit_price   = Double.valueOf(cursor_product.getString(cursor_product.getColumnIndex("pdt_price_group_4")));
                                price_overwritten = true;
                            }
                        }
                        if(!cursor_product.getString(cursor_product.getColumnIndex("pdt_price_group_5")).equals("")) {
                            if(this_group.equals("GROUP5")) {
                                this_unit_price   = Double.valueOf(cursor_product.getString(cursor_product.getColumnIndex("pdt_price_group_5")));
                                price_overwritten = true;
                            }
                        }
                        //Scale By Quantity
                        double user_selected_qty =   Double.valueOf(c.getString(c.getColumnIndex("crt_quantity")));
                        // The five scale tiers are checked in order and each one whose minimum
                        // quantity is reached overwrites the price, so the last tier met wins:
                        // with tier 1 at min 5 and tier 2 at min 10, a quantity of 12 takes the
                        // tier 2 price.
                        if(!cursor_product.getString(cursor_product.getColumnIndex("pdt_scale_price_1_min_qty")).equals("")) {
                            if(user_selected_qty >= Double.valueOf(cursor_product.getString(cursor_product.getColumnIndex("pdt_scale_price_1_min_qty")))) {
                                this_unit_price   = Double.valueOf(cursor_product.getString(cursor_product.getColumnIndex("pdt_scale_price_1")));
                                price_overwritten = true;

                            }
                        }
                        if(!cursor_product.getString(cursor_product.getColumnIndex("pdt_scale_price_2_min_qty")).equals("")) {
                            if(user_selected_qty >= Double.valueOf(cursor_product.getString(cursor_product.getColumnIndex("pdt_scale_price_2_min_qty")))) {
                                this_unit_price   = Double.valueOf(cursor_product.getString(cursor_product.getColumnIndex("pdt_scale_price_2")));
                                price_overwritten = true;

                            }
                        }
                        if(!cursor_product.getString(cursor_product.getColumnIndex("pdt_scale_price_3_min_qty")).equals("")) {
                            if(user_selected_qty >= Double.valueOf(cursor_product.getString(cursor_product.getColumnIndex("pdt_scale_price_3_min_qty")))) {
                                this_unit_price   = Double.valueOf(cursor_product.getString(cursor_product.getColumnIndex("pdt_scale_price_3")));
                                price_overwritten = true;

                            }
                        }
                        if(!cursor_product.getString(cursor_product.getColumnIndex("pdt_scale_price_4_min_qty")).equals("")) {
                            if(user_selected_qty >= Double.valueOf(cursor_product.getString(cursor_product.getColumnIndex("pdt_scale_price_4_min_qty")))) {
                                this_unit_price   = Double.valueOf(cursor_product.getString(cursor_product.getColumnIndex("pdt_scale_price_4")));
                                price_overwritten = true;

                            }
                        }
                        if(!cursor_product.getString(cursor_product.getColumnIndex("pdt_scale_price_5_min_qty")).equals("")) {
                            if(user_selected_qty >= Double.valueOf(cursor_product.getString(cursor_product.getColumnIndex("pdt_scale_price_5_min_qty")))) {
                                this_unit_price   = Double.valueOf(cursor_product.getString(cursor_product.getColumnIndex("pdt_scale_price_5")));
                                price_overwritten = true;

                            }
                        }
                        // Without a matching group or scale price the cart row's own price is
                        // kept, not pdt_price.
                        if(price_overwritten){
                            input_price   = this_unit_price;
                        }
                    }
                    cursor_product.close();


                    double input_quantity =    Double.valueOf(c.getString(c.getColumnIndex("crt_quantity")));
                    // The row's stored percentage is read, then replaced by the customer discount
                    // on the next line; a matching promotion may replace it again.
                    double input_discount_percentage =  Double.valueOf(c.getString(c.getColumnIndex("crt_discount_percentage")));
                    //Default - Customer Discount
                    input_discount_percentage = customer_discount;
                    //But Promo Price ?
                    if( !String.valueOf(c.getString(c.getColumnIndex("crt_product_barcode"))).equals("")) {
                        // A promotion matches on the exact barcode text and a start and end date
                        // compared as text against today's stamp; rows with an empty barcode skip
                        // this lookup.
                        final Cursor cursor_promo = posDB.rawQuery("select * from t_promo " +
                                "       where pro_barcode_list = '" + c.getString(c.getColumnIndex("crt_product_barcode")) + "'   " +
                                "and pro_start_date <= '" + this_time_stamp_date_only  + "' " +
                                "and pro_end_date >= '" + this_time_stamp_date_only +  "' "
                                ,null);
                        if (cursor_promo != null && cursor_promo.moveToFirst()) {
                            input_discount_percentage  = Double.valueOf(cursor_promo.getString(cursor_promo.getColumnIndex("pro_discount_percentage")));
                            // The larger of the promotion and customer percentage is kept, so a
                            // 10% promotion with a 15% customer discount applies 15%.
                            if( customer_discount > input_discount_percentage) {
                                input_discount_percentage = customer_discount;
                            }
                            // Under a promotion the group and scale prices are dropped and the
                            // product's base price is used.
                            input_price                = this_product_ori_price;
                        }
                        cursor_promo.close();
                    }

                    double input_discount_value = Double.valueOf(c.getString(c.getColumnIndex("crt_discount_value")));
                    double total_addon_amount = Double.valueOf(c.getString(c.getColumnIndex("crt_total_addon")));

                    // Line amount is price times quantity plus the stored add-on total; for
                    // example 10.00 times 3 plus 2.00 of add-ons gives 32.00.
                    double product_amount = input_price * input_quantity;
                    //Addon
                    product_amount = product_amount + total_addon_amount;
                    //Discount
                    double total_discount  = roundTwoDecimals((product_amount * input_discount_percentage /100 ) + input_discount_value  );
                    // Continuing the example, 10% plus a fixed 1.50 discount gives 3.20 + 1.50 =
                    // 4.70, leaving 27.30 before GST.
                    double before_gst_amount = product_amount - total_discount;
                    //GST
                    double gst_percentage = Double.valueOf(c.getString(c.getColumnIndex("crt_gst_percentage")));
                    String gst_mode = String.valueOf(c.getString(c.getColumnIndex("crt_gst_mode")));
                    String gst_code = String.valueOf(c.getString(c.getColumnIndex("crt_gst_code")));

                    double gst_amount = 0.00;
                    double total_amount = 0.00;
                    if(set_gst.equals("YES")){
                        // Item-level GST is worked out per row here; with header-level GST, or GST
                        // off, the row total is just the discounted amount and display_cart adds
                        // header GST to the sum later.
                        if(set_gst_computation.equals("ITEM")) {
                            // Inclusive GST is extracted from the amount: 106.00 at 6% gives 106
                            // times 6 / 106 = 6.00 GST, total 106.00, and 100.00 before GST.
                            if(gst_mode.equals("INCLUSIVE")){
                                //GST is already included in the amount
                                gst_amount = roundTwoDecimals((before_gst_amount * gst_percentage) / (gst_percentage + 100) );
                                total_amount = roundTwoDecimals(before_gst_amount);
                                before_gst_amount = total_amount - gst_amount ;
                            }else {
                                //GST is added on top of the amount
                                gst_amount = roundTwoDecimals(before_gst_amount * gst_percentage / 100);
                                // Exclusive GST is added on top: 100.00 at 6% gives 6.00 GST and a
                                // total of 106.00.
                                total_amount = roundTwoDecimals(before_gst_amount + gst_amount);
                            }
                        } else {
                            total_amount = roundTwoDecimals(before_gst_amount);
                        }
                    } else {
                        total_amount = roundTwoDecimals(before_gst_amount);
                    }

                    // Numbers are stored as text from String.valueOf, so 27.3 is written as
                    // "27.3"; display_cart formats them again for display.
                    posDB.execSQL("update t_cart set " +
                            "       crt_price = '" + String.valueOf(input_price) + "'," +
                            "      crt_total_before_gst = '" + String.valueOf(before_gst_amount) + "'," +
                            "      crt_discount_percentage = '" + String.valueOf(input_discount_percentage) + "'," +
                            "      crt_discount_value = '" + String.valueOf(input_discount_value) + "'," +
                            "      crt_discount_total = '" + String.valueOf(total_discount)+ "'," +
                            "      crt_gst_amount = '" + String.valueOf(gst_amount) + "'," +
                            "      crt_total_amount = '" + String.valueOf(total_amount) + "'," +
                            "      modified_date = '" + this_time_stamp  + "'" +
                            "      where crt_id ='" + c.getString(c.getColumnIndex("crt_id")) +  "'  ;");
                } while (c.moveToNext());
            }

        }
        c.close();

    }

    TextView textView_gst_amount;
    TextView textView_total_amount;
    TextView textView_total_gst;
    TextView textView_customer_code;
    TextView textView_customer_name;
    TextView textView_customer_discount;
    TextView textView_total_item;
    String set_allow_negative_balance = "";


    /**
     * Rebuilds the cart list and totals from t_cart and sends the same data to the customer
     * display and secondary screens. It relies on the figures already stored on each row; it does
     * not reprice anything.
     */
    public void display_cart(){
        textView_total_item.setText("");
        // float sums of the stored text values; the displayed totals are rounded to two decimals
        // at the end.
        float sum_amount = 0;
        float sum_before_gst_amount = 0;
        float sum_gst=0;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        final Cursor c = posDB.rawQuery("SELECT * FROM t_cart " , null);
        pdisplay_item = "";
        // crt_count counts rows for the numbering column; item_count sums quantities for the
        // "Total N item(s)" label.
        int crt_count = 0;
        int item_count = 0;
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            if (c != null) {
                // Loop through all Results
                do {
                    //Total Item
                    crt_count++;
                    item_count = item_count + c.getInt(c.getColumnIndex("crt_quantity"));
                    //get parameter
                    String crt_id = c.getString(c.getColumnIndex("crt_id"));
                    String crt_name = c.getString(c.getColumnIndex("crt_product_name"));
                    String crt_code = c.getString(c.getColumnIndex("crt_product_code"));
                    String crt_barcode = c.getString(c.getColumnIndex("crt_product_barcode"));
                    String crt_quantity = c.getString(c.getColumnIndex("crt_quantity"));
                    String crt_uom = c.getString(c.getColumnIndex("crt_uom"));

                    String crt_amount = c.getString(c.getColumnIndex("crt_total_amount"));

                    // Optional serial, size, colour, pattern, discount and salesperson lines are
                    // added only when their columns are not empty, each ending in a newline.
                    String crt_more_text = "";
                    if(!c.getString(c.getColumnIndex("crt_serial_no")).equals("")){
                        crt_more_text = crt_more_text + "Serial No.: " + c.getString(c.getColumnIndex("crt_serial_no")) + "\n";
                    }
                    if(!c.getString(c.getColumnIndex("crt_size")).equals("")){
                        crt_more_text = crt_more_text + "Size: " + c.getString(c.getColumnIndex("crt_size")) + "\n";
                    }
                    if(!c.getString(c.getColumnIndex("crt_color")).equals("")){
                        crt_more_text = crt_more_text + "Color: " + c.getString(c.getColumnIndex("crt_color")) + "\n";
                    }
                    if(!c.getString(c.getColumnIndex("crt_pattern")).equals("")){
                        crt_more_text = crt_more_text + "Pattern: " + c.getString(c.getColumnIndex("crt_pattern")) + "\n";
                    }
                    // The discount line is shown only when the stored crt_discount_total text is
                    // neither "0" nor "0.0".
                    if(!c.getString(c.getColumnIndex("crt_discount_total")).equals("0")
                            && !c.getString(c.getColumnIndex("crt_discount_total")).equals("0.0")){
                        crt_more_text = crt_more_text + "Discount Amount: " + c.getString(c.getColumnIndex("crt_discount_total")) + "\n";
                    }

                    if(!c.getString(c.getColumnIndex("crt_salesperson")).equals("")){
                        crt_more_text = crt_more_text + "Sales Person: " + c.getString(c.getColumnIndex("crt_salesperson")) + "\n";
                    }
                    // The keys must match the from-array given to the SimpleAdapter below, which
                    // binds them to the row_cart views.
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id",crt_id);
                    map.put("code", crt_code);
                    map.put("name",crt_name);
                    map.put("barcode", crt_barcode);
                    map.put("quantity", crt_quantity   + " " + crt_uom);
                    // Amount is shown with two decimals, so a stored "27.3" displays as "27.30".
                    map.put("amount",  String.format("%.2f", Float.valueOf(crt_amount)));
                    map.put("text", crt_more_text);
                    map.put("count", String.valueOf(crt_count));
                    mylist.add(map);
                    sum_gst = sum_gst +  Float.valueOf(c.getString(c.getColumnIndex("crt_gst_amount")));
                    sum_before_gst_amount =  sum_before_gst_amount + Float.valueOf(c.getString(c.getColumnIndex("crt_total_before_gst")));
                    sum_amount =  sum_amount + Float.valueOf(c.getString(c.getColumnIndex("crt_total_amount")));

                    String crt_discount = c.getString(c.getColumnIndex("crt_discount_total"));

                    // Each row adds one <item> element to the customer display text. Text values
                    // are escaped.
                    pdisplay_item = pdisplay_item + "<item> <code>" + TextUtils.htmlEncode(String.valueOf(crt_code)) + "</code> <name>" + TextUtils.htmlEncode(String.valueOf(crt_name)) + "</name> <quantity>" + crt_quantity + " " + TextUtils.htmlEncode(String.valueOf(crt_uom)) + "</quantity> <discount>" + crt_discount  +"</discount> <price>" + String.format("%.2f",
                            Float.valueOf(crt_amount))  + "</price></item>";
                } while (c.moveToNext());
            }
        } else {
            // With no cart rows the branch for POS mode has no statements, so the empty list and
            // zero totals are simply drawn.
            if(set_operation_mode.equals("POS")) {
            }
        }
        c.close();
        // Order of keys and view ids must line up one to one; "id" feeds list_pdt_id, which the
        // click handler reads back as crt_id.
        SimpleAdapter productListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_cart,
                new String[]{"id","code", "name","amount","quantity","barcode","text","count"},
                new int[]{R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_amount,R.id.list_pdt_quantity,R.id.list_pdt_barcode,R.id.list_text,R.id.list_pdt_count});
        cartList.setAdapter(productListAdapter);
        // Header GST is recomputed over the before-GST sum with the setting's percentage,
        // replacing the per-row GST sums: 100.00 at 6% gives 6.00 GST and 106.00 total.
        if(set_gst.equals("YES")){
            if(set_gst_computation.equals("HEADER")) {
                float header_gst = sum_before_gst_amount * (set_gst_percentage/100);
                sum_gst = header_gst;
                sum_amount = sum_before_gst_amount + header_gst ;
                textView_total_gst.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(sum_gst))));
                textView_total_amount.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(sum_amount))));
            } else {
                textView_total_gst.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(sum_gst))));
                textView_total_amount.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(sum_amount))));
            }

        }else {
            textView_total_gst.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(sum_gst))));
            textView_total_amount.setText(String.valueOf(String.format("%.2f", roundTwoDecimals(sum_amount))));
            // With GST off, the GST label and value are hidden and only the total shows.
            textView_gst_amount.setVisibility(View.GONE);
            textView_total_gst.setVisibility(View.GONE);

        }

        if(item_count>0){
            textView_total_item.setText("Total " + String.valueOf(item_count) + " item(s)");
        }else {
            textView_total_item.setText("");
        }

        //do not display if no address
        if(!set_pdisplay_address.equals("")) {
            //Display to Customer
            String info_display ;
            // The cash customer is greeted with plain "Welcome"; any other name is HTML-encoded
            // because it goes inside the XML-like text.
            if(textView_customer_name.getText().toString().equals("Cash Sales")){
                info_display = "Welcome";
            }else {
                info_display = "Welcome " + TextUtils.htmlEncode(textView_customer_name.getText().toString());
            }
            // Payment and change are fixed at 0.00 here because the cart screen has no payment
            // yet.
            pdisplay_summary = "<summary> <info>" + info_display + "</info> <before_tax_total>" +String.format("%.2f", roundTwoDecimals(sum_before_gst_amount)) + "</before_tax_total> <tax>" + String.format("%.2f", roundTwoDecimals(sum_gst)) + "</tax> <total>" + String.format("%.2f", roundTwoDecimals(sum_amount)) + "</total> <payment>0.00</payment> <change>0.00</change></summary>";
            pdisplay_text = "<data>" + pdisplay_summary  + pdisplay_item + "</data>";
            // A new send_pdisplay_data task is created for each redraw, since an AsyncTask can be
            // executed only once.
            mysend_pdisplay_data = new send_pdisplay_data(getContext(), pdisplay_text);
            mysend_pdisplay_data.execute();
        }

        // Scrolls to the last row so the latest item added is in view; on an empty list this asks
        // for position -1.
        cartList.setSelection(cartList.getCount()-1);

        // The T2 screen gets the before-tax, tax and total strings with an empty service charge.
        if(this.set_sunmi_t2_vice_screen.equals("YES")){
            display_sunmi_t2_vice_screen_cart_list(String.format("%.2f", roundTwoDecimals(sum_before_gst_amount)), "",String.format("%.2f", roundTwoDecimals(sum_gst)),String.format("%.2f", roundTwoDecimals(sum_amount)));
        }
        display_sunmi_vice_screen_cart_list();

    }

    /**
     * Forwards totals to MainActivity, so the host activity must be MainActivity.
     */
    public void display_sunmi_t2_vice_screen_cart_list(String before_tax_amount, String service_charge_amount, String tax_amount, String total_amount){
        ((MainActivity)getActivity()).SunmiT2_vice_screens_display_cart(before_tax_amount, service_charge_amount, tax_amount, total_amount);
    }

    /**
     * Builds a JSON table of the cart (title, head, list rows and a KVPList of totals), wraps it
     * in a Data object serialised by Gson, and sends it as a DataPacket to the secondary display
     * app when the vice screen is enabled.
     */
    public void display_sunmi_vice_screen_cart_list(){
        //SUNMI Vice Screen Cart

        if(set_sunmi_vice_screen.equals("YES")){
            Log.d("PCloudDebug", "sendDSDInfo_test at MainActivity");
            // Send results are only logged; a failed send leaves no state to retry.
            ISendCallback myISendCallback = new ISendCallback() {
                @Override
                public void onSendSuccess(long l) {
                    Log.d("PCloudDebug", "onSendSuccess at sendDSDInfo_test/MainActivity");
                }
                @Override
                public void onSendProcess(long l, long l1) {
                    Log.d("PCloudDebug", "onSendProcess at sendDSDInfo_test/MainActivity");
                }
                @Override
                public void onSendFail(int i, String s) {
                    Log.d("PCloudDebug", "onSendFail at sendDSDInfo_test/MainActivity:" + s);
                }
            };
            // Step 1, create data object.
            JSONObject json_data = new JSONObject();
            // Column labels are keyed param1 to param5, and each row object below uses the same
            // keys so the columns line up.
            JSONObject json_header = new JSONObject();


            try {
                json_header.put("param1","No.");
                json_header.put("param2","Product");
                json_header.put("param3","Quantity");
                json_header.put("param4","Price");
                json_header.put("param5","Amount");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONArray jsonArray_rows = new JSONArray();
            // Total for the vice screen is the sum of stored row totals, so header-level GST added
            // in display_cart is not part of it.
            double total_amount = 0.00;
            final Cursor c = posDB.rawQuery("SELECT * FROM t_cart " , null);

            int crt_count = 0;
            int item_count = 0;
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                if (c != null) {
                    // Loop through all Results
                    do {
                        //Total Item
                        crt_count++;
                        // Summed here but not sent; the bottom "Total Item" value uses crt_count,
                        // the row count.
                        item_count = item_count + c.getInt(c.getColumnIndex("crt_quantity"));
                        //get parameter
                        String crt_id = c.getString(c.getColumnIndex("crt_id"));
                        String crt_name = c.getString(c.getColumnIndex("crt_product_name"));
                        String crt_code = c.getString(c.getColumnIndex("crt_product_code"));
                        String crt_barcode = c.getString(c.getColumnIndex("crt_product_barcode"));
                        String crt_quantity = c.getString(c.getColumnIndex("crt_quantity"));
                        String crt_uom = c.getString(c.getColumnIndex("crt_uom"));
                        String crt_price = c.getString(c.getColumnIndex("crt_price"));
                        String crt_amount = c.getString(c.getColumnIndex("crt_total_amount"));
                        total_amount = total_amount + c.getDouble(c.getColumnIndex("crt_total_amount"));

                        // Row number, name, quantity with unit, stored price and stored total fill
                        // param1 to param5.
                        JSONObject json_this_row = new JSONObject();
                        try {
                            json_this_row.put("param1",crt_count);
                            json_this_row.put("param2",crt_name);
                            json_this_row.put("param3",crt_quantity + " " + crt_uom);
                            json_this_row.put("param4",crt_price);
                            json_this_row.put("param5",crt_amount);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        jsonArray_rows.put(json_this_row);

                    } while (c.moveToNext());
                }
            }
            c.close();
            //Title
            try {
                // The cash customer sees the company welcome; anyone else is greeted by name.
                if(textView_customer_name.getText().toString().equals("Cash Sales")){
                    json_data.put("title","Welcome to " + set_company_name);
                }else {
                    json_data.put("title","Welcome " + textView_customer_name.getText().toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //Display Header
            try {
                json_data.put("head",json_header);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //Display Rows
            try {
                json_data.put("list",jsonArray_rows);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //Bottom Rows
            JSONArray jsonArray_bottom_data_cols = new JSONArray();
            // Two name/value pairs make up the bottom block: row count and total amount formatted
            // to two decimals.
            JSONObject json_bottom_data1 = new JSONObject();
            try {
                json_bottom_data1.put("name","Total Item");
                json_bottom_data1.put("value",crt_count);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray_bottom_data_cols.put(json_bottom_data1);

            JSONObject json_bottom_data2 = new JSONObject();
            try {
                json_bottom_data2.put("name","Total Amount");
                json_bottom_data2.put("value",String.format("%.2f", total_amount));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray_bottom_data_cols.put(json_bottom_data2);

            //Bottom Display
            try {
                json_data.put("KVPList",jsonArray_bottom_data_cols);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //Display
            final String jsonStr = json_data.toString();
            Log.d("PCloudDebug",jsonStr);
            // The JSON string is put inside a Data wrapper and the wrapper itself is turned into
            // JSON, so the packet carries the cart JSON as a string field.
            final Gson gson = new Gson();
            Data data = new Data();
            data.dataModel = DataModel.TEXT;
            data.data = jsonStr;
            final String dataJson = gson.toJson(data);

            // Addressed to the package name that DSKernel gives for the display side, with the
            // send callback attached and reporting turned on.
            final DataPacket myDataPacket = new DataPacket.Builder(DSData.DataType.DATA)
                    .recPackName(DSKernel.getDSDPackageName())
                    .data(dataJson)
                    .addCallback(myISendCallback)
                    .isReport(true)
                    .build();
            // mDSKernel is null unless onCreateView initialised it, so nothing is sent before or
            // without that setup.
            if (mDSKernel != null) {
                mDSKernel.sendData(myDataPacket);
            }


        }



    }


    /**
     * Prompts for the special password and opens the drawer only when the entered text equals
     * set_special_password; an empty entry does nothing and a wrong one is only logged.
     */
    public void access_special_module(View view){

        View promptPassword = LayoutInflater.from(getContext()).inflate(R.layout.prompt_special_password, null);
        AlertDialog myAdminDialogBox  = new AlertDialog.Builder(getContext())
                .setTitle("Open Drawer")
                .setMessage("Enter Special Password to Proceed")
                .setView(promptPassword)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {

                        // The typed password is read from the dialog's own view because the field
                        // lives in the inflated prompt layout.
                        Dialog dlg = (Dialog) arg0;
                        final EditText etxtName = (EditText) dlg.findViewById(R.id.special_password);
                        if (etxtName.getText().toString().length() > 0) {
                            String input_pwd = etxtName.getText().toString();
                            if(input_pwd.equals(set_special_password)) {
                                dlg.dismiss();
                                open_drawer();
                                Log.d("OpenDrawer","Open Drawer");
                            } else {
                                Log.d("OpenDrawer","Wrong Password");
                            }
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        myAdminDialogBox.show();

    }

    public String get_selected_staff(){
        return staff_code_selected;
    }

    /**
     * Shows a full-screen grid of active staff with a "Clear Selection" entry first; a pick is
     * saved to the single t_cart_staff row and shown on the info line.
     */
    public void select_staff(){

        View promptView = LayoutInflater.from(getContext()).inflate(R.layout.pop_select_staff, null, false);
        final android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(promptView);

        TextView textView_title = (TextView) promptView.findViewById(R.id.textView_title);
        textView_title.setText("Select Staff");

        final GridView itemList =  (GridView) promptView.findViewById(R.id.gridView_item);
        //Set Gallery Column
        if(this.set_orientation.equals("PORTRAIT")) {
            // Three columns in portrait, six in landscape; any other orientation setting keeps the
            // layout's own column count.
            itemList.setNumColumns(3);
        }
        if(this.set_orientation.equals("LANDSCAPE")) {
            itemList.setNumColumns(6);
        }


        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        //Add Empty index at top
        map.put("id","0");
        map.put("name","Clear Selection");
        map.put("code","");
        mylist.add(map);

        // Only staff whose stf_status is ACTIVE are offered.
        Cursor c = posDB.rawQuery("select * from t_staff        where stf_status = 'ACTIVE' ",null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            if (c != null) {
                // Loop through all Results
                do {
                    String stf_id = c.getString(c.getColumnIndex("stf_id"));
                    String stf_name = c.getString(c.getColumnIndex("stf_name"));
                    String stf_code = c.getString(c.getColumnIndex("stf_code"));
                    map = new HashMap<String, String>();
                    map.put("id",stf_id);
                    map.put("name",stf_name);
                    map.put("code",stf_code);
                    mylist.add(map);
                } while (c.moveToNext());
            }
        }

        c.close();
        SimpleAdapter staffListAdapter = new SimpleAdapter(getContext(), mylist, R.layout.row_staff_selection_grid,
                new String[]{"id", "name","code"},
                new int[]{R.id.list_staff_id, R.id.list_staff_name, R.id.list_staff_code});

        itemList.setAdapter(staffListAdapter);

        // Not cancelable, so the dialog closes only on a pick or through the close button's
        // listener.
        alertDialogBuilder.setCancelable(false);
        final android.app.AlertDialog alertD = alertDialogBuilder.create();
        // Clearing these flags lets the dialog's window take focus and input, and the keyboard is
        // asked to stay visible.
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        // The window is stretched to fill the screen in both directions.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        //OnItemClick
        android.widget.AdapterView.OnItemClickListener itemClickListener = new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(android.widget.AdapterView<?> parentView, View statusView, int position, long id) {
                TextView txt = statusView.findViewById(R.id.list_staff_id);
                TextView txt2 = statusView.findViewById(R.id.list_staff_name);
                TextView txt3 = statusView.findViewById(R.id.list_staff_code);

                // Choosing "Clear Selection" empties the fields and the table so later screens see
                // no staff.
                if(txt.getText().toString().equals("0")){
                    staff_id_selected = "";
                    staff_code_selected = "";
                    staff_name_selected = "";
                    textView_info.setText("");
                    posDB.execSQL("delete from t_cart_staff; ");
                } else {
                    staff_id_selected = txt.getText().toString();
                    staff_name_selected = txt2.getText().toString();
                    staff_code_selected = txt3.getText().toString();
                    textView_info.setText(staff_code_selected + ": " + staff_name_selected);
                    // Keeps a single row: updates every row if one exists, otherwise inserts one,
                    // with bound arguments for the values.
                    Cursor cursor_set_staff = posDB.rawQuery("select * from t_cart_staff ", null);
                    if(cursor_set_staff!=null && cursor_set_staff.moveToFirst()) {
                        posDB.execSQL("update   t_cart_staff  set  csf_staff_id = ?,  csf_code = ?,  csf_name = ?   ;",
                                new Object[]{staff_id_selected, staff_code_selected, staff_name_selected});
                    } else {
                        posDB.execSQL("INSERT INTO t_cart_staff (csf_staff_id,csf_code,csf_name)  VALUES  (?,?,? );",
                                new Object[]{staff_id_selected, staff_code_selected, staff_name_selected});
                    }
                    cursor_set_staff.close();


                }



                // The dialog closes after any pick, whether it cleared or saved.
                alertD.dismiss();
            };

        };

        itemList.setOnItemClickListener(itemClickListener);
        alertD.show();
        //Listener for popup
        ImageButton button_close =(ImageButton)promptView.findViewById(R.id.button_close);
        // The close button cancels the dialog through SelectStaffCustomListener.
        button_close.setOnClickListener(new SelectStaffCustomListener(alertD , promptView));

    }

    /**
     * Shows every t_document_type row in a full-screen grid; a pick is saved to the single
     * t_cart_document_type row and decides which of Confirm or Checkout is shown.
     */
    public void select_document_type(){

        View promptView = LayoutInflater.from(getContext()).inflate(R.layout.pop_select_document_type, null, false);
        final android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(promptView);

        TextView textView_title = (TextView) promptView.findViewById(R.id.textView_title);
        textView_title.setText("Select Document Type");

        final GridView itemList =  (GridView) promptView.findViewById(R.id.gridView_item);
        //Set Gallery Column
        if(this.set_orientation.equals("PORTRAIT")) {
            itemList.setNumColumns(3);
        }
        if(this.set_orientation.equals("LANDSCAPE")) {
            itemList.setNumColumns(6);
        }

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        String doc_id;
        String doc_title;
        String doc_prefix;

        // No status filter is applied here, so every document type row is listed.
        Cursor c = posDB.rawQuery("select * from t_document_type        ",null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            if (c != null) {
                // Loop through all Results
                do {
                    doc_id = c.getString(c.getColumnIndex("doc_id"));
                    doc_title = c.getString(c.getColumnIndex("doc_title"));
                    doc_prefix = c.getString(c.getColumnIndex("doc_prefix"));
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id",doc_id);
                    map.put("title",doc_title);
                    map.put("prefix",doc_prefix);
                    mylist.add(map);
                } while (c.moveToNext());
            }
        }

        // Binds id, title and prefix from each map to the grid cell's three text views.
        SimpleAdapter staffListAdapter = new SimpleAdapter(getContext(), mylist, R.layout.row_document_selection_grid,
                new String[]{"id", "title","prefix"},
                new int[]{R.id.list_id, R.id.list_title, R.id.list_prefix});

        itemList.setAdapter(staffListAdapter);

        alertDialogBuilder.setCancelable(false);
        final android.app.AlertDialog alertD = alertDialogBuilder.create();
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        //OnItemClick
        android.widget.AdapterView.OnItemClickListener itemClickListener = new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(android.widget.AdapterView<?> parentView, View statusView, int position, long id) {
                TextView txt = statusView.findViewById(R.id.list_id);
                TextView txt2 = statusView.findViewById(R.id.list_title);
                TextView txt3 = statusView.findViewById(R.id.list_prefix);

                // An entry whose id text is "0" clears the selection and falls back to the default
                // title and the global operation mode.
                if(txt.getText().toString().equals("0")){
                    document_type_id_selected = "";
                    document_type_title_selected = "";
                    posDB.execSQL("delete from t_cart_document_type; ");
                    //Put back default one
                    textView_document_type.setText(set_document_title);
                    if(set_operation_mode.equals("POS")){
                        btn_confirm.setVisibility(View.GONE);
                        btn_checkout.setVisibility(View.VISIBLE);
                    }else {
                        btn_confirm.setVisibility(View.VISIBLE);
                        btn_checkout.setVisibility(View.GONE);
                    }
                } else {
                    document_type_id_selected = txt.getText().toString();
                    document_type_title_selected = txt2.getText().toString();
                    textView_document_type.setText(document_type_title_selected);
                    // One selection row is kept: updated in place when present, inserted
                    // otherwise.
                    Cursor cursor_set_staff = posDB.rawQuery("select * from t_cart_document_type ", null);
                    if(cursor_set_staff!=null && cursor_set_staff.moveToFirst()) {
                        posDB.execSQL("update   t_cart_document_type  set  cdt_doc_id = ?   ," +
                                "  cdt_title = ?    ;",
                                new Object[]{document_type_id_selected, document_type_title_selected});
                    } else {
                        posDB.execSQL("INSERT INTO t_cart_document_type (cdt_title,  cdt_doc_id )  VALUES  (?, ?);",
                                new Object[]{document_type_title_selected, document_type_id_selected});
                    }

                    // The chosen type's doc_operation_mode picks the button: "POS" shows Checkout,
                    // anything else shows Confirm; if the type is not found the buttons stay as
                    // they were.
                    Cursor cursor_get_doc_mode = posDB.rawQuery("select * from t_document_type where doc_id  = '"+ document_type_id_selected +"'  ",null);
                    if (cursor_get_doc_mode != null && cursor_get_doc_mode.moveToFirst()) {
                        String this_doc_operation_mode = cursor_get_doc_mode.getString(cursor_get_doc_mode.getColumnIndex("doc_operation_mode"));
                        if(this_doc_operation_mode.equals("POS")){
                            btn_confirm.setVisibility(View.GONE);
                            btn_checkout.setVisibility(View.VISIBLE);
                        }else {
                            btn_confirm.setVisibility(View.VISIBLE);
                            btn_checkout.setVisibility(View.GONE);
                        }
                    }
                    cursor_get_doc_mode.close();


                }

                // The dialog closes after any pick.
                alertD.dismiss();
            };

        };

        itemList.setOnItemClickListener(itemClickListener);
        alertD.show();
        //Listener for popup
        ImageButton button_close =(ImageButton)promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new SelectDocumentTypeCustomListener(alertD , promptView));

    }

    /**
     * Opens the cash drawer through the host activity when set_sunmi_feature is "YES", and also
     * through a printer helper chosen by device_type on a background thread; both paths can run
     * for one call.
     */
    public void open_drawer(){

        //SUNMI Feature
        if(set_sunmi_feature.equals("YES")){
            ((MainActivity)getActivity()).open_sunmi_drawer();
        }

        Log.d("OpenDrawer", "OpenDrawer()");

        // Printer I/O runs off the UI thread through AsyncTask's shared executor.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("OpenDrawer", "OpenDrawer - Async Task");

                // The STANDARD path opens the connection, sends the drawer command and closes;
                // after an IOException it still tries to close, with any error from closing only
                // printed.
                if(device_type.equals("STANDARD")){
                    print_open_drawer myprint_open_drawer = new print_open_drawer(getContext());
                    try {
                        myprint_open_drawer.openBT();
                        myprint_open_drawer.print();
                        myprint_open_drawer.closeBT();
                        Log.d("OpenDrawer", "Drawer Opened");
                    } catch(NullPointerException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        try {
                            myprint_open_drawer.closeBT();
                        } catch (Exception closeError) {
                            closeError.printStackTrace();
                        }
                    }
                }
                // The other device type uses an all-in-one helper that needs no open call, only
                // print and close.
                if(device_type.equals("DORVINIX")){
                    print_open_drawer_aio myprint_open_drawer = new print_open_drawer_aio(getContext());
                    try {
                        myprint_open_drawer.print();
                        myprint_open_drawer.close();
                        Log.d("OpenDrawer", "Drawer Opened");
                    } catch(NullPointerException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        try {
                            myprint_open_drawer.close();
                        } catch (Exception closeError) {
                            closeError.printStackTrace();
                        }
                    }
                }



            }
        });
    }

    /**
     * Round to two decimals
     *
     * @param d
     * @return
     */
    double  roundTwoDecimals(double d) {
        // Formatting with Locale.US symbols always writes a dot as the decimal separator, so
        // Double.valueOf can parse the text back; 12.3456 becomes "12.35" and then 12.35.
        DecimalFormat twoDForm = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Shows the full-screen cart discount prompt starting at "0"; its confirm and close buttons
     * share one CustomListenerDiscount that tells them apart by view id.
     */
    public void pop_discount_panel(){

        /* Prompt - Message Function Part */
        View promptView = LayoutInflater.from(getActivity()).inflate(R.layout.prompt_discount, null, false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptView);

        EditText discount_percentage = (EditText) promptView.findViewById(R.id.discount_percentage);
        discount_percentage.setText("0");


        // Not cancelable, so the dialog closes only through the listener's confirm or close
        // branch.
        alertDialogBuilder.setCancelable(false);
        AlertDialog alertD = alertDialogBuilder.create();
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        // The buttons are wired after show; they belong to promptView, which exists from inflation
        // on.
        alertD.show();
        //Establishing button click listener for popup
        Button button_add = (Button)promptView.findViewById(R.id.button_confirm);
        button_add.setOnClickListener(new CustomListenerDiscount(alertD , promptView));

        //Establishing button click listener for popup
        ImageButton button_close =(ImageButton)promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new CustomListenerDiscount(alertD , promptView));

    }

    /**
     * Handles both discount dialog buttons: confirm applies the typed percentage to the cart and
     * closes, close cancels.
     */
    class CustomListenerDiscount implements View.OnClickListener {

        private final Dialog dialog;
        private final View promptView;

        /* Constructor, get this dialog to close*/
        public CustomListenerDiscount(final Dialog dialog, View promptView){
            this.dialog = dialog;
            this.promptView = promptView;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.button_confirm:
                    final EditText input_percentage = (EditText)promptView.findViewById(R.id.discount_percentage);
                    // An empty field shows a toast and keeps the dialog open; text that
                    // Double.valueOf cannot parse throws NumberFormatException.
                    if(input_percentage.getText().toString().equals("")){
                        Toast toast = Toast.makeText(getActivity(), "Discount Percentage not specified", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER,0,10);
                        toast.show();
                    } else {
                        //Execute Apply Discount
                        apply_discount_to_item(Double.valueOf(input_percentage.getText().toString()));

                        //Close Popup when Confirm
                        dialog.dismiss();
                    }

                    break;
                case R.id.button_close:
                    // Cancel closes the dialog without touching the cart.
                    dialog.cancel();
                    break;
            }
        }

    }

    /**
     * Applies one discount percentage across the cart: for each row whose product allows discounts
     * it uses the given percentage and keeps the row's fixed discount, and for any other row both
     * become zero. Add-on totals are recomputed from t_cart_addon, GST and totals are worked out
     * as in compute_cart_discount, and each row is written back before the screens are redrawn.
     */
    public void apply_discount_to_item(double discount_percentage){
        Calendar c = Calendar.getInstance();
        this.yr = c.get(Calendar.YEAR);
        this.mon = c.get(Calendar.MONTH);
        this.dy = c.get(Calendar.DATE);
        this.hr = c.get(Calendar.HOUR_OF_DAY);
        this.min = c.get(Calendar.MINUTE);
        this.sec = c.get(Calendar.SECOND);
        // Same zero-padded date and time stamp format as compute_cart_discount, written to
        // modified_date.
        this_time_stamp  = this.yr + "-" + String.format("%02d",this.mon+1) + "-" +String.format("%02d", this.dy) + " ";
        this_time_stamp = this_time_stamp + String.format("%02d",this.hr+0) + ":" + String.format("%02d",this.min+0) + ":" + String.format("%02d",this.sec) + " ";
        //Get Parameter to compute
        double sum_amount = 0.00;
        double sum_before_gst_amount = 0.00;
        double sum_gst=0.00;

        //Get all item from Carts
        String Query_cart =  "Select *  from t_cart  ; ";
        // Rows are processed one by one; the sums below feed only the T2 screen update at the end.
        Cursor cursor_cart = posDB.rawQuery(Query_cart,null);
        String this_crt_id = "";
        if(cursor_cart!=null && cursor_cart.getCount()>0){
            cursor_cart.moveToFirst();
            if(cursor_cart!=null){
                //Re Compute total
                do{
                    this_crt_id = cursor_cart.getString(cursor_cart.getColumnIndex("crt_id"));
                    //Check if allow_discount
                    String this_pdt_id = cursor_cart.getString(cursor_cart.getColumnIndex("crt_product_id"));
                    String allow_discount = "";
                    // pdt_discount_allow must be exactly "YES"; a missing product leaves it empty,
                    // so that row gets no discount.
                    Cursor cursor_pdt_check = posDB.rawQuery("select * from t_product    where pdt_id = '" + this_pdt_id + "' " ,null);
                    if(cursor_pdt_check!=null && cursor_pdt_check.getCount()>0){
                        cursor_pdt_check.moveToFirst();
                        if(cursor_pdt_check!=null){
                            do{
                                allow_discount = cursor_pdt_check.getString(cursor_pdt_check.getColumnIndex("pdt_discount_allow"));
                            }while(cursor_pdt_check.moveToNext());
                        }
                    }
                    cursor_pdt_check.close();
                    //Check
                    double input_discount_percentage = 0;
                    if(allow_discount.equals("YES")) {
                        input_discount_percentage = discount_percentage;
                    }

                    double input_price = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_price")));
                    double input_quantity = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_quantity")));
                    // Rows that do not allow discounts lose any fixed discount too, so a
                    // non-discountable row ends with a zero discount total.
                    double input_discount_value = 0;
                    if(allow_discount.equals("YES")) {
                        input_discount_value = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_discount_value")));
                    }
                    //Compute Addon
                    double total_addon_amount = 0.00;
                    // Add-on total is summed fresh from crd_total_amount for this crt_id and
                    // stored back in crt_total_addon.
                    Cursor cursor_addon = posDB.rawQuery("select * from t_cart_addon    where crd_crt_id = '" + this_crt_id + "' ",null);
                    if(cursor_addon!=null && cursor_addon.getCount()>0){
                        cursor_addon.moveToFirst();
                        if(cursor_addon!=null){
                            do{
                                total_addon_amount  = total_addon_amount + cursor_addon.getDouble(cursor_addon.getColumnIndex("crd_total_amount"));
                            }while(cursor_addon.moveToNext());
                        }
                    }
                    cursor_addon.close();
                    // Unlike compute_cart_discount, no group, scale or promotion price is chosen;
                    // the row's stored crt_price is used as it is.
                    double product_amount = input_price * input_quantity;
                    //Addon
                    product_amount = product_amount + total_addon_amount;
                    //Discount
                    double total_discount  = roundTwoDecimals((product_amount * input_discount_percentage /100 ) + input_discount_value  );
                    //Before Gst Value
                    double before_gst_amount = product_amount - total_discount;
                    //GST
                    double gst_percentage = Double.valueOf(cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_percentage")));
                    String gst_mode = cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_mode"));
                    String gst_code = cursor_cart.getString(cursor_cart.getColumnIndex("crt_gst_code"));
                    double gst_amount = 0.00;
                    double total_amount = 0.00;
                    Log.d("GSTBug","Here1");
                    if(set_gst.equals("YES")){
                        Log.d("GSTBug","GST Enabled");
                        if(set_gst_computation.equals("ITEM")) {
                            Log.d("GSTBug","GST Item Level");
                            // Inclusive GST is taken out of the discounted amount, exclusive GST
                            // is added on top, and header mode or GST off leaves the total equal
                            // to the discounted amount, with the same formulas as
                            // compute_cart_discount.
                            if(gst_mode.equals("INCLUSIVE")){
                                Log.d("GSTBug","GST Inclusive");
                                //GST is already included in the amount
                                gst_amount = roundTwoDecimals((before_gst_amount * gst_percentage) / (gst_percentage + 100) );
                                total_amount = roundTwoDecimals(before_gst_amount);
                                before_gst_amount = total_amount - gst_amount ;
                            }else {
                                //GST is added on top of the amount
                                gst_amount = roundTwoDecimals(before_gst_amount * gst_percentage / 100);
                                total_amount = roundTwoDecimals(before_gst_amount + gst_amount);
                            }
                        } else {
                            total_amount = roundTwoDecimals(before_gst_amount);
                        }
                    } else {
                        total_amount = roundTwoDecimals(before_gst_amount);
                    }
                    // Quantity and add-on total are written back too, as text, together with the
                    // new discount, GST and total figures.
                    posDB.execSQL("update t_cart set " +
                            "       crt_quantity = '" + String.valueOf(input_quantity) + "'," +
                            "       crt_total_addon = '" + String.valueOf(total_addon_amount) + "'," +
                            "      crt_total_before_gst = '" + String.valueOf(before_gst_amount) + "'," +
                            "      crt_discount_percentage = '" + String.valueOf(input_discount_percentage)   + "'," +
                            "      crt_discount_value = '" + String.valueOf(input_discount_value)   + "'," +
                            "      crt_discount_total = '" + String.valueOf(total_discount) + "'," +
                            "      crt_gst_amount = '" +  String.valueOf(gst_amount) + "'," +
                            "      crt_total_amount = '" + String.valueOf(total_amount) + "'," +
                            "      modified_date = '" + this_time_stamp  + "'" +
                            "  where crt_id ='" + this_crt_id +  "'  ;");

                    // These sums match the rows just written; display_cart computes its own totals
                    // separately.
                    sum_gst = sum_gst + Double.valueOf(gst_amount);
                    sum_before_gst_amount =  sum_before_gst_amount + Double.valueOf(before_gst_amount);
                    sum_amount =  sum_amount +  Double.valueOf(total_amount);
                }while(cursor_cart.moveToNext());
            }
        }
        cursor_cart.close();

        // display_cart runs first so the list reflects the new rows, then the customer info and
        // vice screen are refreshed.
        display_cart();
        display_customer_info();
        //Sunmi T2 VICE Screen
        if(set_sunmi_t2_vice_screen.equals("YES")){
            // The T2 screen gets the sums built here, sent after display_cart has already sent its
            // own figures.
            display_sunmi_t2_vice_screen_cart_list(String.format("%.2f", roundTwoDecimals(sum_before_gst_amount)), "",String.format("%.2f", roundTwoDecimals(sum_gst)),String.format("%.2f", roundTwoDecimals(sum_amount)));
        }

        display_sunmi_vice_screen_cart_list();
    }

    /**
     * Handles only the staff dialog's close button by cancelling it; clicks from any other view id
     * are ignored.
     */
    class SelectStaffCustomListener implements View.OnClickListener {

        private final Dialog dialog;
        private final View promptView;

        /* Constructor, get this dialog to close*/
        public SelectStaffCustomListener(final Dialog dialog, View promptView){
            this.dialog = dialog;
            this.promptView = promptView;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()){

                case R.id.button_close:
                    dialog.cancel();
                    break;
            }
        }

    }

    /**
     * Handles only the document type dialog's close button by cancelling it; other view ids are
     * ignored.
     */
    class SelectDocumentTypeCustomListener implements View.OnClickListener {

        private final Dialog dialog;
        private final View promptView;

        /* Constructor, get this dialog to close*/
        public SelectDocumentTypeCustomListener(final Dialog dialog, View promptView){
            this.dialog = dialog;
            this.promptView = promptView;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()){

                case R.id.button_close:
                    dialog.cancel();
                    break;
            }
        }

    }

    /**
     * Gson serialises this wrapper as an object with dataModel and data fields; the vice-screen
     * packet carries the cart JSON in data with dataModel TEXT.
     */
    public class Data {
        public DataModel dataModel;
        public String data;
    }

    /********** Messaging Service **************/
    IConnectionCallback mConnCallback = new IConnectionCallback() {
        // The connection callback needed by DSKernel.init; neither connect nor disconnect changes
        // any state here.
        @Override
        public void onDisConnect() {

        }

        @Override
        public void onConnected(final IConnectionCallback.ConnState state) {

        }

    };

    /**
     * Registered after DSKernel.init; incoming files, data and commands are only logged.
     */
    IReceiveCallback mReceiveCallback = new IReceiveCallback() {
        @Override
        public void onReceiveFile(DSFile file) {
            Log.d("PCloudDebug","OnReceiveFile/MainActivity");
        }

        @Override
        public void onReceiveFiles(DSFiles files) {
            //receive file from DSD
            Log.d("PCloudDebug", "onReceiveFiles2/MainActivity");
        }

        @Override
        public void onReceiveData(DSData data) {

            Log.d("PCloudDebug", "onReceiveData/MainActivity");

        }

        @Override
        public void onReceiveCMD(DSData data) {
            Log.d("PCloudDebug", "onReceiveCMD/MainActivity");

        }
    };

    /**
     * Supplies one pos_tab_content page per active category, using the category code for the page
     * and its name for the tab title.
     */
    public class MyAdapter extends FragmentPagerAdapter {


        public MyAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            // Position indexes mytablist directly, so it must stay below int_items, which is
            // mytablist's size.
            HashMap<String, String> tmpData = mytablist.get(position);

            return new pos_tab_content(getContext(),tmpData.get("code"));
        }

        @Override
        public int getCount() {
            // Returns the static count set in onCreateView.
            return int_items;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab title is the category name stored under "name".
            return mytablist.get(position).get("name");
        }

    }

}
