/*
 * Writes invoice data from pcart_transaction_db for a date range to a CSV file whose columns,
 * order and header text come from tables in pcart_db. The constructor opens both databases and
 * exportData closes them when it ends. exportData first builds a code-to-header-text map, applies
 * overrides from t_export_layout_blank, then reads the layout into an ordered map that drives both
 * the header line and every data line. Which query runs depends on whether the layout holds header
 * ("ivh_") columns, item ("ivi_") columns or both.
 */
package my.com.jallevo.pcartv2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class export_data {

    Context this_context;
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    /**
     * Field code to header text, filled fresh in each exportData call.
     */
    Map<String, String> column_name = new HashMap<String, String>();
    /**
     * Layout columns in output order, each code mapped to its header text; insertion order is the
     * CSV column order.
     */
    Map<String, String> db_field_data = new LinkedHashMap<String, String>();


    public export_data(Context context) {

        this_context = context;

        // db
        posDB = this_context.openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        // Both databases stay open until the end of exportData.
        tranDB = this_context.openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);

    }

    public void exportData(String start_date, String end_date) {

        // put overwrites an existing key, so repeating these calls leaves the same map.
        column_name.put( "ivh_doc_no" ,  "Header: Document No." );
        column_name.put( "ivh_doc_title" ,  "Header: Document Title" );
        column_name.put( "ivh_customer_code" ,  "Header: Customer Code" );
        column_name.put( "ivh_customer_name" ,  "Header: Customer Name" );
        column_name.put( "ivh_customer_address_billing" ,  "Header: Customer Billing Address" );
        column_name.put( "ivh_customer_address_delivery" ,  "Header: Customer Delivery Address" );
        column_name.put( "ivh_customer_gst_no" ,  "Header: Customer GST No." );
        column_name.put( "ivh_date" ,  "Header: Document Date" );
        column_name.put( "ivh_discount_total" ,  "Header: Discount Amount" );
        column_name.put( "ivh_total_before_gst" ,  "Header: Before GST Amount" );
        column_name.put( "ivh_total_amount" ,  "Header: Total Amount" );
        column_name.put( "ivh_rounding_amount" ,  "Header: Rounding Amount" );
        column_name.put( "ivh_total_amount_rounded" ,  "Header: Total Amount Rounded" );
        column_name.put( "ivh_payment_amount" ,  "Header: Total Payment Amount" );
        column_name.put( "ivh_change_amount" ,  "Header: Change Amount" );
        column_name.put( "ivh_status" ,  "Header: Document Status" );

        column_name.put( "ivi_product_code" ,  "Detail: Product Code" );
        column_name.put( "ivi_product_barcode" ,  "Detail: Product Barcode" );
        column_name.put( "ivi_product_name" ,  "Detail: Product Name" );
        column_name.put( "ivi_serial_no" ,  "Detail: Serial No." );
        column_name.put( "ivi_remark" ,  "Detail: Remark" );
        column_name.put( "ivi_salesperson" ,  "Detail: Sales Person" );
        column_name.put( "ivi_size" ,  "Detail: Size" );
        column_name.put( "ivi_color" ,  "Detail: Color" );
        column_name.put( "ivi_pattern" ,  "Detail: Pattern" );
        column_name.put( "ivi_price" ,  "Detail: Unit Price" );
        column_name.put( "ivi_cost" ,  "Detail: Unit Cost" );
        column_name.put( "ivi_quantity" ,  "Detail: Quantity" );
        column_name.put( "ivi_uom" ,  "Detail: UOM" );
        column_name.put( "ivi_total_addon" ,  "Detail: Addon Amount" );
        column_name.put( "ivi_discount_percentage" ,  "Detail: Discount Percentage" );
        column_name.put( "ivi_discount_value" ,  "Detail: Discount Amount" );
        column_name.put( "ivi_discount_total" ,  "Detail: Total Discount" );
        column_name.put( "ivi_total_before_gst" ,  "Detail: Total Before GST" );
        column_name.put( "ivi_gst_mode" ,  "Detail: GST Mode" );
        column_name.put( "ivi_gst_code" ,  "Detail: GST Tax Code" );
        column_name.put( "ivi_gst_percentage" ,  "Detail: GST Percentage" );
        column_name.put( "ivi_gst_amount" ,  "Detail: GST Amount" );
        column_name.put( "ivi_total_amount" ,  "Detail: Total Amount" );

        column_name.put("blank_01","Blank Column 1");
        column_name.put("blank_02","Blank Column 2");
        column_name.put("blank_03","Blank Column 3");
        column_name.put("blank_04","Blank Column 4");
        column_name.put("blank_05","Blank Column 5");
        column_name.put("blank_06","Blank Column 6");
        column_name.put("blank_07","Blank Column 7");
        column_name.put("blank_08","Blank Column 8");
        column_name.put("blank_09","Blank Column 9");
        column_name.put("blank_10","Blank Column 10");


        // Blank Setting
        Cursor c_blank = posDB.rawQuery("SELECT * FROM t_export_layout_blank  " , null) ;
        if ( c_blank != null && c_blank.getCount() > 0 ) {
            c_blank.moveToFirst();
            if (c_blank != null) {
                do {
                    column_name.put( c_blank.getString( c_blank.getColumnIndex("blk_field_name") ) , c_blank.getString(c_blank.getColumnIndex("blk_field_value")) ) ;
                } while (c_blank.moveToNext());
            }
        }
        c_blank.close();



        // show Folder Path from t_setting
        String set_folder_path = "";
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            set_folder_path = cursor_setting.getString(cursor_setting.getColumnIndex("set_folder_path"));
        }
        cursor_setting.close();

        File sd = Environment.getExternalStorageDirectory();

        // Hyphens are removed from both bounds, so "YYYY-MM-DD" bounds give
        // "pcart_YYYYMMDDtoYYYYMMDD.csv" inside the configured folder.
        String backupDBPath = set_folder_path + "/pcart_" + start_date.replaceAll("-","") + "to" + end_date.replaceAll("-","")  + ".csv";

        File out_file = new File(backupDBPath);
        BufferedWriter out = null;

        try {

            // FileWriter without an append flag replaces any file already at this path.
            FileWriter fileWriter = new FileWriter(out_file);
            out = new BufferedWriter(fileWriter);

            // Header Detail
            boolean column_header_found = false;
            boolean column_item_found = false;

            // Sorted by exp_sorting, with the field name breaking ties, which fixes the column
            // order.
            Cursor c_column = posDB.rawQuery("SELECT * FROM t_export_layout order by exp_sorting, exp_field_name   ", null) ;
            if ( c_column != null && c_column.getCount() > 0 ) {

                c_column.moveToFirst();
                if (c_column != null) {
                    do {

                        String this_field_code = c_column.getString( c_column.getColumnIndex("exp_field_name") );
                        // A code with no entry in column_name gives a null name, and its header
                        // cell is then left empty.
                        String this_field_name = column_name.get( c_column.getString( c_column.getColumnIndex("exp_field_name") ) );

                        if( this_field_code.startsWith("ivh_") ){
                            column_header_found = true;
                        }

                        if( this_field_code.startsWith("ivi_") ){
                            column_item_found = true;
                        }

                        // A repeated field code keeps its first position in the map and takes the
                        // later name.
                        db_field_data.put( this_field_code ,  this_field_name  );

                    } while (c_column.moveToNext());

                }
            }
            c_column.close();

            // Every cell is followed by a comma, so each line ends with one. Values go through
            // csv_value.
            for( Map.Entry<String, String> entry : db_field_data.entrySet() ) {
                String key = entry.getKey();
                String value = entry.getValue();

                if (value == null)
                {
                    out.write("");
                }else{
                    out.write(csv_value(value));
                }

                out.write(",");
            }

            // New Line Header
            out.write("\n");


            // line detail
            String sql_query =  "SELECT *     FROM t_invoice_header h, t_invoice_item i where ivh_id = ivi_header_id  and ivh_date >= ?  and ivh_date <= ?  order by ivh_id , ivi_id   " ;
            String[] sql_args = new String[] { start_date, end_date };

            // For example, a layout of ivh_doc_no and blank_01 sets only the header flag, so one
            // line per invoice is written. Without any "ivh_" or "ivi_" column, the join query set
            // above is kept.
            if( column_header_found == true && column_item_found == false ){
                sql_query = "SELECT *     FROM t_invoice_header h where ivh_date >= ?  and ivh_date <= ?  order by ivh_id   "  ;
            }

            if( column_header_found == false && column_item_found == true ){
                sql_query = "SELECT *     FROM  t_invoice_item i  where created_date >= ?  and created_date <= ?  order by  ivi_id   "  ;
                // This query filters on created_date rather than ivh_date, and time suffixes are
                // added to both bounds.
                sql_args = new String[] { start_date + " 00:00:00", end_date + " 59:59:59" };
            }

            if( column_header_found == true && column_item_found == true ){
                sql_query =  "SELECT *     FROM t_invoice_header h, t_invoice_item i where ivh_id = ivi_header_id  and ivh_date >= ?  and ivh_date <= ?  order by ivh_id , ivi_id   " ;
            }


            Cursor c = tranDB.rawQuery(sql_query, sql_args) ;
            if ( c != null && c.getCount() > 0 ){
                c.moveToFirst();
                if (c != null) {
                    do {

                        for( Map.Entry<String, String> entry : db_field_data.entrySet() ) {
                            String key = entry.getKey();
                            String value = entry.getValue();

                            // Blank columns hold no database value; each line repeats the column's
                            // text.
                            if( key.startsWith("blank_") ){
                                out.write(value == null ? "" : csv_value(value));
                            }else{
                                // Other codes are read from the result by column name, and a null
                                // value becomes an empty cell.
                                String field_value = c.getString( c.getColumnIndex( key ) );
                                out.write(field_value == null ? "" : csv_value(field_value));
                            }

                            out.write(",");
                        }

                        // New Line Detail
                        out.write("\n");


                    }while (c.moveToNext()) ;
                }
            }
            c.close();

            // The finally block closes the writer again, which has no effect on a writer already
            // closed.
            out.close();

            Toast toast = Toast.makeText( this_context , "Data Exported to " + backupDBPath , Toast.LENGTH_LONG );
            toast.show();

        }catch( NullPointerException e ){
            e.printStackTrace();
        }catch( IOException e ){
            e.printStackTrace();
            Toast toast = Toast.makeText( this_context , "Fail to Export to " + backupDBPath , Toast.LENGTH_LONG );
            toast.show();
        }finally{
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after success and after either caught exception, so this object cannot export
        // again.
        posDB.close();
        tranDB.close();


    }

    // A value holding a comma, a double quote or a line break is quoted, with its quotes doubled,
    // so it stays in its own column.
    static String csv_value(String value) {
        // For example, a,"b becomes "a,""b": the inner quote is doubled and the whole value is
        // wrapped in quotes. A value without these characters is returned unchanged.
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }



}
