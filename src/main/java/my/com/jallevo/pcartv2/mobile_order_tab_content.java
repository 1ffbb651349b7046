/*
 * Lists a server's mobile orders for one status category and moves each order through accept,
 * deliver and bill steps. onCreateView reads server settings from the local t_setting table,
 * builds four endpoint URLs from them and starts download_transaction_async, which fetches the
 * list and binds it to the ListView. Tapping a row opens a dialog chosen by the row's status text;
 * its action button stores the order id in a shared field and starts the matching AsyncTask, which
 * calls accept_data_online, deliver_data_online or bill_data_online off the main thread. On
 * success each task reloads the list and broadcasts ACTION_CHANGED, so every fragment whose
 * receiver is registered reloads as well. onDestroyView stops location updates, unregisters the
 * receiver and closes both databases.
 */
package my.com.jallevo.pcartv2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class mobile_order_tab_content extends Fragment {

    /**
     * Filled by download_transaction_async; each row view carries the id, customer, address and
     * status text that the item click listener reads back.
     */
    ListView transactionList;
    /**
     * Both are opened in onCreateView and closed in onDestroyView; posDB holds settings, products,
     * GST rates and the cart tables, and the receiver reloads only while both are open.
     */
    SQLiteDatabase tranDB,posDB;
    /**
     * Clock fields overwritten for every order item in bill_data_online to build the cart row
     * timestamps.
     */
    private int yr, mon, dy, hr, min, sec;
    /**
     * Status category this tab shows; sent as the c parameter of the list request and compared
     * with "NEW" to decide whether location is set up.
     */
    String selected_category="";

    SwipeRefreshLayout SwipeRefreshLayout;
    String URL_get_order,URL_accept_order,URL_deliver_order,URL_bill_order;
    /**
     * Shared by the accept, deliver and bill tasks: each onPreExecute assigns a new dialog here
     * and each onPostExecute dismisses whatever this field holds at that moment.
     */
    ProgressDialog pDialog;
    Toast toast;
    /**
     * Request code sent with the coarse-location permission request in onCreateView.
     */
    int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION=1231;
    /**
     * Created anew each time the NEW-order dialog opens; onDestroyView ends its listener when
     * location_setting is true.
     */
    MyLocation myLocation;

    /**
     * Server credentials and push token are read from t_setting; the password is sent only as its
     * MD5 hex, never in plain form.
     */
    String pserver_address,pserver_username="",pserver_password="",fcm_token="",current_email,current_full_name;
    String current_user_id,current_user_session,this_time_stamp="",this_time_stamp_date_only="";
    /**
     * The three *_order_id fields carry the order id from a dialog click to a background task,
     * because the tasks are started with no arguments and read these fields in doInBackground.
     */
    String set_gst="",set_gst_computation="" ,login_status="",accept_order_id="",deliver_order_id="",bill_order_id="",android_id="";
    /**
     * Last fix delivered by MyLocation; reset to 0.0 in onCreateView and when the callback gets no
     * location, and sent with an accept only when location_setting is true.
     */
    double current_latitude=0.0,current_longitude=0.0;
    /**
     * Loaded from settings; the per-item GST in bill_data_online uses each product's rate from
     * t_gst, not this value.
     */
    float set_gst_percentage=0;

    /**
     * True only for the NEW tab when location permission is already held (or below API 23); it
     * gates the lat/lng parameters of an accept and the location cleanup in onDestroyView. It is
     * set only in onCreateView, so a grant made later takes effect on the next view creation.
     */
    boolean location_setting=false;
    /**
     * Context passed to the two-argument constructor; a fragment re-created through the empty
     * constructor leaves it unset.
     */
    Context this_context;


    /**
     * Used by the framework to re-create the fragment; the category then comes back from the
     * arguments bundle in onCreateView.
     */
    public mobile_order_tab_content() {
        // Required empty public constructor
    }

    /**
     * Stores the category both in the field and in the arguments, so it survives a re-creation
     * through the empty constructor.
     */
    @SuppressLint("ValidFragment")
    public mobile_order_tab_content(Context context,String cat_code) {

        selected_category=cat_code;
        this_context=context;
        Bundle args = new Bundle();
        args.putString("selected_category", cat_code);
        setArguments(args);
    }

    /**
     * Only delegates; the category persists through setArguments, not through the saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments win over the field, which is how a re-created fragment gets its category back.
        if (getArguments() != null) {
            selected_category = getArguments().getString("selected_category");
        }

        View view = inflater.inflate(R.layout.tab_mobile_order, null);

        // Opened on every view creation and closed in onDestroyView, so each open is paired with
        // one close.
        posDB = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        // Device id sent as the d parameter on every server request.
        android_id = Settings.Secure.getString(getActivity().getContentResolver(),Settings.Secure.ANDROID_ID);

        current_latitude=0.0;
        current_longitude=0.0;


        // Only the first t_setting row is read. With no row the fields keep their initial values
        // and pserver_address stays null, so the URLs below contain the text "null".
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        if (cursor != null && cursor.moveToFirst()) {

            set_gst = cursor.getString(cursor.getColumnIndex("set_gst"));
            set_gst_computation = cursor.getString(cursor.getColumnIndex("set_gst_computation"));
            // getFloat already returns a float; adding 0.0f leaves the value unchanged.
            set_gst_percentage = cursor.getFloat(cursor.getColumnIndex("set_gst_percentage"))+(float)0.0;
            pserver_username = cursor.getString(cursor.getColumnIndex("set_pserver_username"));
            pserver_password = cursor.getString(cursor.getColumnIndex("set_pserver_password"));
            pserver_address = cursor.getString(cursor.getColumnIndex("set_pserver_address"));
            fcm_token = cursor.getString(cursor.getColumnIndex("set_fcm_token"));
        }
        if (cursor != null) cursor.close();

        // All four endpoints share the same host and the /sync/ path; only the script name
        // differs.
        URL_get_order="http://"+pserver_address+"/sync/get_mobile_order.php";
        URL_accept_order="http://"+pserver_address+"/sync/accept_mobile_order.php";
        URL_deliver_order="http://"+pserver_address+"/sync/deliver_mobile_order.php";
        URL_bill_order="http://"+pserver_address+"/sync/get_mobile_order_for_billing.php";

        transactionList=(ListView) view.findViewById(R.id.transactionList);

        // Reads the tapped row's own text views rather than the adapter's maps. The status text
        // picks the dialog: NEW opens accept, ACCEPTED opens deliver, DELIVERED opens bill; any
        // other status does nothing, and a string can match at most one branch.
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                TextView txt_id = (TextView) view.findViewById(R.id.list_id);
                TextView txt_customer = (TextView) view.findViewById(R.id.list_customer);
                TextView txt_address = (TextView) view.findViewById(R.id.list_address);
                TextView txt_status = (TextView) view.findViewById(R.id.list_status);

                if (txt_status.getText().toString().equals("NEW")) {
                    pop_select_mobile_order(txt_id.getText().toString(),txt_customer.getText().toString(),txt_address.getText().toString());
                }

                if (txt_status.getText().toString().equals("ACCEPTED")) {
                    pop_deliver_mobile_order(txt_id.getText().toString(),txt_customer.getText().toString(),txt_address.getText().toString());
                }

                if (txt_status.getText().toString().equals("DELIVERED")) {
                    pop_bill_mobile_order(txt_id.getText().toString(),txt_customer.getText().toString(),txt_address.getText().toString());
                }
            }
        };

        // When an order gets selected
        transactionList.setOnItemClickListener(itemClickListener);

        //Implement On Refresh Function
        SwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);

        // A swipe calls refresh_list, which stops the spinner and reloads the list.
        SwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refresh_list();
                    }
                }
        );

        // First load of the list for this category as soon as the view is built.
        display_transaction();

        // Location is set up only for the NEW tab, since only NEW rows open the accept dialog, and
        // only an accept sends coordinates.
        if (selected_category.equals("NEW")) {
            if (Build.VERSION.SDK_INT >= 23) {
                Log.d("PCartLocation","SDK >=23");
                // Both fine and coarse permission must already be granted to enable location; the
                // request below asks for coarse only.
                if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    location_setting=true;
                    Log.d("PCartLocation","Permission YES for Network");
                } else {
                    Log.d("PCartLocation","No Permission for Both");
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        Toast.makeText(getActivity(),"No Permission for GPS" , Toast.LENGTH_LONG).show();

                    } else {
                        Log.d("PCartLocation","Ask for Permission");
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
                    }

                }

            } else {

                // Below API 23 permissions are granted at install time, so location is taken as
                // available.
                location_setting=true;
                Log.d("PCartLocation","Permission YES for GPS/Network");

            }
        }
        else  {location_setting=false;}

        // Registered each time the view is created and unregistered in onDestroyView, so the two
        // calls stay paired.
        getContext().registerReceiver(mReceiver, new IntentFilter(MobileOrderBroadcastReceiver.ACTION_CHANGED));

        return view;
    }

    /**
     * Runs only while the swipe spinner is showing; it hides the spinner at once, because the
     * download shows its own progress dialog, and the download's onPostExecute clears the
     * refreshing state again either way.
     */
    private void refresh_list()
    {
        if (SwipeRefreshLayout.isRefreshing()) {
            SwipeRefreshLayout.setRefreshing(false);
            display_transaction();

        }
    }

    /**
     * Every call starts a new task with no de-duplication, so several downloads can run at once
     * and the one that finishes last sets the adapter.
     */
    public void display_transaction()
    {
        new download_transaction_async().execute();
    }


    /**
     * Reacts to every ACTION_CHANGED broadcast, including those this fragment's own tasks send
     * after a successful action. The isOpen checks limit reloads to the span between onCreateView
     * and onDestroyView.
     */
    public MobileOrderBroadcastReceiver mReceiver = new MobileOrderBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (posDB.isOpen() && tranDB.isOpen()) {
                display_transaction();
            }
        }
    };

    /**
     * Asks for a location before showing the dialog, so a fix may arrive before the user taps
     * Accept. accept_data_online sends whatever coordinates the fields hold at that moment, or 0.0
     * and 0.0 if no fix has come yet.
     */
    public void pop_select_mobile_order(final String order_id,final String customer_name,final String delivery_address)
    {
        MyLocation.LocationResult locationResult = new MyLocation.LocationResult(){
            @Override
            public void gotLocation(Location location){
                Log.d("PCartLocation","MyLocation Location Obtained");
                try{
                    current_latitude=location.getLatitude();
                    current_longitude=location.getLongitude();
                    Log.d("PCartLocation","MyLocation Location: "+String.valueOf(current_latitude)+", "+String.valueOf(current_longitude));
                }
                catch (NullPointerException ex)
                {
                    current_latitude=0.0;
                    current_longitude=0.0;
                }
            }
        };
        myLocation = new MyLocation();
        myLocation.getLocation(getActivity(), locationResult);



        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getContext());
        View promptView = layoutInflaterAndroid.inflate(R.layout.prompt_get_mobile_order, null,false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(promptView);

        TextView promptview_id = (TextView) promptView.findViewById(R.id.textView_id);
        TextView promptview_customer = (TextView) promptView.findViewById(R.id.textView_customer);
        TextView promptview_address = (TextView) promptView.findViewById(R.id.textView_address);

        promptview_id.setText(order_id);
        promptview_customer.setText(customer_name);
        promptview_address.setText(delivery_address);

        // setup a dialog window
        alertDialogBuilder.setCancelable(false);

        final AlertDialog alertD = alertDialogBuilder.create();

        // let the dialog take input focus and fill the screen
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Copies the window's current attributes so that only width and height change to full
        // screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        alertD.show();

        // promptView exists from inflation, so its buttons can be wired after show; the accept and
        // close buttons share one listener type that dispatches by view id.
        Button button_accept = (Button) promptView.findViewById(R.id.button_accept);
        button_accept.setOnClickListener(new CustomListener(alertD,promptView));

        ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new CustomListener(alertD,promptView));

    }

    /**
     * Same full-screen dialog as the accept prompt, with a deliver button and no location request.
     */
    public void pop_deliver_mobile_order(final String order_id,final String customer_name,final String delivery_address)
    {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getContext());
        View promptView = layoutInflaterAndroid.inflate(R.layout.prompt_deliver_mobile_order, null,false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(promptView);

        TextView promptview_id = (TextView) promptView.findViewById(R.id.textView_id);
        TextView promptview_customer = (TextView) promptView.findViewById(R.id.textView_customer);
        TextView promptview_address = (TextView) promptView.findViewById(R.id.textView_address);

        promptview_id.setText(order_id);
        promptview_customer.setText(customer_name);
        promptview_address.setText(delivery_address);

        // setup a dialog window
        alertDialogBuilder.setCancelable(false);

        final AlertDialog alertD = alertDialogBuilder.create();

        // let the dialog take input focus and fill the screen
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        alertD.show();

        // The deliver button starts deliver_order_async through CustomListener.
        Button button_deliver = (Button) promptView.findViewById(R.id.button_deliver);
        button_deliver.setOnClickListener(new CustomListener(alertD,promptView));

        ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new CustomListener(alertD,promptView));

    }

    /**
     * Same full-screen dialog again, with a bill button that copies the order into the local cart.
     */
    public void pop_bill_mobile_order(final String order_id,final String customer_name,final String delivery_address)
    {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(getContext());
        View promptView = layoutInflaterAndroid.inflate(R.layout.prompt_bill_mobile_order, null,false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(promptView);

        TextView promptview_id = (TextView) promptView.findViewById(R.id.textView_id);
        TextView promptview_customer = (TextView) promptView.findViewById(R.id.textView_customer);
        TextView promptview_address = (TextView) promptView.findViewById(R.id.textView_address);

        promptview_id.setText(order_id);
        promptview_customer.setText(customer_name);
        promptview_address.setText(delivery_address);

        // setup a dialog window
        alertDialogBuilder.setCancelable(false);

        final AlertDialog alertD = alertDialogBuilder.create();

        // let the dialog take input focus and fill the screen
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        alertD.show();

        // The bill button starts get_order_for_bill_async through CustomListener.
        Button button_bill = (Button) promptView.findViewById(R.id.button_bill);
        button_bill.setOnClickListener(new CustomListener(alertD,promptView));

        ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new CustomListener(alertD,promptView));

    }

    /**
     * Handles the action and close buttons of all three order dialogs. For an action it reads the
     * order id from the dialog's textView_id, stores it in the matching field, starts the task and
     * dismisses the dialog. The field is set before execute because the task reads it in
     * doInBackground, so a second action started before the first runs its background step would
     * overwrite the id.
     */
    class CustomListener implements View.OnClickListener {
        private final Dialog dialog;
        private final View promptView;
        public CustomListener(Dialog dialog,View promptView) {
            this.dialog = dialog;
            this.promptView= promptView;
        }
        @Override
        public void onClick(View v) {

            // Each dialog layout has a textView_id holding the order id set when the dialog
            // opened.
            TextView input_id = (TextView) promptView.findViewById(R.id.textView_id);

            switch(v.getId()) {

                case R.id.button_accept:
                    accept_order_id=input_id.getText().toString();
                    new accept_order_async().execute();
                    dialog.dismiss();
                    break;

                case R.id.button_deliver:
                    deliver_order_id=input_id.getText().toString();
                    new deliver_order_async().execute();
                    dialog.dismiss();
                    break;

                case R.id.button_bill:
                    bill_order_id=input_id.getText().toString();
                    new get_order_for_bill_async().execute();
                    dialog.dismiss();
                    break;

                // cancel rather than dismiss; nothing starts, and the dialog closes.
                case R.id.button_close:
                    dialog.cancel();
                    break;


                default:
                    break;
            }
        }
    }

    /**
     * Built over a list of maps, not a cursor; getView returns the parent's view unchanged, so
     * rows bind exactly as a plain SimpleAdapter would.
     */
    public class MySimpleCursorAdapter extends SimpleAdapter {


        public MySimpleCursorAdapter(Context context, List<? extends Map<String, ?>> data,
                                     int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);



        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            return view;
        }



    }

    //---AsyncTask---
    public class download_transaction_async extends AsyncTask<String, Integer, Void> {

        /**
         * This task's own dialog, separate from the fragment's pDialog, so it does not clash with
         * the action tasks' spinners.
         */
        ProgressDialog pDialog;
        ArrayList<Arraylist> horizontalList = new ArrayList<Arraylist>();
        /**
         * One map per order; the map keys match the from array given to the adapter.
         */
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        /**
         * Becomes true once the reply parses and holds an "order" array, even if the array is
         * empty or some entries fail; only then is the list replaced.
         */
        boolean download_status = false;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setTitle("Getting Order");
            pDialog.setMessage("Please wait");
            pDialog.setIndeterminate(false);
            // Cancelable, so the user can close the spinner while the download keeps running.
            pDialog.setCancelable(true);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();

        }

        @Override
        protected Void doInBackground(String... args) {

            // The query carries u (username), p (lowercase 32-character MD5 hex of the password),
            // d (device id), c (category) and t (push token), each URI-encoded.
            String login_link=  URL_get_order+"?u="+ Uri.encode(pserver_username)+"&p="+  Uri.encode(md5(pserver_password))+"&d="+Uri.encode(android_id)+"&c="+Uri.encode(selected_category) +
                    "&t="+Uri.encode(fcm_token);

            try {
                Log.d("GetMobileOrder", "Start");
                Log.d("GetMobileOrder", "Connect: " + URL_get_order);
                String json_string = read_reply(login_link, "GetMobileOrder");
                Log.d("GetMobileOrder", "Content Return: " + json_string);


                // The reply must be a JSON object with an "order" array; bad JSON or a missing key
                // throws, the generic catch logs it, and download_status stays false so the
                // failure toast shows.
                JSONObject jObject = new JSONObject(json_string);
                JSONArray jArray_content_order = jObject.getJSONArray("order");


                for (int i = 0; i < jArray_content_order.length(); i++) {

                    Log.d("GetMobileOrder", "Processing Object: " + String.valueOf(i));
                    try {
                        // Each entry needs all seven keys; if any is missing, getString throws
                        // before mylist.add, so that order is dropped and the loop goes on with
                        // the rest.
                        JSONObject oneObject = jArray_content_order.getJSONObject(i);

                        Log.d("GetMobileOrder", "ID: " + oneObject.getString("id"));
                        Log.d("GetMobileOrder", "Status: " + oneObject.getString("status"));

                        map = new HashMap<String, String>();
                        map.put("id", oneObject.getString("id"));
                        map.put("amount", oneObject.getString("amount"));
                        map.put("status", oneObject.getString("status"));
                        map.put("customer", oneObject.getString("bill_to"));
                        map.put("address", oneObject.getString("address"));
                        map.put("date", oneObject.getString("date"));
                        map.put("item", oneObject.getString("item"));

                        mylist.add(map);

                    } catch (JSONException e) {
                        Log.d("GetMobileOrder", "JSON Error" + e);
                    }
                }

                download_status = true;


            } catch (MalformedURLException e) {
                Log.e("GetMobileOrder", "URL Malformed ", e);
                e.printStackTrace();
            } catch (ProtocolException e) {
                Log.e("GetMobileOrder", "Protocal Exception ", e);
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("GetMobileOrder", "IO Exception ", e);
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("GetMobileOrder", "Exception ", e);
                e.printStackTrace();
            }

            try {
                Log.d("GetMobileOrder", "Done");

            } catch (Exception q) {
                Log.e("GetMobileOrder", "Connection Fail: ", q);
            }

            return null;
        }

        /**
         * Overrides AsyncTask's method even without the annotation, and runs on the main thread.
         */
        protected void onPostExecute(Void result) {


            // Dismissed first so the spinner is cleared even when the fragment has detached, after
            // which nothing else is touched.
            pDialog.dismiss();
            if (getContext() == null) return;
            if(download_status) {


                // Keys map to row views in order, so status lands in list_status and id in
                // list_id, the two views the click listener depends on.
                MySimpleCursorAdapter productListAdapter = new MySimpleCursorAdapter(getActivity(), mylist,
                        R.layout.row_mobile_order, new String[] {"id","customer","address","amount","status","date","item"}, new int[] {R.id.list_id,R.id.list_customer,
                        R.id.list_address,R.id.list_amount,R.id.list_status,
                        R.id.list_date,R.id.list_item});
                transactionList.setAdapter(productListAdapter);

            }

            else
            {

                // Shown when the request or the parse failed; the old adapter, if any, stays in
                // place.
                toast = Toast.makeText(getContext(), "Please check your internet connection.", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }

            // Clears any swipe spinner after either outcome.
            SwipeRefreshLayout.setRefreshing(false);

        }

    }


    //---AsyncTask---
    private class accept_order_async extends
            AsyncTask<String, Integer, Void> {

        /**
         * Carries the outcome from doInBackground to onPostExecute; AsyncTask makes writes made in
         * the background visible on the main thread.
         */
        boolean sync_complete = false;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("PSync", "PreExecute Start");

            // Assigns the fragment-level dialog, which onPostExecute dismisses through the same
            // field.
            pDialog = new ProgressDialog(getContext());
            pDialog.setTitle("Accept Order");
            pDialog.setMessage("Processing...");
            pDialog.setIndeterminate(false);
            // Not cancelable, so the user waits for the server's answer.
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();

            Log.d("PSync", "PreExecute Completed");
            sync_complete = false;


        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Reacts only to a progress value of 0.
            if (values[0].equals(0)) {

                pDialog.setMessage("Processing");
            }
        }

        @Override
        protected Void doInBackground(String... sUrl) {

            try {

                // Assumed true at first; set false when the server does not confirm or any
                // exception is thrown.
                sync_complete = true;


                Map<String, String> data_hashmap = new HashMap<>();

                // Sent as &mo=<order id>, after the credential parameters.
                data_hashmap.put("mo",accept_order_id);
                boolean accept_status=accept_data_online(data_hashmap);

                if (accept_status) {
                }
                else
                {sync_complete = false;}

            } catch (Exception q) {

                sync_complete = false;
                Log.d("PSync", "Exception Error 2", q);
                pDialog.dismiss();
            }

            return null;
        }

        /**
         * Runs instead of onPostExecute if the task is cancelled.
         */
        @Override
        protected void onCancelled() {

            toast = Toast.makeText(getContext(), "Fail to Accept Order", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();
        }

        /**
         * On the main thread; it dismisses the spinner, then returns early if the fragment has
         * detached.
         */
        protected void onPostExecute(Void result) {

            Log.d("PSync", "PostExecute");

            pDialog.dismiss();
            if (getContext() == null) return;
            if (sync_complete) {
                toast = Toast.makeText(getContext(), "Congratulation! You had accepted the order", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();

                // Reloads this list; the broadcast below also reaches this fragment's own
                // receiver, so its list is requested twice.
                display_transaction();
                getContext().sendBroadcast(new Intent(MobileOrderBroadcastReceiver.ACTION_CHANGED));

            } else {
                toast = Toast.makeText(getContext(), "Fail to accept order", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }
        }
    }


    //---AsyncTask---
    private class deliver_order_async extends
            AsyncTask<String, Integer, Void> {

        /**
         * Same outcome flag as in accept_order_async.
         */
        boolean sync_complete = false;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("PSync", "PreExecute Start");

            // Same shared fragment-level dialog as the accept task uses.
            pDialog = new ProgressDialog(getContext());
            pDialog.setTitle("Deliver Order");
            pDialog.setMessage("Processing...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();

            Log.d("PSync", "PreExecute Completed");
            sync_complete = false;


        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (values[0].equals(0)) {

                pDialog.setMessage("Processing");
            }
        }

        @Override
        protected Void doInBackground(String... sUrl) {

            try {

                // Assumed true, then cleared by a false result or any exception.
                sync_complete = true;


                Map<String, String> data_hashmap = new HashMap<>();

                // The mo key carries the order id, as in the accept task.
                data_hashmap.put("mo",deliver_order_id);
                boolean accept_status=deliver_data_online(data_hashmap);

                if (accept_status) {
                }
                else
                {sync_complete = false;}

            } catch (Exception q) {

                sync_complete = false;
                Log.d("PSync", "Exception Error 2", q);
                pDialog.dismiss();
            }

            return null;
        }

        @Override
        protected void onCancelled() {

            toast = Toast.makeText(getContext(), "Fail to Deliver Order", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();
        }

        /**
         * Same success and failure handling as the accept task, with deliver wording.
         */
        protected void onPostExecute(Void result) {

            Log.d("PSync", "PostExecute");

            pDialog.dismiss();
            if (getContext() == null) return;
            if (sync_complete) {
                toast = Toast.makeText(getContext(), "Order has been marked as Delivered", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();

                // Reloads this list and tells every registered receiver of the action to reload
                // too.
                display_transaction();
                getContext().sendBroadcast(new Intent(MobileOrderBroadcastReceiver.ACTION_CHANGED));

            } else {
                toast = Toast.makeText(getContext(), "Fail to deliver order", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }
        }
    }


    //---AsyncTask---
    private class get_order_for_bill_async extends
            AsyncTask<String, Integer, Void> {

        /**
         * Outcome flag read by onPostExecute, as in the other two tasks.
         */
        boolean sync_complete = false;
        // posDB is closed in onDestroyView; this reference keeps it open until the billing is done.
        final SQLiteDatabase bill_db = posDB;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("PSync", "PreExecute Start");
            // Raises the database's reference count on the main thread before the background work
            // starts, so a close in onDestroyView does not release it while billing runs.
            bill_db.acquireReference();

            // Same shared fragment-level dialog as the other action tasks use.
            pDialog = new ProgressDialog(getContext());
            pDialog.setTitle("Preparing Order for Billing");
            pDialog.setMessage("Processing...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();

            Log.d("PSync", "PreExecute Completed");
            sync_complete = false;


        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (values[0].equals(0)) {

                pDialog.setMessage("Processing");
            }
        }

        @Override
        protected Void doInBackground(String... sUrl) {

            try {

                // Assumed true, then cleared when bill_data_online reports a failure or throws.
                sync_complete = true;


                Map<String, String> data_hashmap = new HashMap<>();

                // The mo key carries the order id to the billing endpoint.
                data_hashmap.put("mo",bill_order_id);
                boolean accept_status=bill_data_online(data_hashmap);

                if (accept_status) {
                }
                else
                {sync_complete = false;}

            } catch (Exception q) {

                sync_complete = false;
                Log.d("PSync", "Exception Error 2", q);
                pDialog.dismiss();
            }

            return null;
        }

        @Override
        protected void onCancelled() {

            toast = Toast.makeText(getContext(), "Fail to move Order to cart", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();
        }

        protected void onPostExecute(Void result) {

            Log.d("PSync", "PostExecute");

            // Released before the detached-context return, so every run of onPostExecute balances
            // the acquire made in onPreExecute.
            bill_db.releaseReference();
            pDialog.dismiss();
            if (getContext() == null) return;
            if (sync_complete) {
                toast = Toast.makeText(getContext(), "Order has been moved to Cart", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();

                // Reloads this list and broadcasts so every registered receiver of the action
                // refreshes.
                display_transaction();
                getContext().sendBroadcast(new Intent(MobileOrderBroadcastReceiver.ACTION_CHANGED));

            } else {
                toast = Toast.makeText(getContext(), "Fail to move order to cart", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }
        }
    }



    /**
     * Builds the accept link from the credentials, optional coordinates and each map entry, then
     * reads the reply. It returns true only if some element of the "accept" array has accepted
     * equal to "YES"; a network or parse failure returns false.
     */
    public boolean accept_data_online(Map<String, String> data_hashmap) {

        boolean accept_status = false;

        String accept_link = URL_accept_order + "?u=" + Uri.encode(pserver_username) +
                "&p=" + Uri.encode(md5(pserver_password)) + "&d=" + Uri.encode(android_id) +"&t=" + Uri.encode(fcm_token);

        // Add Location
        if (location_setting)  {

            accept_link = accept_link + "&lat=" + Uri.encode(String.valueOf(current_latitude));
            accept_link = accept_link + "&lng=" + Uri.encode(String.valueOf(current_longitude));
        }



        // Entries follow HashMap order; with the single mo key the link ends in &mo=<order id>.
        for (Map.Entry<String, String> entry : data_hashmap.entrySet()) {
            accept_link = accept_link + "&" + Uri.encode(entry.getKey()) + "=" + Uri.encode(entry.getValue());
        }

        try {

            Log.d("OrderSession", "Start");
            Log.d("OrderSession", "Connect: " + URL_accept_order);
            String json_string = read_reply(accept_link, "OrderSession");
            Log.d("OrderSession", "Content Return: " + json_string);

            // The reply must be a JSON object with an "accept" array; otherwise the generic catch
            // logs it and false is returned.
            JSONObject jObject = new JSONObject(json_string);
            JSONArray jArray_content = jObject.getJSONArray("accept");

            for (int i = 0; i < jArray_content.length(); i++) {

                Log.d("OrderSession", "Processing Object: " + String.valueOf(i));
                try {
                    JSONObject oneObject = jArray_content.getJSONObject(i);
                    // Any YES sets the flag and a later entry cannot clear it; a missing "message"
                    // key only throws after the flag is set.
                    if (oneObject.getString("accepted").equals("YES")) {

                        accept_status = true;
                    }
                    String status_message = oneObject.getString("message");


                } catch (JSONException e) {
                    Log.d("OrderSession", "JSON Error" + e);
                }
            }

        } catch (MalformedURLException e) {
            Log.e("OrderSession", "URL Malformed ", e);
            e.printStackTrace();
        } catch (ProtocolException e) {
            Log.e("OrderSession", "Protocal Exception ", e);
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("OrderSession", "IO Exception ", e);
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("OrderSession", "Exception ", e);
            e.printStackTrace();

        }

        try {
            Log.d("OrderSession", "Done");
        } catch (Exception q) {
            Log.e("OrderSession", "Connection Fail: ", q);
        }

        return accept_status;
    }

    /**
     * Same flow as accept_data_online without coordinates; success is a "delivered" value of "YES"
     * in the "deliver" array.
     */
    public boolean deliver_data_online(Map<String, String> data_hashmap) {

        boolean deliver_status = false;

        String accept_link = URL_deliver_order + "?u=" + Uri.encode(pserver_username) +
                "&p=" + Uri.encode(md5(pserver_password)) + "&d=" + Uri.encode(android_id) +"&t=" + Uri.encode(fcm_token);

        for (Map.Entry<String, String> entry : data_hashmap.entrySet()) {
            accept_link = accept_link + "&" + Uri.encode(entry.getKey()) + "=" + Uri.encode(entry.getValue());
        }

        try {

            Log.d("OrderSession", "Start");
            Log.d("OrderSession", "Connect: " + URL_deliver_order);
            String json_string = read_reply(accept_link, "OrderSession");
            Log.d("OrderSession", "Content Return: " + json_string);

            JSONObject jObject = new JSONObject(json_string);
            // A missing "deliver" array throws and leaves the result false.
            JSONArray jArray_content = jObject.getJSONArray("deliver");

            for (int i = 0; i < jArray_content.length(); i++) {

                Log.d("OrderSession", "Processing Object: " + String.valueOf(i));
                try {
                    JSONObject oneObject = jArray_content.getJSONObject(i);
                    // Any YES entry is enough, and later entries cannot undo it.
                    if (oneObject.getString("delivered").equals("YES")) {

                        deliver_status = true;
                    }
                    String status_message = oneObject.getString("message");


                } catch (JSONException e) {
                    Log.d("OrderSession", "JSON Error" + e);
                }
            }

        } catch (MalformedURLException e) {
            Log.e("OrderSession", "URL Malformed ", e);
            e.printStackTrace();
        } catch (ProtocolException e) {
            Log.e("OrderSession", "Protocal Exception ", e);
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("OrderSession", "IO Exception ", e);
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("OrderSession", "Exception ", e);
            e.printStackTrace();

        }

        try {
            Log.d("OrderSession", "Done");
        } catch (Exception q) {
            Log.e("OrderSession", "Connection Fail: ", q);
        }

        return deliver_status;
    }


    /**
     * Fetches the order's items, then in one transaction clears the local cart, resets the cart
     * customer to cash sales and inserts one cart row per item. It commits only when every step
     * succeeded, then writes the order's customer into t_cart_customer. Unlike the accept and
     * deliver calls, the result starts as success.
     */
    public boolean bill_data_online(Map<String, String> data_hashmap) {

        // Defaults to true, so an empty order_item array returns true with an emptied cart, and
        // the customer update below then writes empty strings.
        boolean upload_status = true;

        // Overwritten by each item, so the customer written at the end comes from the last item in
        // the array.
        String this_customer_code="";
        String this_customer_name="";
        String this_customer_address_billing="";
        String this_customer_address_delivery="";
        String this_customer_gst="";

        String accept_link = URL_bill_order + "?u=" + Uri.encode(pserver_username) +
                "&p=" + Uri.encode(md5(pserver_password)) + "&d=" + Uri.encode(android_id) +"&t=" + Uri.encode(fcm_token);

        for (Map.Entry<String, String> entry : data_hashmap.entrySet()) {
            accept_link = accept_link + "&" + Uri.encode(entry.getKey()) + "=" + Uri.encode(entry.getValue());
        }

        try {

            Log.d("OrderSession", "Start");
            Log.d("OrderSession", "Connect: " + URL_bill_order);
            String json_string = read_reply(accept_link, "OrderSession");
            Log.d("OrderSession", "Content Return: " + json_string);

            JSONObject jObject = new JSONObject(json_string);
            // A missing "order_item" array throws here, before the transaction begins, so the cart
            // stays untouched.
            JSONArray jArray_content = jObject.getJSONArray("order_item");

            //Carry Out Clear Cart
            posDB.beginTransaction();
            // Runs inside the transaction begun just above; if upload_status ends false,
            // endTransaction rolls these deletes back along with any inserts, so the old cart
            // remains.
            posDB.execSQL("delete from t_cart_payment_info; ");
            posDB.execSQL("delete from t_cart; ");
            posDB.execSQL("delete from t_cart_addon; ");

            // Resets the cart customer to cash sales inside the transaction; after a commit it is
            // replaced by the order's customer.
            posDB.execSQL(" update " +
                    "  t_cart_customer  set  ctc_code = 'CASH',  ctc_name = 'Cash Sales',  ctc_gst_no = '',  ctc_group = '',  ctc_discount_percentage = '0',  ctc_address_billing = '',  ctc_address_delivery = ''    ;");
            posDB.execSQL("delete from t_cart_staff; ");

            for (int i = 0; i < jArray_content.length(); i++) {

                Log.d("OrderSession", "Processing Object: " + String.valueOf(i));
                try {
                    JSONObject oneObject = jArray_content.getJSONObject(i);

                    //Get Current Time Stamp
                    Calendar c = Calendar.getInstance();
                    // Read per item, so each row gets its own timestamp.
                    yr = c.get(Calendar.YEAR);
                    mon = c.get(Calendar.MONTH);
                    dy = c.get(Calendar.DAY_OF_MONTH);
                    hr = c.get(Calendar.HOUR_OF_DAY);
                    min = c.get(Calendar.MINUTE);
                    sec = c.get(Calendar.SECOND);

                    this_time_stamp = "";
                    // MONTH is zero-based, hence +1; with mon=2, dy=5, hr=9, min=7, sec=3 the
                    // stamp ends "-03-05 09:07:03 " with a trailing space, and the +0 terms change
                    // nothing.
                    this_time_stamp = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";
                    this_time_stamp = this_time_stamp + String.format("%02d", hr + 0) + ":" + String.format("%02d", min + 0) + ":" + String.format("%02d", sec) + " ";
                    this_time_stamp_date_only = yr + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " ";



                    //Load Customer Code, Name and Address
                    this_customer_code=oneObject.getString("customer_code");
                    // Missing customer keys throw a JSONException that skips this item and marks
                    // the whole billing as failed.
                    this_customer_name=oneObject.getString("customer_name");
                    this_customer_address_billing=oneObject.getString("customer_address_billing");
                    this_customer_address_delivery=oneObject.getString("customer_address_delivery");
                    this_customer_gst=oneObject.getString("customer_gst");


                    //Insert Product into Cart



                    String input_pdt_code="";
                    double input_discount_percentage=0;
                    double input_discount_value=0;
                    double before_gst_amount=0,gst_amount=0,gst_percentage=0,total_amount=0;
                    double this_unit_price=0,total_addon_amount=0, product_amount=0,product_quantity=0;
                    double total_discount=0;

                    String gst_mode="",gst_code="",color_code="",size_code="",pattern_code="",product_quantity_string="",
                            this_product_id="",staff_code="";


                    input_pdt_code =oneObject.getString("product_code");
                    product_quantity_string =oneObject.getString("product_quantity");
                    // A non-numeric quantity throws NumberFormatException, which is not a
                    // JSONException; the outer catch stops the loop and the transaction rolls
                    // back.
                    product_quantity= Double.valueOf(product_quantity_string);




                    // Matched by product code with a bound parameter; a code not found locally
                    // skips the item without marking failure.
                    Cursor cursor = posDB.rawQuery("select * from t_product where pdt_code = ? ", new String[]{input_pdt_code});
                    if (cursor != null ) {
                        if  (cursor.moveToFirst()) {

                            this_product_id=cursor.getString(cursor.getColumnIndex("pdt_id"));
                            // The price column is read as text and parsed; an unparsable value
                            // throws into the outer catch and rolls everything back.
                            this_unit_price=Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_price")));

                            // No customer discount is applied
                            input_discount_percentage=0;
                            input_discount_value=0;

                            total_addon_amount=0;

                            // With price 12.50 and quantity 2, product_amount is 25.0; the
                            // discount and add-on terms are zero, so before_gst_amount is also
                            // 25.0.
                            product_amount = (this_unit_price * product_quantity) + total_addon_amount;
                            total_discount = roundTwoDecimals(((product_amount * input_discount_percentage) / 100) + input_discount_value);
                            before_gst_amount = product_amount - total_discount;

                            gst_percentage=0;
                            // A product whose GST code has no row in t_gst keeps a rate of 0.
                            Cursor cursor_gst = posDB.rawQuery("select * from t_gst where gst_code = '" + cursor.getString(cursor.getColumnIndex("pdt_gst_code")) + "' ", null);
                            if (cursor_gst != null) {
                                if (cursor_gst.moveToFirst()) {
                                    gst_percentage = cursor_gst.getDouble(cursor_gst.getColumnIndex("gst_percentage"));
                                }
                                cursor_gst.close();
                            }

                            gst_code = cursor.getString(cursor.getColumnIndex("pdt_gst_code"));
                            gst_mode = cursor.getString(cursor.getColumnIndex("pdt_gst_mode"));

                            // GST is worked per item only when GST is on and computed per ITEM;
                            // otherwise the row is stored with no GST fields and the amount only
                            // rounded.
                            if (set_gst.equals("YES")) {
                                //From Setting : Per Item or Per Receipt
                                if (set_gst_computation.equals("ITEM")) {
                                    // Inclusive: the price already holds the tax. For 25.0 at 6%,
                                    // gst_amount is 25*6/106, about 1.41509, which rounds to 1.42;
                                    // total stays 25.0 and before_gst becomes about 23.58.
                                    if (gst_mode.equals("INCLUSIVE")) {
                                        gst_amount = roundTwoDecimals((before_gst_amount * gst_percentage) / (gst_percentage + 100));
                                        total_amount = roundTwoDecimals(before_gst_amount);
                                        before_gst_amount = total_amount - gst_amount;
                                    } else {
                                        // Exclusive: the tax is added on top. For 25.0 at 6%,
                                        // gst_amount is 1.5 and total_amount is 26.5.
                                        gst_amount = roundTwoDecimals((before_gst_amount * gst_percentage) / 100);
                                        total_amount = roundTwoDecimals(before_gst_amount + gst_amount);
                                    }
                                } else {
                                    // Per-receipt GST is not applied to the row; the mode, code
                                    // and rate are blanked so the row carries no tax data.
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

                            //Placeholder
                            pattern_code="";
                            size_code="";
                            color_code="";


                            // One row per found item, with cart id fixed at '1' and empty serial
                            // number and remark; the quantity is parsed again from the same
                            // string, giving the same value, and the salesperson is empty. A NULL
                            // column passed through String.valueOf is stored as the text "null".
                            posDB.execSQL("insert into t_cart (" +
                                    "   crt_cart_id ," +
                                    "   crt_product_id ," +
                                    "   crt_product_code, " +
                                    "   crt_product_barcode, " +
                                    "   crt_product_name, " +
                                    "   crt_serial_no, " +
                                    "   crt_remark, " +
                                    "   crt_color, " +
                                    "   crt_size, " +
                                    "   crt_pattern, " +
                                    "   crt_price , " +
                                    "   crt_cost, " +
                                    "   crt_quantity, " +
                                    "   crt_uom, " +
                                    "   crt_total_addon, " +
                                    "   crt_discount_percentage, " +
                                    "   crt_discount_value, " +
                                    "   crt_discount_total, " +
                                    "   crt_total_before_gst, " +
                                    "   crt_gst_mode, " +
                                    "   crt_gst_code, " +
                                    "   crt_gst_percentage, " +
                                    "   crt_gst_amount, " +
                                    "   crt_total_amount, " +
                                    "   crt_salesperson, " +
                                    "   created_date, " +
                                    "   modified_date " +
                                    "   ) values (  '1',   ?,   ?,   ?,   ?,   '',   '',   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,   ?,  ?  );",
                                    new Object[]{cursor.getString(cursor.getColumnIndex("pdt_id")),
                                    cursor.getString(cursor.getColumnIndex("pdt_code")),
                                    String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_barcode"))),
                                    String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_name"))), color_code, size_code, pattern_code,
                                    String.valueOf(this_unit_price), String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_cost"))),
                                    String.valueOf(Double.valueOf(product_quantity_string).doubleValue() + (double) 0),
                                    String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_uom"))), String.valueOf(total_addon_amount),
                                    String.valueOf(input_discount_percentage),
                                    String.valueOf(input_discount_value), String.valueOf(total_discount),
                                    String.valueOf(before_gst_amount), gst_mode,
                                    String.valueOf(gst_code), String.valueOf(gst_percentage),
                                    String.valueOf(gst_amount), String.valueOf(total_amount),
                                    staff_code, this_time_stamp, this_time_stamp});


                            long insert_id = 0;

                            // Reads the highest ROWID in t_cart; the table was emptied above, so
                            // this is the row just inserted.
                            String query_last_id = "SELECT ROWID from t_cart order by ROWID DESC limit 1; ";


                            Cursor cursor_last_id = posDB.rawQuery(query_last_id, null);
                            if (cursor_last_id != null) {
                                if (cursor_last_id.moveToFirst()) {
                                    insert_id = cursor_last_id.getLong(0);

                                }
                                cursor_last_id.close();
                            }

                        }
                        // Closed whether or not the product was found.
                        cursor.close();
                    }

                    // Finish Insert Product into Cart

                } catch (JSONException e) {
                    // Marks the billing as failed but keeps looping; the rollback at the end still
                    // discards every row.
                    Log.d("OrderSession", "JSON Error" + e);
                    upload_status=false;
                }
            }

        } catch (MalformedURLException e) {
            Log.e("OrderSession", "URL Malformed ", e);
            e.printStackTrace();
            upload_status=false;
        } catch (ProtocolException e) {
            Log.e("OrderSession", "Protocal Exception ", e);
            e.printStackTrace();
            upload_status=false;
        } catch (IOException e) {
            Log.e("OrderSession", "IO Exception ", e);
            e.printStackTrace();
            upload_status=false;
        } catch (Exception e) {
            Log.e("OrderSession", "Exception ", e);
            e.printStackTrace();
            upload_status=false;
        }

        try {
            Log.d("OrderSession", "Done");
        } catch (Exception q) {
            Log.e("OrderSession", "Connection Fail: ", q);
            upload_status=false;
        }

        // Commits only when everything succeeded; the inTransaction check covers failures thrown
        // before beginTransaction ran.
        if (posDB.inTransaction()) {
            if (upload_status) posDB.setTransactionSuccessful();
            posDB.endTransaction();
        }

        // Runs after the commit and outside the transaction, and only on success, so a failed
        // billing leaves the customer as it was before this call.
        if (upload_status) {
            posDB.execSQL(" update " +
                    "  t_cart_customer  set  ctc_code = ?,  ctc_name = ?,  ctc_gst_no = ?,  ctc_group = '',  ctc_discount_percentage = '0',  ctc_address_billing = ?,  ctc_address_delivery = ?    ;",
                    new Object[]{this_customer_code, this_customer_name, this_customer_gst, this_customer_address_billing, this_customer_address_delivery});
        }
            return upload_status;
    }


    // Reads the server's whole reply to link; the stream and the connection are closed either way.
    static String read_reply(String link, String log_tag) throws IOException {
        // getInputStream throws an IOException for HTTP error statuses, and callers treat that as
        // a failed request.
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        InputStream is = null;
        StringBuilder sb = new StringBuilder();
        try {
            is = connection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            Log.d(log_tag, "Connected");

            String line = null;
            // Lines are joined without separators; JSON parsing is unaffected except inside string
            // values that span lines.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            if (is != null) is.close();
            connection.disconnect();
        }
        return sb.toString();
    }

    // Normal MD5 Function
    public final static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII passwords hash that
            // charset's bytes.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking turns the signed byte into 0 to 255; byte -1 gives "ff" and byte 10
                // gives "a", padded below to "0a", so the result is always 32 hex characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);

                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Returned only when MD5 is unavailable.
        return "";
    }

    /**
     * Rounds through text: "#.##" keeps at most two decimals and drops trailing zeros (25.0
     * becomes "25", 1.41509 becomes "1.42"), and Locale.US keeps '.' as the separator so
     * Double.valueOf can parse it back.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        return Double.valueOf(twoDForm.format(d));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only the NEW tab may have created a MyLocation; the catch covers the case where no
        // accept dialog was ever opened and myLocation is still null.
        if (location_setting)  {
            try {
                myLocation.end_location_listerner();
                myLocation = null;
            } catch (NullPointerException ex) {}
        }

        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is ignored here.
        if (mReceiver != null) {
            try {
                getContext().unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException ex) {
            }
        }

        // A running billing task has acquired its own reference, so posDB stays usable until that
        // task's onPostExecute releases it.
        posDB.close();
        tranDB.close();
    }




}
