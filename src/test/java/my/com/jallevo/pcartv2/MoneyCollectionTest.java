/*
 * Robolectric test of the money collection screen: a customer's open invoices are listed, ticked
 * and paid in one collection whose receipt goes to a paired Bluetooth printer. The invoice helper
 * writes invoice headers straight into the transaction database in the shape the sale screen
 * leaves them, with a total, an amount paid and a partial flag. The test then picks the customer
 * through the select_customer activity and hands its result back to the main activity by hand. It
 * ticks both open invoices, checks the total and its rounding, pays, and checks the collection
 * header and items, the updated invoices and the printed text.
 */
package my.com.jallevo.pcartv2;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;

import static my.com.jallevo.pcartv2.PosSaleTest.idle;
import static my.com.jallevo.pcartv2.PosSaleTest.pos;
import static my.com.jallevo.pcartv2.PosSaleTest.string;
import static my.com.jallevo.pcartv2.PosSaleTest.text;
import static my.com.jallevo.pcartv2.PosSaleTest.tran;
import static my.com.jallevo.pcartv2.PosSaleTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Money collection: a customer's unpaid invoices are listed, ticked and paid in one collection, and
// its receipt is printed.
@RunWith(RobolectricTestRunner.class)
public class MoneyCollectionTest {

    // An invoice header as form_checkout posts it; partial "YES" is a sale not paid in full.
    static void invoice(long id, String docNo, String customerCode, String customerName, double total, double paid, String partial) {
        // The arguments are bound in order: total fills the before-GST, total and rounded total
        // columns, paid fills both the payment amount and ivh_amount_paid, and partial fills
        // ivh_partial_paid.
        tran().execSQL("insert into t_invoice_header (ivh_id, ivh_doc_no, ivh_doc_title, ivh_doc_type, ivh_date, ivh_customer_code, "
                + "ivh_customer_name, ivh_customer_address_billing, ivh_customer_address_delivery, ivh_customer_gst_no, ivh_customer_discount, "
                + "ivh_discount_total, ivh_total_before_gst, ivh_gst_amount, ivh_total_amount, ivh_rounding_amount, ivh_total_amount_rounded, "
                + "ivh_payment_amount, ivh_change_amount, ivh_latitude, ivh_longitude, ivh_sync, ivh_operation_mode, ivh_partial_paid, "
                + "ivh_amount_paid, ivh_status, created_date, modified_date) values (?, ?, 'INVOICE', '', '2024-05-02', ?, ?, 'Lot 5', 'Lot 5', "
                + "'GST-77', 0, 0, ?, 0, ?, 0, ?, ?, 0, 0, 0, '', 'POS', ?, ?, 'POSTED', '2024-05-02 10:00:00 ', '2024-05-02 10:00:00 ')",
                new Object[]{id, docNo, customerCode, customerName, total, total, total, paid, partial, paid});
    }

    @Test
    public void collectionSettlesAPartlyPaidAndAnUnpaidInvoiceAndPrintsTheReceipt() throws Exception {
        // The printer is paired before the shop opens, so the screen finds it when it connects on
        // opening.
        AppRun.pair(AppRun.btDevice("00:11:22:33:44:02", "BT-PRINTER"));
        MainActivity main = PosSaleTest.shop("STANDARD");
        pos().execSQL("update t_setting set set_collection_doc_prefix = 'OR', set_collection_document_title = 'OFFICIAL RECEIPT'");
        invoice(10000, "INV10000", "C001", "Ali Bakery", 20.00, 5.00, "YES");  // 15.00 still owed
        invoice(10001, "INV10001", "C001", "Ali Bakery", 12.37, 0, "YES");     // nothing paid yet
        invoice(10002, "INV10002", "C001", "Ali Bakery", 8.00, 8.00, "");      // paid at the counter

        f_money_collection screen = (f_money_collection) AppRun.openScreen(main, "Money Collection");
        // Clearing the earlier starts lets the next started activity be the customer picker that
        // btn_add_customer asks for.
        shadowOf(main).clearNextStartedActivities(); // the start's permission request
        screen.getView().findViewById(R.id.btn_add_customer).performClick();
        Intent pick = AppRun.nextStarted(main, 5);
        select_customer picker = AppRun.start(pick);
        ListView customers = (ListView) picker.findViewById(R.id.customerList);
        ReturnTest.click(customers, ReturnTest.row(customers, "code", "C001"));
        assertTrue(picker.isFinishing());
        // Robolectric does not return the picker's result by itself; it is passed to main, and
        // idle runs the screen's handling of it.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
        assertEquals("Ali Bakery", text(screen.getView(), R.id.textView_cus_name));

        // only the two open invoices are offered; both are ticked
        ListView documents = (ListView) screen.getView().findViewById(R.id.documentList);
        // INV10002 is paid in full and not flagged partial, so it is left out and only two rows
        // remain.
        assertEquals(2, documents.getAdapter().getCount());
        ReturnTest.click(documents, ReturnTest.row(documents, "doc_no", "INV10000"));
        ReturnTest.click(documents, ReturnTest.row(documents, "doc_no", "INV10001"));
        // The amount owed on each ticked invoice adds up: 15.00 left on INV10000 plus 12.37 on
        // INV10001 gives 27.37.
        assertEquals("27.37", text(screen.getView(), R.id.money_amount));
        // 27.37 is shown rounded to 27.35, a rounding of -0.02, and the rounded figure is what the
        // receipt prints.
        assertEquals("-0.02", text(screen.getView(), R.id.money_amount_rounding));
        assertEquals("27.35", text(screen.getView(), R.id.money_amount_rounded));

        // the receipt printer was connected when the screen opened
        BluetoothSocket socket = AppRun.connected(() -> screen.MyPrintCollectionReceipt.mmSocket);
        assertNotNull(socket);
        // Taken before the payment, so the receipt's bytes are caught from the start.
        ByteArrayOutputStream received = AppRun.readSocket(socket);

        screen.getView().findViewById(R.id.btn_payment).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The document number starts with the OR prefix set in the settings above.
        assertEquals("OR10000", string(tran(), "select coh_doc_no from t_collection_header"));
        assertEquals("C001", string(tran(), "select coh_customer_code from t_collection_header"));
        assertEquals(27.37, value(tran(), "select coh_total_amount from t_collection_header"), 0.001);
        assertEquals(27.35, value(tran(), "select coh_total_amount_rounded from t_collection_header"), 0.001);
        assertEquals("CASH", string(tran(), "select coh_payment_mode from t_collection_header"));
        // Each collection item carries only what was owed: 20.00 total minus 5.00 already paid
        // gives 15.00 for INV10000.
        assertEquals(15.00, value(tran(), "select coi_pay_doc_amount from t_collection_item where coi_pay_doc_no = 'INV10000'"), 0.001);
        assertEquals(12.37, value(tran(), "select coi_pay_doc_amount from t_collection_item where coi_pay_doc_no = 'INV10001'"), 0.001);
        // both invoices are settled and leave the list
        assertEquals(20.00, value(tran(), "select ivh_amount_paid from t_invoice_header where ivh_id = 10000"), 0.001);
        assertEquals(12.37, value(tran(), "select ivh_amount_paid from t_invoice_header where ivh_id = 10001"), 0.001);
        // No invoice is left flagged partial, which is why the list refills empty.
        assertEquals(0, value(tran(), "select count(*) from t_invoice_header where ivh_partial_paid = 'YES'"), 0);
        assertEquals(0, documents.getAdapter().getCount());

        // Waits for the printout to end, so the text checks below see the whole receipt.
        String printed = AppRun.waitForCut(received);
        assertTrue(printed, printed.contains("OFFICIAL RECEIPT"));
        assertTrue(printed, printed.contains("OR10000"));
        assertTrue(printed, printed.contains("Ali Bakery"));
        assertTrue(printed, printed.contains("INV10000"));
        assertTrue(printed, printed.contains("INV10001"));
        assertTrue(printed, printed.contains("27.35"));
    }
}
