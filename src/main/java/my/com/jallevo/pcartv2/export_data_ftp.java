/*
 * Builds a CSV of invoice data for a date range and uploads it over FTP. The constructor opens the
 * two app databases and reads the FTP settings from the first t_setting row. exportData checks
 * those settings, maps field codes to column labels, and reads the column order from
 * t_export_layout. It then picks a header-only, item-only or joined invoice query, depending on
 * which field prefixes the layout uses. It writes one CSV line per result row into the configured
 * folder and uploads that file, reporting the outcome to the user through Toast messages.
 */
package my.com.jallevo.pcartv2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class export_data_ftp {

    /**
     * Context used to open the databases and to show every Toast.
     */
    Context this_context;
    /**
     * Filled from the first t_setting row; they stay null if that table has no rows.
     */
    String set_ftp_address,set_ftp_port,set_ftp_user,set_ftp_password;

    /**
     * Maps each export field code to its column label; filled in exportData, where rows of
     * t_export_layout_blank can replace a default label or add a new code.
     */
    Map<String, String> column_name = new HashMap<String, String>();
    /**
     * Field code to label, built from t_export_layout; LinkedHashMap keeps insertion order, so the
     * header line and every data line list columns in exp_sorting, exp_field_name order.
     */
    Map<String, String> db_field_data = new LinkedHashMap<String, String>();
    /**
     * posDB holds the settings and layout tables; tranDB holds the invoice header and item tables
     * read for the export.
     */
    SQLiteDatabase posDB,tranDB;

    /**
     * Opens or creates both databases in private mode and keeps them open as fields for
     * exportData.
     */
    public export_data_ftp(Context context){
        this_context = context;

        posDB = this_context.openOrCreateDatabase("pcart_db",
                this_context.MODE_PRIVATE,
                null);

        tranDB = this_context.openOrCreateDatabase("pcart_transaction_db",
                this_context.MODE_PRIVATE,
                null);

        // Only the first row of t_setting is read; any further rows are ignored.
        Cursor c_setting = posDB.rawQuery( "select * from t_setting " , null);
        if (c_setting != null) {
            if (c_setting.moveToFirst()) {
                set_ftp_address = c_setting.getString(c_setting.getColumnIndex("set_ftp_address"));
                set_ftp_port = c_setting.getString(c_setting.getColumnIndex("set_ftp_port"));
                set_ftp_user = c_setting.getString(c_setting.getColumnIndex("set_ftp_user"));
                set_ftp_password = c_setting.getString(c_setting.getColumnIndex("set_ftp_password"));
            }
            c_setting.close();
        }
    }

    /**
     * The dates go unchanged into the query arguments and are compared by SQLite with ivh_date or
     * created_date, so they must use the same text format as those columns; hyphens are removed
     * only for the file name.
     */
    public void exportData(String start_date ,String end_date){

        // Settings are checked in this order and only the first empty one is reported; nothing is
        // exported until all four are non-empty.
        if(set_ftp_address.equals("")){
            Toast toast = Toast.makeText(this_context, "FTP Address not specified.", Toast.LENGTH_LONG);
            toast.show();

        }else if(set_ftp_port.equals("")){
            Toast toast = Toast.makeText(this_context, "FTP Port not specified.", Toast.LENGTH_LONG);
            toast.show();

        }else if(set_ftp_user.equals("")){
            Toast toast = Toast.makeText(this_context, "FTP User not specified.", Toast.LENGTH_LONG);
            toast.show();

        }else if(set_ftp_password.equals("")){
            Toast toast = Toast.makeText(this_context, "FTP Password not specified.", Toast.LENGTH_LONG);
            toast.show();

        }else {

            //BEGIN EXPORT


            //MAP ALL KNOWN COLUMN HEADER NAME
            //Header
            column_name.put("ivh_doc_no", "Header: Document No.");
            column_name.put("ivh_doc_title", "Header: Document Title");
            column_name.put("ivh_customer_code", "Header: Customer Code");
            column_name.put("ivh_customer_name", "Header: Customer Name");
            column_name.put("ivh_customer_address_billing", "Header: Customer Billing Address");
            column_name.put("ivh_customer_address_delivery", "Header: Customer Delivery Address");
            column_name.put("ivh_customer_gst_no", "Header: Customer GST No.");
            column_name.put("ivh_date", "Header: Document Date");
            column_name.put("ivh_discount_total", "Header: Discount Amount");
            column_name.put("ivh_total_before_gst", "Header: Before GST Amount");
            column_name.put("ivh_total_amount", "Header: Total Amount");
            column_name.put("ivh_rounding_amount", "Header: Rounding Amount");
            column_name.put("ivh_total_amount_rounded", "Header: Total Amount Rounded");
            column_name.put("ivh_payment_amount", "Header: Total Payment Amount");
            column_name.put("ivh_change_amount", "Header: Change Amount");
            column_name.put("ivh_status", "Header: Document Status");
            //Detail
            column_name.put("ivi_product_code", "Detail: Product Code");
            column_name.put("ivi_product_barcode", "Detail: Product Barcode");
            column_name.put("ivi_product_name", "Detail: Product Name");
            column_name.put("ivi_serial_no", "Detail: Serial No.");
            column_name.put("ivi_remark", "Detail: Remark");
            column_name.put("ivi_salesperson", "Detail: Sales Person");
            column_name.put("ivi_size", "Detail: Size");
            column_name.put("ivi_color", "Detail: Color");
            column_name.put("ivi_pattern", "Detail: Pattern");
            column_name.put("ivi_price", "Detail: Unit Price");
            column_name.put("ivi_cost", "Detail: Unit Cost");
            column_name.put("ivi_quantity", "Detail: Quantity");
            column_name.put("ivi_uom", "Detail: UOM");
            column_name.put("ivi_total_addon", "Detail: Addon Amount");
            column_name.put("ivi_discount_percentage", "Detail: Discount Percentage");
            column_name.put("ivi_discount_value", "Detail: Discount Amount");
            column_name.put("ivi_discount_total", "Detail: Total Discount");
            column_name.put("ivi_total_before_gst", "Detail: Total Before GST");
            column_name.put("ivi_gst_mode", "Detail: GST Mode");
            column_name.put("ivi_gst_code", "Detail: GST Tax Code");
            column_name.put("ivi_gst_percentage", "Detail: GST Percentage");
            column_name.put("ivi_gst_amount", "Detail: GST Amount");
            column_name.put("ivi_total_amount", "Detail: Total Amount");

            //Blank Column
            column_name.put("blank_01", "Blank Column 1");
            column_name.put("blank_02", "Blank Column 2");
            column_name.put("blank_03", "Blank Column 3");
            column_name.put("blank_04", "Blank Column 4");
            column_name.put("blank_05", "Blank Column 5");
            column_name.put("blank_06", "Blank Column 6");
            column_name.put("blank_07", "Blank Column 7");
            column_name.put("blank_08", "Blank Column 8");
            column_name.put("blank_09", "Blank Column 9");
            column_name.put("blank_10", "Blank Column 10");


            // Rows here override labels by blk_field_name, and they are read after the defaults
            // are put. For example, a row with blk_field_name blank_03 and value X makes column
            // blank_03 print X both in the header and in every data line.
            Cursor c_blank = posDB.rawQuery( "SELECT * " +
                    "FROM t_export_layout_blank  " , null);

            if(c_blank != null)
                if(c_blank.getCount()>0){
                    c_blank.moveToFirst();
                    if(c_blank != null){
                        do{

                            // A blk_field_name that is not among the defaults adds a new code
                            // instead of being rejected.
                            column_name.put(c_blank.getString(c_blank.getColumnIndex("blk_field_name")),c_blank.getString(c_blank.getColumnIndex("blk_field_value")));


                        }while(c_blank.moveToNext()); //end loop
                    }//end if
                }//end if
            if(c_blank != null) c_blank.close();

            //Folder Path

            Cursor cursor_setting = posDB.rawQuery( "select * from t_setting " , null);
            // Stays empty when t_setting has no rows, so the CSV path is then just the
            // slash-prefixed file name.
            String set_folder_path = "" ;
            if (cursor_setting != null) {
                if (cursor_setting.moveToFirst()) {
                    set_folder_path = cursor_setting.getString(cursor_setting.getColumnIndex("set_folder_path"));
                }
                cursor_setting.close();
            }



            //**** START EXPORT
            File sd = Environment.getExternalStorageDirectory();
            // Hyphens are removed from both dates, so arguments a-b-c and d-e-f give
            // pcart_abctodef.csv. The local name keeps a leading slash to join onto the folder
            // path, while the FTP name has none and becomes the remote file name.
            String backupFileName = "/pcart_" + start_date.replaceAll("-","") + "to" + end_date.replaceAll("-","") +  ".csv";
            String backupFileName_ftp = "pcart_" + start_date.replaceAll("-","") + "to" + end_date.replaceAll("-","") +  ".csv";

            String backupDBPath =  set_folder_path + backupFileName;
            // Joins the folder and the already slash-prefixed name with one more slash;
            // java.io.File collapses the repeated separator, so this names the file written below.
            String backupDBPath_ftp =  set_folder_path + "/" + backupFileName;
            File outFile = new File(backupDBPath);
            BufferedWriter out = null;

            try {
                // FileWriter creates or truncates the file; a missing folder throws an IOException
                // that ends in the outer catch's export failure toast.
                FileWriter fileWriter = new FileWriter(outFile);
                out =new BufferedWriter(fileWriter);

                // These flags record whether the layout uses header (ivh_) or item (ivi_) codes,
                // and they later choose the SQL query.
                boolean column_header_found = false;
                boolean column_item_found = false;
                // Sorting by exp_sorting, then exp_field_name, fixes the column order used for the
                // header and the data lines.
                Cursor c_column = posDB.rawQuery( "SELECT * " +
                        "FROM t_export_layout order by exp_sorting, exp_field_name   "  , null);
                if (c_column != null)
                    if(c_column.getCount()>0){
                        c_column.moveToFirst();

                        if(c_column != null){
                            do{
                                String this_field_code = c_column.getString(c_column.getColumnIndex("exp_field_name"));
                                // A code with no entry in column_name gets a null label.
                                String this_field_name = column_name.get(c_column.getString(c_column.getColumnIndex("exp_field_name")));

                                //CHECK IF HEADER OR ITEM FIELD INCLUDED OR NOT
                                if(this_field_code.startsWith("ivh_")){
                                    column_header_found = true;
                                }
                                if(this_field_code.startsWith("ivi_")){
                                    column_item_found = true;
                                }

                                // A repeated exp_field_name yields only one column, kept at its
                                // first position in the map.
                                db_field_data.put(this_field_code,this_field_name);


                            }while(c_column.moveToNext()); //end loop
                        }//end if

                    }//end if
                if (c_column != null) c_column.close();


                // Header line: each label passes through export_data.csv_value and is followed by
                // a comma, so the line ends with a trailing comma.
                for (Map.Entry<String, String> entry : db_field_data.entrySet()) {

                    String key = entry.getKey();
                    String value = entry.getValue();
                    out.write(export_data.csv_value(value));
                    out.write(",");
                }
                out.write("\n");



                // The default query joins each item to its header by ivh_id = ivi_header_id; it
                // stays in use when the layout has neither prefix.
                String sql_query = "SELECT * " +
                        "    FROM t_invoice_header h, t_invoice_item i " +
                        "where ivh_id = ivi_header_id  " +
                        "and ivh_date >= ?  " +
                        "and ivh_date <= ?  " +
                        "order by ivh_id , ivi_id   ";
                String[] sql_args = new String[]{start_date, end_date};

                // Header-only layout: one line per invoice header, with no item rows.
                if(column_header_found == true && column_item_found == false){
                    sql_query = "SELECT * " +
                            "    FROM t_invoice_header h " +
                            "where ivh_date >= ?  " +
                            "and ivh_date <= ?  " +
                            "order by ivh_id   ";
                }
                // Item-only layout: rows are filtered by the item created_date instead of the
                // header date, with time text appended to both bounds.
                if(column_header_found == false && column_item_found == true){
                    sql_query = "SELECT * " +
                            "    FROM  t_invoice_item i  " +
                            "where created_date >= ?  " +
                            "and created_date <= ?  " +
                            "order by  ivi_id   ";
                    sql_args = new String[]{start_date + " 00:00:00", end_date + " 59:59:59"};
                }
                // Both prefixes present: the same joined query as the default.
                if(column_header_found == true && column_item_found == true){
                    sql_query = "SELECT * " +
                            "    FROM t_invoice_header h, t_invoice_item i " +
                            "where ivh_id = ivi_header_id  " +
                            "and ivh_date >= ?  " +
                            "and ivh_date <= ?  " +
                            "order by ivh_id , ivi_id   ";
                }

                // The query runs on tranDB, while the layout and labels came from posDB.
                Cursor c = tranDB.rawQuery( sql_query  , sql_args);
                if (c != null)
                    if(c.getCount()>0){
                        c.moveToFirst();

                        if(c != null){
                            do{

                                // Walks the same ordered map as the header line, so each value
                                // lands under its label.
                                for (Map.Entry<String, String> entry : db_field_data.entrySet()) {

                                    String key = entry.getKey();
                                    String value = entry.getValue();


                                    //IF BLANK COLUMN , WRITE DUMMY FIELD NAME;
                                    // ELSE JUST USING SQL CURSOR TO FETCH
                                    if(key.startsWith("blank_")){
                                        out.write(export_data.csv_value(value));
                                    }else {
                                        // With the joined query, SELECT * returns the columns of
                                        // both tables, so header values repeat on each item line
                                        // of the same invoice.
                                        String field_value = c.getString(c.getColumnIndex(key));
                                        // A SQL NULL becomes an empty cell.
                                        out.write(field_value == null ? "" : export_data.csv_value(field_value));
                                    }

                                    out.write(",");
                                }
                                out.write("\n");

                            }while(c.moveToNext()); //end loop

                        }//end if

                    }//end if
                // The writer is closed right after this so that the whole CSV is on disk before
                // FileInputStream reads it for upload; the later close in finally then has no
                // further effect.
                if (c != null) c.close();

                //write/close stream connection
                out.close();

                //upload via ftp
                String ftp_server = set_ftp_address;
                // The stored port text is parsed as a decimal integer.
                int ftp_port = Integer.valueOf(set_ftp_port);
                String ftp_user = set_ftp_user;
                String ftp_pass = set_ftp_password;

                FTPClient ftpClient = new FTPClient();
                try {

                    Log.d("FTP:","Connecting...");
                    // Connect, login and passive mode must come before the transfer; passive mode
                    // makes the client open the data connection that storeFile uses.
                    ftpClient.connect(ftp_server, ftp_port);
                    ftpClient.login(ftp_user, ftp_pass);
                    ftpClient.enterLocalPassiveMode();

                    // Binary type sends the CSV bytes without line-ending conversion.
                    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);


                    // uploads the file using an InputStream
                    Log.d("FTP:","Ready to upload File...");
                    File firstLocalFile = new File(backupDBPath_ftp);
                    Log.d("FTP:","File: " + backupDBPath_ftp);

                    String firstRemoteFile = backupFileName_ftp;
                    // Opening the local file here means a missing file is reported by the inner
                    // catch as an upload failure, not as an export failure.
                    InputStream inputStream = new FileInputStream(firstLocalFile);


                    Log.d("FTP:","Start Uploading...");
                    boolean done;
                    // The input stream is closed even if storeFile throws.
                    try {
                        // storeFile returns false when the transfer does not complete, which leads
                        // to the failure toast in the else branch; a thrown IOException goes to
                        // the catch below.
                        done = ftpClient.storeFile(firstRemoteFile, inputStream);
                    } finally {
                        inputStream.close();
                    }
                    Log.d("FTP:","Upload Status: " + done);
                    if (done) {
                        Toast toast = Toast.makeText(this_context,"Data Uploaded to FTP Server at " + ftp_server, Toast.LENGTH_LONG );
                        toast.show();


                        Log.d("FTP:","File is uploaded successfully.");
                    } else {
                        Toast toast = Toast.makeText(this_context,"Fail to Upload to FTP Server at " + ftp_server, Toast.LENGTH_LONG );
                        toast.show();
                    }

                } catch (IOException ex) {
                    // Any IOException from connecting, logging in, opening the file or
                    // transferring ends here with the upload failure toast.
                    Log.d("FTP:","Error: " + ex.getMessage());
                    ex.printStackTrace();
                    Toast toast = Toast.makeText(this_context,"Fail to Upload to FTP Server at " + ftp_server, Toast.LENGTH_LONG );
                    toast.show();
                } finally {
                    try {
                        // Logout and disconnect run only when a connection was made; an
                        // IOException from them is only printed, so it cannot replace the toast
                        // already shown.
                        if (ftpClient.isConnected()) {
                            ftpClient.logout();
                            ftpClient.disconnect();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }


            } catch (NullPointerException e){
                // NullPointerException and IOException from building or writing the CSV both end
                // here, with the same toast naming the local path.
                e.printStackTrace();
                Toast toast = Toast.makeText(this_context,"Fail to Export to " + backupDBPath, Toast.LENGTH_LONG );
                toast.show();

            } catch (IOException e) {
                e.printStackTrace();
                Toast toast = Toast.makeText(this_context,"Fail to Export to " + backupDBPath, Toast.LENGTH_LONG );
                toast.show();
            } finally {
                // Closes the writer on every path, including when an exception left the CSV partly
                // written.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }


        } //END ELSE
    }
}
