/*
 * Lets the user pick a product, quantity and reason, posts that stock delegation to the configured
 * server over HTTP, and shows the returned document number as a QR code. onCreateView reads the
 * server credentials and default warehouse from the local settings table and fills the product
 * spinner from the product table. Confirming copies the form into shared fields that
 * confirm_delegation_transfer_async reads on its worker thread. The login and posting flags set by
 * that task decide the message in onPostExecute, and a successful posting calls pop_qr_display,
 * which renders the code through encodeAsBitmap.
 */
package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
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
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class f_mobile_stock_delegation extends Fragment {

    /**
     * The context argument is ignored; the fragment is created with no arguments bundle.
     */
    public static Fragment newInstance(Context context) {
        f_mobile_stock_delegation f = new f_mobile_stock_delegation();

        return f;
    }

    Context this_context;
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    /**
     * Written by the background task and read in onPostExecute; the message is reset at the start
     * of every run, while the document number is only read after a run that set it.
     */
    String server_return_message = "";
    String server_return_document_no = "";

    /**
     * Filled once from the first t_setting row in onCreateView; they stay empty strings if that
     * table has no row.
     */
    String fcm_token = "";
    String pserver_address = "";
    String pserver_username = "";
    String pserver_password = "";
    String set_default_warehouse_code = "";

    /**
     * Sent to the server as the d query parameter to identify this device.
     */
    String android_id;

    Spinner select_product_spinner;
    EditText select_quantity_edittext;
    EditText select_reason_edittext;

    /**
     * Maps product code to product name in insertion order, so the spinner lists the placeholder
     * first and then products in query order; a repeated pdt_code replaces the earlier name but
     * keeps the earlier position.
     */
    LinkedHashMap mapData;

    /**
     * Snapshot of the form taken when the user confirms, so doInBackground reads plain strings
     * instead of touching views from the worker thread.
     */
    String selected_product_code = "";
    String selected_quantity  = "";
    String selected_reason = "";


    @Override public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        // Both databases are closed again at the end of this method; later callbacks use only the
        // values copied into fields here.
        posDB    = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB    = getActivity().openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);


        View view = inflater.inflate(R.layout.f_mobile_stock_delegation, null);

        this_context = this.getContext();

        // Only the first settings row is read, even if the table holds more.
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        if (cursor != null && cursor.moveToFirst()) {
            pserver_username              = cursor.getString(cursor.getColumnIndex("set_pserver_username"));
            pserver_password              = cursor.getString(cursor.getColumnIndex("set_pserver_password"));
            pserver_address               = cursor.getString(cursor.getColumnIndex("set_pserver_address"));
            set_default_warehouse_code    = cursor.getString(cursor.getColumnIndex("set_default_warehouse_code"));
            fcm_token                     = cursor.getString(cursor.getColumnIndex("set_fcm_token"));
        }
        cursor.close();

        android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        select_product_spinner      = (Spinner) view.findViewById(R.id.select_product);
        select_quantity_edittext    = (EditText) view.findViewById(R.id.select_quantity);
        select_reason_edittext      = (EditText) view.findViewById(R.id.select_reason);


        mapData = new LinkedHashMap<String, String>();
        mapData.put("", "Select Product");
        // moveToFirst followed by the do/while visits every product row; an empty table leaves
        // only the placeholder entry.
        Cursor c2 = posDB.rawQuery("SELECT * FROM t_product   ",null);
        if(c2 != null && c2.getCount() > 0){
            c2.moveToFirst();
            if (c2 != null) {
                do {
                    mapData.put(c2.getString(c2.getColumnIndex("pdt_code")), c2.getString(c2.getColumnIndex("pdt_name")));
                } while (c2.moveToNext());
            }
        }
        if (c2 != null) {
            c2.close();
        }

        // The confirm handler casts the selected item to a Map.Entry, so this adapter's items are
        // expected to be the map's entries.
        LinkedHashMapAdapter Category_adapter = new LinkedHashMapAdapter(getContext(), android.R.layout.simple_spinner_item, mapData);
        Category_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        select_product_spinner.setAdapter(Category_adapter);

        // Default quantity is 1; the field is sent as typed text and is not parsed or
        // range-checked here.
        select_quantity_edittext.setText("1");

        ImageButton button_document = (ImageButton) view.findViewById(R.id.btn_documents);
        button_document.setOnClickListener(new Button.OnClickListener() {
            @Override public void onClick(View view) {
                Intent act_open_entry = new Intent(getContext(), stock_delegation_list.class);
                startActivity(act_open_entry);
            }
        });


        Button button_confirm = (Button) view.findViewById(R.id.btn_confirm);
        button_confirm.setOnClickListener(new Button.OnClickListener() {
            @Override public void onClick(View view) {
                // Posting happens only after this non-cancelable dialog is answered with Yes;
                // Cancel just closes it.
                AlertDialog confirmation_DialogBox = new AlertDialog.Builder(getContext())
                        .setTitle("Confirm Stock Delegation")
                        .setCancelable(false)
                        .setMessage("Are you sure ?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // If the placeholder is still selected its key is sent as the
                                // product code; nothing here blocks that.
                                Map.Entry<String,String> item = (Map.Entry<String,String>) select_product_spinner.getSelectedItem();
                                selected_product_code = item.getKey();
                                selected_quantity   = select_quantity_edittext.getText().toString();
                                selected_reason     = select_reason_edittext.getText().toString();
                                // A new task object is created on every confirm because an
                                // AsyncTask instance can be executed only once.
                                new confirm_delegation_transfer_async().execute();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                confirmation_DialogBox.show();
                // getButton returns the buttons only after show has built the dialog, so the
                // colouring has to follow show.
                confirmation_DialogBox.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                confirmation_DialogBox.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            }
        });

        posDB.close();
        tranDB.close();

        return view;
    }

    /**
     * Builds a full-screen, non-cancelable dialog showing the document number as text and as a QR
     * image; if encodeAsBitmap returns null the image view is simply left empty.
     */
    public void pop_qr_display(String doc_no){
        final String this_qr_code_string = doc_no;

        LayoutInflater li = LayoutInflater.from(getContext());
        View promptView = li.inflate(R.layout.pop_qr_code, null, false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(promptView);

        TextView textView_document_no = (TextView) promptView.findViewById(R.id.textView_document_no);
        textView_document_no.setText(this_qr_code_string);

        ImageView qr_code_imageView = (ImageView) promptView.findViewById(R.id.qr_code_imageView);
        Bitmap bitmap = null;
        try {
            bitmap = encodeAsBitmap(this_qr_code_string);
            qr_code_imageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        alertDialogBuilder.setCancelable(false);

        final AlertDialog alertD = alertDialogBuilder.create();

        // Clearing these two flags lets the dialog window take focus and interact with the soft
        // keyboard, which the next line then asks to keep visible.
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Copying the current window attributes first means only width and height change, keeping
        // every other dialog setting.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        //This makes the dialog take up the full width and height
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        alertD.show();

        ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
        // Because the dialog is non-cancelable, this close button is the way to dismiss it.
        button_close.setOnClickListener(new PopQRCustomListener(alertD, promptView));
    }

    /**
     * Dispatches on the clicked view's id; here it is attached only to the close button, and the
     * button_add case does nothing.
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
            int id = v.getId();
            switch (id) {
                case R.id.button_add:
                    break;
                case R.id.button_close:
                    dialog.cancel();
                    break;
            }
        }
    }

    /**
     * Returns the MD5 digest of s as lowercase hex, using the platform default charset for the
     * bytes, and returns an empty string if MD5 is unavailable.
     */
    public static final String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF stops a negative byte from sign-extending, so byte -1 becomes
                // ff; the loop below pads single digits, so byte 10 becomes 0a and the result is
                // always 32 characters.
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

    /**
     * Encodes the text as a QR BitMatrix of the requested size and copies it into an ARGB bitmap;
     * returns null when ZXing rejects the arguments, and lets WriterException reach the caller.
     */
    Bitmap encodeAsBitmap(String this_qr_code_string) throws WriterException {
        final int WHITE = 0xFFFFFFFF;
        final int BLACK = 0xFF000000;
        final int WIDTH = 200;
        final int HEIGHT = 200;
        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(this_qr_code_string, BarcodeFormat.QR_CODE, WIDTH, HEIGHT, null);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        // Width and height are read back from the matrix instead of reusing the constants, because
        // the encoder decides the final dimensions.
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Pixels are stored row by row, so with w = 200 the module at x = 3, y = 2 goes to
            // index 2 * 200 + 3 = 403.
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The stride of w matches the row-by-row layout of the pixels array.
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Sends the request on a worker thread and keeps the outcome in per-instance flags that start
     * false for each run and are read in onPostExecute on the UI thread.
     */
    public class confirm_delegation_transfer_async extends AsyncTask<String, Integer, Void> {
        ProgressDialog pDialog;
        boolean save_status = false;
        boolean connection_status = false;
        boolean is_loading  = true;
        boolean is_login    = false;

        @Override protected void onPreExecute() {
            super.onPreExecute();
            is_loading = true;
            server_return_message = "";

            // The spinner is non-cancelable, so the user cannot use the form until onPostExecute
            // dismisses it.
            pDialog = new ProgressDialog(getContext());
            pDialog.setTitle("Processing Data");
            pDialog.setMessage("Please wait");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.show();
        }

        @Override protected Void doInBackground(String... arg0) {

            // The password is sent as its MD5 hex and each value goes through Uri.encode, so
            // spaces or ampersands in a reason cannot break the query; String.valueOf turns a null
            // setting into the text null rather than throwing.
            String get_invoice_link = "http://" + pserver_address + "/sync_json/create_delegation_entry.php?"
                    + "u=" + Uri.encode(String.valueOf(pserver_username))
                    + "&p=" + Uri.encode(String.valueOf(md5(pserver_password)))
                    + "&d=" + Uri.encode(String.valueOf(android_id))
                    + "&t=" + Uri.encode(String.valueOf(fcm_token))
                    + "&warehouse=" + Uri.encode(set_default_warehouse_code)
                    + "&pdt_code=" + Uri.encode(selected_product_code)
                    + "&quantity=" + Uri.encode(selected_quantity)
                    + "&reason=" + Uri.encode(selected_reason);

            try {
                Log.d("GetDocument", "Start");
            } catch (Exception e) {
                Log.e("GetDocument", "Connection Fail: ", e);
                return null;
            }

            try {
                // Log only the server address, the query carries credentials
                Log.d("GetDocument", "Connect: "+pserver_address);
                URL url = new URL(get_invoice_link);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // getInputStream sends the GET request; an HTTP error status throws an
                // IOException, whose message becomes the reason shown to the user.
                InputStream is = connection.getInputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                Log.d("GetDocument", "Connected");

                StringBuilder sb = new StringBuilder();
                String line;
                // readLine drops line breaks, so the lines are joined without separators, which
                // does not affect parsing the JSON.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }

                String return_message = sb.toString();
                connection.disconnect();
                is.close();
                sb.delete(0, sb.length());

                Log.d("GetDocument", "Content Return: "+return_message);

                // The reply is expected to be an object holding a login array and a posting array;
                // a missing array throws JSONException, which the generic catch logs, leaving
                // every flag false.
                final JSONObject jObject = new JSONObject(return_message);
                final JSONArray jArray_content_login = jObject.getJSONArray("login");
                // is_login becomes true if any login entry has status YES; an entry that fails to
                // parse is logged and skipped.
                for (int i=0; i<jArray_content_login.length(); i++){
                    Log.d("GetDocument", "Processing Object: "+String.valueOf(i));

                    JSONObject oneObject;
                    try {
                        oneObject = jArray_content_login.getJSONObject(i);
                        // Pulling items from the array
                        if (oneObject.getString("status").equals("YES")) {
                            is_login = true;
                        }
                    } catch (JSONException e) {
                        Log.d("GetDocument", "JSON Error"+e);
                    }
                }

                if(is_login){
                    // The posting array is read only after a successful login; each readable entry
                    // overwrites the message, save_status stays true once any entry reports YES,
                    // and the document number comes from the last YES entry.
                    final JSONArray jArray_content = jObject.getJSONArray("posting");
                    for (int i=0; i<jArray_content.length(); i++){
                        Log.d("GetDocument", "Processing Object: "+String.valueOf(i));

                        JSONObject oneObject;
                        try {
                            oneObject = jArray_content.getJSONObject(i);
                            // Pulling items from the array
                            if (oneObject.getString("status").equals("YES")) {
                                save_status = true;
                                server_return_message = oneObject.getString("message");
                                server_return_document_no = oneObject.getString("doc_no");
                            }
                            else{
                                server_return_message = oneObject.getString("message");
                            }

                            // Marks that at least one posting entry was read without error, which
                            // onPostExecute uses to tell an empty reply from a rejected posting.
                            connection_status = true;
                        } catch (JSONException e) {
                            Log.d("GetDocument", "JSON Error"+e);
                        }
                    }
                }


            } catch (MalformedURLException e) {
                Log.e("GetDocument", "URL Malformed ", e);
                e.printStackTrace();
            } catch (ProtocolException e) {
                Log.e("GetDocument", "Protocal Exception ", e);
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("GetDocument", "IO Exception ", e);
                server_return_message = String.valueOf(e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("GetDocument", "Exception ", e);
                e.printStackTrace();
            }

            try {
                Log.d("GetDocument", "Done");
            } catch (Exception e) {
                Log.e("GetDocument", "Connection Fail: ", e);
            }
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground and turns the flags into one message: not
         * logged in gives Fail with the server or IO message, logged in with no readable posting
         * entry gives the connection hint, a saved posting gives Successful plus the QR dialog,
         * and otherwise Fail with the server's message.
         */
        @Override protected void onPostExecute(Void args) {
            // The progress dialog is dismissed before any result dialog so it does not cover them.
            pDialog.dismiss();

            String dialog_message = "";

            if(is_login){
                if(connection_status){
                    if(save_status){
                        // The QR dialog is shown first and the status dialog, created after it,
                        // appears on top.
                        pop_qr_display(server_return_document_no);
                        dialog_message = "Successful";
                    }
                    else{
                        dialog_message = "Fail: "+ server_return_message;
                    }
                }
                else{
                    dialog_message = "Please check your internet connection.";
                }
            }
            else{
                dialog_message = "Fail: "+ server_return_message;
            }


            AlertDialog confirmation_DialogBox = new AlertDialog.Builder(getContext())
                    .setTitle("Posting Status")
                    .setCancelable(false)
                    .setMessage(dialog_message)
                    .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            confirmation_DialogBox.show();
            confirmation_DialogBox.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));

            is_loading = false;
        }
    }



}
