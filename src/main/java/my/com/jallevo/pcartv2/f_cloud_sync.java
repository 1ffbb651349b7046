/*
 * Runs a two-way sync between the local SQLite database posDB and a remote server, using HTTP GET
 * requests that return XML. A button press starts the inner AsyncTask, which logs in with the
 * stored username and an MD5 hex of the stored password, then uploads local rows one request per
 * row. Only if login and every upload succeed does it download one XML document and merge each
 * record type into posDB by its code, rebuilding the addon assignment table from scratch. The URLs
 * and credentials set in onCreateView, the progress dialog and the failure message are fields
 * shared by the task's callbacks.
 */
package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Fragment hosting the sync screen. All sync work runs in the inner pCloudSync task, which reads
 * and writes this fragment's fields directly, so the task and the view share one posDB handle, one
 * pDialog and one failure message.
 */
public class f_cloud_sync extends Fragment {

    /**
     * Handles to the two app databases, opened in onCreateView and closed in onDestroyView. Every
     * sync read and write in this class goes through posDB, while tranDB is only opened and closed
     * here.
     */
    SQLiteDatabase posDB , tranDB;

    /**
     * Holds the task most recently started by the sync button or the Retry button. Failure paths
     * inside the task cancel it through this field, and onDestroyView checks its status before
     * closing posDB.
     */
    pCloudSync     mypCloudSync; // Sync Process Async



    /**
     * Endpoint URLs, each built in onCreateView by appending a fixed /sync/ script path to the
     * system_sync_server_url string resource. They stay null until onCreateView has run, and the
     * task can only be started from the button created there.
     */
    String URL_login_check;
    String URL_sync_product;
    String URL_sync_addon;
    String URL_sync_category;
    String URL_sync_customer;
    String URL_sync_gst;
    String URL_sync_payment;
    String URL_sync_deletion;
    String URL_sync_addon_matrix;
    String URL_sync_addon_matrix_clear;
    String URL_sync_download;

    /**
     * Cloud login name read from t_setting; it is URL-encoded into the u parameter of every
     * request, including the final download.
     */
    String cloud_username = "";
    /**
     * MD5 hex digest of the stored password, sent as the p parameter in place of the stored text.
     * It is only replaced when t_setting has a row.
     */
    String cloud_password = "";
    /**
     * Stored password text as read from set_cloud_password. Only its digest is put into any
     * request, and only onCreateView reads or writes it.
     */
    String cloud_password_raw = "demo";

    /**
     * Element lists from the downloaded document, one per record tag. doInBackground fills them
     * all before processing any record so it can total their lengths for the progress bar.
     */
    NodeList nodelist_product , nodelist_addon ;
    NodeList nodelist_category ;
    NodeList nodelist_customer ;
    NodeList nodelist_gst ;
    NodeList nodelist_payment ;
    /**
     * Scratch list reused by both pSync_Login and pSync_upload_data for the result elements of the
     * latest reply. Each request overwrites it before it is read, so its contents only describe
     * the most recent request.
     */
    NodeList nodelist_upload ;
    NodeList nodelist_addon_matrix ;

    /**
     * Progress dialog created fresh by each task's onPreExecute. Failure paths dismiss it from
     * doInBackground, and onPostExecute dismisses it when the task ends without being cancelled.
     */
    ProgressDialog pDialog;
    /**
     * Reason text for the latest failure, written just before each cancel call and shown by
     * onCancelled in both the alert and the toast. onPreExecute does not reset it, but every
     * failure path overwrites it first.
     */
    String   sync_fail_message = "";

    /**
     * Factory used to create the sync screen. It returns a plain instance with no arguments
     * bundle, since everything the screen needs is read in onCreateView.
     */
    public static Fragment newInstance(Context context)
    {
        f_cloud_sync  f_cloud_sync = new f_cloud_sync();

        return f_cloud_sync;
    }

    /**
     * Sets up the screen and all state the sync task depends on: it opens both databases, builds
     * the endpoint URLs, loads the credentials and wires the sync button. These steps must finish
     * before any task runs, because doInBackground uses the URLs, credentials and posDB without
     * checking them.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Get or Generate Database
        posDB  = getActivity().openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        // tranDB is opened alongside posDB so onDestroyView can close both; none of the sync steps
        // in this class query it.
        tranDB = getActivity().openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        View view = inflater.inflate(R.layout.f_cloud_sync, null);


        // Every endpoint shares one base from the system_sync_server_url resource. For a base
        // value B, the login URL is B followed by /sync/login.php and the download URL is B
        // followed by /sync/everything.php.
        URL_login_check = getString(R.string.system_sync_server_url) + "/sync/login.php";
        URL_sync_product = getString(R.string.system_sync_server_url) + "/sync/product.php";
        URL_sync_addon = getString(R.string.system_sync_server_url) + "/sync/addon.php";
        URL_sync_category = getString(R.string.system_sync_server_url) + "/sync/category.php";
        URL_sync_customer = getString(R.string.system_sync_server_url) + "/sync/customer.php";
        URL_sync_gst = getString(R.string.system_sync_server_url) + "/sync/gst.php";
        URL_sync_payment = getString(R.string.system_sync_server_url) + "/sync/payment_mode.php";
        URL_sync_deletion = getString(R.string.system_sync_server_url) + "/sync/deletion.php";
        URL_sync_addon_matrix = getString(R.string.system_sync_server_url) + "/sync/addon_matrix.php";
        URL_sync_addon_matrix_clear = getString(R.string.system_sync_server_url) + "/sync/addon_matrix_clear.php";
        URL_sync_download = getString(R.string.system_sync_server_url)  + "/sync/everything.php";


        // Get Username and Password
        Cursor C = posDB.rawQuery("select * from t_setting " , null);
        // Only the first t_setting row is read. If the table is empty, the username and hashed
        // password keep their field defaults and every request goes out with those values.
        if ( C != null && C.moveToFirst() )
        {
            cloud_username     = C.getString(C.getColumnIndex("set_cloud_username"));
            cloud_password_raw = C.getString(C.getColumnIndex("set_cloud_password"));
            // The digest is computed once here, so a password changed in settings only affects
            // sync after this view is created again.
            cloud_password     = md5(cloud_password_raw);
        }
        if (C != null) C.close();

        // The sync button and the Retry button in onCancelled are the only places in this class
        // that start a task.
        ImageButton button_sync = (ImageButton) view.findViewById(R.id.button_sync);
        // Each press builds a new pCloudSync, because an AsyncTask instance can be executed only
        // once; the new task replaces the one held in mypCloudSync.
        button_sync.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                Log.d("PSync", "Sync Button Pressed");
                mypCloudSync = new pCloudSync();
                mypCloudSync.execute();
            }
        });

        // The connectivity check only warns with a toast when the view is built and does not
        // disable the button. A sync started offline fails inside pSync_Login, which turns the
        // IOException into false, so the user sees the invalid username and password message.
        if ((!isNetworkConnected())) {
            Toast  toast = Toast.makeText((MainActivity) getActivity(), "Please check your Internet connection.", Toast.LENGTH_LONG);
            toast.show();
        }



        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // A sync still running writes through posDB, so it is left open then
        if (mypCloudSync == null || mypCloudSync.getStatus() == AsyncTask.Status.FINISHED)
        {
            posDB.close();
        }
        // tranDB is closed on every call, whatever the task state, since the sync steps never use
        // it.
        tranDB.close();
    }


    /**
     * Rounds to at most two decimal places by formatting with the pattern #.## and parsing the
     * text back. For example 3.14159 becomes 3.14 and 2.5 stays 2.5, because optional # digits
     * drop trailing zeros. DecimalFormat rounds half-even by default, not half-up.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        return Double.valueOf(twoDForm.format(d));
    }



    /**
     * Sends one record to a sync endpoint and reports whether the server accepted it. The map
     * entries become query parameters after the credentials, the reply is parsed as XML, and the
     * result is true only if some upload element has the status text SUCCESS. Any network, HTTP or
     * parse failure is logged and yields false, which every caller treats as a failed step.
     */
    public boolean pSync_upload_data(String data_url , Map<String, String> data_hashmap )
    {
        boolean upload_status = false;

        // Credentials go first, then each entry is appended as &key=value with both sides
        // URL-encoded. For a map holding code set to A 1, the link ends in &code=A%201 after the u
        // and p pairs.
        String upload_link = data_url + "?u=" + Uri.encode(String.valueOf(cloud_username)) + "&p=" + Uri.encode(String.valueOf(cloud_password));
        // HashMap iteration order is unspecified, so parameter order in the link can vary between
        // calls. A null value goes through String.valueOf and is therefore sent as the four-letter
        // text null.
        for (Map.Entry<String, String> entry : data_hashmap.entrySet())
        {
            upload_link = upload_link + "&" + Uri.encode(String.valueOf(entry.getKey())) + "=" + Uri.encode(String.valueOf(entry.getValue()));
        }

        HttpURLConnection urlConnection = null;
        try
        {
            URL url = new URL(upload_link);
            Log.d("PSync", "Connect: " + data_url);
            urlConnection = (HttpURLConnection) url.openConnection();
            // All data travels in the query string of this GET request; nothing is written to a
            // request body.
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            Log.d("PSync", "Connected");

            // getInputStream throws an IOException when the server answers with an HTTP error
            // status, so such replies reach the IOException handler below and the method returns
            // false.
            InputStream inputStream = urlConnection.getInputStream();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db;

            db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(inputStream));
            // normalize merges adjacent text nodes, so getNode can take the whole text of a field
            // from its first child.
            doc.getDocumentElement().normalize();
            nodelist_upload = doc.getElementsByTagName("upload");
            Log.d("PSync", "Getting Upload Result");

            // Every upload element in the reply is checked. One with SUCCESS sets the result to
            // true and a later non-SUCCESS element does not reset it, while a reply with no upload
            // element leaves the result false.
            for (int temp = 0; temp < nodelist_upload.getLength(); temp++) {
                // The per-element try keeps one malformed element from aborting the loop: getNode
                // throws when an element lacks a status child, and that element is then only
                // logged and skipped.
                try {
                    Node nNode = nodelist_upload.item(temp);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element eElement = (Element) nNode;

                        String cloud_msg = "";

                        if ((getNode("status", eElement)).equals("SUCCESS"))
                        {
                            upload_status = true;
                            cloud_msg = (getNode("message", eElement));
                        }
                        else
                        {
                            cloud_msg = (getNode("message", eElement));
                        }
                        Log.d("PSync", "Success Upload: " + cloud_msg );
                    }
                }
                catch (Exception e)
                {
                    Log.e("PSync", "XML Parsing Exception ", e);
                    e.printStackTrace();
                }
            }


        } catch (MalformedURLException e)
        {
            Log.d("PSync", "URL Malformed ", e);
            e.printStackTrace();
        } catch (ProtocolException e) {
            Log.d("PSync", "Protocal Exception ", e);
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("PSync", "IO Exception ", e);
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            Log.d("PSync", "Configuration Exception ", e);
            e.printStackTrace();
        } catch (SAXException e) {
            Log.d("PSync", "SAX Exception ", e);
            e.printStackTrace();
        } finally {
            // The connection is released on every path, including after a parse or network
            // failure.
            if (urlConnection != null) urlConnection.disconnect();
        }

        return upload_status;

    }


    /**
     * Checks the stored credentials against the login endpoint. It works like pSync_upload_data
     * without extra parameters: the reply's login elements are scanned and any with status SUCCESS
     * makes the result true. Every exception is logged and turns into false, so a network failure
     * reaches the task the same way as rejected credentials.
     */
    public boolean pSync_Login()
    {
        boolean login_check = false;

        // Only u and p are sent; p is the MD5 hex digest computed in onCreateView, not the stored
        // password text.
        String upload_link = URL_login_check + "?u=" + Uri.encode(String.valueOf(cloud_username)) + "&p=" + Uri.encode(String.valueOf(cloud_password));

        HttpURLConnection urlConnection = null;
        try
        {
            URL url = new URL(upload_link);
            Log.d("PSync", "Connect: " + URL_login_check);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            Log.d("PSync", "Connected");

            InputStream inputStream = urlConnection.getInputStream();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db;

            db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(inputStream));
            doc.getDocumentElement().normalize();
            // The result list goes into the same field the upload method uses; the task makes
            // these requests one at a time on its worker thread, so each reply replaces the
            // previous list before it is read.
            nodelist_upload = doc.getElementsByTagName("login");
            Log.d("PSync", "Getting Login Result");

            for (int temp = 0; temp < nodelist_upload.getLength(); temp++) {
                try {
                    Node nNode = nodelist_upload.item(temp);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element eElement = (Element) nNode;

                        String cloud_msg     = "";

                        if ((getNode("status", eElement)).equals("SUCCESS"))
                        {
                            login_check = true;
                            cloud_msg = (getNode("message", eElement));
                        } else {
                            cloud_msg = (getNode("message", eElement));
                        }
                        Log.d("PSync", "Login Message: " + cloud_msg );
                    }
                }
                catch (Exception e)
                {
                    Log.e("PSync", "XML Parsing Exception ", e);
                    e.printStackTrace();
                }
            }


        } catch (MalformedURLException e)
        {

            Log.d("PSync", "URL Malformed " , e);
            e.printStackTrace();
        } catch (ProtocolException e) {

            Log.d("PSync", "Protocal Exception " , e);
            e.printStackTrace();
        } catch (IOException e) {

            Log.d("PSync", "IO Exception "  , e);
            e.printStackTrace();
        } catch (ParserConfigurationException e) {

            Log.d("PSync", "Configuration Exception " , e);
            e.printStackTrace();
        } catch (SAXException e) {

            Log.d("PSync", "SAX Exception "  , e);
            e.printStackTrace();
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }

        return login_check;

    }

    /**
     * Returns the text of the first descendant element named sTag inside eElement, read from that
     * element's first child node. An element that exists but has no children gives the empty
     * string. If no such element exists, item(0) is null and the chained call throws a
     * NullPointerException, which each caller's catch block turns into a skipped element or a
     * failed step.
     */
    private static String getNode(String sTag, Element eElement) {
        // The search covers all descendants in document order, so the first element with this name
        // anywhere under eElement is the one read.
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        if (nlList.item(0) == null)
        {
            return "";
        } else {
            Node nValue = nlList.item(0);
            return nValue.getNodeValue();
        }
    }


    /**
     * Reports whether the system has any active network; it does not test that the sync server is
     * reachable. getContext must be non-null, and this is only called from onCreateView while the
     * fragment is attached.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }



    /**
     * Returns the MD5 digest of s as lowercase hexadecimal, 32 characters for the 16 digest bytes.
     * If the platform lacks MD5 the exception is printed and the empty string is returned instead.
     */
    public static final String md5(final String s)
    {

        try
        {

            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the digest of a password with
            // non-ASCII characters depends on that charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest)
            {
                // Masking with 0xFF turns the signed byte into 0 to 255 before formatting: byte -1
                // gives ff rather than ffffffff, and byte 10 gives a, which the loop pads to 0a so
                // every byte contributes exactly two characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        }
        catch(NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return "";
    }







    /**
     * The sync job itself. onPreExecute shows the dialog on the UI thread, doInBackground does
     * login, upload and download on a worker thread, and afterwards either onPostExecute or
     * onCancelled runs depending on whether a failure path called cancel. Failures are signalled
     * by setting sync_fail_message, calling cancel and then returning or skipping the remaining
     * steps.
     */
    private class pCloudSync extends AsyncTask<String, Integer, Void> {

        /**
         * Set by the login step and then reused as the continue flag for the upload stage: any
         * failed upload clears it, which skips every later upload block and makes doInBackground
         * return before downloading.
         */
        boolean login_status ;
        /**
         * Set to true only after the last download section finishes; onCancelled and onPostExecute
         * read it to decide between reporting failure and success.
         */
        boolean sync_complete ;

        /**
         * Runs on the UI thread before doInBackground. It creates the dialog with a horizontal bar
         * whose maximum each stage sets later, and sets both flags to false before any step runs.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            Log.d("PSync", "PreExecute Start");

            pDialog = new ProgressDialog(getActivity());
            pDialog.setTitle("Cloud Sync");
            pDialog.setMessage("Loading...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setProgress(0);
            // Starting from a maximum of 0 leaves the bar empty until doInBackground sets the
            // login stage's maximum.
            pDialog.setMax(0);
            pDialog.show();

            Log.d("PSync", "PreExecute Completed");
            login_status  = false ;
            sync_complete = false ;

        }

        /**
         * Runs on the UI thread for each publishProgress call, so the message text can change
         * while the worker keeps going. The value selects the stage text: 0 for login, 1 for
         * upload, 2 for download; any other value leaves the message unchanged.
         */
        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);

            if(values[0].equals(0))
            {
                pDialog.setMessage("Logging In");
            }
            if(values[0].equals(1))
            {
                pDialog.setMessage("Uploading");
            }
            if(values[0].equals(2))
            {
                pDialog.setMessage("Downloading");
            }

        }

        /**
         * Runs the whole sync on the worker thread in three stages: S1 login, S2 upload of local
         * tables, S3 download and merge into posDB. Every failure path sets sync_fail_message,
         * calls cancel and dismisses the dialog; the outer catch does the same for any exception
         * not handled inside, including network and XML errors in the download request.
         */
        protected Void doInBackground(String... Url)
        {

            try
            {

                // -------------------------------------------------- S1: Action Before Sync Begins ----------------------------------------------------------//


                Log.d("PSync", "S1: Login");


                // Performe Login
                publishProgress(0);
                // The login stage is shown as a one-step bar, set to 0 before the request and to 1
                // after it returns, whatever its result.
                pDialog.setMax(1);
                pDialog.setProgress(0);
                login_status = pSync_Login();
                pDialog.setProgress(1);
                // cancel only marks the task; execution continues past this block, and the
                // login_status check before S3 then makes doInBackground return without uploading
                // or downloading. Because the task is cancelled, onCancelled runs afterwards
                // instead of onPostExecute and shows the message set here.
                if(!login_status)
                {
                    Log.d("PSync", "Login Fail: Kick Out");
                    sync_fail_message = "Invalid PCartServer Username and Password";
                    mypCloudSync.cancel(true); // kick out from Async
                    pDialog.dismiss();
                }



                // -------------------------------------------------- S2: Sync Device Setting to Cloud  ----------------------------------------------------//

                if(login_status)
                {
                    Log.d("PSync", "S2: Start Uploading");
                    // The upload stage has eight progress steps, one per table block below, ending
                    // at 8 after the deletion log; the server-side matrix clear does not advance
                    // the bar.
                    pDialog.setMax(8);
                    publishProgress(1);


                    // Each table block is guarded by login_status, so after the first failed
                    // upload every later block is skipped and the bar stops at the last completed
                    // step.
                    if(login_status)
                    {
                        // Product
                        Cursor c_device_product = posDB.rawQuery("SELECT * FROM t_product;", null);
                        // An empty table skips the loop, since the do-while would otherwise read a
                        // row that is not there; the cursor is still closed and the step still
                        // advances the bar.
                        if (c_device_product != null && c_device_product.getCount() > 0)
                        {
                            c_device_product.moveToFirst();
                            if (c_device_product != null)
                            {
                                do
                                {
                                    Map<String, String> data_hashmap = new HashMap<>();

                                    data_hashmap.put("code", c_device_product.getString(c_device_product.getColumnIndex("pdt_code")));
                                    data_hashmap.put("name", c_device_product.getString(c_device_product.getColumnIndex("pdt_name")));
                                    data_hashmap.put("barcode", c_device_product.getString(c_device_product.getColumnIndex("pdt_barcode")));
                                    data_hashmap.put("category_code", c_device_product.getString(c_device_product.getColumnIndex("pdt_category_code")));
                                    data_hashmap.put("uom", c_device_product.getString(c_device_product.getColumnIndex("pdt_uom")));
                                    data_hashmap.put("price", c_device_product.getString(c_device_product.getColumnIndex("pdt_price")));
                                    data_hashmap.put("price_2", c_device_product.getString(c_device_product.getColumnIndex("pdt_price_2")));
                                    data_hashmap.put("price_3", c_device_product.getString(c_device_product.getColumnIndex("pdt_price_3")));
                                    data_hashmap.put("price_4", c_device_product.getString(c_device_product.getColumnIndex("pdt_price_4")));
                                    data_hashmap.put("price_5", c_device_product.getString(c_device_product.getColumnIndex("pdt_price_5")));
                                    data_hashmap.put("cost", c_device_product.getString(c_device_product.getColumnIndex("pdt_cost")));
                                    data_hashmap.put("gst_code", c_device_product.getString(c_device_product.getColumnIndex("pdt_gst_code")));
                                    data_hashmap.put("gst_mode", c_device_product.getString(c_device_product.getColumnIndex("pdt_gst_mode")));
                                    data_hashmap.put("balance", c_device_product.getString(c_device_product.getColumnIndex("pdt_balance")));
                                    data_hashmap.put("supplier", c_device_product.getString(c_device_product.getColumnIndex("pdt_supplier")));
                                    data_hashmap.put("category_1", c_device_product.getString(c_device_product.getColumnIndex("pdt_category_1")));
                                    data_hashmap.put("category_2", c_device_product.getString(c_device_product.getColumnIndex("pdt_category_2")));
                                    data_hashmap.put("category_3", c_device_product.getString(c_device_product.getColumnIndex("pdt_category_3")));
                                    data_hashmap.put("status", c_device_product.getString(c_device_product.getColumnIndex("pdt_status")));
                                    data_hashmap.put("created_date", c_device_product.getString(c_device_product.getColumnIndex("created_date")));
                                    data_hashmap.put("modified_date", c_device_product.getString(c_device_product.getColumnIndex("modified_date")));

                                    // Rows are sent one request per row in cursor order. The first
                                    // rejected or failed row clears login_status, leaves the
                                    // do-while through break, and rows already sent stay on the
                                    // server.
                                    boolean upload_status = pSync_upload_data(URL_sync_product, data_hashmap);
                                    if (!upload_status)
                                    {
                                        login_status = false;
                                        sync_fail_message = "Fail Uploading Product Setting";
                                        mypCloudSync.cancel(true); // kick out from Async
                                        pDialog.dismiss();
                                        break;
                                    }

                                } while (c_device_product.moveToNext());
                            }

                        }
                        if (c_device_product != null) c_device_product.close();
                        pDialog.setProgress(1);
                    }


                    // Addons follow the same one-request-per-row pattern as products, with the
                    // addon column set and their own failure message.
                    if(login_status)
                    {
                        // Addon
                        Cursor c_device_addon = posDB.rawQuery("SELECT * FROM t_addon;", null);
                        if (c_device_addon != null && c_device_addon.getCount() > 0)
                        {
                            c_device_addon.moveToFirst();
                            if (c_device_addon != null)
                            {
                                do
                                {
                                    Map<String, String> data_hashmap = new HashMap<>();

                                    data_hashmap.put("code", c_device_addon.getString(c_device_addon.getColumnIndex("add_code")));
                                    data_hashmap.put("name", c_device_addon.getString(c_device_addon.getColumnIndex("add_name")));
                                    data_hashmap.put("uom", c_device_addon.getString(c_device_addon.getColumnIndex("add_uom")));
                                    data_hashmap.put("price", c_device_addon.getString(c_device_addon.getColumnIndex("add_price")));
                                    data_hashmap.put("price_2", c_device_addon.getString(c_device_addon.getColumnIndex("add_price_2")));
                                    data_hashmap.put("price_3", c_device_addon.getString(c_device_addon.getColumnIndex("add_price_3")));
                                    data_hashmap.put("price_4", c_device_addon.getString(c_device_addon.getColumnIndex("add_price_4")));
                                    data_hashmap.put("price_5", c_device_addon.getString(c_device_addon.getColumnIndex("add_price_5")));
                                    data_hashmap.put("cost", c_device_addon.getString(c_device_addon.getColumnIndex("add_cost")));
                                    data_hashmap.put("gst_code", c_device_addon.getString(c_device_addon.getColumnIndex("add_gst_code")));
                                    data_hashmap.put("balance", c_device_addon.getString(c_device_addon.getColumnIndex("add_balance")));
                                    data_hashmap.put("status", c_device_addon.getString(c_device_addon.getColumnIndex("add_status")));
                                    data_hashmap.put("created_date", c_device_addon.getString(c_device_addon.getColumnIndex("created_date")));
                                    data_hashmap.put("modified_date", c_device_addon.getString(c_device_addon.getColumnIndex("modified_date")));

                                    boolean upload_status = pSync_upload_data(URL_sync_addon, data_hashmap);
                                    if (!upload_status)
                                    {
                                        login_status = false;
                                        sync_fail_message = "Fail Uploading Addon Setting";
                                        mypCloudSync.cancel(true); // kick out from Async
                                        pDialog.dismiss();
                                        break;
                                    }

                                } while (c_device_addon.moveToNext());
                            }

                        }
                        if (c_device_addon != null) c_device_addon.close();
                        pDialog.setProgress(2);
                    }


                    // Feed Map to store the product id and product code
                    Map<String, String> product_map2 = new HashMap<>();
                    // Maps local pdt_id to pdt_code so assignment rows, which store ids, can be
                    // uploaded as codes; the download side also matches records by code. This map
                    // and the addon map below are built even after a failed upload, but are only
                    // read when login_status is still true.
                    Cursor              c_pdt_lib2   = posDB.rawQuery("SELECT pdt_id,pdt_code  FROM t_product;", null);
                    if (c_pdt_lib2 != null && c_pdt_lib2.getCount() > 0)
                    {
                        c_pdt_lib2.moveToFirst();
                        if (c_pdt_lib2 != null)
                        {
                            do
                            {
                                String lib_pdt_code = c_pdt_lib2.getString(c_pdt_lib2.getColumnIndex("pdt_code"));
                                String lib_pdt_id   = c_pdt_lib2.getString(c_pdt_lib2.getColumnIndex("pdt_id"));
                                product_map2.put(lib_pdt_id,lib_pdt_code);
                            } while (c_pdt_lib2.moveToNext());
                        }
                    }
                    if (c_pdt_lib2 != null) c_pdt_lib2.close();


                    // Feed Map to store the addon id and addon code
                    Map<String, String> addon_map2 = new HashMap<>();
                    // Same idea for addons: add_id to add_code, read before any download so it
                    // reflects the rows just uploaded.
                    Cursor              c_add_lib2   = posDB.rawQuery("SELECT add_id,add_code  FROM t_addon;", null);
                    if (c_add_lib2 != null && c_add_lib2.getCount() > 0)
                    {
                        c_add_lib2.moveToFirst();
                        if (c_add_lib2 != null)
                        {
                            do
                            {
                                String lib_add_code = c_add_lib2.getString(c_add_lib2.getColumnIndex("add_code"));
                                String lib_add_id   = c_add_lib2.getString(c_add_lib2.getColumnIndex("add_id"));
                                addon_map2.put(lib_add_id,lib_add_code);
                            } while (c_add_lib2.moveToNext());
                        }
                    }
                    if (c_add_lib2 != null) c_add_lib2.close();



                    // The cloud matrix is cleared before the device's assignments are sent again,
                    // so that the server receives the full set of rows uploaded here. If this
                    // clear fails, the matrix upload and every later block are skipped and the
                    // sync stops.
                    if(login_status)
                    {
                        // Clear Addon Matrix on the cloud
                        Map<String, String> data_hashmap = new HashMap<>();
                        data_hashmap.put("action", "clear");
                        boolean upload_status = pSync_upload_data(URL_sync_addon_matrix_clear, data_hashmap);
                        if (!upload_status)
                        {
                            login_status = false;
                            sync_fail_message = "Fail Clearing Addon Matrix";
                            mypCloudSync.cancel(true); // kick out from Async
                            pDialog.dismiss();
                        }
                    }


                    // Each assignment row is translated from ids to codes through the two maps
                    // above. An id with no matching product or addon yields null from the map,
                    // which is sent as the text null.
                    if(login_status)
                    {
                        // Addon Matrix
                        Cursor c_device_addon_matrix = posDB.rawQuery("SELECT * FROM t_addon_assignment;", null);
                        if (c_device_addon_matrix != null && c_device_addon_matrix.getCount() > 0)
                        {
                            c_device_addon_matrix.moveToFirst();
                            if (c_device_addon_matrix != null)
                            {
                                do
                                {
                                    Map<String, String> data_hashmap = new HashMap<>();

                                    data_hashmap.put("addon_code", addon_map2.get(c_device_addon_matrix.getString(c_device_addon_matrix.getColumnIndex("asg_addon_id"))) );
                                    data_hashmap.put("product_code", product_map2.get(c_device_addon_matrix.getString(c_device_addon_matrix.getColumnIndex("asg_product_id"))) );
                                    data_hashmap.put("created_date", c_device_addon_matrix.getString(c_device_addon_matrix.getColumnIndex("created_date")));
                                    data_hashmap.put("modified_date", c_device_addon_matrix.getString(c_device_addon_matrix.getColumnIndex("modified_date")));

                                    boolean upload_status = pSync_upload_data(URL_sync_addon_matrix, data_hashmap);
                                    if (!upload_status)
                                    {
                                        login_status = false;
                                        sync_fail_message = "Fail Uploading Addon Matrix";
                                        mypCloudSync.cancel(true); // kick out from Async
                                        pDialog.dismiss();
                                        break;
                                    }

                                } while (c_device_addon_matrix.moveToNext());
                            }

                        }
                        if (c_device_addon_matrix != null) c_device_addon_matrix.close();
                        pDialog.setProgress(3);
                    }


                    // Categories upload code, name, sorting and status together with their created
                    // and modified dates.
                    if(login_status)
                    {

                        // Category
                        Cursor c_device_category = posDB.rawQuery("SELECT * FROM t_category;", null);
                        if (c_device_category != null && c_device_category.getCount() > 0)
                        {
                            c_device_category.moveToFirst();
                            if (c_device_category != null)
                            {
                                do
                                {
                                    Map<String, String> data_hashmap = new HashMap<>();

                                    data_hashmap.put("code",          c_device_category.getString(c_device_category.getColumnIndex("cat_code")));
                                    data_hashmap.put("name",          c_device_category.getString(c_device_category.getColumnIndex("cat_name")));
                                    data_hashmap.put("sorting",       c_device_category.getString(c_device_category.getColumnIndex("cat_sorting")));
                                    data_hashmap.put("status",        c_device_category.getString(c_device_category.getColumnIndex("cat_status")));
                                    data_hashmap.put("created_date",  c_device_category.getString(c_device_category.getColumnIndex("created_date")));
                                    data_hashmap.put("modified_date", c_device_category.getString(c_device_category.getColumnIndex("modified_date")));

                                    boolean upload_status = pSync_upload_data(URL_sync_category, data_hashmap);
                                    if (!upload_status)
                                    {
                                        login_status = false;
                                        sync_fail_message = "Fail Uploading Category";
                                        mypCloudSync.cancel(true); // kick out from Async
                                        pDialog.dismiss();
                                        break;
                                    }

                                } while (c_device_category.moveToNext());
                            }

                        }
                        if (c_device_category != null) c_device_category.close();
                        pDialog.setProgress(4);
                    }



                    // Customers follow the same pattern; every listed column is sent, including
                    // both addresses and the discount percentage.
                    if(login_status)
                    {
                        // Customer
                        Cursor c_device_customer = posDB.rawQuery("SELECT * FROM t_customer; ", null);
                        if (c_device_customer != null && c_device_customer.getCount() > 0)
                        {
                            c_device_customer.moveToFirst();
                            if (c_device_customer != null)
                            {
                                do
                                {
                                    Map<String, String> data_hashmap = new HashMap<>();

                                    data_hashmap.put("code",                 c_device_customer.getString(c_device_customer.getColumnIndex("cus_code")));
                                    data_hashmap.put("name",                 c_device_customer.getString(c_device_customer.getColumnIndex("cus_name")));
                                    data_hashmap.put("gst_no",               c_device_customer.getString(c_device_customer.getColumnIndex("cus_gst_no")));
                                    data_hashmap.put("discount_percentage",  c_device_customer.getString(c_device_customer.getColumnIndex("cus_discount_percentage")));
                                    data_hashmap.put("address_billing",      c_device_customer.getString(c_device_customer.getColumnIndex("cus_address_billing")));
                                    data_hashmap.put("address_delivery",     c_device_customer.getString(c_device_customer.getColumnIndex("cus_address_delivery")));
                                    data_hashmap.put("status",               c_device_customer.getString(c_device_customer.getColumnIndex("cus_status")));
                                    data_hashmap.put("created_date",         c_device_customer.getString(c_device_customer.getColumnIndex("created_date")));
                                    data_hashmap.put("modified_date",        c_device_customer.getString(c_device_customer.getColumnIndex("modified_date")));

                                    boolean upload_status = pSync_upload_data(URL_sync_customer, data_hashmap);
                                    if (!upload_status)
                                    {
                                        login_status = false;
                                        sync_fail_message = "Fail Uploading Customer";
                                        mypCloudSync.cancel(true); // kick out from Async
                                        pDialog.dismiss();
                                        break;
                                    }

                                } while (c_device_customer.moveToNext());
                            }

                        }
                        if (c_device_customer != null) c_device_customer.close();
                        pDialog.setProgress(5);
                    }



                    // GST
                    if(login_status)
                    {
                        // Tax profiles send only code, name and percentage, without created or
                        // modified dates.
                        Cursor c_device_gst = posDB.rawQuery("SELECT * FROM t_gst; ", null);
                        if (c_device_gst != null && c_device_gst.getCount() > 0)
                        {
                            c_device_gst.moveToFirst();
                            if (c_device_gst != null)
                            {
                                do
                                {
                                    Map<String, String> data_hashmap = new HashMap<>();

                                    data_hashmap.put("code",                 c_device_gst.getString(c_device_gst.getColumnIndex("gst_code")));
                                    data_hashmap.put("name",                 c_device_gst.getString(c_device_gst.getColumnIndex("gst_name")));
                                    data_hashmap.put("percentage",           c_device_gst.getString(c_device_gst.getColumnIndex("gst_percentage")));

                                    boolean upload_status = pSync_upload_data(URL_sync_gst, data_hashmap);
                                    if (!upload_status)
                                    {
                                        login_status = false;
                                        sync_fail_message = "Fail Uploading Tax Profile";
                                        mypCloudSync.cancel(true); // kick out from Async
                                        pDialog.dismiss();
                                        break;
                                    }

                                } while (c_device_gst.moveToNext());
                            }

                        }
                        if (c_device_gst != null) c_device_gst.close();
                        pDialog.setProgress(6);
                    }



                    // Payment modes send only code and name.
                    if(login_status)
                    {
                        // Payment Method
                        Cursor c_device_payment = posDB.rawQuery("SELECT * FROM t_payment_mode; ", null);
                        if (c_device_payment != null && c_device_payment.getCount() > 0)
                        {
                            c_device_payment.moveToFirst();
                            if (c_device_payment != null)
                            {
                                do
                                {
                                    Map<String, String> data_hashmap = new HashMap<>();

                                    data_hashmap.put("code",                 c_device_payment.getString(c_device_payment.getColumnIndex("pym_code")));
                                    data_hashmap.put("name",                 c_device_payment.getString(c_device_payment.getColumnIndex("pym_name")));

                                    boolean upload_status = pSync_upload_data(URL_sync_payment, data_hashmap);
                                    if (!upload_status)
                                    {
                                        login_status = false;
                                        sync_fail_message = "Fail Uploading Payment Mode";
                                        mypCloudSync.cancel(true); // kick out from Async
                                        pDialog.dismiss();
                                        break;
                                    }

                                } while (c_device_payment.moveToNext());
                            }

                        }
                        if (c_device_payment != null) c_device_payment.close();
                        pDialog.setProgress(7);
                    }


                    // The deletion log is replayed to the server one row per request; each row
                    // names a module and up to two codes describing a record removed on the
                    // device.
                    if(login_status)
                    {
                        // Deletion
                        Cursor c_device_delete = posDB.rawQuery("SELECT * FROM t_sync_delete ; ", null);
                        if (c_device_delete != null && c_device_delete.getCount() > 0)
                        {
                            c_device_delete.moveToFirst();
                            if (c_device_delete != null)
                            {
                                do
                                {
                                    Map<String, String> data_hashmap = new HashMap<>();

                                    data_hashmap.put("module",               c_device_delete.getString(c_device_delete.getColumnIndex("del_module")));
                                    data_hashmap.put("code1",                c_device_delete.getString(c_device_delete.getColumnIndex("del_code1")));
                                    data_hashmap.put("code2",                c_device_delete.getString(c_device_delete.getColumnIndex("del_code2")));

                                    // A row leaves t_sync_delete only after its own upload
                                    // succeeds, so a failed sync keeps the unsent entries for the
                                    // next sync, and entries already sent are not sent again.
                                    boolean upload_status = pSync_upload_data(URL_sync_deletion, data_hashmap);
                                    if (!upload_status)
                                    {
                                        login_status = false;
                                        sync_fail_message = "Fail Uploading Deletion Log";
                                        mypCloudSync.cancel(true); // kick out from Async
                                        pDialog.dismiss();
                                        break;
                                    }
                                    else
                                    {
                                        // If upload success, delete from delete log
                                        posDB.execSQL("delete from t_sync_delete  where del_id = '" + c_device_delete.getString(c_device_delete.getColumnIndex("del_id")) + "' ;");
                                    }

                                } while (c_device_delete.moveToNext());
                            }

                        }
                        if (c_device_delete != null) c_device_delete.close();
                        pDialog.setProgress(8);
                    }
                }


                // If login or uploading of data fail, do not let sync script continue
                if(!login_status)
                {
                    // Returning here skips the download. Every path that cleared login_status also
                    // called cancel, so onCancelled follows and shows the failure.
                    return null ;
                }



                // -------------------------------------------------- S3: Sync Cloud Setting to Device  ----------------------------------------------------///

                // Download and sync data



                // Download Everything Cloud System ---------------------------------------------------------------------------------------------------------------

                String v1 = "eCoupon";
                // The download request carries four fixed parameters, v1 to v4, alongside the
                // credentials; their values are constants here and are sent URL-encoded like the
                // rest.
                String v2 = "1";
                String v3 = "EC";
                String v4 = "AREA" ;


                // One request fetches every record type at once: the link is the download URL
                // followed by u, p and v1 to v4, each URL-encoded.
                String download_link = URL_sync_download + "?u=" + Uri.encode(String.valueOf(cloud_username)) + "&p=" + Uri.encode(String.valueOf(cloud_password)) + "&v1=" + Uri.encode(String.valueOf(v1))  + "&v2=" + Uri.encode(String.valueOf(v2))  + "&v3=" + Uri.encode(String.valueOf(v3))  + "&v4=" + Uri.encode(String.valueOf(v4));
                Log.d("PSync", "S3: Start Downloading from: " + URL_sync_download);

                URL url = new URL(download_link);
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db;


                db = dbf.newDocumentBuilder();
                // openStream issues a plain GET. The finally block closes the stream even when
                // parsing throws, and that exception then reaches the outer catch as a failed
                // sync.
                InputStream downloadStream = url.openStream();
                Document doc;
                try
                {
                    doc = db.parse(new InputSource(downloadStream));
                }
                finally
                {
                    downloadStream.close();
                }
                // Normalizing merges split text nodes so each getNode call below sees a field's
                // full text in one child.
                doc.getDocumentElement().normalize();

                // Lists are taken before any processing so the total is known up front. Tag
                // matching is exact, so addon elements and addon_matrix elements land in separate
                // lists, but an element with a matching name anywhere in the document is included.
                nodelist_product      = doc.getElementsByTagName("product");
                nodelist_addon        = doc.getElementsByTagName("addon");
                nodelist_category     = doc.getElementsByTagName("category");
                nodelist_customer     = doc.getElementsByTagName("customer");
                nodelist_gst          = doc.getElementsByTagName("gst");
                nodelist_payment      = doc.getElementsByTagName("payment");
                nodelist_addon_matrix = doc.getElementsByTagName("addon_matrix");

                Integer total_record_downloaded = 0, total_record = 0 ;

                // The bar's maximum is the sum of all list lengths: for 3 products, 2 addons, 4
                // matrix rows and nothing else it is 9, and after the product loop the bar shows
                // 3.
                total_record = nodelist_product.getLength() + nodelist_addon.getLength() + nodelist_category.getLength() + nodelist_customer.getLength() + nodelist_gst.getLength() + nodelist_payment.getLength() + nodelist_addon_matrix.getLength();

                pDialog.setMax(total_record);
                Log.d("PSync", "Total All: " + total_record);
                // publishProgress is posted to the UI thread, so the Downloading text can appear
                // shortly after the first records are already counted.
                publishProgress(2);


                // Process Product Node ************************************************************************************************************************************************
                if(nodelist_product == null)
                {
                    Log.d("PSync", "NodeList Product Null");
                }
                else
                {

                    Log.d("PSync", "NodeList Product Obtained");

                    // Products are merged first, before addons and the matrix, because the matrix
                    // step looks up product ids by code and needs newly inserted products to exist
                    // by then.
                    for (int temp = 0; temp < nodelist_product.getLength(); temp++)
                    {

                        // The counter advances before the record is processed, so a non-element
                        // node or a failing record still counts toward the bar.
                        total_record_downloaded ++ ;

                        Log.d("PSync", "Product Count: " + String.valueOf(temp));
                        pDialog.setProgress(total_record_downloaded);

                        try
                        {
                            Node nNode = nodelist_product.item(temp);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE)
                            {
                                Element eElement = (Element) nNode;
                                Log.d("PSync", "[Product] Code: "  + getNode("code", eElement) + ", Name: " + getNode("name", eElement));

                                // Check whether exist of previous product setting in the local - Update
                                Cursor C_Setting = posDB.rawQuery("select * from t_product  where  pdt_code = ? ", new String[]{String.valueOf(getNode("code", eElement))});
                                // Existence is decided by pdt_code alone, and the lookup cursor is
                                // closed before the write; two downloaded products with the same
                                // code produce one insert followed by an update.
                                boolean record_exists = C_Setting != null && C_Setting.moveToFirst();
                                if (C_Setting != null) C_Setting.close();
                                // An update rewrites every synced column except created_date, so
                                // the local creation date survives, while an insert takes both
                                // dates from the download.
                                if (record_exists)
                                {
                                    // update product
                                    posDB.execSQL("update   t_product  set  pdt_barcode = ?,  pdt_category_code= ?,  pdt_name = ?,  pdt_uom = ?,  pdt_price = ?,  pdt_price_2 = ?,  pdt_price_3 = ?,  pdt_price_4 = ?,  pdt_price_5 = ?,  pdt_cost = ?,  pdt_gst_code = ?,  pdt_gst_mode = ?,  pdt_balance = ?,  pdt_supplier = ?,  pdt_category_1 = ?,  pdt_category_2 = ?,  pdt_category_3 = ?,  pdt_status = ?,  modified_date = ?  where pdt_code = ? ;",
                                            new Object[]{
                                                    getNode("barcode", eElement),
                                                    getNode("category_code", eElement),
                                                    getNode("name", eElement),
                                                    getNode("uom", eElement),
                                                    getNode("price", eElement),
                                                    getNode("price_2", eElement),
                                                    getNode("price_3", eElement),
                                                    getNode("price_4", eElement),
                                                    getNode("price_5", eElement),
                                                    getNode("cost", eElement),
                                                    getNode("gst_code", eElement),
                                                    getNode("gst_mode", eElement),
                                                    getNode("balance", eElement),
                                                    getNode("supplier", eElement),
                                                    getNode("category_1", eElement),
                                                    getNode("category_2", eElement),
                                                    getNode("category_3", eElement),
                                                    getNode("status", eElement),
                                                    getNode("modified_date", eElement),
                                                    getNode("code", eElement)});
                                    Log.d("PSync", "- Update");

                                }
                                else
                                {
                                    // Insert New Product
                                    posDB.execSQL(
                                            "INSERT INTO t_product (" +
                                                    "  pdt_code, pdt_barcode, pdt_category_code, pdt_name, pdt_uom, pdt_price, pdt_price_2, pdt_price_3, pdt_price_4, pdt_price_5, pdt_cost, pdt_gst_code, pdt_gst_mode, pdt_balance, pdt_supplier, pdt_category_1, pdt_category_2, pdt_category_3, pdt_status,  created_date,  modified_date  " +
                                                    ")  VALUES  (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);",
                                            new Object[]{
                                                    getNode("code", eElement),
                                                    getNode("barcode", eElement),
                                                    getNode("category_code", eElement),
                                                    getNode("name", eElement),
                                                    getNode("uom", eElement),
                                                    getNode("price", eElement),
                                                    getNode("price_2", eElement),
                                                    getNode("price_3", eElement),
                                                    getNode("price_4", eElement),
                                                    getNode("price_5", eElement),
                                                    getNode("cost", eElement),
                                                    getNode("gst_code", eElement),
                                                    getNode("gst_mode", eElement),
                                                    getNode("balance", eElement),
                                                    getNode("supplier", eElement),
                                                    getNode("category_1", eElement),
                                                    getNode("category_2", eElement),
                                                    getNode("category_3", eElement),
                                                    getNode("status", eElement),
                                                    getNode("created_date", eElement),
                                                    getNode("modified_date", eElement)});

                                    Log.d("PSync", "- Create");
                                }
                            }
                        } catch (Exception e)
                        {
                            // A failed record stops the whole download: the task is cancelled and
                            // returns at once, and records already written in this or earlier
                            // sections stay in posDB since no transaction wraps the merge.
                            Log.d("PSync", "Exception Error 1", e);
                            sync_fail_message = "Fail Saving Downloaded Product Setting";
                            mypCloudSync.cancel(true); // kick out from Async
                            pDialog.dismiss();
                            e.printStackTrace();
                            return null;
                        }

                    }
                }



                // Process Addon Node ************************************************************************************************************************************************
                if(nodelist_addon == null)
                {
                    Log.d("PSync", "NodeList Addon Null");
                }
                else
                {
                    Log.d("PSync", "NodeList Addon Obtained");

                    // Addons are merged by add_code with the same update-or-insert pattern; they
                    // must precede the matrix so new addons already have ids the matrix can
                    // reference.
                    for (int temp = 0; temp < nodelist_addon.getLength(); temp++)
                    {
                        total_record_downloaded ++ ;

                        Log.d("PSync", "Addon Count: " + String.valueOf(temp));
                        pDialog.setProgress(total_record_downloaded);

                        try
                        {
                            Node nNode = nodelist_addon.item(temp);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE)
                            {
                                Element eElement = (Element) nNode;
                                Log.d("PSync", "Processing XML Node");
                                Log.d("PSync", "[Addon] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement) );

                                // Check whether exist of previous addon setting in the local - Update
                                Cursor C_Setting = posDB.rawQuery("select * from t_addon  where  add_code = ? ", new String[]{String.valueOf(getNode("code", eElement))});
                                boolean record_exists = C_Setting != null && C_Setting.moveToFirst();
                                if (C_Setting != null) C_Setting.close();
                                // As with products, the update leaves created_date untouched and
                                // only an insert stores the downloaded creation date.
                                if (record_exists)
                                {
                                    // update addon
                                    posDB.execSQL("update   t_addon  set  add_name = ?,  add_uom = ?,  add_price = ?,  add_price_2 = ?,  add_price_3 = ?,  add_price_4 = ?,  add_price_5 = ?,  add_cost = ?,  add_gst_code = ?,  add_balance = ?,  add_status = ?,  modified_date = ?  where add_code = ? ;",
                                            new Object[]{
                                                    getNode("name", eElement),
                                                    getNode("uom", eElement),
                                                    getNode("price", eElement),
                                                    getNode("price_2", eElement),
                                                    getNode("price_3", eElement),
                                                    getNode("price_4", eElement),
                                                    getNode("price_5", eElement),
                                                    getNode("cost", eElement),
                                                    getNode("gst_code", eElement),
                                                    getNode("balance", eElement),
                                                    getNode("status", eElement),
                                                    getNode("modified_date", eElement),
                                                    getNode("code", eElement)});
                                    Log.d("PSync", "- Update");

                                }
                                else
                                {
                                    // Insert New Addon
                                    posDB.execSQL(
                                            "INSERT INTO t_addon (" +
                                                    "  add_code, add_name, add_uom, add_price, add_price_2, add_price_3, add_price_4, add_price_5, add_cost, add_gst_code, add_balance, add_status,  created_date,  modified_date  " +
                                                    ")  VALUES  (?,?,?,?,?,?,?,?,?,?,?,?,?,?);",
                                            new Object[]{
                                                    getNode("code", eElement),
                                                    getNode("name", eElement),
                                                    getNode("uom", eElement),
                                                    getNode("price", eElement),
                                                    getNode("price_2", eElement),
                                                    getNode("price_3", eElement),
                                                    getNode("price_4", eElement),
                                                    getNode("price_5", eElement),
                                                    getNode("cost", eElement),
                                                    getNode("gst_code", eElement),
                                                    getNode("balance", eElement),
                                                    getNode("status", eElement),
                                                    getNode("created_date", eElement),
                                                    getNode("modified_date", eElement)});

                                    Log.d("PSync", "- Create");
                                }
                            }
                        } catch (Exception e)
                        {
                            Log.d("PSync", "Exception Error 1", e);
                            sync_fail_message = "Fail Saving Downloaded Addon Setting";
                            mypCloudSync.cancel(true); // kick out from Async
                            pDialog.dismiss();
                            e.printStackTrace();
                            return null;
                        }

                    }
                }



                // Build code-to-id lookup maps for the addon matrix ********************************************************************************************************************
                // Feed Map to store the product id and product code
                Map<String, String> product_map = new HashMap<>();
                // Built after the product and addon merges so rows inserted above are included.
                // Unlike product_map2 in the upload stage, this map goes from code to id, because
                // downloaded assignments name codes while t_addon_assignment stores ids.
                Cursor              c_pdt_lib   = posDB.rawQuery("SELECT pdt_id,pdt_code  FROM t_product;", null);
                if (c_pdt_lib != null && c_pdt_lib.getCount() > 0)
                {
                    c_pdt_lib.moveToFirst();
                    if (c_pdt_lib != null)
                    {
                        do
                        {
                            String lib_pdt_code = c_pdt_lib.getString(c_pdt_lib.getColumnIndex("pdt_code"));
                            String lib_pdt_id = c_pdt_lib.getString(c_pdt_lib.getColumnIndex("pdt_id"));
                            product_map.put(lib_pdt_code,lib_pdt_id);
                        } while (c_pdt_lib.moveToNext());
                    }
                }
                if (c_pdt_lib != null) c_pdt_lib.close();


                // Feed Map to store the addon id and addon code
                Map<String, String> addon_map = new HashMap<>();
                // Addon codes map to add_id the same way; if two rows shared a code, the later
                // row's id would win because put overwrites.
                Cursor              c_add_lib   = posDB.rawQuery("SELECT add_id,add_code  FROM t_addon;", null);
                if (c_add_lib != null && c_add_lib.getCount() > 0)
                {
                    c_add_lib.moveToFirst();
                    if (c_add_lib != null)
                    {
                        do
                        {
                            String lib_add_code = c_add_lib.getString(c_add_lib.getColumnIndex("add_code"));
                            String lib_add_id   = c_add_lib.getString(c_add_lib.getColumnIndex("add_id"));
                            addon_map.put(lib_add_code,lib_add_id);
                        } while (c_add_lib.moveToNext());
                    }
                }
                if (c_add_lib != null) c_add_lib.close();






                // Process Addon Matrix Node ************************************************************************************************************************************************
                if(nodelist_addon_matrix == null)
                {
                    Log.d("PSync", "NodeList Addon Matrix Null");
                }
                else
                {
                    // The local matrix is wiped before the downloaded rows are inserted, so it
                    // ends up holding only the server's assignments; a download with no
                    // addon_matrix elements leaves it empty.
                    Log.d("PSync", "NodeList Addon Matrix Obtained");

                    // Clear local addon matrix
                    posDB.execSQL("delete from t_addon_assignment ;");


                    for (int temp = 0; temp < nodelist_addon_matrix.getLength(); temp++)
                    {
                        total_record_downloaded ++ ;

                        Log.d("PSync", "Addon Matrix Count: " + String.valueOf(temp));
                        pDialog.setProgress(total_record_downloaded);
                        try
                        {
                            Node nNode = nodelist_addon_matrix.item(temp);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE)
                            {
                                Element eElement = (Element) nNode;
                                Log.d("PSync", "Processing XML Node");
                                Log.d("PSync", "[AddonMatrix] Addon: " + getNode("addon_code", eElement) + ", Product: " + getNode("product_code", eElement) );


                                // Get Addon ID and Product ID
                                String matrix_addon_id    = addon_map.get(getNode("addon_code", eElement));
                                // Codes are translated to local ids here. A code absent from
                                // either map gives a null id, and the row is still inserted with
                                // that null.
                                String matrix_product_id  = product_map.get(getNode("product_code", eElement));

                                // Insert Addon Matrix
                                posDB.execSQL("INSERT INTO t_addon_assignment  (  asg_addon_id, asg_product_id, created_date,  modified_date  )  VALUES  (?,?,?,?);",
                                        new Object[]{matrix_addon_id, matrix_product_id, getNode("created_date", eElement), getNode("modified_date", eElement)});
                                Log.d("PSync", "- Create");

                            }
                        } catch (Exception e)
                        {
                            Log.d("PSync", "Exception Error 1", e);
                            sync_fail_message = "Fail Saving Downloaded Addon Matrix Setting";
                            mypCloudSync.cancel(true); // kick out from Async
                            pDialog.dismiss();
                            e.printStackTrace();
                            return null;
                        }

                    }
                }





                // Process Category Node ************************************************************************************************************************************************
                if(nodelist_category == null)
                {
                    Log.d("PSync", "NodeList Category Null");
                }
                else
                {
                    Log.d("PSync", "NodeList Category Obtained");

                    // Categories are matched on cat_code; an update changes name, sorting, status
                    // and modified date only.
                    for (int temp = 0; temp < nodelist_category.getLength(); temp++)
                    {
                        total_record_downloaded ++ ;

                        Log.d("PSync", "Category Count: " + String.valueOf(temp));
                        pDialog.setProgress(total_record_downloaded);

                        try
                        {
                            Node nNode = nodelist_category.item(temp);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE)
                            {
                                Element eElement = (Element) nNode;
                                Log.d("PSync", "Processing XML Node");
                                Log.d("PSync", "[Category] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement) );

                                // Check whether exist of previous category setting in the local - Update
                                Cursor C_Setting = posDB.rawQuery("select * from t_category  where  cat_code = ? ", new String[]{String.valueOf(getNode("code", eElement))});
                                boolean record_exists = C_Setting != null && C_Setting.moveToFirst();
                                if (C_Setting != null) C_Setting.close();
                                if (record_exists)
                                {
                                    // update category
                                    posDB.execSQL("update   t_category  set  cat_name = ?,  cat_sorting = ?,  cat_status = ?,  modified_date = ?  where cat_code = ? ;",
                                            new Object[]{
                                                    getNode("name", eElement),
                                                    getNode("sorting", eElement),
                                                    getNode("status", eElement),
                                                    getNode("modified_date", eElement),
                                                    getNode("code", eElement)});
                                    Log.d("PSync", "- Update");

                                } else {
                                    // Insert New Category
                                    posDB.execSQL(
                                            "INSERT INTO t_category (" +
                                                    "  cat_code, cat_name, cat_sorting, cat_status,  created_date,  modified_date  " +
                                                    ")  VALUES  (?,?,?,?,?,?);",
                                            new Object[]{
                                                    getNode("code", eElement),
                                                    getNode("name", eElement),
                                                    getNode("sorting", eElement),
                                                    getNode("status", eElement),
                                                    getNode("created_date", eElement),
                                                    getNode("modified_date", eElement)});

                                    Log.d("PSync", "- Create");
                                }
                            }
                        } catch (Exception e)
                        {
                            Log.d("PSync", "Exception Error 1", e);
                            sync_fail_message = "Fail Saving Downloaded Category Setting";
                            mypCloudSync.cancel(true); // kick out from Async
                            pDialog.dismiss();
                            e.printStackTrace();
                            return null;
                        }

                    }
                }



                // Process Customer Node ************************************************************************************************************************************************
                if(nodelist_customer == null)
                {
                    Log.d("PSync", "NodeList Customer Null");
                }
                else
                {
                    Log.d("PSync", "NodeList Customer Obtained");

                    // Customers are matched on cus_code and otherwise follow the same
                    // update-or-insert pattern, keeping the local created_date on update.
                    for (int temp = 0; temp < nodelist_customer.getLength(); temp++)
                    {
                        total_record_downloaded ++ ;

                        Log.d("PSync", "Customer Count: " + String.valueOf(temp));
                        pDialog.setProgress(total_record_downloaded);

                        try
                        {
                            Node nNode = nodelist_customer.item(temp);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE)
                            {
                                Element eElement = (Element) nNode;
                                Log.d("PSync", "Processing XML Node");
                                Log.d("PSync", "[Customer] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement) );

                                // Check whether exist of previous customer setting in the local - Update
                                Cursor C_Setting = posDB.rawQuery("select * from t_customer  where  cus_code = ? ", new String[]{String.valueOf(getNode("code", eElement))});
                                boolean record_exists = C_Setting != null && C_Setting.moveToFirst();
                                if (C_Setting != null) C_Setting.close();
                                if (record_exists)
                                {
                                    // update customer
                                    posDB.execSQL( "update   t_customer  set  cus_name = ?,  cus_gst_no = ?,  cus_discount_percentage = ?,  cus_address_billing = ?,  cus_address_delivery = ?,  cus_status = ?,  modified_date = ?  where cus_code = ? ;",
                                            new Object[]{
                                                    getNode("name", eElement),
                                                    getNode("gst_no", eElement),
                                                    getNode("discount_percentage", eElement),
                                                    getNode("address_billing", eElement),
                                                    getNode("address_delivery", eElement),
                                                    getNode("status", eElement),
                                                    getNode("modified_date", eElement),
                                                    getNode("code", eElement)});
                                    Log.d("PSync", "- Update");

                                }
                                else
                                {
                                    // Insert New Customer
                                    posDB.execSQL("INSERT INTO t_customer (" +
                                            "  cus_code, cus_name, cus_gst_no, cus_discount_percentage, cus_address_billing, cus_address_delivery, cus_status,  created_date,  modified_date  " +
                                            ")  VALUES  (?,?,?,?,?,?,?,?,?);",
                                            new Object[]{
                                                    getNode("code", eElement),
                                                    getNode("name", eElement),
                                                    getNode("gst_no", eElement),
                                                    getNode("discount_percentage", eElement),
                                                    getNode("address_billing", eElement),
                                                    getNode("address_delivery", eElement),
                                                    getNode("status", eElement),
                                                    getNode("created_date", eElement),
                                                    getNode("modified_date", eElement)});

                                    Log.d("PSync", "- Create");
                                }
                            }
                        } catch (Exception e)
                        {
                            Log.d("PSync", "Exception Error 1", e);
                            sync_fail_message = "Fail Saving Downloaded Customer Setting";
                            mypCloudSync.cancel(true); // kick out from Async
                            pDialog.dismiss();
                            e.printStackTrace();
                            return null;
                        }

                    }
                }





                // Process GST Profile Node ************************************************************************************************************************************************
                if(nodelist_gst == null)
                {
                    Log.d("PSync", "NodeList GST Null");
                }
                else
                {
                    Log.d("PSync", "NodeList GST Obtained");

                    // Tax profiles are matched on gst_code; only name, percentage and modified
                    // date change on update.
                    for (int temp = 0; temp < nodelist_gst.getLength(); temp++)
                    {
                        total_record_downloaded ++ ;

                        Log.d("PSync", "GST Profile Count: " + String.valueOf(temp));
                        pDialog.setProgress(total_record_downloaded);

                        try
                        {
                            Node nNode = nodelist_gst.item(temp);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE)
                            {
                                Element eElement = (Element) nNode;
                                Log.d("PSync", "Processing XML Node");
                                Log.d("PSync", "[GST] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement) );

                                // Check whether exist of previous GST setting in the local - Update
                                Cursor C_Setting = posDB.rawQuery("select * from t_gst  where  gst_code = ? ", new String[]{String.valueOf(getNode("code", eElement))});
                                boolean record_exists = C_Setting != null && C_Setting.moveToFirst();
                                if (C_Setting != null) C_Setting.close();
                                if (record_exists)
                                {
                                    // update gst profile
                                    posDB.execSQL("update   t_gst  set  gst_name = ?,  gst_percentage = ?,  modified_date = ?  where gst_code = ? ;",
                                            new Object[]{
                                                    getNode("name", eElement),
                                                    getNode("percentage", eElement),
                                                    getNode("modified_date", eElement),
                                                    getNode("code", eElement)});
                                    Log.d("PSync", "- Update");

                                }
                                else
                                {
                                    // Insert New gst profile
                                    posDB.execSQL(
                                            "INSERT INTO t_gst (" +
                                                    "  gst_code, gst_name, gst_percentage, created_date,  modified_date  " +
                                                    ")  VALUES  (?,?,?,?,?);",
                                            new Object[]{
                                                    getNode("code", eElement),
                                                    getNode("name", eElement),
                                                    getNode("percentage", eElement),
                                                    getNode("created_date", eElement),
                                                    getNode("modified_date", eElement)});

                                    Log.d("PSync", "- Create");
                                }
                            }
                        } catch (Exception e)
                        {
                            Log.d("PSync", "Exception Error 1", e);
                            sync_fail_message = "Fail Saving Downloaded Tax Setting";
                            mypCloudSync.cancel(true); // kick out from Async
                            pDialog.dismiss();
                            e.printStackTrace();
                            return null;
                        }

                    }
                }






                // Process Payment Mode Node ************************************************************************************************************************************************

                if(nodelist_payment == null)
                {
                    Log.d("PSync", "NodeList Payment Mode Null");
                }
                else
                {
                    Log.d("PSync", "NodeList Payment Mode Obtained");

                    // Payment modes are matched on pym_code; an update only changes the name and
                    // modified date.
                    for (int temp = 0; temp < nodelist_payment.getLength(); temp++)
                    {
                        total_record_downloaded ++ ;

                        Log.d("PSync", "Payment Mode Count: " + String.valueOf(temp));
                        pDialog.setProgress(total_record_downloaded);

                        try
                        {
                            Node nNode = nodelist_payment.item(temp);
                            if (nNode.getNodeType() == Node.ELEMENT_NODE)
                            {
                                Element eElement = (Element) nNode;
                                Log.d("PSync", "Processing XML Node");
                                Log.d("PSync", "[Payment Mode] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement) );

                                // Check whether exist of previous payment mode setting in the local - Update
                                Cursor C_Setting = posDB.rawQuery("select * from t_payment_mode  where  pym_code = ? ", new String[]{String.valueOf(getNode("code", eElement))});
                                boolean record_exists = C_Setting != null && C_Setting.moveToFirst();
                                if (C_Setting != null) C_Setting.close();
                                if (record_exists)
                                {
                                    // update payment mode
                                    posDB.execSQL("update   t_payment_mode  set  pym_name = ?,  modified_date = ?  where pym_code = ? ;",
                                            new Object[]{
                                                    getNode("name", eElement),
                                                    getNode("modified_date", eElement),
                                                    getNode("code", eElement)});
                                    Log.d("PSync", "- Update");

                                }
                                else
                                {
                                    // Insert New payment mode
                                    posDB.execSQL(
                                            "INSERT INTO t_payment_mode (" +
                                                    "  pym_code, pym_name, created_date,  modified_date  " +
                                                    ")  VALUES  (?,?,?,?);",
                                            new Object[]{
                                                    getNode("code", eElement),
                                                    getNode("name", eElement),
                                                    getNode("created_date", eElement),
                                                    getNode("modified_date", eElement)});

                                    Log.d("PSync", "- Create");
                                }
                            }
                        } catch (Exception e)
                        {
                            Log.d("PSync", "Exception Error 1", e);
                            sync_fail_message = "Fail Saving Downloaded Payment Mode Setting";
                            mypCloudSync.cancel(true); // kick out from Async
                            pDialog.dismiss();
                            e.printStackTrace();
                            return null;
                        }

                    }
                }

                // Reached only when every section finished without returning early; this flag is
                // what makes onPostExecute show the success toast.
                sync_complete = true ;


            }
            catch (Exception e)
            {
                // Catches whatever the inner handlers did not, such as a network or XML failure
                // while fetching the download; the exception's text is appended to the message
                // shown to the user.
                Log.d("PSync", "Exception Error 2", e);
                sync_fail_message = "Fail in Background Task: " + e ;
                mypCloudSync.cancel(true); // kick out from Async
                pDialog.dismiss();
            }


            // The task's result type is Void; success or failure is carried by sync_complete and
            // by whether cancel was called.
            return null;
        }


        /**
         * Runs on the UI thread instead of onPostExecute once cancel has been called. It offers
         * Retry, which starts a fresh task using the same fragment fields, and Close, while a
         * toast repeats the failure text.
         */
        @Override
        protected void onCancelled()
        {
            if(!sync_complete)
            {

                final AlertDialog confirmation_DialogBox = new AlertDialog.Builder(getActivity())
                        .setTitle("Sync Fail")
                        .setMessage(sync_fail_message)

                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                dialog.dismiss();
                                // Retry builds a new task because a cancelled AsyncTask cannot be
                                // executed again; the new task repeats the login, the full upload
                                // and the download.
                                mypCloudSync = new pCloudSync();
                                mypCloudSync.execute();
                            }
                        })

                        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })

                        .create();
                confirmation_DialogBox.show();
                // The buttons are coloured after show because an AlertDialog's buttons only exist
                // once the dialog has been shown.
                confirmation_DialogBox.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
                confirmation_DialogBox.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));

                // The toast prefixes the same message with Cancelled, so the reason appears both
                // in the alert and briefly in the centre of the screen.
                Toast toast = Toast.makeText(getActivity(), "Cancelled :" + sync_fail_message, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }
        }


        /**
         * Runs on the UI thread only when the task was not cancelled. It dismisses the dialog on
         * every such run and shows the success toast only if sync_complete is set.
         */
        @Override
        protected void onPostExecute(Void args)
        {
            Log.d("PSync", "PostExecute");

            pDialog.dismiss();
            if(sync_complete)
            {
                Toast  toast = Toast.makeText(getActivity(), "Cloud Sync Completed", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }

        }



    }
}
