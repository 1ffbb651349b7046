/*
 * Runs a login, upload and download cycle against a PCart server on an AsyncTask, using two local
 * SQLite databases opened in the constructor: pcart_db for settings and master data,
 * pcart_transaction_db for documents. The constructor reads the credentials and the address once
 * and builds every endpoint URL. sync_now starts the task, whose doInBackground calls pSync_Login,
 * then the upload methods, then pSync_download, and stops at the first false. Every request is a
 * GET whose query string carries the data, and pSync_status judges the XML reply. Failures are
 * kept in the shared sync_fail_message, and onPostExecute turns the outcome into the string passed
 * to job_done.
 */
package my.com.jallevo.pcartv2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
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
 * Sync with the PCart server at t_setting's set_pserver_address, as f_cloud_sync does with the
 * cloud: log in, upload what is not synced yet and mark it synced, download and apply the master
 * data. sync_now takes ALL, TRANSACTION (upload of sales, returns, collections and inventory
 * postings), CUSTOMER (upload of new customers, download of customers) or SETTING (download of
 * products, add-ons, add-on matrix, categories, customers, GST and payment modes). The caller
 * (the Activity given, else the Context) is told through JobDone when it implements it, also when
 * no server address is set or the server does not answer.
 */
public class pcartserver_sync {

    /**
     * Receives "NO_SERVER" when no address is set, otherwise "SUCCESS" or "FAIL: " followed by
     * sync_fail_message, for example "FAIL: Fail Uploading Invoice".
     */
    public interface JobDone {
        void call_back_jobdone(String done_result);
    }

    /**
     * this_context is always set and opens the databases; this_activity may be null, and then no
     * progress dialog or toast is shown and callbacks run on the calling thread.
     */
    Context this_context;
    Activity this_activity;
    /**
     * posDB holds t_setting, the master tables, the customers and the deletion log; tranDB holds
     * the invoice, return, collection and stock transaction tables.
     */
    SQLiteDatabase posDB, tranDB;
    /**
     * A new task is made on every sync_now call, because an AsyncTask instance can be executed
     * only once.
     */
    pServerSync mypServerSync;

    /**
     * Credentials, address and token come from the first t_setting row and stay empty when the
     * table has no row, which sync_now reports as NO_SERVER.
     */
    String pserver_username = "";
    String pserver_password = "";
    String pserver_address = "";
    String fcm_token = "";
    /**
     * Set at the end of the constructor; sent as d at login and download and as device_id with
     * every row that pSync_upload_rows sends.
     */
    String android_id = "";
    /**
     * Set by each sync_now call and read by doInBackground to choose the steps.
     */
    String sync_selection = "";
    /**
     * Reset in onPreExecute; the first failing step sets it and the run stops, so it names that
     * step. An upload failure replaces the unreachable-server text that pSync_status may have
     * written.
     */
    String sync_fail_message = "";
    /**
     * Fixed once per run in onPreExecute and written into every sync column marked in that run, so
     * all rows of one run share one stamp.
     */
    String this_time_stamp = "";

    /**
     * Each endpoint is a PHP page under /sync on the configured server: login.php for pSync_Login,
     * everything.php for pSync_download, the rest for the uploads.
     */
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
    String URL_sync_deletion;
    String URL_sync_download;

    /**
     * Lists from the latest download; sections a download does not need are set to null, so their
     * blocks are skipped.
     */
    NodeList nodelist_product , nodelist_addon ;
    NodeList nodelist_category ;
    NodeList nodelist_customer ;
    NodeList nodelist_gst ;
    NodeList nodelist_payment ;
    /**
     * Holds the reply elements of the latest pSync_status call.
     */
    NodeList nodelist_upload ;
    NodeList nodelist_addon_matrix ;

    /**
     * Created only when an Activity was given; onProgressUpdate and onPostExecute check it for
     * null.
     */
    ProgressDialog pDialog;

    /**
     * Without an Activity there is no dialog or toast, and the Context itself must implement
     * JobDone to learn the result.
     */
    public pcartserver_sync(Context cnt) {
        this(cnt, null);
    }

    public pcartserver_sync(Context cnt, Activity act) {
        this_context = cnt;
        this_activity = act;
        // openOrCreateDatabase creates the database files if they are absent; the query below
        // still needs the t_setting table to exist.
        posDB  = this_context.openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

        // ifnull turns NULL columns into empty strings, so the String fields are never null when a
        // row exists; only the first row is read.
        Cursor cursor = posDB.rawQuery("select ifnull(set_pserver_username,'') as set_pserver_username, ifnull(set_pserver_password,'') as set_pserver_password, " +
                " ifnull(set_pserver_address,'') as set_pserver_address, ifnull(set_fcm_token,'') as set_fcm_token from t_setting ", null);
        if (cursor != null && cursor.moveToFirst()) {
            pserver_username = cursor.getString(cursor.getColumnIndex("set_pserver_username"));
            pserver_password = cursor.getString(cursor.getColumnIndex("set_pserver_password"));
            pserver_address  = cursor.getString(cursor.getColumnIndex("set_pserver_address"));
            fcm_token        = cursor.getString(cursor.getColumnIndex("set_fcm_token"));
        }
        if (cursor != null) cursor.close();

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
        URL_sync_deletion = "http://" + pserver_address + "/sync/deletion.php";
        URL_sync_download = "http://" + pserver_address + "/sync/everything.php";

        // Used as the device identity at login and download and on every uploaded document row.
        android_id = Settings.Secure.getString(this_context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns at once and the result arrives later through job_done; an empty address reports
     * NO_SERVER synchronously, before any task is created.
     */
    public void sync_now(String selection) {
        sync_selection = selection;
        if (pserver_address.equals("")) {
            Log.d("PSync", "PServer Address/Path not defined in Setting.");
            job_done("NO_SERVER");
            return;
        }
        mypServerSync = new pServerSync();
        mypServerSync.execute();
    }

    // Tell the caller, on the UI thread when an Activity was given
    void job_done(final String done_result) {
        // The Activity wins when both implement JobDone; when neither does, the result is only
        // logged.
        final JobDone caller = this_activity instanceof JobDone ? (JobDone) this_activity
                : this_context instanceof JobDone ? (JobDone) this_context : null;
        Log.d("PSync", "Job Done: " + sync_selection + " " + done_result);
        if (caller == null) {
            return;
        }
        // runOnUiThread runs the callback at once when already on the UI thread, as from
        // onPostExecute, and posts it otherwise.
        if (this_activity != null) {
            this_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    caller.call_back_jobdone(done_result);
                }
            });
        } else {
            // Without an Activity the callback runs on the calling thread: the UI thread from
            // onPostExecute, or whichever thread called sync_now for NO_SERVER.
            caller.call_back_jobdone(done_result);
        }
    }


    /**
     * Waits up to 10 seconds to connect and 30 seconds per read; the caller must disconnect the
     * connection. An unreachable host surfaces as an IOException from connect().
     */
    HttpURLConnection pSync_connect(String link) throws IOException {
        URL url = new URL(link);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // All data travels in the query string, so no request body is written.
        urlConnection.setRequestMethod("GET");
        urlConnection.setConnectTimeout(10000);
        urlConnection.setReadTimeout(30000);
        urlConnection.connect();
        Log.d("PSync", "Connected");
        return urlConnection;
    }

    // Reads the status of the first <tag> in the server's reply: SUCCESS or not
    boolean pSync_status(String link, String tag) {
        // Becomes true if any <tag> element, not only the first, has a status child equal to
        // SUCCESS; a reply with no such element, or any exception, leaves it false.
        boolean status = false;
        HttpURLConnection connection = null;
        try
        {
            connection = pSync_connect(link);
            // getInputStream throws an IOException for error HTTP statuses as well as for network
            // failures, so both land in the IOException branch.
            InputStream inputStream = connection.getInputStream();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Entity references are left unexpanded in the parsed tree.
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(inputStream));
            inputStream.close();
            // normalize merges adjacent text nodes, so getNode's first-child read sees an
            // element's whole text.
            doc.getDocumentElement().normalize();
            nodelist_upload = doc.getElementsByTagName(tag);

            // Every matching element is checked and its message logged; one without a status child
            // throws inside getNode and is skipped by the inner catch.
            for (int temp = 0; temp < nodelist_upload.getLength(); temp++) {
                try {
                    Node nNode = nodelist_upload.item(temp);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element eElement = (Element) nNode;
                        if (getNode("status", eElement).equals("SUCCESS"))
                        {
                            status = true;
                        }
                        Log.d("PSync", "Server Message: " + getNode("message", eElement));
                    }
                }
                catch (Exception e)
                {
                    Log.e("PSync", "XML Parsing Exception ", e);
                }
            }
        } catch (MalformedURLException e) {
            Log.d("PSync", "URL Malformed ", e);
        } catch (ProtocolException e) {
            Log.d("PSync", "Protocal Exception ", e);
        } catch (IOException e) {
            Log.d("PSync", "IO Exception ", e);
            // Only this branch sets a message; doInBackground keeps it on a failed login instead
            // of blaming the credentials.
            sync_fail_message = "PCart Server not reachable";
        } catch (ParserConfigurationException e) {
            Log.d("PSync", "Configuration Exception ", e);
        } catch (SAXException e) {
            Log.d("PSync", "SAX Exception ", e);
        } finally {
            // Runs on every path, including a failed parse, so the connection is always released.
            if (connection != null) connection.disconnect();
        }
        return status;
    }

    /**
     * Sends u for the username, p for the lowercase hex MD5 of the password, d for the device id
     * and t for the FCM token, each percent-encoded by Uri.encode; succeeds when a <login> element
     * reports SUCCESS.
     */
    public boolean pSync_Login() {
        Log.d("PSync", "Connect: " + URL_login_check);
        String upload_link = URL_login_check + "?u=" + Uri.encode(String.valueOf(pserver_username)) + "&p=" + Uri.encode(String.valueOf(md5(pserver_password))) + "&d=" + Uri.encode(String.valueOf(android_id)) + "&t=" + Uri.encode(String.valueOf(fcm_token));
        return pSync_status(upload_link, "login");
    }

    /**
     * Appends the credentials, then each map entry as name=value in HashMap order, which is
     * unspecified; success needs an <upload> element with SUCCESS. Example: a map holding
     * doc_no=A1 adds "&doc_no=A1" after u and p.
     */
    public boolean pSync_upload_data(String data_url, Map<String, String> data_hashmap) {
        Log.d("PSync", "Connect: " + data_url);
        String upload_link = data_url + "?u=" + Uri.encode(String.valueOf(pserver_username)) + "&p=" + Uri.encode(String.valueOf(md5(pserver_password)));
        for (Map.Entry<String, String> entry : data_hashmap.entrySet()) {
            upload_link = upload_link + "&" + Uri.encode(String.valueOf(entry.getKey())) + "=" + Uri.encode(String.valueOf(entry.getValue()));
        }
        return pSync_status(upload_link, "upload");
    }

    // Upload every row of the query, each column under its name without the table prefix (ivh_doc_no as doc_no)
    boolean pSync_upload_rows(SQLiteDatabase db, String query, String row_id, String prefix, String data_url) {
        // Starts true, so a query that returns no rows counts as a successful upload.
        boolean upload_status = true;
        // The query must have exactly one ? placeholder, which is bound to row_id.
        Cursor c = db.rawQuery(query, new String[]{row_id});
        if (c != null && c.moveToFirst()) {
            do {
                // A fresh map per row, so no field carries over from the previous row.
                Map<String, String> data_hashmap = new HashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    String column = c.getColumnName(i);
                    // A column without the prefix, such as created_date, keeps its full name, and
                    // a NULL value is sent as an empty string.
                    data_hashmap.put(column.startsWith(prefix) ? column.substring(prefix.length()) : column, c.isNull(i) ? "" : c.getString(i));
                }
                // Put after the columns, so it replaces any column whose stripped name is
                // device_id.
                data_hashmap.put("device_id", android_id);
                // The first rejected row stops the loop; rows already sent stay sent and nothing
                // is rolled back.
                if (!pSync_upload_data(data_url, data_hashmap)) {
                    upload_status = false;
                    break;
                }
            } while (c.moveToNext());
        }
        if (c != null) c.close();
        return upload_status;
    }

    // Upload the documents whose sync flag is empty, with their lines, then mark them synced
    boolean pSync_upload_transaction() {
        // ifnull makes NULL and '' both count as unsynced; the stamp written below keeps the
        // document out of later runs.
        Cursor c_doc = tranDB.rawQuery("SELECT ivh_id FROM t_invoice_header where ifnull(ivh_sync,'') = '' ;", null);
        // moveToNext from before the first row visits every row, and an empty result skips the
        // loop.
        while (c_doc != null && c_doc.moveToNext()) {
            String ivh_id = c_doc.getString(0);
            // && stops at the first failure. Items, add-ons and payments go first and the header
            // last, only after all of them succeeded; if any part fails, the document stays
            // unsynced and every part is sent again next run.
            if (!(pSync_upload_rows(tranDB, "SELECT * FROM t_invoice_item where ivi_header_id = ? ;", ivh_id, "ivi_", URL_sync_invoice_item)
                    && pSync_upload_rows(tranDB, "SELECT * FROM t_invoice_item_addon where ivd_header_id = ? ;", ivh_id, "ivd_", URL_sync_invoice_item_addon)
                    && pSync_upload_rows(tranDB, "SELECT * FROM t_invoice_payment where ivp_ivh_id = ? ;", ivh_id, "ivp_", URL_sync_invoice_payment)
                    && pSync_upload_rows(tranDB, "SELECT * FROM t_invoice_header where ivh_id = ? ;", ivh_id, "ivh_", URL_sync_invoice_header))) {
                // Needed because this early return skips the close after the loop.
                c_doc.close();
                sync_fail_message = "Fail Uploading Invoice";
                return false;
            }
            // Runs only after the whole document went up, so a partial upload never marks it
            // synced.
            tranDB.execSQL("update t_invoice_header set ivh_sync = ? where ivh_id = ? ;", new Object[]{this_time_stamp, ivh_id});
            // Line tables are stamped by header id, so every line gets the same stamp as its
            // header.
            tranDB.execSQL("update t_invoice_item set ivi_sync = ? where ivi_header_id = ? ;", new Object[]{this_time_stamp, ivh_id});
            tranDB.execSQL("update t_invoice_item_addon set ivd_sync = ? where ivd_header_id = ? ;", new Object[]{this_time_stamp, ivh_id});
            tranDB.execSQL("update t_invoice_payment set ivp_sync = ? where ivp_ivh_id = ? ;", new Object[]{this_time_stamp, ivh_id});
        }
        if (c_doc != null) c_doc.close();

        // Returns follow the same pattern: items, then add-ons, then the header, marked only on
        // full success.
        c_doc = tranDB.rawQuery("SELECT rth_id FROM t_return_header where ifnull(rth_sync,'') = '' ;", null);
        while (c_doc != null && c_doc.moveToNext()) {
            String rth_id = c_doc.getString(0);
            if (!(pSync_upload_rows(tranDB, "SELECT * FROM t_return_item where rti_header_id = ? ;", rth_id, "rti_", URL_sync_return_item)
                    && pSync_upload_rows(tranDB, "SELECT * FROM t_return_item_addon where rtd_header_id = ? ;", rth_id, "rtd_", URL_sync_return_item_addon)
                    && pSync_upload_rows(tranDB, "SELECT * FROM t_return_header where rth_id = ? ;", rth_id, "rth_", URL_sync_return_header))) {
                c_doc.close();
                sync_fail_message = "Fail Uploading Return";
                return false;
            }
            tranDB.execSQL("update t_return_header set rth_sync = ? where rth_id = ? ;", new Object[]{this_time_stamp, rth_id});
            tranDB.execSQL("update t_return_item set rti_sync = ? where rti_header_id = ? ;", new Object[]{this_time_stamp, rth_id});
            tranDB.execSQL("update t_return_item_addon set rtd_sync = ? where rtd_header_id = ? ;", new Object[]{this_time_stamp, rth_id});
        }
        if (c_doc != null) c_doc.close();

        // Collections send their items first and the header last.
        c_doc = tranDB.rawQuery("SELECT coh_id FROM t_collection_header where ifnull(coh_sync,'') = '' ;", null);
        while (c_doc != null && c_doc.moveToNext()) {
            String coh_id = c_doc.getString(0);
            if (!(pSync_upload_rows(tranDB, "SELECT * FROM t_collection_item where coi_header_id = ? ;", coh_id, "coi_", URL_sync_collection_item)
                    && pSync_upload_rows(tranDB, "SELECT * FROM t_collection_header where coh_id = ? ;", coh_id, "coh_", URL_sync_collection_header))) {
                c_doc.close();
                sync_fail_message = "Fail Uploading Collection";
                return false;
            }
            tranDB.execSQL("update t_collection_header set coh_sync = ? where coh_id = ? ;", new Object[]{this_time_stamp, coh_id});
            tranDB.execSQL("update t_collection_item set coi_sync = ? where coi_header_id = ? ;", new Object[]{this_time_stamp, coh_id});
        }
        if (c_doc != null) c_doc.close();

        // Stock transactions have no lines, so each row is uploaded alone by its own id.
        c_doc = tranDB.rawQuery("SELECT tra_id FROM t_stock_transaction where ifnull(tra_sync,'') = '' ;", null);
        while (c_doc != null && c_doc.moveToNext()) {
            String tra_id = c_doc.getString(0);
            if (!pSync_upload_rows(tranDB, "SELECT * FROM t_stock_transaction where tra_id = ? ;", tra_id, "tra_", URL_sync_inventory_posting)) {
                c_doc.close();
                sync_fail_message = "Fail Uploading Inventory Posting";
                return false;
            }
            tranDB.execSQL("update t_stock_transaction set tra_sync = ? where tra_id = ? ;", new Object[]{this_time_stamp, tra_id});
        }
        if (c_doc != null) c_doc.close();
        return true;
    }

    // New customers (cus_sync_batch PENDING_SYNC), as form_customer uploads them
    boolean pSync_upload_customer() {
        // Each customer is cleared to '' right after its upload succeeds, so a failure stops the
        // loop and leaves that customer and later ones pending for the next run.
        Cursor c_device_cus = posDB.rawQuery("SELECT * FROM t_customer where ifnull(cus_sync_batch,'') ='PENDING_SYNC' ;", null);
        while (c_device_cus != null && c_device_cus.moveToNext()) {
            Map<String, String> data_hashmap = new HashMap<>();
            // Field names are set by hand here rather than through pSync_upload_rows, and each
            // request also carries overwrite=YES.
            data_hashmap.put("overwrite", "YES");
            data_hashmap.put("code", c_device_cus.getString(c_device_cus.getColumnIndex("cus_code")));
            data_hashmap.put("name", c_device_cus.getString(c_device_cus.getColumnIndex("cus_name")));
            data_hashmap.put("gst_no", c_device_cus.getString(c_device_cus.getColumnIndex("cus_gst_no")));
            data_hashmap.put("ic_no", c_device_cus.getString(c_device_cus.getColumnIndex("cus_ic_no")));
            data_hashmap.put("status", c_device_cus.getString(c_device_cus.getColumnIndex("cus_status")));
            data_hashmap.put("credit_block", c_device_cus.getString(c_device_cus.getColumnIndex("cus_credit_block")));
            data_hashmap.put("discount_percentage", c_device_cus.getString(c_device_cus.getColumnIndex("cus_discount_percentage")));
            data_hashmap.put("address_billing", c_device_cus.getString(c_device_cus.getColumnIndex("cus_address_billing")));
            data_hashmap.put("address_delivery", c_device_cus.getString(c_device_cus.getColumnIndex("cus_address_delivery")));
            data_hashmap.put("group", c_device_cus.getString(c_device_cus.getColumnIndex("cus_group")));
            data_hashmap.put("latitude", c_device_cus.getString(c_device_cus.getColumnIndex("cus_latitude")));
            data_hashmap.put("longitude", c_device_cus.getString(c_device_cus.getColumnIndex("cus_longitude")));
            data_hashmap.put("validity_start", c_device_cus.getString(c_device_cus.getColumnIndex("cus_validity_start")));
            data_hashmap.put("validity_end", c_device_cus.getString(c_device_cus.getColumnIndex("cus_validity_end")));
            data_hashmap.put("device_id", android_id);
            data_hashmap.put("created_date", c_device_cus.getString(c_device_cus.getColumnIndex("created_date")));
            data_hashmap.put("modified_date", c_device_cus.getString(c_device_cus.getColumnIndex("modified_date")));

            if (!pSync_upload_data(URL_sync_upload_customer, data_hashmap)) {
                c_device_cus.close();
                sync_fail_message = "Fail Uploading Customer";
                return false;
            }
            // The sent row is cleared by cus_id, not by cus_code.
            posDB.execSQL("update t_customer set cus_sync_batch ='' where cus_id = ? ;", new Object[]{c_device_cus.getString(c_device_cus.getColumnIndex("cus_id"))});
        }
        if (c_device_cus != null) c_device_cus.close();
        return true;
    }

    // Deletion log, as f_cloud_sync sends it: a row that went up is removed from the log
    boolean pSync_upload_deletion() {
        // The query takes every log row with no filter; on a failed upload the loop stops, and
        // that row and the rest stay for the next run.
        Cursor c_device_delete = posDB.rawQuery("SELECT * FROM t_sync_delete ; ", null);
        while (c_device_delete != null && c_device_delete.moveToNext()) {
            Map<String, String> data_hashmap = new HashMap<>();
            data_hashmap.put("module", c_device_delete.getString(c_device_delete.getColumnIndex("del_module")));
            data_hashmap.put("code1", c_device_delete.getString(c_device_delete.getColumnIndex("del_code1")));
            data_hashmap.put("code2", c_device_delete.getString(c_device_delete.getColumnIndex("del_code2")));
            // Each log row is sent as its module and up to two codes.
            if (!pSync_upload_data(URL_sync_deletion, data_hashmap)) {
                c_device_delete.close();
                sync_fail_message = "Fail Uploading Deletion Log";
                return false;
            }
            posDB.execSQL("delete from t_sync_delete where del_id = ? ;", new Object[]{c_device_delete.getString(c_device_delete.getColumnIndex("del_id"))});
        }
        if (c_device_delete != null) c_device_delete.close();
        return true;
    }

    // Download everything from the server and apply it as f_cloud_sync does (only customers when customer_only)
    boolean pSync_download(boolean customer_only) throws IOException, ParserConfigurationException, SAXException {
        // Carries the same u, p, d and t parameters as the login request.
        String download_link = URL_sync_download + "?u=" + Uri.encode(String.valueOf(pserver_username)) + "&p=" + Uri.encode(String.valueOf(md5(pserver_password))) + "&d=" + Uri.encode(String.valueOf(android_id)) + "&t=" + Uri.encode(String.valueOf(fcm_token));
        Log.d("PSync", "S3: Start Downloading from: " + URL_sync_download);

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        // Connection and parse errors are not caught here; they reach doInBackground, which
        // reports them as a background-task failure.
        HttpURLConnection download_connection = pSync_connect(download_link);
        Document doc;
        try {
            // The whole reply is parsed into memory before the connection is closed.
            doc = db.parse(new InputSource(download_connection.getInputStream()));
        } finally {
            download_connection.disconnect();
        }
        doc.getDocumentElement().normalize();

        // Reset first, so a customer-only run skips every non-customer section instead of reusing
        // lists from an earlier download.
        nodelist_product = null; nodelist_addon = null; nodelist_category = null; nodelist_gst = null; nodelist_payment = null; nodelist_addon_matrix = null;
        // getElementsByTagName returns an empty list, not null, for an absent tag, so the customer
        // section always runs, and in a full run an absent addon_matrix still empties
        // t_addon_assignment below.
        nodelist_customer     = doc.getElementsByTagName("customer");
        if (!customer_only) {
            nodelist_product      = doc.getElementsByTagName("product");
            nodelist_addon        = doc.getElementsByTagName("addon");
            nodelist_category     = doc.getElementsByTagName("category");
            nodelist_gst          = doc.getElementsByTagName("gst");
            nodelist_payment      = doc.getElementsByTagName("payment");
            nodelist_addon_matrix = doc.getElementsByTagName("addon_matrix");
        }

        // Process Product Node ************************************************************************************************************************************************
        if(nodelist_product == null)
        {
            Log.d("PSync", "NodeList Product Null");
        }
        else
        {

            Log.d("PSync", "NodeList Product Obtained");

            // Each product is matched by pdt_code: an existing row is updated, otherwise a new row
            // is inserted.
            for (int temp = 0; temp < nodelist_product.getLength(); temp++)
            {


                Log.d("PSync", "Product Count: " + String.valueOf(temp));

                try
                {
                    Node nNode = nodelist_product.item(temp);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE)
                    {
                        Element eElement = (Element) nNode;
                        Log.d("PSync", "[Product] Code: "  + getNode("code", eElement) + ", Name: " + getNode("name", eElement));

                        // Check whether exist of previous product setting in the local - Update
                        Cursor C_Setting = posDB.rawQuery("select * from t_product  where  pdt_code = ? ", new String[]{String.valueOf(getNode("code", eElement))});
                        // Only existence matters here, and the cursor is closed before the write.
                        boolean setting_exists = C_Setting != null && C_Setting.moveToFirst();
                        if (C_Setting != null) C_Setting.close();
                        // The update keeps the local created_date; only an insert takes the
                        // server's created_date.
                        if (setting_exists)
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
                    // Any exception, including a missing child tag in getNode, ends the whole
                    // download with false; products written before it stay, because no transaction
                    // wraps the loop.
                    Log.d("PSync", "Exception Error 1", e);
                    sync_fail_message = "Fail Saving Downloaded Product Setting";
                    e.printStackTrace();
                    return false;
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

            // Add-ons are upserted by add_code the same way products are upserted by pdt_code.
            for (int temp = 0; temp < nodelist_addon.getLength(); temp++)
            {

                Log.d("PSync", "Addon Count: " + String.valueOf(temp));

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
                        boolean setting_exists = C_Setting != null && C_Setting.moveToFirst();
                        if (C_Setting != null) C_Setting.close();
                        if (setting_exists)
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
                    e.printStackTrace();
                    return false;
                }

            }
        }



        // Build code-to-id lookup maps for the addon matrix ********************************************************************************************************************
        // Feed Map to store the product id and product code
        Map<String, String> product_map = new HashMap<>();
        // Built after products and add-ons are saved, so codes inserted by this download resolve
        // to their new local ids; a repeated code keeps the last id read.
        Cursor              c_pdt_lib   = posDB.rawQuery("SELECT pdt_id,pdt_code  FROM t_product;", null);
        // getCount guards the do-while, which would otherwise read from an empty cursor.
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
        // Same code-to-id map, for add-ons.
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
            Log.d("PSync", "NodeList Addon Matrix Obtained");

            // Clear local addon matrix
            posDB.execSQL("delete from t_addon_assignment ;");


            for (int temp = 0; temp < nodelist_addon_matrix.getLength(); temp++)
            {

                Log.d("PSync", "Addon Matrix Count: " + String.valueOf(temp));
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
                        // Both ids come from the maps built above rather than from one query per
                        // matrix row.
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
                    e.printStackTrace();
                    return false;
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

            // Categories are upserted by cat_code, with their sorting and status.
            for (int temp = 0; temp < nodelist_category.getLength(); temp++)
            {

                Log.d("PSync", "Category Count: " + String.valueOf(temp));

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
                        boolean setting_exists = C_Setting != null && C_Setting.moveToFirst();
                        if (C_Setting != null) C_Setting.close();
                        if (setting_exists)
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
                    e.printStackTrace();
                    return false;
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

            // Downloaded customers are upserted by cus_code; the update leaves cus_sync_batch, the
            // IC number, credit block, group, location and validity fields untouched.
            for (int temp = 0; temp < nodelist_customer.getLength(); temp++)
            {

                Log.d("PSync", "Customer Count: " + String.valueOf(temp));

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
                        boolean setting_exists = C_Setting != null && C_Setting.moveToFirst();
                        if (C_Setting != null) C_Setting.close();
                        if (setting_exists)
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
                    e.printStackTrace();
                    return false;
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

            // GST profiles are upserted by gst_code, including their percentage.
            for (int temp = 0; temp < nodelist_gst.getLength(); temp++)
            {

                Log.d("PSync", "GST Profile Count: " + String.valueOf(temp));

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
                        boolean setting_exists = C_Setting != null && C_Setting.moveToFirst();
                        if (C_Setting != null) C_Setting.close();
                        if (setting_exists)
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
                    e.printStackTrace();
                    return false;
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

            // Payment modes are upserted by pym_code; only the name and dates are stored.
            for (int temp = 0; temp < nodelist_payment.getLength(); temp++)
            {

                Log.d("PSync", "Payment Mode Count: " + String.valueOf(temp));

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
                        boolean setting_exists = C_Setting != null && C_Setting.moveToFirst();
                        if (C_Setting != null) C_Setting.close();
                        if (setting_exists)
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
                    e.printStackTrace();
                    return false;
                }

            }
        }
        // Reached only when every present section saved all its records.
        return true;
    }

    /**
     * Returns the text of the first descendant element named sTag, or "" when that element is
     * empty; a missing tag makes item(0) null and the call throws, which each caller's catch
     * treats as a failed record.
     */
    private static String getNode(String sTag, Element eElement) {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        if (nlList.item(0) == null)
        {
            return "";
        } else {
            // Only the first child is read, so text after a nested element is ignored.
            Node nValue = nlList.item(0);
            return nValue.getNodeValue();
        }
    }

    /**
     * Returns the MD5 digest as 32 lowercase hex digits, or "" if MD5 is unavailable; getBytes
     * uses the platform default charset.
     */
    public static final String md5(final String s)
    {
        try
        {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest)
            {
                // Masking with 0xFF makes the byte unsigned: -1 becomes 255 and gives "ff", while
                // 10 gives "a", which the loop pads to "0a", so every byte yields two digits.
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
     * Runs one sync: onPreExecute and onPostExecute on the UI thread, doInBackground on a worker
     * thread where all network and database work happens.
     */
    private class pServerSync extends AsyncTask<String, Integer, Void> {

        /**
         * Per-run flags reset in onPreExecute; only sync_complete decides the reported result.
         */
        boolean login_status ;
        boolean sync_complete ;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            login_status  = false ;
            sync_complete = false ;
            // Cleared so a message from an earlier run cannot leak into this one.
            sync_fail_message = "";

            // Builds yyyy-MM-dd HH:mm:ss from local time; Calendar.MONTH is zero-based, hence the
            // +1, so month 0 is written as 01.
            Calendar c = Calendar.getInstance();
            this_time_stamp = c.get(Calendar.YEAR) + "-" + String.format("%02d", c.get(Calendar.MONTH) + 1) + "-" + String.format("%02d", c.get(Calendar.DAY_OF_MONTH)) + " "
                    + String.format("%02d", c.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", c.get(Calendar.MINUTE)) + ":" + String.format("%02d", c.get(Calendar.SECOND));

            // Without an Activity the run shows nothing, and only job_done reports it.
            if (this_activity != null) {
                pDialog = new ProgressDialog(this_activity);
                pDialog.setTitle("PCart Server Sync");
                pDialog.setMessage("Loading...");
                pDialog.setIndeterminate(true);
                // Not cancelable, so the user waits until onPostExecute dismisses it.
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
            // No dialog exists when no Activity was given, so progress is ignored then.
            if (pDialog == null) return;
            // Progress codes published from doInBackground: 0 for login, 1 for upload, 2 for
            // download.
            if(values[0].equals(0)) pDialog.setMessage("Logging In");
            if(values[0].equals(1)) pDialog.setMessage("Uploading");
            if(values[0].equals(2)) pDialog.setMessage("Downloading");
        }

        /**
         * Each step returns false after setting sync_fail_message; returning null then leaves
         * sync_complete false, which onPostExecute reports.
         */
        protected Void doInBackground(String... Url)
        {
            try
            {
                Log.d("PSync", "S1: Login, Sync " + sync_selection);
                publishProgress(0);
                login_status = pSync_Login();
                // A failed login ends the run before anything is uploaded or downloaded.
                if (!login_status)
                {
                    Log.d("PSync", "Login Fail: Kick Out");
                    // Keeps the unreachable-server text from pSync_status when present, so the
                    // credentials are blamed only when the server answered.
                    if (sync_fail_message.equals("")) sync_fail_message = "Invalid PCartServer Username and Password";
                    return null;
                }

                Log.d("PSync", "S2: Start Uploading");
                publishProgress(1);
                // ALL runs every step; TRANSACTION uploads documents only; CUSTOMER uploads
                // pending customers, then downloads customers only; SETTING downloads everything
                // without uploading. Any other value only logs in and reports SUCCESS.
                if (sync_selection.equals("ALL") || sync_selection.equals("TRANSACTION"))
                {
                    if (!pSync_upload_transaction()) return null;
                }
                if (sync_selection.equals("ALL") || sync_selection.equals("CUSTOMER"))
                {
                    if (!pSync_upload_customer()) return null;
                }
                // The deletion log is sent only in a full sync.
                if (sync_selection.equals("ALL"))
                {
                    if (!pSync_upload_deletion()) return null;
                }

                // Uploads run before the download, so pending local customers reach the server
                // before downloaded data overwrites rows with the same code.
                if (sync_selection.equals("ALL") || sync_selection.equals("CUSTOMER") || sync_selection.equals("SETTING"))
                {
                    publishProgress(2);
                    // customer_only is true only for CUSTOMER.
                    if (!pSync_download(sync_selection.equals("CUSTOMER"))) return null;
                }

                // Set only when no step returned false and nothing threw.
                sync_complete = true ;
            }
            catch (Exception e)
            {
                Log.d("PSync", "Exception Error 2", e);
                // Covers exceptions from pSync_download, such as an unreachable server or XML that
                // cannot be parsed.
                sync_fail_message = "Fail in Background Task: " + e ;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args)
        {
            Log.d("PSync", "PostExecute");
            if (pDialog != null) pDialog.dismiss();

            if (this_activity != null)
            {
                // The toast needs an Activity; with only a Context the result reaches the caller
                // through job_done alone.
                Toast toast = Toast.makeText(this_activity, sync_complete ? "PCart Server Sync Completed" : "Sync Fail: " + sync_fail_message, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();
            }
            // Runs on the UI thread, after the dialog is dismissed.
            job_done(sync_complete ? "SUCCESS" : "FAIL: " + sync_fail_message);
        }
    }
}
