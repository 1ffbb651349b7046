/*
 * Shows the inventory-tracked products of one category in a list and lets the user record a
 * physical stock count for a tapped product. onCreateView opens two private SQLite databases,
 * reads the active user's full name and loads the list through display_product. The search box,
 * onResume and a confirmed count call display_product again. Tapping a row passes its product id
 * to pop_product_edit_count, which stores it in pdt_id_selected and opens a full-screen dialog
 * prefilled with the current balance. On confirm, CustomListener checks the entered quantity
 * against the product's allowed decimal places, then overwrites pdt_balance in pcart_db and
 * appends a 'Stock Count' row to t_stock_transaction in pcart_transaction_db.
 */
package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

public class stock_count_tab_content extends Fragment {

    /**
     * posDB holds the product, active-user and draft add-on tables, while tranDB only receives
     * stock transaction rows. Both are opened in onCreateView and closed when the view or fragment
     * is destroyed.
     */
    SQLiteDatabase posDB,tranDB;
    ListView productList;
    /**
     * pdt_id_selected links the dialog opened by pop_product_edit_count to the confirm handler,
     * which looks the product up again by it. current_full_name is written into tra_user of each
     * transaction row.
     */
    String selected_category="",pdt_id_selected="",current_full_name="";
    /**
     * Last submitted search text. onResume reapplies it, and closing the search box clears it.
     */
    String user_search_word="";
    int this_qty;
    Toast toast;
    /**
     * Filled from Calendar on each confirmed count and only used to build the two timestamp
     * strings.
     */
    private int yr,mon,dy,hr,min,sec;
    String this_time_stamp,this_time_stamp_date;
    LinkedHashMap mapData_color,mapData_size,mapData_pattern;
    SwipeRefreshLayout ProductSwipeRefreshLayout;
    Context this_context;


    public stock_count_tab_content() {

    }

    /**
     * The category goes into the arguments bundle as well as the field, because a fragment
     * recreated by the system uses the no-argument constructor and only its arguments survive.
     * onCreateView reads the category back from there.
     */
    public stock_count_tab_content(Context context,String cat_code) {

        this.selected_category=cat_code;
        this.this_context=context;
        Bundle args = new Bundle();
        args.putString("selected_category", cat_code);
        setArguments(args);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            selected_category = getArguments().getString("selected_category");
        }
        View view = inflater.inflate(R.layout.tab_stock_count, null);

        posDB =  getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);

        tranDB =  getActivity().openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        // Only the first row of t_user_active is used. If the table is empty, current_full_name
        // stays "" and that empty name is stored as tra_user.
        Cursor cursor_active = posDB.rawQuery("select * from t_user_active     ", null);
        if (cursor_active != null) {
            if (cursor_active.moveToFirst()){
                current_full_name =  String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("aur_full_name")));
            }
        } cursor_active.close();

        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        if (cursor != null ) { if  (cursor.moveToFirst()) {
        }} cursor.close();

        productList = (ListView) view.findViewById(R.id.productList);
        // The row layout carries the product id in a TextView, filled from the "id" key in
        // display_product, so the id is read from the clicked row view rather than worked out from
        // the position.
        AdapterView.OnItemClickListener pdt_list_listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView textViewProductId = (TextView) view.findViewById(R.id.list_pdt_id);

                pop_product_edit_count(textViewProductId.getText().toString());
            }
        };
        productList.setOnItemClickListener(pdt_list_listener);
        // The first load has no filter. user_search_word is reset so that onResume, which runs
        // after onCreateView, shows the same unfiltered list.
        display_product(selected_category,"");
        user_search_word="";

        ProductSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.product_swipe_refresh_layout);
        ProductSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull only ends the refresh spinner; see refresh_product.
                        refresh_product();
                    }
                }
        );

        final SearchView search = (SearchView) view.findViewById(R.id.productSearch);
        search.setOnCloseListener(new SearchView.OnCloseListener() {
            public boolean onClose() {

                // Clearing the stored word keeps later resumes from reapplying the old filter.
                user_search_word="";
                display_product(selected_category,"");

                return false;
            }
        });
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // The filter is applied only on submit. onQueryTextChange does nothing, so typing
            // alone never requeries, and returning false leaves the SearchView's own default
            // handling in place.
            public boolean onQueryTextSubmit(String search_word) {

                user_search_word=search_word;
                display_product(selected_category,search_word);

                return false;
            }
            public boolean onQueryTextChange(String newText) {

                return false;
            }
        });
        return view;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();

        // Both onDestroyView and onDestroy close the handles. The isOpen checks make whichever
        // runs second skip the close.
        if(posDB.isOpen()){ posDB.close();}

        if(tranDB.isOpen()){ tranDB.close();}

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(posDB.isOpen()){ posDB.close();}

        if(tranDB.isOpen()){ tranDB.close();}

    }

    @Override
    public void onResume(){
        super.onResume();

        // Reapplies the last submitted search so that returning to the tab keeps the same filtered
        // list.
        display_product(selected_category,user_search_word);

    }

    public void pop_product_edit_count(String pdt_id){

        pdt_id_selected = pdt_id;

        // Every row of t_draft_select_addon is deleted each time the dialog opens.
        posDB.execSQL("delete from  t_draft_select_addon ;");

        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.prompt_count, null,false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptsView);

        final TextView promptview_product_text = (TextView) promptsView.findViewById(R.id.textView_product_text);
        final TextView promptview_product_balance = (TextView) promptsView.findViewById(R.id.textView_product_balance);
        final EditText input_qty = (EditText) promptsView.findViewById(R.id.product_quantity);
        // "0" stays in the field if no product row is found or pdt_decimal_quantity is not one of
        // "0" to "3".
        input_qty.setText("0");

        Cursor cursor_pdt_name = posDB.rawQuery("select * from t_product where pdt_id=? ", new String[] { pdt_id_selected });
        if (cursor_pdt_name != null ) {
            if  (cursor_pdt_name.moveToFirst()) {

                promptview_product_text.setText(  cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_name"))    );

                // pdt_decimal_quantity gives the number of decimal places, from 0 to 3, used to
                // format the balance. For "0", %.0f rounds half up, so a balance of 7.6 shows as
                // 8. From "1" up, the label uses the default locale but the input field uses
                // Locale.US. The field therefore always uses '.' as the separator, which the
                // confirm handler counts and Double.valueOf parses.
                if (cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_decimal_quantity")).equals("0")){
                    promptview_product_balance.setText(  String.valueOf(String.format("%.0f", cursor_pdt_name.getFloat(cursor_pdt_name.getColumnIndex("pdt_balance"))))     );
                    input_qty.setText(  String.valueOf(String.format("%.0f", cursor_pdt_name.getFloat(cursor_pdt_name.getColumnIndex("pdt_balance"))))     );
                }

                if (cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_decimal_quantity")).equals("1")){
                    promptview_product_balance.setText(  String.valueOf(String.format("%.1f", cursor_pdt_name.getFloat(cursor_pdt_name.getColumnIndex("pdt_balance"))))     );
                    input_qty.setText(  String.valueOf(String.format(Locale.US, "%.1f", cursor_pdt_name.getFloat(cursor_pdt_name.getColumnIndex("pdt_balance"))))     );
                }

                if (cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_decimal_quantity")).equals("2")){
                    promptview_product_balance.setText(  String.valueOf(String.format("%.2f", cursor_pdt_name.getFloat(cursor_pdt_name.getColumnIndex("pdt_balance"))))     );
                    input_qty.setText(  String.valueOf(String.format(Locale.US, "%.2f", cursor_pdt_name.getFloat(cursor_pdt_name.getColumnIndex("pdt_balance"))))     );
                }

                if (cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_decimal_quantity")).equals("3")){
                    promptview_product_balance.setText(  String.valueOf(String.format("%.3f", cursor_pdt_name.getFloat(cursor_pdt_name.getColumnIndex("pdt_balance"))))     );
                    input_qty.setText(  String.valueOf(String.format(Locale.US, "%.3f", cursor_pdt_name.getFloat(cursor_pdt_name.getColumnIndex("pdt_balance"))))     );
                }

            }}
        if (cursor_pdt_name != null) { cursor_pdt_name.close(); }

        // Because the dialog is not cancelable, back presses and outside touches do not close it.
        // Only the close button or a valid confirm removes it.
        alertDialogBuilder.setCancelable(false);
        final AlertDialog alertD = alertDialogBuilder.create();
        // Clearing these flags lets the EditText take focus and bring up the soft keyboard, which
        // the next line forces to stay visible.
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        // Filling the parent in both directions makes the dialog cover the window. The attributes
        // are set after create(), which supplies the window, and before show().
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(lp);
        alertD.show();

        // Both buttons share one CustomListener type, which switches on the clicked view's id.
        Button button_add = (Button) promptsView.findViewById(R.id.button_confirm);
        button_add.setOnClickListener(new CustomListener(alertD,promptsView));

        ImageButton button_close = (ImageButton) promptsView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new CustomListener(alertD,promptsView));
    }

    /**
     * Holds the dialog and its inflated view so that confirm can read the quantity field. It
     * relies on the fragment's pdt_id_selected and databases, so it must only run while the view
     * exists.
     */
    class CustomListener implements View.OnClickListener {
        private final Dialog dialog;private final View promptView;
        public CustomListener(Dialog dialog,View promptView) {
            this.dialog = dialog;this.promptView = promptView;
        }

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.button_close:
                    // Cancel closes the dialog without touching either database.
                    dialog.cancel();
                    break;

                case R.id.button_confirm:

                    final EditText input_qty = (EditText) promptView.findViewById(R.id.product_quantity);

                    boolean field_error_found = false;

                    // The product is looked up again for its decimal setting. If no row exists,
                    // the decimal check is skipped entirely.
                    Cursor cursor_pdt = posDB.rawQuery("select * from t_product where pdt_id = ? ", new String[] { pdt_id_selected });
                    if (cursor_pdt != null ) {
                        if  (cursor_pdt.moveToFirst()) {

                            // count the digits after the decimal point; input like ".5" gets a leading zero
                            String temp = String.valueOf(input_qty.getText().toString());
                            // Example: "12.345" has dotPos 2, so 6 - 2 - 1 = 3 places, and "15"
                            // has no dot, so 0 places. ".5" has dotPos 0, counts 1 place and has
                            // "0.5" written back, which is the text parsed later.
                            int decimalPlaces = 0;int dotPos = temp.indexOf('.');
                            if ( dotPos >= 0){
                                decimalPlaces = temp.length() - dotPos - 1;
                                if (dotPos <=0){
                                    input_qty.setText("0" + temp);
                                }
                            }

                            // Each branch applies only to its own setting. Too many places shows a
                            // toast and sets the error flag, while the dialog stays open for
                            // correction.
                            if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("0")){
                                if ( decimalPlaces > 0) {
                                    Toast toast = Toast.makeText( getActivity(), "Quantity cannot have decimal number", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 10); toast.show();
                                    field_error_found=true;
                                }} else if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("1")){
                                if ( decimalPlaces > 1) {
                                    Toast toast = Toast.makeText( getActivity(), "Quantity cannot more than 1 decimal number", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 10); toast.show();
                                    field_error_found=true;
                                }} else if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("2")){
                                if ( decimalPlaces > 2) {
                                    Toast toast = Toast.makeText( getActivity(), "Quantity cannot more than 2 decimal number", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 10); toast.show();
                                    field_error_found=true;
                                }} else if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("3")){
                                if ( decimalPlaces > 3) {
                                    Toast toast = Toast.makeText( getActivity(), "Quantity cannot more than 3 decimal number", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 10); toast.show();
                                    field_error_found=true;
                                }}

                        }
                    }
                    if (cursor_pdt != null) { cursor_pdt.close(); }

                    // This test compares the exact text, so "0.0" or "00" passes it and is handled
                    // like any other count. An empty or "0" entry only shows a toast and leaves
                    // the dialog open.
                    if (input_qty.getText().toString().equals("") || input_qty.getText().toString().equals("0")){
                        Toast toast = Toast.makeText( getActivity(), "Quantity not specify", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 10); toast.show();
                    } else if ( field_error_found == false)  {

                        // The dialog closes before the write. If the product row is gone by now,
                        // nothing is written.
                        dialog.dismiss();

                        Cursor cursor = posDB.rawQuery("select * from t_product where pdt_id = ? ", new String[] { pdt_id_selected });
                        if (cursor != null ) { if  (cursor.moveToFirst()) {

                            // Double.valueOf throws NumberFormatException if the field text is not
                            // a number.
                            double user_selected_qty = Double.valueOf(input_qty.getText().toString());

                            // Calendar.MONTH counts from 0, so month index 5 is written as "06".
                            // With zero padding, 9:05:07 becomes "09:05:07 " with a trailing
                            // space. this_time_stamp_date keeps only the date part for tra_date.
                            Calendar c = Calendar.getInstance(); yr = c.get(Calendar.YEAR); mon = c.get(Calendar.MONTH); dy = c.get(Calendar.DAY_OF_MONTH);
                            hr = c.get(Calendar.HOUR_OF_DAY); min = c.get(Calendar.MINUTE); sec = c.get(Calendar.SECOND);
                            this_time_stamp = yr + "-" + String.format("%02d",mon + 1) + "-" + String.format("%02d",dy) + " "; this_time_stamp += String.format("%02d", hr+0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";
                            this_time_stamp_date = yr + "-" + String.format("%02d",mon + 1) + "-" + String.format("%02d",dy) ;

                            // Only one of the two can be non-zero. With a balance of 10, a count
                            // of 7 gives minus 3 and plus 0, and a count of 12 gives plus 2 and
                            // minus 0.
                            double user_plus = 0; double user_minus = 0;
                            if (user_selected_qty > cursor.getDouble(cursor.getColumnIndex("pdt_balance"))){
                                user_plus = user_selected_qty - cursor.getDouble(cursor.getColumnIndex("pdt_balance"));
                            }

                            if (user_selected_qty < cursor.getDouble(cursor.getColumnIndex("pdt_balance"))){
                                user_minus = cursor.getDouble(cursor.getColumnIndex("pdt_balance")) - user_selected_qty;
                            }

                            // A count equal to the balance writes neither the update nor a
                            // transaction row.
                            if (user_plus > 0 || user_minus > 0 ) {
                                // The balance is stored as the text of a double, so a count of 12
                                // becomes "12.0".
                                posDB.execSQL  (      "update t_product set "            +
                                        " pdt_balance = ?, "  +
                                        "       modified_date = ? "              +
                                        " where pdt_id = ?  ;",
                                        new Object[] { String.valueOf(user_selected_qty ), this_time_stamp, pdt_id_selected }   );


                                // The cursor row was read before the update above, so its
                                // pdt_balance is the old balance and goes into tra_balance_before,
                                // while tra_balance_after gets the count. Every row written here
                                // has the status 'POSTED'.
                                tranDB.execSQL("insert into t_stock_transaction (   "                                       +
                                        "   tra_date ,   "                                                       +
                                        "   tra_user ,   "                                                       +
                                        "   tra_description ,   "                                                       +
                                        "   tra_product_id ,   "                                                       +
                                        "   tra_product_code ,   "                                                       +
                                        "   tra_balance_before ,   "                                                       +
                                        "   tra_quantity_plus ,   "                                                       +
                                        "   tra_quantity_minus ,   "                                                       +
                                        "   tra_balance_after ,   "                                                       +
                                        "   tra_status ,   "                                                       +
                                        "   created_date ,   "                                                       +
                                        "   modified_date    "                                                       +
                                        ") values (  "                                                                +
                                        "   ?,   "                                                               +
                                        "   ?,   "                                                             +
                                        "   ?,   "                                                             +
                                        "   ?,   "                                                           +
                                        "   ?,   "      +
                                        "   ?,  "     +
                                        "   ?,   "                                             +
                                        "   ?, "                                               +
                                        "   ?,   "                                             +
                                        "   'POSTED',   "                                                                          +
                                        "   ? ,   "                                                                          +
                                        "   ?    "                                                                          +
                                        ");",
                                        new Object[] {
                                                this_time_stamp_date,
                                                current_full_name,
                                                String.valueOf("Stock Count"),
                                                pdt_id_selected,
                                                cursor.getString(cursor.getColumnIndex("pdt_code")),
                                                cursor.getString(cursor.getColumnIndex("pdt_balance")),
                                                String.valueOf(user_plus),
                                                String.valueOf(user_minus),
                                                String.valueOf(user_selected_qty ),
                                                this_time_stamp,
                                                this_time_stamp
                                        });

                            }

                            // Reloads the list without a search filter, even if one was showing
                            // before the dialog opened.
                            display_product(selected_category,"");

                        } }
                        if (cursor != null) { cursor.close(); }
                    }

                    break;
            }
        }
    }

    /**
     * Builds a parameterised query over tracked products, reads each row into a map of display
     * strings and replaces the ListView adapter. The category "ALL" turns off the category filter,
     * and a null search word turns off the text filter.
     */
    public void display_product(String category, String search_word){

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;

        String query =          " SELECT * FROM t_product "   +
                "   where pdt_inventory_tracking ='YES'   " ;
        ArrayList<String> query_args = new ArrayList<String>();

        if  (!category.equals("ALL")) {
            query +=  " and  pdt_category_code =  ?  " ;
            query_args.add(category);
        }

        // Each word is passed as a bound argument, so quotes in it are not treated as SQL, but %
        // and _ still act as LIKE wildcards. An empty word gives "%%", which matches any row whose
        // name, code or barcode is not null.
        if (search_word != null) {
            query +=
                    " and  (   pdt_name like ?  "  +
                            " or pdt_code like ?   "   +
                            " or pdt_barcode like ?   "   +
                            "   )  "  ;
            String search_pattern = "%" + search_word + "%";
            query_args.add(search_pattern);
            query_args.add(search_pattern);
            query_args.add(search_pattern);
        }

        Cursor c = posDB.rawQuery(query, query_args.toArray(new String[0]));
        // With no matching rows, mylist stays empty and the new adapter clears the list.
        if (c != null && c.getCount() > 0) {
            final int Column1 = c.getColumnIndex("pdt_code");
            final int Column2 = c.getColumnIndex("pdt_name");
            final int Column3 = c.getColumnIndex("pdt_balance");
            final int Column4 = c.getColumnIndex("pdt_uom");
            final int Column5 = c.getColumnIndex("pdt_barcode");
            final int Column6 = c.getColumnIndex("pdt_id");

            if  (c.moveToFirst()) {
                do {

                    String pdt_code = c.getString(Column1);
                    String pdt_name = c.getString(Column2);
                    // The plain float text, such as "12.0", is kept when pdt_decimal_quantity is
                    // outside "0" to "3".
                    String pdt_balance = String.valueOf(c.getFloat(Column3));

                    if (c.getString(c.getColumnIndex("pdt_decimal_quantity")).equals("0")){
                        pdt_balance = String.valueOf(String.format("%.0f", c.getFloat(Column3)));
                    }
                    if (c.getString(c.getColumnIndex("pdt_decimal_quantity")).equals("1")){
                        pdt_balance = String.valueOf(String.format("%.1f", c.getFloat(Column3)));
                    }
                    if (c.getString(c.getColumnIndex("pdt_decimal_quantity")).equals("2")){
                        pdt_balance = String.valueOf(String.format("%.2f", c.getFloat(Column3)));
                    }
                    if (c.getString(c.getColumnIndex("pdt_decimal_quantity")).equals("3")){
                        pdt_balance = String.valueOf(String.format("%.3f",  c.getFloat(Column3)));
                    }

                    String pdt_uom = c.getString(Column4);
                    String pdt_barcode = c.getString(Column5);
                    String pdt_id = c.getString(Column6);

                    // The keys must match the from-array of the adapter below. "id" fills
                    // list_pdt_id, which the click listener reads back.
                    map = new HashMap<String, String>();
                    map.put("code", pdt_code);
                    map.put("name",pdt_name);
                    map.put("balance",pdt_balance);
                    map.put("uom",pdt_uom);
                    map.put("barcode",pdt_barcode);
                    map.put("id",pdt_id);
                    mylist.add(map);
                } while (c.moveToNext());
            }
        } c.close();

        // A new adapter is built on every call, so the list shows only the latest query.
        SimpleAdapter productListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_product_balance,
                new String[] {"id","code","name", "balance","uom","barcode"},
                new int[] { R.id.list_pdt_id,R.id.list_pdt_code,R.id.list_pdt_name,R.id.list_pdt_balance,R.id.list_pdt_uom,R.id.list_pdt_barcode }
        );
        productList.setAdapter(productListAdapter);
    }

    /**
     * Rounds through the text form "#.##". For example, 3.456 becomes "3.46" and then 3.46, and
     * 2.0 becomes "2" and parses back as 2.0.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Only switches off the refresh indicator. The list is not queried again here; it is reloaded
     * by search, resume or a confirmed count.
     */
    private void refresh_product() {

        if(ProductSwipeRefreshLayout.isRefreshing()) {
            ProductSwipeRefreshLayout.setRefreshing(false);
        }

    }

}
