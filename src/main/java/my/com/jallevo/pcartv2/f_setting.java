/*
 * Runs a settings screen for a point-of-sale app, backed by a single-row t_setting table. When the
 * view is created it opens three SQLite databases and fills every spinner from a fixed choice
 * list. It then loads the stored row into the form and offers paired Bluetooth devices as printer
 * choices. On save, each of the three next running numbers must exceed the highest header id found
 * in both the transaction and archive databases; then t_setting is inserted when empty or updated
 * across all its rows. A QR button opens a camera dialog whose preview frames are decoded with
 * ZBar, and a JSON payload found there sets and stores the print-server fields. The nested
 * FileDialog, built on the generic ListenerList, lets the user browse folders and reports the
 * chosen directory back to the path fields; onDestroyView closes the databases and releases the
 * camera.
 */
package my.com.jallevo.pcartv2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose fields hold the form widgets, the three database handles and the Bluetooth
 * selection state; onCreateView fills them all, and the save handler and the QR flow read them
 * later.
 */
public class f_setting extends Fragment {
    /**
     * Builds a plain instance with no arguments bundle; all widget, database and Bluetooth state
     * is set up later in onCreateView.
     */
    public static Fragment newInstance(Context context) {
        f_setting f = new f_setting();
        return f;
    }
    /**
     * Editable text fields, each matching the t_setting column whose name is the same apart from
     * the leading f; they are filled from the stored row and written back, with single quotes
     * stripped, by the save handler.
     */
    EditText fcompany_name,fcompany_address,femail,fspecial_password,fnext_no,fnext_no_return,fnext_no_collection,fdoc_prefix_sales,fdoc_prefix_return,fdoc_prefix_collection,ffolder_path,fcloud_name,fcloud_password,fftp_address,fftp_port,fftp_user,fftp_password,fpserver_address,fpserver_username,fpserver_password,fpdisplay_address,ffooter_remark;
    EditText fdocument_title,fdocument_title_return,fdocument_title_collection;
    /**
     * Path labels for the vice-screen media folders; their text comes from the stored row or from
     * the directory listeners of the two folder dialogs, not from typing.
     */
    TextView fsunmi_t2_vice_screen_image_path,fsunmi_t2_vice_screen_video_path;
    /**
     * Status line inside the camera dialog; pop_camera sets it to "Scanning..." and the preview
     * callback replaces it with the decoded text.
     */
    TextView scanText;
    /**
     * Static QR code text for the vice screen, loaded from and saved to its own t_setting column
     * like the other text fields.
     */
    EditText fset_sunmi_t2_vice_screen_static_qr_code;
    /**
     * GST percentage kept as free text; it is saved as a quoted string and is not checked to be
     * numeric.
     */
    EditText gst_percentage;

    /**
     * Spinners whose stored text value is turned back into a position by SelectSpinnerItemByValue
     * and saved as the selected item's string, so the saved text is always one of the adapter
     * entries.
     */
    Spinner bluetooth_printer_spinner,bluetooth_label_printer_spinner,checkout_invoice_printing_spinner,open_drawer_spinner,paper_cutting_spinner,
            print_quantity_spinner,printer_size_spinner,printing_format_item_spinner,orientation_spinner,device_type_spinner,gst_computation_spinner;
    Spinner select_staff_spinner,customer_validity_check_spinner,allow_partial_payment_spinner,location_tracking_spinner;
    Spinner product_picker_mode_spinner,customer_picker_mode_spinner,operation_mode_spinner,gst_spinner;
    /**
     * Read-only labels showing defaults stored in t_setting; they are filled at load time but the
     * save handler never writes their columns, so they only change through other code that edits
     * the row.
     */
    TextView set_default_device_code,set_default_branch_code,set_default_route_code,set_customer_visibility,set_use_server_inventory,set_allow_negative_balance,set_default_warehouse_code;

    Spinner show_customer_gst_spinner,show_customer_billing_address_spinner,show_customer_delivery_address_spinner,show_gst_summary_spinner,show_product_code_spinner,show_product_barcode_spinner,show_product_name_spinner,show_product_gst_info_spinner;
    Spinner sunmi_vice_screen_spinner,sunmi_feature_spinner;
    Spinner set_sunmi_t2_vice_screen,sunmi_t2_vice_screen_display_style_spinner,sunmi_t2_vice_screen_media_mode_spinner;

    /**
     * fileDialog is rebuilt on every click of the folder button, while the two vice-screen dialogs
     * are built once in onCreateView and keep the folder last browsed.
     */
    FileDialog fileDialog,fileDialog_sunmi,fileDialog_sunmi_image;
    /**
     * Adapter looked up while building the printer list; it stays null on hardware without
     * Bluetooth.
     */
    BluetoothAdapter mBluetoothAdapter;

    /**
     * Handles opened in onCreateView and closed in onDestroyView; the save handler and
     * scan_check_setting depend on them staying open while the view exists.
     */
    SQLiteDatabase posDB,tranDB,archiveDB;
    /**
     * Printer name as stored in t_setting; it is matched by exact name against the paired devices
     * to find its spinner position.
     */
    String selected_printer_name = "";
    /**
     * Position of the stored printer in the paired-device list; its default of 0 selects the "--
     * Select Printer --" placeholder when no paired name matches.
     */
    int selected_printer_name_i;
    String selected_label_printer_name = "";
    int selected_label_printer_name_i;
    /**
     * Client key read from the loaded t_setting row; the value "TRIAL" locks the company name and
     * address to fixed text, both on load and before each update.
     */
    String set_client_key;
    /**
     * Holds the checkout printing choice as text.
     */
    String selected_checkout_printing_status="";

    /**
     * Builds the whole form in one pass: open databases, bind widgets, attach fixed adapters,
     * restore values from t_setting, build the Bluetooth printer list, then wire the camera, save
     * and folder buttons. Adapters must be attached before the row is loaded, because
     * SelectSpinnerItemByValue searches the spinner's adapter and would find nothing to select
     * otherwise.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // openOrCreateDatabase creates an empty file when the database is missing, so the query on
        // t_setting below relies on the table having been created elsewhere beforehand.
        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);
        archiveDB = getActivity().openOrCreateDatabase("pcart_archive_db", Context.MODE_PRIVATE, null);
        // Inflated with no parent, so the layout's root params are not applied from a container.
        View view = inflater.inflate(R.layout.f_setting, null);

        final ImageButton button_choose_folder = view.findViewById(R.id.btn_choose_folder);
        ImageButton button_choose_t2_video_folder = view.findViewById(R.id.btn_choose_t2_video_folder);
        ImageButton button_choose_t2_image_folder = view.findViewById(R.id.btn_choose_t2_image_folder);
        fcompany_name = view.findViewById(R.id.set_company_name);
        fcompany_address = view.findViewById(R.id.set_company_address);
        femail = view.findViewById(R.id.set_email);
        bluetooth_printer_spinner = view.findViewById(R.id.set_printer);
        bluetooth_label_printer_spinner = view.findViewById(R.id.set_label_printer);
        checkout_invoice_printing_spinner = view.findViewById(R.id.set_checkout_invoice_printing);
        paper_cutting_spinner = view.findViewById(R.id.set_paper_cutting);
        open_drawer_spinner = view.findViewById(R.id.set_open_drawer);
        print_quantity_spinner = view.findViewById(R.id.set_print_quantity);
        printer_size_spinner = view.findViewById(R.id.set_printer_size);
        sunmi_vice_screen_spinner = view.findViewById(R.id.set_sunmi_vice_screen);
        sunmi_feature_spinner = view.findViewById(R.id.set_sunmi_feature);
        orientation_spinner = view.findViewById(R.id.set_orientation);
        device_type_spinner = view.findViewById(R.id.set_device_type);
        gst_spinner = view.findViewById(R.id.set_gst);
        gst_computation_spinner = view.findViewById(R.id.set_gst_computation);
        gst_percentage = view.findViewById(R.id.set_gst_percentage);
        select_staff_spinner = view.findViewById(R.id.set_select_staff);
        customer_validity_check_spinner = view.findViewById(R.id.set_customer_validity_check);
        allow_partial_payment_spinner = view.findViewById(R.id.set_allow_partial_payment);
        location_tracking_spinner = view.findViewById(R.id.set_location_tracking);
        product_picker_mode_spinner = view.findViewById(R.id.set_product_picker_mode);
        customer_picker_mode_spinner = view.findViewById(R.id.set_customer_picker_mode);
        printing_format_item_spinner = view.findViewById(R.id.set_printing_format_item);
        show_customer_gst_spinner = view.findViewById(R.id.set_show_customer_gst);
        show_customer_billing_address_spinner = view.findViewById(R.id.set_show_customer_billing_address);
        show_customer_delivery_address_spinner = view.findViewById(R.id.set_show_customer_delivery_address);
        show_gst_summary_spinner = view.findViewById(R.id.set_show_gst_summary);
        show_product_code_spinner = view.findViewById(R.id.set_show_product_code);
        show_product_barcode_spinner = view.findViewById(R.id.set_show_product_barcode);
        show_product_name_spinner = view.findViewById(R.id.set_show_product_name);
        show_product_gst_info_spinner = view.findViewById(R.id.set_show_product_gst_info);
        fcloud_name = view.findViewById(R.id.set_cloud_username);
        fcloud_password = view.findViewById(R.id.set_cloud_password);
        fspecial_password = view.findViewById(R.id.set_special_password);

        fdocument_title = view.findViewById(R.id.set_document_title);
        fdocument_title_return = view.findViewById(R.id.set_return_document_title);
        fdocument_title_collection = view.findViewById(R.id.set_collection_document_title);
        fnext_no = view.findViewById(R.id.set_next_no);
        fnext_no_return = view.findViewById(R.id.set_next_return_no);
        fnext_no_collection = view.findViewById(R.id.set_next_collection_no);
        fdoc_prefix_sales = view.findViewById(R.id.set_sales_doc_prefix);
        fdoc_prefix_return = view.findViewById(R.id.set_return_doc_prefix);
        fdoc_prefix_collection = view.findViewById(R.id.set_collection_doc_prefix);

        ffolder_path = view.findViewById(R.id.set_folder_path);
        fftp_address = view.findViewById(R.id.set_ftp_address);
        fftp_port = view.findViewById(R.id.set_ftp_port);
        fftp_user = view.findViewById(R.id.set_ftp_user);
        fftp_password = view.findViewById(R.id.set_ftp_password);

        fpserver_address = view.findViewById(R.id.set_pserver_address);
        fpserver_username = view.findViewById(R.id.set_pserver_username);
        fpserver_password = view.findViewById(R.id.set_pserver_password);
        fpdisplay_address = view.findViewById(R.id.set_pdisplay_address);
        ffooter_remark = view.findViewById(R.id.set_footer_remark);
        operation_mode_spinner = view.findViewById(R.id.set_operation_mode);
        set_sunmi_t2_vice_screen = view.findViewById(R.id.set_sunmi_t2_vice_screen);
        sunmi_t2_vice_screen_display_style_spinner = view.findViewById(R.id.set_sunmi_t2_vice_screen_display_style);
        sunmi_t2_vice_screen_media_mode_spinner = view.findViewById(R.id.set_sunmi_t2_vice_screen_media_mode);
        fsunmi_t2_vice_screen_image_path = view.findViewById(R.id.set_sunmi_t2_vice_screen_image_path);
        fsunmi_t2_vice_screen_video_path = view.findViewById(R.id.set_sunmi_t2_vice_screen_video_path);
        fset_sunmi_t2_vice_screen_static_qr_code = view.findViewById(R.id.set_sunmi_t2_vice_screen_static_qr_code);

        // Fixed choices for the operation mode; a stored value outside this list leaves the
        // spinner at its first entry, "POS".
        ArrayList<String> operation_mode_list =  new ArrayList<String>();
        operation_mode_list.add("POS");
        operation_mode_list.add("ORDER");
        ArrayAdapter<String> operation_mode_list_Adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, operation_mode_list);
        operation_mode_spinner.setAdapter(operation_mode_list_Adapter);

        // One YES/NO list shared by many adapters; stored values must match these capitals exactly
        // to be restored, e.g. a stored "yes" would leave the spinner showing "YES" only because
        // that is position 0.
        ArrayList<String> status_list =  new ArrayList<String>();
        status_list.add("YES");
        status_list.add("NO");

        ArrayAdapter<String> checkout_printing_list_Adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, status_list);
        checkout_invoice_printing_spinner.setAdapter(checkout_printing_list_Adapter);

        ArrayAdapter<String> paper_cutting_list_Adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, status_list);
        paper_cutting_spinner.setAdapter(paper_cutting_list_Adapter);

        ArrayAdapter<String> open_drawer_list_Adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, status_list);
        open_drawer_spinner.setAdapter(open_drawer_list_Adapter);

        ArrayAdapter<String> gst_list_Adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, status_list);
        gst_spinner.setAdapter(gst_list_Adapter);

        ArrayAdapter<String> show_customer_gst_list_Adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, status_list);
        show_customer_gst_spinner.setAdapter(show_customer_gst_list_Adapter);

        ArrayAdapter<String> show_customer_billing_address_list_Adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, status_list);
        show_customer_billing_address_spinner.setAdapter(show_customer_billing_address_list_Adapter);

        ArrayAdapter<String> show_customer_delivery_address_list_Adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, status_list);
        show_customer_delivery_address_spinner.setAdapter(show_customer_delivery_address_list_Adapter);

        ArrayAdapter<String> show_gst_summary_list_Adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, status_list);
        show_gst_summary_spinner.setAdapter(show_gst_summary_list_Adapter);

        ArrayAdapter<String> show_product_code_list_Adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, status_list);
        show_product_code_spinner.setAdapter(show_product_code_list_Adapter);

        ArrayAdapter<String> show_product_barcode_list_Adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, status_list);
        show_product_barcode_spinner.setAdapter(show_product_barcode_list_Adapter);

        ArrayAdapter<String> show_product_name_list_Adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, status_list);
        show_product_name_spinner.setAdapter(show_product_name_list_Adapter);

        ArrayAdapter<String> show_productgst_info_list_Adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, status_list);
        show_product_gst_info_spinner.setAdapter(show_productgst_info_list_Adapter);

        ArrayAdapter<String> select_staff_list_Adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, status_list);
        select_staff_spinner.setAdapter(select_staff_list_Adapter);

        ArrayAdapter<String> location_tracking_list_Adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, status_list);
        location_tracking_spinner.setAdapter(location_tracking_list_Adapter);

        ArrayAdapter<String> customer_validity_check_list_Adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, status_list);
        customer_validity_check_spinner.setAdapter(customer_validity_check_list_Adapter);

        ArrayAdapter<String> partial_payment_list_Adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, status_list);
        allow_partial_payment_spinner.setAdapter(partial_payment_list_Adapter);

        ArrayAdapter<String> sunmi_vice_screen_list_Adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, status_list);
        sunmi_vice_screen_spinner.setAdapter(sunmi_vice_screen_list_Adapter);

        ArrayAdapter<String> sunmi_feature_list_Adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, status_list);
        sunmi_feature_spinner.setAdapter(sunmi_feature_list_Adapter);

        ArrayAdapter<String> sunmi_t2_vice_screen_list_Adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, status_list);
        set_sunmi_t2_vice_screen.setAdapter(sunmi_t2_vice_screen_list_Adapter);
//---T2 - Adapter---//
            ArrayList<String> display_style_list =  new ArrayList<String>();
            // Display style choices saved verbatim as the text shown, e.g. "SPLIT_SCREEN_MEDIA".
            display_style_list.add("FULL_SCREEN_MEDIA");
            display_style_list.add("SPLIT_SCREEN_MEDIA");
            ArrayAdapter<String> t2_display_style_list_Adapter = new ArrayAdapter<String>
                    (getActivity(), R.layout.spinner_default,display_style_list);
            sunmi_t2_vice_screen_display_style_spinner.setAdapter(t2_display_style_list_Adapter);
            ArrayList<String> media_mode_list =  new ArrayList<String>();
            // Media mode choice between video and image, each matched against its own folder path
            // below.
            media_mode_list.add("VIDEO");
            media_mode_list.add("IMAGE");
            ArrayAdapter<String> t2_media_mode_list_Adapter = new ArrayAdapter<String>
                    (getActivity(), R.layout.spinner_default,media_mode_list);
            sunmi_t2_vice_screen_media_mode_spinner.setAdapter(t2_media_mode_list_Adapter);
        ArrayList<String> orientation_list =  new ArrayList<String>();
        // Orientation choices; position 0 ("PORTRAIT") is what shows when the stored value is
        // missing or unmatched.
        orientation_list.add("PORTRAIT");
        orientation_list.add("LANDSCAPE");
        ArrayAdapter<String> orientation_list_Adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, orientation_list);
        orientation_spinner.setAdapter(orientation_list_Adapter);

        ArrayList<String> device_type_list =  new ArrayList<String>();
        // Device type choices, saved as the literal text selected.
        device_type_list.add("STANDARD");
        device_type_list.add("DORVINIX");
        device_type_list.add("SZICOD");
        ArrayAdapter<String> device_type_list_Adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, device_type_list);
        device_type_spinner.setAdapter(device_type_list_Adapter);

        // Print copies as text "1" to "3"; the column receives the string, not an integer.
        ArrayList<String> no_of_copy_list =  new ArrayList<String>();
        no_of_copy_list.add("1");
        no_of_copy_list.add("2");
        no_of_copy_list.add("3");
        ArrayAdapter<String> print_quantity_list_Adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, no_of_copy_list);
        print_quantity_spinner.setAdapter(print_quantity_list_Adapter);

        // Paper width choices saved as text such as "80MM".
        ArrayList<String> size_list =  new ArrayList<String>();
        size_list.add("58MM");
        size_list.add("80MM");
        ArrayAdapter<String> printer_size_list_Adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, size_list);
        printer_size_spinner.setAdapter(printer_size_list_Adapter);

        ArrayList<String> gst_computation_list =  new ArrayList<String>();
        // GST computation level choices, saved as the literal text selected.
        gst_computation_list.add("HEADER");
        gst_computation_list.add("ITEM");
        ArrayAdapter<String> gst_computation_list_Adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, gst_computation_list);
        gst_computation_spinner.setAdapter(gst_computation_list_Adapter);

        ArrayList<String> product_picker_mode_list =  new ArrayList<String>();
        // The LIST/GRID list is also wrapped by the customer picker adapter below, so both pickers
        // offer the same two choices.
        product_picker_mode_list.add("LIST");
        product_picker_mode_list.add("GRID");
        ArrayAdapter<String> product_picker_mode_list_Adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, product_picker_mode_list);
        product_picker_mode_spinner.setAdapter(product_picker_mode_list_Adapter);

        ArrayAdapter<String> customer_picker_mode_list_Adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, product_picker_mode_list);
        customer_picker_mode_spinner.setAdapter(customer_picker_mode_list_Adapter);
        ArrayList<String> printing_format_item_list =  new ArrayList<String>();
        // Each format is a comma-separated column list stored as one string, e.g.
        // "PRODUCT,QTY,DISC,AMT", so matching on load needs the exact same text.
        printing_format_item_list.add("PRODUCT,QTY,AMT");
        printing_format_item_list.add("PRODUCT,QTY,PRICE,AMT");
        printing_format_item_list.add("PRODUCT,QTY,DISC,AMT");
        printing_format_item_list.add("PRODUCT,DISC,AMT");
        printing_format_item_list.add("PRODUCT,QTY");
        ArrayAdapter<String> printing_format_item_Adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, printing_format_item_list);
        printing_format_item_spinner.setAdapter(printing_format_item_Adapter);


            // These labels are bound here, after the adapters, but before the row is read, so the
            // cursor can fill them below.
            set_default_device_code = view.findViewById(R.id.set_default_device_code);
            set_default_branch_code = view.findViewById(R.id.set_default_branch_code);
            set_default_route_code = view.findViewById(R.id.set_default_route_code);
            set_customer_visibility = view.findViewById(R.id.set_customer_visibility);
            set_use_server_inventory = view.findViewById(R.id.set_use_server_inventory);
            set_allow_negative_balance = view.findViewById(R.id.set_allow_negative_balance);
            set_default_warehouse_code = view.findViewById(R.id.set_default_warehouse_code);

            // Reads every row but only the first is used; the save handler's update also writes to
            // all rows, which keeps them identical.
            String Query = "Select * from t_setting ;";
            Cursor cursor = posDB.rawQuery(Query, null);
            // With no row the form keeps its layout defaults and set_client_key stays null.
            if (cursor != null && cursor.moveToFirst()) {
                set_client_key = cursor.getString(cursor.getColumnIndex("set_client_key"));
                // For the trial key the company fields get fixed text and are disabled so they
                // cannot be edited on this screen.
                if(set_client_key.equals("TRIAL")){
                    fcompany_name.setText("TRIAL VERSION");
                    fcompany_address.setText("www.vendor.example");
                    fcompany_name.setEnabled(false);
                    fcompany_address.setEnabled(false);
                }else{
                    fcompany_name.setText(cursor.getString(cursor.getColumnIndex("set_company_name")));
                    fcompany_address.setText(cursor.getString(cursor.getColumnIndex("set_company_address")));
                }

                // cursor.getString may return null for empty columns; setText then shows an empty
                // field.
                femail.setText(cursor.getString(cursor.getColumnIndex("set_email")));
                fdocument_title.setText(cursor.getString(cursor.getColumnIndex("set_document_title")));
                fdocument_title_return.setText(cursor.getString(cursor.getColumnIndex("set_return_document_title")));
                fdocument_title_collection.setText(cursor.getString(cursor.getColumnIndex("set_collection_document_title")));

                // Running numbers are shown as stored text; the save handler parses them as
                // integers and checks them against the highest header ids.
                fnext_no.setText(cursor.getString(cursor.getColumnIndex("set_next_no")));
                fnext_no_return.setText(cursor.getString(cursor.getColumnIndex("set_next_return_no")));
                fnext_no_collection.setText(cursor.getString(cursor.getColumnIndex("set_next_collection_no")));
                fdoc_prefix_sales.setText(cursor.getString(cursor.getColumnIndex("set_sales_doc_prefix")));
                fdoc_prefix_return.setText(cursor.getString(cursor.getColumnIndex("set_return_doc_prefix")));
                fdoc_prefix_collection.setText(cursor.getString(cursor.getColumnIndex("set_collection_doc_prefix")));
                // A stored value not present in the adapter leaves the spinner at position 0
                // without any message.
                SelectSpinnerItemByValue(operation_mode_spinner, cursor.getString(cursor.getColumnIndex("set_operation_mode")));
                // Printer names are not selected here; they are matched against the paired-device
                // list once it is built below.
                selected_printer_name = cursor.getString(cursor.getColumnIndex("set_printer_name"));
                selected_label_printer_name = cursor.getString(cursor.getColumnIndex("set_label_printer_name"));
                SelectSpinnerItemByValue(checkout_invoice_printing_spinner, cursor.getString(cursor.getColumnIndex("set_auto_print_invoice")));
                SelectSpinnerItemByValue(paper_cutting_spinner, cursor.getString(cursor.getColumnIndex("set_paper_cutting")));
                SelectSpinnerItemByValue(open_drawer_spinner, cursor.getString(cursor.getColumnIndex("set_open_drawer")));
                SelectSpinnerItemByValue(print_quantity_spinner, cursor.getString(cursor.getColumnIndex("set_print_quantity")));
                SelectSpinnerItemByValue(printer_size_spinner, cursor.getString(cursor.getColumnIndex("set_printer_size")));
                SelectSpinnerItemByValue(orientation_spinner, cursor.getString(cursor.getColumnIndex("set_orientation")));

                SelectSpinnerItemByValue(device_type_spinner, cursor.getString(cursor.getColumnIndex("set_device_type")));

                SelectSpinnerItemByValue(gst_spinner, cursor.getString(cursor.getColumnIndex("set_gst")));
                SelectSpinnerItemByValue(gst_computation_spinner, cursor.getString(cursor.getColumnIndex("set_gst_computation")));

                // The percentage is set as raw text, so a stored value like "6.00" shows
                // unchanged.
                gst_percentage.setText(cursor.getString(cursor.getColumnIndex("set_gst_percentage")));

                SelectSpinnerItemByValue(show_customer_gst_spinner, cursor.getString(cursor.getColumnIndex("set_show_customer_gst")));
                SelectSpinnerItemByValue(show_customer_billing_address_spinner, cursor.getString(cursor.getColumnIndex("set_show_customer_billing_address")));
                SelectSpinnerItemByValue(show_customer_delivery_address_spinner, cursor.getString(cursor.getColumnIndex("set_show_customer_delivery_address")));
                SelectSpinnerItemByValue(show_gst_summary_spinner, cursor.getString(cursor.getColumnIndex("set_show_gst_summary")));
                SelectSpinnerItemByValue(show_product_code_spinner, cursor.getString(cursor.getColumnIndex("set_show_product_code")));
                SelectSpinnerItemByValue(show_product_barcode_spinner, cursor.getString(cursor.getColumnIndex("set_show_product_barcode")));
                SelectSpinnerItemByValue(show_product_name_spinner, cursor.getString(cursor.getColumnIndex("set_show_product_name")));
                SelectSpinnerItemByValue(show_product_gst_info_spinner, cursor.getString(cursor.getColumnIndex("set_show_product_gst_info")));
                SelectSpinnerItemByValue(select_staff_spinner, cursor.getString(cursor.getColumnIndex("set_select_staff")));
                SelectSpinnerItemByValue(customer_validity_check_spinner, cursor.getString(cursor.getColumnIndex("set_customer_validity_check")));
                SelectSpinnerItemByValue(allow_partial_payment_spinner, cursor.getString(cursor.getColumnIndex("set_allow_partial_payment")));
                SelectSpinnerItemByValue(location_tracking_spinner, cursor.getString(cursor.getColumnIndex("set_location_tracking")));
                SelectSpinnerItemByValue(product_picker_mode_spinner, cursor.getString(cursor.getColumnIndex("set_product_picker_mode")));
                SelectSpinnerItemByValue(customer_picker_mode_spinner, cursor.getString(cursor.getColumnIndex("set_customer_picker_mode")));

                SelectSpinnerItemByValue(printing_format_item_spinner, cursor.getString(cursor.getColumnIndex("set_printing_format_item")));

                SelectSpinnerItemByValue(sunmi_vice_screen_spinner, cursor.getString(cursor.getColumnIndex("set_sunmi_vice_screen")));
                SelectSpinnerItemByValue(sunmi_feature_spinner, cursor.getString(cursor.getColumnIndex("set_sunmi_feature")));

                SelectSpinnerItemByValue(set_sunmi_t2_vice_screen, cursor.getString(cursor.getColumnIndex("set_sunmi_t2_vice_screen")));
                SelectSpinnerItemByValue(sunmi_t2_vice_screen_display_style_spinner, cursor.getString(cursor.getColumnIndex("set_sunmi_t2_vice_screen_display_style")));
                SelectSpinnerItemByValue(sunmi_t2_vice_screen_media_mode_spinner, cursor.getString(cursor.getColumnIndex("set_sunmi_t2_vice_screen_media_mode")));
                // The two media paths are plain text labels set from the row; the folder dialogs
                // overwrite them when the user picks a folder.
                fsunmi_t2_vice_screen_image_path.setText(cursor.getString(cursor.getColumnIndex("set_sunmi_t2_vice_screen_image_path")));
                fsunmi_t2_vice_screen_video_path.setText(cursor.getString(cursor.getColumnIndex("set_sunmi_t2_vice_screen_video_path")));
                fset_sunmi_t2_vice_screen_static_qr_code.setText(cursor.getString(cursor.getColumnIndex("set_sunmi_t2_vice_screen_static_qr_code")));

                // Cloud, FTP and print-server credentials are loaded into plain EditTexts from the
                // same row.
                fcloud_name.setText(cursor.getString(cursor.getColumnIndex("set_cloud_username")));
                fcloud_password.setText(cursor.getString(cursor.getColumnIndex("set_cloud_password")));
                fspecial_password.setText(cursor.getString(cursor.getColumnIndex("set_special_password")));
                ffolder_path.setText(cursor.getString(cursor.getColumnIndex("set_folder_path")));
                fftp_address.setText(cursor.getString(cursor.getColumnIndex("set_ftp_address")));
                fftp_port.setText(cursor.getString(cursor.getColumnIndex("set_ftp_port")));
                fftp_user.setText(cursor.getString(cursor.getColumnIndex("set_ftp_user")));
                fftp_password.setText(cursor.getString(cursor.getColumnIndex("set_ftp_password")));
                fpserver_address.setText(cursor.getString(cursor.getColumnIndex("set_pserver_address")));
                fpserver_username.setText(cursor.getString(cursor.getColumnIndex("set_pserver_username")));
                fpserver_password.setText(cursor.getString(cursor.getColumnIndex("set_pserver_password")));
                fpdisplay_address.setText(cursor.getString(cursor.getColumnIndex("set_pdisplay_address")));
                ffooter_remark.setText(cursor.getString(cursor.getColumnIndex("set_footer_remark")));

                // Defaults shown read-only; see the labels' field comment for why they never
                // change here.
                set_default_device_code.setText(cursor.getString(cursor.getColumnIndex("set_default_device_code")));
                set_default_branch_code.setText(cursor.getString(cursor.getColumnIndex("set_default_branch_code")));
                set_default_route_code.setText(cursor.getString(cursor.getColumnIndex("set_default_route_code")));
                set_customer_visibility.setText(cursor.getString(cursor.getColumnIndex("set_customer_visibility")));
                set_use_server_inventory.setText(cursor.getString(cursor.getColumnIndex("set_use_server_inventory")));
                set_allow_negative_balance.setText(cursor.getString(cursor.getColumnIndex("set_allow_negative_balance")));
                set_default_warehouse_code.setText(cursor.getString(cursor.getColumnIndex("set_default_warehouse_code")));

            }
            // Closed whether or not a row was found, after all values have been copied into
            // widgets.
            cursor.close();

        // Index 0 is the placeholder, so paired devices start at index 1 and
        // selected_printer_name_i lines up with adapter positions.
        final ArrayList<String> bluetooth_printer_list =  new ArrayList<String>();
        bluetooth_printer_list.add("-- Select Printer --");
        try{
                // getDefaultAdapter returns null on hardware without Bluetooth; the log line is
                // then written and the isEnabled call that follows throws, which the catch below
                // absorbs, leaving only the placeholder entry.
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if(mBluetoothAdapter==null){
                    Log.d("BT", "No Adapter");
                }
                // Asks the system to turn Bluetooth on, but the list is still built from
                // getBondedDevices right away without waiting for the user's answer.
                if(!mBluetoothAdapter.isEnabled()){
                    Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBluetooth, 0);
                    Log.d("BT", "Bluetooth Not Enabled");
                }

                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                if(pairedDevices.size() > 0)
                {
                    // Counter starts at 1 to skip the placeholder, e.g. placeholder at 0, first
                    // paired name at 1, second at 2.
                    int i=1;
                    for(BluetoothDevice device : pairedDevices)
                    {
                        // Nameless devices are skipped before both the add and the increment, so i
                        // keeps matching the list position, e.g. A at 1, unnamed skipped, B at 2.
                        if (device.getName() == null) continue;
                        bluetooth_printer_list.add(device.getName());
                        // Exact, case-sensitive match; if two paired devices share the stored
                        // name, the later one's index wins.
                        if(device.getName().equals(selected_printer_name)){
                            selected_printer_name_i=i;
                        }
                        // The same device can match both the receipt and the label printer, giving
                        // both spinners the same index.
                        if(device.getName().equals(selected_label_printer_name)){
                            selected_label_printer_name_i=i;
                        }
                        i++;
                    }
                }

                // Logged whenever no exception occurred, even when no devices were paired.
                Log.d("BT", "Device Found");
        }catch(NullPointerException e){
            e.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Both spinners wrap the same list, so receipt and label printer choices are always
        // identical.
        ArrayAdapter<String> bluetooth_printer_spinner_adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, bluetooth_printer_list);
        bluetooth_printer_spinner.setAdapter(bluetooth_printer_spinner_adapter);
        // Index stays 0 (placeholder) when the stored name was not found, e.g. because the printer
        // was unpaired.
        bluetooth_printer_spinner.setSelection(selected_printer_name_i);

        ArrayAdapter<String> bluetooth_label_printer_spinner_adapter = new ArrayAdapter<String>
                (getActivity(), R.layout.spinner_default, bluetooth_printer_list);
        bluetooth_label_printer_spinner.setAdapter(bluetooth_label_printer_spinner_adapter);
        bluetooth_label_printer_spinner.setSelection(selected_label_printer_name_i);

        ImageButton btn_camera = view.findViewById(R.id.btn_qr_scanner);
        // Opens the QR scanning dialog; a successful scan fills and stores the print-server
        // fields.
        btn_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pop_camera();
            }
        });

        ImageButton btn_save_setting = view.findViewById(R.id.btn_save_setting);
        // Validates the three running numbers against existing headers, then saves every form
        // field to t_setting. All three checks run before any write, so a failed check saves
        // nothing.
        btn_save_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean error_found = false;
                String error_message ="";


                // max() returns one row even for an empty table, so moveToFirst succeeds; the
                // starting value 0 is kept only when no row can be read.
                int max_id = 0;
                String Query_sales_max = "select max(ivh_id) as max_id  from t_invoice_header ";
                Cursor cursor_max = tranDB.rawQuery(Query_sales_max, null);

                if (cursor_max != null) {
                    if (cursor_max.moveToFirst()) {
                        max_id = cursor_max.getInt(cursor_max.getColumnIndex("max_id"));
                    }
                }
                // The archive database is checked too, so moving headers to the archive cannot
                // lower the highest id seen.
                int max2_id = 0;
                Query_sales_max = "select max(ivh_id) as max_id  from t_invoice_header ";
                Cursor cursor_max2 = archiveDB.rawQuery(Query_sales_max, null);

                if (cursor_max2 != null) {
                    if (cursor_max2.moveToFirst()) {
                        max2_id = cursor_max2.getInt(cursor_max2.getColumnIndex("max_id"));
                    }
                }

                // Keeps the larger of the two maxima, e.g. transaction 80 and archive 120 give
                // 120.
                if (max2_id > max_id) {
                    max_id = max2_id;
                }

                // Integer.valueOf throws NumberFormatException when the field is empty or not a
                // whole number.
                int user_next_id = Integer.valueOf(fnext_no.getText().toString());
                // The new number must be strictly greater, e.g. with max 120 the value 120 fails
                // and 121 passes.
                if (user_next_id <= max_id) {
                    error_found = true;
                    // Later failing checks overwrite this message, so only the last failing
                    // document type is shown.
                    error_message = "Your next Sales Running No. must be greater than " + String.valueOf(max_id);
                }

                // Same two-database check for return headers, using rth_id.
                int return_max_id = 0;
                String Query_return_max = "select max(rth_id) as max_id  from t_return_header ";
                Cursor cursor_return_max = tranDB.rawQuery(Query_return_max, null);

                if (cursor_return_max != null) {
                    if (cursor_return_max.moveToFirst()) {
                        return_max_id = cursor_return_max.getInt(cursor_return_max.getColumnIndex("max_id"));
                    }
                }
                cursor_return_max.close();
                int return_max2_id = 0;
                Query_return_max = "select max(rth_id) as max_id  from t_return_header ";
                Cursor cursor_return_max2 = archiveDB.rawQuery(Query_return_max, null);

                if (cursor_return_max2 != null) {
                    if (cursor_return_max2.moveToFirst()) {
                        return_max2_id = cursor_return_max2.getInt(cursor_return_max2.getColumnIndex("max_id"));
                    }
                }
                cursor_return_max2.close();

                // Keeps the larger of the transaction and archive maxima for returns.
                if (return_max2_id > return_max_id) {
                    return_max_id = return_max2_id;
                }

                // Same strict greater-than rule as for sales, e.g. max 15 needs at least 16.
                int return_user_next_id = Integer.valueOf(fnext_no_return.getText().toString());
                if (return_user_next_id <= return_max_id) {
                    error_found = true;
                    error_message = "Your Sales Return next Running No. must be greater than " + String.valueOf(return_max_id);
                }

                // Same two-database check for collection headers, using coh_id.
                int collection_max_id = 0;
                String Query_collection_max = "select max(coh_id) as max_id  from t_collection_header ";
                Cursor cursor_collection_max = tranDB.rawQuery(Query_collection_max, null);

                if (cursor_collection_max != null) {
                    if (cursor_collection_max.moveToFirst()) {
                        collection_max_id = cursor_collection_max.getInt(cursor_collection_max.getColumnIndex("max_id"));
                    }
                }
                cursor_collection_max.close();

                int collection_max2_id = 0;
                Query_collection_max = "select max(coh_id) as max_id  from t_collection_header ";
                Cursor cursor_collection_max2 = archiveDB.rawQuery(Query_collection_max, null);

                if (cursor_collection_max2 != null) {
                    if (cursor_collection_max2.moveToFirst()) {
                        collection_max2_id = cursor_collection_max2.getInt(cursor_collection_max2.getColumnIndex("max_id"));
                    }
                }
                cursor_collection_max2.close();
                if (collection_max2_id > collection_max_id) {
                    collection_max_id = collection_max2_id;
                }

                // Same strict rule for collection numbers; if all three fail, only this collection
                // message appears.
                int collection_user_next_id = Integer.valueOf(fnext_no_collection.getText().toString());
                if (collection_user_next_id <= collection_max_id) {
                    error_found = true;
                    error_message = "Your Collection Document next Running No. must be greater than " + String.valueOf(collection_max_id);
                }

                // On error nothing is written and the form keeps the user's input for correction.
                if(error_found){
                    Toast toast = Toast.makeText(getActivity(),error_message, Toast.LENGTH_SHORT);toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0,10);toast.show();
                }else {

                    // Counts rows to choose between inserting the first row and updating the
                    // existing ones.
                    String Query = "Select * from t_setting ; ";

                    Cursor cursor = posDB.rawQuery(Query, null);

                    // No row yet: insert one holding every form value; text fields have single
                    // quotes removed before being placed inside the quoted SQL literals.
                    if (cursor.getCount() <= 0) {
                        cursor.close();
                        //---Save Setting---//
                        // Printer names come from paired devices and may contain quotes, so they are bound as parameters
                        posDB.execSQL("INSERT INTO t_setting ( set_company_name,  set_company_address,  set_email,  set_operation_mode," +
                                " set_printer_name,  set_label_printer_name,  " +
                                "set_auto_print_invoice,   " +
                                " set_paper_cutting,   " +
                                " set_open_drawer,   " +
                                " set_print_quantity,   " +
                                " set_printer_size,   " +
                                " set_orientation,   " +
                                " set_device_type,   " +
                                " set_gst,   " +
                                " set_gst_computation,   " +
                                " set_gst_percentage,   " +
                                " set_special_password,   " +
                                " set_document_title,   set_return_document_title,   set_collection_document_title,   " +
                                "   set_next_no,   set_next_return_no,   set_next_collection_no,   " +
                                " set_sales_doc_prefix,   set_return_doc_prefix,   set_collection_doc_prefix,   " +

                                " set_folder_path,   " +
                                " set_show_customer_gst,   " +
                                " set_show_customer_billing_address,   " +
                                " set_show_customer_delivery_address,   " +
                                " set_show_gst_summary,   " +
                                " set_show_product_code,   " +
                                " set_show_product_barcode,   " +
                                " set_show_product_name,   " +
                                " set_show_product_gst_info,   " +

                                " set_footer_remark,   " +
                                " set_ftp_address,   " +
                                " set_ftp_port,   " +
                                " set_ftp_user,   " +
                                " set_ftp_password,   " +
                                " set_pserver_address,   " +
                                " set_pserver_username,   " +
                                " set_pserver_password,   " +
                                " set_pdisplay_address,   " +
                                " set_sunmi_vice_screen,   " +
                                " set_sunmi_feature,   " +
                                " set_select_staff,   " +
                                " set_customer_validity_check,   " +
                                " set_allow_partial_payment,   " +
                                " set_location_tracking,   " +
                                " set_product_picker_mode,   " +
                                " set_customer_picker_mode,   " +
                                " set_printing_format_item,   " +
                                " set_sunmi_t2_vice_screen,   " +
                                " set_sunmi_t2_vice_screen_display_style,   " +
                                " set_sunmi_t2_vice_screen_media_mode,   " +
                                " set_sunmi_t2_vice_screen_image_path,   " +
                                " set_sunmi_t2_vice_screen_video_path,   " +
                                " set_sunmi_t2_vice_screen_static_qr_code,   " +

                                " set_cloud_username,   " +
                                " set_cloud_password   " +
                                ") " +
                                " VALUES " +
                                " ('" + fcompany_name.getText().toString().replaceAll("'", "") + "', '" + fcompany_address.getText().toString().replaceAll("'", "") + "', '" + femail.getText().toString().replaceAll("'", "") + "', '" + operation_mode_spinner.getSelectedItem().toString() + "' , " +
                                "? , ? , " +
                                "'" + checkout_invoice_printing_spinner.getSelectedItem().toString() + "',   " +
                                "'" + paper_cutting_spinner.getSelectedItem().toString() + "',   " +
                                "'" + open_drawer_spinner.getSelectedItem().toString() + "',   " +
                                "'" + print_quantity_spinner.getSelectedItem().toString() + "',   " +
                                "'" + printer_size_spinner.getSelectedItem().toString() + "',   " +
                                "'" + orientation_spinner.getSelectedItem().toString() + "',   " +
                                "'" + device_type_spinner.getSelectedItem().toString() + "',   " +
                                "'" + gst_spinner.getSelectedItem().toString() + "',   " +
                                "'" + gst_computation_spinner.getSelectedItem().toString() + "',   " +
                                "'" + gst_percentage.getText().toString().replaceAll("'", "") + "', " +
                                "'" + fspecial_password.getText().toString().replaceAll("'", "") + "', " +
                                "'" + fdocument_title.getText().toString().replaceAll("'", "") + "', '" + fdocument_title_return.getText().toString().replaceAll("'", "") + "', '" + fdocument_title_collection.getText().toString().replaceAll("'", "") + "', " +
                                "'" + fnext_no.getText().toString().replaceAll("'", "") + "', '" + fnext_no_return.getText().toString().replaceAll("'", "") + "', '" + fnext_no_collection.getText().toString().replaceAll("'", "") + "', " +
                                "'" + fdoc_prefix_sales.getText().toString().replaceAll("'", "") + "', '" + fdoc_prefix_return.getText().toString().replaceAll("'", "") + "', '" + fdoc_prefix_collection.getText().toString().replaceAll("'", "") + "', " +

                                "'" + ffolder_path.getText().toString().replaceAll("'", "") + "', " +
                                "'" + show_customer_gst_spinner.getSelectedItem().toString() + "',   " +
                                "'" + show_customer_billing_address_spinner.getSelectedItem().toString() + "',   " +
                                "'" + show_customer_delivery_address_spinner.getSelectedItem().toString() + "',   " +
                                "'" + show_gst_summary_spinner.getSelectedItem().toString() + "',   " +
                                "'" + show_product_code_spinner.getSelectedItem().toString() + "',   " +
                                "'" + show_product_barcode_spinner.getSelectedItem().toString() + "',   " +
                                "'" + show_product_name_spinner.getSelectedItem().toString() + "',   " +
                                "'" + show_product_gst_info_spinner.getSelectedItem().toString() + "',   " +

                                "'" + ffooter_remark.getText().toString().replaceAll("'", "") + "', " +
                                "'" + fftp_address.getText().toString().replaceAll("'", "") + "', '" + fftp_port.getText().toString().replaceAll("'", "") + "', '" + fftp_user.getText().toString().replaceAll("'", "") + "', '" + fftp_password.getText().toString().replaceAll("'", "") + "', " +
                                "'" + fpserver_address.getText().toString().replaceAll("'", "") + "', '" + fpserver_username.getText().toString().replaceAll("'", "") + "', '" + fpserver_password.getText().toString().replaceAll("'", "") + "', '" + fpdisplay_address.getText().toString().replaceAll("'", "") + "', " +
                                "'" + sunmi_vice_screen_spinner.getSelectedItem().toString() + "',   " +
                                "'" + sunmi_feature_spinner.getSelectedItem().toString() + "',   " +
                                "'" + select_staff_spinner.getSelectedItem().toString() + "',   " +
                                "'" + customer_validity_check_spinner.getSelectedItem().toString() + "',   " +
                                "'" + allow_partial_payment_spinner.getSelectedItem().toString() + "',   " +
                                "'" + location_tracking_spinner.getSelectedItem().toString() + "',   " +
                                "'" + product_picker_mode_spinner.getSelectedItem().toString() + "',   " +
                                "'" + customer_picker_mode_spinner.getSelectedItem().toString() + "',   " +
                                "'" + printing_format_item_spinner.getSelectedItem().toString() + "',   " +
                                "'" + set_sunmi_t2_vice_screen.getSelectedItem().toString() + "',   " +
                                "'" + sunmi_t2_vice_screen_display_style_spinner.getSelectedItem().toString() + "',   " +
                                "'" + sunmi_t2_vice_screen_media_mode_spinner.getSelectedItem().toString() + "',   " +
                                "'" + fsunmi_t2_vice_screen_image_path.getText().toString().replaceAll("'", "") + "', '" + fsunmi_t2_vice_screen_video_path.getText().toString().replaceAll("'", "") + "', '" + fset_sunmi_t2_vice_screen_static_qr_code.getText().toString().replaceAll("'", "") + "', " +

                                "'" + fcloud_name.getText().toString().replaceAll("'", "") + "', '" + fcloud_password.getText().toString().replaceAll("'", "") + "' );",
                                new Object[]{bluetooth_printer_spinner.getSelectedItem().toString(), bluetooth_label_printer_spinner.getSelectedItem().toString()});
                    } else {
                        //---Edit Setting---//
                        if(set_client_key.equals("TRIAL")){
                            // For the trial key the fixed texts are put back into the fields
                            // before they are read below, so the stored company name and address
                            // remain the trial values.
                            fcompany_name.setText("TRIAL VERSION");
                            fcompany_address.setText("www.vendor.example");
                        }
                        // The update has no WHERE clause, so it rewrites every row of t_setting;
                        // columns not listed here, such as the default codes, keep their stored
                        // values.
                        posDB.execSQL("update  t_setting set " +
                                "set_company_name = '" + fcompany_name.getText().toString().replaceAll("'", "") + "' ," +
                                " set_company_address = '" + fcompany_address.getText().toString().replaceAll("'", "") + "' ," +
                                " set_email = '" + femail.getText().toString().replaceAll("'", "") + "' ," +
                                " set_operation_mode = '" + operation_mode_spinner.getSelectedItem().toString() + "' ," +
                                " set_printer_name = ? ," +
                                " set_label_printer_name = ? ," +
                                " set_auto_print_invoice = '" + checkout_invoice_printing_spinner.getSelectedItem().toString() + "' ," +
                                " set_paper_cutting = '" + paper_cutting_spinner.getSelectedItem().toString() + "' ," +
                                " set_open_drawer = '" + open_drawer_spinner.getSelectedItem().toString() + "' ," +
                                " set_orientation = '" + orientation_spinner.getSelectedItem().toString() + "' ," +
                                " set_device_type = '" + device_type_spinner.getSelectedItem().toString() + "' ," +
                                " set_gst = '" + gst_spinner.getSelectedItem().toString() + "' ," +
                                " set_gst_computation = '" + gst_computation_spinner.getSelectedItem().toString() + "' ," +
                                " set_gst_percentage = '" + gst_percentage.getText().toString().replaceAll("'", "") + "' " +
                                " , set_special_password = '" + fspecial_password.getText().toString().replaceAll("'", "") + "' " +
                                " , set_print_quantity = '" + print_quantity_spinner.getSelectedItem().toString() + "' ," +
                                " set_printer_size = '" + printer_size_spinner.getSelectedItem().toString() + "' ," +
                                " set_document_title = '" + fdocument_title.getText().toString().replaceAll("'", "") + "' " +
                                " , set_return_document_title = '" + fdocument_title_return.getText().toString().replaceAll("'", "") + "' " +
                                " , set_collection_document_title = '" + fdocument_title_collection.getText().toString().replaceAll("'", "") + "' " +
                                " , set_next_no = '" + fnext_no.getText().toString().replaceAll("'", "") + "' " +
                                " , set_next_return_no = '" + fnext_no_return.getText().toString().replaceAll("'", "") + "' " +
                                " , set_next_collection_no = '" + fnext_no_collection.getText().toString().replaceAll("'", "") + "' " +
                                " , set_sales_doc_prefix = '" + fdoc_prefix_sales.getText().toString().replaceAll("'", "") + "' " +
                                " , set_return_doc_prefix = '" + fdoc_prefix_return.getText().toString().replaceAll("'", "") + "' " +
                                " , set_collection_doc_prefix = '" + fdoc_prefix_collection.getText().toString().replaceAll("'", "") + "' " +

                                " , set_folder_path = '" + ffolder_path.getText().toString().replaceAll("'", "") + "' " +
                                " , set_show_customer_gst = '" + show_customer_gst_spinner.getSelectedItem().toString() + "' ," +
                                " set_show_customer_billing_address = '" + show_customer_billing_address_spinner.getSelectedItem().toString() + "' ," +
                                " set_show_customer_delivery_address = '" + show_customer_delivery_address_spinner.getSelectedItem().toString() + "' ," +
                                " set_show_gst_summary = '" + show_gst_summary_spinner.getSelectedItem().toString() + "' ," +
                                " set_show_product_code = '" + show_product_code_spinner.getSelectedItem().toString() + "' ," +
                                " set_show_product_barcode = '" + show_product_barcode_spinner.getSelectedItem().toString() + "' ," +
                                " set_show_product_name = '" + show_product_name_spinner.getSelectedItem().toString() + "' ," +
                                " set_show_product_gst_info = '" + show_product_gst_info_spinner.getSelectedItem().toString() + "' ," +

                                " set_footer_remark = '" + ffooter_remark.getText().toString().replaceAll("'", "") + "' " +
                                " , set_ftp_address = '" + fftp_address.getText().toString().replaceAll("'", "") + "' " +
                                " , set_ftp_port = '" + fftp_port.getText().toString().replaceAll("'", "") + "' " +
                                " , set_ftp_user = '" + fftp_user.getText().toString().replaceAll("'", "") + "' " +
                                " , set_ftp_password = '" + fftp_password.getText().toString().replaceAll("'", "") + "' " +
                                " , set_pserver_address = '" + fpserver_address.getText().toString().replaceAll("'", "") + "' " +
                                " , set_pserver_username = '" + fpserver_username.getText().toString().replaceAll("'", "") + "' " +
                                " , set_pserver_password = '" + fpserver_password.getText().toString().replaceAll("'", "") + "' " +
                                " , set_pdisplay_address = '" + fpdisplay_address.getText().toString().replaceAll("'", "") + "' " +
                                " , set_sunmi_vice_screen = '" + sunmi_vice_screen_spinner.getSelectedItem().toString() + "' " +
                                " , set_sunmi_feature = '" + sunmi_feature_spinner.getSelectedItem().toString() + "' " +
                                " , set_select_staff = '" + select_staff_spinner.getSelectedItem().toString() + "' ," +
                                " set_customer_validity_check = '" + customer_validity_check_spinner.getSelectedItem().toString() + "' ," +
                                " set_allow_partial_payment = '" + allow_partial_payment_spinner.getSelectedItem().toString() + "' ," +
                                " set_location_tracking = '" + location_tracking_spinner.getSelectedItem().toString() + "' ," +
                                " set_product_picker_mode = '" + product_picker_mode_spinner.getSelectedItem().toString() + "' ," +
                                " set_customer_picker_mode = '" + customer_picker_mode_spinner.getSelectedItem().toString() + "' ," +
                                " set_printing_format_item = '" + printing_format_item_spinner.getSelectedItem().toString() + "' ," +
                                " set_sunmi_t2_vice_screen = '" + set_sunmi_t2_vice_screen.getSelectedItem().toString() + "' ," +
                                " set_sunmi_t2_vice_screen_display_style = '" + sunmi_t2_vice_screen_display_style_spinner.getSelectedItem().toString() + "' " +
                                " , set_sunmi_t2_vice_screen_media_mode = '" + sunmi_t2_vice_screen_media_mode_spinner.getSelectedItem().toString() + "' " +
                                " , set_sunmi_t2_vice_screen_image_path = '" + fsunmi_t2_vice_screen_image_path.getText().toString().replaceAll("'", "") + "' " +
                                " , set_sunmi_t2_vice_screen_video_path = '" + fsunmi_t2_vice_screen_video_path.getText().toString().replaceAll("'", "") + "' " +
                                " , set_sunmi_t2_vice_screen_static_qr_code = '" + fset_sunmi_t2_vice_screen_static_qr_code.getText().toString().replaceAll("'", "") + "' " +

                                " , set_cloud_username = '" + fcloud_name.getText().toString().replaceAll("'", "") + "' " +
                                " , set_cloud_password = '" + fcloud_password.getText().toString().replaceAll("'", "") + "'   " +


                                ";",
                                new Object[]{bluetooth_printer_spinner.getSelectedItem().toString(), bluetooth_label_printer_spinner.getSelectedItem().toString()});
                    }

                    // Shown after either the insert or the update has run.
                    Toast toast = Toast.makeText(getActivity(), "Setting Saved", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 10);
                    toast.show();
                }
            }
        });

        // An empty folder path falls back to the external storage root, both for display and as
        // the browser's starting point.
        if(ffolder_path.getText().toString().isEmpty()){
            ffolder_path.setText(String.valueOf(Environment.getExternalStorageDirectory()));
        }
        // Same empty-string fallback as above; the first check already handles this case.
        if(ffolder_path.getText().toString().equals("")){
            ffolder_path.setText(String.valueOf(Environment.getExternalStorageDirectory()));
        }
        // Builds a new FileDialog on each click so browsing starts at the path currently typed in
        // the field.
        button_choose_folder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quotes are stripped the same way as on save, so the browser opens the same path
                // that would be stored.
                File mPath = new File(ffolder_path.getText().toString().replaceAll("'",""));
                // With the directory option set after construction, the "/" suffix filter only
                // shapes the first listing; no file name ends in "/", so only directories appear
                // there.
                fileDialog = new FileDialog(getActivity(), mPath, "/");
                fileDialog.setSelectDirectoryOption(true);
                fileDialog.addDirectoryListener(new FileDialog.DirectorySelectedListener() {
                    @Override
                    public void directorySelected(File directory) {
                        // The chosen folder is only shown in the field; it is stored in t_setting
                        // only when the user saves.
                        ffolder_path.setText(directory.toString());
                    }
                });
                fileDialog.showDialog();
            }
        });

        File mPath_sunmi;
        {
            if (fsunmi_t2_vice_screen_video_path.getText().toString().equals("")) {
                mPath_sunmi = new File("/");
            } else {
                mPath_sunmi = new File(fsunmi_t2_vice_screen_video_path.getText().toString().replaceAll("'", ""));
            }
        }
        // Both vice-screen dialogs start browsing at the file system root.
        mPath_sunmi = new File("/");
        // Built once, so reopening it starts in the last folder browsed, because navigation
        // updates the dialog's currentPath.
        fileDialog_sunmi = new FileDialog(getActivity(), mPath_sunmi, "/");
        fileDialog_sunmi.setSelectDirectoryOption(true);
        fileDialog_sunmi.addDirectoryListener(new FileDialog.DirectorySelectedListener() {
            @Override
            public void directorySelected(File directory) {
                // Writes only the label; the path is stored in t_setting when the settings are
                // saved.
                fsunmi_t2_vice_screen_video_path.setText(directory.toString());
            }
        });

        button_choose_t2_video_folder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses the same dialog object, so its listing reflects the last folder visited.
                fileDialog_sunmi.showDialog();
            }
        });

        // A second dialog with the same root start, reporting into the image path label instead.
        fileDialog_sunmi_image = new FileDialog(getActivity(), mPath_sunmi, "/");
        fileDialog_sunmi_image.setSelectDirectoryOption(true);
        fileDialog_sunmi_image.addDirectoryListener(new FileDialog.DirectorySelectedListener() {
            @Override
            public void directorySelected(File directory) {
                fsunmi_t2_vice_screen_image_path.setText(directory.toString());
            }
        });

        // Opens the image folder browser built above.
        button_choose_t2_image_folder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileDialog_sunmi_image.showDialog();
            }
        });



        // The returned view holds all bound widgets; fields stay pointing at it until the view is
        // destroyed.
        return view;

    }

    /**
     * Closes all three databases and the camera when the view goes away; onCreateView reopens the
     * databases when the view is recreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        posDB.close();
        tranDB.close();
        archiveDB.close();
        // Releases the camera if a scan was still open, since the dialog could outlive the view.
        releaseCamera();
    }

    /**
     * Selects the first adapter item equal to value and returns; if none matches, including when
     * value is null, the selection stays unchanged. Example: for ["POS","ORDER"] and value
     * "ORDER", position 1 is selected. The cast assumes the spinner already has an ArrayAdapter of
     * strings.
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
     * Camera state shared by pop_camera, the preview and autofocus callbacks, CustomListener and
     * releaseCamera; mCamera is null whenever no camera is held.
     */
    Camera mCamera;
    CameraPreview mPreview;
    /**
     * Created in pop_camera on the calling thread; the autofocus callback posts through it.
     */
    Handler autoFocusHandler;

    /**
     * The scanning dialog; the preview callback dismisses it after a successful decode.
     */
    AlertDialog camera_dialog;

    /**
     * ZBar scanner created for each camera session in pop_camera and used by the preview callback.
     */
    ImageScanner scanner;

    /**
     * True while frames are being decoded; doAutoFocus checks it so the autofocus loop stops once
     * scanning ends.
     */
    boolean previewing = false;
    /**
     * Opens the camera and shows a full-screen scanning dialog; the camera is opened before the
     * dialog is built, so a failed open returns with a toast and no dialog. Decoding then happens
     * frame by frame in previewCb until a symbol is found or the close button is pressed.
     */
    public void pop_camera() {


        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View popCameraView = inflater.inflate(R.layout.pop_camera, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(popCameraView);

        TextView input_title = popCameraView.findViewById(R.id.textView_title1);
        input_title.setText("Scan QR");

        // A new handler each session so autofocus posts run on this thread.
        autoFocusHandler = new Handler();
        mCamera = getCameraInstance();
        // No camera means no dialog and no scanner are created.
        if (mCamera == null) {
            Toast.makeText(getContext(), "Camera not available", Toast.LENGTH_SHORT).show();
            return;
        }

        scanner = new ImageScanner();
        // Density 3 on both axes makes ZBar scan every third line and column of each frame.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        // The preview view receives both callbacks and is placed in the dialog's frame layout.
        mPreview = new CameraPreview(getContext(), mCamera, previewCb, autoFocusCB);
        FrameLayout preview = (FrameLayout)popCameraView.findViewById(R.id.cameraPreview);
        preview.addView(mPreview);

        scanText = (TextView)popCameraView.findViewById(R.id.scanText);

        scanText.setText("Scanning...");

        // The callback is attached and preview started before the dialog is shown, so scanning
        // starts right away.
        mCamera.setPreviewCallback(previewCb);
        mCamera.startPreview();
        previewing = true;
        // Starts the focus loop: autoFocusCB reposts doAutoFocus after 1000 ms, and doAutoFocus
        // calls autoFocus again while previewing is true.
        mCamera.autoFocus(autoFocusCB);

        // Not cancelable, so the back key cannot close it; the close button or a successful scan
        // are the ways out, and both release the camera.
        alertDialogBuilder.setCancelable(false);

        camera_dialog = alertDialogBuilder.create();
        // Clearing these flags lets the dialog window take focus and input.
        camera_dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        camera_dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Copies the window's current attributes and widens both dimensions to fill the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = camera_dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        camera_dialog.show();
        Button button_rescan = popCameraView.findViewById(R.id.button_rescan);
        // Rescan is hidden, leaving close as the only button.
        button_rescan.setVisibility(View.GONE);
        ImageButton button_close = popCameraView.findViewById(R.id.button_close_camera);
        // we set the listener to the button we created
        button_close.setOnClickListener(new CustomListener(camera_dialog, popCameraView));

    }
    /**
     * Camera.open opens the first back-facing camera; any failure is swallowed and null is
     * returned, and Camera.open itself returns null when no back camera exists.
     */
    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open();
        }
        catch (Exception e){
        }
        return c;
    }

    /**
     * Posted by autoFocusCB; it stops the loop once previewing is false so autofocus is not called
     * on a released camera.
     */
    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (previewing)
                mCamera.autoFocus(autoFocusCB);
        }
    };

    /**
     * Decodes each preview frame; the first width×height bytes of the default NV21 frame are
     * luminance, which is what the "Y800" greyscale image reads.
     */
    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            try{
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            // Width and height come from the camera's current preview size so the byte buffer is
            // read with the right row length.
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            int result = scanner.scanImage(barcode);
                // A non-zero result means at least one symbol was found in this frame.
                if (result != 0)
                {
                    // Preview is stopped and the callback removed before the results are handled,
                    // so no further frames are decoded.
                    previewing = false;
                    mCamera.setPreviewCallback(null);
                    mCamera.stopPreview();
                    SymbolSet syms = scanner.getResults();
                    // Each symbol is passed to scan_check_setting in turn, so with several symbols
                    // a later valid one overwrites the values from an earlier one.
                    for (Symbol sym : syms) {
                        scanText.setText(""+sym.getData());
                        camera_dialog.dismiss();
                        // Releasing inside the loop means the camera is freed after the first
                        // symbol; releaseCamera does nothing on later passes.
                        releaseCamera();
                        scan_check_setting(sym.getData());
                    }
                }
            }catch (Exception e){}
        }
    };

    /**
     * Clears the preview callback before release and nulls mCamera, so calling it twice is
     * harmless.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            previewing = false;
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Expects a JSON object with a "setting" array whose objects each carry the three print-server
     * keys. The last object that has all three sets the values; a malformed payload or missing
     * array leaves scan_setting_pass false and shows "Invalid QR Code".
     */
    public void scan_check_setting(String qr_string){
        boolean scan_setting_pass=false;

        String scan_server_address = "";
        String scan_server_username = "";
        String scan_server_password = "";

        try{
            JSONObject jObject_header;
            JSONArray jArray_content;
            String json_string;

            json_string= qr_string;
            Log.d("JSONQRSETTING", "Content received");
            // Throws JSONException for text that is not a JSON object, which the outer catch logs.
            jObject_header = new JSONObject(json_string);
            jArray_content = jObject_header.getJSONArray("setting");

            for(int i = 0; i < jArray_content.length(); i++) {
                Log.d("JSONQRSETTING", "Processing Object: "+String.valueOf(i) );
                try {
                    // Each array entry is read in its own try, so one bad entry does not stop the
                    // others.
                    JSONObject oneObject = jArray_content.getJSONObject(i);
                    // Pulling items from the array
                    Log.d("JSONQRSETTING", "ServerAddress: "+oneObject.getString("set_pserver_address") );
                    // Keys are read in order, so an entry missing only the username has already
                    // replaced the address, though it does not set the pass flag.
                    scan_server_address = oneObject.getString("set_pserver_address");
                    scan_server_username = oneObject.getString("set_pserver_username");
                    scan_server_password = oneObject.getString("set_pserver_password");
                    // Set once any entry supplies all three keys; later entries can still replace
                    // the values.
                    scan_setting_pass = true;
                } catch (JSONException e) {
                    Log.d("JSONQRSETTING", "JSON Error"+e);
                }
            }
        }catch (Exception e){
            Log.e("JSONQRSETTING", "Exception ", e);
            e.printStackTrace();
        }

        // The scanned values fill the fields and are stored straight away, without waiting for the
        // save button.
        if(scan_setting_pass){
            fpserver_address.setText(scan_server_address);
            fpserver_username.setText(scan_server_username);
            fpserver_password.setText(scan_server_password);
            //---Edit Setting---//
            posDB.execSQL("update  t_setting set " +
                    " set_pserver_address = '" + scan_server_address.replaceAll("'", "") + "' " +
                    " , set_pserver_username = '" + scan_server_username.replaceAll("'", "") + "' " +
                    " , set_pserver_password = '" + scan_server_password.replaceAll("'", "") + "'   " +
                    ";");
            // The update has no WHERE clause and changes every t_setting row; with no row, the
            // fields still show the values but nothing is stored.
            Toast toast = Toast.makeText(getActivity(),"Setting Saved", Toast.LENGTH_SHORT);toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0,10);toast.show();
        }else{
            Toast toast = Toast.makeText(getActivity(),"Invalid QR Code", Toast.LENGTH_SHORT);toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0,10);toast.show();
        }
    }

    /**
     * Click handler for the camera dialog's buttons; it holds the dialog to close it and releases
     * the fragment's shared camera.
     */
    class CustomListener implements View.OnClickListener {
        private final Dialog dialog;
        private final View promptView;
        /**
         * The dialog is cancelled on click; promptView is kept alongside it.
         */
        public CustomListener(Dialog dialog,View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;
        }

        @Override
        public void onClick(View v) {

            // Chooses the action by the clicked button's id; any other id does nothing.
            switch (v.getId()) {
                case R.id.button_rescan:
                    dialog.cancel();
                    // falls through: rescan also closes the camera
                case R.id.button_close_camera:
                    // Cancels the dialog, stops the preview, clears previewing so the autofocus
                    // loop ends, then releases the camera.
                    dialog.cancel();
                    mCamera.setPreviewCallback(null);
                    mCamera.stopPreview();
                    previewing = false;
                    releaseCamera();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reposts doAutoFocus one second after every focus attempt, whether it succeeded or not, so
     * focusing repeats until previewing is false.
     */
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };

    //---File Dialog---//
    static class ListenerList<L> {
        /**
         * Listeners kept in insertion order; adding one twice makes it fire twice.
         */
        private List<L> listenerList = new ArrayList<L>();

        public void add(L listener) {
            listenerList.add(listener);
        }

        /**
         * Iterates over a copy, so a listener may add or remove listeners during dispatch without
         * a ConcurrentModificationException; such changes take effect on the next event.
         */
        public void fireEvent(FireHandler<L> fireHandler) {
            List<L> copy = new ArrayList<L>(listenerList);
            for (L l : copy) {
                fireHandler.fireEvent(l);
            }
        }

        public void remove(L listener) {
            // Removes only the first equal entry if a listener was added more than once.
            listenerList.remove(listener);
        }

        /**
         * Returns the live list, so changes made through it affect later dispatches.
         */
        public List<L> getListenerList() {
            return listenerList;
        }

        /**
         * Callback that fireEvent applies to each listener, letting one ListenerList serve any
         * listener type.
         */
        public  static interface FireHandler<L> {
            public void fireEvent(L l);
        }
    }

    /**
     * Folder and file browser built on AlertDialog: it lists the entries of currentPath, reloads
     * and reopens itself when a directory is tapped, and reports choices through the two listener
     * lists.
     */
    public static class FileDialog {

        /**
         * Shown as the first entry whenever the current folder has a parent; tapping it moves up
         * one level.
         */
        private static final String PARENT_DIR = "..";
        /**
         * Log tag taken from the runtime class name.
         */
        private final String TAG = getClass().getName();

        /**
         * Names shown in the dialog, always rebuilt together with currentPath in loadFileList.
         */
        private String[] fileList;
        private File currentPath;
        private ListenerList<FileSelectedListener> fileListenerList = new ListenerList<FileDialog.FileSelectedListener>();
        private ListenerList<DirectorySelectedListener> dirListenerList = new ListenerList<FileDialog.DirectorySelectedListener>();
        private final Activity activity;
        /**
         * When true, listings contain directories only and a "Select directory" button is offered;
         * it only affects listings made after it is set.
         */
        private boolean selectDirectoryOption;
        /**
         * Lower-cased suffix for file filtering; null accepts every readable file.
         */
        private String fileEndsWith;

        /**
         * Falls back to external storage when the starting path does not exist. setFileEndsWith
         * must run first because the filter inside loadFileList reads fileEndsWith while listing.
         */
        public FileDialog(Activity activity, File initialPath, String fileEndsWith) {
            this.activity = activity;
            setFileEndsWith(fileEndsWith);
            if (!initialPath.exists()) initialPath = Environment.getExternalStorageDirectory();
            loadFileList(initialPath);
        }

        /**
         * No suffix, so every readable file and folder is listed.
         */
        public FileDialog(Activity activity, File initialPath) {
            this(activity, initialPath, null);
        }

        /**
         * Builds and shows a dialog for the current folder: the title is the path, items are
         * fileList, and the positive button exists only in directory mode.
         */
        public Dialog createFileDialog() {
            Dialog dialog = null;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setTitle(currentPath.getPath());
            if (selectDirectoryOption) {
                // Reports currentPath itself, so the selected folder is whatever folder is being
                // viewed, not a tapped item.
                builder.setPositiveButton("Select directory", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, currentPath.getPath());
                        fireDirectorySelectedEvent(currentPath);
                    }
                });


            }
            // Tapping a folder reloads the list and reopens the dialog there; tapping a file
            // reports it to the file listeners.
            builder.setItems(fileList, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String fileChosen = fileList[which];

                    File chosenFile = getChosenFile(fileChosen);
                    if (chosenFile.isDirectory()) {
                        loadFileList(chosenFile);
                        // Closes the old dialog before a new one is shown for the chosen folder.
                        dialog.cancel();
                        dialog.dismiss();
                        showDialog();
                    } else fireFileSelectedEvent(chosenFile);
                }
            });

            // builder.show() already displays the dialog; the positive button can be read only
            // after it is shown.
            dialog = builder.show();
            Button bq = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            // Colours the "Select directory" button with the app's accent colour.
            bq.setTextColor(ContextCompat.getColor(activity,R.color.colorAccent));
            return dialog;
        }


        public void addFileListener(FileDialog.FileSelectedListener listener) {
            fileListenerList.add(listener);
        }

        public void removeFileListener(FileDialog.FileSelectedListener listener) {
            fileListenerList.remove(listener);
        }

        public void setSelectDirectoryOption(boolean selectDirectoryOption) {
            this.selectDirectoryOption = selectDirectoryOption;
        }

        public void addDirectoryListener(FileDialog.DirectorySelectedListener listener) {
            dirListenerList.add(listener);
        }

        public void removeDirectoryListener(FileDialog.DirectorySelectedListener listener) {
            dirListenerList.remove(listener);
        }

        /**
         * Each call builds a fresh dialog from the current folder listing.
         */
        public void showDialog() {
            createFileDialog().show();
        }

        public  static interface FileSelectedListener {
            void fileSelected(File file);
        }

        public  static interface DirectorySelectedListener {
            void directorySelected(File directory);
        }

        /**
         * Sends the chosen file to every registered file listener.
         */
        private void fireFileSelectedEvent(final File file) {
            fileListenerList.fireEvent(new ListenerList.FireHandler<FileDialog.FileSelectedListener>() {
                public void fireEvent(FileDialog.FileSelectedListener listener) {
                    listener.fileSelected(file);
                }
            });
        }

        /**
         * Sends the chosen folder to every registered directory listener; in this fragment each
         * listener writes it into a path field.
         */
        private void fireDirectorySelectedEvent(final File directory) {
            dirListenerList.fireEvent(new ListenerList.FireHandler<FileDialog.DirectorySelectedListener>() {
                public void fireEvent(FileDialog.DirectorySelectedListener listener) {
                    listener.directorySelected(directory);
                }
            });
        }

        /**
         * Sets currentPath and rebuilds fileList from it; if listing throws, it falls back first
         * to /sdcard, then to the root folder, and finally to an empty list.
         */
        private void loadFileList(File path) {
            try {
                this.currentPath = path;
                List<String> r = new ArrayList<String>();
                if (path.exists()) {
                    // The root folder has no parent, so no ".." entry is offered there.
                    if (path.getParentFile() != null) r.add(PARENT_DIR);
                    FilenameFilter filter = new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            File sel = new File(dir, filename);
                            // Unreadable entries are hidden so the user cannot browse into them.
                            if (!sel.canRead()) return false;
                            if (selectDirectoryOption) return sel.isDirectory();
                            else {
                                // Both sides are lower case, e.g. suffix ".csv" accepts
                                // "Report.CSV"; folders always pass so browsing stays possible.
                                boolean endsWith = fileEndsWith != null ? filename.toLowerCase().endsWith(fileEndsWith) : true;
                                return endsWith || sel.isDirectory();
                            }
                        }
                    };
                    // File.list returns null when the path cannot be listed; iterating it then
                    // throws, sending control to the fallback below.
                    String[] fileList1 = path.list(filter);
                    for (String file : fileList1) {
                        r.add(file);
                    }
                }
                // Entry order is ".." first, then names in the order File.list returned them.
                fileList = r.toArray(new String[]{});
            }
            catch(Exception e) {
                // Fall back to /sdcard, then to the root folder
                Log.d("FileBrowser","Error Here :", e);
                // Candidate folders for the fallback; /sdcard is tried before the root.
                File mPath_sunmi_building = new File("/sdcard");
                File mPath_sunmi_building_b = new File("/");
                if (mPath_sunmi_building.exists()) {
                    Log.d("FileBrowser","Alternative 1");
                    // currentPath is moved to the fallback so the dialog title and later
                    // navigation match the listing.
                    currentPath = new File("/sdcard/");
                    File path1 = new File("/sdcard/");
                    List<String> r = new ArrayList<String>();
                    if (path1.exists()) {
                        if (path1.getParentFile() != null) r.add(PARENT_DIR);
                        FilenameFilter filter = new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String filename) {
                                File sel = new File(dir, filename);
                                if (!sel.canRead()) return false;
                                if (selectDirectoryOption) return sel.isDirectory();
                                else {
                                    boolean endsWith = fileEndsWith != null ? filename.toLowerCase().endsWith(fileEndsWith) : true;
                                    return endsWith || sel.isDirectory();
                                }
                            }
                        };
                        // If this list is also null the loop throws out of the catch block, so the
                        // exception reaches the caller.
                        String[] fileList2 = path1.list(filter);
                        for (String file : fileList2) {
                            r.add(file);
                        }
                    }
                    fileList = r.toArray(new String[]{});
                }
                else if (mPath_sunmi_building_b.exists()) {
                    Log.d("FileBrowser","Alternative 2");
                    // Second fallback: list the root folder with the same filter.
                    currentPath = new File("/");
                    File path2 = new File("/");
                    List<String> r = new ArrayList<String>();
                    if (path2.exists()) {
                        if (path2.getParentFile() != null) r.add(PARENT_DIR);
                        FilenameFilter filter = new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String filename) {
                                File sel = new File(dir, filename);
                                if (!sel.canRead()) return false;
                                if (selectDirectoryOption) return sel.isDirectory();
                                else {
                                    boolean endsWith = fileEndsWith != null ? filename.toLowerCase().endsWith(fileEndsWith) : true;
                                    return endsWith || sel.isDirectory();
                                }
                            }
                        };
                        String[] fileList2 = path2.list(filter);
                        for (String file : fileList2) {
                            r.add(file);
                        }
                    }
                    fileList = r.toArray(new String[]{});
                }
                else {
                    // Neither fallback exists, so the dialog shows no entries while currentPath
                    // stays at the failed path.
                    List<String> r = new ArrayList<String>();
                    fileList = r.toArray(new String[]{});
                }
            }
        }

        /**
         * ".." maps to the parent of currentPath; any other name is resolved inside currentPath.
         */
        private File getChosenFile(String fileChosen) {
            if (fileChosen.equals(PARENT_DIR)) return currentPath.getParentFile();
            else return new File(currentPath, fileChosen);
        }

        /**
         * Stores the suffix in lower case to match the lower-cased file names in the filter; null
         * stays null.
         */
        private void setFileEndsWith(String fileEndsWith) {
            this.fileEndsWith = fileEndsWith != null ? fileEndsWith.toLowerCase() : fileEndsWith;
        }
    }
    //---File Dialog---//
}
