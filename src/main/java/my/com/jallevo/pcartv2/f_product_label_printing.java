/*
 * Shows the products from the local t_product table in a searchable list and, when a row is
 * tapped, opens a full-screen dialog for choosing label type, which fields to show and a quantity,
 * then hands those choices to a BixolonBtPrinter. onCreateView opens the pcart_db database, reads
 * the label printer name from t_setting, fills the list through display_product and wires up the
 * search, swipe and item-click listeners. The tapped row's id goes to pop_print_dialog, which
 * stores it in pdt_id_selected, and CustomListener reads that field when confirm is pressed. The
 * database is closed in onDestroyView and the printer object is disconnected in onDestroy.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class f_product_label_printing extends Fragment  {

    /**
     * Read from set_device_type in the first t_setting row; stays empty when that table has no
     * rows.
     */
    String device_type = "";
    /**
     * Last submitted search text, kept so onResume reloads the same filtered list; an empty string
     * means all products.
     */
    String user_search_word="";
    /**
     * Counts the rows added by the latest display_product call and is reset to 0 at the start of
     * each call.
     */
    Integer total_product_show=0;
    /**
     * An empty name both stops the printer object being created in onCreateView and skips the
     * disconnect in onDestroy.
     */
    String set_label_printer_name ="";
    /**
     * Written by pop_print_dialog and read by CustomListener at confirm time, so the label printed
     * is for the product whose dialog was opened last.
     */
    String pdt_id_selected = "";
    /**
     * Opened in onCreateView and closed in onDestroyView; display_product and pop_print_dialog
     * both query it and need it open.
     */
    SQLiteDatabase posDB;
    ListView productList;
    SwipeRefreshLayout ProductSwipeRefreshLayout;
    /**
     * Stays null when no label printer name is configured, which is why the confirm handler checks
     * it before printing.
     */
    BixolonBtPrinter MyBixolonBtPrinter;

    /**
     * The context argument is not used; the fragment starts with its default field values.
     */
    public static Fragment newInstance(Context context) {
        f_product_label_printing f = new f_product_label_printing();
        return f;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Initialise Database Connection
        View view = inflater.inflate(R.layout.f_product_label_printing, null);
        posDB=getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        productList = (ListView) view.findViewById(R.id.productList);
        // Get Setting
        Cursor c_setting;
        // Only the first row of t_setting is read; if there is none, device_type and
        // set_label_printer_name keep their empty defaults.
        c_setting=posDB.rawQuery("select * from t_setting ",null);
        if (c_setting != null  ) {
            if  (c_setting.moveToFirst()) {
                device_type = c_setting.getString(c_setting.getColumnIndex("set_device_type"));
                set_label_printer_name = c_setting.getString(c_setting.getColumnIndex("set_label_printer_name"));
            }
        }
        c_setting.close();
        // Display the Product
        user_search_word = "";
        // The word is reset to empty so the first load lists every product before any listener is
        // attached.
        display_product(user_search_word);
        // OnClick List Item
        AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The id comes from the row's hidden list_pdt_id TextView, which display_product
                // fills from the "id" key, not from the list position.
                TextView txt = (TextView) v.findViewById(R.id.list_pdt_id);
                String pdt_id_selected = txt.getText().toString();
                pop_print_dialog(pdt_id_selected);
            }
        };
        // Set the OnItemClickListener to the ListView
        productList.setOnItemClickListener(mMessageClickedHandler);
        // Swipe to Refresh Product
        ProductSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.product_swipe_refresh_layout);
        // Pull-to-refresh calls refresh_product, which only turns off the spinning indicator; the
        // list is reloaded on search submit, search close and onResume.
        ProductSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refresh_product();
                    }
                }
        );
        // Search Product
        SearchView searchView;
        searchView = (SearchView) view.findViewById(R.id.productSearch);
        // Closing the search view clears the stored word and reloads the full list; returning
        // false keeps the view's default close handling.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            public boolean onClose() {
                user_search_word = "";
                display_product(user_search_word);
                return false;
            }
        });
        // Filtering happens only on submit; onQueryTextChange does nothing, so typing alone leaves
        // the list unchanged.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String search_word) {
                user_search_word = search_word;
                display_product(user_search_word);
                return false;
            }
            public boolean onQueryTextChange(String newText) {
                return false;
            }

        });
        //create bixolon printer object
        if (!set_label_printer_name.equals("")) {
            // The printer object is built only when a label printer name is set; otherwise a
            // centred toast warns and MyBixolonBtPrinter stays null.
            MyBixolonBtPrinter = new BixolonBtPrinter(getContext());
        }else{
            Toast toast = Toast.makeText(getActivity(), "No Bixolon Printer Selected at System Setting", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0,10);toast.show();
        }

        return view;

    }
    //-----Lifecycle------------
    @Override
    public void onPause(){
        super.onPause();
    }
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        if (posDB != null) {
            posDB.close();
        }
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Uses the same empty-name test as creation in onCreateView, so disconnect_printer is only
        // called on an object that was built there.
        if (!set_label_printer_name.equals("")) {
            MyBixolonBtPrinter.disconnect_printer();
        }

    }
    @Override
    public void onResume(){
        super.onResume();
        // Reloads with the stored search word so the list keeps the last filter; on first display
        // this runs right after onCreateView, so the products are queried twice.
        display_product(user_search_word);
    }
    //---------------------------
    public void pop_print_dialog(String pdt_id){
        // Kept in a field because the button listener runs later and reads the id from there, not
        // from this parameter.
        pdt_id_selected = pdt_id;
        // GET PROMPT VIEW
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.prompt_label_printing, null, false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(promptsView);
        final TextView promptview_product_text = (TextView) promptsView.findViewById(R.id.textView_product_text);
        final Spinner promptview_label_type = (Spinner) promptsView.findViewById(R.id.set_label_type);
        final Spinner promptview_label_display_code = (Spinner) promptsView.findViewById(R.id.set_label_display_code);
        final Spinner promptview_label_display_name = (Spinner) promptsView.findViewById(R.id.set_label_display_name);
        final Spinner promptview_label_display_price = (Spinner) promptsView.findViewById(R.id.set_label_display_price);
        final EditText input_qty = (EditText) promptsView.findViewById(R.id.product_quantity) ;
        // Quantity starts at 1 so confirming without typing prints one label.
        input_qty.setText("1");
        // Label Type
        ArrayList<String> type_list = new ArrayList<>();
        // The first entry of each spinner is its default selection, and the chosen strings
        // ("QRCODE"/"BARCODE", "YES"/"NO") are passed unchanged to print.
        type_list.add("QRCODE");
        type_list.add("BARCODE");
        ArrayAdapter list_Adapter1 = new ArrayAdapter<>(getActivity(), R.layout.spinner_default, type_list);
        promptview_label_type.setAdapter(list_Adapter1);
        // Display Code
        ArrayList<String> display_list = new ArrayList<>();
        display_list.add("YES");
        display_list.add("NO");
        // One YES/NO list backs the code, name and price spinners, each through its own adapter.
        ArrayAdapter list_Adapter_code = new ArrayAdapter<>(getActivity(), R.layout.spinner_default, display_list);
        promptview_label_display_code.setAdapter(list_Adapter_code);
        // Display Name
        ArrayAdapter list_Adapter_name = new ArrayAdapter<>(getActivity(), R.layout.spinner_default, display_list);
        promptview_label_display_name.setAdapter(list_Adapter_name);
        // Display Price
        ArrayAdapter list_Adapter_price = new ArrayAdapter<>(getActivity(), R.layout.spinner_default, display_list);
        promptview_label_display_price.setAdapter(list_Adapter_price);
        //Product Name Text
        Cursor cursor_pdt_name=posDB.rawQuery(
                "select * from t_product where pdt_id=? ", new String[] { pdt_id_selected });
        // Looks up the product name by pdt_id; if no row matches, the text view keeps whatever the
        // layout gives it.
        if (cursor_pdt_name != null  ) {
            if  (cursor_pdt_name.moveToFirst()) {
                String pdt_name_text = cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_name"));
                promptview_product_text.setText(pdt_name_text);
            }
            cursor_pdt_name.close();
        }

        // SETUP THE DIALOG
        alertDialogBuilder.setCancelable(false);
        // Built with setCancelable(false), so back and outside touches do nothing; only the close
        // or confirm button ends the dialog.
        final AlertDialog alertD = alertDialogBuilder.create();
        // Clearing FLAG_NOT_FOCUSABLE and FLAG_ALT_FOCUSABLE_IM lets the quantity EditText in the
        // custom view take keyboard input, and SOFT_INPUT_STATE_ALWAYS_VISIBLE opens the keyboard
        // with the dialog.
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // The window's current attributes are copied first so only width and height change to
        // MATCH_PARENT, making the dialog fill the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window =alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        alertD.show();
        // HANDLE PROMPT_ADD BUTTONS
        Button button_add = (Button) promptsView.findViewById(R.id.button_confirm);
        // Both buttons get a CustomListener holding the same dialog and view; onClick tells them
        // apart by view id.
        button_add.setOnClickListener(new CustomListener(alertD, promptsView));
        ImageButton button_close = (ImageButton) promptsView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new CustomListener(alertD, promptsView));

    }
    /**
     * With an empty word every product is read; otherwise the word is wrapped as %word% and bound
     * three times, so "12" matches a name, code or barcode that contains 12 anywhere.
     */
    public void display_product(String search_word){
        total_product_show = 0;
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        Cursor c;
        if (search_word.equals("")) {
            c=posDB.rawQuery("SELECT pdt_id,pdt_code ,pdt_name, pdt_price , pdt_uom,  pdt_barcode FROM t_product ",null);
        }else{
            c=posDB.rawQuery("SELECT pdt_id,pdt_code, pdt_name, pdt_price , pdt_uom ,  pdt_barcode" +
                    "  FROM t_product where (  pdt_name like ?" +
                    " or pdt_code like ?   or pdt_barcode like ?   )   ",
                    new String[] { "%" + search_word + "%", "%" + search_word + "%", "%" + search_word + "%" });
        }
        // With no rows nothing is added, and the empty list set below clears whatever the ListView
        // showed before.
        if (c != null && c.getCount() > 0) {
            int Column1 = c.getColumnIndex("pdt_code");
            int Column2 = c.getColumnIndex("pdt_name");
            int Column3 = c.getColumnIndex("pdt_price");
            int Column4 = c.getColumnIndex("pdt_uom");
            int Column5 = c.getColumnIndex("pdt_barcode");
            int Column6 = c.getColumnIndex("pdt_id");
            c.moveToFirst();
            if (c != null) {
                // Loop through all Results
                do {
                    String pdt_code = c.getString(Column1);
                    String pdt_name = c.getString(Column2);
                    // Price is read as a float and formatted to two decimals further down, so 3.5
                    // shows as "3.50".
                    String pdt_price = String.valueOf(c.getFloat(Column3));
                    String pdt_uom = c.getString(Column4);
                    String pdt_barcode = c.getString(Column5);
                    String pdt_id= c.getString(Column6);
                    // A new map per row is needed because the list holds references; reusing one
                    // map would make every row show the last product.
                    map = new HashMap<String, String>();
                    map.put("code", pdt_code);
                    map.put("name", pdt_name);
                    map.put("price", String.format("%.2f", Float.valueOf(pdt_price)));
                    map.put("uom", pdt_uom);
                    map.put("barcode", pdt_barcode);
                    map.put("id", pdt_id);
                    mylist.add(map);
                    total_product_show = total_product_show  + 1;
                }while(c.moveToNext());
            }
        }
        if (c != null) {
            c.close();
        }
        // Keys map to TextViews by position in the two arrays, so "id" fills list_pdt_id, the view
        // the click handler reads.
        SimpleAdapter productListAdapter = new SimpleAdapter(getActivity(), mylist, R.layout.row_product,
                new String[] { "id","code" , "name", "price","uom","barcode" },
                new int[] {R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_price,R.id.list_pdt_uom,R.id.list_pdt_barcode
                });

        productList.setAdapter(productListAdapter);
    }
    /**
     * Only stops the refresh indicator if it is showing; no data is reloaded here.
     */
    private void refresh_product() {
        if(ProductSwipeRefreshLayout.isRefreshing()){
            ProductSwipeRefreshLayout.setRefreshing(false);
        }
    }

    // custom listener input
    class CustomListener implements View.OnClickListener {
        /**
         * The dialog and its inflated view from pop_print_dialog; holding the view lets onClick
         * read the spinners and quantity field.
         */
        private final Dialog dialog;
        private final View promptView;
        public CustomListener(Dialog dialog,View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;
        }
        @Override
        public void onClick(View v) {
            // The clicked view's id picks the action: confirm prints and dismisses, close cancels,
            // any other id is ignored.
            int id = v.getId();
            switch (id) {
                case R.id.button_confirm:
                    //SET QUANTITY
                    EditText input_qty = (EditText) promptView.findViewById(R.id.product_quantity);
                    // Only an empty field or the exact text "0" is rejected; the early return
                    // leaves the dialog open so the user can correct it.
                    if  (input_qty.getText().toString().equals("") || input_qty.getText().toString().equals("0") ) {
                        Toast toast = Toast.makeText(getActivity(), "Quantity not specify", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0,10);toast.show();
                        return;
                    }
                    // Collect Data
                    final Spinner promptview_label_type = (Spinner) promptView.findViewById(R.id.set_label_type);
                    final Spinner promptview_label_display_code = (Spinner) promptView.findViewById(R.id.set_label_display_code);
                    final Spinner promptview_label_display_name = (Spinner) promptView.findViewById(R.id.set_label_display_name);
                    final Spinner promptview_label_display_price = (Spinner) promptView.findViewById(R.id.set_label_display_price);
                    String label_type = String.valueOf(promptview_label_type.getSelectedItem().toString());
                    String display_code  = String.valueOf(promptview_label_display_code.getSelectedItem().toString());
                    String display_name = String.valueOf(promptview_label_display_name.getSelectedItem().toString());
                    String display_price = String.valueOf(promptview_label_display_price.getSelectedItem().toString());
                    // The quantity text is parsed to an integer, so "3" asks the printer for 3
                    // labels.
                    Integer print_qty = Integer.valueOf(input_qty.getText().toString());
                    // Print Out
                    if (MyBixolonBtPrinter != null) {
                        // Without a printer object nothing is printed, but the dialog is still
                        // dismissed below.
                        MyBixolonBtPrinter.print(pdt_id_selected,label_type,display_code,display_name,display_price,print_qty);
                    }
                    // Close the Dialog
                    dialog.dismiss();
                    break;
                case R.id.button_close:
                    // cancel rather than dismiss, so the dialog closes with no printing.
                    dialog.cancel();
                    break;
                default:
                    break;
            }
        }
    }
}
