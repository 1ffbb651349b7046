/*
 * Lets a cashier pick a product from a searchable list or from a horizontal strip of featured
 * items, set quantity, options, staff and add-ons in a full-screen dialog, and write the priced
 * line into the sales cart or the return cart in the local SQLite database. onCreate loads the
 * settings and fills both lists, and a tap on either list calls pop_product_selection. That method
 * clears the draft add-on table and builds the dialog, whose add-on rows then edit the draft table
 * through their plus and minus buttons. When Add is pressed, CustomListener reads that table back,
 * applies group prices, quantity tiers and GST, inserts the cart line and its add-on rows, sends
 * the product name to the print_vfd helper and finishes the activity. The database handle and the
 * settings fields are shared by every step.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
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
 * Activity that holds one database handle and several settings loaded in onCreate; the dialog
 * listener and both adapters are inner classes, so they read and write these fields directly.
 */
public class select_product_bck extends AppCompatActivity {

    /**
     * Handle to the app database pcart_db, opened in onCreate and used by every query here,
     * including those run from the inner adapters and button listeners.
     */
    SQLiteDatabase posDB;
    ListView productList;
    private RecyclerView horizontal_recycler_view;
    /**
     * Featured products shown in the horizontal strip; display_feature_product rebuilds the list
     * and hands it to CustomAdapter, which reads it by position.
     */
    private ArrayList<Arraylist> horizontalList;
    private CustomAdapter horizontalAdapter;
    /**
     * Key-to-label maps behind the colour, size, pattern and staff spinners; each map starts with
     * an empty key that holds a prompt label, so a selected key of "" later means nothing was
     * chosen.
     */
    LinkedHashMap mapData_color;
    LinkedHashMap mapData_size;
    LinkedHashMap mapData_pattern;
    LinkedHashMap mapData_staff;
    /**
     * Id of the product whose dialog is open; pop_product_selection sets it and CustomListener
     * reads it again when Add is pressed, so opening another dialog overwrites it.
     */
    String pdt_id_selected;
    /**
     * Helper that receives the product name bytes after a line is added; it is created at the end
     * of onCreate and told to unregister its USB receiver in onDestroy.
     */
    print_vfd MyPrintVFD;

    /**
     * Parts of the current time, filled just before a cart row is inserted and joined into
     * this_time_stamp; mon holds the zero-based Calendar month.
     */
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;

    /**
     * Working add-on quantity shared by every plus and minus button; each click first reloads it
     * from its own row's text and then changes it.
     */
    int this_qty;

    final Context context = this;

    String this_time_stamp = "";

    /**
     * GST switch, computation mode and percentage from the first t_setting row; only set_gst and
     * set_gst_computation steer the tax calculation, which takes its percentage from t_gst for
     * each product.
     */
    String set_gst = "";
    String set_gst_computation = "";
    float set_gst_percentage = 0;

    /**
     * Staff code and document mode passed in the starting intent; the staff code preselects the
     * staff spinner, and a mode of RETURN sends lines to the return cart tables while any other
     * value uses the sales cart tables.
     */
    String pass_over_selected_staff_code = "";
    String pass_over_document_mode = "SALES";

    /**
     * YES when each line must name a staff member; it shows the staff spinner and makes an empty
     * staff choice block the Add button.
     */
    String set_select_staff = "";

    /**
     * Name of the product just added, kept in a field so that the background task sending it to
     * the display can read it after the product cursor is closed.
     */
    String vfd_product_name;

    /**
     * Reads the settings, takes the intent extras, fills both product lists and wires the list and
     * search listeners. The order matters: set_select_staff and the staff code must be set before
     * a dialog can open, and productList must be found before display_product sets its adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_product);

        posDB = openOrCreateDatabase("pcart_db",MODE_PRIVATE,null);

        // Only the first t_setting row is used; PORTRAIT or LANDSCAPE locks the screen, and any
        // other value leaves the orientation to the system.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting " ,null);
        if((cursor_setting != null) && (cursor_setting .moveToFirst()) ){
            String set_orientation = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
            set_select_staff = cursor_setting.getString(cursor_setting.getColumnIndex("set_select_staff"));

            if (set_orientation.equals("PORTRAIT")){
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if (set_orientation.equals("LANDSCAPE")){
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        cursor_setting .close();

        // Same first settings row, read again for the GST fields; with no row, set_gst stays empty
        // and every line is priced without tax.
        Cursor cursor = posDB.rawQuery("select * from t_setting " ,null);
        if((cursor != null) && (cursor .moveToFirst()) ){
            set_gst = cursor.getString(cursor.getColumnIndex("set_gst"));
            set_gst_computation = cursor.getString(cursor.getColumnIndex("set_gst_computation"));
            set_gst_percentage = 0 + cursor.getFloat(cursor.getColumnIndex("set_gst_percentage"));
        }
        cursor.close();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pass_over_selected_staff_code = extras.getString("staff_code");
            // The current field value serves as the default, so an intent without a document_mode
            // key leaves the mode at SALES.
            pass_over_document_mode = extras.getString("document_mode", pass_over_document_mode);
        }

        horizontal_recycler_view = findViewById(R.id.horizontal_recycler_view);
        productList = (ListView) findViewById(R.id.productList);

        // Featured strip first, then the full list; the empty search word lists every active
        // product.
        display_feature_product();
        display_product("");

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Each row carries its product id in a TextView bound by display_product, so the
                // click reads the id from the clicked row view and not from the adapter data.
                TextView txt = (TextView)view.findViewById(R.id.list_pdt_id);
                pop_product_selection(txt.getText().toString());
            }
        };
        productList.setOnItemClickListener(itemClickListener);

        SearchView searchView = (SearchView) findViewById(R.id.productSearch);
        // Closing the search box restores the unfiltered list; returning false lets the SearchView
        // carry out its own close handling.
        searchView.setOnCloseListener(new SearchView.OnCloseListener(){
            @Override
            public boolean onClose() {
                display_product("");
                return false;
            }
        });
        // Submitting and every keystroke both re-query the database and replace the adapter, so
        // the list always matches the current text; returning false keeps the default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
            @Override
            public boolean onQueryTextSubmit(String s) {
                display_product(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                String searchkey = s;
                display_product(searchkey);
                return false;
            }
        });

        // Created last; onDestroy relies on this field being set.
        MyPrintVFD = new print_vfd(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Asks the helper to unregister its USB receiver once the activity is torn down.
        MyPrintVFD.unregister_usb_receiver();
    }

    /**
     * Opens the full-screen selection dialog for one product. It first empties
     * t_draft_select_addon, so add-on counts never carry over from an earlier product. It then
     * shows only the spinners the product or the settings ask for, fills the add-on list, and
     * attaches CustomListener to Add and Close. Nothing is written to the cart here; that happens
     * only when Add passes validation.
     */
    public void pop_product_selection(String pdt_id){

        pdt_id_selected = pdt_id;

        posDB.execSQL("delete from  t_draft_select_addon ;") ;

        LayoutInflater li = LayoutInflater.from(context);
        View promptView = li.inflate(R.layout.prompt_qty, null, false);
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptView);

        TextView promptview_product_text = (TextView)promptView.findViewById(R.id.textView_product_text);
        TextView promptview_product_price = (TextView)promptView.findViewById(R.id.textView_product_price);
        EditText input_qty = (EditText)promptView.findViewById(R.id.product_quantity);
        Spinner input_staff = (Spinner)promptView.findViewById(R.id.staff_selection);
        Spinner input_color = (Spinner)promptView.findViewById(R.id.product_color);
        Spinner input_size = (Spinner)promptView.findViewById(R.id.product_size);
        Spinner input_pattern = (Spinner)promptView.findViewById(R.id.product_pattern);

        // Every optional spinner starts hidden and is shown below only when needed; CustomListener
        // checks the same flags before it reads a spinner.
        input_staff.setVisibility(View.GONE);
        input_color.setVisibility(View.GONE);
        input_size.setVisibility(View.GONE);
        input_pattern.setVisibility(View.GONE);

        // Everything that depends on the product runs only when the id is found; otherwise the
        // dialog still opens, with name and price blank and every optional spinner hidden.
        Cursor cursor_pdt_name = posDB.rawQuery("select * from t_product where pdt_id=? " , new String[] {pdt_id_selected});
        if((cursor_pdt_name != null) && (cursor_pdt_name .moveToFirst()) ){
            promptview_product_text.setText(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_name")));

            String this_group = "";

            // Price shown for the product: the base pdt_price to two decimals, replaced by a group
            // price when the cart customer's group matches and that group column is non-empty. For
            // example, a GROUP2 customer whose product has pdt_price_group_2 of 8.5 sees 8.50
            // (Group 2), while a GROUP2 customer with that column empty sees the base price
            // labelled Standard.
            String this_price = String.format("%.2f", cursor_pdt_name.getFloat(cursor_pdt_name.getColumnIndex("pdt_price")));
            String effective_price_group = "Standard";
            // Only the first t_cart_customer row is read; with no customer the group stays empty
            // and no group price applies.
            Cursor cursor_cart_customer = posDB.rawQuery("select * from t_cart_customer " ,null);
            if((cursor_cart_customer != null) && (cursor_cart_customer .moveToFirst()) ) {
                this_group = cursor_cart_customer.getString(cursor_cart_customer.getColumnIndex("ctc_group"));
                effective_price_group = "Standard";
            }
            cursor_cart_customer .close();

            if( (!cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_1")).equals("")) && (this_group.equals("GROUP1")) ){
                this_price = cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_1"));
                effective_price_group = "Group 1";
            }
            if( (!cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_2")).equals("")) && (this_group.equals("GROUP2")) ){
                this_price = cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_2"));
                effective_price_group = "Group 2";
            }
            if( (!cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_3")).equals("")) && (this_group.equals("GROUP3")) ){
                this_price = cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_3"));
                effective_price_group = "Group 3";
            }
            if( (!cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_4")).equals("")) && (this_group.equals("GROUP4")) ){
                this_price = cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_4"));
                effective_price_group = "Group 4";
            }
            if( (!cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_5")).equals("")) && (this_group.equals("GROUP5")) ){
                this_price = cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_5"));
                effective_price_group = "Group 5";
            }

            // Group prices are stored as text, so the chosen value is parsed again before
            // formatting; the label in brackets tells which price rule was applied.
            promptview_product_price.setText(String.format("%.2f", Double.valueOf(this_price)) + " (" + effective_price_group + ")");

            // Colour choice is offered only when the product's pdt_select_color is YES; the map
            // starts with the empty key, so the spinner opens on the prompt and a missing choice
            // can be detected.
            if(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_select_color")).equals("YES")){
                input_color.setVisibility(View.VISIBLE);

                mapData_color = new LinkedHashMap();
                mapData_color.put("", "--Select Color--");

                Cursor c2 = posDB.rawQuery("SELECT * FROM t_color   ", null);

                // Rows are added in query order; a code that appears twice keeps its first
                // position but takes the later name, because LinkedHashMap replaces the value in
                // place.
                if(c2 != null && c2.getCount() > 0) {
                    c2.moveToFirst();
                    if (c2 != null) {
                        do {
                            mapData_color.put( c2.getString(c2.getColumnIndex("clr_code")), c2.getString(c2.getColumnIndex("clr_name")));
                        } while (c2.moveToNext());
                    }
                }
                c2.close();

                LinkedHashMapAdapter color_adapter = new LinkedHashMapAdapter(this,
                        android.R.layout.simple_spinner_item, mapData_color);
                color_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                input_color.setAdapter(color_adapter);
            }
            // Size spinner, built the same way from t_size when pdt_select_size is YES.
            if(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_select_size")).equals("YES")){
                input_size.setVisibility(View.VISIBLE);

                mapData_size = new LinkedHashMap();
                mapData_size.put("", "--Select Size--");

                Cursor c2 = posDB.rawQuery("SELECT * FROM t_size   ", null);

                if(c2 != null && c2.getCount() > 0) {
                    c2.moveToFirst();
                    if (c2 != null) {
                        do {
                            mapData_size.put( c2.getString(c2.getColumnIndex("siz_code")), c2.getString(c2.getColumnIndex("siz_name")));
                        } while (c2.moveToNext());
                    }
                }
                c2.close();

                LinkedHashMapAdapter size_adapter = new LinkedHashMapAdapter(this,
                        android.R.layout.simple_spinner_item, mapData_size);
                size_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                input_size.setAdapter(size_adapter);
            }
            // Pattern spinner, built the same way from t_pattern when pdt_select_pattern is YES.
            if(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_select_pattern")).equals("YES")){
                input_pattern.setVisibility(View.VISIBLE);

                mapData_pattern = new LinkedHashMap();
                mapData_pattern.put("", "--Select Pattern--");

                Cursor c2 = posDB.rawQuery("SELECT * FROM t_pattern   ", null);

                if(c2 != null && c2.getCount() > 0) {
                    c2.moveToFirst();
                    if (c2 != null) {
                        do {
                            mapData_pattern.put( c2.getString(c2.getColumnIndex("ptn_code")), c2.getString(c2.getColumnIndex("ptn_name")));
                        } while (c2.moveToNext());
                    }
                }
                c2.close();

                LinkedHashMapAdapter pattern_adapter = new LinkedHashMapAdapter(this,
                        android.R.layout.simple_spinner_item, mapData_pattern);
                pattern_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                input_pattern.setAdapter(pattern_adapter);
            }

            // The staff spinner depends on the global setting, not on the product, and it is
            // preselected with the staff code passed in the intent when one was given.
            if(set_select_staff.equals("YES")){
                input_staff.setVisibility(View.VISIBLE);

                mapData_staff = new LinkedHashMap();
                mapData_staff.put("", "--Select Staff--");

                Cursor c2 = posDB.rawQuery("SELECT * FROM t_staff   ", null);

                if(c2 != null && c2.getCount() > 0) {
                    c2.moveToFirst();
                    if (c2 != null) {
                        do {
                            mapData_staff.put( c2.getString(c2.getColumnIndex("stf_code")), c2.getString(c2.getColumnIndex("stf_name")));
                        } while (c2.moveToNext());
                    }
                }
                c2.close();

                LinkedHashMapAdapter staff_adapter = new LinkedHashMapAdapter(this,
                        android.R.layout.simple_spinner_item, mapData_staff);
                staff_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                input_staff.setAdapter(staff_adapter);

                // If the passed code is not among the t_staff keys, the spinner stays on the
                // prompt entry.
                if(!pass_over_selected_staff_code.equals("")){
                    SelectSpinnerItemByKey(input_staff,pass_over_selected_staff_code);
                }
            }
        }
        cursor_pdt_name.close();
        // Quantity defaults to 1, so pressing Add without typing adds one unit.
        input_qty.setText("1");

        ListView AddonList = (ListView)promptView.findViewById(R.id.listView_addon);
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        // Add-ons assigned to this product, kept only when the add-on itself is ACTIVE; each row
        // map feeds MyAddonSelectionAdapter, which binds the id and name and looks up the count in
        // the draft table.
        Cursor c = posDB.rawQuery("select * from t_addon_assignment        " +
                "where asg_product_id = ? " , new String[] {pdt_id_selected});

        if(c != null && c.getCount() > 0) {
            c.moveToFirst();
            if (c != null) {
                do {
                    Cursor cursor_addon = posDB.rawQuery("select * from t_addon   " +
                            " where add_id = ? and add_status = 'ACTIVE'  " , new String[] {c.getString(c.getColumnIndex("asg_addon_id"))});
                    if((cursor_addon != null) && (cursor_addon .moveToFirst())) {

                        String add_id = cursor_addon.getString(cursor_addon.getColumnIndex("add_id"));
                        String add_name = cursor_addon.getString(cursor_addon.getColumnIndex("add_name"));
                        String add_code = cursor_addon.getString(cursor_addon.getColumnIndex("add_code"));

                        HashMap<String, String> map_addon = new HashMap<String, String>();
                        map_addon.put("id", add_id);
                        map_addon.put("name", add_name);
                        map_addon.put("code", add_code);
                        mylist.add(map_addon);
                    }
                    cursor_addon.close();

                } while (c.moveToNext());
            }
        }
        c.close();

        // The adapter's row buttons read and write t_draft_select_addon directly; only the id and
        // name columns are bound from the map.
        MyAddonSelectionAdapter addonListAdapter= new MyAddonSelectionAdapter(getApplicationContext(), mylist, R.layout.row_addon_selection,
                new String[] {"id", "name" }, new int[] {R.id.list_addon_id, R.id.list_addon_name});

        AddonList.setAdapter(addonListAdapter);

        // Not cancelable, so the back key and taps outside cannot close it; only the Close button
        // dismisses it without adding a line.
        alertDialogBuilder.setCancelable(false);
        final android.app.AlertDialog alertD = alertDialogBuilder.create();
        // Clearing these flags lets the quantity EditText take focus inside the AlertDialog, and
        // the soft input mode keeps the keyboard shown while the dialog is open.
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        //DIALOG set size to full screen
        android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams();
        // The window attributes are copied and widened to fill the screen in both directions
        // before the dialog is shown.
        Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width and height
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        alertD.show();

        // Listeners are attached after show(); one CustomListener class handles both buttons by
        // switching on the clicked view's id.
        Button button_add = (Button)promptView.findViewById(R.id.button_add);

        button_add.setOnClickListener(new CustomListener(alertD, promptView));

        ImageButton button_close = (ImageButton)promptView.findViewById(R.id.button_close);

        button_close.setOnClickListener(new CustomListener(alertD, promptView));

    }

    /**
     * Handles the dialog's Add and Close buttons. Add checks the choices and the quantity against
     * the product's flags, then prices the line and writes it, with its add-ons, to the sales or
     * return cart; Close cancels the dialog without touching the cart. The draft add-on table
     * filled by the row buttons is the only link between the add-on list and this listener.
     */
    class CustomListener implements View.OnClickListener {
        private final Dialog dialog;
        private final View promptView;

        public CustomListener(Dialog dialog,View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;
        }
        @Override
        public void onClick(View v) {

            switch( v.getId() ) {

                case R.id.button_add:

                    EditText input_qty = (EditText)promptView.findViewById(R.id.product_quantity);
                    Spinner input_staff = (Spinner)promptView.findViewById(R.id.staff_selection);
                    Spinner input_color = (Spinner)promptView.findViewById(R.id.product_color);
                    Spinner input_size = (Spinner)promptView.findViewById(R.id.product_size);
                    Spinner input_pattern = (Spinner)promptView.findViewById(R.id.product_pattern);

                    String staff_code = "";
                    String color_code = "";
                    String size_code = "";
                    String pattern_code = "";

                    // Each failed check shows its own toast and sets this flag, so several
                    // problems can be reported in one press; an empty or 0 quantity is checked
                    // separately below.
                    boolean field_error_found = false;

                    if(set_select_staff.equals("YES")) {
                        // Spinner items are map entries from LinkedHashMapAdapter, so the key is
                        // the staff code and an empty key means the prompt is still selected.
                        Map.Entry<String, String> item_staff = (Map.Entry<String, String>) input_staff.getSelectedItem();
                        staff_code = item_staff.getKey();

                        if (staff_code.equals("")) {
                            Toast toast = Toast.makeText(getApplicationContext(), "Staff not specify", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 10);
                            toast.show();
                            field_error_found = true;
                        }
                    }

                    // The product is read again, so the colour, size, pattern and decimal rules
                    // come from the database and not from the dialog's state.
                    Cursor cursor_pdt = posDB.rawQuery("select * from t_product where pdt_id = ? " , new String[] {pdt_id_selected});
                    if((cursor_pdt != null) && (cursor_pdt .moveToFirst())) {

                        if(cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_select_color")).equals("YES")){
                            Map.Entry<String, String> item_color = (Map.Entry<String, String>) input_color.getSelectedItem();
                            color_code = item_color.getKey();

                            if (color_code.equals("")) {
                                Toast toast = Toast.makeText(getApplicationContext(), "Color not specify", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 10);
                                toast.show();
                                field_error_found = true;
                            }
                        }
                        if(cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_select_size")).equals("YES")){
                            Map.Entry<String, String> item_size = (Map.Entry<String, String>) input_size.getSelectedItem();
                            size_code = item_size.getKey();

                            if (size_code.equals("")) {
                                Toast toast = Toast.makeText(getApplicationContext(), "Size not specify", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 10);
                                toast.show();
                                field_error_found = true;
                            }
                        }
                        if(cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_select_pattern")).equals("YES")){
                            Map.Entry<String, String> item_pattern = (Map.Entry<String, String>) input_pattern.getSelectedItem();
                            pattern_code = item_pattern.getKey();

                            if (pattern_code.equals("")) {
                                Toast toast = Toast.makeText(getApplicationContext(), "Pattern not specify", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 10);
                                toast.show();
                                field_error_found = true;
                            }
                        }

                        // Counts the digits after the first dot. For 2.50 the dot is at index 1
                        // and the length is 4, so decimalPlaces is 4 - 1 - 1 = 2; for 3 there is
                        // no dot and it stays 0.
                        String text = String.valueOf(input_qty.getText().toString());
                        int integerPlaces = text.indexOf('.');
                        int decimalPlaces = 0;
                        if (integerPlaces >= 0) {
                            decimalPlaces = text.length() - integerPlaces - 1;
                            // For .5 the dot is at index 0, so the field becomes 0.5;
                            // decimalPlaces was already counted from the original text, here 1.
                            if (integerPlaces <= 0){// leading dot: prefix a zero
                                String this_result = "0"+text;
                                input_qty.setText(this_result);
                            }
                        }

                        // pdt_decimal_quantity limits the digits after the dot: 0 allows none, 1
                        // to 3 allow up to that many, and any other value sets no limit. With a
                        // limit of 1, 2.5 passes and 2.55 is refused.
                        if(cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("0")){
                            if(decimalPlaces > 0) {
                                Toast toast = Toast.makeText(getApplicationContext(), "Quantity cannot have decimal number", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 10);
                                toast.show();
                                field_error_found = true;
                            }
                        }
                        else if(cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("1")){
                            if(decimalPlaces > 1) {
                                Toast toast = Toast.makeText(getApplicationContext(), "Quantity cannot more than 1 decimal number", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 10);
                                toast.show();
                                field_error_found = true;
                            }
                        }
                        else if(cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("2")){
                            if(decimalPlaces > 2) {
                                Toast toast = Toast.makeText(getApplicationContext(), "Quantity cannot more than 2 decimal number", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 10);
                                toast.show();
                                field_error_found = true;
                            }
                        }
                        else if(cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("3")){
                            if(decimalPlaces > 3) {
                                Toast toast = Toast.makeText(getApplicationContext(), "Quantity cannot more than 3 decimal number", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 10);
                                toast.show();
                                field_error_found = true;
                            }
                        }
                    }
                    cursor_pdt.close();

                    // Only the exact texts empty and 0 are refused here; this check shows its
                    // toast without setting field_error_found and, being first in the chain, stops
                    // the add by itself.
                    if( (input_qty.getText().toString().equals("")) || (input_qty.getText().toString().equals("0")) ){
                        Toast toast = Toast.makeText(getApplicationContext(), "Quantity not specify", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER|Gravity.CENTER_HORIZONTAL, 0, 10);
                        toast.show();
                    }
                    else if(!field_error_found){

                        // Dismissed before the writes, so the cart work below runs with the dialog
                        // already gone.
                        dialog.dismiss();

                        Cursor cursor = posDB.rawQuery("select * from t_product where pdt_id = ? " , new String[] {pdt_id_selected});
                        if((cursor != null) && (cursor .moveToFirst())) {

                            // The unit price starts at pdt_price and is then overridden in two
                            // stages: first the customer's group price, then any quantity tier.
                            Double this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_price")));
                            String this_group = "";

                            Cursor cursor_cart_customer = posDB.rawQuery("select * from t_cart_customer " ,null);
                            if((cursor_cart_customer != null) && (cursor_cart_customer .moveToFirst()) ) {
                                this_group = cursor_cart_customer.getString(cursor_cart_customer.getColumnIndex("ctc_group"));
                            }
                            cursor_cart_customer .close();

                            // Same group rule as in the dialog: a group price applies only when
                            // the first t_cart_customer row's group names that column and the
                            // column is non-empty.
                            if( (!cursor.getString(cursor.getColumnIndex("pdt_price_group_1")).equals("")) && (this_group.equals("GROUP1")) ){
                                this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_price_group_1")));
                            }
                            if( (!cursor.getString(cursor.getColumnIndex("pdt_price_group_2")).equals("")) && (this_group.equals("GROUP2")) ){
                                this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_price_group_2")));
                            }
                            if( (!cursor.getString(cursor.getColumnIndex("pdt_price_group_3")).equals("")) && (this_group.equals("GROUP3")) ){
                                this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_price_group_3")));
                            }
                            if( (!cursor.getString(cursor.getColumnIndex("pdt_price_group_4")).equals("")) && (this_group.equals("GROUP4")) ){
                                this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_price_group_4")));
                            }
                            if( (!cursor.getString(cursor.getColumnIndex("pdt_price_group_5")).equals("")) && (this_group.equals("GROUP5")) ){
                                this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_price_group_5")));
                            }

                            double user_selected_qty = Double.valueOf(input_qty.getText().toString());

                            // Tiers are checked from 1 to 5 and each matching tier overwrites the
                            // price, so the last tier whose minimum is met wins and also replaces
                            // any group price. With tier 1 at minimum 10 and tier 2 at minimum 20,
                            // a quantity of 25 takes the tier 2 price and 15 takes the tier 1
                            // price.
                            if( (!cursor.getString(cursor.getColumnIndex("pdt_scale_price_1_min_qty")).equals("")) ){
                                if( user_selected_qty >= Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_1_min_qty"))) ) {
                                    this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_1")));
                                }
                            }
                            if( (!cursor.getString(cursor.getColumnIndex("pdt_scale_price_2_min_qty")).equals("")) ){
                                if( user_selected_qty >= Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_2_min_qty"))) ) {
                                    this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_2")));
                                }
                            }
                            if( (!cursor.getString(cursor.getColumnIndex("pdt_scale_price_3_min_qty")).equals("")) ){
                                if( user_selected_qty >= Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_3_min_qty"))) ) {
                                    this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_3")));
                                }
                            }
                            if( (!cursor.getString(cursor.getColumnIndex("pdt_scale_price_4_min_qty")).equals("")) ){
                                if( user_selected_qty >= Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_4_min_qty"))) ) {
                                    this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_4")));
                                }
                            }
                            if( (!cursor.getString(cursor.getColumnIndex("pdt_scale_price_5_min_qty")).equals("")) ){
                                if( user_selected_qty >= Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_5_min_qty"))) ) {
                                    this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_5")));
                                }
                            }

                            // Sums quantity times the current add_price over every draft add-on
                            // row; rows brought back to 0 add nothing. Two of an add-on priced
                            // 1.50 give 3.00.
                            double total_addon_amount = 0.00;

                            Cursor cursor_addon = posDB.rawQuery("select * from t_draft_select_addon " ,null);
                            if(cursor_addon != null && cursor_addon.getCount() > 0) {
                                cursor_addon.moveToFirst();
                                if (cursor_addon != null) {
                                    do {

                                        Cursor cursor_addon_info = posDB.rawQuery("select * from t_addon   " +
                                                " where add_id = ? " , new String[] {cursor_addon.getString(cursor_addon.getColumnIndex("dsa_addon_id"))});
                                        if((cursor_addon_info != null) && (cursor_addon_info .moveToFirst())) {
                                            String add_name = cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_name"));

                                            double add_price = cursor_addon_info.getDouble(cursor_addon_info.getColumnIndex("add_price"));
                                            total_addon_amount = total_addon_amount + (cursor_addon.getDouble(cursor_addon.getColumnIndex("dsa_quantity")) * add_price);

                                        }
                                        cursor_addon_info.close();

                                    } while (cursor_addon.moveToNext());
                                }
                            }

                            // The pre-tax line amount is unit price times quantity plus the add-on
                            // total; a unit price of 10 with quantity 2 and add-ons of 3 gives 23.
                            double before_gst_amount = this_unit_price * Double.valueOf(input_qty.getText().toString());
                            before_gst_amount = before_gst_amount + total_addon_amount;

                            // The percentage comes from the t_gst row named by the product's
                            // pdt_gst_code; with no matching row it stays 0.
                            double gst_percentage = 0;
                            Cursor cursor_gst = posDB.rawQuery("select * from t_gst where gst_code = ? " , new String[] {cursor.getString(cursor.getColumnIndex("pdt_gst_code"))});
                            if((cursor_gst != null) && (cursor_gst .moveToFirst()) ) {
                                gst_percentage = cursor_gst.getDouble(cursor_gst.getColumnIndex("gst_percentage"));
                            }
                            cursor_gst.close();
                            String gst_mode = "";
                            String gst_code = "";
                            double gst_amount = 0;
                            double total_amount = 0;

                            gst_code = cursor.getString(cursor.getColumnIndex("pdt_gst_code"));

                            gst_mode = cursor.getString(cursor.getColumnIndex("pdt_gst_mode"));

                            // Tax is worked out per line only when GST is on and computed by ITEM;
                            // in every other case the line carries no tax, and its GST mode, code
                            // and percentage are blanked before storage.
                            if(set_gst.equals("YES")){

                                if(set_gst_computation.equals("ITEM")){

                                    if(gst_mode.equals("INCLUSIVE")){

                                        // INCLUSIVE treats the amount as already containing tax
                                        // and splits it out: at 6 percent, 106 gives tax 106 * 6 /
                                        // 106 = 6.00, a total of 106.00 and a pre-tax amount of
                                        // 100.00.
                                        gst_amount = roundTwoDecimals( before_gst_amount * gst_percentage / (gst_percentage + 100));
                                        total_amount = roundTwoDecimals( before_gst_amount );
                                        before_gst_amount = total_amount - gst_amount;
                                    }
                                    else{

                                        // Any mode other than INCLUSIVE adds tax on top: at 6
                                        // percent, 100 gives tax 6.00 and a total of 106.00.
                                        gst_amount = roundTwoDecimals( before_gst_amount * gst_percentage / 100);
                                        total_amount = roundTwoDecimals( before_gst_amount + gst_amount );
                                    }
                                }
                                else{

                                    gst_amount = 0;
                                    total_amount = roundTwoDecimals( before_gst_amount );

                                    gst_percentage = 0;
                                    gst_mode = "";
                                    gst_code = "";
                                }
                            }
                            else{

                                gst_amount = 0;
                                total_amount = roundTwoDecimals( before_gst_amount );

                                gst_percentage = 0;
                                gst_mode = "";
                                gst_code = "";
                            }

                            // Builds a yyyy-MM-dd HH:mm:ss stamp with a trailing space from the
                            // current local time, adding 1 to the zero-based Calendar month; the
                            // same value is stored as both created and modified date for the line
                            // and its add-ons.
                            final Calendar c = Calendar.getInstance();
                            yr = c.get(Calendar.YEAR);
                            mon = c.get(Calendar.MONTH);
                            dy = c.get(Calendar.DAY_OF_MONTH);
                            hr = c.get(c.HOUR_OF_DAY);
                            min = c.get(c.MINUTE);
                            sec = c.get(c.SECOND);
                            this_time_stamp = yr+"-"+String.format("%02d",mon+1)+"-"+String.format("%02d",dy)+" ";
                            this_time_stamp = this_time_stamp+String.format("%02d",hr+0)+":"+String.format("%02d",min+0)+":"+String.format("%02d",sec)+" ";

                            vfd_product_name = String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_name")));

                            // Row id of the cart line just inserted, used to link its add-on rows;
                            // it stays 0 if the lookup returns nothing.
                            Long lastId = Long.valueOf(0);

                            // RETURN mode writes to t_cart_return and its add-on table, and every
                            // other mode writes to t_cart. Both inserts use the literal cart id 1,
                            // an empty serial number and remark, and zero discount fields, and
                            // they store the computed amounts as text.
                            if(pass_over_document_mode.equals("RETURN")) {

                                //CREATE CART
                                posDB.execSQL("insert into t_cart_return (   " +
                                        "crtr_cart_id ,   crtr_product_id ,   crtr_product_code,    crtr_product_barcode,    " +
                                        "crtr_product_name,    crtr_serial_no,    crtr_remark,    crtr_color,    crtr_size,    crtr_pattern,    " +
                                        "crtr_price ,    crtr_cost,    crtr_quantity,    crtr_uom,    crtr_total_addon,    " +
                                        "crtr_discount_percentage,    crtr_discount_value,    crtr_discount_total,    " +
                                        "crtr_total_before_gst,    crtr_gst_mode,    crtr_gst_code,    crtr_gst_percentage,    " +
                                        "crtr_gst_amount,    crtr_total_amount,    crtr_salesperson,    created_date,    modified_date    " +
                                        ") values (  '1',   ?,   ?,   ?,   ?,   '',   '',   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   '0.00',   '0.00',   '0.00',   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,  ?  );",
                                        new Object[] {cursor.getString(cursor.getColumnIndex("pdt_id")), cursor.getString(cursor.getColumnIndex("pdt_code")), cursor.getString(cursor.getColumnIndex("pdt_barcode")), cursor.getString(cursor.getColumnIndex("pdt_name")), color_code, size_code, pattern_code, String.valueOf(this_unit_price), cursor.getString(cursor.getColumnIndex("pdt_cost")), (String.valueOf((Double.valueOf(input_qty.getText().toString()).doubleValue() + 0))), cursor.getString(cursor.getColumnIndex("pdt_uom")), String.valueOf(total_addon_amount), String.valueOf(before_gst_amount), gst_mode, gst_code, String.valueOf(gst_percentage), String.valueOf(gst_amount), String.valueOf(total_amount), staff_code, this_time_stamp, this_time_stamp});

                                // The newest ROWID in the table is taken as the id of the row just
                                // inserted, so the add-on rows below point at this line.
                                String query_last_id = "SELECT ROWID from t_cart_return order by ROWID DESC limit 1; ";
                                Cursor cursor_last_id = posDB.rawQuery(query_last_id , null);
                                if((cursor_last_id != null) && (cursor_last_id .moveToFirst()) ) {
                                    lastId = cursor_last_id.getLong(0);
                                }
                                cursor_last_id.close();
                            }
                            else {

                                //CREATE CART
                                posDB.execSQL("insert into t_cart (   " +
                                        "crt_cart_id ,   crt_product_id ,   crt_product_code,    crt_product_barcode,    " +
                                        "crt_product_name,    crt_serial_no,    crt_remark,    crt_color,    crt_size,    crt_pattern,    " +
                                        "crt_price ,    crt_cost,    crt_quantity,    crt_uom,    crt_total_addon,    " +
                                        "crt_discount_percentage,    crt_discount_value,    crt_discount_total,    " +
                                        "crt_total_before_gst,    crt_gst_mode,    crt_gst_code,    crt_gst_percentage,    " +
                                        "crt_gst_amount,    crt_total_amount,    crt_salesperson,    created_date,    modified_date    " +
                                        ") values (  '1',   ?,   ?,   ?,   ?,   '',   '',   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   '0.00',   '0.00',   '0.00',   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,  ?  );",
                                        new Object[] {cursor.getString(cursor.getColumnIndex("pdt_id")), cursor.getString(cursor.getColumnIndex("pdt_code")), cursor.getString(cursor.getColumnIndex("pdt_barcode")), cursor.getString(cursor.getColumnIndex("pdt_name")), color_code, size_code, pattern_code, String.valueOf(this_unit_price), cursor.getString(cursor.getColumnIndex("pdt_cost")), (String.valueOf((Double.valueOf(input_qty.getText().toString()).doubleValue() + 0))), cursor.getString(cursor.getColumnIndex("pdt_uom")), String.valueOf(total_addon_amount), String.valueOf(before_gst_amount), gst_mode, gst_code, String.valueOf(gst_percentage), String.valueOf(gst_amount), String.valueOf(total_amount), staff_code, this_time_stamp, this_time_stamp});

                                // Same newest-ROWID lookup, this time for the sales cart.
                                String query_last_id = "SELECT ROWID from t_cart order by ROWID DESC limit 1; ";
                                Cursor cursor_last_id = posDB.rawQuery(query_last_id , null);
                                if((cursor_last_id != null) && (cursor_last_id .moveToFirst()) ) {
                                    lastId = cursor_last_id.getLong(0);
                                }
                                cursor_last_id.close();
                            }

                            // Walks the same draft add-on cursor again from its first row and
                            // writes one cart add-on row per draft entry, linked by lastId, with
                            // the add-on's current price, cost and unit, and price times draft
                            // quantity as its total.
                            if(cursor_addon != null && cursor_addon.getCount() > 0) {
                                cursor_addon.moveToFirst();
                                if (cursor_addon != null) {
                                    do {

                                        Cursor cursor_addon_info = posDB.rawQuery("select * from t_addon   " +
                                                " where add_id = ? " , new String[] {cursor_addon.getString(cursor_addon.getColumnIndex("dsa_addon_id"))});
                                        if((cursor_addon_info != null) && (cursor_addon_info .moveToFirst())) {

                                            double add_price = cursor_addon_info.getDouble(cursor_addon_info.getColumnIndex("add_price"));
                                            // Same price-times-quantity product that fed
                                            // total_addon_amount, so the line's add-on total
                                            // equals the sum of these rows.
                                            double this_addon_total_amount = add_price * cursor_addon.getDouble(cursor_addon.getColumnIndex("dsa_quantity"));

                                            if(pass_over_document_mode.equals("RETURN")) {

                                                posDB.execSQL("insert into t_cart_return_addon (   " +
                                                        "crdr_cart_id ,   crdr_crt_id ,   crdr_addon_id ,   " +
                                                        "crdr_addon_code ,   crdr_addon_name,    crdr_price,    " +
                                                        "crdr_cost,    crdr_quantity ,    crdr_uom,    crdr_total_amount,    " +
                                                        "created_date,    modified_date    ) values (  '1',   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,  ?  );",
                                                        new Object[] {String.valueOf(lastId), cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_id")), cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_code")), cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_name")), cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_price")), cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_cost")), cursor_addon.getString(cursor_addon.getColumnIndex("dsa_quantity")), cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_uom")), String.valueOf(this_addon_total_amount), this_time_stamp, this_time_stamp});
                                            }
                                            else {

                                                posDB.execSQL("insert into t_cart_addon (   " +
                                                        "crd_cart_id ,   crd_crt_id ,   crd_addon_id ,   " +
                                                        "crd_addon_code ,   crd_addon_name,    crd_price,    " +
                                                        "crd_cost,    crd_quantity ,    crd_uom,    crd_total_amount,    " +
                                                        "created_date,    modified_date    ) values (  '1',   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,  ?  );",
                                                        new Object[] {String.valueOf(lastId), cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_id")), cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_code")), cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_name")), cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_price")), cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_cost")), cursor_addon.getString(cursor_addon.getColumnIndex("dsa_quantity")), cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_uom")), String.valueOf(this_addon_total_amount), this_time_stamp, this_time_stamp});
                                            }

                                        }
                                        cursor_addon_info.close();

                                    } while (cursor_addon.moveToNext());
                                }
                            }
                            cursor_addon.close();

                            // The display write runs on AsyncTask's background executor, so
                            // sending does not happen on the UI thread; an IOException, including
                            // an unsupported charset, is only printed.
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {

                                    try {

                                        ByteArrayOutputStream vfd_data = new ByteArrayOutputStream();
                                        // Two control bytes come before the name, which is encoded
                                        // as GB18030, and the whole buffer is then passed to
                                        // send_data.
                                        vfd_data.write(0x0C);
                                        vfd_data.write(0x0B);
                                        vfd_data.write(vfd_product_name.getBytes("GB18030"));

                                        byte[] SData = vfd_data.toByteArray();
                                        MyPrintVFD.send_data(SData);

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            // Closes the selection screen straight after the line is stored,
                            // returning to the caller.
                            finish();
                        }
                        cursor.close();

                    }

                    break;
                case R.id.button_close:

                    // Close drops the dialog; add-on counts left in the draft table are cleared
                    // the next time a dialog opens.
                    dialog.cancel();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * SimpleAdapter for the dialog's add-on rows, whose plus and minus buttons keep
     * t_draft_select_addon in step with the counts on screen. Each row's count is read from the
     * draft table when the row is bound, and that table is what CustomListener sums when Add is
     * pressed.
     */
    public class MyAddonSelectionAdapter extends SimpleAdapter {

        public MyAddonSelectionAdapter(Context context, List<? extends Map<String, ?>> data,
                                       int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView binds the id and name first, so the add-on id can be read back from
            // the row's id TextView.
            View view = super.getView(position, convertView, parent);

            TextView txt = (TextView)view.findViewById(R.id.list_addon_id);
            final String addon_id_selected = txt.getText().toString();

            final TextView qty = (TextView)view.findViewById(R.id.list_addon_qty);
            // With no draft row yet, the add-on has not been touched and is shown as 0.
            Cursor cursor_qty = posDB.rawQuery("select * from t_draft_select_addon   " +
                    " where dsa_addon_id = ? " , new String[] {addon_id_selected});
            if((cursor_qty != null) && (cursor_qty .moveToFirst())) {
                qty.setText(cursor_qty.getString(cursor_qty.getColumnIndex("dsa_quantity")));
            }
            else {
                qty.setText("0");
            }
            cursor_qty.close();

            Button button_plus = (Button) view.findViewById(R.id.button_plus);
            // Listeners are created again on every bind, so a recycled row always acts on the
            // add-on it currently shows.
            button_plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //ADD QTY
                    this_qty = Integer.valueOf(qty.getText().toString());
                    this_qty = this_qty + 1;
                    qty.setText(String.valueOf(this_qty));

                    // Update-or-insert on dsa_addon_id: the existing draft row is updated,
                    // otherwise a new one is added, so these buttons keep at most one row per
                    // add-on.
                    Cursor cursor_addon = posDB.rawQuery("select * from t_draft_select_addon   " +
                            " where dsa_addon_id = ? " , new String[] {addon_id_selected});
                    if((cursor_addon != null) && (cursor_addon .moveToFirst())) {
                        posDB.execSQL("update t_draft_select_addon set    dsa_quantity = ? " +
                                "  where  dsa_addon_id = ?  ;", new Object[] {String.valueOf(this_qty), String.valueOf(addon_id_selected)});
                    }
                    else{
                        posDB.execSQL("insert into t_draft_select_addon (   " +
                                "dsa_addon_id ,   dsa_quantity    ) values (  ?,   ?   );", new Object[] {String.valueOf(addon_id_selected), String.valueOf(this_qty)});
                    }
                    cursor_addon.close();
                }
            });

            Button button_minus = (Button) view.findViewById(R.id.button_minus);
            button_minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //MINUS QTY
                    this_qty = Integer.valueOf(qty.getText().toString());
                    // Decrements stop at 0; a row that reaches 0 stays in the draft table with
                    // quantity 0 and is not removed.
                    if(this_qty>0){
                        this_qty = this_qty - 1;
                        qty.setText(String.valueOf(this_qty));

                        Cursor cursor_addon = posDB.rawQuery("select * from t_draft_select_addon   " +
                                " where dsa_addon_id = ? " , new String[] {addon_id_selected});
                        if((cursor_addon != null) && (cursor_addon .moveToFirst())) {
                            posDB.execSQL("update t_draft_select_addon set    dsa_quantity = ? " +
                                    "  where  dsa_addon_id = ?  ;", new Object[] {String.valueOf(this_qty), String.valueOf(addon_id_selected)});
                        }
                        else{
                            posDB.execSQL("insert into t_draft_select_addon (   " +
                                    "dsa_addon_id ,   dsa_quantity    ) values (  ?,   ?   );", new Object[] {String.valueOf(addon_id_selected), String.valueOf(this_qty)});
                        }
                        cursor_addon.close();
                    }
                }
            });

            return view;
        }
    }

    /**
     * Rebuilds the product list from active products whose name, code or barcode contains the
     * search word, binding id, code, name, two-decimal price, unit and barcode into row_product.
     * An empty word gives the pattern %%, which matches every row where any of the three columns
     * is non-null; a null word skips the filter. A new adapter replaces the old one on each call.
     */
    public void display_product(String search_word){

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        Cursor c;
        if(search_word!=null) {
            // The word is passed as a bound parameter inside % wildcards; a % or _ typed by the
            // user still acts as a LIKE wildcard.
            String like_word = "%" + search_word + "%";
            c = posDB.rawQuery("SELECT pdt_id,pdt_code, pdt_name, pdt_price , pdt_uom ,  pdt_barcode " +
                    " FROM t_product " +
                    "where pdt_status='ACTIVE'  " +
                    "and (  pdt_name like ? " +
                    "or pdt_code like ?  " +
                    " or pdt_barcode like ?  " +
                    " )   ", new String[] {like_word, like_word, like_word});
        }
        else{
            c = posDB.rawQuery("SELECT pdt_id,pdt_code ,pdt_name, pdt_price , pdt_uom,  pdt_barcode FROM t_product where pdt_status='ACTIVE' " ,null);
        }

        // With no match the list gets an empty adapter, which clears the previous results.
        if(c != null && c.getCount() > 0) {
            int Column1 = c.getColumnIndex("pdt_code");
            int Column2 = c.getColumnIndex("pdt_name");
            int Column3 = c.getColumnIndex("pdt_price");
            int Column4 = c.getColumnIndex("pdt_uom");
            int Column5 = c.getColumnIndex("pdt_barcode");
            int Column6 = c.getColumnIndex("pdt_id");
            c.moveToFirst();
            if (c != null) {
                do {
                    String pdt_code = c.getString(Column1);
                    String pdt_name = c.getString(Column2);
                    // The price is read as a float and formatted to two decimals for display only;
                    // the dialog reads prices from the table again.
                    String pdt_price = String.format("%.2f", c.getFloat(Column3));
                    String pdt_uom = c.getString(Column4);
                    String pdt_barcode = c.getString(Column5);
                    String pdt_id = c.getString(Column6);

                    HashMap<String, String> mapx = new HashMap<String, String>();
                    mapx.put("code", pdt_code);
                    mapx.put("name", pdt_name);
                    mapx.put("price", pdt_price);
                    mapx.put("uom", pdt_uom);
                    mapx.put("barcode", pdt_barcode);
                    mapx.put("id", pdt_id);
                    mylist.add(mapx);

                } while (c.moveToNext());
            }
        }

        SimpleAdapter productListAdapter= new SimpleAdapter(this, mylist, R.layout.row_product,
                new String[] {"id","code", "name", "price", "uom", "barcode" },
                new int[] {R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_price, R.id.list_pdt_uom, R.id.list_pdt_barcode});

        productList.setAdapter(productListAdapter);
    }

    /**
     * Fills the horizontal strip with active products marked pdt_featured YES, giving each item
     * its name, code, id and the not-available drawable as a fallback image; CustomAdapter later
     * shows a photo file instead when one exists.
     */
    public void display_feature_product(){

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        horizontalList = new ArrayList<>();
        Cursor c = posDB.rawQuery("SELECT * " +
                " FROM t_product  " +
                "  where pdt_status='ACTIVE'   " +
                "  and pdt_featured = 'YES' ", null);

        if(c != null && c.getCount() > 0) {
            int Column1 = c.getColumnIndex("pdt_code");
            int Column2 = c.getColumnIndex("pdt_name");
            int Column3 = c.getColumnIndex("pdt_price");
            int Column4 = c.getColumnIndex("pdt_uom");
            int Column5 = c.getColumnIndex("pdt_barcode");
            int Column6 = c.getColumnIndex("pdt_id");
            c.moveToFirst();
            if (c != null) {
                do {
                    horizontalList.add(new Arraylist( c.getString(c.getColumnIndex("pdt_name")), c.getString(c.getColumnIndex("pdt_code")), c.getString(c.getColumnIndex("pdt_id")), R.drawable.img_not_available ));

                } while (c.moveToNext());
            }
        }

        horizontalAdapter= new CustomAdapter(horizontalList);

        // Horizontal, non-reversed layout, so featured products scroll sideways.
        LinearLayoutManager horizontalLayoutManagaer = new LinearLayoutManager(select_product_bck.this, LinearLayoutManager.HORIZONTAL, false);
        horizontal_recycler_view.setLayoutManager(horizontalLayoutManagaer);
        horizontal_recycler_view.setAdapter(horizontalAdapter);
    }

    /**
     * RecyclerView adapter for the featured strip. Each holder keeps the product id in a TextView,
     * and a tap on the item reads it back and opens the same dialog as the main list.
     */
    public  class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.MyViewHolder> {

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
                // The click listener is set once per holder and reads the id from the view at tap
                // time, so it stays correct after the holder is rebound to another product.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        TextView view = (TextView)v.findViewById(R.id.txtView_code);

                        TextView this_textview_id = (TextView)v.findViewById(R.id.txtView_id);

                        pop_product_selection(this_textview_id.getText().toString());

                    }
                });
            }
        }

        public CustomAdapter(ArrayList<Arraylist> data) {
            this.dataSet = data;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflated with attachToRoot false, because RecyclerView attaches item views itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.col_product, parent, false);

            MyViewHolder myViewHolder = new MyViewHolder(view);
            return myViewHolder;
        }

        /**
         * Binds the texts, then tries to load the photo named after the product id from the photo
         * directory on external storage; if the file does not exist, the placeholder drawable
         * stored in the item is shown instead. Both branches stretch the image to fill the view.
         */
        @Override
        public void onBindViewHolder(MyViewHolder holder, final int listPosition) {
            TextView textViewName = holder.textViewName;
            TextView textViewCode = holder.textViewCode;
            TextView textViewID = holder.textViewID;
            ImageView imageView = holder.imageViewIcon;

            textViewName.setText(dataSet.get(listPosition).getName());
            textViewCode.setText(dataSet.get(listPosition).getCode());
            textViewID.setText(dataSet.get(listPosition).getPdt_id());

            // Use the product photo if present, otherwise the placeholder image
            try {
                Log.d("ProductPhoto","/sdcard/pcart_photo/product/pdt_"+dataSet.get(listPosition).getPdt_id()+".jpg");

                // The file name is pdt_ followed by the product id and .jpg; only
                // FileNotFoundException leads to the placeholder branch.
                File f=new File("/sdcard/pcart_photo/product/","pdt_"+dataSet.get(listPosition).getPdt_id()+".jpg");
                FileInputStream fis = new FileInputStream(f);
                Bitmap b = BitmapFactory.decodeStream(fis);
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                imageView.setImageBitmap(b);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // The fallback is the drawable given to the item when display_feature_product
                // built it.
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
     * Selects the first position of an ArrayAdapter-backed spinner whose item equals value; with
     * no match the selection is left unchanged. A spinner with another adapter type throws
     * ClassCastException at the cast.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        ArrayAdapter adapter = (ArrayAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }

    /**
     * Same search for spinners backed by LinkedHashMapAdapter, comparing each entry's key rather
     * than its label; it preselects the staff passed in the intent. The first matching position
     * wins, and a missing key leaves the prompt selected.
     */
    public static void SelectSpinnerItemByKey(Spinner spnr, String value) {
        LinkedHashMapAdapter adapter = (LinkedHashMapAdapter) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {

            Map.Entry<String, String> item = (Map.Entry<String, String>) adapter.getItem(position);

            if (item.getKey().equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }

    /**
     * Rounds to at most two decimals by formatting with the pattern #.## and parsing the text
     * back; Locale.US fixes the decimal separator as a dot, so Double.valueOf can parse it
     * whatever the device locale. DecimalFormat's default HALF_EVEN rounding applies, so 12.3456
     * becomes 12.35, and 5.0 is formatted as 5 and returned as 5.0.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        return Double.valueOf(twoDForm.format(d));
    }
}
