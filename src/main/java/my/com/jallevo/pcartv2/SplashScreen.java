/*
 * Prepares the sales app's local storage at launch and then sends the user to the next screen.
 * onCreate opens three private SQLite databases, creates any missing tables, uses isFieldExist to
 * add columns that older databases lack, fills blank settings with defaults, and applies customer
 * block commands carried in the launch intent. With no active network it goes straight to
 * init_timeout_splash. Otherwise it starts a background registration request, whose XML reply can
 * clear the stored client key, and a settings sync, then waits for call_back_jobdone before
 * starting the same timer. The timer clears t_user_active and opens the login screen when any
 * t_user row exists, else the main screen, while a local broadcast receiver registered in onCreate
 * and removed in onDestroy stores any pushed token in t_setting.
 */
package my.com.jallevo.pcartv2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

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
 * Implementing pcartserver_sync.JobDone lets this activity be handed to the sync object as a
 * listener. call_back_jobdone is the only place where the online branch of onCreate moves on to
 * navigation.
 */
public class SplashScreen extends Activity implements pcartserver_sync.JobDone{
    /**
     * Delay in milliseconds between the call to init_timeout_splash and the screen change, so 3000
     * means three seconds. It is static and not final, so every instance reads the same value and
     * a change anywhere affects all later splash screens.
     */
    private static int SPLASH_TIME_OUT = 3000;
    /**
     * Handle to the "pcart_db" file, which holds settings, users, master data, carts and drafts.
     * The timer runnable, the background registration and the token receiver all use it, so
     * onCreate must open it before any of them can run.
     */
    SQLiteDatabase posDB;
    String current_user_name, current_full_name , current_email , current_ic_no;
    boolean is_login;
    /**
     * Handle to "pcart_transaction_db", which receives the invoice, return, payment, collection,
     * stock and closing tables.
     */
    SQLiteDatabase tranDB;
    /**
     * Handle to "pcart_archive_db", which is given the same transaction tables as tranDB with
     * nearly identical columns, so rows can share one column layout across the two files.
     */
    SQLiteDatabase archiveDB;
    /**
     * Holds the "register" elements of the latest registration reply. It is assigned and read only
     * inside the background runnable.
     */
    NodeList nodelist;

    /**
     * Filled from Settings.Secure.ANDROID_ID only on the online branch, just before the background
     * request reads it. On the offline branch it stays "".
     */
    String android_id = "";
    /**
     * Set from the first t_setting row on the online branch and URL-encoded into the registration
     * request; "" until then.
     */
    String company_name = "";

    /**
     * Runs every schema step in a fixed order: each CREATE TABLE comes before any isFieldExist
     * check on that table, because isFieldExist queries the table and would fail if it were
     * missing. The settings row is guaranteed before company_name is read, and the choice between
     * the offline timer and the online registration plus sync comes last, after all tables exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is shown first, so the splash stays on screen while the schema work below
        // blocks the main thread.
        setContentView(R.layout.activity_splash);
        // openOrCreateDatabase creates the file on first launch and reopens it afterwards.
        // MODE_PRIVATE keeps the file inside the app's own data directory.
        posDB = openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        // Transaction tables live in a separate file from the settings and master data in posDB,
        // so every statement below must target the right handle.
        tranDB = openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);
        // Opened here because every transaction table is created in both tranDB and archiveDB, one
        // after the other.
        archiveDB = openOrCreateDatabase("pcart_archive_db", Context.MODE_PRIVATE, null);
        // Lets the device sensor pick portrait or landscape while the splash is shown.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // A thread policy built with permitAll detects no disk or network access. Installed on the
        // main thread, it means the long run of execSQL calls below and later database work on
        // this thread raise no policy alerts.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Holds the full current column list with defaults and is used only on a fresh install,
        // because IF NOT EXISTS skips the statement once the table exists. Older databases
        // therefore get new columns only through the isFieldExist checks that follow. The defaults
        // here also fill any column that the first-row INSERT below leaves out.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_setting " +
                "( " +
                "set_id INTEGER  PRIMARY KEY ASC, " +
                "set_company_name VARCHAR,  " +
                "set_company_address VARCHAR,  " +
                "set_server_address VARCHAR,  " +
                "set_printer_name VARCHAR,  " +
                "set_label_printer_name VARCHAR default '',  " +
                "set_auto_print_invoice VARCHAR,  " +
                "set_paper_cutting VARCHAR,  " +
                "set_open_drawer VARCHAR,  " +
                "set_print_quantity integer,  " +
                "set_printer_size VARCHAR,  " +
                "set_document_title VARCHAR,  " +
                "set_return_document_title VARCHAR,  " +
                "set_collection_document_title VARCHAR default 'OFFICIAL RECEIPT',  " +
                "set_gst VARCHAR,  " +
                "set_gst_computation VARCHAR,  " +
                "set_gst_percentage real,  " +
                "set_cloud_username VARCHAR,  " +
                "set_cloud_password VARCHAR,  " +
                "set_special_password VARCHAR,  " +
                "set_show_customer_gst VARCHAR,  " +
                "set_show_customer_billing_address VARCHAR,  " +
                "set_show_customer_delivery_address VARCHAR,  " +
                "set_show_gst_summary VARCHAR,  " +
                "set_show_product_code VARCHAR default '',  " +
                "set_show_product_barcode VARCHAR default '',  " +
                "set_show_product_name VARCHAR default '',  " +
                "set_show_product_gst_info VARCHAR default '',  " +
                "set_next_no integer default '10000', " +
                "set_next_return_no integer default '10000',  " +
                "set_next_collection_no integer default '10000',  " +
                "set_sales_doc_prefix varchar default '',  " +
                "set_return_doc_prefix varchar default '',  " +
                "set_collection_doc_prefix varchar default '',  " +
                "set_folder_path VARCHAR,  " +
                "set_email VARCHAR,  " +
                "set_ftp_address VARCHAR,  " +
                "set_ftp_port VARCHAR,  " +
                "set_ftp_user VARCHAR,  " +
                "set_ftp_password VARCHAR,  " +
                "set_pserver_address VARCHAR,  " +
                "set_pserver_username VARCHAR default '',  " +
                "set_pserver_password VARCHAR default '',  " +
                "set_pdisplay_address VARCHAR default '',  " +
                "set_sunmi_vice_screen VARCHAR default '',  " +
                "set_sunmi_feature VARCHAR default '',  " +
                "set_orientation VARCHAR default 'PORTRAIT',  " +
                "set_device_type VARCHAR default 'STANDARD',  " +
                "set_select_staff VARCHAR default 'NO',  " +
                "set_footer_remark VARCHAR default '',  " +
                "set_operation_mode VARCHAR default 'POS',  " +
                "set_fcm_token VARCHAR default '' ,  " +
                "set_location_tracking VARCHAR default '',  " +
                "set_printing_format_item VARCHAR default 'PRODUCT,QTY,AMT' ,  " +
                "set_product_picker_mode VARCHAR default 'LIST' ,  " +
                "set_customer_picker_mode VARCHAR default 'LIST' ,  " +
                "set_customer_validity_check VARCHAR default 'NO',  " +
                "set_allow_partial_payment VARCHAR default 'NO',  " +
                "set_customer_visibility VARCHAR default 'STANDARD',  " +
                "set_use_server_inventory VARCHAR default '',  " +
                "set_default_warehouse_code VARCHAR default '',  " +
                "set_default_route_code VARCHAR default '',  " +
                "set_default_device_code VARCHAR default '',  " +
                "set_default_branch_code VARCHAR default '',  " +
                "set_allow_negative_balance VARCHAR default 'YES',  " +

                "set_sunmi_t2_vice_screen VARCHAR default 'NO',  " +
                "set_sunmi_t2_vice_screen_display_style VARCHAR default 'FULL_SCREEN_MEDIA',  " +
                "set_sunmi_t2_vice_screen_media_mode VARCHAR default 'VIDEO',  " +
                "set_sunmi_t2_vice_screen_image_path VARCHAR default '',  " +
                "set_sunmi_t2_vice_screen_image_selected VARCHAR default '',  " +
                "set_sunmi_t2_vice_screen_video_path VARCHAR default '',  " +
                "set_sunmi_t2_vice_screen_video_selected VARCHAR default '',  " +
                "set_sunmi_t2_vice_screen_static_qr_code VARCHAR default 'http://www.vendor-site.example',  " +

                "set_client_username VARCHAR ,  " +
                "set_client_key VARCHAR " +
                ");");

        // Each check adds a column only when an older table lacks it, so running them on every
        // launch is harmless. SQLite's ADD COLUMN gives existing rows the column's default, so an
        // upgraded settings row reads 'FULL_SCREEN_MEDIA' here at once, with no UPDATE. All of
        // these must run before the settings SELECT below, which names several of these columns
        // and would fail if any were missing.
        if (!isFieldExist(posDB, "t_setting", "set_sunmi_t2_vice_screen_display_style")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_sunmi_t2_vice_screen_display_style varchar default 'FULL_SCREEN_MEDIA' ; ");
        }
        if (!isFieldExist(posDB, "t_setting", "set_sunmi_t2_vice_screen_media_mode")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_sunmi_t2_vice_screen_media_mode varchar default 'VIDEO' ; ");
        }
        if (!isFieldExist(posDB, "t_setting", "set_sunmi_t2_vice_screen_image_path")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_sunmi_t2_vice_screen_image_path varchar default '' ; ");
        }
        if (!isFieldExist(posDB, "t_setting", "set_sunmi_t2_vice_screen_image_selected")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_sunmi_t2_vice_screen_image_selected varchar default '' ; ");
        }
        if (!isFieldExist(posDB, "t_setting", "set_sunmi_t2_vice_screen_video_selected")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_sunmi_t2_vice_screen_video_selected varchar default 'NO' ; ");
        }
        if (!isFieldExist(posDB, "t_setting", "set_sunmi_t2_vice_screen_video_path")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_sunmi_t2_vice_screen_video_path varchar default '' ; ");
        }
        if (!isFieldExist(posDB, "t_setting", "set_sunmi_t2_vice_screen_static_qr_code")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_sunmi_t2_vice_screen_static_qr_code varchar default 'http://www.vendor-site.example' ; ");
        }
        // Added with default 'NO', so an existing settings row reads 'NO' after the upgrade, the
        // same as a newly created table.
        if (!isFieldExist(posDB, "t_setting", "set_sunmi_t2_vice_screen")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_sunmi_t2_vice_screen varchar default 'NO' ; ");
        }

        // An empty-string default means the new column reads '' on the existing row. Later code
        // can therefore compare it to "" without a null check.
        if (!isFieldExist(posDB, "t_setting", "set_use_server_inventory")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_use_server_inventory varchar default '' ; ");
        }

        if (!isFieldExist(posDB, "t_setting", "set_default_warehouse_code")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_default_warehouse_code varchar default '' ; ");
        }

        if (!isFieldExist(posDB, "t_setting", "set_default_device_code")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_default_device_code varchar default '' ; ");
        }

        if (!isFieldExist(posDB, "t_setting", "set_default_branch_code")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_default_branch_code varchar default '' ; ");
        }

        // Default 'YES' matches the CREATE statement, so upgraded and fresh installs start with
        // the same value.
        if (!isFieldExist(posDB, "t_setting", "set_allow_negative_balance")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_allow_negative_balance varchar default 'YES' ; ");
        }

        if (!isFieldExist(posDB, "t_setting", "set_default_route_code")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_default_route_code varchar default '' ; ");
        }

        // Default 'STANDARD' matches the CREATE statement, so old rows and new rows agree.
        if (!isFieldExist(posDB, "t_setting", "set_customer_visibility")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_customer_visibility varchar default 'STANDARD' ; ");
        }

        if (!isFieldExist(posDB, "t_setting", "set_label_printer_name")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_label_printer_name varchar default '' ; ");
        }

        // Because the default is applied to existing rows, an upgraded row already reads 'OFFICIAL
        // RECEIPT'. The blank-fill step below only acts when the stored text is NULL or empty.
        if (!isFieldExist(posDB, "t_setting", "set_collection_document_title")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_collection_document_title varchar default 'OFFICIAL RECEIPT' ; ");
        }
        // Added with no default, so an upgraded row reads NULL in this column. The settings SELECT
        // maps that NULL to '' and the blank-fill step then writes '10000'.
        if (!isFieldExist(posDB, "t_setting", "set_next_collection_no")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_next_collection_no integer  ; ");
        }

        if (!isFieldExist(posDB, "t_setting", "set_customer_validity_check")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_customer_validity_check varchar default 'NO' ; ");
        }

        if (!isFieldExist(posDB, "t_setting", "set_allow_partial_payment")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_allow_partial_payment varchar default 'NO' ; ");
        }
        // The two picker-mode columns both default to 'LIST', the same value used in CREATE.
        if (!isFieldExist(posDB, "t_setting", "set_product_picker_mode")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_product_picker_mode varchar default 'LIST' ; ");
        }
        if (!isFieldExist(posDB, "t_setting", "set_customer_picker_mode")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_customer_picker_mode varchar default 'LIST' ; ");
        }

        if (!isFieldExist(posDB, "t_setting", "set_sunmi_vice_screen")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_sunmi_vice_screen varchar default '' ; ");
        }
        if (!isFieldExist(posDB, "t_setting", "set_sunmi_feature")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_sunmi_feature varchar default '' ; ");
        }
        // The default 'PRODUCT,QTY,AMT' is one comma-separated string stored in a single column.
        // t_document_type uses the same text for doc_printing_format_item.
        if (!isFieldExist(posDB, "t_setting", "set_printing_format_item")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_printing_format_item varchar default 'PRODUCT,QTY,AMT' ; ");
        }

        if (!isFieldExist(posDB, "t_setting", "set_location_tracking")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_location_tracking varchar default '' ; ");
        }

        // This column is written by tokenReceiver whenever a token broadcast arrives. An empty
        // default means a settings row without a token reads ''.
        if (!isFieldExist(posDB, "t_setting", "set_fcm_token")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_fcm_token varchar default '' ; ");
        }

        // Added with default '', which is then caught by the blank-fill step and replaced with
        // 'CREDIT NOTE'.
        if (!isFieldExist(posDB, "t_setting", "set_return_document_title")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_return_document_title varchar default '' ; ");
        }

        // Added with no default, so existing rows read NULL until the blank-fill step writes
        // '10000'.
        if (!isFieldExist(posDB, "t_setting", "set_next_return_no")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_next_return_no integer  ; ");
        }

        // Added with no default, so an upgraded row reads NULL, which becomes '' in the SELECT and
        // is then set to 'NO'.
        if (!isFieldExist(posDB, "t_setting", "set_paper_cutting")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_paper_cutting varchar ; ");
        }
        // Handled the same way as paper cutting: NULL on upgrade, then 'NO' through the blank-fill
        // step.
        if (!isFieldExist(posDB, "t_setting", "set_open_drawer")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_open_drawer varchar ; ");
        }
        // The cloud username and password columns are added without defaults. Nothing in this
        // method fills them later, so they stay NULL on upgraded rows.
        if (!isFieldExist(posDB, "t_setting", "set_cloud_username")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_cloud_username varchar ; ");
        }
        if (!isFieldExist(posDB, "t_setting", "set_cloud_password")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_cloud_password varchar ; ");
        }
        // Added with no default and not included in the blank-fill checks, so it is left NULL on
        // an upgraded row.
        if (!isFieldExist(posDB, "t_setting", "set_document_title")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_document_title varchar ; ");
        }

        if (!isFieldExist(posDB, "t_setting", "set_next_no")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_next_no integer ; ");
        }



        // The print quantity column is INTEGER. A fresh insert gives it '1', which SQLite stores
        // as the integer 1 because of the column's affinity.
        if (!isFieldExist(posDB, "t_setting", "set_print_quantity")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_print_quantity integer ; ");
        }
        if (!isFieldExist(posDB, "t_setting", "set_printer_size")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_printer_size varchar ; ");
        }
        if (!isFieldExist(posDB, "t_setting", "set_folder_path")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_folder_path varchar ; ");
        }
        // NULL on upgrade, then filled with 'YES' by the blank-fill step.
        if (!isFieldExist(posDB, "t_setting", "set_gst")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_gst varchar ; ");
        }
        // NULL on upgrade, then filled with 'ITEM' by the blank-fill step.
        if (!isFieldExist(posDB, "t_setting", "set_gst_computation")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_gst_computation varchar ; ");
        }
        // A REAL column added without a default. ifnull turns a NULL value into '', and the
        // blank-fill step then writes '0'.
        if (!isFieldExist(posDB, "t_setting", "set_gst_percentage")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_gst_percentage real ; ");
        }
        if (!isFieldExist(posDB, "t_setting", "set_special_password")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_special_password varchar ; ");
        }
        // The show_* display flags added from here on have no default. Each becomes 'YES' through
        // the blank-fill step, except the product GST flag, which is not in that list.
        if (!isFieldExist(posDB, "t_setting", "set_show_customer_gst")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_show_customer_gst varchar ; ");
        }
        if (!isFieldExist(posDB, "t_setting", "set_show_customer_billing_address")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_show_customer_billing_address varchar ; ");
        }
        if (!isFieldExist(posDB, "t_setting", "set_show_customer_delivery_address")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_show_customer_delivery_address varchar ; ");
        }
        if (!isFieldExist(posDB, "t_setting", "set_show_gst_summary")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_show_gst_summary varchar ; ");
        }

        if (!isFieldExist(posDB, "t_setting", "set_show_product_code")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_show_product_code varchar ; ");
        }

        if (!isFieldExist(posDB, "t_setting", "set_show_product_barcode")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_show_product_barcode varchar ; ");
        }

        if (!isFieldExist(posDB, "t_setting", "set_show_product_name")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_show_product_name varchar ; ");
        }

        // Unlike the other show_* flags, this one is not checked by the blank-fill step, so on an
        // upgraded row it keeps the empty default.
        if (!isFieldExist(posDB, "t_setting", "set_show_product_gst_info")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_show_product_gst_info varchar default '' ; ");
        }

        // The e-mail, FTP and server address columns are added without defaults, so existing rows
        // read NULL until something else writes them.
        if (!isFieldExist(posDB, "t_setting", "set_email")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_email varchar ; ");
        }
        if (!isFieldExist(posDB, "t_setting", "set_ftp_address")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_ftp_address varchar ; ");
        }
        if (!isFieldExist(posDB, "t_setting", "set_ftp_port")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_ftp_port varchar ; ");
        }
        if (!isFieldExist(posDB, "t_setting", "set_ftp_user")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_ftp_user varchar ; ");
        }
        if (!isFieldExist(posDB, "t_setting", "set_ftp_password")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_ftp_password varchar ; ");
        }
        if (!isFieldExist(posDB, "t_setting", "set_pserver_address")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_pserver_address varchar ; ");
        }
        // Username and password columns for the server address get '' defaults, so they read as
        // empty text rather than NULL on upgraded rows.
        if (!isFieldExist(posDB, "t_setting", "set_pserver_username")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_pserver_username varchar default '' ; ");
        }
        if (!isFieldExist(posDB, "t_setting", "set_pserver_password")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_pserver_password varchar default ''; ");
        }
        // Default 'PORTRAIT', so the blank-fill step for orientation acts only when the stored
        // value is NULL or an empty string.
        if (!isFieldExist(posDB, "t_setting", "set_orientation")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_orientation varchar default 'PORTRAIT' ; ");
        }
        // Default 'STANDARD'. The blank-fill step checks this column again for rows where it is
        // empty.
        if (!isFieldExist(posDB, "t_setting", "set_device_type")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_device_type varchar default 'STANDARD' ; ");
        }
        if (!isFieldExist(posDB, "t_setting", "set_pdisplay_address")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_pdisplay_address varchar default '' ; ");
        }
        if (!isFieldExist(posDB, "t_setting", "set_select_staff")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_select_staff varchar default 'NO'; ");
        }
        if (!isFieldExist(posDB, "t_setting", "set_footer_remark")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_footer_remark varchar default ''; ");
        }
        // Default 'POS' matches the default that t_document_type, t_invoice_header and
        // t_return_header use for their operation-mode columns.
        if (!isFieldExist(posDB, "t_setting", "set_operation_mode")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_operation_mode varchar default 'POS'; ");
        }
        // The three document prefix columns default to '', so any document number built with a
        // prefix starts with no prefix text.
        if (!isFieldExist(posDB, "t_setting", "set_sales_doc_prefix")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_sales_doc_prefix varchar default ''; ");
        }
        if (!isFieldExist(posDB, "t_setting", "set_return_doc_prefix")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_return_doc_prefix varchar default ''; ");
        }
        if (!isFieldExist(posDB, "t_setting", "set_collection_doc_prefix")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_collection_doc_prefix varchar default ''; ");
        }

        // Every column is wrapped in ifnull(...,''), so getString below never returns null and one
        // .equals("") test catches both NULL and empty text. The query has no WHERE or ORDER BY
        // and only the first row is examined. The UPDATEs that follow also have no WHERE, so a fix
        // chosen from the first row is written to every row.
        Cursor cursor_check_setting = posDB.rawQuery("select " +
                "   set_id, " +
                "    ifnull(set_email,'') as set_email,   " +
                "  ifnull(set_paper_cutting,'') as set_paper_cutting,   " +
                "    ifnull(set_open_drawer,'') as set_open_drawer,   " +
                "   ifnull(set_folder_path,'') as set_folder_path,   " +
                "    ifnull(set_show_customer_gst,'') as set_show_customer_gst,   " +
                "    ifnull(set_show_customer_billing_address,'') as set_show_customer_billing_address,   " +
                "    ifnull(set_show_customer_delivery_address,'') as set_show_customer_delivery_address,   " +
                "    ifnull(set_show_gst_summary,'') as set_show_gst_summary,   " +
                "  ifnull(set_show_product_code,'') as set_show_product_code,   " +
                "    ifnull(set_show_product_barcode,'') as set_show_product_barcode,   " +
                "  ifnull(set_show_product_name,'') as set_show_product_name,   " +
                "  ifnull(set_ftp_address,'') as set_ftp_address,  " +
                " ifnull(set_ftp_port,'') as set_ftp_port,  " +
                " ifnull(set_ftp_user,'') as set_ftp_user,  " +
                " ifnull(set_ftp_password,'') as set_ftp_password,  " +
                " ifnull(set_pserver_address,'') as set_pserver_address,  " +
                " ifnull(set_next_return_no,'') as set_next_return_no,  " +
                " ifnull(set_return_document_title,'') as set_return_document_title,   " +
                " ifnull(set_next_collection_no,'') as set_next_collection_no,  " +
                " ifnull(set_collection_document_title,'') as set_collection_document_title,   " +
                " ifnull(set_orientation,'') as set_orientation,  " +
                " ifnull(set_device_type,'') as set_device_type,  " +
                " ifnull(set_gst,'') as set_gst,  " +
                " ifnull(set_gst_percentage,'') as set_gst_percentage,  " +
                " ifnull(set_gst_computation,'') as set_gst_computation from t_setting    ", null);
        // An existing row means the defaults must be patched. No row means a fresh or emptied
        // table, which gets one default row instead. The null check keeps a null cursor from
        // reaching moveToFirst.
        if (cursor_check_setting != null && cursor_check_setting.moveToFirst()) {


            // Columns are looked up by their alias names from the SELECT, so the order of the
            // SELECT list can change without affecting these reads.
            String collection_document_title_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_collection_document_title"));
            // Example: a row whose collection title is NULL reads '' here, and the UPDATE writes
            // 'OFFICIAL RECEIPT'. A row that already reads 'OFFICIAL RECEIPT' causes no write.
            if (collection_document_title_value.equals("")) {
                posDB.execSQL("update t_setting set  set_collection_document_title ='OFFICIAL RECEIPT' ;");
            }

            // Worked case: an older database gets set_next_collection_no through ADD COLUMN with
            // no default, so the row holds NULL. ifnull yields '', and this branch stores '10000',
            // the same starting number used for sales and returns.
            String next_collection_no_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_next_collection_no"));
            if (next_collection_no_value.equals("")) {
                posDB.execSQL("update t_setting set  set_next_collection_no ='10000' ;");
            }


            // A blank return title becomes 'CREDIT NOTE', the same text the fresh INSERT writes,
            // so upgraded and new installs print the same heading.
            String return_document_title_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_return_document_title"));
            if (return_document_title_value.equals("")) {
                posDB.execSQL("update t_setting set  set_return_document_title ='CREDIT NOTE' ;");
            }

            // A blank next return number becomes '10000'. Because the column is integer-typed,
            // SQLite stores the quoted text as the integer 10000.
            String next_return_no_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_next_return_no"));
            if (next_return_no_value.equals("")) {
                posDB.execSQL("update t_setting set  set_next_return_no ='10000' ;");
            }
            // Catches rows where the orientation is empty even though the column has a default,
            // for example when an empty string was stored explicitly.
            String orientation_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_orientation"));
            if (orientation_value.equals("")) {
                posDB.execSQL("update t_setting set  set_orientation ='PORTRAIT' ;");
            }
            // Gives an empty device type the value 'STANDARD', the same as the column default.
            String device_type_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_device_type"));
            if (device_type_value.equals("")) {
                posDB.execSQL("update t_setting set  set_device_type ='STANDARD' ;");
            }
            String email_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_email"));
            if (email_value.equals("")) {
                posDB.execSQL("update t_setting set  set_email ='' ;");
            }
            // Turns a NULL or empty paper-cutting flag into 'NO', the same value the fresh INSERT
            // uses.
            String paper_cutting_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_paper_cutting"));
            if (paper_cutting_value.equals("")) {
                posDB.execSQL("update t_setting set  set_paper_cutting ='NO' ;");
            }
            // Same rule for the open-drawer flag: blank becomes 'NO'.
            String open_drawer_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_open_drawer"));
            if (open_drawer_value.equals("")) {
                posDB.execSQL("update t_setting set  set_open_drawer ='NO' ;");
            }
            // A blank folder path becomes '/'.
            String folder_path_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_folder_path"));
            if (folder_path_value.equals("")) {
                posDB.execSQL("update t_setting set  set_folder_path ='/' ;");
            }
            // Blank becomes 'YES', the same as the fresh INSERT.
            String gst_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_gst"));
            if (gst_value.equals("")) {
                posDB.execSQL("update t_setting set  set_gst ='YES' ;");
            }
            // Blank becomes 'ITEM', the same as the fresh INSERT.
            String gst_computation_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_gst_computation"));
            if (gst_computation_value.equals("")) {
                posDB.execSQL("update t_setting set  set_gst_computation ='ITEM' ;");
            }
            // set_gst_percentage is REAL, so a stored 0 is read as the text "0.0" and left alone.
            // Only a NULL value, turned into '' by ifnull, makes this branch write '0'.
            String gst_percentage_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_gst_percentage"));
            if (gst_percentage_value.equals("")) {
                posDB.execSQL("update t_setting set  set_gst_percentage ='0' ;");
            }
            // The four customer and GST display flags that follow each turn blank into 'YES',
            // matching the values in the fresh INSERT.
            String show_customer_gst_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_show_customer_gst"));
            if (show_customer_gst_value.equals("")) {
                posDB.execSQL("update t_setting set  set_show_customer_gst ='YES' ;");
            }
            String show_customer_billing_address_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_show_customer_billing_address"));
            if (show_customer_billing_address_value.equals("")) {
                posDB.execSQL("update t_setting set  set_show_customer_billing_address ='YES' ;");
            }
            String show_customer_delivery_address_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_show_customer_delivery_address"));
            if (show_customer_delivery_address_value.equals("")) {
                posDB.execSQL("update t_setting set  set_show_customer_delivery_address ='YES' ;");
            }
            String show_gst_summary_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_show_gst_summary"));
            if (show_gst_summary_value.equals("")) {
                posDB.execSQL("update t_setting set  set_show_gst_summary ='YES' ;");
            }
            // The three product display flags that follow get the same rule, blank becomes 'YES'.
            // The product GST-info flag is not handled here.
            String show_product_code_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_show_product_code"));
            if (show_product_code_value.equals("")) {
                posDB.execSQL("update t_setting set  set_show_product_code ='YES' ;");
            }
            String show_product_barcode_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_show_product_barcode"));
            if (show_product_barcode_value.equals("")) {
                posDB.execSQL("update t_setting set  set_show_product_barcode ='YES' ;");
            }
            String show_product_name_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_show_product_name"));
            if (show_product_name_value.equals("")) {
                posDB.execSQL("update t_setting set  set_show_product_name ='YES' ;");
            }
            String ftp_address_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_ftp_address"));
            if (ftp_address_value.equals("")) {
                posDB.execSQL("update t_setting set  set_ftp_address ='' ;");
            }
            String ftp_port_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_ftp_port"));
            if (ftp_port_value.equals("")) {
                posDB.execSQL("update t_setting set  set_ftp_port ='' ;");
            }
            String ftp_user_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_ftp_user"));
            if (ftp_user_value.equals("")) {
                posDB.execSQL("update t_setting set  set_ftp_user ='' ;");
            }
            String ftp_password_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_ftp_password"));
            if (ftp_password_value.equals("")) {
                posDB.execSQL("update t_setting set  set_ftp_password ='' ;");
            }
            String pserver_address_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_pserver_address"));
            if (pserver_address_value.equals("")) {
                posDB.execSQL("update t_setting set  set_pserver_address ='' ;");
            }


        }else{
            // Runs only when t_setting has no row at all, which creates the single settings row
            // the rest of the app reads. Values match the column list by position, 31 columns for
            // 31 values, so a column added to one list must be added at the same place in the
            // other. Columns left out, such as the collection title, next collection number and
            // orientation, take the CREATE defaults ('OFFICIAL RECEIPT', 10000, 'PORTRAIT'), and
            // set_id is assigned automatically.
            posDB.execSQL("INSERT INTO t_setting " +
                    "( " +
                    "set_company_name,  " +
                    " set_company_address,  " +
                    " set_printer_name,  " +
                    " set_auto_print_invoice,  " +
                    "   set_paper_cutting,  " +
                    "   set_open_drawer,  " +
                    "   set_print_quantity,  " +
                    "   set_printer_size,  " +
                    "   set_gst,  " +
                    "   set_gst_computation,  " +
                    "   set_document_title, " +
                    " set_return_document_title, " +
                    " set_next_no, " +
                    " set_next_return_no, " +
                    " set_client_key, " +
                    " set_folder_path, " +
                    " set_special_password, " +
                    " set_show_customer_gst, " +
                    " set_show_customer_billing_address, " +
                    " set_show_customer_delivery_address, " +
                    " set_show_gst_summary, " +
                    " set_show_product_code, " +
                    " set_show_product_barcode, " +
                    " set_show_product_name, " +
                    " set_ftp_address, " +
                    " set_ftp_port, " +
                    " set_ftp_user, " +
                    " set_ftp_password, " +
                    " set_pserver_address, " +
                    " set_cloud_username,   " +
                    "  set_cloud_password  " +
                    "  ) " +
                    " VALUES " +
                    " ('COMPANY NAME', 'Company Address', '' , 'NO',   'NO',   'NO',   '1',   '80MM',   'YES', 'ITEM', 'INVOICE', 'CREDIT NOTE', '10000', '10000', '', '/storage', '', 'YES', 'YES', 'YES', 'YES', 'YES', 'YES', 'YES', '', '', '', '', '', '', '' );");

        }

        // Closed after both branches. The cursor stays open while the UPDATEs run on the same
        // connection, which SQLite allows.
        if (cursor_check_setting != null) {
            cursor_check_setting.close();
        }

        // Holds the app's login accounts. init_timeout_splash only asks whether any row exists
        // here, to choose between the login screen and the main screen.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_user " +
                "( " +
                "usr_id INTEGER  PRIMARY KEY ASC, " +
                "usr_full_name VARCHAR,  " +
                "usr_name VARCHAR,  " +
                "usr_password VARCHAR,  " +
                "usr_group VARCHAR,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // Rows here hold the signed-in user's name and group. init_timeout_splash blanks these
        // fields on every launch but keeps the rows.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_user_active " +
                "( " +
                "aur_id INTEGER  PRIMARY KEY ASC, " +
                "aur_full_name VARCHAR,  " +
                "aur_name VARCHAR,  " +
                "aur_group VARCHAR,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");




        // Defines the document kinds with their own prefix, next number, operation mode, company
        // text and print layout. doc_next_no starts at 10000, the same as the numbers in the
        // settings row.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_document_type " +
                "( " +
                "doc_id INTEGER  PRIMARY KEY ASC, " +
                "doc_code VARCHAR default '',  " +
                "doc_title VARCHAR default '',  " +
                "doc_prefix varchar default '',  " +
                "doc_next_no integer default 10000,  " +
                "doc_operation_mode varchar default 'POS',  " +
                "doc_show_amount_in_printing varchar default 'YES',  " +
                "doc_company_name varchar default '',  " +
                "doc_company_address varchar default '',  " +
                "doc_printing_format_item varchar default 'PRODUCT,QTY,AMT',  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // As with t_setting, the CREATE above covers only fresh installs and these checks bring
        // older tables up to the current column set.
        if (!isFieldExist(posDB, "t_document_type", "doc_printing_format_item")) {
            posDB.execSQL("ALTER TABLE t_document_type   ADD doc_printing_format_item varchar default 'PRODUCT,QTY,AMT' ; ");
        }
        if (!isFieldExist(posDB, "t_document_type", "doc_show_amount_in_printing")) {
            posDB.execSQL("ALTER TABLE t_document_type   ADD doc_show_amount_in_printing varchar default '' ; ");
        }

        if (!isFieldExist(posDB, "t_document_type", "doc_company_name")) {
            posDB.execSQL("ALTER TABLE t_document_type   ADD doc_company_name varchar default '' ; ");
        }
        if (!isFieldExist(posDB, "t_document_type", "doc_company_address")) {
            posDB.execSQL("ALTER TABLE t_document_type   ADD doc_company_address varchar default '' ; ");
        }
        if (!isFieldExist(posDB, "t_document_type", "doc_operation_mode")) {
            posDB.execSQL("ALTER TABLE t_document_type   ADD doc_operation_mode varchar default 'POS' ; ");
        }

        // doc_code is checked last, but the order of these checks does not matter because each one
        // depends only on its own column.
        if (!isFieldExist(posDB, "t_document_type", "doc_code")) {
            posDB.execSQL("ALTER TABLE t_document_type   ADD doc_code varchar default '' ; ");
        }

        // cat_sync_batch marks which sync batch last wrote a row. Every master table below has a
        // matching *_sync_batch column, added by a check when it is missing.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_category " +
                "( " +
                "cat_id INTEGER  PRIMARY KEY ASC, " +
                "cat_code VARCHAR,  " +
                "cat_name VARCHAR,  " +
                "cat_sorting VARCHAR,  " +
                "cat_status VARCHAR,  " +
                "cat_sync_batch VARCHAR default  '',  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        if (!isFieldExist(posDB, "t_category", "cat_sync_batch")) {
            posDB.execSQL("ALTER TABLE t_category   ADD cat_sync_batch varchar default ''; ");
        }
        // cus_credit_block is the column that the CUSTOMER_BLOCK and CUSTOMER_UNBLOCK launch
        // extras change, matched on cus_code. The validity dates default to the literal text
        // '0000-00-00', not to NULL.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_customer " +
                "( " +
                "cus_id INTEGER  PRIMARY KEY ASC, " +
                "cus_code VARCHAR,  " +
                "cus_name VARCHAR,  " +
                "cus_gst_no VARCHAR,  " +
                "cus_ic_no VARCHAR,  " +
                "cus_status VARCHAR,  " +
                "cus_credit_block VARCHAR default 'NO' ,  " +
                "cus_discount_percentage REAL,  " +
                "cus_address_billing VARCHAR,  " +
                "cus_address_delivery VARCHAR,  " +
                "cus_group VARCHAR,  " +
                "cus_latitude VARCHAR,  " +
                "cus_longitude VARCHAR,  " +
                "cus_validity_start DATE default '0000-00-00' ,  " +
                "cus_validity_end DATE default '0000-00-00' ,  " +
                "cus_route_code VARCHAR default '' ,  " +
                "cus_zone VARCHAR default '' ,  " +
                "cus_sync_batch VARCHAR,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // Route code and zone default to '' on upgraded rows, matching the CREATE.
        if (!isFieldExist(posDB, "t_customer", "cus_route_code")) {
            posDB.execSQL("ALTER TABLE t_customer   ADD cus_route_code varchar default ''  ; ");
        }
        if (!isFieldExist(posDB, "t_customer", "cus_zone")) {
            posDB.execSQL("ALTER TABLE t_customer   ADD cus_zone varchar default '' ; ");
        }

        if (!isFieldExist(posDB, "t_customer", "cus_group")) {
            posDB.execSQL("ALTER TABLE t_customer   ADD cus_group varchar ; ");
        }

        // Added with 'NO' so every existing customer starts unblocked until a CUSTOMER_BLOCK extra
        // names it.
        if (!isFieldExist(posDB, "t_customer", "cus_credit_block")) {
            posDB.execSQL("ALTER TABLE t_customer   ADD cus_credit_block varchar default 'NO' ; ");
        }
        if (!isFieldExist(posDB, "t_customer", "cus_ic_no")) {
            posDB.execSQL("ALTER TABLE t_customer   ADD cus_ic_no varchar ; ");
        }
        // Latitude and longitude are stored as text. On an upgraded table existing customers read
        // '0'.
        if (!isFieldExist(posDB, "t_customer", "cus_latitude")) {
            posDB.execSQL("ALTER TABLE t_customer   ADD cus_latitude varchar default '0'; ");
        }
        if (!isFieldExist(posDB, "t_customer", "cus_longitude")) {
            posDB.execSQL("ALTER TABLE t_customer   ADD cus_longitude varchar default '0'; ");
        }
        if (!isFieldExist(posDB, "t_customer", "cus_sync_batch")) {
            posDB.execSQL("ALTER TABLE t_customer   ADD cus_sync_batch varchar default ''; ");
        }
        // Adding these as date columns with '0000-00-00' gives existing customers the same
        // placeholder text a fresh table uses.
        if (!isFieldExist(posDB, "t_customer", "cus_validity_start")) {
            posDB.execSQL("ALTER TABLE t_customer   ADD cus_validity_start date default '0000-00-00'; ");
        }
        if (!isFieldExist(posDB, "t_customer", "cus_validity_end")) {
            posDB.execSQL("ALTER TABLE t_customer   ADD cus_validity_end date default '0000-00-00'; ");
        }

        // The central product table. The five price levels, five price groups, five scale prices
        // with minimum quantities and five package prices with quantities are stored as fixed
        // numbered columns, not as child rows. pdt_balance defaults to 0 so new rows start with a
        // known stock number.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_product " +
                "( " +
                "pdt_id INTEGER  PRIMARY KEY ASC, " +
                "pdt_code VARCHAR, " +
                "pdt_barcode VARCHAR, " +
                "pdt_category_code VARCHAR, " +
                "pdt_name VARCHAR, " +
                "pdt_uom VARCHAR, " +
                "pdt_price REAL,  " +
                "pdt_price_2 REAL,  " +
                "pdt_price_3 REAL,  " +
                "pdt_price_4 REAL,  " +
                "pdt_price_5 REAL,  " +
                "pdt_open_price VARCHAR default 'NO',  " +
                "pdt_discount_allow VARCHAR default '',  " +
                "pdt_cost REAL,  " +
                "pdt_gst_code VARCHAR,  " +
                "pdt_gst_mode VARCHAR,  " +
                "pdt_balance REAL default 0,  " +
                "pdt_supplier VARCHAR,  " +
                "pdt_brand VARCHAR,  " +
                "pdt_category_1 VARCHAR,  " +
                "pdt_category_2 VARCHAR,  " +
                "pdt_category_3 VARCHAR,  " +
                "pdt_price_group_1 varchar default '', " +
                "pdt_price_group_2 varchar default '', " +
                "pdt_price_group_3 varchar default '', " +
                "pdt_price_group_4 varchar default '', " +
                "pdt_price_group_5 varchar default '', " +
                "pdt_scale_price_1 varchar default '', " +
                "pdt_scale_price_2 varchar default '', " +
                "pdt_scale_price_3 varchar default '', " +
                "pdt_scale_price_4 varchar default '', " +
                "pdt_scale_price_5 varchar default '', " +
                "pdt_scale_price_1_min_qty varchar default '', " +
                "pdt_scale_price_2_min_qty varchar default '', " +
                "pdt_scale_price_3_min_qty varchar default '', " +
                "pdt_scale_price_4_min_qty varchar default '', " +
                "pdt_scale_price_5_min_qty varchar default '', " +
                "pdt_package_price_1 varchar default '', " +
                "pdt_package_price_2 varchar default '', " +
                "pdt_package_price_3 varchar default '', " +
                "pdt_package_price_4 varchar default '', " +
                "pdt_package_price_5 varchar default '', " +
                "pdt_package_price_1_qty varchar default '', " +
                "pdt_package_price_2_qty varchar default '', " +
                "pdt_package_price_3_qty varchar default '', " +
                "pdt_package_price_4_qty varchar default '', " +
                "pdt_package_price_5_qty varchar default '', " +
                "pdt_select_color VARCHAR default 'NO' ,  " +
                "pdt_select_size VARCHAR default 'NO',  " +
                "pdt_select_pattern VARCHAR default 'NO',  " +
                "pdt_decimal_quantity VARCHAR default '0' ,  " +
                "pdt_featured VARCHAR default 'NO',  " +
                "pdt_sync_batch VARCHAR default '',  " +
                "pdt_inventory_tracking VARCHAR default 'NO',  " +
                "pdt_status VARCHAR, " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // A composite index on (pdt_code, pdt_barcode, pdt_name). SQLite can use it for lookups
        // that constrain pdt_code, its leftmost column. IF NOT EXISTS makes repeat launches skip
        // it.
        posDB.execSQL("CREATE INDEX IF NOT EXISTS index_pdt         ON t_product (pdt_code,pdt_barcode,pdt_name)  ;");

        // Ten checks add the package price and package quantity columns, each with '' as default,
        // so existing products read empty text rather than NULL.
        if (!isFieldExist(posDB, "t_product", "pdt_package_price_1")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_package_price_1 varchar default '' ; ");
        }

        if (!isFieldExist(posDB, "t_product", "pdt_package_price_2")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_package_price_2 varchar default '' ; ");
        }

        if (!isFieldExist(posDB, "t_product", "pdt_package_price_3")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_package_price_3 varchar default '' ; ");
        }

        if (!isFieldExist(posDB, "t_product", "pdt_package_price_4")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_package_price_4 varchar default '' ; ");
        }

        if (!isFieldExist(posDB, "t_product", "pdt_package_price_5")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_package_price_5 varchar default '' ; ");
        }

        if (!isFieldExist(posDB, "t_product", "pdt_package_price_1_qty")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_package_price_1_qty varchar default '' ; ");
        }

        if (!isFieldExist(posDB, "t_product", "pdt_package_price_2_qty")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_package_price_2_qty varchar default '' ; ");
        }

        if (!isFieldExist(posDB, "t_product", "pdt_package_price_3_qty")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_package_price_3_qty varchar default '' ; ");
        }

        if (!isFieldExist(posDB, "t_product", "pdt_package_price_4_qty")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_package_price_4_qty varchar default '' ; ");
        }

        if (!isFieldExist(posDB, "t_product", "pdt_package_price_5_qty")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_package_price_5_qty varchar default '' ; ");
        }

        // Existing products become non-open-price ('NO') when this column first appears.
        if (!isFieldExist(posDB, "t_product", "pdt_open_price")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_open_price varchar default 'NO' ; ");
        }
        if (!isFieldExist(posDB, "t_product", "pdt_select_color")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_select_color varchar default '' ; ");
        }
        if (!isFieldExist(posDB, "t_product", "pdt_select_size")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_select_size varchar default ''; ");
        }
        if (!isFieldExist(posDB, "t_product", "pdt_select_pattern")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_select_pattern varchar default ''; ");
        }
        if (!isFieldExist(posDB, "t_product", "pdt_decimal_quantity")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_decimal_quantity varchar default '0'; ");
        }
        // This column is added without a default, so existing rows would read NULL. The UPDATE
        // then writes '' to every product. Both statements run only in the launch where the column
        // is missing, so later edits to the column are never overwritten.
        if (!isFieldExist(posDB, "t_product", "pdt_price_group_1")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_price_group_1 varchar ; ");
            posDB.execSQL("update t_product   set pdt_price_group_1 ='' ; ");
        }
        // Same two-step add and blank fill for price group 2.
        if (!isFieldExist(posDB, "t_product", "pdt_price_group_2")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_price_group_2 varchar ; ");
            posDB.execSQL("update t_product   set pdt_price_group_2 ='' ; ");
        }
        // Same two-step add and blank fill for price group 3.
        if (!isFieldExist(posDB, "t_product", "pdt_price_group_3")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_price_group_3 varchar ; ");
            posDB.execSQL("update t_product   set pdt_price_group_3 ='' ; ");
        }
        // Same two-step add and blank fill for price group 4.
        if (!isFieldExist(posDB, "t_product", "pdt_price_group_4")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_price_group_4 varchar ; ");
            posDB.execSQL("update t_product   set pdt_price_group_4 ='' ; ");
        }
        // Same two-step add and blank fill for price group 5.
        if (!isFieldExist(posDB, "t_product", "pdt_price_group_5")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_price_group_5 varchar ; ");
            posDB.execSQL("update t_product   set pdt_price_group_5 ='' ; ");
        }
        if (!isFieldExist(posDB, "t_product", "pdt_discount_allow")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_discount_allow varchar default '' ; ");
        }
        // Scale price columns and their minimum-quantity partners are added in pairs of five, all
        // defaulting to ''.
        if (!isFieldExist(posDB, "t_product", "pdt_scale_price_1")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_scale_price_1 varchar default '' ; ");
        }
        if (!isFieldExist(posDB, "t_product", "pdt_scale_price_2")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_scale_price_2 varchar default '' ; ");
        }
        if (!isFieldExist(posDB, "t_product", "pdt_scale_price_3")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_scale_price_3 varchar default '' ; ");
        }
        if (!isFieldExist(posDB, "t_product", "pdt_scale_price_4")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_scale_price_4 varchar default '' ; ");
        }
        if (!isFieldExist(posDB, "t_product", "pdt_scale_price_5")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_scale_price_5 varchar default '' ; ");
        }
        if (!isFieldExist(posDB, "t_product", "pdt_scale_price_1_min_qty")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_scale_price_1_min_qty varchar default '' ; ");
        }
        if (!isFieldExist(posDB, "t_product", "pdt_scale_price_2_min_qty")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_scale_price_2_min_qty varchar default '' ; ");
        }
        if (!isFieldExist(posDB, "t_product", "pdt_scale_price_3_min_qty")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_scale_price_3_min_qty varchar default '' ; ");
        }
        if (!isFieldExist(posDB, "t_product", "pdt_scale_price_4_min_qty")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_scale_price_4_min_qty varchar default '' ; ");
        }
        if (!isFieldExist(posDB, "t_product", "pdt_scale_price_5_min_qty")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_scale_price_5_min_qty varchar default '' ; ");
        }
        // Existing products become not featured ('NO') when the column first appears.
        if (!isFieldExist(posDB, "t_product", "pdt_featured")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_featured varchar default 'NO' ; ");
        }
        if (!isFieldExist(posDB, "t_product", "pdt_sync_batch")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_sync_batch varchar default 'NO' ; ");
        }

        // Existing products get inventory tracking 'NO' when this column first appears, the same
        // as the CREATE default.
        if (!isFieldExist(posDB, "t_product", "pdt_inventory_tracking")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_inventory_tracking varchar default 'NO' ; ");
        }

        // Runs on every launch, not only after an upgrade. Any product whose balance is NULL, for
        // example a row written without a balance, is set to 0, so sums and comparisons on
        // pdt_balance never meet NULL.
        posDB.execSQL("update t_product set pdt_balance = 0 where pdt_balance is null; ");

        // Removes t_product_price on every launch when it exists. No statement in this method
        // recreates it.
        posDB.execSQL("DROP TABLE IF EXISTS  t_product_price;");







        // Add-ons have their own five price levels and a balance, parallel to products. They are
        // linked to products through t_addon_assignment.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_addon " +
                "( " +
                "add_id INTEGER  PRIMARY KEY ASC, " +
                "add_code VARCHAR, " +
                "add_name VARCHAR, " +
                "add_uom VARCHAR, " +
                "add_price REAL,  " +
                "add_price_2 REAL,  " +
                "add_price_3 REAL,  " +
                "add_price_4 REAL,  " +
                "add_price_5 REAL,  " +
                "add_cost REAL,  " +
                "add_gst_code VARCHAR,  " +
                "add_balance REAL,  " +
                "add_sync_batch VARCHAR default '',  " +
                "add_status VARCHAR,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");
        // Composite index on (add_code, add_name) for add-on lookups by code.
        posDB.execSQL("CREATE INDEX IF NOT EXISTS index_add         ON t_addon (add_code,add_name)  ;");
        if (!isFieldExist(posDB, "t_addon", "add_sync_batch")) {
            posDB.execSQL("ALTER TABLE t_addon   ADD add_sync_batch varchar default 'NO' ; ");
        }

        // Color, size and pattern share one shape: id, code, name, status and a sync batch. Each
        // has a (code, name) index and a check that adds the sync batch column.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_color " +
                "( " +
                "clr_id INTEGER  PRIMARY KEY ASC, " +
                "clr_code VARCHAR, " +
                "clr_name VARCHAR, " +
                "clr_status VARCHAR,  " +
                "clr_sync_batch VARCHAR default '',  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        posDB.execSQL("CREATE INDEX IF NOT EXISTS index_clr         ON t_color (clr_code,clr_name)  ;");
        if (!isFieldExist(posDB, "t_color", "clr_sync_batch")) {
            posDB.execSQL("ALTER TABLE t_color   ADD clr_sync_batch varchar default '' ; ");
        }

        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_size " +
                "( " +
                "siz_id INTEGER  PRIMARY KEY ASC, " +
                "siz_code VARCHAR, " +
                "siz_name VARCHAR, " +
                "siz_status VARCHAR,  " +
                "siz_sync_batch VARCHAR default '',  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        posDB.execSQL("CREATE INDEX IF NOT EXISTS index_siz         ON t_size (siz_code,siz_name)  ;");
        if (!isFieldExist(posDB, "t_size", "siz_sync_batch")) {
            posDB.execSQL("ALTER TABLE t_size   ADD siz_sync_batch varchar default '' ; ");
        }

        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_pattern " +
                "( " +
                "ptn_id INTEGER  PRIMARY KEY ASC, " +
                "ptn_code VARCHAR, " +
                "ptn_name VARCHAR, " +
                "ptn_status VARCHAR,  " +
                "ptn_sync_batch VARCHAR,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        posDB.execSQL("CREATE INDEX IF NOT EXISTS index_ptn         ON t_pattern (ptn_code,ptn_name)  ;");
        if (!isFieldExist(posDB, "t_pattern", "ptn_sync_batch")) {
            posDB.execSQL("ALTER TABLE t_pattern   ADD ptn_sync_batch varchar default '' ; ");
        }

        // Each row links one add-on id to one product id. A product can have several add-ons and
        // one add-on can serve several products.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_addon_assignment " +
                "( " +
                "asg_id INTEGER  PRIMARY KEY ASC, " +
                "asg_addon_id integer,  " +
                "asg_product_id integer,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // Tax codes with their percentage. Products and cart lines copy a code and percentage from
        // here.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_gst " +
                "( " +
                "gst_id INTEGER  PRIMARY KEY ASC, " +
                "gst_code VARCHAR,  " +
                "gst_name VARCHAR,  " +
                "gst_percentage REAL,   " +
                "gst_sync_batch VARCHAR default '',  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");
        if (!isFieldExist(posDB, "t_gst", "gst_sync_batch")) {
            posDB.execSQL("ALTER TABLE t_gst   ADD gst_sync_batch varchar default '' ; ");
        }

        // The promotion's barcode list and discount are kept as text in single columns, with start
        // and end dates.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_promo " +
                "( " +
                "pro_id INTEGER  PRIMARY KEY ASC, " +
                "pro_code VARCHAR,  " +
                "pro_name VARCHAR,  " +
                "pro_start_date DATE,  " +
                "pro_end_date DATE,  " +
                "pro_barcode_list VARCHAR,  " +
                "pro_discount_percentage VARCHAR,  " +
                "pro_sync_batch VARCHAR default '',  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");
        if (!isFieldExist(posDB, "t_promo", "pro_sync_batch")) {
            posDB.execSQL("ALTER TABLE t_promo   ADD pro_sync_batch varchar default '' ; ");
        }

        // A reservation header keyed by rsv_id. Its lines are kept in t_reserve_cart.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_reserve " +
                "( " +
                "rsv_id INTEGER  PRIMARY KEY ASC, " +
                "rsv_name VARCHAR default '',  " +
                "rsv_mobile_no VARCHAR default '',  " +
                "rsv_remark VARCHAR default '',  " +
                "rsv_date VARCHAR default '',  " +
                "rsv_customer_code VARCHAR default '',  " +
                "rsv_salesperson_code VARCHAR default '',  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // Copies every t_cart line column under the rcrt_ prefix and adds rcrt_reserve_id, so a
        // cart line can be parked against a reservation and later loaded back.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_reserve_cart " +
                "( " +
                "rcrt_id INTEGER  PRIMARY KEY ASC, " +
                "rcrt_reserve_id integer, " +
                "rcrt_cart_id VARCHAR, " +
                "rcrt_customer_code VARCHAR, " +
                "rcrt_customer_name VARCHAR, " +
                "rcrt_customer_address_billing VARCHAR, " +
                "rcrt_customer_address_delivery VARCHAR, " +
                "rcrt_customer_gst_no VARCHAR, " +
                "rcrt_customer_discount REAL, " +
                "rcrt_product_id INTEGER, " +
                "rcrt_product_code VARCHAR, " +
                "rcrt_product_barcode VARCHAR, " +
                "rcrt_product_name VARCHAR, " +
                "rcrt_serial_no VARCHAR, " +
                "rcrt_remark VARCHAR, " +
                "rcrt_price REAL,  " +
                "rcrt_cost REAL,  " +
                "rcrt_quantity REAL,  " +
                "rcrt_uom VARCHAR,  " +
                "rcrt_total_addon REAL,  " +
                "rcrt_attribute VARCHAR,  " +
                "rcrt_size VARCHAR,  " +
                "rcrt_color VARCHAR,  " +
                "rcrt_pattern VARCHAR,  " +
                "rcrt_discount_percentage REAL,  " +
                "rcrt_discount_value REAL,  " +
                "rcrt_discount_total REAL,  " +
                "rcrt_total_before_gst REAL,  " +
                "rcrt_gst_mode VARCHAR, " +
                "rcrt_gst_code VARCHAR, " +
                "rcrt_gst_percentage REAL, " +
                "rcrt_gst_amount REAL,  " +
                "rcrt_total_amount REAL,  " +
                "rcrt_salesperson VARCHAR default '',  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");



        // The table is dropped and recreated on every launch, so it always starts empty and with
        // the current columns.
        posDB.execSQL("DROP TABLE IF EXISTS  t_cart_document_type;");
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_document_type " +
                "( " +
                "cdt_id INTEGER  PRIMARY KEY ASC, " +
                "cdt_doc_id VARCHAR default '',  " +
                "cdt_title VARCHAR default '',  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // The chosen staff for the sales cart and, in the next table, for the return cart are kept
        // apart, so both carts can be open at once.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_staff " +
                "( " +
                "csf_id INTEGER  PRIMARY KEY ASC, " +
                "csf_staff_id VARCHAR,  " +
                "csf_code VARCHAR,  " +
                "csf_name VARCHAR,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_staff_return " +
                "( " +
                "csfr_id INTEGER  PRIMARY KEY ASC, " +
                "csfr_staff_id VARCHAR,  " +
                "csfr_code VARCHAR,  " +
                "csfr_name VARCHAR,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // The customer chosen for the sales cart. ctc_group is added below for older databases
        // that lack it.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_customer " +
                "( " +
                "ctc_id INTEGER  PRIMARY KEY ASC, " +
                "ctc_code VARCHAR,  " +
                "ctc_name VARCHAR,  " +
                "ctc_gst_no VARCHAR,  " +
                "ctc_group VARCHAR,  " +

                "ctc_discount_percentage REAL,  " +
                "ctc_address_billing VARCHAR,  " +
                "ctc_address_delivery VARCHAR,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");
        if (!isFieldExist(posDB, "t_cart_customer", "ctc_group")) {
            posDB.execSQL("ALTER TABLE t_cart_customer   ADD ctc_group varchar ; ");
        }

        // Return-cart counterpart of t_cart_customer with the ctcr_ prefix. No column check
        // follows, since the CREATE already includes ctcr_group.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_return_customer " +
                "( " +
                "ctcr_id INTEGER  PRIMARY KEY ASC, " +
                "ctcr_code VARCHAR,  " +
                "ctcr_name VARCHAR,  " +
                "ctcr_gst_no VARCHAR,  " +
                "ctcr_group VARCHAR,  " +


                "ctcr_discount_percentage REAL,  " +
                "ctcr_address_billing VARCHAR,  " +
                "ctcr_address_delivery VARCHAR,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // Payments entered for the current cart, by code, name and amount. Card references go in
        // t_cart_payment_info.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_payment " +
                "( " +
                "ctp_id INTEGER  PRIMARY KEY ASC, " +
                "ctp_code VARCHAR,  " +
                "ctp_name VARCHAR,  " +
                "ctp_amount REAL,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_payment_info " +
                "( " +
                "ctpi_id INTEGER  PRIMARY KEY ASC, " +
                "ctpi_code VARCHAR,  " +
                "ctpi_reference_no VARCHAR,  " +
                "ctpi_approval_no VARCHAR,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");












        // One row per line in the current sales cart. Customer fields are repeated on each line.
        // The totals run price × quantity plus add-ons, then discount, total before tax, tax
        // amount and final amount, each stored in its own REAL column.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart " +
                "( " +
                "crt_id INTEGER  PRIMARY KEY ASC, " +
                "crt_cart_id VARCHAR, " +
                "crt_customer_code VARCHAR, " +
                "crt_customer_name VARCHAR, " +
                "crt_customer_address_billing VARCHAR, " +
                "crt_customer_address_delivery VARCHAR, " +
                "crt_customer_gst_no VARCHAR, " +
                "crt_customer_discount REAL, " +
                "crt_product_id INTEGER, " +
                "crt_product_code VARCHAR, " +
                "crt_product_barcode VARCHAR, " +
                "crt_product_name VARCHAR, " +
                "crt_serial_no VARCHAR default '' , " +
                "crt_remark VARCHAR default '', " +
                "crt_price REAL,  " +
                "crt_cost REAL,  " +
                "crt_quantity REAL,  " +
                "crt_uom VARCHAR,  " +
                "crt_total_addon REAL,  " +
                "crt_attribute VARCHAR default '',  " +
                "crt_size VARCHAR default '',  " +
                "crt_color VARCHAR default '',  " +
                "crt_pattern VARCHAR default '',  " +
                "crt_discount_percentage REAL,  " +
                "crt_discount_value REAL,  " +
                "crt_discount_total REAL,  " +
                "crt_total_before_gst REAL,  " +
                "crt_gst_mode VARCHAR, " +
                "crt_gst_code VARCHAR, " +
                "crt_gst_percentage REAL, " +
                "crt_gst_amount REAL,  " +
                "crt_total_amount REAL,  " +
                "crt_salesperson VARCHAR default '',  " +
                "crt_reserve_id VARCHAR default '',  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");
        // Checks bring older cart tables up to the columns the CREATE defines. Each new text
        // column defaults to '' so existing lines never read NULL.
        if (!isFieldExist(posDB, "t_cart", "crt_serial_no")) {
            posDB.execSQL("ALTER TABLE t_cart   ADD crt_serial_no varchar default ''; ");
        }
        if (!isFieldExist(posDB, "t_cart", "crt_remark")) {
            posDB.execSQL("ALTER TABLE t_cart   ADD crt_remark varchar default ''; ");
        }
        if (!isFieldExist(posDB, "t_cart", "crt_color")) {
            posDB.execSQL("ALTER TABLE t_cart   ADD crt_color varchar default ''; ");
        }
        if (!isFieldExist(posDB, "t_cart", "crt_pattern")) {
            posDB.execSQL("ALTER TABLE t_cart   ADD crt_pattern varchar default ''; ");
        }
        if (!isFieldExist(posDB, "t_cart", "crt_salesperson")) {
            posDB.execSQL("ALTER TABLE t_cart   ADD crt_salesperson varchar default ''; ");
        }
        if (!isFieldExist(posDB, "t_cart", "crt_reserve_id")) {
            posDB.execSQL("ALTER TABLE t_cart   ADD crt_reserve_id varchar default ''; ");
        }








        // Return-cart lines, mirroring t_cart under the crtr_ prefix. No column checks follow, so
        // only fresh installs get this exact layout.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_return " +
                "( " +
                "crtr_id INTEGER  PRIMARY KEY ASC, " +
                "crtr_cart_id VARCHAR, " +
                "crtr_customer_code VARCHAR, " +
                "crtr_customer_name VARCHAR, " +
                "crtr_customer_address_billing VARCHAR, " +
                "crtr_customer_address_delivery VARCHAR, " +
                "crtr_customer_gst_no VARCHAR, " +
                "crtr_customer_discount REAL, " +
                "crtr_product_id INTEGER, " +
                "crtr_product_code VARCHAR, " +
                "crtr_product_barcode VARCHAR, " +
                "crtr_product_name VARCHAR, " +
                "crtr_serial_no VARCHAR, " +
                "crtr_remark VARCHAR, " +
                "crtr_price REAL,  " +
                "crtr_cost REAL,  " +
                "crtr_quantity REAL,  " +
                "crtr_uom VARCHAR,  " +
                "crtr_total_addon REAL,  " +
                "crtr_attribute VARCHAR,  " +
                "crtr_size VARCHAR,  " +
                "crtr_color VARCHAR,  " +
                "crtr_pattern VARCHAR,  " +
                "crtr_discount_percentage REAL,  " +
                "crtr_discount_value REAL,  " +
                "crtr_discount_total REAL,  " +
                "crtr_total_before_gst REAL,  " +
                "crtr_gst_mode VARCHAR, " +
                "crtr_gst_code VARCHAR, " +
                "crtr_gst_percentage REAL, " +
                "crtr_gst_amount REAL,  " +
                "crtr_total_amount REAL,  " +
                "crtr_salesperson VARCHAR default '',  " +
                "crtr_reserve_id VARCHAR default '',  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // crd_crt_id points at the t_cart row the add-on belongs to, and crd_cart_id repeats the
        // cart id.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_addon " +
                "( " +
                "crd_id INTEGER  PRIMARY KEY ASC, " +
                "crd_cart_id VARCHAR, " +
                "crd_crt_id INTEGER, " +
                "crd_addon_id integer, " +
                "crd_addon_code VARCHAR, " +
                "crd_addon_name VARCHAR, " +
                "crd_price REAL,  " +
                "crd_cost REAL,  " +
                "crd_quantity REAL,  " +
                "crd_uom VARCHAR,  " +
                "crd_total_amount REAL,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // Return-cart add-ons, linked to their return line through crdr_crt_id.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_return_addon " +
                "( " +
                "crdr_id INTEGER  PRIMARY KEY ASC, " +
                "crdr_cart_id VARCHAR, " +
                "crdr_crt_id INTEGER, " +
                "crdr_addon_id integer, " +
                "crdr_addon_code VARCHAR, " +
                "crdr_addon_name VARCHAR, " +
                "crdr_price REAL,  " +
                "crdr_cost REAL,  " +
                "crdr_quantity REAL,  " +
                "crdr_uom VARCHAR,  " +
                "crdr_total_amount REAL,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // Holds add-on picks while a product is being chosen, before they become t_cart_addon
        // rows.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_draft_select_addon " +
                "( " +
                "dsa_id INTEGER  PRIMARY KEY ASC, " +
                "dsa_addon_id VARCHAR,  " +
                "dsa_quantity REAL,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // dri_ivi_id refers to an invoice item id, recording how much of that item is picked for
        // return.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_draft_select_return_item " +
                "( " +
                "dri_id INTEGER  PRIMARY KEY ASC, " +
                "dri_ivi_id VARCHAR,  " +
                "dri_quantity REAL,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");


        // Invoice header for completed sales in the transaction file. The same definition is run
        // on archiveDB next, so both files keep one column layout.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_header " +
                "( " +
                "ivh_id INTEGER  PRIMARY KEY ASC, " +
                "ivh_doc_no VARCHAR, " +
                "ivh_doc_title VARCHAR default '', " +
                "ivh_doc_type VARCHAR default '', " +
                "ivh_customer_code VARCHAR, " +
                "ivh_customer_name VARCHAR, " +
                "ivh_customer_address_billing VARCHAR, " +
                "ivh_customer_address_delivery VARCHAR, " +
                "ivh_customer_gst_no VARCHAR, " +
                "ivh_customer_discount REAL, " +
                "ivh_date DATE, " +
                "ivh_discount_total REAL,  " +
                "ivh_total_before_gst REAL,  " +
                "ivh_gst_amount REAL,  " +
                "ivh_total_amount REAL,  " +
                "ivh_rounding_amount REAL,  " +
                "ivh_total_amount_rounded REAL,  " +
                "ivh_payment_amount REAL,  " +
                "ivh_change_amount REAL,  " +
                "ivh_status VARCHAR, " +
                "ivh_latitude VARCHAR, " +
                "ivh_longitude VARCHAR, " +
                "ivh_return_doc_no VARCHAR default '', " +
                "ivh_sync VARCHAR, " +
                "ivh_operation_mode VARCHAR default 'POS', " +
                "ivh_closing_batch  varchar default '',  " +
                "ivh_partial_paid  varchar default '',  " +
                "ivh_amount_paid  REAL default '0',  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // Archive copy of the invoice header with the same columns as the tranDB table.
        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_header " +
                "( " +
                "ivh_id INTEGER  PRIMARY KEY ASC, " +
                "ivh_doc_no VARCHAR, " +
                "ivh_doc_title VARCHAR default '', " +
                "ivh_doc_type VARCHAR default '', " +
                "ivh_customer_code VARCHAR, " +
                "ivh_customer_name VARCHAR, " +
                "ivh_customer_address_billing VARCHAR, " +
                "ivh_customer_address_delivery VARCHAR, " +
                "ivh_customer_gst_no VARCHAR, " +
                "ivh_customer_discount REAL, " +
                "ivh_date DATE, " +
                "ivh_discount_total REAL,  " +
                "ivh_total_before_gst REAL,  " +
                "ivh_gst_amount REAL,  " +
                "ivh_total_amount REAL,  " +
                "ivh_rounding_amount REAL,  " +
                "ivh_total_amount_rounded REAL,  " +
                "ivh_payment_amount REAL,  " +
                "ivh_change_amount REAL,  " +
                "ivh_status VARCHAR, " +
                "ivh_latitude VARCHAR, " +
                "ivh_longitude VARCHAR, " +
                "ivh_return_doc_no VARCHAR default '', " +
                "ivh_sync VARCHAR, " +
                "ivh_operation_mode VARCHAR default 'POS' , " +
                "ivh_closing_batch  varchar default '',  " +
                "ivh_partial_paid  varchar default '',  " +
                "ivh_amount_paid  REAL default '0',  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");


        // Each database is checked on its own, so a column missing in only one of the two files is
        // added only there. These checks run in pairs for every transaction table that has them.
        if (!isFieldExist(tranDB, "t_invoice_header", "ivh_doc_title")) {
            tranDB.execSQL("ALTER TABLE t_invoice_header   ADD ivh_doc_title varchar default ''; ");
        }

        if (!isFieldExist(archiveDB, "t_invoice_header", "ivh_doc_title")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_header   ADD ivh_doc_title varchar default ''; ");
        }

        if (!isFieldExist(tranDB, "t_invoice_header", "ivh_doc_type")) {
            tranDB.execSQL("ALTER TABLE t_invoice_header   ADD ivh_doc_type varchar default ''; ");
        }

        if (!isFieldExist(archiveDB, "t_invoice_header", "ivh_doc_type")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_header   ADD ivh_doc_type varchar default ''; ");
        }

        // The partial-payment flag defaults to '' on upgraded headers in both files.
        if (!isFieldExist(tranDB, "t_invoice_header", "ivh_partial_paid")) {
            tranDB.execSQL("ALTER TABLE t_invoice_header   ADD ivh_partial_paid varchar default ''; ");
        }

        if (!isFieldExist(archiveDB, "t_invoice_header", "ivh_partial_paid")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_header   ADD ivh_partial_paid varchar default ''; ");
        }
        if (!isFieldExist(tranDB, "t_invoice_header", "ivh_amount_paid")) {
            tranDB.execSQL("ALTER TABLE t_invoice_header   ADD ivh_amount_paid varchar default '0'; ");
        }
        if (!isFieldExist(archiveDB, "t_invoice_header", "ivh_amount_paid")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_header   ADD ivh_amount_paid varchar default '0'; ");
        }

        // Adds the closing batch column with '' so headers written before it existed read as not
        // yet in any closing batch.
        if (!isFieldExist(tranDB, "t_invoice_header", "ivh_closing_batch")) {
            tranDB.execSQL("ALTER TABLE t_invoice_header   ADD ivh_closing_batch varchar default ''; ");
        }

        if (!isFieldExist(archiveDB, "t_invoice_header", "ivh_closing_batch")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_header   ADD ivh_closing_batch varchar default ''; ");
        }





        // Latitude and longitude are added as text with no default, so older headers read NULL in
        // both files.
        if (!isFieldExist(tranDB, "t_invoice_header", "ivh_latitude")) {
            tranDB.execSQL("ALTER TABLE t_invoice_header   ADD ivh_latitude varchar ; ");
        }

        if (!isFieldExist(archiveDB, "t_invoice_header", "ivh_latitude")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_header   ADD ivh_latitude varchar ; ");
        }

        if (!isFieldExist(tranDB, "t_invoice_header", "ivh_longitude")) {
            tranDB.execSQL("ALTER TABLE t_invoice_header   ADD ivh_longitude varchar ; ");
        }

        if (!isFieldExist(archiveDB, "t_invoice_header", "ivh_longitude")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_header   ADD ivh_longitude varchar ; ");
        }

        // ivh_sync is added with no default, so headers written before it existed read NULL in
        // this column.
        if (!isFieldExist(tranDB, "t_invoice_header", "ivh_sync")) {
            tranDB.execSQL("ALTER TABLE t_invoice_header   ADD ivh_sync varchar ; ");
        }

        if (!isFieldExist(archiveDB, "t_invoice_header", "ivh_sync")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_header   ADD ivh_sync varchar ; ");
        }

        // Return document number reference defaults to '' in both files.
        if (!isFieldExist(tranDB, "t_invoice_header", "ivh_return_doc_no")) {
            tranDB.execSQL("ALTER TABLE t_invoice_header   ADD ivh_return_doc_no varchar default '' ; ");
        }

        if (!isFieldExist(archiveDB, "t_invoice_header", "ivh_return_doc_no")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_header   ADD ivh_return_doc_no varchar default ''; ");
        }

        // Existing headers become 'POS' mode when the column is added, matching the CREATE
        // default.
        if (!isFieldExist(tranDB, "t_invoice_header", "ivh_operation_mode")) {
            tranDB.execSQL("ALTER TABLE t_invoice_header   ADD ivh_operation_mode varchar default 'POS' ; ");
        }

        if (!isFieldExist(archiveDB, "t_invoice_header", "ivh_operation_mode")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_header   ADD ivh_operation_mode varchar default 'POS'; ");
        }

        // Return header in the transaction file. rth_invoice_doc_no links a return to the invoice
        // it came from.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_return_header " +
                "( " +
                "rth_id INTEGER  PRIMARY KEY ASC, " +
                "rth_doc_no VARCHAR, " +
                "rth_invoice_doc_no VARCHAR default '', " +
                "rth_customer_code VARCHAR, " +
                "rth_customer_name VARCHAR, " +
                "rth_customer_address_billing VARCHAR, " +
                "rth_customer_address_delivery VARCHAR, " +
                "rth_customer_gst_no VARCHAR, " +
                "rth_customer_discount REAL, " +
                "rth_date DATE, " +
                "rth_discount_total REAL,  " +
                "rth_total_before_gst REAL,  " +
                "rth_gst_amount REAL,  " +
                "rth_total_amount REAL,  " +
                "rth_rounding_amount REAL,  " +
                "rth_total_amount_rounded REAL,  " +
                "rth_payment_amount REAL,  " +
                "rth_change_amount REAL,  " +
                "rth_status VARCHAR, " +
                "rth_latitude VARCHAR, " +
                "rth_longitude VARCHAR, " +
                "rth_sync VARCHAR, " +

                "rth_operation_mode VARCHAR default 'POS' , " +
                "rth_closing_batch VARCHAR default '' , " +

                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // Archive copy of the return header with the same columns.
        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_return_header " +
                "( " +
                "rth_id INTEGER  PRIMARY KEY ASC, " +
                "rth_doc_no VARCHAR, " +
                "rth_invoice_doc_no VARCHAR default '', " +
                "rth_customer_code VARCHAR, " +
                "rth_customer_name VARCHAR, " +
                "rth_customer_address_billing VARCHAR, " +
                "rth_customer_address_delivery VARCHAR, " +
                "rth_customer_gst_no VARCHAR, " +
                "rth_customer_discount REAL, " +
                "rth_date DATE, " +
                "rth_discount_total REAL,  " +
                "rth_total_before_gst REAL,  " +
                "rth_gst_amount REAL,  " +
                "rth_total_amount REAL,  " +
                "rth_rounding_amount REAL,  " +
                "rth_total_amount_rounded REAL,  " +
                "rth_payment_amount REAL,  " +
                "rth_change_amount REAL,  " +
                "rth_status VARCHAR, " +
                "rth_latitude VARCHAR, " +
                "rth_longitude VARCHAR, " +
                "rth_sync VARCHAR, " +

                "rth_operation_mode VARCHAR default 'POS' , " +
                "rth_closing_batch VARCHAR default '' , " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // The two operation-mode and two closing-batch checks bring older return headers up to
        // date in both files.
        if (!isFieldExist(tranDB, "t_return_header", "rth_operation_mode")) {
            tranDB.execSQL("ALTER TABLE t_return_header   ADD rth_operation_mode varchar default 'POS' ; ");
        }
        if (!isFieldExist(archiveDB, "t_return_header", "rth_operation_mode")) {
            archiveDB.execSQL("ALTER TABLE t_return_header   ADD rth_operation_mode varchar default 'POS'; ");
        }

        if (!isFieldExist(tranDB, "t_return_header", "rth_closing_batch")) {
            tranDB.execSQL("ALTER TABLE t_return_header   ADD rth_closing_batch varchar default '' ; ");
        }
        if (!isFieldExist(archiveDB, "t_return_header", "rth_closing_batch")) {
            archiveDB.execSQL("ALTER TABLE t_return_header   ADD rth_closing_batch varchar default ''; ");
        }

        // Invoice lines. ivi_header_id holds the ivh_id of the header and ivi_doc_no repeats its
        // document number. Three salesperson columns let one line credit up to three staff.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_item " +
                "( " +
                "ivi_id INTEGER  PRIMARY KEY ASC, " +
                "ivi_header_id INTEGER, " +
                "ivi_doc_no VARCHAR, " +
                "ivi_product_id INTEGER, " +
                "ivi_product_code VARCHAR, " +
                "ivi_product_barcode VARCHAR, " +
                "ivi_product_name VARCHAR, " +
                "ivi_serial_no VARCHAR, " +
                "ivi_remark VARCHAR, " +
                "ivi_price REAL,  " +
                "ivi_cost REAL,  " +
                "ivi_quantity REAL,  " +
                "ivi_uom VARCHAR,  " +
                "ivi_attribute VARCHAR,  " +
                "ivi_size VARCHAR,  " +
                "ivi_color VARCHAR,  " +
                "ivi_pattern VARCHAR,  " +
                "ivi_total_addon REAL,  " +
                "ivi_discount_percentage REAL,  " +
                "ivi_discount_value REAL,  " +
                "ivi_discount_total REAL,  " +
                "ivi_total_before_gst REAL,  " +
                "ivi_gst_mode VARCHAR, " +
                "ivi_gst_code VARCHAR, " +
                "ivi_gst_percentage REAL, " +
                "ivi_gst_amount REAL,  " +
                "ivi_total_amount REAL,  " +
                "ivi_status VARCHAR, " +
                "ivi_salesperson VARCHAR default '',  " +
                "ivi_salesperson2 VARCHAR default '',  " +
                "ivi_salesperson3 VARCHAR default '',  " +
                "ivi_sync VARCHAR, " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // Archive copy of invoice lines with the same columns.
        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_item " +
                "( " +
                "ivi_id INTEGER  PRIMARY KEY ASC, " +
                "ivi_header_id INTEGER, " +
                "ivi_doc_no VARCHAR, " +
                "ivi_product_id INTEGER, " +
                "ivi_product_code VARCHAR, " +
                "ivi_product_barcode VARCHAR, " +
                "ivi_product_name VARCHAR, " +
                "ivi_serial_no VARCHAR, " +
                "ivi_remark VARCHAR, " +
                "ivi_price REAL,  " +
                "ivi_cost REAL,  " +
                "ivi_quantity REAL,  " +
                "ivi_uom VARCHAR,  " +
                "ivi_attribute VARCHAR,  " +
                "ivi_size VARCHAR,  " +
                "ivi_color VARCHAR,  " +
                "ivi_pattern VARCHAR,  " +
                "ivi_total_addon REAL,  " +
                "ivi_discount_percentage REAL,  " +
                "ivi_discount_value REAL,  " +
                "ivi_discount_total REAL,  " +
                "ivi_total_before_gst REAL,  " +
                "ivi_gst_mode VARCHAR, " +
                "ivi_gst_code VARCHAR, " +
                "ivi_gst_percentage REAL, " +
                "ivi_gst_amount REAL,  " +
                "ivi_total_amount REAL,  " +
                "ivi_status VARCHAR, " +
                "ivi_salesperson VARCHAR default '',  " +
                "ivi_salesperson2 VARCHAR default '',  " +
                "ivi_salesperson3 VARCHAR default '',  " +
                "ivi_sync VARCHAR, " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");


        // The second and third salesperson columns default to '' in both files, so older lines
        // read as having none.
        if (!isFieldExist(tranDB, "t_invoice_item", "ivi_salesperson2")) {
            tranDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_salesperson2 varchar default '' ; ");
        }
        if (!isFieldExist(archiveDB, "t_invoice_item", "ivi_salesperson2")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_salesperson2 varchar default ''; ");
        }

        if (!isFieldExist(tranDB, "t_invoice_item", "ivi_salesperson3")) {
            tranDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_salesperson3 varchar default '' ; ");
        }
        if (!isFieldExist(archiveDB, "t_invoice_item", "ivi_salesperson3")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_salesperson3 varchar default ''; ");
        }

        // Document number, serial number, remark, color, pattern and sync columns are added
        // without defaults, so older lines read NULL in them.
        if (!isFieldExist(tranDB, "t_invoice_item", "ivi_doc_no")) {
            tranDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_doc_no varchar ; ");
        }
        if (!isFieldExist(archiveDB, "t_invoice_item", "ivi_doc_no")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_doc_no varchar ; ");
        }

        if (!isFieldExist(tranDB, "t_invoice_item", "ivi_serial_no")) {
            tranDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_serial_no varchar ; ");
        }
        if (!isFieldExist(archiveDB, "t_invoice_item", "ivi_serial_no")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_serial_no varchar ; ");
        }

        if (!isFieldExist(tranDB, "t_invoice_item", "ivi_remark")) {
            tranDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_remark varchar ; ");
        }
        if (!isFieldExist(archiveDB, "t_invoice_item", "ivi_remark")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_remark varchar ; ");
        }

        if (!isFieldExist(tranDB, "t_invoice_item", "ivi_color")) {
            tranDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_color varchar ; ");
        }
        if (!isFieldExist(archiveDB, "t_invoice_item", "ivi_color")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_color varchar ; ");
        }

        if (!isFieldExist(tranDB, "t_invoice_item", "ivi_pattern")) {
            tranDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_pattern varchar ; ");
        }
        if (!isFieldExist(archiveDB, "t_invoice_item", "ivi_pattern")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_pattern varchar ; ");
        }

        if (!isFieldExist(tranDB, "t_invoice_item", "ivi_sync")) {
            tranDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_sync varchar ; ");
        }

        if (!isFieldExist(archiveDB, "t_invoice_item", "ivi_sync")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_sync varchar ; ");
        }

        // The first salesperson column gets '' as default, unlike the NULL-default columns above
        // it.
        if (!isFieldExist(tranDB, "t_invoice_item", "ivi_salesperson")) {
            tranDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_salesperson varchar default '' ; ");
        }

        if (!isFieldExist(archiveDB, "t_invoice_item", "ivi_salesperson")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_salesperson varchar default '' ; ");
        }


        // Return lines with the same shape as invoice lines under the rti_ prefix, and a single
        // salesperson column.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_return_item " +
                "( " +
                "rti_id INTEGER  PRIMARY KEY ASC, " +
                "rti_header_id INTEGER, " +
                "rti_doc_no VARCHAR, " +
                "rti_product_id INTEGER, " +
                "rti_product_code VARCHAR, " +
                "rti_product_barcode VARCHAR, " +
                "rti_product_name VARCHAR, " +
                "rti_serial_no VARCHAR, " +
                "rti_remark VARCHAR, " +
                "rti_price REAL,  " +
                "rti_cost REAL,  " +
                "rti_quantity REAL,  " +
                "rti_uom VARCHAR,  " +
                "rti_attribute VARCHAR,  " +
                "rti_size VARCHAR,  " +
                "rti_color VARCHAR,  " +
                "rti_pattern VARCHAR,  " +
                "rti_total_addon REAL,  " +
                "rti_discount_percentage REAL,  " +
                "rti_discount_value REAL,  " +
                "rti_discount_total REAL,  " +
                "rti_total_before_gst REAL,  " +
                "rti_gst_mode VARCHAR, " +
                "rti_gst_code VARCHAR, " +
                "rti_gst_percentage REAL, " +
                "rti_gst_amount REAL,  " +
                "rti_total_amount REAL,  " +
                "rti_status VARCHAR, " +
                "rti_salesperson VARCHAR, " +
                "rti_sync VARCHAR, " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // Archive copy of return lines.
        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_return_item " +
                "( " +
                "rti_id INTEGER  PRIMARY KEY ASC, " +
                "rti_header_id INTEGER, " +
                "rti_doc_no VARCHAR, " +
                "rti_product_id INTEGER, " +
                "rti_product_code VARCHAR, " +
                "rti_product_barcode VARCHAR, " +
                "rti_product_name VARCHAR, " +
                "rti_serial_no VARCHAR, " +
                "rti_remark VARCHAR, " +
                "rti_price REAL,  " +
                "rti_cost REAL,  " +
                "rti_quantity REAL,  " +
                "rti_uom VARCHAR,  " +
                "rti_attribute VARCHAR,  " +
                "rti_size VARCHAR,  " +
                "rti_color VARCHAR,  " +
                "rti_pattern VARCHAR,  " +
                "rti_total_addon REAL,  " +
                "rti_discount_percentage REAL,  " +
                "rti_discount_value REAL,  " +
                "rti_discount_total REAL,  " +
                "rti_total_before_gst REAL,  " +
                "rti_gst_mode VARCHAR, " +
                "rti_gst_code VARCHAR, " +
                "rti_gst_percentage REAL, " +
                "rti_gst_amount REAL,  " +
                "rti_total_amount REAL,  " +
                "rti_status VARCHAR, " +
                "rti_salesperson VARCHAR, " +
                "rti_sync VARCHAR, " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // Payments recorded against an invoice, linked by ivp_ivh_id and ivp_doc_no. ivp_change
        // holds change given back on that payment.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_payment " +
                "( " +
                "ivp_id INTEGER  PRIMARY KEY ASC, " +
                "ivp_doc_no VARCHAR, " +
                "ivp_ivh_id INTEGER, " +
                "ivp_payment_code VARCHAR, " +
                "ivp_payment_name VARCHAR, " +
                "ivp_reference_no VARCHAR default '' , " +
                "ivp_approval_no VARCHAR default '', " +
                "ivp_amount REAL,  " +
                "ivp_change REAL,  " +
                "ivp_sync VARCHAR, " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // Archive copy of invoice payments.
        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_payment " +
                "( " +
                "ivp_id INTEGER  PRIMARY KEY ASC, " +
                "ivp_doc_no VARCHAR, " +
                "ivp_ivh_id INTEGER, " +
                "ivp_payment_code VARCHAR, " +
                "ivp_payment_name VARCHAR, " +
                "ivp_reference_no VARCHAR default '', " +
                "ivp_approval_no VARCHAR default '', " +
                "ivp_amount REAL,  " +
                "ivp_change REAL,  " +
                "ivp_sync VARCHAR, " +
                "created_date VARCHAR ,  " +
                "modified_date VARCHAR " +
                " );");



        // The sync, reference and approval checks bring older payment tables in both files up to
        // the CREATE layout.
        if (!isFieldExist(tranDB, "t_invoice_payment", "ivp_sync")) {
            tranDB.execSQL("ALTER TABLE t_invoice_payment   ADD ivp_sync varchar ; ");
        }
        if (!isFieldExist(archiveDB, "t_invoice_payment", "ivp_sync")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_payment   ADD ivp_sync varchar ; ");
        }

        if (!isFieldExist(tranDB, "t_invoice_payment", "ivp_reference_no")) {
            tranDB.execSQL("ALTER TABLE t_invoice_payment   ADD ivp_reference_no varchar default '' ; ");
        }
        if (!isFieldExist(archiveDB, "t_invoice_payment", "ivp_reference_no")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_payment   ADD ivp_reference_no varchar default ''; ");
        }

        if (!isFieldExist(tranDB, "t_invoice_payment", "ivp_approval_no")) {
            tranDB.execSQL("ALTER TABLE t_invoice_payment   ADD ivp_approval_no varchar default '' ; ");
        }
        if (!isFieldExist(archiveDB, "t_invoice_payment", "ivp_approval_no")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_payment   ADD ivp_approval_no varchar default ''; ");
        }





        // Add-ons sold with an invoice line. ivd_ivi_id points at the invoice item and
        // ivd_header_id at the header.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_item_addon " +
                "( " +
                "ivd_id INTEGER  PRIMARY KEY ASC, " +
                "ivd_header_id INTEGER, " +
                "ivd_doc_no varchar, " +

                "ivd_ivi_id INTEGER, " +
                "ivd_addon_id integer, " +
                "ivd_addon_code VARCHAR, " +
                "ivd_addon_name VARCHAR, " +
                "ivd_price REAL,  " +
                "ivd_cost REAL,  " +
                "ivd_quantity REAL,  " +
                "ivd_uom VARCHAR,  " +
                "ivd_total_amount REAL,  " +
                "ivd_sync VARCHAR,  " +

                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // Archive copy of invoice line add-ons.
        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_item_addon " +
                "( " +
                "ivd_id INTEGER  PRIMARY KEY ASC, " +
                "ivd_header_id INTEGER, " +
                "ivd_doc_no varchar, " +
                "ivd_ivi_id INTEGER, " +
                "ivd_addon_id integer, " +
                "ivd_addon_code VARCHAR, " +
                "ivd_addon_name VARCHAR, " +
                "ivd_price REAL,  " +
                "ivd_cost REAL,  " +
                "ivd_quantity REAL,  " +
                "ivd_uom VARCHAR,  " +
                "ivd_total_amount REAL,  " +
                "ivd_sync VARCHAR,  " +

                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // Document number and sync columns are added without defaults in both files.
        if (!isFieldExist(tranDB, "t_invoice_item_addon", "ivd_doc_no")) {
            tranDB.execSQL("ALTER TABLE t_invoice_item_addon   ADD ivd_doc_no varchar ; ");
        }
        if (!isFieldExist(archiveDB, "t_invoice_item_addon", "ivd_doc_no")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item_addon   ADD ivd_doc_no varchar ; ");
        }
        if (!isFieldExist(tranDB, "t_invoice_item_addon", "ivd_sync")) {
            tranDB.execSQL("ALTER TABLE t_invoice_item_addon   ADD ivd_sync varchar ; ");
        }
        if (!isFieldExist(archiveDB, "t_invoice_item_addon", "ivd_sync")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item_addon   ADD ivd_sync varchar ; ");
        }

        // Add-ons on return lines, linked through rtd_rti_id. No column checks follow.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_return_item_addon " +
                "( " +
                "rtd_id INTEGER  PRIMARY KEY ASC, " +
                "rtd_header_id INTEGER, " +
                "rtd_doc_no varchar, " +
                "rtd_rti_id INTEGER, " +
                "rtd_addon_id integer, " +
                "rtd_addon_code VARCHAR, " +
                "rtd_addon_name VARCHAR, " +
                "rtd_price REAL,  " +
                "rtd_cost REAL,  " +
                "rtd_quantity REAL,  " +
                "rtd_uom VARCHAR,  " +
                "rtd_total_amount REAL,  " +
                "rtd_sync VARCHAR,  " +

                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // Archive copy of return line add-ons.
        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_return_item_addon " +
                "( " +
                "rtd_id INTEGER  PRIMARY KEY ASC, " +
                "rtd_header_id INTEGER, " +
                "rtd_doc_no varchar, " +
                "rtd_rti_id INTEGER, " +
                "rtd_addon_id integer, " +
                "rtd_addon_code VARCHAR, " +
                "rtd_addon_name VARCHAR, " +
                "rtd_price REAL,  " +
                "rtd_cost REAL,  " +
                "rtd_quantity REAL,  " +
                "rtd_uom VARCHAR,  " +
                "rtd_total_amount REAL,  " +
                "rtd_sync VARCHAR,  " +

                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");










        // Payment methods live in posDB with the master data, not in the transaction files, and
        // carry a sync batch like other synced tables.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_payment_mode " +
                "( " +
                "pym_id INTEGER  PRIMARY KEY ASC, " +
                "pym_code VARCHAR, " +
                "pym_name VARCHAR, " +
                "pym_exact_amount VARCHAR, " +
                "pym_forfeit VARCHAR, " +
                "pym_default REAL,  " +

                "pym_sync_batch VARCHAR default '' , " +


                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // Older payment-mode tables get the sync batch column with '' as default.
        if (!isFieldExist(posDB, "t_payment_mode", "pym_sync_batch")) {
            posDB.execSQL("ALTER TABLE t_payment_mode   ADD pym_sync_batch varchar default ''; ");
        }

        // Collection headers record a payment received from a customer, with rounding, payment
        // mode and a closing batch column.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_collection_header " +
                "( " +
                "coh_id INTEGER  PRIMARY KEY ASC, " +
                "coh_doc_no VARCHAR, " +
                "coh_date DATE, " +
                "coh_customer_code VARCHAR, " +
                "coh_customer_name VARCHAR, " +
                "coh_customer_address_billing VARCHAR, " +
                "coh_customer_address_delivery VARCHAR, " +
                "coh_customer_gst_no VARCHAR, " +
                "coh_description VARCHAR, " +
                "coh_total_amount REAL,  " +
                "coh_rounding_amount REAL,  " +
                "coh_total_amount_rounded REAL,  " +
                "coh_payment_mode VARCHAR, " +
                "coh_payment_text VARCHAR, " +
                "coh_status VARCHAR, " +
                "coh_latitude VARCHAR, " +
                "coh_longitude VARCHAR, " +
                "coh_sync VARCHAR, " +
                "coh_closing_batch  varchar default '',  " +

                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // Archive copy of collection headers.
        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_collection_header " +
                "( " +
                "coh_id INTEGER  PRIMARY KEY ASC, " +
                "coh_doc_no VARCHAR, " +
                "coh_date DATE, " +
                "coh_customer_code VARCHAR, " +
                "coh_customer_name VARCHAR, " +
                "coh_customer_address_billing VARCHAR, " +
                "coh_customer_address_delivery VARCHAR, " +
                "coh_customer_gst_no VARCHAR, " +
                "coh_description VARCHAR, " +
                "coh_total_amount REAL,  " +
                "coh_rounding_amount REAL,  " +
                "coh_total_amount_rounded REAL,  " +
                "coh_payment_mode VARCHAR, " +
                "coh_payment_text VARCHAR, " +
                "coh_status VARCHAR, " +
                "coh_latitude VARCHAR, " +
                "coh_longitude VARCHAR, " +
                "coh_sync VARCHAR, " +
                "coh_closing_batch  varchar default '',  " +

                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");




        // Collection lines point at the documents being paid by id, number and amount.
        // coi_pay_doc_amount is stored as text.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_collection_item " +
                "( " +
                "coi_id INTEGER  PRIMARY KEY ASC, " +
                "coi_header_id INTEGER, " +
                "coi_doc_no VARCHAR, " +
                "coi_pay_doc_id INTEGER, " +
                "coi_pay_doc_no VARCHAR, " +
                "coi_pay_doc_amount VARCHAR, " +
                "coi_status VARCHAR, " +
                "coi_sync VARCHAR, " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // Archive copy of collection lines.
        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_collection_item " +
                "( " +
                "coi_id INTEGER  PRIMARY KEY ASC, " +
                "coi_header_id INTEGER, " +
                "coi_doc_no VARCHAR, " +
                "coi_pay_doc_id INTEGER, " +
                "coi_pay_doc_no VARCHAR, " +
                "coi_pay_doc_amount VARCHAR, " +
                "coi_status VARCHAR, " +
                "coi_sync VARCHAR, " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");



        // Stock movement log per product: the balance before, the quantity added, the quantity
        // taken and the balance after are all stored on each row.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_stock_transaction  " +
                "( " +
                "tra_id INTEGER  PRIMARY KEY ASC, " +
                "tra_date DATE, " +
                "tra_description VARCHAR, " +
                "tra_user VARCHAR, " +
                "tra_product_id INTEGER, " +
                "tra_product_code VARCHAR, " +
                "tra_balance_before REAL,  " +
                "tra_quantity_plus REAL,  " +
                "tra_quantity_minus REAL,  " +
                "tra_balance_after REAL,  " +
                "tra_status VARCHAR, " +
                "tra_sync VARCHAR, " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // Archive copy of the stock movement log.
        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_stock_transaction  " +
                "( " +
                "tra_id INTEGER  PRIMARY KEY ASC, " +
                "tra_date DATE, " +
                "tra_description VARCHAR, " +
                "tra_user VARCHAR, " +
                "tra_product_id INTEGER, " +
                "tra_product_code VARCHAR, " +
                "tra_balance_before REAL,  " +
                "tra_quantity_plus REAL,  " +
                "tra_quantity_minus REAL,  " +
                "tra_balance_after REAL,  " +
                "tra_status VARCHAR, " +
                "tra_sync VARCHAR, " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");



        // A closing row per cls_batch, with counts per cash denomination and totals for sales,
        // returns, collection, cash and non-cash. cls_batch holds the same kind of batch value as
        // the *_closing_batch columns on the transaction headers.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_closing " +
                "( " +
                "cls_id INTEGER  PRIMARY KEY ASC, " +
                "cls_batch VARCHAR, " +
                "cls_initial_cash REAL, " +
                "cls_money_cents_1 REAL, " +
                "cls_money_cents_5 REAL, " +
                "cls_money_cents_10 REAL, " +
                "cls_money_cents_20 REAL, " +
                "cls_money_cents_50 REAL, " +
                "cls_money_notes_1 REAL, " +
                "cls_money_notes_2 REAL, " +
                "cls_money_notes_5 REAL, " +
                "cls_money_notes_10 REAL, " +
                "cls_money_notes_20 REAL, " +
                "cls_money_notes_50 REAL, " +
                "cls_money_notes_100 REAL, " +
                "cls_money_notes_500 REAL, " +
                "cls_money_notes_1000 REAL, " +
                "cls_closing_cash REAL, " +
                "cls_total_sales REAL, " +
                "cls_total_return REAL, " +
                "cls_total_sales_nett REAL, " +
                "cls_total_collection REAL, " +
                "cls_total_different REAL, " +
                "cls_total_sales_cash REAL, " +
                "cls_total_sales_non_cash REAL, " +
                "cls_forfeit REAL, " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // Archive copy of closing rows. Its column list has no cls_total_sales_nett, so the two
        // t_closing tables are not identical.
        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_closing " +
                "( " +
                "cls_id INTEGER  PRIMARY KEY ASC, " +
                "cls_batch VARCHAR, " +
                "cls_initial_cash REAL, " +
                "cls_money_cents_1 REAL, " +
                "cls_money_cents_5 REAL, " +
                "cls_money_cents_10 REAL, " +
                "cls_money_cents_20 REAL, " +
                "cls_money_cents_50 REAL, " +
                "cls_money_notes_1 REAL, " +
                "cls_money_notes_2 REAL, " +
                "cls_money_notes_5 REAL, " +
                "cls_money_notes_10 REAL, " +
                "cls_money_notes_20 REAL, " +
                "cls_money_notes_50 REAL, " +
                "cls_money_notes_100 REAL, " +
                "cls_money_notes_500 REAL, " +
                "cls_money_notes_1000 REAL, " +
                "cls_closing_cash REAL, " +
                "cls_total_sales REAL, " +
                "cls_total_return REAL, " +
                "cls_total_collection REAL, " +
                "cls_total_different REAL, " +
                "cls_total_sales_cash REAL, " +
                "cls_total_sales_non_cash REAL, " +
                "cls_forfeit REAL, " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // cls_total_collection is added with no default, so older closing rows read NULL in both
        // files.
        if (!isFieldExist(tranDB, "t_closing", "cls_total_collection")) {
            tranDB.execSQL("ALTER TABLE t_closing   ADD cls_total_collection REAL ; ");
        }
        if (!isFieldExist(archiveDB, "t_closing", "cls_total_collection")) {
            archiveDB.execSQL("ALTER TABLE t_closing   ADD cls_total_collection REAL ; ");
        }














        // Per-payment-mode amounts for a closing batch, one row per mode per cpm_batch.
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_closing_payment_mode " +
                "( " +
                "cpm_id INTEGER  PRIMARY KEY ASC, " +
                "cpm_batch VARCHAR, " +
                "cpm_payment_mode VARCHAR, " +
                "cpm_amount REAL, " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // Archive copy of closing payment-mode rows.
        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_closing_payment_mode " +
                "( " +
                "cpm_id INTEGER  PRIMARY KEY ASC, " +
                "cpm_batch VARCHAR, " +
                "cpm_payment_mode VARCHAR, " +
                "cpm_amount REAL, " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");


        // Staff master data. Most text fields default to '', so staff synced without them read
        // empty rather than NULL.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_staff " +
                "( " +
                "stf_id INTEGER  PRIMARY KEY ASC, " +
                "stf_code VARCHAR , " +
                "stf_name VARCHAR , " +
                "stf_ic_no VARCHAR default '', " +
                "stf_birth_date VARCHAR default '', " +
                "stf_email VARCHAR default '', " +
                "stf_mobile_no VARCHAR default '', " +
                "stf_job_position VARCHAR default '', " +
                "stf_status VARCHAR default '', " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");


        // Each row records a deleted record by module and up to two codes.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_sync_delete  " +
                "( " +
                "del_id INTEGER  PRIMARY KEY ASC, " +
                "del_module VARCHAR, " +
                "del_code1 VARCHAR, " +
                "del_code2 VARCHAR, " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // Export column layout: each row places one field name and type at an exp_sorting
        // position.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_export_layout " +
                "( " +
                "exp_id INTEGER  PRIMARY KEY ASC, " +
                "exp_sorting integer,  " +
                "exp_field_name varchar,  " +
                "exp_field_type varchar,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");

        // Fixed name and value pairs used alongside the export layout.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_export_layout_blank " +
                "( " +
                "blk_id INTEGER  PRIMARY KEY ASC, " +
                "blk_field_name varchar,  " +
                "blk_field_value varchar,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR " +
                " );");


        // Apply customer block / unblock commands delivered through notification extras
        if (getIntent().getExtras() != null) {
            // Every extra in the launch intent is examined. Keys other than the two customer
            // commands are only logged.
            for (String key : getIntent().getExtras().keySet()) {
                // Bundle.get returns the value whatever its type, and String.valueOf turns it into
                // the code used in the update. A null value becomes the text "null", which matches
                // no normal customer code.
                Object value = getIntent().getExtras().get(key);
                Log.d("FCM Service", "Data Received from Notification: " + "Key: " + key + " Value: " + value);

                if (key.equals("CUSTOMER_BLOCK")) {
                    // The code is passed as a bound argument, not joined into the SQL text. Every
                    // customer with that cus_code is marked 'YES'; an unknown code changes
                    // nothing.
                    posDB.execSQL("update t_customer set    cus_credit_block = 'YES'    where cus_code = ?  ;", new Object[]{String.valueOf(value)});
                    Log.d("FCM Service", "Customer Blocked");
                }
                if (key.equals("CUSTOMER_UNBLOCK")) {
                    // Unblocking writes '' rather than 'NO', so a check elsewhere that looks for
                    // exactly 'YES' treats '' and 'NO' alike.
                    posDB.execSQL("update t_customer set    cus_credit_block = ''    where cus_code = ?  ;", new Object[]{String.valueOf(value)});
                    Log.d("FCM Service", "Customer Unblocked");
                }

            }
        }



        // isNetworkConnected returns false only when the system reports no active network. Only
        // then is the server skipped.
        if (isNetworkConnected() == false) {

            // Offline launches skip both registration and the settings sync and start the
            // three-second timer at once.
            init_timeout_splash();

        } else {

            // ANDROID_ID identifies this device to the registration endpoint. It is read here on
            // the main thread, before the runnable that uses it is queued.
            android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            company_name = "";
            // The settings row is guaranteed by the insert-or-patch step above, so company_name
            // normally comes from it. If no row were found, company_name would stay "".
            Cursor cursor_get_setting = posDB.rawQuery("select * from t_setting ", null);
            if (cursor_get_setting != null && cursor_get_setting.moveToFirst()) {
                company_name = cursor_get_setting.getString(cursor_get_setting.getColumnIndex("set_company_name"));
            }
            if (cursor_get_setting != null) {
                cursor_get_setting.close();
            }


            // AsyncTask.execute queues the runnable on AsyncTask's shared serial background
            // executor, and onCreate carries on at once. The settings sync below starts without
            // waiting for it, so registration and sync run side by side and the registration
            // result never delays navigation.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    StringBuilder result = new StringBuilder();

                    // Uri.encode percent-encodes both values, so a company name such as "A&B" is
                    // sent as "A%26B" and cannot break the query string into extra parameters. The
                    // base URL comes from a string resource.
                    String login_link = getString(R.string.system_cloud_server_url) + "/register.php?id=" + Uri.encode(android_id) + "&app=PCART_ANDROID&company=" + Uri.encode(company_name);

                    try {
                        Log.d("PCloudRegister", "Start");
                        try {
                            // A malformed base string makes the URL constructor throw
                            // MalformedURLException, which is caught below and ends this attempt.
                            URL url = new URL(login_link);

                            Log.d("PCloudRegister", "Connect: " + login_link);
                            // openConnection only prepares the connection object. The network is
                            // not touched until connect or getInputStream.
                            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                            // This inner try exists only so the finally block can disconnect the
                            // connection on every exit path, including parse failures.
                            try {

                            urlConnection.setRequestMethod("GET");
                            urlConnection.setDoOutput(true);

                            // Let's read the response
                            urlConnection.connect();

                            Log.d("PCloudRegister", "Connected");

                            // HttpURLConnection throws IOException from getInputStream when the
                            // server answers with an error status (400 or higher). That case goes
                            // to the IOException handler below and skips parsing.
                            InputStream inputStream = urlConnection.getInputStream();


                            // A new factory and builder are made for each request, so no parser
                            // state is shared between calls.
                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            // Turning off entity-reference expansion makes the parser keep entity
                            // references as reference nodes instead of replacing them with their
                            // text.
                            dbf.setExpandEntityReferences(false);
                            DocumentBuilder db = dbf.newDocumentBuilder();
                            Document doc;
                            // The stream is closed in finally, so it is released even when parse
                            // throws SAXException or IOException.
                            try {
                                doc = db.parse(new InputSource(inputStream));
                            } finally {
                                inputStream.close();
                            }
                            // normalize merges adjacent text nodes. This lets getNode, which reads
                            // only the first child, see the whole text of a license element.
                            doc.getDocumentElement().normalize();

                            // Collects every "register" element at any depth. No matching element
                            // means the loop below does nothing and the stored key is left
                            // unchanged.
                            nodelist = doc.getElementsByTagName("register");

                            Log.d("PCloudRegister", "Return Result Read");
                            // Each element has its own try, so one bad element does not stop the
                            // rest from being read. For example, a register element with no
                            // license child makes getNode throw, which is logged and skipped.
                            for (int temp = 0; temp < nodelist.getLength(); temp++) {
                                try {
                                    Node nNode = nodelist.item(temp);
                                    // Text or comment nodes cannot be cast to Element, so only
                                    // element nodes are read.
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element eElement = (Element) nNode;
                                        String client_result = "";
                                        client_result = getNode("license", eElement);
                                        // The comparison is exact and case-sensitive. Any other
                                        // license text, including "", only logs "Registered" and
                                        // changes nothing.
                                        if(client_result.equals("BLOCKED")){
                                            // Clears the client key on every settings row whose
                                            // key is not 'TRIAL'. Example: 'ABC' becomes '' and
                                            // 'TRIAL' stays. A NULL key is also left as is,
                                            // because NOT (NULL = 'TRIAL') is NULL in SQL and the
                                            // row does not match.
                                            posDB.execSQL("update t_setting  set set_client_key = '' where not set_client_key = 'TRIAL'  ;");
                                            Log.d("PCloudRegister", "Blocked");
                                        }else{
                                            Log.d("PCloudRegister", "Registered");
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("PCloudRegister", "XML Parsing Exception ", e);
                                    e.printStackTrace();
                                }
                            } // End Loop
                            } finally {
                                // Runs after the loop or after any exception inside the inner try,
                                // so the connection is closed before the outer catch blocks run.
                                urlConnection.disconnect();
                            }


                        } catch (MalformedURLException e) {
                            // MalformedURLException and ProtocolException are subclasses of
                            // IOException. They must be caught before the IOException handler, or
                            // Java rejects the later catch clauses as unreachable.
                            Log.e("PCloudRegister", "URL Malformed ", e);
                            e.printStackTrace();
                        } catch (ProtocolException e) {
                            Log.e("PCloudRegister", "Protocal Exception ", e);
                            e.printStackTrace();
                        } catch (IOException e) {
                            // Covers network failures and error HTTP statuses. The stored client
                            // key is left unchanged, so an offline or failed request never clears
                            // it.
                            Log.e("PCloudRegister", "IO Exception ", e);
                            e.printStackTrace();
                        } catch (ParserConfigurationException e) {
                            // Thrown by newDocumentBuilder when the factory cannot create a
                            // builder with the requested settings.
                            Log.e("PCloudRegister", "Configuration Exception ", e);
                            e.printStackTrace();
                        } catch (SAXException e) {
                            // Covers a reply that is not well-formed XML. The stored client key is
                            // left unchanged.
                            Log.e("PCloudRegister", "SAX Exception ", e);
                            e.printStackTrace();
                        } catch (Exception e) {
                            // Catches runtime failures such as a NullPointerException from a
                            // document with no root element, so the background thread ends with a
                            // log line and not a crash.
                            Log.e("PCloudRegister", "Exception ", e);
                            e.printStackTrace();
                        }

                        // Logged after any inner outcome, success or failure, because all inner
                        // exceptions are caught above.
                        Log.d("PCloudRegister", "Done");
                    } catch (Exception q) {
                        // Last guard for anything thrown outside the inner handlers, such as from
                        // the logging calls or from disconnect in the finally block.
                        Log.e("PCloudRegister", "Connection Fail: ", q);
                    }

                }
            });




            // Sync First Download Setting First
            String sync_selection = "SETTING";
            // The activity is passed for both constructor arguments. As a JobDone it is the object
            // through which the sync can report completion.
            pcartserver_sync MyPcartserverSync = new pcartserver_sync(
                    SplashScreen.this,
                    SplashScreen.this
            );
            // Only the "SETTING" selection is synced here. On this branch navigation begins only
            // when call_back_jobdone runs, so if that callback never arrives the splash stays on
            // screen.
            MyPcartserverSync.sync_now(sync_selection);
        }

        // Registered on both branches after the schema work. A token broadcast sent before this
        // point is not delivered, since LocalBroadcastManager keeps no past broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver,
                new IntentFilter("tokenReceiver"));
    }

    /**
     * Schedules the one-time step that clears the signed-in user and opens the next screen. Both
     * branches of onCreate depend on it: offline calls it directly and online calls it through
     * call_back_jobdone.
     */
    private void init_timeout_splash(){
        // The no-argument Handler binds to the Looper of the calling thread, so this method must
        // be called on a thread that has one. The runnable then runs on that thread after
        // SPLASH_TIME_OUT milliseconds.
        new Handler().postDelayed(new Runnable() {

            /*
             * Showing splash screen with a timer. This will be useful when you
             * want to show case your app logo / company
             */

            @Override
            public void run() {
                // This method will be executed once the timer is over
                // Start your app main activity

                // Close all active users
                posDB.execSQL("update t_user_active set    aur_full_name = '',    aur_name = '',    aur_group = ''  ;");

                // Only the existence of a row matters. A t_user table with at least one account
                // sends the user to login, and an empty one goes straight to MainActivity.
                Cursor cursor_user = posDB.rawQuery("select * from t_user    ", null);
                // moveToFirst returns false on an empty result, so has_user is true only when at
                // least one account row exists.
                boolean has_user = cursor_user != null && cursor_user.moveToFirst();
                // The cursor is closed before navigation, so it is not left open after this
                // activity finishes.
                if (cursor_user != null) {
                    cursor_user.close();
                }
                if (has_user) {
                    Intent act_login = new Intent(SplashScreen.this, login.class);
                    startActivity(act_login);
                    // finish removes the splash from the back stack, so pressing back on the login
                    // screen does not return here.
                    SplashScreen.this.finish();
                } else {
                    // With no user accounts yet, the main screen opens without a login step.
                    Intent act_enter = new Intent(SplashScreen.this, MainActivity.class);
                    startActivity(act_enter);
                    SplashScreen.this.finish();
                }
            }
        }, SPLASH_TIME_OUT);
    }

    /**
     * Returns the text of the first sTag element under eElement, or "" when that element has no
     * child. Example: <register><license>BLOCKED</license></register> gives "BLOCKED", and
     * <license/> gives "". If no sTag element exists, item(0) is null and the call throws, which
     * the caller's per-element catch handles.
     */
    private static String getNode(String sTag, Element eElement) {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        if(nlList.item(0) == null){
            return "";
        }else{
            Node nValue = nlList.item(0);
            // For a text node getNodeValue returns its characters, which is why normalize is
            // called on the document first.
            return nValue.getNodeValue();
        }
    }

    /**
     * Reports whether tableName has a column named fieldName by reading the result columns of a
     * SELECT, not by iterating rows. It works on empty tables too, because column names come from
     * the statement, not from data. The table must already exist, or rawQuery throws, which is why
     * every table's CREATE comes before its checks in onCreate.
     */
    public boolean isFieldExist(SQLiteDatabase dbName, String tableName
            , String fieldName) {
        boolean isExist = true;
        // The cursor is never moved, so no rows are read. Only the column names of the result are
        // used.
        Cursor res = dbName.rawQuery("select * from " + tableName + "; ", null);
        // getColumnIndex returns -1 for a name not among the result columns, which is the only
        // case that reports the field as missing.
        if (res.getColumnIndex(fieldName) == -1)
            isExist = false;
        // Closed before returning, so the many checks in onCreate do not leave cursors open.
        res.close();
        return isExist;
    }

    // Check Network
    private boolean isNetworkConnected() {
        // Fetches the system connectivity service for the single check below.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network means the device has no network. Any non-null result counts as
        // connected, whatever its state.
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Created with the activity and registered in onCreate for the "tokenReceiver" action. It
     * writes into posDB, so it must be unregistered before the activity goes away.
     */
    BroadcastReceiver tokenReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            // The token is sent as the "token" string extra. An intent without it gives null.
            String token = intent.getStringExtra("token");

            // A null token is ignored, so a broadcast with no token leaves the stored value as it
            // was.
            if (token != null) {
                // Bound as an argument and written to every t_setting row, since the UPDATE has no
                // WHERE. Each new broadcast overwrites the previous token.
                posDB.execSQL("update t_setting set  set_fcm_token = ? ;", new Object[]{token});
                Log.d("Token:", "Token received");
            }
        }

    };

    /**
     * Removes the receiver registered in onCreate. LocalBroadcastManager holds registered
     * receivers until they are removed, and this one refers to the activity's database handle.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
        super.onDestroy();
    }

    /**
     * The done_result argument is not examined, so the app moves on after the settings sync
     * whatever its outcome. The three-second timer starts only after this callback, so an online
     * launch lasts the sync time plus SPLASH_TIME_OUT. Because init_timeout_splash builds a
     * Handler, this callback must arrive on a thread that has a Looper.
     */
    @Override
    public void call_back_jobdone(String done_result) {
        // Settings sync finished, continue to the next screen
        init_timeout_splash();

    }
}
