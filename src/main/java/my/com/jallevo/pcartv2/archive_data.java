/*
 * Moves sales records in a date range out of the transaction SQLite database and into the archive
 * database, one document kind after another. The constructor opens three app-private databases by
 * name and keeps their handles in fields. archiveData then walks invoice headers, return headers
 * and collection headers in turn. For each header it copies the header and its child rows with
 * INSERT OR REPLACE and deletes each child as soon as it is copied. Header ids are gathered in a
 * list shared by the three sections and deleted once that section's cursor is closed.
 * processing_status is cleared when a run starts and set only when the run ends without throwing,
 * and get_status reports it.
 */
package my.com.jallevo.pcartv2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance keeps its database handles for its whole life, so one instance can call
 * archiveData many times with different ranges and reuse the same open connections.
 */
public class archive_data {

    /**
     * Context kept from construction; in the code shown it is used only to open the three
     * databases.
     */
    Context this_context;
    /**
     * Outcome flag of the most recent archiveData call, read through get_status; it starts false
     * and stays false until a run completes.
     */
    boolean processing_status;
    /**
     * Handles opened by name in the constructor: tranDB is the source that archiveData reads and
     * trims, and archiveDB receives the copied rows.
     */
    SQLiteDatabase posDB, tranDB, archiveDB;

    /**
     * Opens each database by name in the app's private storage, and openOrCreateDatabase creates
     * the file if it does not exist yet. The handles are stored for archiveData, which uses them
     * directly without reopening anything, so this constructor must run before any archiving.
     */
    public archive_data(Context ctx) {
        processing_status = false;
        this_context = ctx;
        posDB = this_context.openOrCreateDatabase("pcart_db", Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pcart_transaction_db", Context.MODE_PRIVATE, null);
        archiveDB = this_context.openOrCreateDatabase("pcart_archive_db", Context.MODE_PRIVATE, null);
    }

    // Moves invoices, returns and collections dated within the range (with their
    // child rows) from the transaction database into the archive database.
    public void archiveData(String start_date, String end_date) {
        // Cleared first so a caller polling get_status sees false while this run is in progress,
        // and keeps seeing false if the run throws before the end.
        processing_status = false;
        // Both databases commit together at the end, so a run that stops midway moves nothing.
        archiveDB.beginTransaction();
        // On Android, beginTransaction starts an exclusive transaction, so every insert into
        // archiveDB and every delete on tranDB below joins these open transactions instead of
        // committing on its own.
        tranDB.beginTransaction();
        // There is no catch, so any SQL error or cursor error propagates to the caller once the
        // finally block has ended both transactions.
        try {
            // Headers are deleted after their section's cursor is done, so the deletes do not shift
            // the rows it reads.
            List<String> done_header_ids = new ArrayList<String>();

            // Selects invoice headers whose ivh_date lies between the two bounds, both ends
            // inclusive. The bounds are passed as text and compared under SQLite's rules for the
            // stored values. A null argument reaches the query as the text null, because
            // String.valueOf takes its Object overload. Rows come in ivh_id order, which is also
            // the order the ids are added to done_header_ids.
            Cursor c = tranDB.rawQuery(" SELECT *     " +
                    "FROM t_invoice_header where ivh_date >= ?  and ivh_date <= ?  " +
                    "order by ivh_id;   "
                    ,
                    new String[]{String.valueOf(start_date), String.valueOf(end_date)});
            // A query with no matching rows skips the whole invoice section; the cursor is still
            // closed after the block and the return section runs as usual.
            if ((c != null)&&(c.getCount()>0)) {
                // The cursor starts before the first row, so it must be moved onto row one before
                // the do-while reads any column.
                c.moveToFirst();
                if (c != null) {
                    // A do-while is used because moveToFirst has already placed the cursor on a
                    // row; moveToNext returns false after the last row and ends the loop.
                    do {

                        // The header is copied column by column. getString reads every value as
                        // text, and a NULL column yields null, which is bound as NULL. The archive
                        // table's column affinity then decides how each value is stored. Values
                        // are matched by position, so the column list, the placeholders and the
                        // argument array must keep the same length and order. With OR REPLACE, a
                        // key that already exists in the archive has its row overwritten, so
                        // archiving an overlapping range again does not fail on a duplicate.
                        archiveDB.execSQL("insert OR replace into  t_invoice_header " +
                                " (   ivh_id ,   ivh_doc_no ,   ivh_doc_title ,   ivh_doc_type ,   ivh_date ,   ivh_customer_code ,   ivh_customer_name ," +
                                "   ivh_customer_address_billing ,   ivh_customer_address_delivery ,   ivh_customer_gst_no ,   ivh_customer_discount ," +
                                "   ivh_discount_total,    ivh_total_before_gst,    ivh_gst_amount,    ivh_total_amount ,    ivh_rounding_amount," +
                                "   ivh_total_amount_rounded,    ivh_payment_amount,    ivh_change_amount,    ivh_latitude,    ivh_longitude," +
                                "   ivh_sync,    ivh_status,   ivh_operation_mode,    ivh_closing_batch,    ivh_partial_paid," +
                                "   ivh_amount_paid,    created_date,    modified_date    ) values " +
                                " (  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
                                new Object[]{
                                        c.getString(c.getColumnIndex("ivh_id")),
                                        c.getString(c.getColumnIndex("ivh_doc_no")),
                                        c.getString(c.getColumnIndex("ivh_doc_title")),
                                        c.getString(c.getColumnIndex("ivh_doc_type")),
                                        c.getString(c.getColumnIndex("ivh_date")),
                                        c.getString(c.getColumnIndex("ivh_customer_code")),
                                        c.getString(c.getColumnIndex("ivh_customer_name")),
                                        c.getString(c.getColumnIndex("ivh_customer_address_billing")),
                                        c.getString(c.getColumnIndex("ivh_customer_address_delivery")),
                                        c.getString(c.getColumnIndex("ivh_customer_gst_no")),
                                        c.getString(c.getColumnIndex("ivh_customer_discount")),
                                        c.getString(c.getColumnIndex("ivh_discount_total")),
                                        c.getString(c.getColumnIndex("ivh_total_before_gst")),
                                        c.getString(c.getColumnIndex("ivh_gst_amount")),
                                        c.getString(c.getColumnIndex("ivh_total_amount")),
                                        c.getString(c.getColumnIndex("ivh_rounding_amount")),
                                        c.getString(c.getColumnIndex("ivh_total_amount_rounded")),
                                        c.getString(c.getColumnIndex("ivh_payment_amount")),
                                        c.getString(c.getColumnIndex("ivh_change_amount")),
                                        c.getString(c.getColumnIndex("ivh_latitude")),
                                        c.getString(c.getColumnIndex("ivh_longitude")),
                                        c.getString(c.getColumnIndex("ivh_sync")),
                                        c.getString(c.getColumnIndex("ivh_status")),
                                        c.getString(c.getColumnIndex("ivh_operation_mode")),
                                        c.getString(c.getColumnIndex("ivh_closing_batch")),
                                        c.getString(c.getColumnIndex("ivh_partial_paid")),
                                        c.getString(c.getColumnIndex("ivh_amount_paid")),
                                        c.getString(c.getColumnIndex("created_date")),
                                        c.getString(c.getColumnIndex("modified_date"))});

                        // The id is recorded right after the copy so the header can be deleted
                        // after this section's cursor is closed. Its children are moved in the
                        // next steps while the header row still exists in tranDB.
                        done_header_ids.add(c.getString(c.getColumnIndex("ivh_id")));


                        // Invoice items are found where ivi_header_id equals this header's ivh_id.
                        // The id is spliced into the SQL as a quoted text literal, and the rows
                        // come in ivi_id order.
                        Cursor c_item  = tranDB.rawQuery(" SELECT *     " +
                                "FROM t_invoice_item where ivi_header_id  = '"+ c.getString(c.getColumnIndex("ivh_id")) + "'  " +
                                "order by ivi_id;   "
                                ,
                                null);
                        // An invoice with no items skips the copy loop; c_item is still closed
                        // after this block.
                        if  ((c_item != null)&&(c_item.getCount()>0)) {
                            c_item.moveToFirst();
                            if (c_item != null) {
                                do {
                                    // The same positional copy as the header: every item column
                                    // goes across as text, so the column names, the placeholders
                                    // and the getString calls must stay aligned whenever a column
                                    // is added.
                                    archiveDB.execSQL("insert OR replace into  t_invoice_item " +
                                            " (   ivi_id ,   ivi_header_id ,   ivi_doc_no ,   ivi_product_id ,   ivi_product_code," +
                                            "   ivi_product_barcode,    ivi_product_name,    ivi_serial_no,    ivi_remark,    ivi_attribute," +
                                            "   ivi_size,    ivi_color,    ivi_pattern,    ivi_price ,    ivi_cost," +
                                            "   ivi_quantity,    ivi_uom,    ivi_discount_percentage,    ivi_discount_value,    ivi_discount_total," +
                                            "   ivi_total_addon,    ivi_total_before_gst,    ivi_gst_mode,    ivi_gst_code,    ivi_gst_percentage," +
                                            "   ivi_gst_amount,    ivi_total_amount,    ivi_salesperson,    ivi_salesperson2,    ivi_salesperson3," +
                                            "   ivi_sync,    ivi_status,    created_date,    modified_date    ) values " +
                                            " (  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
                                            new Object[]{
                                                    c_item.getString(c_item.getColumnIndex("ivi_id")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_header_id")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_doc_no")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_product_id")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_product_code")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_product_barcode")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_product_name")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_serial_no")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_remark")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_attribute")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_size")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_color")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_pattern")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_price")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_cost")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_quantity")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_uom")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_discount_percentage")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_discount_value")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_discount_total")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_total_addon")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_total_before_gst")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_gst_mode")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_gst_code")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_gst_percentage")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_gst_amount")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_total_amount")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_salesperson")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_salesperson2")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_salesperson3")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_sync")),
                                                    c_item.getString(c_item.getColumnIndex("ivi_status")),
                                                    c_item.getString(c_item.getColumnIndex("created_date")),
                                                    c_item.getString(c_item.getColumnIndex("modified_date"))});

                                    // Each item is deleted from tranDB right after its archive
                                    // copy, inside the open transaction, so a later failure rolls
                                    // back both the copy and the delete. For example, an invoice
                                    // with 2 items, 1 addon and 1 payment gains 5 archive rows.
                                    // The 4 child rows are removed in this loop and the next two,
                                    // and the header follows after the section ends.
                                    tranDB.execSQL("delete from " +  "   t_invoice_item  where ivi_id ='" +  String.valueOf(c_item.getString(c_item.getColumnIndex("ivi_id"))) + "'  ;") ;

                                } while (c_item.moveToNext());
                            }
                        }
                        // The child cursor is closed for each header, so at most one child cursor
                        // is open at a time alongside the header cursor.
                        c_item.close();

                        // Addons are fetched by ivd_header_id for the whole invoice, not item by
                        // item. ivd_ivi_id, which links an addon to an item, is copied unchanged.
                        Cursor c_addon  = tranDB.rawQuery(" SELECT *     " +
                                "FROM t_invoice_item_addon where ivd_header_id  = '"+ c.getString(c.getColumnIndex("ivh_id")) + "'  " +
                                "order by ivd_id;   "
                                ,
                                null);
                        if  ((c_addon != null)&&(c_addon.getCount()>0)) {
                            c_addon.moveToFirst();
                            if (c_addon != null) {
                                do {

                                    // Copies the addon by position in the same way as the items. A
                                    // row whose key already exists in the archive is replaced
                                    // rather than rejected.
                                    archiveDB.execSQL("insert OR replace into   t_invoice_item_addon " +
                                            " (   ivd_id ,   ivd_header_id ,   ivd_doc_no ,   ivd_ivi_id ,   ivd_addon_id ,"  +
                                            "   ivd_addon_code ,   ivd_addon_name,    ivd_price,    ivd_cost,    ivd_quantity ,"  +
                                            "    ivd_uom,    ivd_total_amount,    ivd_sync,    created_date,    modified_date"  +
                                            "    ) values " +
                                            " (  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
                                            new Object[]{
                                                    c_addon.getString(c_addon.getColumnIndex("ivd_id")),
                                                    c_addon.getString(c_addon.getColumnIndex("ivd_header_id")),
                                                    c_addon.getString(c_addon.getColumnIndex("ivd_doc_no")),
                                                    c_addon.getString(c_addon.getColumnIndex("ivd_ivi_id")),
                                                    c_addon.getString(c_addon.getColumnIndex("ivd_addon_id")),
                                                    c_addon.getString(c_addon.getColumnIndex("ivd_addon_code")),
                                                    c_addon.getString(c_addon.getColumnIndex("ivd_addon_name")),
                                                    c_addon.getString(c_addon.getColumnIndex("ivd_price")),
                                                    c_addon.getString(c_addon.getColumnIndex("ivd_cost")),
                                                    c_addon.getString(c_addon.getColumnIndex("ivd_quantity")),
                                                    c_addon.getString(c_addon.getColumnIndex("ivd_uom")),
                                                    c_addon.getString(c_addon.getColumnIndex("ivd_total_amount")),
                                                    c_addon.getString(c_addon.getColumnIndex("ivd_sync")),
                                                    c_addon.getString(c_addon.getColumnIndex("created_date")),
                                                    c_addon.getString(c_addon.getColumnIndex("modified_date"))});

                                    // The addon is removed by its own ivd_id as soon as it is
                                    // copied, so each id read from the cursor is deleted exactly
                                    // once per pass.
                                    tranDB.execSQL("delete from " +  "   t_invoice_item_addon  where ivd_id ='" +  String.valueOf(c_addon.getString(c_addon.getColumnIndex("ivd_id"))) + "'  ;") ;


                                } while (c_addon.moveToNext());
                            }
                        }
                        c_addon.close();

                        // Payments link to the header through ivp_ivh_id. The key name differs
                        // from the one the items and addons use, but the value is the same ivh_id.
                        Cursor c_pay  = tranDB.rawQuery(" SELECT *     " +
                                "FROM t_invoice_payment where ivp_ivh_id  = '"+ c.getString(c.getColumnIndex("ivh_id")) + "'  " +
                                "order by ivp_id;   "
                                ,
                                null);
                        if  ((c_pay != null)&&(c_pay.getCount()>0)) {
                            c_pay.moveToFirst();
                            if (c_pay != null) {
                                do {

                                    // The payment copy lists ten columns and, unlike the other
                                    // tables in this method, carries no created_date or
                                    // modified_date.
                                    archiveDB.execSQL("insert OR replace into  t_invoice_payment " +
                                            " (   ivp_id ,   ivp_doc_no ,   ivp_ivh_id ,   ivp_sync ," +
                                            "   ivp_payment_code ,   ivp_payment_name ,   ivp_reference_no ," +
                                            "   ivp_approval_no ,   ivp_amount ,   ivp_change" +
                                            "    ) values " +
                                            " (  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
                                            new Object[]{
                                                    c_pay.getString(c_pay.getColumnIndex("ivp_id")),
                                                    c_pay.getString(c_pay.getColumnIndex("ivp_doc_no")),
                                                    c_pay.getString(c_pay.getColumnIndex("ivp_ivh_id")),
                                                    c_pay.getString(c_pay.getColumnIndex("ivp_sync")),
                                                    c_pay.getString(c_pay.getColumnIndex("ivp_payment_code")),
                                                    c_pay.getString(c_pay.getColumnIndex("ivp_payment_name")),
                                                    c_pay.getString(c_pay.getColumnIndex("ivp_reference_no")),
                                                    c_pay.getString(c_pay.getColumnIndex("ivp_approval_no")),
                                                    c_pay.getString(c_pay.getColumnIndex("ivp_amount")),
                                                    c_pay.getString(c_pay.getColumnIndex("ivp_change"))});

                                    // Each payment row is deleted by ivp_id right after its copy,
                                    // still inside the transaction.
                                    tranDB.execSQL("delete from " +  "   t_invoice_payment  where ivp_id ='" +  String.valueOf(c_pay.getString(c_pay.getColumnIndex("ivp_id"))) + "'  ;") ;


                                } while (c_pay.moveToNext());
                            }
                        }
                        // Closing here releases the last child cursor for this invoice before the
                        // header cursor moves on to the next row.
                        c_pay.close();

                    } while (c.moveToNext());
                }
            }
            c.close();
            // Each collected id removes one invoice header from tranDB. Ten archived invoices mean
            // ten single-row deletes, all still inside the open transaction.
            for (String header_id : done_header_ids) {
                tranDB.execSQL("delete from " +  "   t_invoice_header  where ivh_id ='" +  header_id + "'  ;") ;
            }
            // Cleared so that the return section collects only rth_id values; otherwise the return
            // delete loop would also run against the invoice ids.
            done_header_ids.clear();


            // Selects return headers by rth_date with the same inclusive text bounds and null
            // handling as the invoice query. A return is chosen by its own date even when the
            // invoice named in rth_invoice_doc_no lies outside the range.
            Cursor c_return = tranDB.rawQuery(" SELECT *     " +
                    "FROM t_return_header where rth_date >= ?  and rth_date <= ?  " +
                    "order by rth_id;   "
                    ,
                    new String[]{String.valueOf(start_date), String.valueOf(end_date)});
            // An empty result skips the return section, leaving done_header_ids empty so the
            // return delete loop does nothing.
            if ((c_return != null)&&(c_return.getCount()>0)) {
                c_return.moveToFirst();
                if (c_return != null) {
                    do {

                        // Copies the return header by position. rth_invoice_doc_no is carried
                        // across as a plain value, and nothing here checks whether that invoice
                        // has been archived.
                        archiveDB.execSQL("insert OR replace into  t_return_header " +
                                " (   rth_id ,   rth_doc_no ,   rth_invoice_doc_no ,   rth_date ,   rth_customer_code ," +
                                "   rth_customer_name ,   rth_customer_address_billing ,   rth_customer_address_delivery ," +
                                "   rth_customer_gst_no ,   rth_customer_discount ," +
                                "   rth_discount_total,    rth_total_before_gst,    rth_gst_amount,    rth_total_amount ," +
                                "   rth_rounding_amount," +
                                "   rth_total_amount_rounded,    rth_payment_amount,    rth_change_amount,    rth_latitude,    rth_longitude," +
                                "   rth_sync,    rth_status,   rth_operation_mode,    rth_closing_batch,    created_date," +
                                "   modified_date    ) values " +
                                " (  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
                                new Object[]{
                                        c_return.getString(c_return.getColumnIndex("rth_id")),
                                        c_return.getString(c_return.getColumnIndex("rth_doc_no")),
                                        c_return.getString(c_return.getColumnIndex("rth_invoice_doc_no")),
                                        c_return.getString(c_return.getColumnIndex("rth_date")),
                                        c_return.getString(c_return.getColumnIndex("rth_customer_code")),
                                        c_return.getString(c_return.getColumnIndex("rth_customer_name")),
                                        c_return.getString(c_return.getColumnIndex("rth_customer_address_billing")),
                                        c_return.getString(c_return.getColumnIndex("rth_customer_address_delivery")),
                                        c_return.getString(c_return.getColumnIndex("rth_customer_gst_no")),
                                        c_return.getString(c_return.getColumnIndex("rth_customer_discount")),
                                        c_return.getString(c_return.getColumnIndex("rth_discount_total")),
                                        c_return.getString(c_return.getColumnIndex("rth_total_before_gst")),
                                        c_return.getString(c_return.getColumnIndex("rth_gst_amount")),
                                        c_return.getString(c_return.getColumnIndex("rth_total_amount")),
                                        c_return.getString(c_return.getColumnIndex("rth_rounding_amount")),
                                        c_return.getString(c_return.getColumnIndex("rth_total_amount_rounded")),
                                        c_return.getString(c_return.getColumnIndex("rth_payment_amount")),
                                        c_return.getString(c_return.getColumnIndex("rth_change_amount")),
                                        c_return.getString(c_return.getColumnIndex("rth_latitude")),
                                        c_return.getString(c_return.getColumnIndex("rth_longitude")),
                                        c_return.getString(c_return.getColumnIndex("rth_sync")),
                                        c_return.getString(c_return.getColumnIndex("rth_status")),
                                        c_return.getString(c_return.getColumnIndex("rth_operation_mode")),
                                        c_return.getString(c_return.getColumnIndex("rth_closing_batch")),
                                        c_return.getString(c_return.getColumnIndex("created_date")),
                                        c_return.getString(c_return.getColumnIndex("modified_date"))});

                        // Queued for deletion once the return cursor is closed, like the invoice
                        // ids before it.
                        done_header_ids.add(c_return.getString(c_return.getColumnIndex("rth_id")));


                        // Return items are matched on rti_doc_no against the header's rth_doc_no,
                        // not on rti_header_id. Any item row carrying that document number is
                        // moved, whatever its rti_header_id holds. If two return headers in the
                        // range share a document number, the first header's pass moves all the
                        // matching items and the second finds none.
                        Cursor c_item_return  = tranDB.rawQuery(" SELECT *     " +
                                "FROM t_return_item where rti_doc_no  = '"+ c_return.getString(c_return.getColumnIndex("rth_doc_no")) + "'  " +
                                "order by rti_id;   "
                                ,
                                null);
                        if  ((c_item_return != null)&&(c_item_return.getCount()>0)) {
                            c_item_return.moveToFirst();
                            if (c_item_return != null) {
                                do {
                                    // Positional copy of a return item. The list has one
                                    // salesperson column where the invoice item has three, so
                                    // columns cannot be shared between the two statements.
                                    archiveDB.execSQL("insert OR replace into t_return_item " +
                                            " (   rti_id ,   rti_header_id ,   rti_doc_no ,   rti_product_id ," +
                                            "   rti_product_code,    rti_product_barcode,    rti_product_name,    rti_serial_no," +
                                            "   rti_remark,    rti_attribute,    rti_size,    rti_color,    rti_pattern," +
                                            "   rti_price ,    rti_cost,    rti_quantity,    rti_uom,    rti_discount_percentage,    " +
                                            "   rti_discount_value,    rti_discount_total,    rti_total_addon,    rti_total_before_gst," +
                                            "   rti_gst_mode,    rti_gst_code,    rti_gst_percentage,    rti_gst_amount,    rti_total_amount," +
                                            "   rti_salesperson,    rti_sync,    rti_status,    created_date,    modified_date    ) values " +
                                            " (  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
                                            new Object[]{
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_id")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_header_id")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_doc_no")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_product_id")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_product_code")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_product_barcode")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_product_name")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_serial_no")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_remark")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_attribute")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_size")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_color")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_pattern")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_price")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_cost")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_quantity")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_uom")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_discount_percentage")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_discount_value")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_discount_total")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_total_addon")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_total_before_gst")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_gst_mode")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_gst_code")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_gst_percentage")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_gst_amount")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_total_amount")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_salesperson")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_sync")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("rti_status")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("created_date")),
                                                    c_item_return.getString(c_item_return.getColumnIndex("modified_date"))});

                                    // The return item is deleted by rti_id right after it is
                                    // copied, inside the transaction.
                                    tranDB.execSQL("delete from " +  "   t_return_item  where rti_id ='" +  String.valueOf(c_item_return.getString(c_item_return.getColumnIndex("rti_id"))) + "'  ;") ;


                                } while (c_item_return.moveToNext());
                            }
                        }
                        // Closed before the addon query, so only one return child cursor is open
                        // at a time.
                        c_item_return.close();

                        // Return addons are also matched by document number, rtd_doc_no against
                        // rth_doc_no, so the same shared-number case as the items applies.
                        Cursor c_addon_return  = tranDB.rawQuery(" SELECT *     " +
                                "FROM t_return_item_addon where rtd_doc_no  = '"+ c_return.getString(c_return.getColumnIndex("rth_doc_no")) + "'  " +
                                "order by rtd_id;   "
                                ,
                                null);
                        if  ((c_addon_return != null)&&(c_addon_return.getCount()>0)) {
                            c_addon_return.moveToFirst();
                            if (c_addon_return != null) {
                                do {

                                    // Copies the addon by position; rtd_rti_id and rtd_header_id
                                    // are carried over as stored, without being rechecked against
                                    // the moved items or header.
                                    archiveDB.execSQL("insert OR replace into   t_return_item_addon " +
                                            " (   rtd_id ,   rtd_header_id ,   rtd_doc_no ,   rtd_rti_id ," +
                                            "   rtd_addon_id ," +
                                            "   rtd_addon_code ,   rtd_addon_name,    rtd_price,    rtd_cost,    rtd_quantity ," +
                                            "    rtd_uom,    rtd_total_amount,    rtd_sync,    created_date," +
                                            "    modified_date" +
                                            "    ) values " +
                                            " (  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
                                            new Object[]{
                                                    c_addon_return.getString(c_addon_return.getColumnIndex("rtd_id")),
                                                    c_addon_return.getString(c_addon_return.getColumnIndex("rtd_header_id")),
                                                    c_addon_return.getString(c_addon_return.getColumnIndex("rtd_doc_no")),
                                                    c_addon_return.getString(c_addon_return.getColumnIndex("rtd_rti_id")),
                                                    c_addon_return.getString(c_addon_return.getColumnIndex("rtd_addon_id")),
                                                    c_addon_return.getString(c_addon_return.getColumnIndex("rtd_addon_code")),
                                                    c_addon_return.getString(c_addon_return.getColumnIndex("rtd_addon_name")),
                                                    c_addon_return.getString(c_addon_return.getColumnIndex("rtd_price")),
                                                    c_addon_return.getString(c_addon_return.getColumnIndex("rtd_cost")),
                                                    c_addon_return.getString(c_addon_return.getColumnIndex("rtd_quantity")),
                                                    c_addon_return.getString(c_addon_return.getColumnIndex("rtd_uom")),
                                                    c_addon_return.getString(c_addon_return.getColumnIndex("rtd_total_amount")),
                                                    c_addon_return.getString(c_addon_return.getColumnIndex("rtd_sync")),
                                                    c_addon_return.getString(c_addon_return.getColumnIndex("created_date")),
                                                    c_addon_return.getString(c_addon_return.getColumnIndex("modified_date"))});

                                    // Each return addon is deleted by rtd_id once its copy is in
                                    // place.
                                    tranDB.execSQL("delete from " +  "   t_return_item_addon  where rtd_id ='" +  String.valueOf(c_addon_return.getString(c_addon_return.getColumnIndex("rtd_id"))) + "'  ;") ;


                                } while (c_addon_return.moveToNext());
                            }
                        }
                        // Releases the addon cursor before the return cursor advances to the next
                        // header.
                        c_addon_return.close();

                    } while (c_return.moveToNext());
                }
            }
            // All the return headers have been read; releasing the cursor here lets the delete
            // loop below run without the cursor still open on t_return_header.
            c_return.close();
            // Removes each archived return header by rth_id, one statement per id, inside the same
            // transaction.
            for (String header_id : done_header_ids) {
                tranDB.execSQL("delete from " +  "   t_return_header  where rth_id ='" +  header_id + "'  ;") ;
            }
            // Emptied so the collection section starts with no leftover return ids.
            done_header_ids.clear();

            // Selects collection headers by coh_date with the same inclusive bounds, ordered by
            // coh_id.
            Cursor c_collection = tranDB.rawQuery(" SELECT *     " +
                    "FROM t_collection_header where coh_date >= ?  and coh_date <= ?  " +
                    "order by coh_id;   "
                    ,
                    new String[]{String.valueOf(start_date), String.valueOf(end_date)});
            // No collections in the range means only the empty collection delete loop runs before
            // the commit.
            if ((c_collection != null)&&(c_collection.getCount()>0)) {
                c_collection.moveToFirst();
                if (c_collection != null) {
                    do {

                        // Copies the collection header by position. coh_payment_mode and
                        // coh_payment_text are plain header columns, so for collections the header
                        // and its items are the whole record moved.
                        archiveDB.execSQL("insert OR replace into  t_collection_header " +
                                " (   coh_id ,   coh_doc_no ,   coh_date ,   coh_customer_code ,   coh_customer_name ," +
                                "   coh_customer_address_billing ,   coh_customer_address_delivery ,   coh_customer_gst_no ," +
                                "   coh_description ,   coh_total_amount ," +
                                "   coh_rounding_amount ,   coh_total_amount_rounded ,   coh_payment_mode ," +
                                "   coh_payment_text ," +
                                "   coh_status ,   coh_latitude ,   coh_longitude ,   coh_sync ," +
                                "   coh_closing_batch ," +
                                "   created_date,    modified_date    ) values " +
                                " (  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
                                new Object[]{
                                        c_collection.getString(c_collection.getColumnIndex("coh_id")),
                                        c_collection.getString(c_collection.getColumnIndex("coh_doc_no")),
                                        c_collection.getString(c_collection.getColumnIndex("coh_date")),
                                        c_collection.getString(c_collection.getColumnIndex("coh_customer_code")),
                                        c_collection.getString(c_collection.getColumnIndex("coh_customer_name")),
                                        c_collection.getString(c_collection.getColumnIndex("coh_customer_address_billing")),
                                        c_collection.getString(c_collection.getColumnIndex("coh_customer_address_delivery")),
                                        c_collection.getString(c_collection.getColumnIndex("coh_customer_gst_no")),
                                        c_collection.getString(c_collection.getColumnIndex("coh_description")),
                                        c_collection.getString(c_collection.getColumnIndex("coh_total_amount")),
                                        c_collection.getString(c_collection.getColumnIndex("coh_rounding_amount")),
                                        c_collection.getString(c_collection.getColumnIndex("coh_total_amount_rounded")),
                                        c_collection.getString(c_collection.getColumnIndex("coh_payment_mode")),
                                        c_collection.getString(c_collection.getColumnIndex("coh_payment_text")),
                                        c_collection.getString(c_collection.getColumnIndex("coh_status")),
                                        c_collection.getString(c_collection.getColumnIndex("coh_latitude")),
                                        c_collection.getString(c_collection.getColumnIndex("coh_longitude")),
                                        c_collection.getString(c_collection.getColumnIndex("coh_sync")),
                                        c_collection.getString(c_collection.getColumnIndex("coh_closing_batch")),
                                        c_collection.getString(c_collection.getColumnIndex("created_date")),
                                        c_collection.getString(c_collection.getColumnIndex("modified_date"))});

                        // Queued so the collection header is deleted after its cursor closes.
                        done_header_ids.add(c_collection.getString(c_collection.getColumnIndex("coh_id")));


                        // Collection items are matched on coi_doc_no against coh_doc_no, not on
                        // coi_header_id, in the same way as the return children.
                        Cursor c_item_collection = tranDB.rawQuery(" SELECT *     " +
                                "FROM t_collection_item where coi_doc_no  = '" + c_collection.getString(c_collection.getColumnIndex("coh_doc_no")) + "'  " +
                                "order by coi_id;   "
                                ,
                                null);
                        if ((c_item_collection != null) && (c_item_collection.getCount() > 0)) {
                            c_item_collection.moveToFirst();
                            if (c_item_collection != null) {
                                do {
                                    // coi_pay_doc_id, coi_pay_doc_no and coi_pay_doc_amount are
                                    // copied verbatim; nothing checks whether the document they
                                    // refer to was archived in this run or earlier.
                                    archiveDB.execSQL("insert OR replace into  t_collection_item " +
                                            " (   coi_id ,   coi_header_id ,   coi_doc_no ,   coi_pay_doc_id ," +
                                            "   coi_pay_doc_no ,   coi_pay_doc_amount ,   coi_status ,   coi_sync ,   created_date," +
                                            "    modified_date    ) values " +
                                            " (  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
                                            new Object[]{
                                                    c_item_collection.getString(c_item_collection.getColumnIndex("coi_id")),
                                                    c_item_collection.getString(c_item_collection.getColumnIndex("coi_header_id")),
                                                    c_item_collection.getString(c_item_collection.getColumnIndex("coi_doc_no")),
                                                    c_item_collection.getString(c_item_collection.getColumnIndex("coi_pay_doc_id")),
                                                    c_item_collection.getString(c_item_collection.getColumnIndex("coi_pay_doc_no")),
                                                    c_item_collection.getString(c_item_collection.getColumnIndex("coi_pay_doc_amount")),
                                                    c_item_collection.getString(c_item_collection.getColumnIndex("coi_status")),
                                                    c_item_collection.getString(c_item_collection.getColumnIndex("coi_sync")),
                                                    c_item_collection.getString(c_item_collection.getColumnIndex("created_date")),
                                                    c_item_collection.getString(c_item_collection.getColumnIndex("modified_date"))});

                                    // The collection item is deleted by coi_id right after its
                                    // archive copy.
                                    tranDB.execSQL("delete from " +  "   t_collection_item  where coi_id ='" +  String.valueOf(c_item_collection.getString(c_item_collection.getColumnIndex("coi_id"))) + "'  ;") ;

                                } while (c_item_collection.moveToNext());
                            }
                        }
                        // Closes the only child cursor a collection header uses before the next
                        // header is read.
                        c_item_collection.close();


                    } while (c_collection.moveToNext());

                }


            }
            // Released before the final delete loop, as in the two sections above.
            c_collection.close();
            // Deletes the collection headers by coh_id. The list is local to this method, so it
            // needs no clearing after this last section.
            for (String header_id : done_header_ids) {
                tranDB.execSQL("delete from " +  "   t_collection_header  where coh_id ='" + header_id + "'  ;") ;
            }

            // Reached only when all three sections ran without throwing, and marking both
            // transactions successful makes the endTransaction calls commit. An exception anywhere
            // earlier skips these two lines, so both databases roll back and tranDB keeps every
            // row.
            archiveDB.setTransactionSuccessful();
            tranDB.setTransactionSuccessful();
        } finally {
            // archiveDB is ended first, so the copies are committed before the deletions in
            // tranDB. Being in finally, each endTransaction runs even when the try block throws.
            archiveDB.endTransaction();
            // Ending tranDB applies every delete from the three sections at once, or none of them
            // if the transaction was not marked successful.
            tranDB.endTransaction();
        }

        // Set only when the finally block completes normally; if an exception leaves archiveData,
        // this line is skipped and get_status keeps returning false. A range with no matching rows
        // still reaches this point and reports true.
        processing_status = true;

    }

    /**
     * Reports the last run's outcome: false before any call, while a run is in progress and after
     * a run that threw; true after a run that finished.
     */
    public boolean get_status() {
        return processing_status;
    }
}
