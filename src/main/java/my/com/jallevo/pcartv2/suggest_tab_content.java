/*
 * Lists the products one customer bought before and lets the user add one of them to the sales or
 * return cart. onCreateView opens the product and transaction databases, reads the GST settings
 * and starts execute_suggest_background. That task picks product ids from the invoice tables by
 * category, loads the active products and fills the list. Tapping a row calls
 * pop_product_selection, which clears the draft add-on table and opens a full-screen quantity
 * dialog. In that dialog MyAddonSelectionAdapter records add-on counts in t_draft_select_addon.
 * CustomListener then validates the input, prices the line, applies GST and writes the cart row
 * plus one add-on row per draft entry.
 */
package my.com.jallevo.pcartv2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class suggest_tab_content extends Fragment {

    ListView productList;
    TextView textView_info;

    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    ProgressDialog pDialog;

    Context this_context;

    /**
     * Picks the suggestion query in doInBackground; it stays "" when no arguments exist, and ""
     * sends the task to the final else branch, which lists all purchased products.
     */
    String selected_category = "";
    /**
     * Copied from the first t_setting row in onCreateView; the add handler applies GST only when
     * this is "YES" and set_gst_computation is "ITEM".
     */
    String set_gst = "";
    String set_gst_computation = "";
    float set_gst_percentage = 0;
    /**
     * These six parts are filled from one Calendar read in the add handler and only serve to build
     * this_time_stamp.
     */
    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;
    String this_time_stamp = "";

    /**
     * Shared by every plus and minus button in the add-on list, so it holds only the count from
     * the latest click, never a per-row value.
     */
    int this_qty;

    /**
     * Written by pop_product_selection and read later by CustomListener, so the add handler always
     * works on the product whose dialog was opened last.
     */
    String pdt_id_selected;

    /**
     * Code-to-name maps behind the variant and staff spinners; each map is rebuilt with a ""
     * placeholder key whenever its spinner is shown.
     */
    LinkedHashMap mapData_color;
    LinkedHashMap mapData_size;
    LinkedHashMap mapData_pattern;
    LinkedHashMap mapData_staff;

    String photo_path;

    execute_suggest_background my_execute_suggest_background;

    /**
     * When not empty and the staff spinner is shown, this code is preselected through
     * SelectSpinnerItemByKey.
     */
    String pass_over_selected_staff_code = "";
    /**
     * "RETURN" sends new lines to t_cart_return and t_cart_return_addon; any other value writes to
     * t_cart and t_cart_addon.
     */
    String pass_over_document_mode = "SALES";
    /**
     * Only "YES" shows the staff spinner and makes a staff choice mandatory in the add handler.
     */
    String set_select_staff = "";
    String selected_customer_code = "";

    Activity this_parent_activity;
    Fragment this_parent_fragment;

    /**
     * Leaves category, customer code and context at their field defaults; onCreateView restores
     * them from the arguments when a bundle is present.
     */
    public suggest_tab_content() {

    }

    /**
     * Category chooses the suggestion query: "LAST", "60D", "TOP20" or "ALL_PURCHASED". Any other
     * value falls back to all purchased products. customer_code filters the invoices. Category and
     * customer code are also kept in the arguments, so a fragment that Android rebuilds with the
     * no-argument constructor reads them back in onCreateView.
     */
    @SuppressLint("ValidFragment")
    public suggest_tab_content(Context context, String category, String customer_code) {
        selected_category = category;
        selected_customer_code = customer_code;
        Bundle args = new Bundle();
        args.putString("selected_category", category);
        args.putString("selected_customer_code", customer_code);
        setArguments(args);
        // Kept as given; onCreateView swaps in the activity only when this is null.
        this_context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A rebuilt fragment has lost the context, category and customer code: the activity
        // stands in for the context and the other two come back from the arguments.
        if (this_context == null) {
            this_context = getActivity();
            if (getArguments() != null) {
                selected_category = getArguments().getString("selected_category");
                selected_customer_code = getArguments().getString("selected_customer_code");
            }
        }
        // Inflated without a parent, so the layout's own root parameters are not resolved against
        // the container here.
        View view = inflater.inflate(R.layout.suggest_tab_layout, null);

        // Both handles open or create app-private databases by name: product, setting, cart and
        // draft tables live in posDB, and invoice history lives in tranDB.
        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        photo_path = "/sdcard/pcart_photo/product/";

        // Only the first t_setting row is read; if that table has no rows, the three GST fields
        // keep their defaults of "", "" and 0.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            set_gst = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst"));
            set_gst_computation = cursor_setting.getString(cursor_setting.getColumnIndex("set_gst_computation"));
            set_gst_percentage = cursor_setting.getFloat(cursor_setting.getColumnIndex("set_gst_percentage"));
        }
        cursor_setting.close();

        textView_info = (TextView) view.findViewById(R.id.textView_info);

        productList = (ListView) view.findViewById(R.id.productList);

        textView_info.setText("");
        textView_info.setVisibility(View.GONE);

        // Starts the background load before the click listener is attached; rows only appear after
        // onPostExecute sets the adapter, so no click can arrive earlier.
        display_suggest_product();
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The product id comes from the row view bound to the "id" key in onPostExecute,
                // not from the position, so it stays correct for any order the query returns.
                TextView txt = (TextView) view.findViewById(R.id.list_pdt_id);

                pop_product_selection(txt.getText().toString());
            }
        };
        productList.setOnItemClickListener(itemClickListener);

        return view;
    }

    /**
     * An AsyncTask instance can run only once, so each refresh creates a new task; the info text
     * is hidden first so a previous "No Related Products" does not linger.
     */
    public void display_suggest_product() {
        textView_info.setText("");
        textView_info.setVisibility(View.GONE);
        my_execute_suggest_background = new execute_suggest_background();
        my_execute_suggest_background.execute();
    }

    public void pop_product_selection(String pdt_id) {
        pdt_id_selected = pdt_id;

        // Empties the draft add-on table so counts chosen for an earlier product don't appear in
        // this dialog or get charged when this product is added.
        posDB.execSQL("delete from  t_draft_select_addon ;");

        LayoutInflater layoutInflater
                = LayoutInflater.from(this_context);
        View promptView = layoutInflater.inflate(R.layout.prompt_qty, null, false);

        //showing the user input dialog
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptView);

        final TextView promptview_product_text = (TextView) promptView.findViewById(R.id.textView_product_text);
        final TextView promptview_product_price = (TextView) promptView.findViewById(R.id.textView_product_price);
        final EditText input_qty = (EditText) promptView.findViewById(R.id.product_quantity);
        final Spinner input_staff = (Spinner) promptView.findViewById(R.id.staff_selection);
        final Spinner input_color = (Spinner) promptView.findViewById(R.id.product_color);
        final Spinner input_size = (Spinner) promptView.findViewById(R.id.product_size);
        final Spinner input_pattern = (Spinner) promptView.findViewById(R.id.product_pattern);

        // All four spinners start hidden; each is shown below only when its product flag or the
        // staff setting is "YES".
        input_staff.setVisibility(View.GONE);
        input_color.setVisibility(View.GONE);
        input_size.setVisibility(View.GONE);
        input_pattern.setVisibility(View.GONE);

        // Everything below depends on finding the product row; if it is missing, the dialog still
        // opens with an empty name, no price and no spinners.
        Cursor cursor_pdt_name = posDB.rawQuery("select * from t_product where pdt_id='" + pdt_id_selected + "' ", null);
        if (cursor_pdt_name != null && cursor_pdt_name.moveToFirst()) {

            promptview_product_text.setText(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_name")));
            String this_group = "";
            // Formatted with Locale.US so the text keeps a dot decimal; Double.valueOf parses it
            // again for the display line, which would fail on a comma decimal.
            String this_price = String.format(Locale.US, "%.2f", cursor_pdt_name.getFloat(cursor_pdt_name.getColumnIndex("pdt_price")));
            String effective_price_group = "Standard";

            // The customer group comes from the first t_cart_customer row; with no row the group
            // stays "" and no group price can match.
            Cursor cursor_cart_customer = posDB.rawQuery("select * from t_cart_customer ", null);
            if (cursor_cart_customer != null && cursor_cart_customer.moveToFirst()) {
                this_group = cursor_cart_customer.getString(cursor_cart_customer.getColumnIndex("ctc_group"));
            }
            effective_price_group = "Standard";
            cursor_cart_customer.close();
            // A group price replaces the base price only when its column is non-empty and the
            // customer's group name matches. For example, group "GROUP2" with pdt_price_group_2
            // "9.50" shows "9.50 (Group 2)".
            if (!cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_1")).equals("") && this_group.equals("GROUP1")) {
                this_price = cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_1"));
                effective_price_group = "Group 1";
            }
            if (!cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_2")).equals("") && this_group.equals("GROUP2")) {
                this_price = cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_2"));
                effective_price_group = "Group 2";
            }
            if (!cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_3")).equals("") && this_group.equals("GROUP3")) {
                this_price = cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_3"));
                effective_price_group = "Group 3";
            }
            if (!cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_4")).equals("") && this_group.equals("GROUP4")) {
                this_price = cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_4"));
                effective_price_group = "Group 4";
            }
            if (!cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_5")).equals("") && this_group.equals("GROUP5")) {
                this_price = cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_price_group_5"));
                effective_price_group = "Group 5";
            }

            // Display only; the add handler computes the unit price again from the database and
            // does not read this text.
            promptview_product_price.setText(String.format("%.2f", Double.valueOf(this_price)) + " (" + effective_price_group + ")");

            // The "" key goes in first and LinkedHashMap keeps insertion order, so the placeholder
            // sits at position 0; the add handler rejects the "" key as no choice made.
            if (cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_select_color")).equals("YES")) {
                input_color.setVisibility(View.VISIBLE);
                mapData_color = new LinkedHashMap<>();
                mapData_color.put("", "--Select Color--");
                Cursor c2 = posDB.rawQuery("SELECT * FROM t_color   ", null);

                // The count check keeps the do-while from reading an empty cursor, since
                // moveToFirst alone would leave no current row.
                if (c2 != null && c2.getCount() > 0) {
                    c2.moveToFirst();

                    if (c2 != null) {
                        do {
                            // A repeated color code replaces the earlier name but keeps the
                            // earlier position, since LinkedHashMap ordering follows the first
                            // insertion of a key.
                            mapData_color.put(c2.getString(c2.getColumnIndex("clr_code")), c2.getString(c2.getColumnIndex("clr_name")));
                        }
                        while (c2.moveToNext());
                    }
                }
                c2.close();

                LinkedHashMapAdapter color_adapter = new LinkedHashMapAdapter<>(this_context,
                        android.R.layout.simple_spinner_item, mapData_color);
                color_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                input_color.setAdapter(color_adapter);
            }

            // Same pattern as the color spinner, keyed by size code, with its own placeholder at
            // position 0.
            if (cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_select_size")).equals("YES")) {
                input_size.setVisibility(View.VISIBLE);
                mapData_size = new LinkedHashMap<>();
                mapData_size.put("", "--Select Size--");
                Cursor c2 = posDB.rawQuery("SELECT * FROM t_size   ", null);

                if (c2 != null && c2.getCount() > 0) {
                    c2.moveToFirst();

                    if (c2 != null) {
                        do {
                            mapData_size.put(c2.getString(c2.getColumnIndex("siz_code")), c2.getString(c2.getColumnIndex("siz_name")));
                        }
                        while (c2.moveToNext());
                    }
                }
                c2.close();

                LinkedHashMapAdapter size_adapter = new LinkedHashMapAdapter<>(this_context,
                        android.R.layout.simple_spinner_item, mapData_size);
                size_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                input_size.setAdapter(size_adapter);
            }

            // Same pattern again for patterns; the add handler checks the same pdt_select_pattern
            // flag to decide whether a choice is required.
            if (cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_select_pattern")).equals("YES")) {
                input_pattern.setVisibility(View.VISIBLE);
                mapData_pattern = new LinkedHashMap<>();
                mapData_pattern.put("", "--Select Pattern--");
                Cursor c2 = posDB.rawQuery("SELECT * FROM t_pattern   ", null);

                if (c2 != null && c2.getCount() > 0) {
                    c2.moveToFirst();

                    if (c2 != null) {
                        do {
                            mapData_pattern.put(c2.getString(c2.getColumnIndex("ptn_code")), c2.getString(c2.getColumnIndex("ptn_name")));
                        }
                        while (c2.moveToNext());
                    }
                }
                c2.close();

                LinkedHashMapAdapter pattern_adapter = new LinkedHashMapAdapter<>(this_context,
                        android.R.layout.simple_spinner_item, mapData_pattern);
                pattern_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                input_pattern.setAdapter(pattern_adapter);
            }

            // Staff depends on the fragment field, not on the product, so it is shown for every
            // product when enabled.
            if (set_select_staff.equals("YES")) {
                input_staff.setVisibility(View.VISIBLE);
                mapData_staff = new LinkedHashMap<>();
                mapData_staff.put("", "--Select Staff--");
                Cursor c2 = posDB.rawQuery("SELECT * FROM t_staff   ", null);

                if (c2 != null && c2.getCount() > 0) {
                    c2.moveToFirst();

                    if (c2 != null) {
                        do {
                            mapData_staff.put(c2.getString(c2.getColumnIndex("stf_code")), c2.getString(c2.getColumnIndex("stf_name")));
                        }
                        while (c2.moveToNext());
                    }
                }
                c2.close();

                LinkedHashMapAdapter staff_adapter = new LinkedHashMapAdapter<>(this_context,
                        android.R.layout.simple_spinner_item, mapData_staff);
                staff_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                input_staff.setAdapter(staff_adapter);

                // The preselection runs after setAdapter because SelectSpinnerItemByKey searches
                // the adapter already attached to the spinner.
                if (!pass_over_selected_staff_code.equals("")) {
                    SelectSpinnerItemByKey(input_staff, pass_over_selected_staff_code);
                }
            }

        }

        // Starts at 1 so the dialog can be confirmed straight away; the add handler rejects 0 or
        // non-numeric text.
        input_qty.setText("1");

        final ListView AddonList = (ListView) promptView.findViewById(R.id.listView_addon);

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        // Each assigned add-on is looked up on its own; only ACTIVE ones enter the list, so
        // inactive assignments are skipped without a message.
        Cursor c = posDB.rawQuery("select * from t_addon_assignment        where asg_product_id = '" + pdt_id_selected + "' ", null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            if (c != null) {
                do {

                    Cursor cursor_addon = posDB.rawQuery("select * from t_addon    where add_id = '" + c.getString(c.getColumnIndex("asg_addon_id")) + "' and add_status = 'ACTIVE'  ", null);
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
                } while (c.moveToNext());
            }
        }

        // Only id and name are bound through the from/to arrays; the count text and the plus and
        // minus buttons are filled in getView.
        MyAddonSelectionAdapter addonListAdapter = new MyAddonSelectionAdapter(this_context, mylist, R.layout.row_addon_selection,
                new String[]{"id", "name"}, new int[]{R.id.list_addon_id, R.id.list_addon_name});

        AddonList.setAdapter(addonListAdapter);

        // Not cancelable, so Back and outside taps do nothing; the dialog closes only through the
        // close button or a successful add.
        alertDialogBuilder.setCancelable(false);

        final AlertDialog alertD = alertDialogBuilder.create();
        // Clearing these flags lets the quantity EditText take focus in the dialog, and the soft
        // input mode asks for the keyboard to open with it.
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Copies the current window attributes and changes only the size, so the dialog fills the
        // screen while keeping its other settings.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        alertD.show();

        Button button_add = (Button) promptView.findViewById(R.id.button_add);
        // Both buttons share the CustomListener class; its onClick switches on the clicked view's
        // id to tell add from close.
        button_add.setOnClickListener(new CustomListener(alertD, promptView));

        ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new CustomListener(alertD, promptView));
    }

    /**
     * True for any text Double.parseDouble accepts, including "NaN", "Infinity" and forms like
     * "1e2"; surrounding whitespace is trimmed before parsing.
     */
    public static boolean isNumeric(String value) {
        try {
            double d = Double.parseDouble(value);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Rounds with DecimalFormat's default HALF_EVEN mode: 7.125 becomes 7.12 and 7.375 becomes
     * 7.38. US symbols keep the dot decimal that Double.valueOf needs to read the text back.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Works only when the spinner's adapter is an ArrayAdapter of strings; it selects the first
     * equal item, and when none matches the selection is left as it was.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }


    /**
     * Items of a LinkedHashMapAdapter are read as Map.Entry and compared by key; the first match
     * is selected, and no match leaves the selection unchanged.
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
     * One instance is made per button, each holding the dialog and its inflated view, so it can
     * read the inputs and close the dialog that created it.
     */
    class CustomListener implements View.OnClickListener {
        private final Dialog dialog;
        private final View promptView;

        public CustomListener(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;
        }

        @Override
        public void onClick(View v) {

            int id = v.getId();

            switch (id) {
                case R.id.button_add:

                    // The dialog's widgets are local to pop_product_selection, so they are found
                    // again in the saved prompt view.
                    final EditText input_qty = (EditText) promptView.findViewById(R.id.product_quantity);

                    final Spinner input_staff = (Spinner) promptView.findViewById(R.id.staff_selection);
                    final Spinner input_color = (Spinner) promptView.findViewById(R.id.product_color);
                    final Spinner input_size = (Spinner) promptView.findViewById(R.id.product_size);
                    final Spinner input_pattern = (Spinner) promptView.findViewById(R.id.product_pattern);

                    String staff_code = "";
                    String color_code = "";
                    String size_code = "";
                    String pattern_code = "";

                    // Every check runs even after one fails, so the user can get several toasts in
                    // a row; the flag only decides whether the add goes ahead.
                    Boolean field_error_found = false;

                    if (set_select_staff.equals("YES")) {
                        // The cast relies on the spinner adapter returning map entries; a key of
                        // "" means the placeholder is still selected.
                        Map.Entry<String, String> item_staff = (Map.Entry<String, String>) input_staff.getSelectedItem();
                        staff_code = item_staff.getKey();

                        if (staff_code.equals("")) {
                            Toast toast = Toast.makeText(this_context, "Staff not specify", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 10);
                            toast.show();
                            field_error_found = true;
                        }
                    }

                    // The product is read again so the same flags that showed the spinners in the
                    // dialog now decide which choices are required.
                    Cursor cursor_pdt = posDB.rawQuery("select * from t_product where pdt_id = '" + pdt_id_selected + "' ", null);
                    if (cursor_pdt != null && cursor_pdt.moveToFirst()) {

                        if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_select_color")).equals("YES")) {
                            Map.Entry<String, String> item_color = (Map.Entry<String, String>) input_color.getSelectedItem();
                            color_code = item_color.getKey();

                            if (color_code.equals("")) {
                                Toast toast = Toast.makeText(this_context, "Color not specify", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 10);
                                toast.show();
                                field_error_found = true;
                            }
                        }
                        if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_select_size")).equals("YES")) {
                            Map.Entry<String, String> item_size = (Map.Entry<String, String>) input_size.getSelectedItem();
                            size_code = item_size.getKey();

                            if (size_code.equals("")) {
                                Toast toast = Toast.makeText(this_context, "Size not specify", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 10);
                                toast.show();
                                field_error_found = true;
                            }
                        }
                        if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_select_pattern")).equals("YES")) {
                            Map.Entry<String, String> item_pattern = (Map.Entry<String, String>) input_pattern.getSelectedItem();
                            pattern_code = item_pattern.getKey();

                            if (pattern_code.equals("")) {
                                Toast toast = Toast.makeText(this_context, "Pattern not specify", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 10);
                                toast.show();
                                field_error_found = true;
                            }
                        }

                        // Counts decimal places of the typed quantity. "2.50" parses to 2.5,
                        // giving text "2.5", dot index 1, and 3 - 1 - 1 = 1 place. "3.000" strips
                        // to "3", so 0 places. Non-numeric text counts as 0, and abs keeps a minus
                        // sign from being counted.
                        double d_qty = isNumeric(input_qty.getText().toString()) ? Double.valueOf(input_qty.getText().toString()) : 0;
                        String text = BigDecimal.valueOf(Math.abs(d_qty)).stripTrailingZeros().toPlainString();
                        int integerPlaces = text.indexOf('.');
                        int decimalPlaces = integerPlaces < 0 ? 0 : text.length() - integerPlaces - 1;

                        // pdt_decimal_quantity "0" to "3" caps the decimal places allowed; any
                        // other value sets no cap.
                        if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("0")) {
                            if (decimalPlaces > 0) {
                                Toast toast = Toast.makeText(this_context, "Quantity cannot have decimal number", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 10);
                                toast.show();
                                field_error_found = true;
                            }
                        } else if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("1")) {
                            if (decimalPlaces > 1) {
                                Toast toast = Toast.makeText(this_context, "Quantity cannot more than 1 decimal number", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 10);
                                toast.show();
                                field_error_found = true;
                            }
                        } else if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("2")) {
                            if (decimalPlaces > 2) {
                                Toast toast = Toast.makeText(this_context, "Quantity cannot more than 2 decimal number", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 10);
                                toast.show();
                                field_error_found = true;
                            }
                        } else if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("3")) {
                            if (decimalPlaces > 3) {
                                Toast toast = Toast.makeText(this_context, "Quantity cannot more than 3 decimal number", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 10);
                                toast.show();
                                field_error_found = true;
                            }
                        }

                    }

                    // An empty, non-numeric or zero quantity gets its own toast and stops the add,
                    // even when no other field failed.
                    if ((!isNumeric(input_qty.getText().toString())) || (Double.valueOf(input_qty.getText().toString()) == 0)) {
                        Toast toast = Toast.makeText(this_context, "Quantity not specify", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();
                    } else {
                        // Only after every check passes does the dialog close, so a failed add
                        // leaves the inputs on screen for correction.
                        if (field_error_found == false) {

                            dialog.dismiss();


                            // add to cart

                            Cursor cursor = posDB.rawQuery("select * from t_product where pdt_id = '" + pdt_id_selected + "' ", null);
                            // The line is priced again from the database rather than from the
                            // dialog's display text.
                            if (cursor != null && cursor.moveToFirst()) {

                                // check price group
                                Double this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_price")));
                                String this_group = "";

                                Cursor cursor_cart_customer = posDB.rawQuery("select * from t_cart_customer ", null);
                                if (cursor_cart_customer != null && cursor_cart_customer.moveToFirst()) {
                                    this_group = cursor_cart_customer.getString(cursor_cart_customer.getColumnIndex("ctc_group"));
                                }
                                cursor_cart_customer.close();

                                // Same group rule as the dialog, but here the matching group price
                                // text must parse as a number, since Double.valueOf reads it.
                                if (!cursor.getString(cursor.getColumnIndex("pdt_price_group_1")).equals("") && this_group.equals("GROUP1")) {
                                    this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_price_group_1")));
                                }
                                if (!cursor.getString(cursor.getColumnIndex("pdt_price_group_2")).equals("") && this_group.equals("GROUP2")) {
                                    this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_price_group_2")));
                                }
                                if (!cursor.getString(cursor.getColumnIndex("pdt_price_group_3")).equals("") && this_group.equals("GROUP3")) {
                                    this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_price_group_3")));
                                }
                                if (!cursor.getString(cursor.getColumnIndex("pdt_price_group_4")).equals("") && this_group.equals("GROUP4")) {
                                    this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_price_group_4")));
                                }
                                if (!cursor.getString(cursor.getColumnIndex("pdt_price_group_5")).equals("") && this_group.equals("GROUP5")) {
                                    this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_price_group_5")));
                                }

                                // The typed text has already passed the numeric and non-zero
                                // check above.
                                double user_selected_qty = Double.valueOf(input_qty.getText().toString());


                                // Scale tiers are checked from 1 to 5, and each tier whose minimum
                                // is met overrides the group price and any earlier tier. With tier
                                // 1 at min 10 for 4.50 and tier 2 at min 50 for 4.00, quantity 60
                                // gives 4.00 and quantity 20 gives 4.50. If tiers are not in
                                // ascending order, the last tier that matches wins.
                                if (!cursor.getString(cursor.getColumnIndex("pdt_scale_price_1_min_qty")).equals("")) {
                                    if (user_selected_qty >= Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_1_min_qty")))) {
                                        this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_1")));
                                    }
                                }
                                if (!cursor.getString(cursor.getColumnIndex("pdt_scale_price_2_min_qty")).equals("")) {
                                    if (user_selected_qty >= Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_2_min_qty")))) {
                                        this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_2")));
                                    }
                                }
                                if (!cursor.getString(cursor.getColumnIndex("pdt_scale_price_3_min_qty")).equals("")) {
                                    if (user_selected_qty >= Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_3_min_qty")))) {
                                        this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_3")));
                                    }
                                }
                                if (!cursor.getString(cursor.getColumnIndex("pdt_scale_price_4_min_qty")).equals("")) {
                                    if (user_selected_qty >= Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_4_min_qty")))) {
                                        this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_4")));
                                    }
                                }
                                if (!cursor.getString(cursor.getColumnIndex("pdt_scale_price_5_min_qty")).equals("")) {
                                    if (user_selected_qty >= Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_5_min_qty")))) {
                                        this_unit_price = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_scale_price_5")));
                                    }
                                }

                                // calculate total addon

                                double total_addon_amount = 0.00;

                                // Sums quantity times price over the draft add-on rows; for
                                // example 2 × 1.50 plus 1 × 0.80 gives 3.80. Rows whose add-on no
                                // longer exists in t_addon add nothing. The cursor is kept open
                                // and read again when the add-on lines are written.
                                Cursor cursor_addon = posDB.rawQuery("select * from t_draft_select_addon ", null);
                                if (cursor_addon != null && cursor_addon.getCount() > 0) {
                                    cursor_addon.moveToFirst();
                                    if (cursor_addon != null) {
                                        do {
                                            Cursor cursor_addon_info = posDB.rawQuery("select * from t_addon    where add_id = '" + cursor_addon.getString(cursor_addon.getColumnIndex("dsa_addon_id")) + "' ", null);
                                            if (cursor_addon_info != null && cursor_addon_info.moveToFirst()) {

                                                String this_addon_name = cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_name"));
                                                double add_price = cursor_addon_info.getDouble(cursor_addon_info.getColumnIndex("add_price"));
                                                double this_addon_qty = 0.00;
                                                double this_addon_total_amount = 0.00;

                                                this_addon_qty = cursor_addon.getDouble(cursor_addon.getColumnIndex("dsa_quantity"));

                                                this_addon_total_amount = this_addon_qty * add_price;
                                                total_addon_amount = total_addon_amount + this_addon_total_amount;

                                            }
                                        } while (cursor_addon.moveToNext());

                                    }
                                }

                                // Example: unit price 4.50 × quantity 3 gives 13.50; adding the
                                // 3.80 add-on total gives 17.30. This sum is the base for GST.
                                double before_gst_amount = this_unit_price * Double.valueOf(input_qty.getText().toString());

                                // insert addon amount into before gst amount

                                before_gst_amount = before_gst_amount + total_addon_amount;

                                double gst_percentage = 0.00;

                                // With no t_gst row for the product's code, the percentage stays
                                // 0, so both GST formulas give 0 tax.
                                Cursor cursor_gst = posDB.rawQuery("select * from t_gst where gst_code = '" + cursor.getString(cursor.getColumnIndex("pdt_gst_code")) + "' ", null);
                                if (cursor_gst != null && cursor_gst.moveToFirst()) {
                                    gst_percentage = cursor_gst.getDouble(cursor_gst.getColumnIndex("gst_percentage"));
                                }

                                double gst_amount = 0;
                                double total_amount = 0;
                                String gst_code = cursor.getString(cursor.getColumnIndex("pdt_gst_code"));
                                String gst_mode = cursor.getString(cursor.getColumnIndex("pdt_gst_mode"));

                                // GST applies per item only when the setting is on with "ITEM"
                                // computation; otherwise the row gets zero tax and blank mode and
                                // code, and its total is the rounded pre-GST amount.
                                if (set_gst.equals("YES")) {
                                    if (set_gst_computation.equals("ITEM")) {
                                        if (gst_mode.equals("INCLUSIVE")) {
                                            // Inclusive mode takes the tax out of the amount. With
                                            // 17.30 at 6%, 103.8 / 106 = 0.979 rounds to 0.98, the
                                            // total stays 17.30, and before-GST becomes 16.32.
                                            // That last value is a plain difference and is not
                                            // rounded again.
                                            gst_amount = roundTwoDecimals((before_gst_amount * gst_percentage) / (100 + gst_percentage));
                                            total_amount = roundTwoDecimals(before_gst_amount);
                                            before_gst_amount = total_amount - gst_amount;
                                        } else {
                                            // Exclusive mode adds the tax on top. With 17.30 at
                                            // 6%, the tax is 1.038, rounded to 1.04, and the total
                                            // is 18.34.
                                            gst_amount = roundTwoDecimals(before_gst_amount * gst_percentage / 100);
                                            total_amount = roundTwoDecimals(before_gst_amount + gst_amount);
                                        }
                                    } else {
                                        gst_amount = 0;
                                        total_amount = roundTwoDecimals(before_gst_amount);
                                        gst_percentage = 0;
                                        gst_mode = "";
                                        gst_code = "";
                                    }
                                } else {
                                    gst_amount = 0;
                                    total_amount = roundTwoDecimals(before_gst_amount);
                                    gst_percentage = 0;
                                    gst_mode = "";
                                    gst_code = "";
                                }

                                // Builds "yyyy-MM-dd HH:mm:ss " with a trailing space from a
                                // single Calendar read. MONTH is zero-based, so 1 is added. The
                                // same text fills both created_date and modified_date.
                                Calendar c = Calendar.getInstance();
                                yr = c.get(Calendar.YEAR);
                                mon = c.get(Calendar.MONTH);
                                dy = c.get(Calendar.DAY_OF_MONTH);
                                hr = c.get(Calendar.HOUR_OF_DAY);
                                min = c.get(Calendar.MINUTE);
                                sec = c.get(Calendar.SECOND);
                                this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                                this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";

                                // Stays 0 if the ROWID lookup returns no row, and the add-on lines
                                // would then carry 0 as their parent id.
                                Long lastId = Long.valueOf(0);

                                // The 21 values must match, in order, the 21 "?" placeholders of
                                // both cart inserts. Cart id, serial, remark and the three
                                // discount columns are written as literals in the SQL.
                                Object[] cart_values = new Object[]{
                                        String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_id"))),
                                        String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_code"))),
                                        String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_barcode"))),
                                        String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_name"))),
                                        String.valueOf(color_code),
                                        String.valueOf(size_code),
                                        String.valueOf(pattern_code),
                                        String.valueOf(this_unit_price),
                                        String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_cost"))),
                                        String.valueOf(Double.valueOf(input_qty.getText().toString()) + 0),
                                        String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_uom"))),
                                        String.valueOf(total_addon_amount),
                                        String.valueOf(before_gst_amount),
                                        String.valueOf(gst_mode),
                                        String.valueOf(gst_code),
                                        String.valueOf(gst_percentage),
                                        String.valueOf(gst_amount),
                                        String.valueOf(total_amount),
                                        String.valueOf(staff_code),
                                        this_time_stamp,
                                        this_time_stamp};

                                // insert into cart
                                if (pass_over_document_mode.equals("RETURN")) {

                                    // Same column order as the t_cart insert with the crtr_
                                    // prefix, so one cart_values array serves both statements.
                                    posDB.execSQL("insert into t_cart_return (   crtr_cart_id ,   crtr_product_id ,   crtr_product_code,    crtr_product_barcode,    crtr_product_name,    crtr_serial_no,    crtr_remark,    crtr_color,    crtr_size,    crtr_pattern,    crtr_price ,    crtr_cost,    crtr_quantity,    crtr_uom,    crtr_total_addon,    crtr_discount_percentage,    crtr_discount_value,    crtr_discount_total,    crtr_total_before_gst,    crtr_gst_mode,    crtr_gst_code,    crtr_gst_percentage,    crtr_gst_amount,    crtr_total_amount,    crtr_salesperson,    created_date,    modified_date    ) values (  '1',   ?,   ?,   ?,   ?,   '',   '',   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   '0.00',   '0.00',   '0.00',   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,  ?  );", cart_values);

                                    // The row with the highest ROWID is taken as the one just
                                    // inserted; its id links the add-on lines written below to
                                    // this cart line.
                                    String query_last_id = "SELECT ROWID from t_cart_return order by ROWID DESC limit 1; ";
                                    Cursor cursor_last_id = posDB.rawQuery(query_last_id, null);
                                    if (cursor_last_id != null && cursor_last_id.moveToFirst()) {
                                        lastId = cursor_last_id.getLong(0);   //   which returns the ID of the last inserted row
                                    }
                                } else {

                                    posDB.execSQL("insert into t_cart (   crt_cart_id ,   crt_product_id ,   crt_product_code,    crt_product_barcode,    crt_product_name,    crt_serial_no,    crt_remark,    crt_color,    crt_size,    crt_pattern,    crt_price ,    crt_cost,    crt_quantity,    crt_uom,    crt_total_addon,    crt_discount_percentage,    crt_discount_value,    crt_discount_total,    crt_total_before_gst,    crt_gst_mode,    crt_gst_code,    crt_gst_percentage,    crt_gst_amount,    crt_total_amount,    crt_salesperson,    created_date,    modified_date    ) values (  '1',   ?,   ?,   ?,   ?,   '',   '',   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   '0.00',   '0.00',   '0.00',   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,  ?  );", cart_values);

                                    String query_last_id = "SELECT ROWID from t_cart order by ROWID DESC limit 1; ";
                                    Cursor cursor_last_id = posDB.rawQuery(query_last_id, null);
                                    if (cursor_last_id != null && cursor_last_id.moveToFirst()) {
                                        lastId = cursor_last_id.getLong(0);   //   which returns the ID of the last inserted row
                                    }
                                }


                                // check addon -> t_draft_select_addon

                                if (cursor_addon != null && cursor_addon.getCount() > 0) {
                                    cursor_addon.moveToFirst();
                                    if (cursor_addon != null) {
                                        do {
                                            Cursor cursor_addon_info = posDB.rawQuery("select * from t_addon    where add_id = '" + cursor_addon.getString(cursor_addon.getColumnIndex("dsa_addon_id")) + "' ", null);
                                            if (cursor_addon_info != null && cursor_addon_info.moveToFirst()) {

                                                double add_price = cursor_addon_info.getDouble(cursor_addon_info.getColumnIndex("add_price"));
                                                double this_addon_qty = cursor_addon.getDouble(cursor_addon.getColumnIndex("dsa_quantity"));
                                                double this_addon_total_amount = this_addon_qty * add_price;

                                                // Eleven values for the eleven placeholders; the
                                                // first is the parent cart line's ROWID, and price,
                                                // cost and quantity are copied as text from their
                                                // source rows.
                                                Object[] addon_values = new Object[]{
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
                                        } while (cursor_addon.moveToNext());

                                    }
                                }

                            }

                        }
                    }
                    break;

                // Cancel only closes the dialog; draft add-on rows stay until the next
                // pop_product_selection clears them.
                case R.id.button_close:
                    dialog.cancel();
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Declares a single no-argument refresh_cart callback.
     */
    interface call_refresh_cart {
        void refresh_cart();
    }

    /**
     * Each row binds add-on id and name from its map, then shows a count kept in
     * t_draft_select_addon and edited by its plus and minus buttons.
     */
    public class MyAddonSelectionAdapter extends SimpleAdapter {

        public MyAddonSelectionAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // super.getView binds the row first, so the id text read next already belongs to this
            // position, even when a recycled view is reused.
            View view = super.getView(position, convertView, parent);

            TextView txt = (TextView) view.findViewById(R.id.list_addon_id);
            final String addon_id_selected = txt.getText().toString();

            final TextView qty = (TextView) view.findViewById(R.id.list_addon_qty);
            // The count is read from the draft table each time a row is bound, so it survives
            // scrolling and recycling; an add-on with no draft row shows "0", and getInt drops any
            // fraction.
            Cursor cursor_qty = posDB.rawQuery("select dsa_quantity from t_draft_select_addon    where dsa_addon_id = ? ", new String[] { addon_id_selected });
            qty.setText((cursor_qty!=null && cursor_qty.moveToFirst()) ? String.valueOf(cursor_qty.getInt(0)) : "0");
            if (cursor_qty!=null) cursor_qty.close();

            Button button_plus = (Button) view.findViewById(R.id.button_plus);
            // Plus adds 1 to the shown count and saves it, updating the draft row if present and
            // inserting it otherwise. For example, "2" becomes 3 both on screen and in the table.
            button_plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    this_qty = Integer.valueOf(qty.getText().toString());
                    this_qty = this_qty + 1;

                    qty.setText(String.valueOf(this_qty));

                    Cursor cursor_addon = posDB.rawQuery("select * from t_draft_select_addon    where dsa_addon_id = '" + addon_id_selected + "' ", null);
                    if (cursor_addon != null && cursor_addon.moveToFirst()) {
                        posDB.execSQL("update t_draft_select_addon set    dsa_quantity = '" + String.valueOf(this_qty) + "'   where  dsa_addon_id = '" + String.valueOf(addon_id_selected) + "'  ;");
                    } else {
                        posDB.execSQL("insert into t_draft_select_addon (   dsa_addon_id ,   dsa_quantity    ) values (  '" + String.valueOf(addon_id_selected) + "',   '" + String.valueOf(this_qty) + "'   );");
                    }

                }
            });

            Button button_minus = (Button) view.findViewById(R.id.button_minus);
            // Minus acts only above 0, so the count never goes negative; going from 1 to 0 keeps
            // the draft row with quantity 0 instead of deleting it.
            button_minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    this_qty = Integer.valueOf(qty.getText().toString());
                    if (this_qty > 0) {
                        this_qty = this_qty - 1;

                        qty.setText(String.valueOf(this_qty));

                        Cursor cursor_addon = posDB.rawQuery("select * from t_draft_select_addon    where dsa_addon_id = '" + addon_id_selected + "' ", null);
                        if (cursor_addon != null && cursor_addon.moveToFirst()) {
                            posDB.execSQL("update t_draft_select_addon set    dsa_quantity = '" + String.valueOf(this_qty) + "'   where  dsa_addon_id = '" + String.valueOf(addon_id_selected) + "'  ;");
                        } else {
                            posDB.execSQL("insert into t_draft_select_addon (   dsa_addon_id ,   dsa_quantity    ) values (  '" + String.valueOf(addon_id_selected) + "',   '" + String.valueOf(this_qty) + "'   );");
                        }

                    }
                }
            });

            return view;
        }

    }

    /**
     * Moves the current local date and time back by 60 calendar days; the 60D query uses only the
     * date part of the result.
     */
    private Date date_of_60_days_before() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -60);

        return cal.getTime();
    }

    /**
     * One instance per display_suggest_product call; the list and map it builds belong to that
     * run, and product_found tells onPostExecute which view to show.
     */
    private class execute_suggest_background extends AsyncTask<String, Integer, Void> {

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        boolean product_found = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            product_found = false;

            Log.d("BGSuggest", "PreExecute Start");

            // Created on the UI thread before the query starts, and dismissed in both
            // onPostExecute and onCancelled so it closes on either ending.
            pDialog = new ProgressDialog(getActivity());
            pDialog.setTitle("PCart");
            pDialog.setMessage("Suggesting...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();

            Log.d("BGSuggest", "PreExecute Completed");

        }

        @Override
        protected Void doInBackground(String... Url) {

            String pdt_ids_string = "";
            Cursor c_suggest;

            if (selected_category.equals("LAST")) {
                // LAST keeps one product id, because "limit 1" applies after ordering by invoice
                // header id from newest to oldest.
                c_suggest = tranDB.rawQuery("select distinct ivi_product_id    from t_invoice_header , t_invoice_item    where ivi_header_id = ivh_id    and ivh_customer_code = ?    order by ivh_id DESC limit 1  ", new String[]{String.valueOf(selected_customer_code)});
                if (c_suggest != null && c_suggest.getCount() > 0) {
                    c_suggest.moveToFirst();
                    if (c_suggest != null) {
                        do {
                            String pdt_id = c_suggest.getString(c_suggest.getColumnIndex("ivi_product_id"));
                            // A null id is turned into "" before joining, so string concatenation
                            // never meets a null.
                            if (pdt_id == null) {
                                pdt_id = "";
                            }
                            if (pdt_ids_string.equals("")) {
                                pdt_ids_string = pdt_id;
                            } else {
                                pdt_ids_string = pdt_ids_string + "," + pdt_id;
                            }

                        }
                        while (c_suggest.moveToNext());
                    }
                }
                c_suggest.close();
            } else if (selected_category.equals("60D")) {

                // Formats with the device's default locale; the ">=" test compares text, so it
                // follows date order only when ivh_date is stored in the same yyyy-MM-dd form.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

                String date_60d = dateFormat.format(date_of_60_days_before());

                c_suggest = tranDB.rawQuery(" select distinct ivi_product_id   from t_invoice_header , t_invoice_item    where ivi_header_id = ivh_id    and ivh_customer_code = ?    and ivh_date >= '" + date_60d + "' ", new String[]{String.valueOf(selected_customer_code)});
                if (c_suggest != null && c_suggest.getCount() > 0) {
                    c_suggest.moveToFirst();
                    if (c_suggest != null) {
                        do {
                            String pdt_id = c_suggest.getString(c_suggest.getColumnIndex("ivi_product_id"));
                            if (pdt_id == null) {
                                pdt_id = "";
                            }
                            if (pdt_ids_string.equals("")) {
                                pdt_ids_string = pdt_id;
                            } else {
                                pdt_ids_string = pdt_ids_string + "," + pdt_id;
                            }

                        }
                        while (c_suggest.moveToNext());
                    }
                }
                c_suggest.close();
            } else if (selected_category.equals("TOP20")) {

                // TOP20 sorts by the counted total alias and keeps at most 20 rows.
                c_suggest = tranDB.rawQuery(" select distinct ivi_product_id , count(ivi_quantity) as total     from t_invoice_header , t_invoice_item    where ivi_header_id = ivh_id    and ivh_customer_code = ?    order by total desc limit 20  ", new String[]{String.valueOf(selected_customer_code)});
                if (c_suggest != null && c_suggest.getCount() > 0) {
                    c_suggest.moveToFirst();
                    if (c_suggest != null) {
                        do {
                            String pdt_id = c_suggest.getString(c_suggest.getColumnIndex("ivi_product_id"));
                            if (pdt_id == null) {
                                pdt_id = "";
                            }
                            if (pdt_ids_string.equals("")) {
                                pdt_ids_string = pdt_id;
                            } else {
                                pdt_ids_string = pdt_ids_string + "," + pdt_id;
                            }

                        }
                        while (c_suggest.moveToNext());
                    }
                }
                c_suggest.close();
            } else if (selected_category.equals("ALL_PURCHASED")) {
                // Same query as the final else branch, so an unknown category gives the same list
                // as ALL_PURCHASED.
                c_suggest = tranDB.rawQuery(" select distinct ivi_product_id    from t_invoice_header , t_invoice_item    where ivi_header_id = ivh_id    and ivh_customer_code = ?  ", new String[]{String.valueOf(selected_customer_code)});
                if (c_suggest != null && c_suggest.getCount() > 0) {
                    c_suggest.moveToFirst();
                    if (c_suggest != null) {
                        do {
                            String pdt_id = c_suggest.getString(c_suggest.getColumnIndex("ivi_product_id"));
                            if (pdt_id == null) {
                                pdt_id = "";
                            }
                            if (pdt_ids_string.equals("")) {
                                pdt_ids_string = pdt_id;
                            } else {
                                pdt_ids_string = pdt_ids_string + "," + pdt_id;
                            }

                        }
                        while (c_suggest.moveToNext());
                    }
                }
                c_suggest.close();
            } else {
                c_suggest = tranDB.rawQuery(" select distinct ivi_product_id    from t_invoice_header , t_invoice_item    where ivi_header_id = ivh_id    and ivh_customer_code = ?  ", new String[]{String.valueOf(selected_customer_code)});
                if (c_suggest != null && c_suggest.getCount() > 0) {
                    c_suggest.moveToFirst();
                    if (c_suggest != null) {
                        do {
                            String pdt_id = c_suggest.getString(c_suggest.getColumnIndex("ivi_product_id"));
                            if (pdt_id == null) {
                                pdt_id = "";
                            }
                            if (pdt_ids_string.equals("")) {
                                pdt_ids_string = pdt_id;
                            } else {
                                pdt_ids_string = pdt_ids_string + "," + pdt_id;
                            }

                        }
                        while (c_suggest.moveToNext());
                    }
                }
                c_suggest.close();
            }

            Log.d("SuggestProduct", "PDT IDs: " + pdt_ids_string);

            // With no ids found, the product query is skipped, product_found stays false, and
            // onPostExecute shows the "No Related Products" text.
            if (!pdt_ids_string.equals("") && pdt_ids_string != null) {
                // The ids go into the IN list unquoted, and only ACTIVE products come back.
                // Without ORDER BY, the order of rows is SQLite's own choice, not the order of the
                // suggestions.
                Cursor c = posDB.rawQuery("SELECT pdt_id,pdt_code ,pdt_name, pdt_price , pdt_uom,  pdt_barcode    FROM t_product    where pdt_status='ACTIVE'    and pdt_id in    (   " + pdt_ids_string + "    )     ", null);
                Log.d("ProductSuggest", "Inside Display Product");

                if (c != null && c.getCount() > 0) {
                    // Column indexes are looked up once, outside the loop, and reused for every
                    // row.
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
                            // The price is formatted to two places with the device's default
                            // locale; it is only displayed.
                            String pdt_price = String.format("%.2f", c.getFloat(Column3));
                            String pdt_uom = c.getString(Column4);
                            String pdt_barcode = c.getString(Column5);
                            String pdt_id = c.getString(Column6);

                            // Each row needs its own map, because the list holds references;
                            // reusing one map would make every row show the last product.
                            map = new HashMap<String, String>();
                            map.put("code", pdt_code);
                            map.put("name", pdt_name);
                            map.put("price", pdt_price);
                            map.put("uom", pdt_uom);
                            map.put("barcode", pdt_barcode);
                            map.put("id", pdt_id);
                            mylist.add(map);

                            product_found = true;

                        }
                        while (c.moveToNext());
                    }
                }
                c.close();
            }

            return null;
        }

        @Override
        protected void onCancelled() {

            pDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Void args) {

            // Runs on the UI thread. The list adapter is replaced only when products were found;
            // otherwise only the info text is shown.
            if (product_found) {
                // The "id" key goes into list_pdt_id, the view the click listener reads to open
                // the quantity dialog.
                ListAdapter productListAdapter = new SimpleAdapter(getContext(), mylist, R.layout.row_product,
                        new String[]{"id", "code", "name", "price", "uom", "barcode"}, new int[]{R.id.list_pdt_id, R.id.list_pdt_code,
                        R.id.list_pdt_name, R.id.list_pdt_price, R.id.list_pdt_uom, R.id.list_pdt_barcode});

                productList.setAdapter(productListAdapter);
            } else {
                textView_info.setText("No Related Products");
                textView_info.setVisibility(View.VISIBLE);
            }

            pDialog.dismiss();
        }

    }
}
