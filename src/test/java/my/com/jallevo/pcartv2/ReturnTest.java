/*
 * Drives a sales return through the screens and checks the rows it writes, then checks that an
 * empty return is refused. PosSaleTest and MoneyCollectionTest set up the shop and a prior
 * invoice. AppRun starts each activity the screen has just launched, and row and click find and
 * tap list rows by a map value. The first test's steps must run in order: customer, product, line
 * edits and add-on are saved before confirm. screen.onResume is called after each child screen so
 * the fragment's views show what was saved.
 */
package my.com.jallevo.pcartv2;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static my.com.jallevo.pcartv2.PosSaleTest.idle;
import static my.com.jallevo.pcartv2.PosSaleTest.pos;
import static my.com.jallevo.pcartv2.PosSaleTest.string;
import static my.com.jallevo.pcartv2.PosSaleTest.text;
import static my.com.jallevo.pcartv2.PosSaleTest.tran;
import static my.com.jallevo.pcartv2.PosSaleTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Returns as the cashier keys them: Return screen from the menu, customer picked, the returned product
// chosen in the product picker, the return confirmed, posted and printed.
@RunWith(RobolectricTestRunner.class)
public class ReturnTest {

    /**
     * Scans the adapter from the top and returns the index of the first item whose map holds
     * wanted under key, so with duplicates the earliest row wins. Each item must be a Map. An
     * empty list or no match throws AssertionError, which fails the test with the missing value in
     * the message rather than returning an index that would tap the wrong row.
     */
    static int row(ListView list, String key, String wanted) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (wanted.equals(((Map) list.getAdapter().getItem(i)).get(key))) {
                return i;
            }
        }
        throw new AssertionError(wanted + " not in the list");
    }

    static void click(ListView list, int row) {
        // The row view is built fresh from the adapter with no view to reuse, and the row index is
        // passed as both position and id. performItemClick then runs the list's item click
        // listener as a tap would.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    @Test
    public void returnOfAnInvoicedItemIsPostedWithItsTotalsAndPrinted() throws Exception {
        MainActivity main = PosSaleTest.shop("DORVINIX");
        // The CN prefix shapes the document number CN10000 checked after confirm, and the title is
        // looked for in the printout.
        pos().execSQL("update t_setting set set_return_doc_prefix = 'CN', set_return_document_title = 'CREDIT NOTE'");
        // sold before: INV10000, 2 x Kopi O to Ali Bakery, stock 10 -> 8
        MoneyCollectionTest.invoice(10000, "INV10000", "C001", "Ali Bakery", 5.30, 5.30, "");
        // The invoice line for product 1, K01: 2 x 2.5 = 5 before GST, 6% of 5 = 0.3, 5.3 in all,
        // which matches the header totals passed to invoice.
        tran().execSQL("insert into t_invoice_item (ivi_header_id, ivi_doc_no, ivi_product_id, ivi_product_code, ivi_product_barcode, "
                + "ivi_product_name, ivi_price, ivi_cost, ivi_quantity, ivi_uom, ivi_total_before_gst, ivi_gst_mode, ivi_gst_code, "
                + "ivi_gst_percentage, ivi_gst_amount, ivi_total_amount, ivi_status) values (10000, 'INV10000', 1, 'K01', '9550001', "
                + "'Kopi O', 2.5, 1, 2, 'CUP', 5, 'EXCLUSIVE', 'SR', 6, 0.3, 5.3, 'POSTED')");
        pos().execSQL("update t_product set pdt_balance = 8 where pdt_code = 'K01'");

        f_return screen = (f_return) AppRun.openScreen(main, "Return");
        assertEquals("Sales Return", text(screen.getView(), R.id.textView_cus_name));

        // the customer who bought it
        shadowOf(main).clearNextStartedActivities(); // the start's permission request
        screen.getView().findViewById(R.id.btn_add_customer).performClick();
        select_customer picker = AppRun.start(AppRun.nextStarted(main, 5));
        ListView customers = (ListView) picker.findViewById(R.id.customerList);
        click(customers, row(customers, "code", "C001"));
        // Tapping a row closes the picker, which is how the test knows the choice was taken.
        assertTrue(picker.isFinishing());

        // a cup is picked: 2.50 + 6% = 2.65
        screen.getView().findViewById(R.id.btn_add_product).performClick();
        Intent pick = AppRun.nextStarted(main, 5);
        // The product picker is told it is working for a return, not a sale.
        assertEquals("RETURN", pick.getStringExtra("document_mode"));
        select_product products = AppRun.start(pick);
        idle();
        select_product_tab_content all = null;
        // Finds the fragment for the ALL category among those the picker's fragment manager holds.
        // If several match, the last one is kept.
        for (Fragment f : products.getSupportFragmentManager().getFragments()) {
            if (f instanceof select_product_tab_content && "ALL".equals(((select_product_tab_content) f).selected_category)) {
                all = (select_product_tab_content) f;
            }
        }
        assertNotNull("All tab shown", all);
        click(all.productList, row(all.productList, "name", "Kopi O"));
        // Tapping a product opens a quantity dialog, where one cup is entered and added.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.product_quantity)).setText("1");
        dialog.findViewById(R.id.button_add).performClick();
        idle();
        // The pick must not land in the sales cart t_cart; return lines live in t_cart_return,
        // which is read below.
        assertEquals(0, value(pos(), "select count(*) from t_cart"), 0);

        screen.onResume(); // back on the Return screen
        assertEquals("Ali Bakery", text(screen.getView(), R.id.textView_cus_name));
        assertEquals("2.65", text(screen.getView(), R.id.txt_total_amount));

        // the line is opened: both cups come back, 10% off, with the sugar add-on they had
        ListView cart = (ListView) screen.getView().findViewById(R.id.cartList);
        // Opening a cart line starts the line form, where quantity and discount percent are edited
        // and saved.
        click(cart, row(cart, "name", "Kopi O"));
        form_cart_return line = AppRun.start(AppRun.nextStarted(main, 5));
        ((EditText) line.findViewById(R.id.pdt_quantity)).setText("2");
        ((EditText) line.findViewById(R.id.pdt_discount_percentage)).setText("10");
        line.findViewById(R.id.btn_product_save).performClick();
        assertTrue(line.isFinishing());
        // Resumed again so the cart list is rebuilt with the saved line before it is opened a
        // second time for the add-on.
        screen.onResume();
        click(cart, row(cart, "name", "Kopi O"));
        line = AppRun.start(AppRun.nextStarted(main, 5));
        line.findViewById(R.id.btn_product_addon).performClick();
        form_cart_return_addon addons = AppRun.start(AppRun.nextStarted(line, 5));
        ListView addonList = (ListView) addons.findViewById(R.id.listView_addon);
        // The plus button on the first add-on row adds one unit. That add-on is the 0.50 counted
        // in the 5.50 below and printed as Extra Sugar.
        addonList.getAdapter().getView(0, null, addonList).findViewById(R.id.button_plus).performClick();
        addons.findViewById(R.id.btn_addon_done).performClick();
        assertTrue(addons.isFinishing());
        // 2 x 2.50 + 0.50 = 5.50, less 0.55 = 4.95, 6% on top 0.30: 5.25
        screen.onResume();
        // 10% of 5.50 = 0.55 is taken off before GST, and 6% of 4.95 = 0.297, which rounds to
        // 0.30.
        assertEquals(0.55, value(pos(), "select crtr_discount_total from t_cart_return"), 0.001);
        assertEquals("5.25", text(screen.getView(), R.id.txt_total_amount));

        screen.getView().findViewById(R.id.btn_confirm).performClick();
        // Confirm opens a separate form that shows the rounded amount and posts the return when
        // its own confirm button is pressed.
        form_confirm_return confirm = AppRun.start(AppRun.nextStarted(main, 5));
        assertEquals("5.25", text(confirm.getWindow().getDecorView(), R.id.txt_total_amount_rounded));
        confirm.findViewById(R.id.btn_confirm).performClick();
        assertTrue(confirm.isFinishing());

        // the return as the transaction screens read it back
        assertEquals("CN10000", string(tran(), "select rth_doc_no from t_return_header"));
        assertEquals("POSTED", string(tran(), "select rth_status from t_return_header"));
        assertEquals("C001", string(tran(), "select rth_customer_code from t_return_header"));
        assertEquals(0.55, value(tran(), "select rth_discount_total from t_return_header"), 0.001);
        assertEquals(4.95, value(tran(), "select rth_total_before_gst from t_return_header"), 0.001);
        assertEquals(0.30, value(tran(), "select rth_gst_amount from t_return_header"), 0.001);
        assertEquals(5.25, value(tran(), "select rth_total_amount_rounded from t_return_header"), 0.001);
        // The item row is tied to its header by both the document number and header id 10000.
        assertEquals(2, value(tran(), "select rti_quantity from t_return_item where rti_doc_no = 'CN10000' and rti_header_id = 10000"), 0.001);
        assertEquals(0.50, value(tran(), "select rtd_total_amount from t_return_item_addon where rtd_rti_id = "
                + "(select rti_id from t_return_item) and rtd_doc_no = 'CN10000'"), 0.001);
        // The running return number moves from 10000, used for CN10000, to 10001 for the next
        // return.
        assertEquals(10001, value(pos(), "select set_next_return_no from t_setting"), 0);
        // The detail screen is opened directly with the document number as its extra, which checks
        // that the saved header reads back with the same rounded total.
        transaction_detail_return detail = AppRun.start(new Intent(main, transaction_detail_return.class).putExtra("rth_doc_no", "CN10000"));
        assertEquals("5.25", text(detail.getWindow().getDecorView(), R.id.txt_rth_total_rounded));
        // the cup is back in stock, the return cart is empty and back to the default customer
        assertEquals(10, value(pos(), "select pdt_balance from t_product where pdt_code = 'K01'"), 0.001);
        // The stock movement is a separate row, labelled with the return's number, and it adds the
        // two cups back.
        assertEquals(2, value(tran(), "select tra_quantity_plus from t_stock_transaction where tra_description = 'Return: CN10000'"), 0.001);
        assertEquals(0, value(pos(), "select count(*) from t_cart_return"), 0);
        assertEquals("Sales Return", string(pos(), "select ctcr_name from t_cart_return_customer"));

        // Each check passes the whole printout as its message, so a failing check shows what was
        // printed.
        String printed = PosSaleTest.usbPrinted(main);
        assertTrue(printed, printed.contains("CREDIT NOTE"));
        assertTrue(printed, printed.contains("CN10000"));
        assertTrue(printed, printed.contains("Ali Bakery"));
        assertTrue(printed, printed.contains("Kopi O"));
        assertTrue(printed, printed.contains("Extra Sugar"));
        assertTrue(printed, printed.contains("5.25"));
    }

    @Test
    public void anEmptyReturnIsRefused() {
        MainActivity main = PosSaleTest.shop("DORVINIX");
        f_return screen = (f_return) AppRun.openScreen(main, "Return");
        assertEquals("0.00", text(screen.getView(), R.id.txt_total_amount));
        shadowOf(main).clearNextStartedActivities(); // the start's permission request
        // Confirming an empty cart must show just a toast: no confirm form is started and no
        // header is written.
        screen.getView().findViewById(R.id.btn_confirm).performClick();
        assertEquals("Nothing to Confirm", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(0, value(tran(), "select count(*) from t_return_header"), 0);
    }
}
