/*
 * Lets a cashier pick a product, set its quantity, options and add-ons in a full-screen dialog,
 * then prices it and writes one line to the sales cart or the return cart in the local SQLite
 * database. onCreate reads settings from t_setting, fills a horizontal strip of featured products
 * and builds one pager tab per category behind a leading All tab; tapping a featured product calls
 * pop_product_selection. That method clears t_draft_select_addon, and MyAddonSelectionAdapter
 * fills it as the plus and minus buttons are pressed. CustomListener checks the dialog inputs and
 * applies group, package, scale, promotion and GST rules. It then inserts the line and its
 * add-ons, sends the product name to the customer display and finishes the activity.
 */
package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the database handle, the settings read once in onCreate and the id of the product whose
 * dialog was opened last, which the Add listener reads back; all of this state lives for one
 * activity instance.
 */
public class select_product extends AppCompatActivity {


    // TAB

    public static int int_items = 0;

    /**
     * Static references to the tab strip and the pager; onCreate assigns both before the pager
     * adapter is attached and the tabs are linked to it.
     */
    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    /**
     * Pager adapter created in onCreate from mytablist, one page per tab entry.
     */
    MyAdapter viewPagerAdapter;

    ListView productList;
    /**
     * Id of the product whose dialog is open; pop_product_selection sets it and CustomListener
     * reads it when Add is pressed, so the listener prices whatever id was set most recently
     * rather than an id it captured itself.
     */
    String pdt_id_selected;
    /**
     * Database handle opened in onCreate and closed in onDestroy; every query in the activity, its
     * adapters and the dialog listener goes through it from UI callbacks.
     */
    SQLiteDatabase posDB;

    /**
     * Parts of the current time, filled by CustomListener just before it builds the two timestamp
     * strings.
     */
    private int yr, mon, dy, hr, min, sec;
    /**
     * Timestamp written to created_date and modified_date as year-month-day hour:minute:second
     * with a trailing space; the date-only form, which also ends in a space, is compared as text
     * with promotion start and end dates.
     */
    String this_time_stamp = "";
    String this_time_stamp_date_only = "";

    /**
     * GST settings from the first t_setting row: set_gst must be YES and set_gst_computation ITEM
     * for tax to be worked out per line, and the rate used for a line comes from t_gst by the
     * product's GST code.
     */
    String set_gst = "";
    String set_gst_computation = "";
    float set_gst_percentage = (float)0.0;

    /**
     * Staff code and document mode from the launching intent; document mode RETURN sends the line
     * to the return tables, any other value to the sales cart. set_select_staff YES shows the
     * staff spinner and makes a staff choice mandatory.
     */
    String pass_over_selected_staff_code = "";
    String pass_over_document_mode = "SALES";
    String set_select_staff = "";


    int total_product_show = 0;

    /**
     * Featured products shown in the horizontal strip; display_feature_product replaces the list,
     * the adapter and the layout manager together.
     */
    private RecyclerView horizontal_recycler_view;
    private ArrayList<Arraylist> horizontalList;
    private CustomAdapter horizontalAdapter;

    /**
     * Tab data in display order: entry 0 has code ALL and name All, followed by one entry per
     * t_category row; MyAdapter reads code and name from it by position.
     */
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> map = new HashMap<String, String>();


    /**
     * Key to label maps behind the colour, size, pattern and staff spinners; each starts with an
     * empty key mapped to a prompt, so position 0 means nothing chosen and CustomListener refuses
     * an empty key.
     */
    LinkedHashMap mapData_color;
    LinkedHashMap mapData_size;
    LinkedHashMap mapData_pattern;
    LinkedHashMap mapData_staff;

    /**
     * NO enforces stock limits twice: pop_product_selection refuses products whose balance is zero
     * or below, and CustomListener refuses a quantity above the balance; any other value skips
     * both checks.
     */
    String set_allow_negative_balance = "";


    /**
     * The activity itself, used to inflate and build the quantity dialog.
     */
    final Context context = this;

    /**
     * Product name for the customer display, assigned on the UI thread just before the background
     * task that reads it is started.
     */
    String vfd_product_name;

    /**
     * Customer display helper created at the end of onCreate; onDestroy unregisters its USB
     * receiver.
     */
    print_vfd MyPrintVFD;


    /**
     * Scratch quantity shared by the buttons of every add-on row; each click reloads it from that
     * row's label before changing it, so no value carries over from one click to the next.
     */
    int this_qty;


    /**
     * Order matters here: settings come first so the orientation is requested before the layout is
     * shown, views are looked up before display_feature_product attaches to the recycler, and
     * mytablist is filled before int_items is set and the pager adapter is attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_product);

        // Opens or creates the private database pcart_db; the queries that follow need their
        // tables to exist already.
        posDB = openOrCreateDatabase("pcart_db", MODE_PRIVATE, null);

        // Only the first settings row is read. The orientation is forced only for PORTRAIT or
        // LANDSCAPE, and any other value leaves the system default in place.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null && cursor_setting.moveToFirst()) {

            String set_orientation = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
            set_select_staff = cursor_setting.getString(cursor_setting.getColumnIndex("set_select_staff"));

            if(set_orientation.equals("PORTRAIT")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if(set_orientation.equals("LANDSCAPE")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            set_allow_negative_balance = cursor_setting.getString(cursor_setting.getColumnIndex("set_allow_negative_balance"));

        }
        cursor_setting.close();


        // The same settings row is read again, this time for the GST fields; with no row they stay
        // empty, so set_gst never equals YES and no line gets GST.
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);

        if (cursor != null && cursor.moveToFirst()) {

            set_gst = cursor.getString(cursor.getColumnIndex("set_gst"));
            set_gst_computation = cursor.getString(cursor.getColumnIndex("set_gst_computation"));
            set_gst_percentage = (float)0.0 + cursor.getFloat(cursor.getColumnIndex("set_gst_percentage"));

        }
        cursor.close();


        // With extras present, each key replaces its default and a key left out gives null;
        // without extras the staff code stays empty and the mode stays SALES.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            pass_over_selected_staff_code = extras.getString("staff_code");
            pass_over_document_mode = extras.getString("document_mode");

        }


        // The recycler must be found before display_feature_product runs, because that method
        // attaches the layout manager and adapter to it.
        horizontal_recycler_view = (RecyclerView) findViewById(R.id.horizontal_recycler_view);
        productList = (ListView) findViewById(R.id.productList);

        display_feature_product();

        // Categories load in cat_sorting order behind the fixed first tab, whose code ALL is what
        // MyAdapter passes to the first page's fragment.
        Cursor c = posDB.rawQuery("SELECT * FROM t_category    order by cat_sorting  ", null);
        map = new HashMap<String, String>();
        map.put("code", "ALL");
        map.put("name", "All");
        mytablist.add(map);

        // With no categories only the All tab exists and the pager has a single page.
        if (c != null && c.getCount() >0) {

            int ic_code = c.getColumnIndex("cat_code");
            int ic_name = c.getColumnIndex("cat_name");

            c.moveToFirst();
            if (c != null) {
                do {

                    map = new HashMap<String, String>();
                    map.put("code", c.getString(c.getColumnIndex("cat_code")));
                    map.put("name", c.getString(c.getColumnIndex("cat_name")));
                    mytablist.add(map);

                } while (c.moveToNext());
            }

        }

        c.close();


        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);


        // Set before the adapter is attached, so getCount already returns the full tab count when
        // the pager first builds its pages.
        int_items = mytablist.size();
/**
 *  Set an Adapter for the View Pager
 */
        viewPagerAdapter = new MyAdapter(getSupportFragmentManager());
        viewPager.setAdapter(viewPagerAdapter);
        // Keeps two pages on each side of the current one alive, so neighbouring category
        // fragments are not rebuilt while swiping.
        viewPager.setOffscreenPageLimit(2);


        // link the tabs to the pager once the tab layout has been laid out
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });


        // Created last; onDestroy calls unregister_usb_receiver on it.
        MyPrintVFD = new print_vfd(this);


    }//END onCreate

    /**
     * Closes the shared database and releases the display's USB receiver; nothing in the activity
     * may query posDB after this runs.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        posDB.close();
        MyPrintVFD.unregister_usb_receiver();
    }



    /**
     * Opens the quantity dialog for one product id, or shows only a No Balance toast when the
     * stock rule forbids the sale. A featured product tap calls it; the id is kept in
     * pdt_id_selected so CustomListener can reread the product row itself when Add is pressed.
     */
    public void pop_product_selection(String pdt_id) {

        final EditText input_qty;
        final TextView input_price_label;
        final EditText input_price;
        final Spinner input_color;
        final Spinner input_size;
        final Spinner input_pattern;
        final Spinner input_staff;
        // One-element holder for the stock balance; it stays 0 when the product row is missing or
        // its balance text is empty.
        final double[] this_balance_d = {0};


        pdt_id_selected = pdt_id;

        Cursor cursor_pdt_balance = posDB.rawQuery("select * from t_product where pdt_id=? ", new String[] {String.valueOf(pdt_id_selected)});
        if (cursor_pdt_balance != null && cursor_pdt_balance.moveToFirst()) {

            String this_balance = cursor_pdt_balance.getString(cursor_pdt_balance.getColumnIndex("pdt_balance"));
            // An empty balance counts as 0. Example: text 3.5 gives 3.5 and passes the check
            // below, while text -1 or an empty field fails it when negative balance is not
            // allowed.
            if (this_balance.equals("")) {
                this_balance_d[0] = 0;
            } else {
                this_balance_d[0] = Double.parseDouble(this_balance);
            }

        }
        cursor_pdt_balance.close();


        // Example: setting NO and balance 0 shows No Balance and opens no dialog, while balance
        // 0.5 opens it; with any setting other than NO the balance is ignored here.
        if ((set_allow_negative_balance.equals("NO")) && (this_balance_d[0] <= 0)) {
            Toast toast = Toast.makeText(getApplicationContext(), "No Balance", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();
        } else {

            // Draft add-on quantities belong to one dialog at a time: clearing the table makes
            // every add-on row start at 0, and CustomListener adds every row left in it, so
            // leftovers from a cancelled dialog would otherwise be charged.
            posDB.execSQL("delete from  t_draft_select_addon ;");


            // inflate the quantity prompt
            LayoutInflater li = LayoutInflater.from(context);
            final View promptView = li.inflate(R.layout.prompt_qty, null, false);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setView(promptView);


            final TextView promptview_product_text = (TextView) promptView.findViewById(R.id.textView_product_text);
            final TextView promptview_product_price = (TextView) promptView.findViewById(R.id.textView_product_price);
            input_qty = (EditText) promptView.findViewById(R.id.product_quantity);
            input_price_label = (TextView) promptView.findViewById(R.id.product_price_label);
            input_price = (EditText) promptView.findViewById(R.id.product_price);
            input_staff = (Spinner) promptView.findViewById(R.id.staff_selection);
            input_color = (Spinner) promptView.findViewById(R.id.product_color);
            input_size = (Spinner) promptView.findViewById(R.id.product_size);
            input_pattern = (Spinner) promptView.findViewById(R.id.product_pattern);

            final TextView promptview_product_info = (TextView) promptView.findViewById(R.id.additional_info);


            // All four selectors start hidden; each is shown below only when its product flag or
            // the staff setting is YES, and CustomListener applies the same flags when deciding
            // which selections are required.
            input_staff.setVisibility(View.GONE);
            input_color.setVisibility(View.GONE);
            input_size.setVisibility(View.GONE);
            input_pattern.setVisibility(View.GONE);


            String query_pdt = "select * from t_product where pdt_id=? ";

            Cursor cursor_pdt_name = posDB.rawQuery(query_pdt, new String[] {String.valueOf(pdt_id_selected)});
            if (cursor_pdt_name != null && cursor_pdt_name.moveToFirst()) {

                promptview_product_text.setText(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_name")));

                String this_group = "";
                // Base price formatted with two decimals and a dot separator, so 12.5 becomes
                // 12.50; it prefills the open price field and is the fallback price shown for
                // fixed-price products.
                String this_price = String.format(Locale.US, "%.2f", cursor_pdt_name.getFloat(cursor_pdt_name.getColumnIndex("pdt_price")));
                String effective_price_group = "Standard";
                String additional_info_text = "";


                // Open price products show an editable price field prefilled with the base price
                // and skip group pricing and the package and tier text; fixed price products hide
                // the field.
                if (cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_open_price")).equals("YES")) {
                    input_price_label.setVisibility(View.VISIBLE);
                    input_price.setVisibility(View.VISIBLE);

                    input_price.setText(this_price);

                    promptview_product_price.setText("Open Price");

                } else {
                    input_price_label.setVisibility(View.GONE);
                    input_price.setVisibility(View.GONE);


                    // Only the first cart customer row is read; with no customer the group stays
                    // empty and no group price can match.
                    String query_cart_customer = "select * from t_cart_customer ";
                    Cursor cursor_cart_customer = posDB.rawQuery(query_cart_customer, null);
                    if (cursor_cart_customer != null && cursor_cart_customer.moveToFirst()) {
                        this_group = cursor_cart_customer.getString(cursor_cart_customer.getColumnIndex("ctc_group"));
                        effective_price_group = "Standard";
                    }
                    cursor_cart_customer.close();


                    // Since this_group holds a single value, at most one of these five checks can
                    // match, and only when that group's price column is non-empty. Example: group
                    // GROUP2 with pdt_price_group_2 set to 8.5 shows 8.50 (Group 2), while GROUP2
                    // with an empty column keeps the base price and Standard.
                    if (!(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_1")).equals("")) && (this_group.equals("GROUP1"))) {
                        this_price = cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_1"));
                        effective_price_group = "Group 1";
                    }

                    if (!(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_2")).equals("")) && (this_group.equals("GROUP2"))) {
                        this_price = cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_2"));
                        effective_price_group = "Group 2";
                    }

                    if (!(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_3")).equals("")) && (this_group.equals("GROUP3"))) {
                        this_price = cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_3"));
                        effective_price_group = "Group 3";
                    }

                    if (!(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_4")).equals("")) && (this_group.equals("GROUP4"))) {
                        this_price = cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_4"));
                        effective_price_group = "Group 4";
                    }

                    if (!(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_5")).equals("")) && (this_group.equals("GROUP5"))) {
                        this_price = cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_5"));
                        effective_price_group = "Group 5";
                    }


                    // This label has to agree with CustomListener, which repeats the same group
                    // check when it computes the price that is actually stored.
                    promptview_product_price.setText(String.format("%.2f", Double.valueOf(this_price)) + " (" + effective_price_group + ")");


                    // One line per package offer whose quantity column is set; a package applies
                    // only when the ordered quantity equals that number exactly.
                    if (!(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_package_price_1_qty")).equals(""))) {
                        additional_info_text = additional_info_text + "Package Price " + cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_package_price_1")) + " if purchase quantity is " + cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_package_price_1_qty")) + "\n";
                    }
                    if (!(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_package_price_2_qty")).equals(""))) {
                        additional_info_text = additional_info_text + "Package Price " + cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_package_price_2")) + " if purchase quantity is " + cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_package_price_2_qty")) + "\n";
                    }
                    if (!(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_package_price_3_qty")).equals(""))) {
                        additional_info_text = additional_info_text + "Package Price " + cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_package_price_3")) + " if purchase quantity is " + cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_package_price_3_qty")) + "\n";
                    }
                    if (!(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_package_price_4_qty")).equals(""))) {
                        additional_info_text = additional_info_text + "Package Price " + cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_package_price_4")) + " if purchase quantity is " + cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_package_price_4_qty")) + "\n";
                    }
                    if (!(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_package_price_5_qty")).equals(""))) {
                        additional_info_text = additional_info_text + "Package Price " + cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_package_price_5")) + " if purchase quantity is " + cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_package_price_5_qty")) + "\n";
                    }

                    // One line per scale tier whose minimum is set, in tier order; a tier applies
                    // at or above its minimum, and this text is only filled for fixed-price
                    // products.
                    if (!(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_scale_price_1_min_qty")).equals(""))) {
                        additional_info_text = additional_info_text + "Price at " + cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_scale_price_1")) + " if purchase quantity is " + cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_scale_price_1_min_qty")) + " or more\n";
                    }
                    if (!(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_scale_price_2_min_qty")).equals(""))) {
                        additional_info_text = additional_info_text + "Price at " + cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_scale_price_2")) + " if purchase quantity is " + cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_scale_price_2_min_qty")) + " or more\n";
                    }
                    if (!(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_scale_price_3_min_qty")).equals(""))) {
                        additional_info_text = additional_info_text + "Price at " + cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_scale_price_3")) + " if purchase quantity is " + cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_scale_price_3_min_qty")) + " or more\n";
                    }
                    if (!(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_scale_price_4_min_qty")).equals(""))) {
                        additional_info_text = additional_info_text + "Price at " + cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_scale_price_4")) + " if purchase quantity is " + cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_scale_price_4_min_qty")) + " or more\n";
                    }
                    if (!(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_scale_price_5_min_qty")).equals(""))) {
                        additional_info_text = additional_info_text + "Price at " + cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_scale_price_5")) + " if purchase quantity is " + cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_scale_price_5_min_qty")) + " or more\n";
                    }


                    promptview_product_info.setText(additional_info_text);


                }

                // Colour codes from t_color follow the empty prompt key; LinkedHashMap keeps
                // insertion order, so the prompt stays at position 0 and a repeated code keeps its
                // first position with the last name read.
                if (cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_select_color")).equals("YES")) {

                    input_color.setVisibility(View.VISIBLE);

                    mapData_color = new LinkedHashMap<String, String>();
                    mapData_color.put("", "--Select Color--");

                    //CREATE COLOR DATA
                    String query_clr = "SELECT * FROM t_color   ";
                    Cursor c2 = posDB.rawQuery(query_clr, null);
                    // An empty table skips the loop and leaves only the prompt, which the listener
                    // refuses whenever the product requires a colour.
                    if (c2 != null && c2.getCount() >0) {

                        c2.moveToFirst();

                        if (c2 != null) {
                            do {
                                mapData_color.put(c2.getString(c2.getColumnIndex("clr_code")), c2.getString(c2.getColumnIndex("clr_name")));
                            } while (c2.moveToNext());
                        }

                    }
                    c2.close();

                    // The adapter's items are map entries; CustomListener casts the selected item
                    // to Map.Entry and reads its key as the colour code.
                    LinkedHashMapAdapter color_adapter = new LinkedHashMapAdapter<String, String>(this,
                            android.R.layout.simple_spinner_item, mapData_color);
                    color_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    input_color.setAdapter(color_adapter);

                }

                // Size selector, built like the colour one from t_size with the same empty prompt
                // key at position 0.
                if (cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_select_size")).equals("YES")) {

                    input_size.setVisibility(View.VISIBLE);

                    mapData_size = new LinkedHashMap<String, String>();
                    mapData_size.put("", "--Select Size--");

                    //CREATE SIZE DATA
                    String query_siz = "SELECT * FROM t_size   ";
                    Cursor c2 = posDB.rawQuery(query_siz, null);
                    if (c2 != null && c2.getCount() >0) {

                        c2.moveToFirst();

                        if (c2 != null) {
                            do {
                                mapData_size.put(c2.getString(c2.getColumnIndex("siz_code")), c2.getString(c2.getColumnIndex("siz_name")));
                            } while (c2.moveToNext());
                        }

                    }
                    c2.close();

                    LinkedHashMapAdapter size_adapter = new LinkedHashMapAdapter<String, String>(this,
                            android.R.layout.simple_spinner_item, mapData_size);
                    size_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    input_size.setAdapter(size_adapter);

                }

                // Pattern selector, built the same way from t_pattern.
                if (cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_select_pattern")).equals("YES")) {

                    input_pattern.setVisibility(View.VISIBLE);

                    mapData_pattern = new LinkedHashMap<String, String>();
                    mapData_pattern.put("", "--Select Pattern--");

                    //CREATE PATTERN DATA
                    String query_ptn = "SELECT * FROM t_pattern   ";
                    Cursor c2 = posDB.rawQuery(query_ptn, null);
                    if (c2 != null && c2.getCount() >0) {

                        c2.moveToFirst();

                        if (c2 != null) {
                            do {
                                mapData_pattern.put(c2.getString(c2.getColumnIndex("ptn_code")), c2.getString(c2.getColumnIndex("ptn_name")));
                            } while (c2.moveToNext());
                        }

                    }
                    c2.close();

                    LinkedHashMapAdapter pattern_adapter = new LinkedHashMapAdapter<String, String>(this,
                            android.R.layout.simple_spinner_item, mapData_pattern);
                    pattern_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    input_pattern.setAdapter(pattern_adapter);

                }

                // The staff selector depends on the global setting rather than a product flag; it
                // is filled from every t_staff row behind an empty prompt.
                if (set_select_staff.equals("YES")) {

                    input_staff.setVisibility(View.VISIBLE);

                    mapData_staff = new LinkedHashMap<String, String>();
                    mapData_staff.put("", "--Select Staff--");

                    //CREATE STAFF DATA
                    String query_stf = "SELECT * FROM t_staff   ";
                    Cursor c2 = posDB.rawQuery(query_stf, null);
                    if (c2 != null && c2.getCount() >0) {

                        c2.moveToFirst();

                        if (c2 != null) {
                            do {
                                mapData_staff.put(c2.getString(c2.getColumnIndex("stf_code")), c2.getString(c2.getColumnIndex("stf_name")));
                            } while (c2.moveToNext());
                        }

                    }
                    c2.close();

                    LinkedHashMapAdapter staff_adapter = new LinkedHashMapAdapter<String, String>(this,
                            android.R.layout.simple_spinner_item, mapData_staff);
                    staff_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    input_staff.setAdapter(staff_adapter);


                    // A staff code passed in by the intent is preselected when it is among the
                    // keys; otherwise the prompt stays selected and the cashier has to choose.
                    if (!(pass_over_selected_staff_code.equals(""))) {
                        SelectSpinnerItemByKey(input_staff, pass_over_selected_staff_code);
                    }

                }

            }
            // Quantity starts at 1; CustomListener treats an empty or non-numeric entry as 0 and
            // refuses it.
            input_qty.setText("1");



            ListView AddonList;
            // Local list and map for the add-on rows, separate from the tab fields of the same
            // names.
            ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> map = new HashMap<String, String>();

            // Add-ons come from this product's assignments; each assigned id is looked up in
            // t_addon and kept only when its status is ACTIVE, so inactive or unknown add-ons are
            // left out of the list.
            String query = "select * from t_addon_assignment  ";
            query = query + "      where asg_product_id = ? ";
            Cursor c = posDB.rawQuery(query, new String[] {String.valueOf(pdt_id_selected)});


            AddonList = (ListView) promptView.findViewById(R.id.listView_addon);


            if (c != null && c.getCount() >0) {

                c.moveToFirst();

                if (c != null) {
                    do {

                        query = "select * from t_addon  ";
                        query = query + "     where add_id = ? and add_status = 'ACTIVE'  ";

                        Cursor cursor_addon = posDB.rawQuery(query, new String[] {String.valueOf(c.getString(c.getColumnIndex("asg_addon_id")))});
                        if (cursor_addon != null && cursor_addon.moveToFirst()) {

                            String add_id = cursor_addon.getString(cursor_addon.getColumnIndex("add_id"));
                            String add_name = cursor_addon.getString(cursor_addon.getColumnIndex("add_name"));
                            String add_code = cursor_addon.getString(cursor_addon.getColumnIndex("add_code"));

                            map = new HashMap<String, String>();
                            map.put("id", add_id);
                            map.put("name", add_name);
                            map.put("code", add_code);
                            mylist.add(map);

                        }
                        cursor_addon.close();

                    } while (c.moveToNext());
                }


            }
            c.close();
            // Only id and name are bound; getView reads the quantity from the draft table.
            MyAddonSelectionAdapter addonListAdapter = new MyAddonSelectionAdapter(getApplicationContext(), (List<? extends Map<String, ?>>) mylist, R.layout.row_addon_selection, new String[] {"id", "name"}, new int[] {R.id.list_addon_id, R.id.list_addon_name});
            AddonList.setAdapter(addonListAdapter);



            // setup a dialog window
            alertDialogBuilder.setCancelable(false);
            // The builder was made non-cancelable, so back presses and outside taps leave the
            // dialog open; it is closed by the close button or by a successful Add.
            final AlertDialog alertD = alertDialogBuilder.create();

            //let the dialog take focus and the soft keyboard
            alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            //always show the soft keyboard
            alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            // Copies the window's current attributes and widens them to fill the screen; copyFrom
            // keeps the dialog's other settings.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = alertD.getWindow();
            lp.copyFrom(window.getAttributes());
            //This makes the dialog take up the full screen
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);



            // Shown before the buttons get their listeners; both buttons belong to promptView,
            // which is already inflated, so the lookups work either way.
            alertD.show();



            // One CustomListener class serves both buttons and picks the action by view id; each
            // instance holds this dialog and its view so it can read the inputs and close the
            // dialog.
            Button button_add = (Button) promptView.findViewById(R.id.button_add);
            button_add.setOnClickListener(new CustomListener(alertD, promptView));

            ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
            button_close.setOnClickListener(new CustomListener(alertD, promptView));


        }

    }




    /**
     * Fills the horizontal strip with every ACTIVE product flagged featured, in the order the
     * query returns them, each carrying the placeholder drawable as its fallback image; a new
     * adapter and horizontal layout manager replace the previous ones, so calling it again
     * rebuilds the strip from the database.
     */
    public void display_feature_product() {

        String query_row;

        ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        // The list is replaced rather than cleared, so an adapter made earlier keeps pointing at
        // its old list.
        horizontalList = new ArrayList<>();

        query_row = "";
        query_row = query_row + "SELECT * FROM t_product   ";
        query_row = query_row + "  where pdt_status='ACTIVE'     and pdt_featured = 'YES' ";


        Cursor c = posDB.rawQuery(query_row, null);
        // No featured products leaves the list empty and the strip shows nothing.
        if (c != null && c.getCount() >0) {

            int rescode = c.getColumnIndex("pdt_code");
            int resamount = c.getColumnIndex("pdt_price");
            int resuom = c.getColumnIndex("pdt_uom");
            int resbarcode = c.getColumnIndex("pdt_barcode");
            int resID = c.getColumnIndex("pdt_id");
            int resname = c.getColumnIndex("pdt_name");

            c.moveToFirst();
            if (c != null) {
                do {

                    // Arguments are name, code, id and the fallback drawable; onBindViewHolder
                    // reads them back through getName, getCode, getPdt_id and getImage.
                    horizontalList.add(new Arraylist(
                            c.getString(c.getColumnIndex("pdt_name")),
                            c.getString(c.getColumnIndex("pdt_code")),
                            c.getString(c.getColumnIndex("pdt_id")),
                            R.drawable.img_not_available)
                    );

                } while (c.moveToNext());
            }

        }
        c.close();


        horizontalAdapter = new CustomAdapter(horizontalList);
        LinearLayoutManager horizontalLayoutManagaer = new LinearLayoutManager(select_product.this, LinearLayoutManager.HORIZONTAL, false);
        horizontal_recycler_view.setLayoutManager(horizontalLayoutManagaer);
        horizontal_recycler_view.setAdapter(horizontalAdapter);

    }


    /**
     * Selects the first position whose item equals value, for spinners backed by an ArrayAdapter;
     * with no match the selection is left as it was, and any other adapter type fails the cast.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if(adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }


    /**
     * Selects the first entry whose key equals value, for spinners whose LinkedHashMapAdapter
     * items are map entries. Example: keys empty, S01 and S02 with value S02 select position 2; an
     * unknown code changes nothing.
     */
    public static void SelectSpinnerItemByKey(Spinner spnr, String value) {
        LinkedHashMapAdapter adapter = (LinkedHashMapAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            java.util.Map.Entry<String,String> item = (java.util.Map.Entry<String, String>) adapter.getItem(position);
            if(item.getKey().equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }


    /**
     * Recycler adapter for the featured strip; each cell shows name, code, an id label and a
     * photo, and a tap opens the product dialog for that id.
     */
    public class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.MyViewHolder> {
        private ArrayList<Arraylist> dataSet;


        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView textViewName;
            TextView textViewCode;
            TextView textViewID;
            ImageView imageViewIcon;

            public MyViewHolder(View itemView) {
                super(itemView);
                this.textViewName = (TextView) itemView.findViewById(R.id.txtView_name);
                this.textViewCode = (TextView) itemView.findViewById(R.id.txtView_code);
                this.textViewID = (TextView) itemView.findViewById(R.id.txtView_id);
                this.imageViewIcon = (ImageView) itemView.findViewById(R.id.image);

                // The tap reads the id from the cell's own id label instead of a captured
                // position, so after the holder is rebound to another product the tap opens the
                // product now shown.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView view = (TextView) v.findViewById(R.id.txtView_code);
                        TextView this_textview_id = (TextView) v.findViewById(R.id.txtView_id);

                        pop_product_selection(this_textview_id.getText().toString());

                    }
                });

            }
        }

        /**
         * Keeps the given list itself; later changes to it reach the screen only after the adapter
         * is notified.
         */
        public CustomAdapter(ArrayList<Arraylist> data) {
            this.dataSet = data;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.col_product, parent, false);

            MyViewHolder myViewHolder = new MyViewHolder(view);
            return myViewHolder;
        }

        /**
         * Binds the text first, then the photo: pdt_<id>.jpg under /sdcard/pcart_photo/product is
         * decoded and stretched to fill the view, and when the file cannot be opened the item's
         * drawable is used instead. Example: id 42 loads pdt_42.jpg.
         */
        @Override
        public void onBindViewHolder(MyViewHolder holder, int listPosition) {

            TextView textViewName = holder.textViewName;
            TextView textViewCode = holder.textViewCode;
            TextView textViewID = holder.textViewID;
            ImageView imageView = holder.imageViewIcon;

            textViewName.setText(dataSet.get(listPosition).getName());
            textViewCode.setText(dataSet.get(listPosition).getCode());
            textViewID.setText(dataSet.get(listPosition).getPdt_id());


            // use the stored product photo, or the item's default image when there is none
            try {
                Log.d("ProductPhoto", "/sdcard/pcart_photo/product/pdt_" + dataSet.get(listPosition).getPdt_id() + ".jpg");
                File f=new File("/sdcard/pcart_photo/product/","pdt_" + dataSet.get(listPosition).getPdt_id() + ".jpg");
                // Opening a missing file throws FileNotFoundException, which the outer catch turns
                // into the fallback image.
                FileInputStream photo_stream = new FileInputStream(f);
                Bitmap b = BitmapFactory.decodeStream(photo_stream);
                // A failure while closing is only logged; the decoded bitmap is still shown.
                try {
                    photo_stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                imageView.setImageBitmap(b);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                imageView.setImageResource(dataSet.get(listPosition).getImage());
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }

        }

        @Override
        public int getItemCount() {
            return dataSet.size();
        }
    }



    /**
     * Binds id and name through SimpleAdapter, then adds a quantity label and plus and minus
     * buttons to each row, keeping each add-on's chosen quantity in t_draft_select_addon keyed by
     * add-on id, where CustomListener reads it when Add is pressed.
     */
    public class MyAddonSelectionAdapter extends SimpleAdapter{
        public MyAddonSelectionAdapter(Context context, List<? extends Map<String, ?>> data,
                                       int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super binds the id label first, so reading it afterwards gives this row's add-on id
            // even when the view is recycled.
            View view = super.getView(position, convertView, parent);

            TextView txt = (TextView) view.findViewById(R.id.list_addon_id);
            final String addon_id_selected = txt.getText().toString();

            final TextView qty = (TextView) view.findViewById(R.id.list_addon_qty);
            // The label shows the stored draft quantity, or 0 when there is no row, so rows
            // scrolled away and back keep their counts; the table holds the real value, not the
            // label.
            Cursor cursor_qty = posDB.rawQuery("select dsa_quantity from t_draft_select_addon    where dsa_addon_id = ? ", new String[] { addon_id_selected });
            qty.setText((cursor_qty!=null && cursor_qty.moveToFirst()) ? String.valueOf(cursor_qty.getInt(0)) : "0");
            if (cursor_qty!=null) cursor_qty.close();


            Button button_plus = (Button) view.findViewById(R.id.button_plus);
            // Plus reads the label, adds one, shows the result and stores it, updating an existing
            // draft row or inserting a new one. Example: label 2 becomes 3 and dsa_quantity
            // becomes 3.
            button_plus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    this_qty = Integer.valueOf(qty.getText().toString());

                    this_qty = this_qty+1;

                    qty.setText(String.valueOf(this_qty));


                    Cursor cursor_addon = posDB.rawQuery("select * from t_draft_select_addon    where dsa_addon_id = ? ", new String[] {String.valueOf(addon_id_selected)});
                    if (cursor_addon != null && cursor_addon.moveToFirst()) {

                        posDB.execSQL("update t_draft_select_addon set    dsa_quantity = ?   where  dsa_addon_id = ?  ;", new Object[] {String.valueOf(this_qty), String.valueOf(addon_id_selected)});

                    } else {
                        posDB.execSQL("insert into t_draft_select_addon (   dsa_addon_id ,   dsa_quantity    ) values (  ?,   ?   );", new Object[] {String.valueOf(addon_id_selected), String.valueOf(this_qty)});

                    }
                    cursor_addon.close();

                }
            });



            // Minus works the same way but stops at 0, so a label at 0 does nothing. A row taken
            // down to 0 stays in the draft table with quantity 0 and still produces an add-on line
            // with a zero total when the product is added.
            Button button_minus = (Button) view.findViewById(R.id.button_minus);
            button_minus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    this_qty = Integer.valueOf(qty.getText().toString());

                    if (this_qty > 0) {
                        this_qty = this_qty-1;

                        qty.setText(String.valueOf(this_qty));


                        Cursor cursor_addon = posDB.rawQuery("select * from t_draft_select_addon    where dsa_addon_id = ? ", new String[] {String.valueOf(addon_id_selected)});
                        if (cursor_addon != null && cursor_addon.moveToFirst()) {

                            posDB.execSQL("update t_draft_select_addon set    dsa_quantity = ?   where  dsa_addon_id = ?  ;", new Object[] {String.valueOf(this_qty), String.valueOf(addon_id_selected)});

                        } else {
                            posDB.execSQL("insert into t_draft_select_addon (   dsa_addon_id ,   dsa_quantity    ) values (  ?,   ?   );", new Object[] {String.valueOf(addon_id_selected), String.valueOf(this_qty)});

                        }
                        cursor_addon.close();

                    }

                }
            });

            return view;
        }
    }




    // click listener class
    class CustomListener implements View.OnClickListener {
        /**
         * The dialog to close and the inflated prompt whose inputs are read; pop_product_selection
         * supplies both for each dialog it opens.
         */
        private final Dialog dialog;
        private final View promptView;
        public CustomListener(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;
        }

        /**
         * Add checks every input and shows one toast per problem; only when all pass and the
         * quantity is not 0 does it price and store the line, and any failure leaves the dialog
         * open for correction. Close cancels the dialog and leaves draft add-on rows in place
         * until the next dialog clears them.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_add:


                    final EditText input_qty;
                    final EditText input_price;
                    final Spinner input_staff;
                    final Spinner input_color;
                    final Spinner input_size;
                    final Spinner input_pattern;


                    // Inputs are read again from promptView; selectors hidden for this product are
                    // simply not consulted below.
                    input_qty = (EditText) promptView.findViewById(R.id.product_quantity);
                    input_price = (EditText) promptView.findViewById(R.id.product_price);
                    input_staff = (Spinner) promptView.findViewById(R.id.staff_selection);
                    input_color = (Spinner) promptView.findViewById(R.id.product_color);
                    input_size = (Spinner) promptView.findViewById(R.id.product_size);
                    input_pattern = (Spinner) promptView.findViewById(R.id.product_pattern);


                    // an empty or non-numeric quantity stays 0 and is reported below as
                    // "Quantity not specify"
                    double user_selected_qty = 0;
                    if (suggest_tab_content.isNumeric(input_qty.getText().toString())) {
                        user_selected_qty = Double.valueOf(input_qty.getText().toString());
                    }

                    java.util.Map.Entry<String,String> item_staff;
                    java.util.Map.Entry<String,String> item_color;
                    java.util.Map.Entry<String,String> item_size;
                    java.util.Map.Entry<String,String> item_pattern;


                    String staff_code = "";
                    String color_code = "";
                    String size_code = "";
                    String pattern_code = "";

                    boolean field_error_found = false;

                    // Staff is required only under the staff setting; an empty key on the selected
                    // entry means the prompt is still chosen.
                    if (set_select_staff.equals("YES")) {
                        item_staff = (java.util.Map.Entry<String, String>) input_staff.getSelectedItem();
                        staff_code = item_staff.getKey();
                        if (staff_code.equals("")) {
                            Toast toast = Toast.makeText(getApplicationContext(), "Staff not specify", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 10);
                            toast.show();
                            field_error_found = true;
                        }
                    }


                    // The product row is fetched again so the same flags that decided which
                    // selectors were shown now decide which ones are required; if the row is gone,
                    // none of these checks run and nothing is inserted later.
                    Cursor cursor_pdt = posDB.rawQuery("select * from t_product where pdt_id = ? ", new String[] {String.valueOf(pdt_id_selected)});
                    if (cursor_pdt != null && cursor_pdt.moveToFirst()) {


                        if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_select_color")).equals("YES")) {
                            item_color = (java.util.Map.Entry<String, String>) input_color.getSelectedItem();
                            color_code = item_color.getKey();
                            if (color_code.equals("")) {
                                Toast toast = Toast.makeText(getApplicationContext(), "Color not specify", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 10);
                                toast.show();
                                field_error_found = true;
                            }
                        }

                        if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_select_size")).equals("YES")) {
                            item_size = (java.util.Map.Entry<String, String>) input_size.getSelectedItem();
                            size_code = item_size.getKey();
                            if (size_code.equals("")) {
                                Toast toast = Toast.makeText(getApplicationContext(), "Size not specify", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 10);
                                toast.show();
                                field_error_found = true;
                            }
                        }

                        if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_select_pattern")).equals("YES")) {
                            item_pattern = (java.util.Map.Entry<String, String>) input_pattern.getSelectedItem();
                            pattern_code = item_pattern.getKey();
                            if (pattern_code.equals("")) {
                                Toast toast = Toast.makeText(getApplicationContext(), "Pattern not specify", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 10);
                                toast.show();
                                field_error_found = true;
                            }
                        }


                        // An open price product needs a non-empty price field before the line can
                        // be added.
                        if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_open_price")).equals("YES") && input_price.getText().toString().equals("")) {
                            Toast toast = Toast.makeText(getApplicationContext(), "Price not specify", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 10);
                            toast.show();
                            field_error_found = true;
                        }

                        // count the digits after the decimal point of the quantity
                        String text = String.valueOf(input_qty.getText().toString());
                        int decimalPlaces = 0;

                        // Example: 2.125 has its point at index 1 and length 5, so 5 - 1 - 1 = 3
                        // decimals; 4 has no point and 0 decimals; .5 has its point at index 0,
                        // counts 1 decimal and is rewritten as 0.5 in the field.
                        int integerPlaces = text.indexOf('.');
                        if ( integerPlaces >= 0 ) {
                            decimalPlaces = text.length() - integerPlaces - 1;

                            if ( integerPlaces <= 0 ) {
                                input_qty.setText("0" + text);
                            }

                        }

                        // pdt_decimal_quantity allows 0 to 3 decimals; any other value skips the
                        // check. Example: a limit of 1 with quantity 2.25 is refused, while 2.5
                        // passes.
                        if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("0")) {
                            if (decimalPlaces > 0) {
                                Toast toast = Toast.makeText(getApplicationContext(), "Quantity cannot have decimal number", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 10);
                                toast.show();
                                field_error_found = true;
                            }
                        } else if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("1")) {
                            if (decimalPlaces > 1) {
                                Toast toast = Toast.makeText(getApplicationContext(), "Quantity cannot more than 1 decimal number", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 10);
                                toast.show();
                                field_error_found = true;
                            }
                        } else if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("2")) {
                            if (decimalPlaces > 2) {
                                Toast toast = Toast.makeText(getApplicationContext(), "Quantity cannot more than 2 decimal number", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 10);
                                toast.show();
                                field_error_found = true;
                            }
                        } else if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("3")) {
                            if (decimalPlaces > 3) {
                                Toast toast = Toast.makeText(getApplicationContext(), "Quantity cannot more than 3 decimal number", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 10);
                                toast.show();
                                field_error_found = true;
                            }
                        }


                        // Stock check against the requested quantity, an empty balance again
                        // counting as 0. Example: setting NO and balance 5 accept quantity 5 and
                        // refuse 5.5.
                        String this_balance = cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_balance"));
                        double this_balance_d = 0;

                        if (this_balance.equals("")) {
                            this_balance_d = 0;
                        } else {
                            this_balance_d = Double.parseDouble(this_balance);
                        }

                        if ((set_allow_negative_balance.equals("NO")) && (this_balance_d < user_selected_qty)) {
                            Toast toast = Toast.makeText(getApplicationContext(), "Not enough Balance for the quantity you wanted.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 10);
                            toast.show();
                            field_error_found = true;
                        }
                    }



                    // A zero quantity (also an empty or non-numeric field) blocks the add even
                    // when no other error was flagged.
                    if (user_selected_qty == 0){
                        Toast toast = Toast.makeText(getApplicationContext(), "Quantity not specify", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();
                    } else {


                        if (!field_error_found) {


                            // The timestamps are built only once the line is going to be stored.
                            // Calendar months count from 0, hence mon + 1: a MONTH value of 2 is
                            // written as 03.
                            Calendar c = Calendar.getInstance();
                            yr = c.get(Calendar.YEAR);
                            mon = c.get(Calendar.MONTH);
                            dy = c.get(Calendar.DAY_OF_MONTH);
                            hr = c.get(Calendar.HOUR_OF_DAY);
                            min = c.get(Calendar.MINUTE);
                            sec = c.get(Calendar.SECOND);

                            this_time_stamp = yr + "-" + String.format("%02d",(mon + 1)) + "-" + String.format("%02d",(dy)) + " ";
                            this_time_stamp = this_time_stamp + String.format("%02d",(hr + 0)) + ":" + String.format("%02d",(min + 0)) + ":" + String.format("%02d",(sec)) + " ";

                            this_time_stamp_date_only = yr + "-" + String.format("%02d",(mon + 1)) + "-" + String.format("%02d",(dy)) + " ";



                            // Stays 0 for open price products, because their branch never reads
                            // the cart customer.
                            Double customer_discount = 0.0;


                            // The dialog closes before pricing starts; the toasts below appear
                            // over the activity, which finishes once the line is stored.
                            dialog.dismiss();



                            // A second cursor on the same product row; the open price flag is read
                            // from cursor_pdt and every other pricing column from this one.
                            Cursor cursor = posDB.rawQuery("select * from t_product where pdt_id = ? ", new String[] {String.valueOf(pdt_id_selected)});
                            if (cursor != null && cursor.moveToFirst()) {



                                String this_group = "";

                                Double this_unit_price = 0.0;
                                Double cost_unit_price = 0.0;
                                Double this_package_compute_total = 0.0;
                                Double this_scale_compute_total = 0.0;


                                // Open price: the entered price is used as-is and no group,
                                // package, scale or customer discount rule applies, although a
                                // matching promotion found below still does.
                                if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_open_price")).equals("YES")) {

                                    this_unit_price = Double.valueOf(input_price.getText().toString());
                                    cost_unit_price = Double.valueOf(input_price.getText().toString());

                                } else {


                                    // Fixed price: start from pdt_price, then apply group price,
                                    // package price and scale tier in that order, each later rule
                                    // overriding an earlier one.
                                    this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_price")));
                                    cost_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_price")));


                                    // The first cart customer row supplies both the price group
                                    // and the customer discount percentage.
                                    String query_cart_customer = "select * from t_cart_customer ";
                                    Cursor cursor_cart_customer = posDB.rawQuery(query_cart_customer, null);
                                    if (cursor_cart_customer != null && cursor_cart_customer.moveToFirst()) {
                                        this_group = cursor_cart_customer.getString(cursor_cart_customer.getColumnIndex("ctc_group"));

                                        customer_discount = Double.valueOf(cursor_cart_customer.getDouble(cursor_cart_customer.getColumnIndex("ctc_discount_percentage")));

                                    }
                                    cursor_cart_customer.close();



                                    // Group prices follow the same rule as the dialog: the group
                                    // must match and its column be non-empty, so at most one of
                                    // these five applies.
                                    if (!(cursor.getString(cursor.getColumnIndex("pdt_price_group_1")).equals("")) && (this_group.equals("GROUP1"))) {
                                        this_package_compute_total = 0.0;
                                        this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_price_group_1")));
                                        Toast toast = Toast.makeText(getApplicationContext(), "Customer Group 1 Pricing activated", Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 10);
                                        toast.show();

                                    }

                                    if (!(cursor.getString(cursor.getColumnIndex("pdt_price_group_2")).equals("")) && (this_group.equals("GROUP2"))) {
                                        this_package_compute_total = 0.0;
                                        this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_price_group_2")));
                                        Toast toast = Toast.makeText(getApplicationContext(), "Customer Group 2 Pricing activated", Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 10);
                                        toast.show();
                                    }

                                    if (!(cursor.getString(cursor.getColumnIndex("pdt_price_group_3")).equals("")) && (this_group.equals("GROUP3"))) {
                                        this_package_compute_total = 0.0;
                                        this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_price_group_3")));
                                        Toast toast = Toast.makeText(getApplicationContext(), "Customer Group 3 Pricing activated", Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 10);
                                        toast.show();
                                    }

                                    if (!(cursor.getString(cursor.getColumnIndex("pdt_price_group_4")).equals("")) && (this_group.equals("GROUP4"))) {
                                        this_package_compute_total = 0.0;
                                        this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_price_group_4")));
                                        Toast toast = Toast.makeText(getApplicationContext(), "Customer Group 4 Pricing activated", Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 10);
                                        toast.show();
                                    }

                                    if (!(cursor.getString(cursor.getColumnIndex("pdt_price_group_5")).equals("")) && (this_group.equals("GROUP5"))) {
                                        this_package_compute_total = 0.0;
                                        this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_price_group_5")));
                                        Toast toast = Toast.makeText(getApplicationContext(), "Customer Group 5 Pricing activated", Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 10);
                                        toast.show();
                                    }



                                    // Package prices need an exact quantity match compared as
                                    // doubles, so quantity 6 matches a column of 6 or 6.0 but 6.5
                                    // matches nothing; the package value is a total for the whole
                                    // quantity, not a unit price, and if several packages list the
                                    // same quantity the highest numbered one wins.
                                    if (!(cursor.getString(cursor.getColumnIndex("pdt_package_price_1_qty")).equals("")) && ((user_selected_qty) == (Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_package_price_1_qty")))))) {
                                        this_package_compute_total = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_package_price_1")));
                                        Toast toast = Toast.makeText(getApplicationContext(), "Package 1 Pricing activated", Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 10);
                                        toast.show();
                                    }

                                    if (!(cursor.getString(cursor.getColumnIndex("pdt_package_price_2_qty")).equals("")) && ((user_selected_qty) == (Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_package_price_2_qty")))))) {
                                        this_package_compute_total = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_package_price_2")));
                                        Toast toast = Toast.makeText(getApplicationContext(), "Package 2 Pricing activated", Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 10);
                                        toast.show();
                                    }

                                    if (!(cursor.getString(cursor.getColumnIndex("pdt_package_price_3_qty")).equals("")) && ((user_selected_qty) == (Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_package_price_3_qty")))))) {
                                        this_package_compute_total = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_package_price_3")));
                                        Toast toast = Toast.makeText(getApplicationContext(), "Package 3 Pricing activated", Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 10);
                                        toast.show();
                                    }

                                    if (!(cursor.getString(cursor.getColumnIndex("pdt_package_price_4_qty")).equals("")) && ((user_selected_qty) == (Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_package_price_4_qty")))))) {
                                        this_package_compute_total = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_package_price_4")));
                                        Toast toast = Toast.makeText(getApplicationContext(), "Package 4 Pricing activated", Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 10);
                                        toast.show();
                                    }

                                    if (!(cursor.getString(cursor.getColumnIndex("pdt_package_price_5_qty")).equals("")) && ((user_selected_qty) == (Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_package_price_5_qty")))))) {
                                        this_package_compute_total = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_package_price_5")));
                                        Toast toast = Toast.makeText(getApplicationContext(), "Package 5 Pricing activated", Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 10);
                                        toast.show();
                                    }



                                    // Tiers run 1 to 5, and each matching tier overwrites the unit
                                    // price and cancels any package, so the last tier whose
                                    // minimum is reached wins. Example: tier 1 at min 10 for 4.00
                                    // and tier 2 at min 12 for 3.50 give 3.50 for quantity 12 and
                                    // 4.00 for quantity 11.
                                    if (!(cursor.getString(cursor.getColumnIndex("pdt_scale_price_1_min_qty")).equals("")) && ((user_selected_qty) >= (Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_1_min_qty")))))) {
                                        this_package_compute_total = 0.0;
                                        this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_1")));
                                        Toast toast = Toast.makeText(getApplicationContext(), "Tier 1 Scale Pricing activated", Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 10);
                                        toast.show();
                                    }

                                    if (!(cursor.getString(cursor.getColumnIndex("pdt_scale_price_2_min_qty")).equals("")) && ((user_selected_qty) >= (Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_2_min_qty")))))) {
                                        this_package_compute_total = 0.0;
                                        this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_2")));
                                        Toast toast = Toast.makeText(getApplicationContext(), "Tier 2 Scale Pricing activated", Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 10);
                                        toast.show();
                                    }

                                    if (!(cursor.getString(cursor.getColumnIndex("pdt_scale_price_3_min_qty")).equals("")) && ((user_selected_qty) >= (Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_3_min_qty")))))) {
                                        this_package_compute_total = 0.0;
                                        this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_3")));
                                        Toast toast = Toast.makeText(getApplicationContext(), "Tier 3 Scale Pricing activated", Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 10);
                                        toast.show();
                                    }

                                    if (!(cursor.getString(cursor.getColumnIndex("pdt_scale_price_4_min_qty")).equals("")) && ((user_selected_qty) >= (Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_4_min_qty")))))) {
                                        this_package_compute_total = 0.0;
                                        this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_4")));
                                        Toast toast = Toast.makeText(getApplicationContext(), "Tier 4 Scale Pricing activated", Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 10);
                                        toast.show();
                                    }

                                    if (!(cursor.getString(cursor.getColumnIndex("pdt_scale_price_5_min_qty")).equals("")) && ((user_selected_qty) >= (Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_5_min_qty")))))) {
                                        this_package_compute_total = 0.0;
                                        this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_5")));
                                        Toast toast = Toast.makeText(getApplicationContext(), "Tier 5 Scale Pricing activated", Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 10);
                                        toast.show();
                                    }


                                }



                                // Add-on total over every draft row whose id is found in t_addon,
                                // with no status filter at this point. Example: 2 at 1.50 plus 1
                                // at 0.80 gives 3.80.
                                double total_addon_amount = 0.00;


                                // This cursor stays open until after the cart insert, where it is
                                // rewound to write the add-on lines.
                                Cursor cursor_addon = posDB.rawQuery("select * from t_draft_select_addon ", null);
                                if (cursor_addon != null && cursor_addon.getCount() >0) {

                                    cursor_addon.moveToFirst();

                                    if (cursor_addon != null) {
                                        do {

                                            Cursor cursor_addon_info = posDB.rawQuery("select * from t_addon    where add_id = ? ", new String[] {String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("dsa_addon_id")))});
                                            if (cursor_addon_info != null && cursor_addon_info.moveToFirst()) {

                                                String this_addon_name = cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_name"));
                                                double this_addon_price = cursor_addon_info.getDouble(cursor_addon_info.getColumnIndex("add_price"));
                                                double this_addon_total_amount = (cursor_addon.getDouble(cursor_addon.getColumnIndex("dsa_quantity")) * this_addon_price);

                                                total_addon_amount = total_addon_amount + this_addon_total_amount;


                                            }
                                            cursor_addon_info.close();


                                        } while (cursor_addon.moveToNext());
                                    }
                                }



                                // The customer discount is the default percentage and a promotion
                                // can replace it below; the fixed discount value is set only by
                                // package pricing.
                                double input_discount_percentage = customer_discount;
                                double input_discount_value = 0.0;



                                //PROMOTION ENGINE: the higher of promo and customer discount applies
                                double this_promo_discount_percentage = 0.0;
                                Log.d("PCartPromo", "Promo Checking Start");
                                // A promotion applies when pro_barcode_list equals the product
                                // barcode exactly and the date-only text lies between the start
                                // and end dates in a text comparison; only the first matching row
                                // is used.
                                Cursor cursor_promo = posDB.rawQuery("select * from t_promo   where pro_barcode_list = ?   and pro_start_date <= ?  and pro_end_date >= ? ", new String[] {String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_barcode"))), this_time_stamp_date_only, this_time_stamp_date_only});
                                if (cursor_promo != null && cursor_promo.moveToFirst()) {
                                    this_promo_discount_percentage = Double.valueOf(cursor_promo.getString(cursor_promo.getColumnIndex("pro_discount_percentage")));
                                    input_discount_percentage = this_promo_discount_percentage;
                                    Log.d("PCartPromo", "Promo Percentage" + String.valueOf(input_discount_percentage));

                                    // The larger of the promotion and customer percentages wins, a
                                    // tie going to the promotion. Example: promotion 10 and
                                    // customer 15 give 15, while promotion 15 and customer 15
                                    // report the promotion.
                                    if (input_discount_percentage >= customer_discount) {

                                        Toast toast = Toast.makeText(getApplicationContext(), "Promo " + cursor_promo.getString(cursor_promo.getColumnIndex("pro_name")) + " activated\n" + String.valueOf(input_discount_percentage) + "% Discount", Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 10);
                                        toast.show();


                                    } else {
                                        input_discount_percentage = customer_discount;

                                        Toast toast = Toast.makeText(getApplicationContext(), "Customer Discount activated\n" + String.valueOf(input_discount_percentage) + "% Discount", Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 10);
                                        toast.show();

                                    }
                                }
                                cursor_promo.close();




                                double product_amount = 0.00;
                                double total_discount = 0.00;
                                double before_gst_amount = 0.00;
                                double gst_amount = 0.00;
                                double total_amount = 0.00;
                                double gst_percentage = 0.00;
                                String gst_mode = "";
                                String gst_code = "";


                                // a package price replaces the percentage discount; the difference is recorded as discount
                               if (this_package_compute_total > 0) {
                                    input_discount_percentage = 0.0;
                                    // Example: unit 4.00, quantity 6 and package 20.00 give a
                                    // discount value of 4.00 and a product amount of 20.00 plus
                                    // add-ons; the discount is only recorded, because the package
                                    // total already reflects it, and add-ons are not discounted.
                                    total_discount = (this_unit_price * Double.valueOf(input_qty.getText().toString())) - this_package_compute_total;
                                    input_discount_value = total_discount;

                                    product_amount = this_package_compute_total + total_addon_amount;
                                    before_gst_amount = product_amount;
                                } else {

                                    // Otherwise the percentage applies to goods and add-ons
                                    // together. Example: 12 at 3.50 plus 3.80 of add-ons is 45.80,
                                    // 10% gives a 4.58 discount and 41.22 before GST.
                                    product_amount = (this_unit_price * Double.valueOf(input_qty.getText().toString())) + total_addon_amount;
                                    total_discount = roundTwoDecimals((product_amount * input_discount_percentage/100) + input_discount_value);
                                    before_gst_amount = (product_amount - total_discount);

                                }



                                // The rate comes from t_gst by the product's GST code; an unknown
                                // code leaves it at 0.
                                String query_gst = "select * from t_gst where gst_code = ? ";
                                Cursor cursor_gst = posDB.rawQuery(query_gst, new String[] {String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_gst_code")))});
                                if (cursor_gst != null && cursor_gst.moveToFirst()) {

                                    gst_percentage = Double.valueOf(cursor_gst.getDouble(cursor_gst.getColumnIndex("gst_percentage")));


                                }
                                cursor_gst.close();



                                //INIT GST VALUE
                                gst_code = cursor.getString(cursor.getColumnIndex("pdt_gst_code"));
                                gst_mode = cursor.getString(cursor.getColumnIndex("pdt_gst_mode"));


                                // Tax is worked out per line only when GST is on and computed by
                                // ITEM; in every other case the line stores no GST and its code,
                                // mode and rate are blanked.
                                if (set_gst.equals("YES")) {
                                    if (set_gst_computation.equals("ITEM")) {
                                        if (gst_mode.equals("INCLUSIVE")) {


                                            // Inclusive: the tax is taken out of the amount.
                                            // Example: 41.22 at 6% gives 41.22 x 6 / 106 = 2.3332,
                                            // rounded to 2.33; the total stays 41.22 and the
                                            // pre-tax amount becomes 38.89.
                                            gst_amount = roundTwoDecimals((before_gst_amount * gst_percentage) / (gst_percentage + 100));
                                            total_amount = roundTwoDecimals((before_gst_amount));
                                            before_gst_amount = total_amount - gst_amount;

                                        } else {


                                            // Exclusive: the tax is added on top. Example: 41.22
                                            // at 6% gives 2.4732, rounded to 2.47, and a total of
                                            // 43.69.
                                            gst_amount = roundTwoDecimals((before_gst_amount * gst_percentage) / 100);
                                            total_amount = roundTwoDecimals((before_gst_amount + gst_amount));

                                        }
                                    } else {


                                        gst_amount = 0.0;
                                        total_amount = roundTwoDecimals((before_gst_amount));

                                        gst_percentage = 0;
                                        gst_mode = "";
                                        gst_code = "";

                                    }
                                } else {


                                    gst_amount = 0.0;
                                    total_amount = roundTwoDecimals((before_gst_amount));

                                    gst_percentage = 0;
                                    gst_mode = "";
                                    gst_code = "";

                                }



                                // Set before the background task below reads it.
                                vfd_product_name = String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_name")));


                                // Row id of the new cart line, used below to link its add-on lines
                                // to it.
                                Long lastId = 0L;
                                if (pass_over_document_mode.equals("RETURN")) {
                                    // RETURN mode writes to t_cart_return and any other mode to
                                    // t_cart, with identical column order and values; the cart id
                                    // is the literal 1, serial number and remark are empty, the
                                    // quantity passes through Double so 2 is stored as 2.0, and
                                    // the price stored is the final unit price after group,
                                    // package or scale rules.
                                    posDB.execSQL("insert into t_cart_return (   crtr_cart_id ,   crtr_product_id ,   crtr_product_code,    crtr_product_barcode,    crtr_product_name,    crtr_serial_no,    crtr_remark,    crtr_color,    crtr_size,    crtr_pattern,    crtr_price ,    crtr_cost,    crtr_quantity,    crtr_uom,    crtr_total_addon,    crtr_discount_percentage,    crtr_discount_value,    crtr_discount_total,    crtr_total_before_gst,    crtr_gst_mode,    crtr_gst_code,    crtr_gst_percentage,    crtr_gst_amount,    crtr_total_amount,    crtr_salesperson,    created_date,    modified_date    ) values (  '1',   ?,   ?,   ?,   ?,   '',   '',   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,  ?  );",
                                            new Object[] {
                                                    String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_id"))),
                                                    String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_code"))),
                                                    String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_barcode"))),
                                                    String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_name"))),
                                                    String.valueOf(color_code),
                                                    String.valueOf(size_code),
                                                    String.valueOf(pattern_code),
                                                    String.valueOf(this_unit_price),
                                                    String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_cost"))),
                                                    String.valueOf(Double.valueOf(input_qty.getText().toString())+0),
                                                    String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_uom"))),
                                                    String.valueOf(total_addon_amount),
                                                    String.valueOf(input_discount_percentage),
                                                    String.valueOf(input_discount_value),
                                                    String.valueOf(total_discount),
                                                    String.valueOf(before_gst_amount),
                                                    String.valueOf(gst_mode),
                                                    String.valueOf(gst_code),
                                                    String.valueOf(gst_percentage),
                                                    String.valueOf(gst_amount),
                                                    String.valueOf(total_amount),
                                                    String.valueOf(staff_code),
                                                    this_time_stamp,
                                                    this_time_stamp});



                                    // The highest row id is taken as the line just inserted; it
                                    // becomes the crdr_crt_id of its add-on lines.
                                    String query_last_id = "SELECT ROWID from t_cart_return order by ROWID DESC limit 1; ";
                                    Cursor cursor_last_id = posDB.rawQuery(query_last_id, null);
                                    if (cursor_last_id != null && cursor_last_id.moveToFirst()) {
                                        lastId = cursor_last_id.getLong(0);
                                    }
                                    cursor_last_id.close();

                                } else {

                                    posDB.execSQL("insert into t_cart (   crt_cart_id ,   crt_product_id ,   crt_product_code,    crt_product_barcode,    crt_product_name,    crt_serial_no,    crt_remark,    crt_color,    crt_size,    crt_pattern,    crt_price ,    crt_cost,    crt_quantity,    crt_uom,    crt_total_addon,    crt_discount_percentage,    crt_discount_value,    crt_discount_total,    crt_total_before_gst,    crt_gst_mode,    crt_gst_code,    crt_gst_percentage,    crt_gst_amount,    crt_total_amount,    crt_salesperson,    created_date,    modified_date    ) values (  '1',   ?,   ?,   ?,   ?,   '',   '',   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,  ?  );",
                                            new Object[] {
                                                    String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_id"))),
                                                    String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_code"))),
                                                    String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_barcode"))),
                                                    String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_name"))),
                                                    String.valueOf(color_code),
                                                    String.valueOf(size_code),
                                                    String.valueOf(pattern_code),
                                                    String.valueOf(this_unit_price),
                                                    String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_cost"))),
                                                    String.valueOf(Double.valueOf(input_qty.getText().toString())+0),
                                                    String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_uom"))),
                                                    String.valueOf(total_addon_amount),
                                                    String.valueOf(input_discount_percentage),
                                                    String.valueOf(input_discount_value),
                                                    String.valueOf(total_discount),
                                                    String.valueOf(before_gst_amount),
                                                    String.valueOf(gst_mode),
                                                    String.valueOf(gst_code),
                                                    String.valueOf(gst_percentage),
                                                    String.valueOf(gst_amount),
                                                    String.valueOf(total_amount),
                                                    String.valueOf(staff_code),
                                                    this_time_stamp,
                                                    this_time_stamp});


                                    // The highest row id is taken as the line just inserted; it
                                    // becomes the crd_crt_id of its add-on lines.
                                    String query_last_id = "SELECT ROWID from t_cart order by ROWID DESC limit 1; ";
                                    Cursor cursor_last_id = posDB.rawQuery(query_last_id, null);
                                    if (cursor_last_id != null && cursor_last_id.moveToFirst()) {
                                        lastId = cursor_last_id.getLong(0);
                                    }
                                    cursor_last_id.close();

                                }



                                // Rewinds the draft cursor used for the total and writes one
                                // add-on line per row found in t_addon, using the price read from
                                // t_addon now and the same quantity times price total.
                                if (cursor_addon != null && cursor_addon.getCount() >0) {

                                    cursor_addon.moveToFirst();

                                    if (cursor_addon != null) {
                                        do {

                                            Cursor cursor_addon_info = posDB.rawQuery("select * from t_addon    where add_id = ? ", new String[] {String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("dsa_addon_id")))});
                                            if (cursor_addon_info != null && cursor_addon_info.moveToFirst()) {


                                                double this_addon_price = cursor_addon_info.getDouble(cursor_addon_info.getColumnIndex("add_price"));
                                                double this_addon_total_amount = (cursor_addon.getDouble(cursor_addon.getColumnIndex("dsa_quantity")) * this_addon_price);

                                                // One value array serves both add-on tables because
                                                // their columns are listed in the same order; the
                                                // cart id is the literal 1 in both inserts.
                                                Object[] addon_values = new Object[] {
                                                        String.valueOf(lastId),
                                                        String.valueOf(cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_id"))),
                                                        String.valueOf(cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_code"))),
                                                        String.valueOf(cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_name"))),
                                                        String.valueOf(cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_price"))),
                                                        String.valueOf(cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_cost"))),
                                                        String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("dsa_quantity"))),
                                                        String.valueOf(cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_uom"))),
                                                        String.valueOf(this_addon_total_amount),
                                                        this_time_stamp,
                                                        this_time_stamp};


                                                if (pass_over_document_mode.equals("RETURN")) {

                                                    posDB.execSQL("insert into t_cart_return_addon (   crdr_cart_id ,   crdr_crt_id ,   crdr_addon_id ,   crdr_addon_code ,   crdr_addon_name,    crdr_price,    crdr_cost,    crdr_quantity ,    crdr_uom,    crdr_total_amount,    created_date,    modified_date    ) values (  '1',   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,  ?  );", addon_values);
                                                } else {

                                                    posDB.execSQL("insert into t_cart_addon (   crd_cart_id ,   crd_crt_id ,   crd_addon_id ,   crd_addon_code ,   crd_addon_name,    crd_price,    crd_cost,    crd_quantity ,    crd_uom,    crd_total_amount,    created_date,    modified_date    ) values (  '1',   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,  ?  );", addon_values);
                                                }


                                            }
                                            cursor_addon_info.close();


                                        } while (cursor_addon.moveToNext());
                                    }
                                }


                                cursor_addon.close();

                                // show the product name on the customer display
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {

                                            // Runs off the UI thread: the fixed bytes 12 and 11 go
                                            // first, then the name encoded as GB18030, and the
                                            // whole buffer is passed to send_data; an encoding or
                                            // write failure is only logged.
                                            ByteArrayOutputStream vfd_data = new ByteArrayOutputStream();
                                            vfd_data.write(12);
                                            vfd_data.write(11);
                                            vfd_data.write(vfd_product_name.getBytes("GB18030"));

                                            byte[] SData = vfd_data.toByteArray();
                                            MyPrintVFD.send_data(SData);

                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });



                                // Ends the activity after the line is stored; the cursor closes
                                // that follow still run, because finish returns normally.
                                finish();


                            }
                            cursor.close();


                        }
                    }
                    cursor_pdt.close();



                    break;

                case R.id.button_close:

                    // Cancelling only closes the dialog; no row is written and the activity stays
                    // open for another choice.
                    dialog.cancel();

                    break;
            }
        }


    }



    /**
     * Rounds to at most two decimals by formatting and parsing back; US symbols keep the dot
     * separator that Double.valueOf needs, and DecimalFormat's default half-even rounding applies.
     * Example: 2.4732 becomes 2.47, 0.125 becomes 0.12 and 3.0 stays 3.0.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        return Double.valueOf(twoDForm.format(d));
    }



    /**
     * Pager adapter that makes one category fragment per entry of mytablist; the names serve as
     * page titles, which setupWithViewPager turns into the tab labels.
     */
    public class MyAdapter extends FragmentPagerAdapter {


        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Return fragment with respect to Position .
         */

        @Override
        public Fragment getItem(int position) {

            // Builds a fragment for the tab's category code, ALL at position 0;
            // FragmentPagerAdapter reuses a fragment it has already added for a position, so in
            // normal use this runs once per position.
            HashMap<String, String> tmpData;
            tmpData = mytablist.get(position);

            return new select_product_tab_content(getApplicationContext(), tmpData.get("code"));

        }

        @Override
        public int getCount() {

            // Returns the static tab count set in onCreate, which equals the size of mytablist for
            // the current activity.
            return int_items;

        }

        /**
         * Returns the category code of the tab at the position.
         */

        public String getPageCode(int position) {
            // Category code of a tab, the same value handed to that tab's fragment.
            return mytablist.get(position).get("code");
        }


        @Override
        public String getPageTitle(int position) {

            // Tab label: All at position 0, otherwise the category name.
            return mytablist.get(position).get("name");

        }
    }


}
