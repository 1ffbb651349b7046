/*
 * Tests the day lists of sales, returns and collections and their detail activities. Rows are
 * written with ClosingTest's helpers (invoice, returned, collection, sql) into
 * pcart_transaction_db and read back with one. The list helper opens a menu screen and lays out
 * its rows; open clicks a row and starts the activity MainActivity asked for. Detail actions are
 * checked through stored values, toasts, printer output, a file on disk, and a reopened activity
 * started from the intent the detail screen fires after a change.
 */
package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import static my.com.jallevo.pcartv2.ClosingTest.collection;
import static my.com.jallevo.pcartv2.ClosingTest.invoice;
import static my.com.jallevo.pcartv2.ClosingTest.one;
import static my.com.jallevo.pcartv2.ClosingTest.returned;
import static my.com.jallevo.pcartv2.ClosingTest.sql;
import static my.com.jallevo.pcartv2.ClosingTest.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Transaction lists of a day (sales, returns, collections) and their detail screens: reprint, PDF, resync, reject.
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {

    /**
     * Subtracts 24 hours and formats like today(), so an invoice on this date falls outside the
     * current day's list.
     */
    static String yesterday() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 24L * 3600 * 1000));
    }

    /**
     * Reads a TextView's text by id under any root, such as a list row or an activity's decor
     * view.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // Opens a list screen from the menu and returns its list with the rows laid out.
    static ListView list(MainActivity main, String title) {
        Fragment screen = AppRun.openScreen(main, title);
        // The transaction list is looked up inside the fragment's own view.
        ListView list = screen.getView().findViewById(R.id.transactionList);
        // populateItems lays out the rows as children, so getChildAt(i) returns a real row.
        shadowOf(list).populateItems();
        return list;
    }

    // Clicks a row of the list and starts the detail screen it opens.
    static <T extends android.app.Activity> T open(MainActivity main, ListView list, int position) {
        // The row click makes the list screen start a detail activity; its intent is taken from
        // MainActivity and started. T is inferred from the caller's variable, so a different
        // activity type fails with a ClassCastException.
        shadowOf(list).performItemClick(position);
        return AppRun.start(shadowOf(main).getNextStartedActivity());
    }

    /**
     * The total counts only POSTED invoices of the chosen day: 10.50 + 20.00 = 30.50. The REJECTED
     * 5.00 is still listed, and yesterday's 99.00 is left out of both.
     */
    @Test
    public void daysInvoicesListedWithPostedTotal() {
        MainActivity main = AppRun.openApp();
        invoice(1, today(), "POSTED", 10.50, "CASH", 10.50, 0);
        invoice(2, today(), "POSTED", 20.00, "CARD", 20.00, 0);
        invoice(3, today(), "REJECTED", 5.00, "CASH", 5.00, 0);
        invoice(4, yesterday(), "POSTED", 99.00, "CASH", 99.00, 0);

        ListView list = list(main, "Transactions");
        View screen = main.findViewById(R.id.content_frame);
        assertEquals("30.50", text(screen, R.id.txt_total_amount));
        assertEquals(today(), text(screen, R.id.txt_selected_date));
        // Three rows: today's two posted invoices and the rejected one; INV3 is expected third.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("INV3", text(list.getChildAt(2), R.id.list_inv_no));
        assertEquals("REJECTED", text(list.getChildAt(2), R.id.list_inv_status));
        assertEquals("5.00", text(list.getChildAt(2), R.id.list_inv_amount));
    }

    @Test
    public void invoiceDetailShownAndReprinted() throws Exception {
        MainActivity main = AppRun.openApp();
        ClosingTest.pairedPrinter();
        // Tendered 50.00 against a total of 42.35 gives change 50.00 - 42.35 = 7.65.
        invoice(1, today(), "POSTED", 42.35, "CASH", 50.00, 7.65);

        transaction_detail detail = open(main, list(main, "Transactions"), 0);
        assertEquals("INV1", text(detail.getWindow().getDecorView(), R.id.txt_ivh_doc_no));
        assertEquals("42.35", text(detail.getWindow().getDecorView(), R.id.txt_ivh_total_rounded));
        // The payment line shows the amount applied to the total (42.35), not the 50.00 tendered.
        assertEquals("(CASH) 42.35\n", text(detail.getWindow().getDecorView(), R.id.txt_ivh_payment_mode));
        ListView items = detail.findViewById(R.id.itemList);
        shadowOf(items).populateItems();
        assertEquals("P001", text(items.getChildAt(0), R.id.list_pdt_code));
        assertEquals("Kopi O", text(items.getChildAt(0), R.id.list_pdt_name));

        detail.findViewById(R.id.btn_transaction_print).performClick();
        // Waits until the text written to the invoice printer's socket contains "Total Rounded",
        // then returns it.
        String receipt = AppRun.printed(() -> detail.MyPrintInvoice.mmSocket, "Total Rounded");
        assertTrue(receipt, receipt.contains(": INV1"));
        assertTrue(receipt, receipt.contains("Kopi O"));
        assertTrue(receipt, receipt.contains("Total Rounded"));
    }

    @Test
    public void invoiceWrittenAsPdf() throws Exception {
        MainActivity main = AppRun.openApp();
        invoice(7, today(), "POSTED", 12.50, "CASH", 20.00, 7.50);

        transaction_detail detail = open(main, list(main, "Transactions"), 0);
        detail.findViewById(R.id.btn_pdf).performClick();
        Intent opened = shadowOf(detail).getNextStartedActivity();
        // The invoice id is passed as a String extra, "7", not as an int.
        assertEquals("7", opened.getStringExtra("ivh_id"));
        transaction_detail_pdf pdf = AppRun.start(opened);

        // The PDF is written under the app's files directory, named from the invoice id.
        File file = new File(pdf.getFilesDir(), "invoice_7.pdf");
        assertEquals(file.getAbsolutePath(), text(pdf.getWindow().getDecorView(), R.id.txt_pdf_path));
        // ISO-8859-1 maps each byte to one char, so PDF text operators can be searched in the raw
        // bytes.
        String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(written, written.startsWith("%PDF-"));
        assertTrue(written, written.contains("(INVOICE  INV7)"));
        // Either quantity form, 1.0 or 1, is accepted on the item line.
        assertTrue(written, written.contains("1.0 CUP x 12.50 = 12.50") || written.contains("1 CUP x 12.50 = 12.50"));
        // Within a PDF string literal, parentheses are escaped with a backslash; the Java "\\(" is
        // that single backslash.
        assertTrue(written, written.contains("(Total \\(Rounded\\): 12.50)"));
        assertTrue(written, written.contains("(\\(CASH\\) 12.50)"));
    }

    @Test
    public void returnsListedAndDetailMarkedForSync() {
        MainActivity main = AppRun.openApp();
        returned(10001, today(), "POSTED", 8.00);
        returned(10002, today(), "REJECTED", 3.00);
        // An addon of CN10001 already marked SYNCED, to check that resync clears addons too.
        sql("insert into t_return_item_addon (rtd_header_id, rtd_doc_no, rtd_rti_id, rtd_addon_code, rtd_total_amount, rtd_sync) values (10001, 'CN10001', 1, 'SUGAR', 0.5, 'SYNCED')");

        ListView list = list(main, "Return Transactions");
        // The total excludes the rejected 3.00, but both returns are listed.
        assertEquals("8.00", text(main.findViewById(R.id.content_frame), R.id.txt_total_amount));
        assertEquals(2, list.getAdapter().getCount());

        transaction_detail_return detail = open(main, list, 0);
        assertEquals("CN10001", text(detail.getWindow().getDecorView(), R.id.txt_rth_doc_no));
        // Resync empties the sync column on CN10001's header, items and addons, marking them to be
        // sent again; CN10002 keeps 'SYNCED'.
        detail.findViewById(R.id.btn_resync).performClick();
        assertEquals("Transaction marked for PServer Sync.", ShadowToast.getTextOfLatestToast());
        assertEquals("", one("pcart_transaction_db", "select rth_sync from t_return_header where rth_doc_no = 'CN10001'"));
        assertEquals("", one("pcart_transaction_db", "select rti_sync from t_return_item where rti_doc_no = 'CN10001'"));
        assertEquals("", one("pcart_transaction_db", "select rtd_sync from t_return_item_addon where rtd_doc_no = 'CN10001'"));
        assertEquals("SYNCED", one("pcart_transaction_db", "select rth_sync from t_return_header where rth_doc_no = 'CN10002'"));
    }

    @Test
    public void collectionRejectedTakesItsPaymentOffTheInvoice() {
        MainActivity main = AppRun.openApp();
        invoice(5, today(), "POSTED", 100.00, "CASH", 40.00, 0);
        // 70 paid = the invoice's own 40.00 + the 30.00 collection added next, so the invoice
        // reads as fully paid ('NO').
        sql("update t_invoice_header set ivh_amount_paid = 70, ivh_partial_paid = 'NO' where ivh_id = 5");
        collection(1, today(), "POSTED", 30.00, "CASH", 5);

        ListView list = list(main, "Collection Transactions");
        assertEquals("30.00", text(main.findViewById(R.id.content_frame), R.id.txt_total_amount));
        transaction_detail_collection detail = open(main, list, 0);
        assertEquals("COL1", text(detail.getWindow().getDecorView(), R.id.txt_coh_doc_no));

        // Reject, then accept the confirmation; idling lets the update and the restart of the
        // screen run.
        detail.findViewById(R.id.btn_transaction_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("REJECTED", one("pcart_transaction_db", "select coh_status from t_collection_header where coh_doc_no = 'COL1'"));
        // Worked example: 70 - 30 = 40 paid, which is below the 100.00 total, so partial paid
        // turns 'YES'.
        assertEquals("40.00", one("pcart_transaction_db", "select printf('%.2f', ivh_amount_paid) from t_invoice_header where ivh_id = 5"));
        assertEquals("YES", one("pcart_transaction_db", "select ivh_partial_paid from t_invoice_header where ivh_id = 5"));
        // The detail screen restarts itself after the reject; in the new instance the reject
        // button is hidden.
        transaction_detail_collection reopened = AppRun.start(shadowOf(detail).getNextStartedActivity());
        assertEquals(View.GONE, reopened.findViewById(R.id.btn_transaction_delete).getVisibility());
    }

    @Test
    public void invoiceRejectedOnlyWithTheSpecialPassword() {
        MainActivity main = AppRun.openApp();
        // The special password setting that the reject prompt checks against.
        AppRun.db("pcart_db").execSQL("update t_setting set set_special_password = '1234'");
        invoice(1, today(), "POSTED", 10.00, "CASH", 10.00, 0);
        // Marked SYNCED first, so clearing ivh_sync on reject can be seen.
        sql("update t_invoice_header set ivh_sync = 'SYNCED'");
        transaction_detail detail = open(main, list(main, "Transactions"), 0);

        // Each pass runs the whole flow: reject button, confirm, password prompt, OK. The wrong
        // password 9999 must leave the invoice POSTED, and 1234 rejects it.
        for (String password : new String[]{"9999", "1234"}) {
            detail.findViewById(R.id.btn_transaction_delete).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            ((android.widget.EditText) prompt.findViewById(R.id.special_password)).setText(password);
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            if (password.equals("9999")) {
                assertEquals("POSTED", one("pcart_transaction_db", "select ivh_status from t_invoice_header where ivh_id = 1"));
            }
        }
        assertEquals("REJECTED", one("pcart_transaction_db", "select ivh_status from t_invoice_header where ivh_id = 1"));
        assertEquals("", one("pcart_transaction_db", "select ivh_sync from t_invoice_header where ivh_id = 1"));
        transaction_detail reopened = AppRun.start(shadowOf(detail).getNextStartedActivity());
        assertEquals("REJECTED", text(reopened.getWindow().getDecorView(), R.id.txt_ivh_status));
        assertEquals(View.GONE, reopened.findViewById(R.id.btn_transaction_delete).getVisibility());
    }

    @Test
    public void returnCreatedFromChosenInvoiceItems() {
        MainActivity main = AppRun.openApp();
        invoice(1, today(), "POSTED", 12.00, "CASH", 12.00, 0);
        // A second item, P002 at 3.27, is added so the choice dialog has two rows and only the
        // second is returned.
        sql("insert into t_invoice_item (ivi_header_id, ivi_doc_no, ivi_product_id, ivi_product_code, ivi_product_barcode, ivi_product_name,"
                + " ivi_serial_no, ivi_remark, ivi_price, ivi_quantity, ivi_uom, ivi_discount_total, ivi_total_before_gst, ivi_gst_amount,"
                + " ivi_total_amount, ivi_sync, ivi_status) values (1, 'INV1', 2, 'P002', '9556', 'Teh Tarik', '', '', 3.27, 1, 'CUP', 0, 3.27, 0, 3.27, '', 'POSTED')");
        transaction_detail detail = open(main, list(main, "Transactions"), 0);

        detail.findViewById(R.id.btn_return).performClick();
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = choose.findViewById(R.id.listView_item);
        shadowOf(items).populateItems();
        assertEquals(2, items.getAdapter().getCount());
        // Clicking row 1 ticks its checkbox; only that item goes into the return.
        shadowOf(items).performItemClick(1);
        assertTrue(((android.widget.CheckBox) items.getChildAt(1).findViewById(R.id.row_checkbox)).isChecked());
        choose.findViewById(R.id.button_confirm_return).performClick();

        assertEquals("Return Transaction Created", ShadowToast.getTextOfLatestToast());
        Cursor header = AppRun.db("pcart_transaction_db").rawQuery("select * from t_return_header", null);
        assertEquals(1, header.getCount());
        header.moveToFirst();
        // The document number comes from set_next_return_no, which then moves from 10000 to 10001,
        // as checked at the end.
        assertEquals("10000", header.getString(header.getColumnIndex("rth_doc_no")));
        assertEquals("POSTED", header.getString(header.getColumnIndex("rth_status")));
        assertEquals(today(), header.getString(header.getColumnIndex("rth_date")));
        // 3.27 rounded to the nearest 0.05
        assertEquals(3.27, header.getDouble(header.getColumnIndex("rth_total_amount")), 0.001);
        assertEquals(3.25, header.getDouble(header.getColumnIndex("rth_total_amount_rounded")), 0.001);
        assertEquals("Teh Tarik", one("pcart_transaction_db", "select rti_product_name from t_return_item where rti_doc_no = '10000'"));
        assertEquals("10001", one("pcart_db", "select set_next_return_no from t_setting"));
    }

    @Test
    public void closedSearchNoLongerFiltersTheDayAfterADatePick() {
        MainActivity main = AppRun.openApp();
        invoice(1, today(), "POSTED", 10.50, "CASH", 10.50, 0);
        invoice(2, today(), "POSTED", 20.00, "CASH", 20.00, 0);
        collection(1, today(), "POSTED", 30.00, "CASH", 1);
        collection(2, today(), "POSTED", 15.00, "CASH", 2);

        // The same steps run on both lists, and the title in each assertion tells which one
        // failed.
        for (String title : new String[]{"Transactions", "Collection Transactions"}) {
            ListView list = list(main, title);
            SearchView search = main.findViewById(R.id.transactionSearch);
            search.setIconified(false);
            // Submitting "2" leaves one of the two rows in each list.
            search.setQuery("2", true);
            assertEquals(title, 1, list.getAdapter().getCount());
            // Clearing the query before iconifying brings both rows back.
            search.setQuery("", false);
            search.setIconified(true);
            assertEquals(title, 2, list.getAdapter().getCount());

            // Accepting the picker's preset date reloads the list; two rows show the closed search
            // no longer filters.
            main.findViewById(R.id.btn_choose_date).performClick();
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(title, 2, list.getAdapter().getCount());
        }
    }
}
