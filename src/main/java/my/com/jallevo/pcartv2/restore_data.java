/*
 * Moves archived sales records whose header date falls in a given range out of the archive
 * database and back into the transaction database. The constructor opens the connections, and
 * restoreData then works through three sections in a fixed order: invoices, then returns, then
 * collections. In each section, each header is copied along with its child rows. Each child row is
 * deleted from the archive right after its own copy, while headers are deleted only after their
 * section's header cursor is closed. get_status reads the flag that restoreData sets last, so it
 * tells whether the latest run reached the end.
 */
package my.com.jallevo.pcartv2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance keeps its connections open for its whole life and can run restoreData more than
 * once. Its methods share only those connections and processing_status, so get_status has to be
 * called after restoreData returns to see that run's outcome.
 */
public class restore_data {

    /**
     * Read only by the constructor, which opens every database through it by name.
     */
    Context this_context;
    SQLiteDatabase posDB;
    /**
     * restoreData only writes to this connection; it never reads from or deletes in it, so rows
     * already there under other keys are left as they are.
     */
    SQLiteDatabase tranDB;
    /**
     * Source of every query in restoreData and target of every delete, so each row that is
     * restored leaves this database.
     */
    SQLiteDatabase archiveDB;

    /**
     * Starts false, and only the last statement of restoreData sets it true. Because no exception
     * is caught, a query, insert or delete that throws leaves the method with the flag still
     * false.
     */
    boolean processing_status = false;

    /**
     * openOrCreateDatabase creates an empty file when none exists under a name, so construction
     * succeeds even if there is no archive yet. In that case, the first query in restoreData
     * throws an SQLiteException for a table that does not exist.
     */
    public restore_data(Context context){

        // The names below are resolved in this Context's database directory, so a different name
        // opens or creates a different, possibly empty, file.
        this_context = context;

        /* open/create database */
        posDB = this_context.openOrCreateDatabase("pcart_db", SQLiteDatabase.OPEN_READWRITE, null);
        // Opening an existing transaction database reuses it, so restored rows are merged into
        // whatever it already holds instead of replacing the file.
        tranDB = this_context.openOrCreateDatabase("pcart_transaction_db", SQLiteDatabase.OPEN_READWRITE,null);
        // If this file was just created it has no tables, so restoreData's first query throws
        // before any row moves and processing_status stays false.
        archiveDB = this_context.openOrCreateDatabase("pcart_archive_db", SQLiteDatabase.OPEN_READWRITE, null);

    }

    /**
     * Restores every header whose date lies between start_date and end_date, both bounds
     * inclusive, and then that header's children. The dates are compared as quoted literals
     * against the stored column, so they must use the same format the archive stores; for text
     * values the comparison is character by character. A null date becomes the text null, not an
     * open bound. If start_date sorts after end_date, nothing moves and the status still ends
     * true. No transaction wraps the work, and the two databases are separate files, so each
     * statement commits on its own. If a statement throws, every record handled before it stays
     * moved and the rest stay archived, except that the headers of the section that threw are
     * copied but still archived, and a later run with the same range picks up what is left.
     */
    public void restoreData(String start_date, String end_date) {

        // Reset before any work so that a successful earlier run on this instance cannot be
        // reported for this run if this run throws.
        processing_status = false;

        //Retrieve header data
        Cursor c = archiveDB.rawQuery("SELECT *     FROM t_invoice_header " +
                "where ivh_date >= '"+sql_escape(start_date)+"'  " +
                "and ivh_date <= '"+sql_escape(end_date)+"'  " +
                "order by ivh_id;   " , null);
        // Holds the ivh_id of each invoice whose header and children were all copied, so those
        // archive headers can be deleted once c is closed. The same list is reused by the return
        // and collection sections after it is cleared.
        List<String> done_header_ids = new ArrayList<String>();
        // getCount makes the cursor run the query. Zero rows skip the loop, which matters because
        // the do-while below reads a row before it first tests whether another one exists.
        if (c != null && c.getCount() > 0) {
            // Puts the cursor on the first header so the do-while body can read it before
            // moveToNext is first called; the count check above guarantees such a row exists.
            c.moveToFirst();
            if (c != null) {
                // One pass per header in ascending ivh_id order: copy the header, then its items,
                // add-ons and payments, then record its id. With ids 7 and 9 in range, header 7
                // and all of its children are moved before anything of header 9 is read.
                do {

                    // Every value is bound as text, numbers included, and a null archive value
                    // stays NULL. OR REPLACE overwrites a row that already exists in tranDB under
                    // the same unique key, so a run repeated after a partial one does not fail on
                    // duplicates.
                    // getColumnIndex returns -1 for a column the archive table lacks, and
                    // getString(-1) throws, so each column named here must exist in both tables.
                    tranDB.execSQL("insert OR replace into t_invoice_header (" +
                            "   ivh_id ," +
                            "   ivh_doc_no ," +
                            "   ivh_doc_title ," +
                            "   ivh_doc_type ," +
                            "   ivh_date ," +
                            "   ivh_customer_code ," +
                            "   ivh_customer_name ," +
                            "   ivh_customer_address_billing ," +
                            "   ivh_customer_address_delivery ," +
                            "   ivh_customer_gst_no ," +
                            "   ivh_customer_discount ," +
                            "   ivh_discount_total," +
                            "   ivh_total_before_gst," +
                            "   ivh_gst_amount," +
                            "   ivh_total_amount ," +
                            "   ivh_rounding_amount,"+
                            "   ivh_total_amount_rounded,"+
                            "   ivh_payment_amount,"+
                            "   ivh_change_amount,"+
                            "   ivh_latitude," +
                            "   ivh_longitude," +
                            "   ivh_sync," +
                            "   ivh_status," +
                            "   ivh_operation_mode," +
                            "   ivh_closing_batch," +
                            "   ivh_partial_paid," +
                            "   ivh_amount_paid," +
                            "   created_date," +
                            "   modified_date" +
                            "   ) values (" +
                            "  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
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

                    // The archived header is deleted only after the whole invoice section, so a
                    // header whose copy or children throw stays archived.

                    Cursor c_item;
                    /* retrieve item line */
                    c_item = archiveDB.rawQuery("SELECT *     FROM t_invoice_item where ivi_header_id  = '" + sql_escape(c.getString(c.getColumnIndex("ivh_id"))) + "'  order by ivi_id;   ", null);
                    // Items are matched on ivi_header_id against the header's ivh_id, so an
                    // archived item whose header is outside the range stays archived. The id is
                    // compared as a quoted literal; if ivi_header_id has numeric affinity, SQLite
                    // converts '7' to 7 before comparing, so integer ids still match.
                    if (c_item != null && c_item.getCount() > 0) {
                        // Reached only when at least one item exists, so this positions on a real
                        // row before the first read.
                        c_item.moveToFirst();
                        if (c_item != null) {
                            // Each item is copied and then deleted before the next one is read. If
                            // the insert throws, the delete for that item never runs and the item
                            // stays archived.
                            do {
                                // OR REPLACE deletes a clashing row and inserts a new one, so any
                                // tranDB column not named in this list takes its default instead
                                // of keeping the old row's value. Values are fetched by column
                                // name, so the archive's column order does not matter. Position i
                                // of the column list, the placeholders and the argument array must
                                // line up, and a new column has to be added in the same place in
                                // all three.
                                tranDB.execSQL("insert OR replace into t_invoice_item (" +
                                        "   ivi_id ," +
                                        "   ivi_header_id ," +
                                        "   ivi_doc_no ," +
                                        "   ivi_product_id ," +
                                        "   ivi_product_code," +
                                        "   ivi_product_barcode," +
                                        "   ivi_product_name," +
                                        "   ivi_serial_no," +
                                        "   ivi_remark," +
                                        "   ivi_attribute ," +
                                        "   ivi_size," +
                                        "   ivi_color," +
                                        "   ivi_pattern," +
                                        "   ivi_price ," +
                                        "   ivi_cost," +
                                        "   ivi_quantity," +
                                        "   ivi_uom," +
                                        "   ivi_discount_percentage," +
                                        "   ivi_discount_value," +
                                        "   ivi_discount_total," +
                                        "   ivi_total_addon," +
                                        "   ivi_total_before_gst," +
                                        "   ivi_gst_mode," +
                                        "   ivi_gst_code," +
                                        "   ivi_gst_percentage," +
                                        "   ivi_gst_amount," +
                                        "   ivi_total_amount," +
                                        "   ivi_salesperson,"+
                                        "   ivi_salesperson2,"+
                                        "   ivi_salesperson3,"+
                                        "   ivi_sync,"+
                                        "   ivi_status," +
                                        "   created_date," +
                                        "   modified_date" +
                                        "   ) values (" +
                                        "  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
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

                                // Deletes by ivi_id, the key that was just copied. A null id
                                // becomes the text null, which an id stored as NULL does not
                                // equal, so such an item is copied but left in the archive.
                                archiveDB.execSQL("delete from    t_invoice_item " +
                                        " where ivi_id ='" + sql_escape(String.valueOf(c_item.getString(c_item.getColumnIndex("ivi_id")))) + "'  ;");

                            } while (c_item.moveToNext());
                        }
                    }
                    // Closed before the add-on query, so at most the header cursor and one child
                    // cursor are open at any moment.
                    c_item.close();

                    // Add-ons are found from the header id directly, not through the item rows
                    // just moved.
                    Cursor c_addon;
                    /* retrieve item addon */
                    c_addon = archiveDB.rawQuery("SELECT *     FROM t_invoice_item_addon where ivd_header_id  = '" + sql_escape(c.getString(c.getColumnIndex("ivh_id"))) + "'  order by ivd_id;   ", null);
                    // Selected by ivd_header_id, so an add-on moves with its header even if its
                    // item was not in the archive. ivd_ivi_id is copied as stored and is not
                    // checked against the restored items.
                    if (c_addon != null && c_addon.getCount() > 0) {
                        // Safe to read after this because the count check guarantees at least one
                        // add-on row.
                        c_addon.moveToFirst();
                        if (c_addon != null) {
                            // Same order as for items: copy one add-on, delete it, then advance.
                            do {
                                // Fifteen columns, including both date columns, are copied. The
                                // column names, placeholders and argument array must keep the same
                                // order.
                                tranDB.execSQL("insert OR replace into t_invoice_item_addon (" +
                                        "   ivd_id ," +
                                        "   ivd_header_id ," +
                                        "   ivd_doc_no ," +
                                        "   ivd_ivi_id ," +
                                        "   ivd_addon_id ," +
                                        "   ivd_addon_code ," +
                                        "   ivd_addon_name," +
                                        "   ivd_price," +
                                        "   ivd_cost," +
                                        "   ivd_quantity ," +
                                        "   ivd_uom," +
                                        "   ivd_total_amount," +
                                        "   ivd_sync," +
                                        "   created_date," +
                                        "   modified_date" +
                                        "   ) values (" +
                                        "  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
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

                                // Removes only the add-on just copied, matched by ivd_id as a
                                // quoted literal; a null ivd_id matches no NULL key, so that row
                                // would stay archived.
                                archiveDB.execSQL("delete from    t_invoice_item_addon " +
                                        " where ivd_id ='" + sql_escape(String.valueOf(c_addon.getString(c_addon.getColumnIndex("ivd_id")))) + "'  ;");

                            } while (c_addon.moveToNext());
                        }
                    }
                    // Closed before the payment query so that this cursor does not stay open
                    // across later statements.
                    c_addon.close();

                    // Payments are the last child table for invoices; returns and collections have
                    // no payment step.
                    Cursor c_pay;
                    /* retrieve payment */
                    c_pay = archiveDB.rawQuery("SELECT *     FROM t_invoice_payment where ivp_ivh_id  = '" + sql_escape(c.getString(c.getColumnIndex("ivh_id"))) + "'  order by ivp_id;   ", null);
                    // Payments link to the header through ivp_ivh_id. A header with no payment
                    // rows skips this loop and is still recorded as done below.
                    if (c_pay != null && c_pay.getCount() > 0) {
                        // Positions on the first payment; the count check above guarantees that at
                        // least one exists.
                        c_pay.moveToFirst();
                        if (c_pay != null) {
                            // Each payment is copied and deleted before the next one is read, so a
                            // failure leaves only the unprocessed payments archived.
                            do {
                                // Only these ten columns are copied, with no created_date or
                                // modified_date, so any other column of the tranDB payment table
                                // takes its default on insert or replace.
                                tranDB.execSQL("insert OR replace into  t_invoice_payment ( " +
                                        "   ivp_id ," +
                                        "   ivp_doc_no ," +
                                        "   ivp_ivh_id ," +
                                        "   ivp_sync ," +
                                        "   ivp_payment_code ," +
                                        "   ivp_payment_name ," +
                                        "   ivp_reference_no ," +
                                        "   ivp_approval_no ," +
                                        "   ivp_amount ," +
                                        "   ivp_change " +
                                        "   ) values (" +
                                        "  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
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

                                // Deletes the payment just copied by ivp_id; as with the other
                                // children, the quoted id still matches an id column with numeric
                                // affinity.
                                archiveDB.execSQL("delete from    t_invoice_payment " +
                                        " where ivp_id ='" + sql_escape(String.valueOf(c_pay.getString(c_pay.getColumnIndex("ivp_id")))) + "'  ;");

                            } while (c_pay.moveToNext());
                        }
                    }
                    // Closing here, before the id is recorded, means no child cursor stays open
                    // into the next header's pass.
                    c_pay.close();

                    // Recorded only after the header and all its children were copied.
                    done_header_ids.add(c.getString(c.getColumnIndex("ivh_id")));

                }
                while (c.moveToNext());
            }
        }
        // Reached only when every header in range, and all of its children, were handled without
        // an exception.
        c.close();

        // Archived headers are deleted only after c is closed, so the deletes do not shift the
        // rows c reads.
        for (String header_id : done_header_ids) {
            // Each delete runs as a separate statement. With ids 7 and 9 in the list, two DELETEs
            // run, in the order the headers were read.
            archiveDB.execSQL("delete from    t_invoice_header " +
                    " where ivh_id ='" + sql_escape(header_id) + "'  ;");
        }
        // Cleared so that invoice ids are not deleted from t_return_header at the end of the next
        // section, since an invoice and a return may share an id value.
        done_header_ids.clear();

        //Retrieve header data
        Cursor c_return = archiveDB.rawQuery("SELECT *     FROM t_return_header " +
                "where rth_date >= '"+sql_escape(start_date)+"'  " +
                "and rth_date <= '"+sql_escape(end_date)+"'  " +
                "order by rth_id;   " , null);
        // Same empty-result check as for invoices; the range here is tested on rth_date, using the
        // same literal comparison.
        if (c_return != null && c_return.getCount() > 0) {
            // Puts the cursor on the first return header so the do-while body can read it.
            c_return.moveToFirst();
            if (c_return != null) {
                // One pass per return header in ascending rth_id order: copy the header, move its
                // items, then its add-ons, then record its id.
                do {

                    // Twenty-six columns are copied. Compared with invoice headers,
                    // rth_invoice_doc_no is included, while document title, document type and the
                    // partial-payment columns are not.
                    tranDB.execSQL("insert OR replace into t_return_header (" +
                            "   rth_id ," +
                            "   rth_doc_no ," +
                            "   rth_invoice_doc_no ," +
                            "   rth_date ," +
                            "   rth_customer_code ," +
                            "   rth_customer_name ," +
                            "   rth_customer_address_billing ," +
                            "   rth_customer_address_delivery ," +
                            "   rth_customer_gst_no ," +
                            "   rth_customer_discount ," +
                            "   rth_discount_total," +
                            "   rth_total_before_gst," +
                            "   rth_gst_amount," +
                            "   rth_total_amount ," +
                            "   rth_rounding_amount,"+
                            "   rth_total_amount_rounded,"+
                            "   rth_payment_amount,"+
                            "   rth_change_amount,"+
                            "   rth_latitude," +
                            "   rth_longitude," +
                            "   rth_sync," +
                            "   rth_status," +
                            "rth_operation_mode," +
                            "   rth_closing_batch," +
                            "   created_date," +
                            "   modified_date" +
                            "   ) values (" +
                            "  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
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

                    // The archived header is deleted after the section, as for invoices.


                    Cursor c_item_return;
                    /* retrieve item line */
                    c_item_return = archiveDB.rawQuery("SELECT *     FROM t_return_item where rti_doc_no  = '" + sql_escape(c_return.getString(c_return.getColumnIndex("rth_doc_no"))) + "'  order by rti_id;   ", null);
                    // Return items are matched on rti_doc_no against the header's rth_doc_no, not
                    // by header id. Every archived item carrying that document number therefore
                    // moves with the first in-range header that has it, whatever its
                    // rti_header_id. For example, if headers 3 and 4 share a document number,
                    // header 4's query finds nothing left. A null rth_doc_no becomes the text null
                    // and matches no NULL rti_doc_no.
                    if (c_item_return != null && c_item_return.getCount() > 0) {
                        // Reached only when at least one matching item exists.
                        c_item_return.moveToFirst();
                        if (c_item_return != null) {
                            // Copy then delete for each row, as in the invoice item loop.
                            do {
                                // Thirty-two columns are copied. Unlike invoice items, this list
                                // has a single salesperson column, so any other tranDB column
                                // takes its default.
                                tranDB.execSQL("insert OR replace into t_return_item ("   +
                                        "   rti_id ,"  +
                                        "   rti_header_id ,"  +
                                        "   rti_doc_no ,"  +
                                        "   rti_product_id ,"  +
                                        "   rti_product_code,"  +
                                        "   rti_product_barcode,"  +
                                        "   rti_product_name,"  +
                                        "   rti_serial_no,"  +
                                        "   rti_remark,"  +
                                        "   rti_attribute,"  +
                                        "   rti_size,"  +
                                        "   rti_color,"  +
                                        "   rti_pattern,"  +
                                        "   rti_price ,"  +
                                        "   rti_cost,"  +
                                        "   rti_quantity,"  +
                                        "   rti_uom,"  +
                                        "   rti_discount_percentage,"  +
                                        "   rti_discount_value,"  +
                                        "   rti_discount_total,"  +
                                        "   rti_total_addon,"  +
                                        "   rti_total_before_gst,"   +
                                        "   rti_gst_mode,"   +
                                        "   rti_gst_code,"   +
                                        "   rti_gst_percentage,"   +
                                        "   rti_gst_amount,"   +
                                        "   rti_total_amount,"   +
                                        "   rti_salesperson,"   +
                                        "   rti_sync,"   +
                                        "   rti_status,"  +
                                        "   created_date,"  +
                                        "   modified_date"   +
                                        "   ) values ("   +
                                        "  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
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

                                // Deletes the return item just copied, matched by rti_id.
                                archiveDB.execSQL("delete from    t_return_item " +
                                        " where rti_id ='" + sql_escape(String.valueOf(c_item_return.getString(c_item_return.getColumnIndex("rti_id")))) + "'  ;");

                            } while (c_item_return.moveToNext());
                        }
                    }
                    // Closed before the add-on query so only one child cursor is open at a time.
                    c_item_return.close();

                    // Return add-ons are found by document number, like the return items above.
                    Cursor c_addon_return;
                    /* retrieve item addon */
                    c_addon_return = archiveDB.rawQuery("SELECT *     FROM t_return_item_addon where rtd_doc_no  = '" + sql_escape(c_return.getString(c_return.getColumnIndex("rth_doc_no"))) + "'  order by rtd_id;   ", null);
                    // Selected by rtd_doc_no against rth_doc_no, so the shared-document-number
                    // rule described for return items applies here too.
                    if (c_addon_return != null && c_addon_return.getCount() > 0) {
                        c_addon_return.moveToFirst();
                        if (c_addon_return != null) {
                            // One add-on is copied and deleted per pass, in ascending rtd_id
                            // order.
                            do {
                                // Fifteen columns in the same layout as invoice add-ons;
                                // rtd_rti_id and rtd_header_id are copied as stored.
                                tranDB.execSQL("insert OR replace into t_return_item_addon (" +
                                        "   rtd_id ," +
                                        "   rtd_header_id ," +
                                        "   rtd_doc_no ," +
                                        "   rtd_rti_id ," +
                                        "   rtd_addon_id ," +
                                        "   rtd_addon_code ," +
                                        "   rtd_addon_name," +
                                        "   rtd_price," +
                                        "   rtd_cost," +
                                        "   rtd_quantity ," +
                                        "   rtd_uom," +
                                        "   rtd_total_amount," +
                                        "   rtd_sync," +
                                        "   created_date," +
                                        "   modified_date" +
                                        "   ) values (" +
                                        "  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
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

                                // Deletes the add-on just copied, matched by rtd_id.
                                archiveDB.execSQL("delete from    t_return_item_addon " +
                                        " where rtd_id ='" + sql_escape(String.valueOf(c_addon_return.getString(c_addon_return.getColumnIndex("rtd_id")))) + "'  ;");

                            } while (c_addon_return.moveToNext());
                        }
                    }
                    // Returns have no payment table, so once this cursor is closed, the children
                    // of this header are done.
                    c_addon_return.close();
                    // Recorded only after both child loops finished for this return header.
                    done_header_ids.add(c_return.getString(c_return.getColumnIndex("rth_id")));

                }
                while (c_return.moveToNext());
            }
        }
        // Closed before the header deletes below, as in the invoice section.
        c_return.close();
        // Deletes each return header that was fully copied, in the order it was read.
        for (String header_id : done_header_ids) {
            archiveDB.execSQL("delete from    t_return_header " +
                    " where rth_id ='" + sql_escape(header_id) + "'  ;");
        }
        // Cleared so the collection section's delete loop sees only collection ids.
        done_header_ids.clear();

        //Retrieve header data
        Cursor c_collection = archiveDB.rawQuery("SELECT *     FROM t_collection_header " +
                "where coh_date >= '"+sql_escape(start_date)+"'  " +
                "and coh_date <= '"+sql_escape(end_date)+"'  " +
                "order by coh_id;   " , null);
        // Collections use coh_date for the range, with the same inclusive literal comparison as
        // the other sections.
        if (c_collection != null && c_collection.getCount() > 0) {
            // Positions on the first collection header; the check above guarantees one exists.
            c_collection.moveToFirst();
            if (c_collection != null) {
                // One pass per collection header in ascending coh_id order: copy the header, move
                // its items, record its id.
                do {

                    // Twenty-one columns are copied. This header carries payment mode and payment
                    // text itself, and there is no payment or add-on table for collections.
                    tranDB.execSQL("insert OR replace into t_collection_header ("   +
                            "   coh_id ,"   +
                            "   coh_doc_no ,"   +
                            "   coh_date ,"   +
                            "   coh_customer_code ,"   +
                            "   coh_customer_name ,"   +
                            "   coh_customer_address_billing ,"   +
                            "   coh_customer_address_delivery ,"   +
                            "   coh_customer_gst_no ,"   +
                            "   coh_description ,"   +
                            "   coh_total_amount ,"   +
                            "   coh_rounding_amount ,"   +
                            "   coh_total_amount_rounded ,"   +
                            "   coh_payment_mode ,"   +
                            "   coh_payment_text ,"   +
                            "   coh_status ,"   +
                            "   coh_latitude ,"   +
                            "   coh_longitude ,"   +
                            "   coh_sync ,"   +
                            "   coh_closing_batch ,"   +
                            "   created_date,"  +
                            "   modified_date"   +
                            "   ) values ("   +
                            "  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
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

                    // The archived header is deleted after the section, as for invoices.


                    Cursor c_item_collection;
                    /* retrieve item line */
                    c_item_collection = archiveDB.rawQuery("SELECT *     FROM t_collection_item where coi_doc_no  = '" + sql_escape(c_collection.getString(c_collection.getColumnIndex("coh_doc_no"))) + "'  order by coi_id;   ", null);
                    // Collection items are matched on coi_doc_no against coh_doc_no, so the
                    // document-number rule for return items applies here as well.
                    if (c_item_collection != null && c_item_collection.getCount() > 0) {
                        // Reached only when at least one item matches.
                        c_item_collection.moveToFirst();
                        if (c_item_collection != null) {
                            // Copy then delete, item by item.
                            do {
                                // Ten columns are copied. coi_pay_doc_id, coi_pay_doc_no and
                                // coi_pay_doc_amount are copied as stored and are not checked
                                // against any invoice restored above.
                                tranDB.execSQL("insert OR replace into t_collection_item ("  +
                                        "   coi_id ,"  +
                                        "   coi_header_id ,"  +
                                        "   coi_doc_no ,"  +
                                        "   coi_pay_doc_id ,"  +
                                        "   coi_pay_doc_no ,"  +
                                        "   coi_pay_doc_amount ,"  +
                                        "   coi_status ,"  +
                                        "   coi_sync ,"  +
                                        "   created_date,"  +
                                        "   modified_date"   +
                                        "   ) values ("   +
                                        "  ?, ?, ?, ?, ?, ?, ?, ?, ?, ?  );",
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

                                // Deletes the collection item just copied, matched by coi_id.
                                archiveDB.execSQL("delete from    t_collection_item " +
                                        " where coi_id ='" + sql_escape(String.valueOf(c_item_collection.getString(c_item_collection.getColumnIndex("coi_id")))) + "'  ;");

                            } while (c_item_collection.moveToNext());
                        }
                    }
                    // Collections have no other child table, so the header is complete once this
                    // cursor is closed.
                    c_item_collection.close();
                    // Recorded only after all of its items were copied and deleted.
                    done_header_ids.add(c_collection.getString(c_collection.getColumnIndex("coh_id")));

                }
                while (c_collection.moveToNext());
            }
        }
        // Closed before the header deletes so those deletes do not run while this cursor is open
        // on the same table.
        c_collection.close();
        // No clear follows this loop, because the list is local and is dropped when the method
        // returns.
        for (String header_id : done_header_ids) {
            // Deletes each fully copied collection header by coh_id.
            archiveDB.execSQL("delete from    t_collection_header " +
                    " where coh_id ='" + sql_escape(header_id) + "'  ;");
        }


        // Set only here, after the last delete, so true means all three sections ran to the end.
        // That includes a run in which no header matched the range.
        processing_status = true;

    }

    /**
     * Returns the flag left by the most recent restoreData call on this instance. An instance that
     * has never run reports false.
     */
    public boolean get_status(){
        return processing_status;
    }

    // Makes a value safe inside a single-quoted SQL literal; a null value becomes the text "null"
    private static String sql_escape(String value){
        // Doubling each single quote keeps the value inside the literal: it's becomes it''s, which
        // SQLite reads back as it's. Other characters pass through unchanged because SQLite string
        // literals have no backslash escapes.
        return String.valueOf(value).replace("'", "''");
    }

}
