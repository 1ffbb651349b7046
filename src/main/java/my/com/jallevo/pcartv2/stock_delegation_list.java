/*
 * Shows the device's delegation documents for its default warehouse as a refreshable list, fetched
 * from a server as JSON, and shows the document number of a tapped row as a full-screen QR code.
 * onCreate reads server credentials, the warehouse code and the screen orientation from the first
 * row of the local t_setting table into fields, which download_document_async later reads to build
 * its request URL. A download starts from onCreate, from onResume, from a swipe refresh and from
 * closing the QR dialog, so the list is rebuilt after each of these. pop_qr_display must store the
 * document number in this_qr_code_string before encodeAsBitmap runs, because the encoder reads
 * that shared field.
 */
package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class stock_delegation_list extends AppCompatActivity {

    /**
     * Opened in onCreate only long enough to read settings, then closed again.
     */
    SQLiteDatabase posDB;
    String pserver_address = "";
    String pserver_username = "";
    String pserver_password = "";
    String set_default_warehouse_code = "";
    /**
     * Sent to the server as the d query parameter to identify this device.
     */
    String android_id = "";
    /**
     * No code in this class assigns it, so the t query parameter always carries this initial
     * value.
     */
    String fcm_token = "";
    ListView documentList;
    SwipeRefreshLayout SwipeRefreshLayout;
    /**
     * Set true in onPreExecute and back to false at the end of onPostExecute of each download
     * task.
     */
    boolean is_loading = false;

    /**
     * Shared between pop_qr_display, which writes it, and encodeAsBitmap, which encodes whatever
     * it holds at call time.
     */
    String this_qr_code_string = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.stock_delegation_list);

        posDB = openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);

        android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Only the first row is read; the settings table is treated as a single-row store.
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if ((cursor_setting != null) && (cursor_setting.moveToFirst())) {
            String set_orientation = cursor_setting.getString(cursor_setting.getColumnIndex("set_orientation"));
            pserver_username = cursor_setting.getString(cursor_setting.getColumnIndex("set_pserver_username"));
            pserver_password = cursor_setting.getString(cursor_setting.getColumnIndex("set_pserver_password"));
            pserver_address = cursor_setting.getString(cursor_setting.getColumnIndex("set_pserver_address"));
            set_default_warehouse_code = cursor_setting.getString(cursor_setting.getColumnIndex("set_default_warehouse_code"));

            // Any orientation value other than these two exact strings leaves the activity's
            // default orientation unchanged.
            if (set_orientation.equals("PORTRAIT")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if (set_orientation.equals("LANDSCAPE")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        cursor_setting.close();
        posDB.close();

        documentList = findViewById(R.id.documentList);

        SwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        SwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Runs when the user pulls the list down.
                        refresh_document();
                    }
                }
        );

        documentList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                                    @Override
                                                    public boolean onItemLongClick(AdapterView<?> arg0, View view, int pos, long id) {
                                                        TextView view1 = view.findViewById(R.id.list_id);

                                                        // Returning true consumes the long press, so the
                                                        // short-click handler below does not also fire for
                                                        // the same gesture.
                                                        return true;
                                                    }
                                                }

        );

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                TextView view1 = view.findViewById(R.id.list_id);


                // The row's document number comes from the list_doc_no view, which the adapter
                // filled from the "doc_no" map key of that row.
                TextView txt = view.findViewById(R.id.list_doc_no);
                String doc_no = txt.getText().toString();

                pop_qr_display(doc_no);


            }
        };

        documentList.setOnItemClickListener(itemClickListener);



        // On a fresh launch Android calls onResume right after this, which starts another download
        // task as well.
        new download_document_async().execute();

    }

    /**
     * Acts only while the swipe spinner is showing; the spinner is stopped first because the
     * task's own progress dialog takes over as the busy indicator.
     */
    private void refresh_document() {
        if (SwipeRefreshLayout.isRefreshing()) {
            SwipeRefreshLayout.setRefreshing(false);
            new download_document_async().execute();
        }
    }


    /**
     * Builds a non-cancelable dialog showing the document number and its QR code, stretched to
     * fill the screen; only the close button dismisses it.
     */
    public void pop_qr_display(String doc_no) {

        LayoutInflater li = LayoutInflater.from(this);
        View promptView = li.inflate(R.layout.pop_qr_code, null, false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);
        // Must be assigned before encodeAsBitmap is called, since the encoder takes its input from
        // this field and not from a parameter.
        this_qr_code_string = doc_no;

        TextView textView_document_no = promptView.findViewById(R.id.textView_document_no);
        textView_document_no.setText(this_qr_code_string);

        ImageView qr_code_imageView = promptView.findViewById(R.id.qr_code_imageView);

        try {
            // A null result, from the unsupported-format path, leaves the image view with no
            // bitmap.
            Bitmap bitmap = encodeAsBitmap();
            qr_code_imageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        alertDialogBuilder.setCancelable(false);

        final AlertDialog alertD = alertDialogBuilder.create();
        // Clearing these two flags lets the dialog window take focus and interact with the soft
        // keyboard, which the next line asks to keep visible.
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        // Copies the window's current attributes so that only width and height change when they
        // are set back.
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        alertD.show();

        // The listener is attached after show; it closes the dialog and reloads the document list.
        ImageButton button_close = promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new PopQRCustomListener(alertD, promptView));


    }

    /**
     * Renders this_qr_code_string as a 200 by 200 QR code bitmap, black where a matrix bit is set
     * and white elsewhere, both fully opaque.
     */
    Bitmap encodeAsBitmap() throws WriterException {
        final int WHITE = 0xFFFFFFFF;
        final int BLACK = 0xFF000000;
        int WIDTH = 200;
        int HEIGHT = 200;
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(this_qr_code_string, BarcodeFormat.QR_CODE, WIDTH, HEIGHT, null);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        // Width and height are read back from the matrix, not taken from the requested size, so
        // the pixel array matches what the writer actually produced.
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Pixels are stored row by row: with w = 200, the point x = 3, y = 2 goes to index 2 *
            // 200 + 3 = 403.
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A stride of w matches the row-major layout of the pixel array filled above.
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the list each time the activity comes back to the foreground.
        new download_document_async().execute();

    }

    /**
     * Returns the MD5 digest of s as lowercase hexadecimal, 32 characters for the 16-byte digest,
     * or an empty string if the MD5 algorithm is unavailable; the bytes use the platform default
     * charset.
     */
    public static final String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF stops negative bytes from sign-extending: byte -1 becomes 255
                // and yields "ff" instead of "ffffffff".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads single-digit values so every byte takes two characters, e.g. 0x0A gives "a"
                // and then "0a".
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

    /**
     * Click handler for the QR dialog's close button, holding the dialog it must cancel.
     */
    class PopQRCustomListener implements View.OnClickListener {

        private final Dialog dialog;

        private final View promptView;

        public PopQRCustomListener(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;
        }

        @Override
        public void onClick(View v) {
            // Only the close button id is handled; clicks from any other view do nothing.
            switch (v.getId()) {

                case R.id.button_close:
                    dialog.cancel();
                    // Starts a new download so the list is fresh after the dialog closes.
                    new download_document_async().execute();
                    break;

            }

        }
    }


    ///////////////////////// JSON DOCUMENT ///////////////////////////////////////////
    public class download_document_async extends AsyncTask<String, Integer, Void> {
        /**
         * Spinner shown for the whole run of this task and dismissed in onPostExecute.
         */
        ProgressDialog pDialog;
        /**
         * A new list per task instance, so each run rebuilds the rows from scratch and never
         * appends to an earlier result.
         */
        ArrayList<HashMap<String, String>> mylist = new ArrayList<>();
        HashMap<String, String> map = new HashMap<>();

        /**
         * Defaults to true, so an empty "login" array is treated as a successful login.
         */
        boolean is_login = true;
        /**
         * Becomes true only after both the "login" and "document" arrays have been read; any
         * exception before that leaves it false and leads to the load-failure dialog.
         */
        boolean connection_status = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            is_loading = true;
            pDialog = new ProgressDialog(stock_delegation_list.this);
            pDialog.setTitle("Getting Data");
            pDialog.setMessage("Please wait");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            pDialog.show();
        }

        protected Void doInBackground(String... arg0) {
            // Every parameter value is percent-encoded, and the password is sent as its MD5 hex
            // digest instead of in plain form.
            String web_link = "http://" + pserver_address + "/sync_json/get_self_delegation_document.php?" +
                    "d=" + Uri.encode(android_id) +
                    "&u=" + Uri.encode(String.valueOf(pserver_username)) +
                    "&p=" + Uri.encode(String.valueOf(md5(pserver_password))) +
                    "&t=" + Uri.encode(String.valueOf(fcm_token)) +
                    "&warehouse=" + Uri.encode(set_default_warehouse_code);

            try {
                Log.d("GetDocument", "Start");

                String content_return = null;
                try {


                    // The query string carries the credentials, so only the endpoint is logged
                    Log.d("GetDocument", "Connect: http://" + pserver_address + "/sync_json/get_self_delegation_document.php");

                    URL url = new URL(web_link);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    InputStream is = null;
                    StringBuilder sb = new StringBuilder();
                    try {
                        is = connection.getInputStream();
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        Log.d("GetDocument", "Connected");
                        String line;
                        // readLine strips line breaks, so the body is joined into one string
                        // before JSON parsing.
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                    } finally {
                        if (is != null) is.close();
                        connection.disconnect();
                    }
                    content_return = sb.toString();
                    sb.delete(0, sb.length());

                    Log.d("GetDocument", "Content Return: " + content_return);

                    String json_string = content_return;

                    JSONObject jObject = new JSONObject(json_string);
                    // A missing "login" or "document" key throws JSONException, which the generic
                    // catch below handles, leaving connection_status false.
                    JSONArray jArray_content_login = jObject.getJSONArray("login");
                    for (int i = 0; i < jArray_content_login.length(); i++) {
                        Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                        try {
                            JSONObject oneObject = jArray_content_login.getJSONObject(i);
                            String login_status = oneObject.getString("status");
                            // Compared exactly and case-sensitively; if the array has several
                            // entries, the last entry's status decides is_login.
                            if (login_status.equals("YES")) {
                                is_login = true;
                            } else {
                                is_login = false;
                            }

                        } catch (JSONException e) {
                            Log.d("GetDocument", "JSON Error" + e);
                        }
                    }

                    JSONArray jArray_content_product = jObject.getJSONArray("document");

                    for (int i = 0; i < jArray_content_product.length(); i++) {
                        Log.d("GetDocument", "Processing Object: " + String.valueOf(i));
                        try {
                            JSONObject oneObject = jArray_content_product.getJSONObject(i);
                            // Pulling items from the array
                            Log.d("GetDocument", "ID: " + oneObject.getString("id"));

                            // A new map for each document, so every row in mylist is a distinct
                            // object.
                            map = new HashMap<>();
                            map.put("id", oneObject.getString("id"));
                            map.put("doc_no", oneObject.getString("doc_no"));
                            map.put("module", oneObject.getString("module"));
                            map.put("date", oneObject.getString("date"));
                            map.put("remark", oneObject.getString("remark"));
                            map.put("warehouse_code", oneObject.getString("warehouse_code"));


                            mylist.add(map);


                        } catch (JSONException e) {
                            Log.d("GetDocument", "JSON Error" + e);
                        }
                    }

                    connection_status = true;


                } catch (MalformedURLException e) {
                    Log.e("GetDocument", "URL Malformed ", e);
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    Log.e("GetDocument", "Protocal Exception ", e);
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.e("GetDocument", "IO Exception ", e);
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e("GetDocument", "Exception ", e);
                    e.printStackTrace();
                }


                Log.d("GetDocument", "Done");

            } catch (Exception e) {
                Log.e("GetDocument", "Connection Fail: ", e);
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            // The dialog is dismissed first on every outcome, so the screen is never left blocked
            // by the spinner.
            pDialog.dismiss();
            if (connection_status) {
                if (is_login) {
                    // SimpleAdapter pairs the key array and the view id array by position, e.g.
                    // "doc_no" fills list_doc_no, which the item click handler reads back.
                    SimpleAdapter productListAdapter = new MySimpleCursorAdapter(stock_delegation_list.this.getApplicationContext(),
                            mylist,
                            R.layout.row_delegation_document,
                            new String[]{"id", "doc_no", "date", "remark", "module", "warehouse_code"
                            },
                            new int[]{R.id.list_id, R.id.list_doc_no, R.id.list_date, R.id.list_remark, R.id.list_module, R.id.list_warehouse_code
                            });

                    documentList.setAdapter(productListAdapter);
                } else {
                    AlertDialog confirmation_DialogBox = new AlertDialog.Builder(stock_delegation_list.this)
                            .setTitle("Fail")
                            .setCancelable(false)
                            .setMessage("Fail login to server")
                            .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    confirmation_DialogBox.show();
                    // The button exists only once show has been called, so it is recolored after
                    // show.
                    confirmation_DialogBox.getButton(confirmation_DialogBox.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(stock_delegation_list.this, R.color.colorPrimary));
                }
            } else {
                AlertDialog confirmation_DialogBox = new AlertDialog.Builder(stock_delegation_list.this)
                        .setTitle("Fail")
                        .setCancelable(false)
                        .setMessage("Fail to load your delegation document(s).")
                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                confirmation_DialogBox.show();
                confirmation_DialogBox.getButton(confirmation_DialogBox.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(stock_delegation_list.this, R.color.colorPrimary));
            }

            is_loading = false;


        }
    }


    /**
     * Uses SimpleAdapter's binding of map values to TextViews unchanged; getView returns the row
     * exactly as the parent class builds it.
     */
    public class MySimpleCursorAdapter extends SimpleAdapter {

        public MySimpleCursorAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The parent class handles view recycling through convertView and fills each mapped
            // TextView from the row's map.
            View view = super.getView(position, convertView, parent);

            TextView view1 = view.findViewById(R.id.list_id);


            return view;
        }
    }


}
