/*
 * Screen from which the user starts a sync with the PServer host stored in settings: four buttons
 * each build a pcartserver_sync object and call sync_now with "ALL", "TRANSACTION", "CUSTOMER" or
 * "SETTING". onCreateView opens the pcart_db and pcart_transaction_db databases, reads the
 * operation mode, credentials, server address and token from the first t_setting row, and builds
 * the endpoint URLs from that address. Each button first checks that the address is non-empty and
 * otherwise shows a toast. Both databases are closed in onDestroyView, and the file also has
 * helpers for rounding, reading XML node text and MD5 hex encoding.
 */
package my.com.jallevo.pcartv2;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class f_pserver_sync extends Fragment  {

    // Attributes
    String pserver_username = "";
    /**
     * Loaded with the username from the first t_setting row in onCreateView.
     */
    String pserver_password= "";
    /**
     * Null until onCreateView, which turns a missing setting into an empty string so the button
     * checks can call equals on it.
     */
    String pserver_address;
    String set_operation_mode="";
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    ProgressDialog pDialog;
    String this_time_stamp="";
    String this_time_stamp_date = "";
    String fcm_token = "";
    /**
     * Holds the scope string of the most recent button press, passed straight to sync_now.
     */
    String sync_selection = "";
    String sync_fail_message = "";
    Integer upload_counter =0;
    /* Date Parts and XML Node Lists */
    private int yr, mon, dy, hr, min, sec;
    NodeList nodelist_user, nodelist_product, nodelist_customer, nodelist_setting, nodelist_upload,
            nodelist_sales_document_type,
            nodelist_addon, nodelist_category,
            nodelist_gst , nodelist_promo, nodelist_staff,
            nodelist_addon_matrix,
            nodelist_payment,
            nodelist_pattern,nodelist_size,nodelist_color;

    /* API COMMAND TO PSERVER*/
    // Regular
    String URL_login_check;
    String URL_sync_upload_customer;
    String URL_sync_invoice_header;
    String URL_sync_invoice_item;
    String URL_sync_invoice_item_addon;
    String URL_sync_invoice_payment;
    String URL_sync_return_header;
    String URL_sync_return_item;
    String URL_sync_return_item_addon;
    String URL_sync_collection_header;
    String URL_sync_collection_item;
    String URL_sync_inventory_posting;
    String URL_sync_product;
    String URL_sync_customer;
    String URL_sync_addon;
    String URL_sync_category;
    String URL_sync_gst;
    String URL_sync_payment;
    String URL_sync_deletion;
    String URL_sync_addon_matrix;

    // Download
    String URL_sync_download; String URL_sync_addon_matrix_clear;
    /**
     * Set in onCreateView from Settings.Secure.ANDROID_ID.
     */
    String android_id;

    /**
     * The context argument is not used; the fragment is created with default field values.
     */
    public static Fragment newInstance(Context context) {
        f_pserver_sync f = new f_pserver_sync();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        posDB=getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        // Transaction data lives in a separate database file from pcart_db; both handles are
        // closed in onDestroyView.
        tranDB=getActivity().openOrCreateDatabase("pcart_transaction_db",Context.MODE_PRIVATE,null);
        View view = inflater.inflate(R.layout.f_pserver_sync, null);
        Cursor cursor;
        // Only the first settings row is used; with no rows the fields keep their defaults and
        // pserver_address stays null until the guard below.
        cursor=posDB.rawQuery("select * from t_setting ",null);
        if (cursor != null  ) {
            if  (cursor.moveToFirst()) {
                set_operation_mode = cursor.getString(cursor.getColumnIndex("set_operation_mode"));
                pserver_username = cursor.getString(cursor.getColumnIndex("set_pserver_username"));
                pserver_password = cursor.getString(cursor.getColumnIndex("set_pserver_password"));
                pserver_address = cursor.getString(cursor.getColumnIndex("set_pserver_address"));
                fcm_token = cursor.getString(cursor.getColumnIndex("set_fcm_token"));
            }
        }
        cursor.close();
        if (pserver_address == null) pserver_address = "";

        URL_login_check = "http://" + pserver_address + "/sync/login.php";
        URL_sync_upload_customer = "http://" + pserver_address + "/sync/upload_customer.php";
        URL_sync_invoice_header = "http://" + pserver_address + "/sync/invoice_header.php";
        URL_sync_invoice_item = "http://" + pserver_address + "/sync/invoice_item.php";
        URL_sync_invoice_item_addon = "http://" + pserver_address + "/sync/invoice_item_addon.php";
        URL_sync_invoice_payment = "http://" + pserver_address + "/sync/invoice_payment.php";
        URL_sync_return_header = "http://" + pserver_address + "/sync/return_header.php";
        URL_sync_return_item = "http://" + pserver_address + "/sync/return_item.php";
        URL_sync_return_item_addon = "http://" + pserver_address + "/sync/return_item_addon.php";
        URL_sync_collection_header = "http://" + pserver_address + "/sync/collection_header.php";
        URL_sync_collection_item = "http://" + pserver_address + "/sync/collection_item.php";
        URL_sync_inventory_posting = "http://" + pserver_address + "/sync/inventory_posting.php";
        URL_sync_product = "http://" + pserver_address + "/sync/product.php";
        URL_sync_addon = "http://" + pserver_address + "/sync/addon.php";
        URL_sync_category = "http://" + pserver_address + "/sync/category.php";
        URL_sync_customer = "http://" + pserver_address + "/sync/customer.php";
        URL_sync_gst = "http://" + pserver_address + "/sync/gst.php";
        URL_sync_payment = "http://" + pserver_address + "/sync/payment_mode.php";
        URL_sync_deletion = "http://" + pserver_address + "/sync/deletion.php";
        URL_sync_addon_matrix = "http://" + pserver_address + "/sync/addon_matrix.php";
        URL_sync_addon_matrix_clear = "http://" + pserver_address + "/sync/addon_matrix_clear.php";
        URL_sync_download = "http://" + pserver_address + "/sync/everything.php";

        android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        ImageButton button_sync = (ImageButton) view.findViewById(R.id.button_sync);
        button_sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address was read once in onCreateView, so a change made in settings
                // afterwards is not seen until the view is created again.
                if (pserver_address.equals("")) {
                    Toast toast = Toast.makeText(getActivity(), "PServer Address/Path not defined in Setting.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0,10);toast.show();
                }else {
                    sync_selection = "ALL";
                    // A fresh sync object is built on each tap, carrying only the context, the
                    // activity and the selection string.
                    pcartserver_sync MyPcartserverSync = new pcartserver_sync(getContext(), getActivity());
                    MyPcartserverSync.sync_now(sync_selection);
                }

            }


        });

        ImageButton button_sync_transaction = (ImageButton) view.findViewById(R.id.button_sync_transaction);
        button_sync_transaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pserver_address.equals("")) {
                    Toast toast = Toast.makeText(getActivity(), "PServer Address/Path not defined in Setting.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0,10);toast.show();
                }else {
                    sync_selection = "TRANSACTION";
                    pcartserver_sync MyPcartserverSync = new pcartserver_sync(getContext(), getActivity());
                    MyPcartserverSync.sync_now(sync_selection);
                }
            }
        });

        ImageButton button_sync_customer = (ImageButton) view.findViewById(R.id.button_sync_customer);
        button_sync_customer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pserver_address.equals("")) {
                    Toast toast = Toast.makeText(getActivity(), "PServer Address/Path not defined in Setting.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0,10);toast.show();
                }else {
                    sync_selection = "CUSTOMER";
                    pcartserver_sync MyPcartserverSync = new pcartserver_sync(getContext(), getActivity());
                    MyPcartserverSync.sync_now(sync_selection);
                }
            }
        });


        ImageButton button_sync_setting = (ImageButton) view.findViewById(R.id.button_sync_setting);
        button_sync_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pserver_address.equals("")) {
                    Toast toast = Toast.makeText(getActivity(), "PServer Address/Path not defined in Setting.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0,10);toast.show();
                }else {
                    sync_selection = "SETTING";
                    pcartserver_sync MyPcartserverSync = new pcartserver_sync(getContext(), getActivity());
                    MyPcartserverSync.sync_now(sync_selection);
                }
            }
        });

        // Checked once when the view is built; it only warns, and the sync buttons still work
        // without a network.
        if (!isNetworkConnected())
            Toast.makeText((MainActivity) getActivity(), "Please check your Internet connection.", Toast.LENGTH_LONG).show();

        return view;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each handle is closed only if it was opened, matching the two opens in onCreateView.
        if (posDB != null) posDB.close();
        if (tranDB != null) tranDB.close();
    }

    // Functions
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }
    /**
     * Expects at least one sTag element under eElement and returns the value of its first child
     * node, or "" when that element has no children.
     */
    private static String getNode(String sTag, Element eElement) {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        if (nlList.item(0)==null){
            return "";
        }
        Node nValue = nlList.item(0);
        return nValue.getNodeValue() ;
    }

    /**
     * Only tests that an active network exists, not that the server can be reached.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Hashes the string's bytes in the platform default charset with MD5 and returns 32 lowercase
     * hex digits, or "" if MD5 is unavailable.
     */
    public static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF stops sign extension, so the byte -1 gives "ff" instead of
                // "ffffffff"; the loop below pads 0x0A from "a" to "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }


}
