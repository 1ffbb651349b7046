/*
 * Checks the Closing screen's cash-up and the Closing History screens against rows seeded directly
 * into the databases. Helpers write invoices, returns and collections in the shape the posting
 * screens produce, and pair a receipt printer. The cash-up test types counts, saves a draft,
 * confirms and prints, then reads back t_closing, t_closing_payment_mode, the invoices' batch
 * stamps, the toasts and the slip. The history tests insert t_closing rows themselves and check
 * which batches the list shows, the detail screen's values, the reprint and the search filter.
 */
package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Closing (cash-up: counts, draft, confirm, print) and closing history (list, detail, reprint).
@RunWith(RobolectricTestRunner.class)
public class ClosingTest {

    /**
     * Gives today in the yyyy-MM-dd form the documents use, so seeded rows fall in the screens'
     * current day.
     */
    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /**
     * Runs a statement on the transaction database with the varargs bound to its placeholders.
     */
    static void sql(String sql, Object... args) {
        AppRun.db("pcart_transaction_db").execSQL(sql, args);
    }

    /**
     * Returns the first column of the first row, with args filling the ? placeholders.
     */
    static String one(String db, String sql, String... args) {
        Cursor c = AppRun.db(db).rawQuery(sql, args);
        c.moveToFirst();
        return c.getString(0);
    }

    // A posted sale as form_checkout writes it: header, one item and one payment row.
    static void invoice(int id, String date, String status, double total, String payCode, double paid, double change) {
        // AppRun.invoice writes the header and payment; the item added here repeats the total as
        // price, before-GST amount and line total, with quantity 1.
        AppRun.invoice(id, date, status, total, payCode, paid, change);
        String docNo = "INV" + id;
        String stamp = date + " 10:00:00 ";
        sql("insert into t_invoice_item (ivi_header_id, ivi_doc_no, ivi_product_id, ivi_product_code, ivi_product_barcode, ivi_product_name,"
                        + " ivi_serial_no, ivi_remark, ivi_color, ivi_size, ivi_pattern, ivi_price, ivi_cost, ivi_quantity, ivi_uom,"
                        + " ivi_discount_percentage, ivi_discount_value, ivi_discount_total, ivi_total_before_gst, ivi_gst_mode, ivi_gst_code,"
                        + " ivi_gst_percentage, ivi_gst_amount, ivi_total_amount, ivi_salesperson, ivi_sync, ivi_status, created_date, modified_date)"
                        + " values (?, ?, 1, 'P001', '9555', 'Kopi O', '', '', '', '', '', ?, '1', '1', 'CUP', '0', '0', '0', ?, '', '', '0', '0', ?, '', '', 'POSTED', ?, ?)",
                id, docNo, total, total, total, stamp, stamp);
    }

    static void returned(int id, String date, String status, double total) {
        String stamp = date + " 11:00:00 ";
        // A credit note numbered CN plus the id, stamped 11:00, taking its status from the caller,
        // with one matching item below.
        sql("insert into t_return_header (rth_id, rth_doc_no, rth_date, rth_customer_code, rth_customer_name, rth_discount_total,"
                        + " rth_total_before_gst, rth_gst_amount, rth_total_amount, rth_rounding_amount, rth_total_amount_rounded, rth_payment_amount,"
                        + " rth_change_amount, rth_status, rth_sync, created_date, modified_date)"
                        + " values (?, ?, ?, 'CASH', 'Cash Customer', 0, ?, 0, ?, 0, ?, ?, 0, ?, 'SYNCED', ?, ?)",
                id, "CN" + id, date, total, total, total, total, status, stamp, stamp);
        sql("insert into t_return_item (rti_header_id, rti_doc_no, rti_product_code, rti_product_barcode, rti_product_name, rti_price, rti_quantity,"
                        + " rti_uom, rti_total_amount, rti_sync, rti_status, created_date, modified_date)"
                        + " values (?, ?, 'P001', '9555', 'Kopi O', ?, 1, 'CUP', ?, 'SYNCED', 'POSTED', ?, ?)",
                id, "CN" + id, total, total, stamp, stamp);
    }

    // A collection as f_money_collection writes it, paying part of an invoice.
    static void collection(int id, String date, String status, double total, String payMode, int paidInvoiceId) {
        String stamp = date + " 12:00:00 ";
        // Numbered COL plus the id, stamped 12:00, with an empty coh_closing_batch; its single
        // item points at invoice INV plus paidInvoiceId and stores the amount as text.
        sql("insert into t_collection_header (coh_id, coh_doc_no, coh_date, coh_customer_code, coh_customer_name, coh_customer_address_billing,"
                        + " coh_customer_address_delivery, coh_customer_gst_no, coh_description, coh_total_amount, coh_rounding_amount,"
                        + " coh_total_amount_rounded, coh_payment_mode, coh_payment_text, coh_status, coh_sync, coh_closing_batch, created_date, modified_date)"
                        + " values (?, ?, ?, 'C001', 'Ali Trading', '', '', '', '', ?, 0, ?, ?, '', ?, 'SYNCED', '', ?, ?)",
                id, "COL" + id, date, total, total, payMode, status, stamp, stamp);
        sql("insert into t_collection_item (coi_header_id, coi_doc_no, coi_pay_doc_id, coi_pay_doc_no, coi_pay_doc_amount, coi_status, coi_sync,"
                        + " created_date, modified_date) values (?, ?, ?, ?, ?, 'POSTED', 'SYNCED', ?, ?)",
                id, "COL" + id, paidInvoiceId, "INV" + paidInvoiceId, String.valueOf(total), stamp, stamp);
    }

    // A paired Bluetooth receipt printer named as t_setting's printer (device type STANDARD).
    static void pairedPrinter() {
        // The printer's name matches set_printer_name, which is how the closing screen can find it
        // among paired devices.
        AppRun.pair(AppRun.btDevice("00:11:22:33:44:55", "Counter Printer"));
        AppRun.db("pcart_db").execSQL("update t_setting set set_printer_name = 'Counter Printer', set_device_type = 'STANDARD'");
    }

    static void type(Fragment screen, int id, String text) {
        ((EditText) screen.getView().findViewById(id)).setText(text);
    }

    @Test
    public void closingConfirmedWithExpectedCashDifferenceAndPrinted() throws Exception {
        MainActivity main = AppRun.openApp();
        pairedPrinter();
        // Invoice 3 is REJECTED, so it stays out of the sales and keeps no closing batch; the
        // posted sales are 50 cash and 30 card, 80 in all.
        invoice(1, today(), "POSTED", 50.00, "CASH", 60.00, 10.00);
        invoice(2, today(), "POSTED", 30.00, "CARD", 30.00, 0);
        invoice(3, today(), "REJECTED", 20.00, "CASH", 20.00, 0);
        returned(1, today(), "POSTED", 5.00);
        collection(1, today(), "POSTED", 15.00, "CASH", 9);
        collection(2, today(), "POSTED", 40.00, "CHEQUE", 9);

        f_closing screen = (f_closing) AppRun.openScreen(main, "Closing");
        type(screen, R.id.cls_initial_cash, "100");
        // These counts add up to the 161.00 the draft saves: 2 × 0.50 + 10 + 50 + 100. The initial
        // cash of 100 is kept separate and not included.
        type(screen, R.id.cls_50c, "2");
        type(screen, R.id.cls_10d, "1");
        type(screen, R.id.cls_50d, "1");
        type(screen, R.id.cls_100d, "1");
        screen.getView().findViewById(R.id.btn_save).performClick();
        assertEquals("Draft has been Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("161.00", one("pcart_transaction_db", "select printf('%.2f', cls_closing_cash) from t_closing where cls_batch = 'DRAFT'"));

        // Confirm asks first, so the positive button is pressed and the looper idled to let the
        // closing run.
        screen.getView().findViewById(R.id.btn_confirm).performClick();
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // counted 161.00; expected 100 initial + (50 cash sales - 5 returns) + 15 cash collections = 160.00
        Cursor closing = AppRun.db("pcart_transaction_db").rawQuery("select * from t_closing", null);
        // After confirm there is still only one t_closing row, and it no longer says DRAFT: the
        // draft was turned into the batch rather than kept alongside it.
        assertEquals(1, closing.getCount());
        closing.moveToFirst();
        String batch = closing.getString(closing.getColumnIndex("cls_batch"));
        assertNotEquals("DRAFT", batch);
        assertEquals(80.0, closing.getDouble(closing.getColumnIndex("cls_total_sales")), 0.001);
        assertEquals(50.0, closing.getDouble(closing.getColumnIndex("cls_total_sales_cash")), 0.001);
        assertEquals(35.0, closing.getDouble(closing.getColumnIndex("cls_total_sales_non_cash")), 0.001);
        assertEquals(15.0, closing.getDouble(closing.getColumnIndex("cls_total_collection")), 0.001);
        // Difference = counted 161.00 − expected 160.00 = 1.00.
        assertEquals(1.0, closing.getDouble(closing.getColumnIndex("cls_total_different")), 0.001);
        assertEquals("Closing Completed with #" + batch, ShadowToast.getTextOfLatestToast());
        assertEquals("50.00", one("pcart_transaction_db", "select printf('%.2f', cpm_amount) from t_closing_payment_mode where cpm_batch = ? and cpm_payment_mode = 'CASH'", batch));
        // Both posted invoices now carry the batch number, while the rejected one stays unstamped.
        assertEquals("2", one("pcart_transaction_db", "select count(*) from t_invoice_header where ivh_closing_batch = ?", batch));
        assertEquals("", one("pcart_transaction_db", "select ifnull(ivh_closing_batch, '') from t_invoice_header where ivh_id = 3"));
        // The count fields are reset to 0 after confirming.
        assertEquals("0", ((EditText) screen.getView().findViewById(R.id.cls_100d)).getText().toString());

        // AppRun.printed receives the print job's socket through a lambda, so the socket is looked
        // up only when read, along with a heading text from the slip.
        String slip = AppRun.printed(() -> screen.MyPrintClosing.mmSocket, "[Collection By Payment Mode]");
        assertTrue(slip, slip.contains("Shift Closing"));
        // %-15s pads the label to 15 characters before the colon; %-20s%22s puts a label left in
        // 20 characters and an amount right in 22, giving a 42-character line.
        assertTrue(slip, slip.contains(String.format("%-15s: %s", "Batch#", batch)));
        assertTrue(slip, slip.contains("[A] Total Counted Cash"));
        assertTrue(slip, slip.contains(String.format("%-20s%22s", "[A] - [B] Difference", "1.00")));
        assertTrue(slip, slip.contains(String.format("%-20s%22s", "CARD", "30.00")));

        // nothing left to close: no second closing
        screen.getView().findViewById(R.id.btn_confirm).performClick();
        // A second confirm finds no unclosed sales and only shows a toast.
        assertEquals("No Sales", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closingHistoryListsDayBatchesAndReprintsOne() throws Exception {
        MainActivity main = AppRun.openApp();
        // With the device type set to DORVINIX, the reprint is read back through AppRun.usbPrinted
        // rather than a Bluetooth socket.
        AppRun.db("pcart_db").execSQL("update t_setting set set_device_type = 'DORVINIX'");
        // Three batch rows: a complete one for today, a DRAFT for today and one from an old date;
        // only the first should be listed.
        sql("insert into t_closing (cls_batch, cls_initial_cash, cls_money_notes_10, cls_closing_cash, cls_total_sales, cls_total_return,"
                + " cls_total_sales_nett, cls_total_collection, cls_total_different, cls_total_sales_cash, cls_total_sales_non_cash, cls_forfeit,"
                + " created_date, modified_date) values ('20240105180000', '50', '3', '30', '45', '0', '45', '0', '-65', '45', '0', '0', ?, ?)",
                today() + " 18:00:00 ", today() + " 18:00:00 ");
        sql("insert into t_closing (cls_batch, created_date) values ('DRAFT', ?)", today() + " 19:00:00 ");
        sql("insert into t_closing (cls_batch, created_date) values ('20200101180000', '2020-01-01 18:00:00 ')");
        sql("insert into t_closing_payment_mode (cpm_batch, cpm_payment_mode, cpm_amount) values ('20240105180000', 'CASH', 45)");

        Fragment screen = AppRun.openScreen(main, "Closing History");
        ListView list = screen.getView().findViewById(R.id.transactionList);
        // populateItems lays out the rows so that getChildAt(0) returns a view.
        shadowOf(list).populateItems();
        // The draft and the old-dated batch are left out, leaving one row.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("-65.00", ((TextView) row.findViewById(R.id.list_different)).getText().toString());
        // The click starts closing_transaction_detail, which AppRun.start builds from the recorded
        // intent.
        shadowOf(list).performItemClick(0);

        Intent opened = shadowOf(main).getNextStartedActivity();
        closing_transaction_detail detail = AppRun.start(opened);
        assertEquals("20240105180000", ((TextView) detail.findViewById(R.id.txt_batch_no)).getText().toString());
        // The stored text 3 is shown with two decimals.
        assertEquals("3.00", ((TextView) detail.findViewById(R.id.txt_notes_10)).getText().toString());
        assertEquals("-65.00", ((TextView) detail.findViewById(R.id.txt_different)).getText().toString());

        detail.findViewById(R.id.btn_transaction_print).performClick();
        String slip = AppRun.usbPrinted();
        assertTrue(slip, slip.contains(String.format("%-15s: %s", "Batch#", "20240105180000")));
        assertTrue(slip, slip.contains("10 Dollar"));
        assertTrue(slip, slip.contains("Difference"));
        assertTrue(slip, slip.contains("-65.00"));
    }

    @Test
    public void closingHistorySearchNarrowsTheDayToMatchingBatches() {
        MainActivity main = AppRun.openApp();
        sql("insert into t_closing (cls_batch, cls_total_sales_cash, cls_total_different, created_date) values ('20240105180000', '45', '0', ?)", today() + " 18:00:00 ");
        sql("insert into t_closing (cls_batch, cls_total_sales_cash, cls_total_different, created_date) values ('20240105220000', '12', '0', ?)", today() + " 22:00:00 ");

        Fragment screen = AppRun.openScreen(main, "Closing History");
        ListView list = screen.getView().findViewById(R.id.transactionList);
        // Both of today's batches are listed before searching.
        assertEquals(2, list.getAdapter().getCount());
        SearchView search = screen.getView().findViewById(R.id.transactionSearch);
        // The search view is expanded before the query is set, and passing true submits it.
        search.setIconified(false);
        // Only the first batch number contains 1800, so one row remains.
        search.setQuery("1800", true);
        shadowOf(list).populateItems();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("20240105180000", ((TextView) list.getChildAt(0).findViewById(R.id.list_batch_no)).getText().toString());
    }
}
